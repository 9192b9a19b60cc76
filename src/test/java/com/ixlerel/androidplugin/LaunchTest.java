/*
 * Checks what a bare launch sets up and how the plug-in's init chooses an app id and a set of
 * server URLs from its flag.
 */
package com.ixlerel.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchAndInitAnswerUnity() throws Exception {
        MainActivity activity = GameHost.launch();
        // launch must leave the new activity in UnityPlayer.currentActivity, the context that the
        // init calls below receive.
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(MainActivity.mFirebaseAnalytics);

        MainActivity.init(UnityPlayer.currentActivity);
        assertEquals("", GameHost.sent("OnInitCallback"));
        assertEquals("000000000000-placeholder.apps.googleusercontent.com", MainActivity.getInstance().serverClientId);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pickAppAndServer() throws Exception {
        GameHost.launch();
        // With the flag false, app 7 is expected back both as the number 7 and as text, along with
        // LCP's service URLs.
        PlatformManageActivity.init(UnityPlayer.currentActivity, "7", false);
        assertEquals(7, PlatformManageActivity.getAid());
        assertEquals("7", PlatformManageActivity.getApplicationId());
        assertEquals(LCP.serviceUrl, PlatformManageActivity.getUrl());
        assertEquals(LCP.serviceOAuthUrl, PlatformManageActivity.getOAuthUrl());
        assertEquals("https://api.platform.example", MainActivity.getUrl());

        // A second init with the flag true must switch every URL to the test servers, so init can
        // run again in one process.
        PlatformManageActivity.init(UnityPlayer.currentActivity, "1", true);
        assertEquals("http://test.backend.example", PlatformManageActivity.getUrl());
        assertEquals("http://test.backend.example:8080", PlatformManageActivity.getOAuthUrl());
        assertEquals("http://test.platform.example", MainActivity.getUrl());
    }
}
