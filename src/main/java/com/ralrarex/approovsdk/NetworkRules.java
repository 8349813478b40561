package com.ralrarex.approovsdk;

import static com.ralrarex.approovsdk.ErrorCode.*;

import com.ralrarex.approovsdk.NetworkClient.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/* Performs network requests using a policy of timeouts, minimum and maximum backoff times, and
   retry status codes. Takes as arguments to the execute() method, the network rule type, and
   the network arguments. All other parameters (timeouts, urls, etc) are specified in an ordered
   list of rules (set up with the addRule() method).
*/
class NetworkRules {
  private EventReporter reporter;
  private NetworkClient client;
  private Map<RuleType, List<NetworkRule>> rules;
  private Random random;

  // Interrupted requests
  private boolean interrupted;  // Was the last request interrupted? (Poll with wasInterrupted())

  NetworkRules(EventReporter reporter, NetworkClient client) {
    this.reporter = reporter;
    this.client = client;
    this.rules = new HashMap<>();
    this.random = new Random();
    this.interrupted = false;
  }

  /**
   * Tries the rules for ruleType in the order they were added, stopping at the first 200 with a
   * body or at a MITM detection. Returns null when there are no rules, the thread is interrupted
   * after a send, a 200 arrives without a body, or every rule fails.
   */
  Response execute(RuleType ruleType,
                   Map<String, List<String>> params,
                   byte[] body,
                   Map<String, String> headers) {

    List<NetworkRule> ruleList = rules.get(ruleType);
    if (ruleList == null) {
      reporter.report(DLE_NO_NETWORK_RULES, ruleType.getValue());
      return null;
    }

    Response result = null;
    for (NetworkRule rule : ruleList) {
      // An interrupt seen before a send ends the loop and is reported as a rule failure.
      if (Thread.currentThread().isInterrupted()) break;
      String msg = ruleType.getValue() + ":"
        + rule.name + ":"
        + rule.url.toString() + ":"
        + rule.timeoutMs + "ms";
      if (body != null && client.isVerbose()) msg += ":sending " + body.length + " bytes";
      reporter.report(DLE_DOING_NETWORK_RULE, msg);

      NetworkClient.Response resp = client.send(rule.url, rule.timeoutMs, params, body, headers);
      // An interrupt during the send returns at once, without reporting DLE_NETWORK_RULE_FAILED.
      if (Thread.currentThread().isInterrupted()) {
        interrupted = true;
        reporter.report(DLE_NETWORK_INTERRUPTED, ruleType.getValue() + ":" + rule.name);
        return null;
      }

      if (resp == null) {
        // A null response moves on to the next rule with no backoff.
        interrupted = true;  // mark that we detected a network interruption
        reporter.report(DLE_NO_NETWORK_RESPONSE, ruleType.getValue() + ":" + rule.name);
      } else if (resp.mitmDetected) {
        reporter.report(DLE_APPROOV_MITM_DETECTED);
        // This response is returned, so the caller must check mitmDetected itself.
        result = resp;
        break;
      } else if (resp.status != 200) {
        // Some other failure
        reporter.report(DLE_NETWORK_RULE_ERROR, ruleType.getValue() + ":" + rule.name + ":" + resp.status);
        if (rule.retryStatusCodes.contains(resp.status)) {
          // Note the interval is inclusive, exclusive -- ie, [min, max),
          // or just min when the two are equal
          int sleepRange = random.nextInt(Math.max(1, rule.maxBackoffMs - rule.minBackoffMs));
          int sleepForMs = rule.minBackoffMs + sleepRange;
          reporter.report(DLE_NETWORK_RULE_BACKOFF,
            ruleType.getValue() + ":" + rule.name + ":" + rule.minBackoffMs + "-" + rule.maxBackoffMs + "ms");
          try {
            Thread.sleep(sleepForMs);
          } catch(InterruptedException e) {
            // Restoring the flag makes the check at the top of the next iteration end the loop.
            Thread.currentThread().interrupt();
            reporter.report(DLE_BACKOFF_INTERRUPTED, e.toString());
          }
        }
      } else if (resp.body == null) {
        // A successful response without a body fails this rule set.
        reporter.report(DLE_NETWORK_RULE_EMPTY_BODY, ruleType.getValue() + ":" + rule.name);
        // Aborts the whole list without trying the later rules.
        return null;
      } else {
        String passMsg = ruleType.getValue() + ":" + rule.name;
        if (client.isVerbose()) {
          passMsg += ":received " + resp.body.length() + " bytes";
        }
        reporter.report(DLE_NETWORK_RULE_PASSED, passMsg);
        result = resp; // Got our data
        break;
      }
    }

    // Fell through the list without any result
    if (result == null) {
      reporter.report(DLE_NETWORK_RULE_FAILED, ruleType.getValue());
    }

    return result;
  }

  /* Reset the interrupted state to false. */
  void resetInterrupted() {
    interrupted = false;
  }

  /* Was the last request interrupted?
  */
  boolean wasInterrupted() {
    // Stays true until resetInterrupted is called; a later success does not clear it.
    return interrupted;
  }

  void addRule(RuleType ruleType, String name, URL url, int timeoutMs,
      Set<Integer> retryStatusCodes, int minBackoffMs, int maxBackoffMs) {
    NetworkRule rule = new NetworkRule(name, url, timeoutMs, retryStatusCodes, minBackoffMs, maxBackoffMs);
    List<NetworkRule> ruleList = rules.get(ruleType);
    if (ruleList == null) {
      ruleList = new ArrayList<>();
      rules.put(ruleType, ruleList);
    }
    // The order of addRule calls is the order in which execute tries the rules.
    ruleList.add(rule);
  }

  class NetworkRule {
    private String name;
    private URL url;
    private int timeoutMs;
    private Set<Integer> retryStatusCodes;
    private int minBackoffMs;
    private int maxBackoffMs;

    NetworkRule(String name,
                URL url,
                int timeoutMs,
                Set<Integer> retryStatusCodes,
                int minBackoffMs,
                int maxBackoffMs) {
      this.name = name;
      this.url = url;
      this.timeoutMs = timeoutMs;
      this.retryStatusCodes = retryStatusCodes;
      this.minBackoffMs = minBackoffMs;
      this.maxBackoffMs = maxBackoffMs;

    }
  }

  public enum RuleType {
    NR_PASS("pass"),
    NR_FAIL("fail"),
    NR_CONFIG("config"),
    NR_REFRESH("refresh"),
    NR_CALIBRATE("calibrate"),
    NR_ATTEST("attest"),
    NR_REATTEST("reattest"),
    NR_FAILOVER("failover"),
    NR_REPORT("report");

    private static Map<String, RuleType> byValue = new HashMap<>();

    static {
      for (RuleType r : RuleType.values()) {
        byValue.put(r.value, r);
      }
    }

    private String value;

    RuleType(String value) {
      this.value = value;
    }

    static RuleType fromValue(String s) {
      // Returns null for an unknown value.
      return byValue.get(s);
    }

    String getValue() {
      return value;
    }
  }

}
