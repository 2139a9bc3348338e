/*
 * Builds its whole screen from one WebView created in code, with no layout file, and loads the URL
 * passed in the LoginUrl extra.
 */
package com.evvivia.swp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The dashboard: the portal page at the LoginUrl extra, shown inside the app
public class DashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("LoginUrl"));
    }
}
