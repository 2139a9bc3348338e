/*
 * Gathers small AlertDialog helpers. One is a warning with an error icon and a single OK button,
 * with or without a listener. The other is a list dialog that switches the app between day and
 * night modes. Each call builds and shows a new dialog on the context it is given.
 */
package com.evvivia.swp.Manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;

import com.evvivia.swp.R;

public class AlertCustomDialogBox {

    // A warning with an OK button that closes it
    public void warnDialog(String title, String message, Context ctx) {
        // A null listener still gives an OK button, and tapping it only dismisses the dialog.
        warnDialog(title, message, ctx, null);
    }

    // The same warning; onOk also runs when OK is tapped
    public void warnDialog(String title, String message, Context ctx, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.error)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }

    // Lets the user pick the light or the dark theme, then redraws the screen in it
    public void showThemeDialog(final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.theme_dialog_title)
                .setItems(R.array.ThemeType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 1 of R.array.ThemeType selects night mode and any other
                        // position selects day mode, so the array's order must match this. The
                        // setting is static and process-wide, so it applies to every AppCompat
                        // screen created afterwards.
                        AppCompatDelegate.setDefaultNightMode(which == 1
                                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                        ((Activity) ctx).recreate();
                    }
                })
                .show();
    }
}
