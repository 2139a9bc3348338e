/*
 * Opens the given app's share target with plain text, but only after checking that the package is
 * installed.
 */
package com.evvivia.swp.Manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ShareAppCheck {
    // Shares the text with the given app when it is installed; false when it is not
    public static boolean SharingToSocialMedia(String appPackage, String text, Context ctx) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; that
            // exception serves here as the installed check.
            ctx.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // setPackage restricts the share to that one app, so no chooser appears. If the app is
        // installed but accepts no text/plain shares, startActivity throws
        // ActivityNotFoundException.
        share.setPackage(appPackage);
        share.putExtra(Intent.EXTRA_TEXT, text);
        ctx.startActivity(share);
        return true;
    }
}
