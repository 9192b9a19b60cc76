package com.ixlerel.androidplugin;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part on the test servers and prints what reached Unity.
 * Run it with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        GameHost.launch(); // starts the platform server stand-in, then the game starts MainActivity
        PlatformManageActivity.init(UnityPlayer.currentActivity, "1", true);
        MainActivity.init(UnityPlayer.currentActivity);

        MainActivity.guestLogin(MainActivity.createGuestToken("1", "example-device", "Android", "Player", "en_US"));
        GameHost.awaitSent("OnSignIn");
        PlatformManageActivity.itemAdd("gem", 10);
        GameHost.awaitSent("PlayerUpdateSuccessCallback");

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("to Unity: " + item.msg);
        }
        System.out.println("getPlayer(): " + PlatformManageActivity.getPlayer());
    }
}
