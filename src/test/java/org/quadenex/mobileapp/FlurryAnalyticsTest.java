/*
 * Tests how the FlurryAnalytics plugin drives the Flurry agent. It reads the agent's calls back
 * from the lines the stub agent logs under its tag and compares them with what the plugin should
 * have passed.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryAnalyticsTest {
    private final WebApp webApp = new WebApp();

    /** What the Flurry agent was handed, one line a call. */
    private static List<String> agentCalls() {
        // Robolectric clears ShadowLog between tests, so each test sees only its own calls, oldest
        // first.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void initializeBuildsTheAgentWithTheConfig() throws Exception {
        assertEquals("Flurry initialized successfully.", webApp.call("FlurryAnalytics", "initialize",
                "{config: {appKey: 'KEY1', sessionContinueSeconds: 30, logLevel: 0}}").getJSONObject("data").getString("value"));
        webApp.call("FlurryAnalytics", "initialize", "{config: {appKey: 'KEY2'}}");

        List<String> calls = agentCalls();
        // Log level 0 becomes 6 and 30 seconds become 30000 ms. The failing line itself serves as
        // the assertion message.
        assertTrue(calls.get(0), calls.get(0).startsWith("build KEY1 ") && calls.get(0).contains("logLevel=6")
                && calls.get(0).contains("continueSessionMillis=30000"));
        // Without logLevel or sessionContinueSeconds, the agent gets level 3 and 15000 ms.
        assertTrue(calls.get(1), calls.get(1).startsWith("build KEY2 ") && calls.get(1).contains("logLevel=3")
                && calls.get(1).contains("continueSessionMillis=15000"));
    }

    @Test
    public void setUserIdHandsTheIdOrGuest() throws Exception {
        assertNull(WebApp.error(webApp.call("FlurryAnalytics", "setUserId", "{userId: 'u1'}")));
        // A missing userId is passed on as guest rather than being rejected.
        assertNull(WebApp.error(webApp.call("FlurryAnalytics", "setUserId", "{}")));

        assertEquals(List.of("setUserId u1", "setUserId guest"), agentCalls());
    }

    @Test
    public void trackEventLogsTheEventWithItsParamsAsStrings() throws Exception {
        webApp.call("FlurryAnalytics", "trackEvent", "{eventName: 'opened', params: {count: 2}}");
        webApp.call("FlurryAnalytics", "trackEvent", "{eventName: 'closed'}");

        // Params reach the agent as a map and print as {count=2}. Without params the
        // single-argument logEvent is used, since the line has no trailing map.
        assertEquals(List.of("logEvent opened {count=2}", "logEvent closed"), agentCalls());
    }

    @Test
    public void missingParametersAreReported() throws Exception {
        assertEquals("Missing parameter config", WebApp.error(webApp.call("FlurryAnalytics", "initialize", "{}")));
        assertEquals("Missing parameter config.appKey",
                WebApp.error(webApp.call("FlurryAnalytics", "initialize", "{config: {logLevel: 0}}")));
        assertEquals("Missing parameter eventName", WebApp.error(webApp.call("FlurryAnalytics", "trackEvent", "{}")));
        // Rejected calls must not reach the agent at all.
        assertTrue(agentCalls().isEmpty());
    }
}
