/*
 * Answers a GET with a redirect to the page MaintenanceModeWorkflow names for the current stage,
 * computed under the shared lock, or to /maintenance-mode-done once no task names a page.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;

import io.melrozo.http.server.HTTPResponse;

import org.primeframework.mvc.action.annotation.Action;

/**
 * Sends the browser on to the page of the current stage.
 */
@Action
public class MaintenanceModeWorkflowAction {
  private final Injector injector;

  private final HTTPResponse response;

  @Inject
  public MaintenanceModeWorkflowAction(Injector injector, HTTPResponse response) {
    this.injector = injector;
    this.response = response;
  }

  public String get() {
    response.sendRedirect(MaintenanceModeThreadSafeHelper.getStage(injector));
    return null;
  }
}
