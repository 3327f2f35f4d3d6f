package com.zalvono.maintenance.primeframework;

import com.google.inject.Inject;
import com.zalvono.maintenance.BaseMaintenanceModePrimeMain;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import io.melrozo.http.server.HTTPRequest;
import io.melrozo.http.server.HTTPResponse;

import java.io.IOException;
import java.util.Set;

import org.primeframework.mvc.workflow.Workflow;
import org.primeframework.mvc.workflow.WorkflowChain;

/**
 * Workflow implementation that prevents general requests during maintenance mode and redirects them to the maintenance
 * mode workflow pages. This workflow filters out requests for static assets (js, css, images, fonts) and maintenance
 * mode URLs themselves.
 */
public class MaintenanceModePrimeWorkflow implements Workflow {
  private static final Set<String> allowedPrefixes = Set.of("/js", "/images", "/css", "/fonts");

  private final HTTPRequest request;

  private final HTTPResponse response;

  private final MaintenanceModeWorkflow workflow;

  @Inject
  public MaintenanceModePrimeWorkflow(HTTPRequest request, HTTPResponse response, MaintenanceModeWorkflow workflow) {
    this.request = request;
    this.response = response;
    this.workflow = workflow;
  }

  public void perform(WorkflowChain workflowChain) throws IOException {
    if (filterRequest(request)) {
      if (BaseMaintenanceModePrimeMain.MaintenanceModeFailed) {
        response.sendRedirect("/maintenance-mode-failed");
      } else {
        response.sendRedirect("/maintenance-mode-workflow");
      }
    } else {
      workflowChain.continueWorkflow();
    }
  }

  /**
   * Determines if a request should be blocked during maintenance mode.
   *
   * @param request The HTTP request to evaluate.
   * @return true if the request should be blocked and redirected to maintenance mode, false otherwise.
   */
  private boolean filterRequest(HTTPRequest request) {
    String uri = request.getPath();
    String contextPath = request.getContextPath();

    // Allow requests for static assets
    if (allowedPrefixes.stream().anyMatch(prefix -> uri.startsWith(contextPath + prefix))) {
      return false;
    }

    // Allow requests to maintenance mode URLs to prevent infinite redirects
    if (uri.startsWith(contextPath + "/maintenance-mode")) {
      return false;
    }

    // Return false if currentStage is null (maintenance mode is not active)
    var currentStage = workflow.getCurrentStage();
    if (currentStage == null) {
      return false;
    }

    // Block all other requests during active maintenance mode
    return true;
  }
}
