/*
 * Checks the plug-in's helpers: typed analytics events, toasts, the locale's country, and a themed
 * message box whose button answers Unity. Analytics and Unity results are read from Robolectric's
 * log through GameHost.logged, which returns the latest line under a tag.
 */
package com.ixlerel.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;

import com.valvalix.unitysdk.CommonUtil;
import com.valvalix.unitysdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void logEventSendsTypedValues() throws Exception {
        GameHost.start();
        // Each JSON value is expected to keep its type: 3 as Integer, 12345678901 (beyond int's
        // range) as Long, 0.5 as Double and ann as String.
        MainActivity.logEvent("level_up", "{\"level\":3,\"score\":12345678901,\"ratio\":0.5,\"hero\":\"ann\"}");
        String event = GameHost.logged("FirebaseAnalytics", "logEvent level_up ");
        assertTrue(event, event.contains("level=3 (Integer)"));
        assertTrue(event, event.contains("score=12345678901 (Long)"));
        assertTrue(event, event.contains("ratio=0.5 (Double)"));
        assertTrue(event, event.contains("hero=ann (String)"));

        // Malformed JSON is expected to still log the event, with nothing after its name: the
        // prefix below has no trailing space and the rest must be empty.
        MainActivity.logEvent("broken", "{level:");
        assertEquals("", GameHost.logged("FirebaseAnalytics", "logEvent broken"));
    }

    @Test
    public void toasts() throws Exception {
        GameHost.start();
        MainActivity.toastShow("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        CommonUtil._ToastMessage("Centred");
        assertEquals("Centred", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryOfTheLocale() throws Exception {
        GameHost.launch();
        assertEquals("FR", CommonUtil._GetCountry());
    }

    @Test
    public void messageBox() throws Exception {
        GameHost.launch();
        CommonUtil._ShowMessageBox("Title", "Message", "OK", "GameObject", "OnOk");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.style.ClafAlertDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Clicking the button must close the dialog and, once the main looper has run, send OnOk
        // to GameObject with the button's text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("GameObject OnOk OK", GameHost.logged("Unity", ""));

        CommonUtil._ShowMessageBox("Title", "Again", "OK", "GameObject", "OnOk");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Closing dismisses the last dialog shown; the second close, with nothing open, must not
        // throw.
        CommonUtil._CloseMessageBox();
        assertFalse(dialog.isShowing());
        CommonUtil._CloseMessageBox();
    }
}
