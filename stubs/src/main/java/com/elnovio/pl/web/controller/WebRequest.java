// Stand-in for the host platform, not module code: the page request being served, with its messages.
package com.elnovio.pl.web.controller;

import gw.api.web.WebFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * One page request: the servlet request, the messages added for the page it renders, and the
 * files sent to the browser in answer to it.
 */
public class WebRequest {
  private final HttpServletRequest _request;
  private final List<String> _warningMessages = new ArrayList<>();
  private final List<String> _errorMessages = new ArrayList<>();
  private final List<WebFile> _sentFiles = new ArrayList<>();

  public WebRequest(HttpServletRequest request) {
    _request = request;
  }

  public HttpServletRequest getRequest() {
    return _request;
  }

  public void addWarningMessage(String message) {
    _warningMessages.add(message);
  }

  public void addErrorMessage(String message) {
    _errorMessages.add(message);
  }

  public List<String> getWarningMessages() {
    return Collections.unmodifiableList(_warningMessages);
  }

  public List<String> getErrorMessages() {
    return Collections.unmodifiableList(_errorMessages);
  }

  /**
   * Sends a file to the browser as the answer to this request (a download).
   */
  public void sendFile(WebFile file) {
    _sentFiles.add(file);
  }

  public List<WebFile> getSentFiles() {
    return Collections.unmodifiableList(_sentFiles);
  }
}
