/*
 * Forwards each reported error code, with an optional message or null, to the sink's storeValue.
 */
package com.ralrarex.approovsdk;

class EventReporter {
  private AttestationServices sink;

  EventReporter(AttestationServices sink) {
    this.sink = sink;
  }

  void report(ErrorCode event) {
    sink.storeValue(event.getCode(), null);
  }

  void report(ErrorCode event, String msg) {
    sink.storeValue(event.getCode(), msg);
  }

}
