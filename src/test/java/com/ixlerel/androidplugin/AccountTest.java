/*
 * Checks guest login, Google sign-in through a simulated sign-in screen, sign-out with revoke, and
 * a user id change that has to reach the PlatformServer. Each test calls GameHost.start first,
 * which clears the plug-in's static state and initialises app 1. Results are read from the lines
 * sent to Unity, with awaitSent used where an answer comes later.
 */
package com.ixlerel.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Returns the player id sent through OnSignIn after a guest login. It needs GameHost.start
     * first, whose app 1 matches the token's, and PlatformTest reuses it.
     */
    static long guestLogin(String device) throws Exception {
        MainActivity.guestLogin(MainActivity.createGuestToken("1", device, "Android", "Ann", "en_US"));
        return Long.parseLong(GameHost.awaitSent("OnSignIn"));
    }

    @Test
    public void guestLoginKeepsThePlayer() throws Exception {
        GameHost.start();
        String token = MainActivity.createGuestToken("1", "device-1", "Android", "Ann", "en_US");
        // Parsing with this key throws unless the signature matches, so this line also checks how
        // the token was signed.
        Claims claims = Jwts.parser().setSigningKey("REPLACEWITHSECRETKEY").parseClaimsJws(token).getBody();
        assertEquals("guestlogin", claims.getSubject());
        assertEquals("device-1", claims.get("device_unique_identifier"));

        MainActivity.guestLogin(token);
        long pid = Long.parseLong(GameHost.awaitSent("OnSignIn"));
        // Each getter and the player JSON must report the same id.
        assertEquals(pid, PlatformManageActivity.getPlayerId());
        assertEquals(pid, PlatformManageActivity.getPid());
        assertEquals(pid, new JSONObject(PlatformManageActivity.getPlayer()).getLong("pid"));

        // An empty token is expected to be refused with the text 401 on OnError.
        MainActivity.guestLogin("");
        assertEquals("401", GameHost.awaitSent("OnError"));
    }

    @Test
    public void googleSignInThroughTheSignInScreen() throws Exception {
        ShadowActivity activity = shadowOf(GameHost.start());
        MainActivity.getIdToken();
        // getIdToken is expected to open the sign-in screen for a result; the shadow records the
        // request without running it.
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_GET_TOKEN, screen.requestCode);
        activity.receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("name", "Ann").putExtra("idToken", "google-token-1"));
        long pid = Long.parseLong(GameHost.awaitSent("OnSignIn"));
        assertEquals(pid, PlatformManageActivity.getPlayerId());

        MainActivity.signIn();
        screen = activity.getNextStartedActivityForResult();
        // Without an id extra, GoogleSignIn fails with status 12501, which must reach OnFailure
        // before receiveResult returns, because sent does not wait.
        activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("12501", GameHost.sent("OnFailure"));
    }

    @Test
    public void signOutForgetsThePlayerAndRevokeAnswers() throws Exception {
        GameHost.start();
        guestLogin("device-2");
        MainActivity.signOut();
        assertEquals("", GameHost.sent("OnSignOut"));
        assertEquals("{}", PlatformManageActivity.getPlayer());
        assertEquals(0, PlatformManageActivity.getPlayerId());

        MainActivity.getInstance().revokeAccess();
        assertEquals("null", GameHost.sent("OnRevokeAccess"));
    }

    @Test
    public void setUserIdUpdatesPlayerAndServer() throws Exception {
        GameHost.start();
        long pid = guestLogin("device-3");
        PlatformManageActivity.setUserId(42);
        assertEquals(42, new JSONObject(PlatformManageActivity.getPlayer()).getLong("user_id"));
        assertEquals(42, PlatformManageActivity.getUserId_2());
        GameHost.await("LCPlatform", "Http Post Success ");
        assertEquals(42, GameHost.server.players.get(pid).getLong("user_id"));
    }
}
