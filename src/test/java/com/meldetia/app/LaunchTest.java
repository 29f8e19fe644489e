/*
 * Checks that a normally launched MainActivity answers one call on each of its four plugins
 * through the bridge, from the state a fresh install starts in.
 */
package com.meldetia.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppTest {
    @Test
    public void mainActivityLaunchesWithItsFourPluginsAnsweringThroughTheBridge() throws Exception {
        assertEquals("com.meldetia.app.global", resolved("StatifyDevice", "environment", null).getString("packageName"));
        assertEquals("builtin", resolved("StatifyFrontend", "status", null).getString("active"));
        assertEquals("UPDATE_CHANGED", rejected("StatifyUpdates", "openBackup", null));
        assertEquals("", resolved("StatifyPayments", "readAccountLicense", null).getString("value"));
    }
}
