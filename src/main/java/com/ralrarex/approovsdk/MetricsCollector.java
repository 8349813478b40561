/*
 * Counts occurrences of each Metric in a map and renders the counts as JSON keyed by each metric's
 * string key. Callers increment during operation, call toJson to read the counts, and call reset
 * to clear them; toJson itself never clears anything. Only metrics incremented since construction
 * or the last reset appear in the output.
 */
package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.ErrorCode.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MetricsCollector {
  private EventReporter reporter;
  /**
   * Holds only metrics incremented at least once; the linked map iterates them in first-increment
   * order.
   */
  private Map<Metric, Integer> counts;

  enum Metric {
    FETCH_SYNC_CALLS("calls-fetch-sync"),
    FETCH_ASYNC_CALLS("calls-fetch-async"),
    FETCH_CONFIG_CALLS("calls-fetch-config"),
    GET_PINS_CALLS("calls-get-pins"),
    SET_DATA_HASH_CALLS("calls-set-data-hash"),
    GET_INTEGRITY_PROOF_CALLS("calls-integrity-proof"),
    GET_DEVICE_PROOF_CALLS("calls-device-proof"),
    CONFIG_NETWORK_FETCHES("fetches-config"),
    TOKEN_NETWORK_FETCHES("fetches-token"),
    NET_RULE_CONFIG("net-config"),
    NET_RULE_REFRESH("net-refresh"),
    NET_RULE_CALIBRATE("net-calibrate"),
    NET_RULE_ATTEST("net-attest"),
    NET_RULE_REATTEST("net-reattest"),
    NET_RULE_FAILOVER("net-failover"),
    NET_RULE_REPORT("net-report"),
    BACKTOP_TIMEOUT("backstop-timeout"),
    ATT_REASON_LAUNCH("att-launch"),
    ATT_REASON_EXPIRED("att-expiry"),
    ATT_REASON_IP_CHANGED("att-ip-change"),
    ATT_REASON_DATA_HASH_CHANGED("att-data-hash-change"),
    ATT_REASON_REVIEW_FAIL("att-review-fail"),
    ATT_REASON_MEASUREMENT("att-measurement"),
    RESULT_SUCCESS("result-success"),
    RESULT_NO_NETWORK("result-no-network"),
    RESULT_MITM_DETECTED("result-mitm-detected"),
    RESULT_POOR_NETWORK("result-poor-network"),
    RESULT_NO_APPROOV("result-no-approov");

    /**
     * Name used as the JSON field for this metric in toJson.
     */
    private final String key;

    Metric(String key) {
      this.key = key;
    }

  }

  MetricsCollector(EventReporter reporter) {
    this.reporter = reporter;
    this.counts = new LinkedHashMap<>();
  }

  /* Resets all metrics.
  */
  void reset() {
    counts.clear();
  }

  void increment(Metric m) {
    Integer currentCount = counts.get(m);
    // An absent metric starts at 1, so three calls on RESULT_SUCCESS give a count of 3.
    Integer updatedCount = (currentCount == null) ? 1 : currentCount + 1;
    counts.put(m, updatedCount);
  }

  /* Returns a JSON string of the collected metrics.
  */
  String toJson() {
    JSONObject metrics = new JSONObject();
    try {
      for (Map.Entry<Metric, Integer> entry : counts.entrySet()) {
        metrics.put(entry.getKey().key, entry.getValue());
      }
    } catch(JSONException e) {
      // A failed put discards the partial output and returns an empty JSON object instead.
      reporter.report(DLE_METRICS_JSON_EXCEPTION);
      return "{}";
    }

    return metrics.toString();
  }

}
