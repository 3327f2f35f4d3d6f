/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.workflow;

import java.io.IOException;

/**
 * Runs before the action of each request; a bound Workflow decides whether the chain goes on.
 */
public interface Workflow {
  void perform(WorkflowChain workflowChain) throws IOException;
}
