/*
 * Checks that a language chosen on the first-start list or from a screen's menu is stored under
 * LANG. It also checks that the choice changes which strings that screen's resources return. The
 * theme dialog is checked by the night bits of the screen's configuration. Menu items are
 * triggered by calling the popup's click listener directly.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

// The language chosen at the first start or from the menu, and the theme
public class LanguageThemeTest extends PortalTestBase {

    @After
    public void dayAgain() {
        // The default night mode is static and outlives a test, so it is reset here to stop later
        // tests from starting in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static void pick(ListView list, int position) {
        // getChildAt indexes the visible rows, which match list positions here because the list is
        // not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        waitUntil(() -> true);
    }

    private static void menu(Activity screen, int item) {
        click(screen, R.id.menuImg);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener with the item found by its id selects it the way a tap would,
        // without the popup being drawn.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void firstLanguageChoiceOpensLoginInHindi() {
        LangActivity lang = open(LangActivity.class, new Intent());
        // Position 1 means Hindi in LangActivity's mapping.
        pick((ListView) lang.findViewById(R.id.lv_lang), 1);
        assertEquals("hi", PreferenceManager.getDefaultSharedPreferences(lang).getString("LANG", ""));
        // The login screen LangActivity starts must already show its button text in Hindi.
        assertEquals("लॉगिन", text(follow(LoginActivity.class), R.id.login_btn));
    }

    @Test
    public void menuSwitchesLoginAndRegistrationToHindiAndBack() {
        // Both screens offer the language menu. Each run switches to Hindi and back, so the next
        // run starts in English.
        for (Class<? extends Activity> screen : new Class[]{LoginActivity.class, RegisterActivity.class}) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, new Intent()).setup();
            menu(c.get(), R.id.lang);
            pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_lang), 1);
            assertEquals("hi", PreferenceManager.getDefaultSharedPreferences(c.get()).getString("LANG", ""));
            // Reading the title through the same activity shows that its resources now resolve in
            // Hindi.
            assertEquals("भाषा चुनें", c.get().getString(R.string.lang_dialog_title));
            menu(c.get(), R.id.lang);
            pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_lang), 0);
            assertEquals("Select language", c.get().getString(R.string.lang_dialog_title));
        }
    }

    @Test
    public void darkThemeFromTheMenuShows() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        menu(c.get(), R.id.theme);
        // Position 1 of the theme list selects night mode in AlertCustomDialogBox.
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        // Masking uiMode with UI_MODE_NIGHT_MASK leaves only the day or night bits to compare.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, c.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        menu(c.get(), R.id.theme);
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, c.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
