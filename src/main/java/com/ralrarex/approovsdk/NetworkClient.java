/*
 * Declares the transport used to send a request with timeout, parameters, body and headers; a
 * Response starts as 404 with no body.
 */
package com.ralrarex.approovsdk;

import java.net.URL;
import java.util.List;
import java.util.Map;

abstract class NetworkClient {

  abstract Response send(
    URL url,
    int timeoutMs,
    Map<String, List<String>> reqParams,
    byte[] body,
    Map<String, String> customHeaders);

  abstract boolean isVerbose();

  class Response {
    int status = 404; // Not-Found by default
    String body = null;
    boolean mitmDetected = false;
    boolean cancelled = false;
  }

}
