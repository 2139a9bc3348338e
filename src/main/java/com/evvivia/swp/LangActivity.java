/*
 * Shows the LangType string array as a tappable list. A tap maps the row to a language code and
 * stores it under LANG in the default shared preferences. It then switches both the process
 * default locale and this context's resource configuration to that language. Finally it opens
 * LoginActivity and finishes, so that back does not return to the list.
 */
package com.evvivia.swp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

// First start: the user picks the app's language, then the login screen opens in it
public class LangActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lang_list);
        ListView langList = findViewById(R.id.lv_lang);
        // The rows come straight from R.array.LangType, so the array's order decides which
        // position means which language.
        langList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_selectable_list_item,
                android.R.id.text1, getResources().getStringArray(R.array.LangType)));
        langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // positions follow R.array.LangType: 0 English, 1 Hindi
                String lang = position == 1 ? "hi" : "en";
                // commit writes synchronously, so the choice is already stored before the next
                // screen opens.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("LANG", lang).commit();
                Locale locale = new Locale(lang);
                // Both the JVM default locale and the resource configuration are set. String
                // lookups go through the configuration, while locale-aware formatting uses the
                // default.
                Locale.setDefault(locale);
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                startActivity(new Intent(LangActivity.this, LoginActivity.class));
                // Finishing removes the language list from the back stack.
                finish();
            }
        });
    }
}
