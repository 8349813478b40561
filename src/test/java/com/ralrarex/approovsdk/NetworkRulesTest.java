/*
 * Drives NetworkRules with a ScriptedClient that returns queued answers instead of sending
 * requests, so each test decides what every attempt in a rule list gets. Before each test, two
 * NR_ATTEST rules are added. execute tries them in order. The tests check when execute moves on to
 * the next rule, when it sleeps for a backoff, when it stops, what it returns, and when it sets
 * the interruption flag.
 */
package com.ralrarex.approovsdk;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How the rules of one type are tried in turn.
 */
public class NetworkRulesTest extends CloudTest {
    private final ScriptedClient client = new ScriptedClient();
    private NetworkRules rules;

    /** Answers each send with the next scripted response. */
    private static class ScriptedClient extends NetworkClient {
        /**
         * Each entry is either a Response or any other object meaning no response; when the queue
         * is empty, poll also leads to null.
         */
        final Deque<Object> answers = new ArrayDeque<>();
        /**
         * Counts every send call, including those answered with null.
         */
        int sent;

        Response answer(int status, String body, boolean mitm) {
            Response response = new Response();
            response.status = status;
            response.body = body;
            response.mitmDetected = mitm;
            return response;
        }

        @Override
        Response send(URL url, int timeoutMs, Map<String, List<String>> reqParams, byte[] body, Map<String, String> headers) {
            sent++;
            Object answer = answers.poll();
            // Anything that is not a Response, such as the string "none", makes send return null,
            // as if no answer came.
            return answer instanceof Response ? (Response) answer : null;
        }

        @Override
        boolean isVerbose() {
            return false;
        }
    }

    @Before
    public void twoRules() throws Exception {
        rules = new NetworkRules(new EventReporter(new AttestationServicesAndroid(context)), client);
        // The arguments are a 100 ms timeout, 503 as the status that backs off, and a backoff from
        // 50 to 60 ms.
        rules.addRule(NetworkRules.RuleType.NR_ATTEST, "first", new URL("https://a.example.com/"), 100, Set.of(503), 50, 60);
        rules.addRule(NetworkRules.RuleType.NR_ATTEST, "second", new URL("https://b.example.com/"), 100, Set.of(503), 50, 60);
    }

    private NetworkClient.Response execute() {
        return rules.execute(NetworkRules.RuleType.NR_ATTEST, new HashMap<>(), new byte[1], new HashMap<>());
    }

    @Test
    public void aRetryCodeBacksOffThenTriesTheNextRule() {
        client.answers.add(client.answer(503, null, false));
        client.answers.add(client.answer(200, "{}", false));
        long start = System.currentTimeMillis();
        // The first rule's 503 causes a backoff, and the second rule's answer supplies the body.
        assertEquals("{}", execute().body);
        // At least the 50 ms lower bound of the backoff has passed.
        assertTrue(System.currentTimeMillis() - start >= 50);
        assertEquals(2, client.sent);
        assertTrue(reported(ErrorCode.DLE_NETWORK_RULE_BACKOFF));
        // A status answer, even a 503 that backs off, does not set the interruption flag.
        assertFalse(rules.wasInterrupted());
    }

    @Test
    public void equalBackoffsSleepThatLong() throws Exception {
        // NR_REPORT has a list of its own, and its backoff bounds are equal, 50 and 50.
        rules.addRule(NetworkRules.RuleType.NR_REPORT, "only", new URL("https://a.example.com/"), 100, Set.of(503), 50, 50);
        client.answers.add(client.answer(503, null, false));
        long start = System.currentTimeMillis();
        // The only rule backs off and no rule is left after it, so execute returns null.
        assertNull(rules.execute(NetworkRules.RuleType.NR_REPORT, new HashMap<>(), null, new HashMap<>()));
        assertTrue(System.currentTimeMillis() - start >= 50);
    }

    @Test
    public void aSuccessWithoutABodyStopsTheList() {
        client.answers.add(client.answer(200, null, false));
        client.answers.add(client.answer(200, "{}", false));
        // A 200 with a null body ends the list: execute returns null and the second rule is never
        // sent.
        assertNull(execute());
        assertEquals(1, client.sent);
    }

    @Test
    public void noResponseMovesOnAndMarksTheInterruption() {
        client.answers.add("none");
        client.answers.add(client.answer(200, "{}", false));
        assertEquals("{}", execute().body);
        // The null answer set the flag even though the second rule then succeeded, and the flag
        // stays set until resetInterrupted clears it.
        assertTrue(rules.wasInterrupted());
        rules.resetInterrupted();
        assertFalse(rules.wasInterrupted());
    }

    @Test
    public void aMitmResponseIsReturnedAtOnce() {
        client.answers.add(client.answer(0, null, true));
        // A response flagged mitmDetected is returned at once, whatever its status, and the second
        // rule is not tried.
        assertTrue(execute().mitmDetected);
        assertEquals(1, client.sent);
    }
}
