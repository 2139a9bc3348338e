// Stand-in for the Facebook SDK's share dialog, which needs a Facebook app id and Facebook's
// sign-in service. RegisterActivity only builds one; the share icons post through ShareAppCheck.
package com.facebook.share.widget;

import android.app.Activity;

/**
 * Ignores its activity and has no show(), unlike the Facebook SDK's ShareDialog.
 */
public class ShareDialog {
    public ShareDialog(Activity activity) {
    }
}
