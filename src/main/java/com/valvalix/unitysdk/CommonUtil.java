/*
 * Static helpers called from Unity that run Android UI work on the current Unity activity's UI
 * thread: reading the locale country, showing a modal message box whose button answers a named
 * Unity object, closing that box, and showing a centred short toast. The last box created is kept
 * in m_dlg so that _CloseMessageBox can dismiss it.
 */
package com.valvalix.unitysdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class CommonUtil
{
    /**
     * Replaced by each _ShowMessageBox and cleared only by _CloseMessageBox, so after two shows a
     * close dismisses just the second box.
     */
    private static AlertDialog m_dlg = null;

    ////////////////////////////////////////////////////////////////////////////////
    //public
    public static String _GetCountry() {
        // Country code of the activity's configured locale, e.g. "TW", or empty when the locale
        // has no country.
        return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry();
    }

    public static void _ShowMessageBox(final String title, final String msg, final String ok, final String callbackObject, final String callbackMethod) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity,R.style.ClafAlertDialogTheme);
                builder.setTitle(title);
                builder.setMessage(msg);
                // The box cannot be cancelled by back or an outside touch. It closes only through
                // its button, which sends the label ok to callbackObject.callbackMethod, or
                // through _CloseMessageBox, which sends nothing.
                builder.setCancelable(false);
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, ok);
                    }
                });
                m_dlg = builder.create();
                m_dlg.show();
            }
        });
    }

    public static void _CloseMessageBox() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( m_dlg != null ) {
                    m_dlg.dismiss();
                    m_dlg = null;
                }
            }
        });
    }

    public static void _ToastMessage(final String msg) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast toast = Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
