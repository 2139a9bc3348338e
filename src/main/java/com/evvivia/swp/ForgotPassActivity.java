/*
 * Runs the OTP check and new-password step of password recovery: it takes the expected code,
 * mobile number, entity type and login id from the launching intent, texts the code to that
 * number, and then shows three panels in turn (send, verify, reset). The six one-character boxes
 * are filled either by hand or automatically when an "OTP" local broadcast carries the received
 * SMS. In that case the text is split into characters and cascaded from box to box by the
 * TextWatchers. Once the joined entry equals the expected code, the reset panel validates the two
 * password fields and posts them with Volley. The response is parsed off the main thread and
 * turned into a message code, which the Handler maps to a dialog.
 */
package com.evvivia.swp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvivia.swp.Manager.AlertCustomDialogBox;
import com.evvivia.swp.Manager.FeatureAccessDetails;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.SendSMS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the screen's state lives in views rather than fields: tv_otp holds the expected code,
 * tv_filledotp the code assembled from the boxes, and tv_flag the entry mode.
 */
public class ForgotPassActivity extends AppCompatActivity {

    LinearLayout LL_sendOtp,LL_verifyOtp,LL_resetPass,LL_resend;
    /**
     * tv_flag's text decides how the boxes behave. When it reads "manual", each box only moves
     * focus; otherwise each filled box writes the next stored character from Otp_2..Otp_6 into the
     * following box.
     */
    TextView tv_Mob,tv_otp,tv_mobileVerify,tv_manual,tv_resend,tv_err,tv_flag,tv_filledotp;
    Button btn_verifyOtp,btn_resetPass;
    ProgressDialog pd;
    AlertCustomDialogBox ad;
    /**
     * Otp_1 to Otp_6 hold single characters cut from an intercepted SMS, OTP is the expected code
     * from the intent, and vollyError keeps the last Volley error message.
     */
    String Otp_1,Otp_2,Otp_3,Otp_4,Otp_5,Otp_6,OTP,vollyError,Mobile;
    EditText et_otp1,et_otp2,et_otp3,et_otp4,et_otp5,et_otp6;
    EditText etPass,etRePass;
    ImageView iv_close;
    TextView tvTimer;
    String Ent_Type,LoginId;
    /**
     * Records a short feature code for each password-reset outcome; it is called from the response
     * thread in fogetPass.
     */
    FeatureAccessDetails FAD=new FeatureAccessDetails();

    Context ctx=this;

    /**
     * Set by the first back press and cleared by a delayed runnable two seconds later; see
     * onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Three-minute countdown, started in onCreate and cancelled in onDestroy.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        pd = new ProgressDialog(ctx);
        ad = new AlertCustomDialogBox();

        LL_sendOtp= findViewById(R.id.f_sendOtp);
        LL_verifyOtp= findViewById(R.id.f_verifyOtp);
        LL_resetPass= findViewById(R.id.f_resetPass);
        LL_resend= findViewById(R.id.f_LL_resend);

        tv_Mob= findViewById(R.id.f_mob);
        tv_otp= findViewById(R.id.f_otp);
        tv_filledotp= findViewById(R.id.f_filledotp);
        tv_mobileVerify= findViewById(R.id.f_mobileVerify);
        tv_manual= findViewById(R.id.f_manual);
        tv_resend= findViewById(R.id.f_resend);
        tv_err= findViewById(R.id.f_err);
        tv_flag= findViewById(R.id.f_flag);

        btn_verifyOtp= findViewById(R.id.f_btn_verifyOtp);
        btn_resetPass= findViewById(R.id.f_btn_resetPass);

        et_otp1= findViewById(R.id.f_otp1);
        et_otp2= findViewById(R.id.f_otp2);
        et_otp3= findViewById(R.id.f_otp3);
        et_otp4= findViewById(R.id.f_otp4);
        et_otp5= findViewById(R.id.f_otp5);
        et_otp6= findViewById(R.id.f_otp6);
        etPass= findViewById(R.id.f_etpass);
        etRePass= findViewById(R.id.f_etRepass);
        iv_close= findViewById(R.id.f_close);

        //TIMER
        tvTimer= findViewById(R.id.f_tvTimer);
        // 180000 ms is three minutes, ticking once per second. When it runs out, the screen drops
        // to manual entry, the same state a click on tv_manual gives.
        timer = new CountDownTimer(180000,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole minutes, then the seconds left over after removing them. For
                // example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so the text reads
                // 02:05.
                tvTimer.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @Override
            public void onFinish() {
                // Shows the mobile number from index 6 onward, so a ten-digit number shows only
                // its last four digits: 9876543210 gives 3210.
                tv_mobileVerify.setText(getString(R.string.pleaseEnter)+tv_Mob.getText().toString().substring(6)+" "+getString(R.string.mobNo));
                LL_sendOtp.setVisibility(View.GONE);
                LL_verifyOtp.setVisibility(View.VISIBLE);
                LL_resetPass.setVisibility(View.GONE);
                // From here on the boxes no longer auto-fill from Otp_2..Otp_6, and an intercepted
                // SMS writes straight into tv_filledotp instead.
                tv_flag.setText("manual");
                et_otp1.requestFocus();
            }
        }.start();

        // The launcher supplies OTP, Ent Type, LoginId and Mobile. OTP and Mobile are dereferenced
        // at once by equals, so both must be non-null.
        Bundle extras = getIntent().getExtras();
        OTP = extras.getString("OTP");
        Ent_Type=extras.getString("Ent Type");
        LoginId=extras.getString("LoginId");
        tv_otp.setText(OTP);
        Mobile=extras.getString("Mobile");
        tv_Mob.setText(Mobile);

        // The SMS is sent only when both a number and a code are present; if either is empty, the
        // user goes back to LoginActivity and this screen closes.
        if(!Mobile.equals("") && !OTP.equals("")){
            {
                StringBuffer messageContent = new StringBuffer("");
                // Ent_Type "ENT" gets the entrepreneur greeting and any other value the officer
                // greeting. The receiver below strips the matching greeting using the same test,
                // so both places must branch on Ent_Type alike.
                if(Ent_Type.equals("ENT"))
                {
                    messageContent.append("Dear Entrepreneur,").append("%0d%0a");
                }
                else
                {
                    messageContent.append("Dear Officer,").append("%0d%0a");
                }

                // Lines here end with %0d%0a, while the receiver's strip templates put \n between
                // the same lines. Edit the wording in both places together, or the automatic
                // extraction will leave extra text around the code.
                messageContent.append("Your OTP for mobile number verification against resetting password is: "+tv_otp.getText().toString() +". Please do not share it with anyone.").append("%0d%0a");
                messageContent.append("With Regards,").append("%0d%0a");
                messageContent.append("Nivesh Mitra");

                SendSMS sndsms=new SendSMS();
                // Sends to the trimmed number shown in tv_Mob, which is the Mobile extra.
                sndsms.SendResendSMS(tv_Mob.getText().toString().trim(), messageContent.toString());
            }
        }
        else {
            startActivity(new Intent(ctx,LoginActivity.class));
            finish();
        }

        // Manual entry hides the other panels, shows the verify panel, and switches tv_flag to
        // manual so the boxes stop auto-filling.
        tv_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_mobileVerify.setText(getString(R.string.pleaseEnter)+tv_Mob.getText().toString().substring(6)+" "+getString(R.string.mobNo));
                LL_sendOtp.setVisibility(View.GONE);
                LL_verifyOtp.setVisibility(View.VISIBLE);
                LL_resetPass.setVisibility(View.GONE);
                tv_flag.setText("manual");
                et_otp1.requestFocus();
            }
        });

        // Resends the same code held in tv_otp rather than a new one, rebuilding the identical
        // message text.
        tv_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pd.show();
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);

                if (pd.isShowing()) {
                    // Locks the activity to portrait once the progress dialog is visible, so a
                    // rotation cannot recreate the activity while the dialog is up.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // Dismisses the progress dialog after a fixed one-second pause on a plain thread;
                // it does not wait for the SMS to be sent.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            pd.dismiss();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                {
                    StringBuffer messageContent = new StringBuffer("");
                    if(Ent_Type.equals("ENT"))
                    {
                        messageContent.append("Dear Entrepreneur,").append("%0d%0a");
                    }
                    else
                    {
                        messageContent.append("Dear Officer,").append("%0d%0a");
                    }

                    messageContent.append("Your OTP for mobile number verification against resetting password is: "+tv_otp.getText().toString() +". Please do not share it with anyone.").append("%0d%0a");
                    messageContent.append("With Regards,").append("%0d%0a");
                    messageContent.append("Nivesh Mitra");

                    SendSMS sndsms=new SendSMS();
                    sndsms.SendResendSMS(tv_Mob.getText().toString().trim(), messageContent.toString());
                }

                // After a resend the mode becomes manual and EmptyEt clears the boxes, so its
                // vibration and shake happen on a resend too. The resend row is then hidden, and
                // nothing in this class shows it again.
                tv_flag.setText("manual");
                EmptyEt();
                LL_resend.setVisibility(View.GONE);
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to LoginActivity and finishes this screen, so back does not
                // return here.
                Intent intToLogin=new Intent(ctx,LoginActivity.class);
                startActivity(intToLogin);
                finish();
            }
        });

        // Every box has a TextWatcher with the same pattern. Before an edit, a box that already
        // holds text hands focus to the next box; after an edit, an empty box sends focus back one
        // box and a filled one moves it forward. In auto mode the filled branch also writes the
        // next stored character into the next box, which fires that box's watcher, so setting
        // et_otp1 cascades through all six.
        et_otp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(et_otp1.getText().length()==0){
                    // The keyboard action is set to Done only on the first box, and only while it
                    // is empty.
                    et_otp1.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    et_otp1.requestFocus();
                }else {
                    et_otp2.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    et_otp1.requestFocus();
                }else {
                    // Typing a new first digit clears any earlier incorrect-code message.
                    tv_err.setText("");
                    et_otp2.requestFocus();
                    if(!tv_flag.getText().toString().equals("manual")){
                        et_otp1.clearFocus();
                        // Writing Otp_2 here fires the second box's watcher, which continues the
                        // chain.
                        et_otp2.setText(Otp_2);
                    }
                }
            }
        });

        // Same as the first box, except that emptying this box moves focus back to et_otp1.
        et_otp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(et_otp2.getText().length()==0){
                    et_otp2.requestFocus();
                }else
                    et_otp3.requestFocus();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    et_otp1.requestFocus();
                }else {
                    et_otp3.requestFocus();
                    if(!tv_flag.getText().toString().equals("manual")){
                        et_otp3.setText(Otp_3);
                    }
                }
            }
        });

        // Third box: when emptied, focus goes back to et_otp2; when filled, it goes on to et_otp4
        // and, in auto mode, writes Otp_4 there.
        et_otp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(et_otp3.getText().length()==0){
                    et_otp3.requestFocus();
                }else {
                    et_otp4.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    et_otp2.requestFocus();
                }else {
                    et_otp4.requestFocus();
                    if(!tv_flag.getText().toString().equals("manual")){
                        et_otp4.setText(Otp_4);
                    }
                }
            }
        });

        // Fourth box: it steps back to et_otp3 or on to et_otp5, passing Otp_5 along in auto mode.
        et_otp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(et_otp4.getText().length()==0){
                    et_otp4.requestFocus();
                }else {
                    et_otp5.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    et_otp3.requestFocus();
                }else {
                    et_otp5.requestFocus();
                    if(!tv_flag.getText().toString().equals("manual")){
                        et_otp5.setText(Otp_5);
                    }
                }
            }
        });

        // Fifth box: it steps back to et_otp4 or on to et_otp6, passing Otp_6 along in auto mode.
        et_otp5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(et_otp5.getText().length()==0){
                    et_otp5.requestFocus();
                }else {
                    et_otp6.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    et_otp4.requestFocus();
                }else {
                    et_otp6.requestFocus();
                    if(!tv_flag.getText().toString().equals("manual")){
                        et_otp6.setText(Otp_6);
                    }
                }
            }
        });

        // The last box has no next box, so both branches keep focus on it, and its filled branch
        // completes the entry.
        et_otp6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(et_otp6.getText().length()==0){
                    et_otp6.requestFocus();
                }else {
                    et_otp6.requestFocus();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0){
                    et_otp5.requestFocus();
                }else {
                    et_otp6.requestFocus();
                    // A one-second progress dialog runs while the six boxes are joined.
                    pd.setMessage("Please Wait...");
                    pd.show();
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);

                    if (pd.isShowing()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                pd.dismiss();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Joins the six boxes into tv_filledotp, the value the verify button compares.
                    // For example, boxes 4, 8, 2, 9, 1, 3 give 482913.
                    tv_filledotp.setText(et_otp1.getText().toString()+et_otp2.getText().toString()+et_otp3.getText().toString()+et_otp4.getText().toString()+et_otp5.getText().toString()+et_otp6.getText().toString());
                }
            }
        });

        // Compares the joined entry with the expected code as exact strings; nothing is sent to
        // the server at this step.
        btn_verifyOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp=tv_otp.getText().toString();

                if(tv_filledotp.getText().toString().equals(otp))
                {
                    pd.setMessage("Please Wait...");
                    pd.show();
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);

                    if (pd.isShowing()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                pd.dismiss();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // On a match, the reset panel replaces the verify panel and focus goes to the
                    // first password field.
                    etPass.requestFocus();
                    LL_sendOtp.setVisibility(View.GONE);
                    LL_verifyOtp.setVisibility(View.GONE);
                    LL_resetPass.setVisibility(View.VISIBLE);
                }
                else {
                        // On a mismatch, all boxes are cleared and the error text is shown; the
                        // first box's watcher clears that text again when a new digit is typed.
                        EmptyEt();
                        tv_err.setText(getString(R.string.incorrectOtp));
                }
            }
        });

        btn_resetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure: password empty,
                // confirmation empty, password fails the pattern (both fields cleared),
                // confirmation fails the pattern (only it cleared), or the two differ
                // (confirmation cleared). Only when all checks pass is the request sent.
                if (etPass.getText().toString().equals("")) {
                    ad.warnDialog(getString(R.string.warn), getString(R.string.enter_pass), ctx);
                } else if (etRePass.getText().toString().equals("")) {
                    ad.warnDialog(getString(R.string.warn), getString(R.string.reEnter_pass), ctx);
                } else if (!isPasswordValidMethod(etPass.getText().toString())) {
                    etPass.setText("");
                    etRePass.setText("");
                    etPass.requestFocus();
                    ad.warnDialog(getString(R.string.warn), getString(R.string.valid_pass), ctx);
                } else if (!isPasswordValidMethod(etRePass.getText().toString())) {
                    etRePass.setText("");
                    etRePass.requestFocus();
                    ad.warnDialog(getString(R.string.warn), getString(R.string.valid_pass), ctx);
                } else if (!etRePass.getText().toString().equals(etPass.getText().toString())) {
                    etRePass.setText("");
                    etRePass.requestFocus();
                    ad.warnDialog(getString(R.string.warn), getString(R.string.match_pass), ctx);
                } else {
                    pd.setMessage("Please Wait...");
                    pd.show();
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);

                    if (pd.isShowing()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }


                    // pop is whatever MD5Convert returns for a fixed string, sent with the request
                    // as the pop parameter.
                    String POP = new MD5Convert().MD5Convert("YOUR_POP_SECRET");
                    // Both password fields are sent. The progress dialog opened above stays up
                    // until the handler dismisses it on a reply.
                    fogetPass(POP, Ent_Type, etPass.getText().toString(), etRePass.getText().toString(), LoginId);
                }
            }
        });

    }

    /**
     * Clears and re-enables the boxes from the last back to the first, so each cleared box's
     * watcher moves focus backward and the sequence ends on et_otp1, which is then focused
     * explicitly. A 500 ms vibration and the shake animation on the verify panel signal the reset.
     */
    public void EmptyEt() {

        et_otp6.setText("");
        et_otp6.setEnabled(true);
        et_otp5.setText("");
        et_otp5.setEnabled(true);
        et_otp4.setText("");
        et_otp4.setEnabled(true);
        et_otp3.setText("");
        et_otp3.setEnabled(true);
        et_otp2.setText("");
        et_otp2.setEnabled(true);
        et_otp1.setText("");
        et_otp1.setEnabled(true);
        et_otp1.requestFocus();

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(500);

        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        LL_verifyOtp.startAnimation(shake);
    }

    /**
     * Handles "OTP" local broadcasts while the screen is resumed. The message extra is the SMS
     * body, and removing the known prefix and suffix leaves only the code. For example, a body
     * made of the greeting, the prompt, 482913 and the closing lines becomes 482913.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("OTP")) {
                final String message = intent.getStringExtra("message");
                final String str;

                if(Ent_Type.equals("ENT"))
                {
                    // The templates put \n between lines, so they match only a body with exactly
                    // those line breaks. Any change in wording or spacing leaves extra text in
                    // str.
                    str = message.replace("Dear Entrepreneur,\n" + "Your OTP for mobile number verification against resetting password is: ","").replace(". Please do not share it with anyone.\n" + "With Regards,\n" + "Nivesh Mitra","");
                }
                else
                {
                    str = message.replace("Dear Officer,\n" + "Your OTP for mobile number verification against resetting password is: ","").replace(". Please do not share it with anyone.\n" + "With Regards,\n" + "Nivesh Mitra","");
                }

                LL_sendOtp.setVisibility(View.GONE);
                LL_verifyOtp.setVisibility(View.VISIBLE);
                LL_resetPass.setVisibility(View.GONE);

                // In manual mode the code goes straight into tv_filledotp, ready for the verify
                // button, without touching the boxes.
                if(tv_flag.getText().toString().equals("manual")){
                    tv_filledotp.setText(str);
                }else {
                    tv_mobileVerify.setText(getString(R.string.pleaseEnter)+tv_Mob.getText().toString().substring(6)+" "+getString(R.string.mobNo));
                    // Auto mode cuts the first six characters into Otp_1..Otp_6, so str must hold
                    // at least six characters.
                    Otp_1 = str.substring(0, 1);
                    Otp_2 = str.substring(1, 2);
                    Otp_3 = str.substring(2, 3);
                    Otp_4 = str.substring(3, 4);
                    Otp_5 = str.substring(4, 5);
                    Otp_6 = str.substring(5, 6);
                    // Writing only the first box is enough: its watcher writes Otp_2 into box two,
                    // and so on down to box six, whose watcher joins them all.
                    et_otp1.setText(Otp_1.trim());
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the countdown so that onFinish cannot touch this activity's views after it is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registered in onResume and removed in onPause, so an SMS broadcast is handled only while
        // this screen is in the foreground. LocalBroadcastManager delivers only broadcasts sent
        // within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("OTP"));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {

        // A second press within two seconds of the first performs the normal back action; the
        // first press only arms the flag and shows a toast.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this,getString(R.string.backpress_msg), Toast.LENGTH_SHORT).show();

        // Disarms the flag 2000 ms later, so presses further apart each just show the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }

    //PASSWORD VALIDATE METHOD
    private boolean isPasswordValidMethod(String getpwd)
    {
        // The lookaheads require at least one digit, one lowercase letter, one uppercase letter
        // and one of @ # $ %. The .{6,20} part bounds the whole length because matches() must
        // cover the entire string. So Abc@12 passes, abc@12 fails for want of an uppercase letter,
        // and any 21-character string fails on length.
        String password = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{6,20})";
        Pattern r = Pattern.compile(password);
        Matcher m=r.matcher(getpwd);
        if(m.matches())
        {
            return true;
        }
        else
        {
            return false;
        }

    }


    //DEFINE handler
    private Handler handler = new Handler(new Handler.Callback() {
        // The handler is created while the activity is constructed on the main thread, so it uses
        // the main looper. The response thread's sendEmptyMessage calls therefore run here on the
        // UI thread, where dialogs may be shown.
        @Override
        public boolean handleMessage(Message msg) {
            //RELEASE PROGRESSBAR
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // Message codes: 0 for success, 1 for the ERR text "last 3 pass", 2 for the bad user
            // name/password text, 3 for "ID INVALID", and 4 for any other ERR text, parse failure
            // or network error.
            if (msg.what == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getString(R.string.Succ));
                builder.setMessage(getString(R.string.change_pass));
                builder.setIcon(R.drawable.success);
                builder.setCancelable(false);
                // The success dialog cannot be cancelled; only its OK button leaves, opening
                // LoginActivity and closing this screen.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent home = new Intent(ctx, LoginActivity.class);
                        startActivity(home);
                        finish();
                    }
                });

                builder.show();

            } else if (msg.what == 1)
            {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.last3_pass), ctx);
            }
            else if (msg.what == 2)
            {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_passFail), ctx);
            }
            else if (msg.what == 3) {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_Fail), ctx);
            }
            else if (msg.what == 4 || msg.what == 5) {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
            }
            return false;
        }
    });


    //VOLLEY
    private Map<String, String> checkParams(Map<String, String> map) {
        // Replaces null values with empty strings in place. Calling put on an existing key does
        // not change the HashMap's structure, so doing it while iterating entrySet is allowed. For
        // example, a null LoginId goes out as userID="".
        for (Map.Entry<String, String> pairs : map.entrySet()) {
            if (pairs.getValue() == null) {
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }


    public void fogetPass(final String pop, final String Ent_type, final String newPass, final String rePass, final String Ent_id) {

        // The endpoint is the ws_url string resource followed by NM_checkForgotPass.
        String url = getString(R.string.ws_url) + "NM_checkForgotPass";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                // JSON parsing and the FAD calls run on a new thread, and results reach the UI
                // only through handler messages.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject jsObj = new JSONObject(response);
                            Log.e("Response", response);

                            // Only the first object of Result is read: a SUCC key means success,
                            // and an ERR value is matched against exact server texts.
                            JSONArray jsonArray = jsObj.getJSONArray("Result");
                            if (jsonArray.length() > 0) {

                                if (jsonArray.getJSONObject(0).has("SUCC")) {

                                    FAD.insertUserFeature("LS",ctx);
                                    handler.sendEmptyMessage(0);
                                }
                                else if (jsonArray.getJSONObject(0).has("ERR")) {

                                    String ERR = jsonArray.getJSONObject(0).getString("ERR");
                                    if(ERR.equals("last 3 pass"))
                                    {
                                        FAD.insertUserFeature("LF",ctx);
                                        handler.sendEmptyMessage(1);
                                    }else if(ERR.equals("Bad User Name/Password/Transaction !"))
                                    {
                                        FAD.insertUserFeature("WP",ctx);
                                        handler.sendEmptyMessage(2);
                                    }else if(ERR.equals("ID INVALID"))
                                    {
                                        FAD.insertUserFeature("WL",ctx);
                                        handler.sendEmptyMessage(3);
                                    }else
                                    {
                                        // An ERR text outside the three known ones is reported as
                                        // the generic code 4.
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            }
                            else {
                                // An empty Result array is also reported as code 4.
                                handler.sendEmptyMessage(4);
                            }
                        }  catch (JSONException e) {
                            // A malformed body or a missing Result key throws JSONException, which
                            // is reported as code 4.
                            handler.sendEmptyMessage(4);
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            handler.sendEmptyMessage(4);
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network failures and timeouts reach the handler as code 4, which dismisses the
                // progress dialog.
                handler.sendEmptyMessage(4);
                vollyError = error.getMessage();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body; flag is always CHNG, and
                // null values are blanked by checkParams.
                Map<String, String> params = new HashMap<>();
                params.put("Type", Ent_type);
                params.put("flag", "CHNG");
                params.put("userID", Ent_id);
                params.put("New_User_Password", newPass);
                params.put("Re_Password", rePass);
                params.put("pop",pop);

                checkParams(params);
                return params;
            }
        };
        // A 30000 ms timeout with zero retries, so a slow request fails once to the error listener
        // instead of being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call builds its own queue for this single request.
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop()); // its threads end once its one request is done
        requestQueue.add(stringRequest);
    }
}
