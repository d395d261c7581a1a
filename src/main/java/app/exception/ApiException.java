/*
 * An IOException whose message joins code, message and URL: code 404, message "missing" and url
 * "/x" read "404 missing: /x".
 */
package app.exception;

import java.io.IOException;

public class ApiException extends IOException {

  public ApiException(String message, int code, String url) {
    super(code + " " + message + ": " + url);
  }
}
