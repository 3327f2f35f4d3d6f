/*
 * Declares an importer contract: an import action taking a path and string, plus name, description
 * and logo accessors.
 */
package io.melrozo.plugin.spi.system;

import java.net.URL;
import java.nio.file.Path;

public interface Importer {
    boolean doImport(Path importPath, String value);

    String getDescription();

    String getLogoFileName();

    URL getLogoURL();

    String getName();
}
