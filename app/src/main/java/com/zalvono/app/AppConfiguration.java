package com.zalvono.app;

import com.zalvono.configuration.BasePropertiesFileZalvonoConfiguration;

/**
 * The file melrozo.properties in the directory of the melrozo.config.directory system property. The
 * database settings may be empty: the maintenance mode fills them in.
 */
public class AppConfiguration extends BasePropertiesFileZalvonoConfiguration {
  public AppConfiguration() {
    super("melrozo.properties", "melrozo", new String[0], false, false);
  }
}
