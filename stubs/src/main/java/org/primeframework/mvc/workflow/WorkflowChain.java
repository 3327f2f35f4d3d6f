/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.workflow;

import java.io.IOException;

public interface WorkflowChain {
  void continueWorkflow() throws IOException;
}
