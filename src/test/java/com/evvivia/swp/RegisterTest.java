/*
 * Tests of RegisterActivity's two-step form. The first step takes the enterprise name and first
 * and last names; next_btn then shows comm_container and relabels itself as submit for mobile and
 * email, and a second click posts NM_Ent_Registration. The tests check the order of local
 * validation, how each server refusal maps to a message, the back and clear controls, the login
 * link and the offline warning.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

// Registration in two steps
public class RegisterTest extends PortalTestBase {

    /**
     * Returns the text of the message dialog that follows the click, waiting for it to show.
     */
    private String next(RegisterActivity screen) {
        click(screen, R.id.next_btn);
        return dialogText();
    }

    /**
     * Fills a valid first step, checks the switch to the second step, and fills a valid mobile and
     * email without submitting, so callers choose when to submit.
     */
    private RegisterActivity secondStep() {
        RegisterActivity screen = open(RegisterActivity.class, new Intent());
        type(screen, R.id.et_conp_ent_name, "Verma Textiles");
        type(screen, R.id.et_ent_fname, "Asha");
        type(screen, R.id.et_ent_lname, "Verma");
        click(screen, R.id.next_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.comm_container).getVisibility());
        assertEquals(screen.getString(R.string.submit), text(screen, R.id.next_btn));
        type(screen, R.id.et_ent_mob, "9000000001");
        type(screen, R.id.et_ent_email, "asha@Mail2.verma-tex.co.in");
        return screen;
    }

    @Test
    public void completeFormRegistersAndGoesToLogin() {
        RegisterActivity screen = secondStep();
        // Queued before submit, since the registration call is posted on that click.
        replies.put("NM_Ent_Registration", result("SUCC", "ENT1003"));
        assertEquals(screen.getString(R.string.Reg_Succ_Msg), next(screen));
        Map<String, String> fields = posted("NM_Ent_Registration");
        // The keys are the app's own form field names.
        assertEquals("Verma Textiles", fields.get("EnterpriceName"));
        assertEquals("Asha", fields.get("entFname"));
        assertEquals("Verma", fields.get("entLname"));
        assertEquals("9000000001", fields.get("ent_mob"));
        assertEquals("asha@Mail2.verma-tex.co.in", fields.get("ent_email"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineRegistrationWarnsAndOpensAgainOnlyOnOk() {
        // Set before opening, because the connectivity check runs when the screen opens.
        offline();
        RegisterActivity screen = open(RegisterActivity.class, new Intent());
        assertEquals(screen.getString(R.string.nointernet_err), dialogText());
        // Nothing starts while the warning is up; OK reopens the registration screen.
        assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void eachMissingOrInvalidFieldWarns() {
        RegisterActivity screen = open(RegisterActivity.class, new Intent());
        // Each click reports only the first empty field, in the order name, first name, last name.
        assertEquals(screen.getString(R.string.ETentname_error), next(screen));
        type(screen, R.id.et_conp_ent_name, "Verma Textiles");
        assertEquals(screen.getString(R.string.ETfname_error), next(screen));
        type(screen, R.id.et_ent_fname, "Asha");
        assertEquals(screen.getString(R.string.ETlname_error), next(screen));

        screen = secondStep();
        // Nine digits are rejected.
        type(screen, R.id.et_ent_mob, "900000000");
        assertEquals(screen.getString(R.string.ETmob_error), next(screen));
        type(screen, R.id.et_ent_mob, "9000000001");
        // An empty email and a malformed one give different messages.
        type(screen, R.id.et_ent_email, "");
        assertEquals(screen.getString(R.string.ETemail_error), next(screen));
        type(screen, R.id.et_ent_email, "asha@verma");
        assertEquals(screen.getString(R.string.Reg_EmailInvalid), next(screen));
        // No call reached the server, so all of these checks are made on the device.
        assertEquals(0, posted.size());
    }

    @Test
    public void refusalsWarn() {
        RegisterActivity screen = secondStep();
        // Each ERR value the server may send, paired with the message the app must show for it.
        String[][] cases = {
                {"EMAIL INVALID", screen.getString(R.string.Reg_EmailInvalid)},
                {"EMAIL ALREADY", screen.getString(R.string.Reg_EmailAlready)},
                {"MOB ALREADY", screen.getString(R.string.Reg_MobAlready)},
                {"EMAIL FAIL", screen.getString(R.string.Reg_Fail_emailsend)}};
        for (String[] c : cases) {
            replies.put("NM_Ent_Registration", result("ERR", c[0]));
            click(screen, R.id.next_btn);
            // Polls because the previous case's dialog stays the latest until the new one shows.
            waitUntil(() -> dialogText().equals(c[1]));
        }
        // A reply with no Result falls through to the generic error.
        replies.put("NM_Ent_Registration", "{}");
        click(screen, R.id.next_btn);
        waitUntil(() -> dialogText().equals(screen.getString(R.string.some_wrong)));
    }

    @Test
    public void backClearAndLoginLink() {
        RegisterActivity screen = secondStep();
        // Clearing the mobile field also hides its own clear button.
        click(screen, R.id.clear_img5);
        assertEquals("", text(screen, R.id.et_ent_mob));
        assertEquals(View.GONE, screen.findViewById(R.id.clear_img5).getVisibility());
        // Back returns to the first step and restores the next label.
        click(screen, R.id.back_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.entDet_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.comm_container).getVisibility());
        assertEquals(screen.getString(R.string.next), text(screen, R.id.next_btn));
        click(screen, R.id.clear_img1);
        assertEquals("", text(screen, R.id.et_conp_ent_name));
        click(screen, R.id.tv_login);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
