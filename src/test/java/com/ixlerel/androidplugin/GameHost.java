package com.ixlerel.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import stubs.PlatformServer;

/** Plays the Unity game's part for the tests and the example: a fresh process's state, the launch, and waiting for answers. */
public class GameHost {
    public static PlatformServer server;

    /** Starts the server stand-in once, then launches MainActivity as the game does, with nothing left from an earlier run. */
    public static MainActivity launch() throws Exception {
        if (server == null) {
            server = new PlatformServer();
            server.start();
        }
        MainActivity.mMainActivity = null;
        PlatformManageActivity.mPlatformManageActivity = null;
        LCP.initialize = false;
        LCP._pid = 0;
        LCP._userId = 0;
        LCP._player = "{}";
        LCP.skuList = null;
        LCP.skuDetailsList = null;
        LCP.skuDetailListJson = null;
        BillingClient.catalogue.clear();
        BillingClient.granted.clear();
        BillingClient.available = true;
        GoogleSignIn.getClient(null, null).signOut();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches MainActivity and initialises the plug-in for app 1 on the test servers, as the game's scripts do. */
    public static MainActivity start() throws Exception {
        MainActivity activity = launch();
        PlatformManageActivity.init(UnityPlayer.currentActivity, "1", true);
        MainActivity.init(UnityPlayer.currentActivity);
        return activity;
    }

    /** The text after prefix of the latest line logged under tag, or null. */
    public static String logged(String tag, String prefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.startsWith(prefix)) found = item.msg.substring(prefix.length());
        }
        return found;
    }

    /** What the plug-in last sent to Unity's LCPlatform object through method, or null. */
    public static String sent(String method) {
        return logged("Unity", "LCPlatform " + method + " ");
    }

    /** Runs the main looper, where HTTP answers arrive, until a line under tag starts with prefix; at most ten seconds. */
    public static String await(String tag, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String found = logged(tag, prefix);
            if (found != null) return found;
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing logged under " + tag + " as " + prefix);
            Thread.sleep(20);
        }
    }

    /** Waits for what the plug-in sends to Unity through method. */
    public static String awaitSent(String method) throws InterruptedException {
        return await("Unity", "LCPlatform " + method + " ");
    }
}
