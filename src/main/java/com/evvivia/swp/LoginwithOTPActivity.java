/*
 * Runs the one-time-password login step. The launching intent supplies the expected code, mobile
 * number, login id and user type, and the code is texted out through SendSMS. Six single-digit
 * fields are then filled by hand or from an "OTP" local broadcast carrying the SMS text. Their
 * watchers move focus and, outside manual mode, pass the split digits from field to field, and the
 * sixth field builds the full code. The login button checks that code and posts it with Volley.
 * The reply reaches a main-thread Handler that opens the next MPIN screen or warns.
 */
package com.evvivia.swp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginwithOTPActivity extends AppCompatActivity
{
    /**
     * Several hidden views act as shared state: tv_otp holds the expected code, tv_Mob the number,
     * tv_filledotp the entered code, and tv_flag reads "manual" once automatic filling is switched
     * off.
     */
    TextView tv_manual,tv_resend,tv_filledotp,tv_mobileVerify,tv_otp,tv_Mob,tv_err,tv_flag;
    TextView tvTimer;
    LinearLayout LL_sendOtp,LL_verifyOtp,LL_resend;
    ImageView iv_close;
    EditText et_otp1,et_otp2,et_otp3,et_otp4,et_otp5,et_otp6;
    /**
     * Filled from the intent extras in onCreate. Ent_Type equal to "ENT" selects the entrepreneur
     * wording for both the sent SMS and the template stripped from the received one.
     */
    String OTP,Ent_Type,LoginId,Mobile;
    MD5Convert md5Con;
    protected String md5Pop;
    /**
     * One character each, split from the broadcast OTP in the receiver; the text watchers copy
     * them forward into the next field when not in manual mode.
     */
    String Otp_1,Otp_2,Otp_3,Otp_4,Otp_5,Otp_6;
    ProgressDialog pd;
    Button btn_loginwithOtp;
    AlertCustomDialogBox ad;
    String vollyError;
    /**
     * Written by the response-parsing background thread before it posts message 0, and read by the
     * handler on the main thread when that message runs.
     */
    String Login_URL, Mpin;
    FeatureAccessDetails FAD = new FeatureAccessDetails();
    Context ctx=this;

    /**
     * Armed by the first back press and reset 2000 ms later, so only a second press inside that
     * window leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginwith_otp);
        pd = new ProgressDialog(ctx);
        ad = new AlertCustomDialogBox();
        md5Con = new MD5Convert();
        // The MD5 digest of a fixed string, computed once here and sent as the "pop" parameter
        // with every login request.
        md5Pop = md5Con.MD5Convert("YOUR_POP_SECRET").trim();
        LL_sendOtp=findViewById(R.id.l_sendOtp);
        LL_verifyOtp=findViewById(R.id.l_verifyOtp);
        LL_resend=findViewById(R.id.l_LL_resend);
        tv_manual=findViewById(R.id.l_manual);
        tv_resend=findViewById(R.id.l_resend);
        tv_filledotp=findViewById(R.id.l_filledotp);
        tv_mobileVerify=findViewById(R.id.l_mobileVerify);
        tv_otp=findViewById(R.id.l_otp);
        tv_Mob=findViewById(R.id.l_mob);
        tv_err =findViewById(R.id.l_err);
        tv_flag=findViewById(R.id.l_flag);
        et_otp1=findViewById(R.id.l_otp1);
        et_otp2=findViewById(R.id.l_otp2);
        et_otp3=findViewById(R.id.l_otp3);
        et_otp4=findViewById(R.id.l_otp4);
        et_otp5=findViewById(R.id.l_otp5);
        et_otp6=findViewById(R.id.l_otp6);
        iv_close=findViewById(R.id.l_close);
        btn_loginwithOtp=findViewById(R.id.l_btn_loginwithOtp);
        tvTimer=findViewById(R.id.l_tvTimer);

        // 180000 ms total with a tick every 1000 ms. At 125000 ms left, toMinutes gives 2 and 125
        // - 120 = 5 seconds, so the label shows "02:05". On finish the screen falls back to manual
        // entry.
        timer = new CountDownTimer(180000,1000)//3 minute
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                tvTimer.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }
            @Override
            public void onFinish()
            {
                // substring(6) shows the number from its seventh character on, so "9876543210"
                // displays as "3210".
                tv_mobileVerify.setText(getString(R.string.pleaseEnter)+tv_Mob.getText().toString().substring(6)+" "+getString(R.string.mobNo));
                LL_sendOtp.setVisibility(View.GONE);
                LL_verifyOtp.setVisibility(View.VISIBLE);
                tv_flag.setText("manual");
                et_otp1.requestFocus();
            }
        }.start();

        // The intent must carry these extras, and Mobile and OTP must not be null because equals
        // is called on them below.
        Bundle bundle=getIntent().getExtras();
        OTP=bundle.getString("OTP");
        Ent_Type=bundle.getString("Ent Type");
        LoginId=bundle.getString("LoginId");
        tv_otp.setText(OTP);
        Mobile=bundle.getString("Mobile");
        tv_Mob.setText(Mobile);
        // The SMS is sent only when both the number and the code are non-empty; otherwise the user
        // is sent back to LoginActivity and this screen closes.
        if(!Mobile.equals("")&&!OTP.equals(""))
        {
            // Lines are joined with "%0d%0a", the percent-encoded carriage return and line feed
            // pair, rather than a literal newline.
            StringBuffer sb =new StringBuffer("") ;
            if(Ent_Type.equals("ENT"))
            {
                sb.append("Dear Entrepreneur,");
                sb.append("%0d%0a");
            }
            else
            {
                sb.append("Dear Officer,");
                sb.append("%0d%0a");
            }
            sb.append("Your OTP for login is: "+tv_otp.getText().toString()+". Please do not share it with anyone.");
            sb.append("%0d%0a");
            sb.append("With Regards,");
            sb.append("%0d%0a");
            sb.append("Nivesh Mitra");

            SendSMS SMS = new SendSMS();
            SMS.SendResendSMS(tv_Mob.getText().toString().trim(),sb.toString());
        }
        else
        {
            startActivity(new Intent(ctx, LoginActivity.class));
            finish();
        }

        // Switching to manual entry shows the six-field panel and sets the flag. The watchers then
        // stop cascading digits, and the receiver writes any arriving code straight into
        // tv_filledotp.
        tv_manual.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tv_mobileVerify.setText(getString(R.string.pleaseEnter)+tv_Mob.getText().toString().substring(6)+" "+getString(R.string.mobNo));
                LL_sendOtp.setVisibility(View.GONE);
                LL_verifyOtp.setVisibility(View.VISIBLE);
                tv_flag.setText("manual");
            }
        });

        // Resend texts the same code still held in tv_otp, not a new one. It then forces manual
        // mode, clears the fields and hides the resend row, so it can be used once per screen.
        tv_resend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is made non-cancelable after it is shown, and the orientation is
                // locked to portrait while it is up.
                pd.show();
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                if (pd.isShowing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // A plain thread waits one second and then dismisses the dialog; the SMS send
                // below does not wait for it.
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
                StringBuffer sb =new StringBuffer("") ;
                if(Ent_Type.equals("ENT"))
                {
                    sb.append("Dear Entrepreneur,");
                    sb.append("%0d%0a");
                }
                else
                {
                    sb.append("Dear Officer,");
                    sb.append("%0d%0a");
                }
                sb.append("Your OTP for login is: "+tv_otp.getText().toString()+". Please do not share it with anyone.");
                sb.append("%0d%0a");
                sb.append("With Regards,");
                sb.append("%0d%0a");
                sb.append("Nivesh Mitra");

                SendSMS SMS = new SendSMS();
                SMS.SendResendSMS(tv_Mob.getText().toString().trim(),sb.toString());
                tv_flag.setText("manual");
                EmptyEt();
                LL_resend.setVisibility(View.GONE);
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(ctx, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Each field's watcher follows one pattern. beforeTextChanged picks focus from the current
        // content, and afterTextChanged moves back one field when emptied or forward when filled.
        // Outside manual mode, filling a field also sets the next field from its stored digit, so
        // one setText on et_otp1 fills all six.
        et_otp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // When the first field is still empty, focus stays here and the keyboard action
                // becomes DONE; otherwise focus moves on to the second field.
                if (et_otp1.getText().length() == 0)
                {
                    et_otp1.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    et_otp1.requestFocus();
                }
                else
                    {

                        et_otp2.requestFocus();
                    }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() == 0)
                {
                   et_otp1.requestFocus();
                }
                else
                    {
                        // A typed first digit also clears any earlier incorrect-code message.
                        tv_err.setText("");
                        et_otp2.requestFocus();

                        // Auto-fill path: writing Otp_2 into et_otp2 fires that field's watcher,
                        // which writes Otp_3, and so on down to the sixth field.
                        if(!tv_flag.getText().toString().equals("manual"))
                        {
                            et_otp1.clearFocus();
                            et_otp2.setText(Otp_2);
                        }
                    }
                }

        });
        et_otp2.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(et_otp2.getText().length()==0)
                {
                    et_otp2.requestFocus();
                }
                else
                    {
                        et_otp3.requestFocus();
                    }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                // Deleting this field's digit sends focus back to the previous field.
                if(s.length()==0)
                {
                    et_otp1.requestFocus();
                }
                else
                    {
                        et_otp3.requestFocus();
                        if(!tv_flag.getText().toString().equals("manual"))
                        et_otp3.setText(Otp_3);
                    }
            }
        });
        et_otp3.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(et_otp3.getText().length()==0)
                {
                    et_otp3.requestFocus();
                }
                else
                    {
                        et_otp4.requestFocus();
                    }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(s.length()==0)
                {
                    et_otp2.requestFocus();
                }
                else
                    {
                        et_otp4.requestFocus();
                        if(!tv_flag.getText().toString().equals("manual"))
                        et_otp4.setText(Otp_4);
                    }
            }
        });
        et_otp4.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(et_otp4.getText().length()==0)
                {
                    et_otp4.requestFocus();
                }
                else
                    et_otp5.requestFocus();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(s.length()==0)
                {
                    et_otp3.requestFocus();
                }
                else
                    {
                        et_otp5.requestFocus();
                        if(!tv_flag.getText().toString().equals("manual"))
                        et_otp5.setText(Otp_5);
                    }
            }
        });
        et_otp5.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(et_otp5.getText().length()==0)
                {
                    et_otp5.requestFocus();
                }
                else
                    et_otp6.requestFocus();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if(s.length()==0)
                {
                    et_otp4.requestFocus();
                }
                else
                    {
                        et_otp6.requestFocus();
                        if(!tv_flag.getText().toString().equals("manual"))
                        et_otp6.setText(Otp_6);
                    }
            }
        });
        // The last field has no next field to advance to, so both branches keep focus here.
        et_otp6.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(et_otp6.getText().length()==0) {
                    et_otp6.requestFocus();
                }
                else
                    et_otp6.requestFocus();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                // Emptying the last field moves focus back to the fifth; any non-empty text
                // completes entry.
                if(s.length()==0)
                {
                    et_otp5.requestFocus();
                }
                else {

                    et_otp6.requestFocus();
                    // Shows the same one-second blocking dialog used by resend before recording
                    // the code.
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
                    // The code is built from fields one to six in order, so digits 4, 8, 1, 5, 9,
                    // 2 give "481592". It is rebuilt only when this sixth field changes.
                    tv_filledotp.setText(et_otp1.getText().toString()+et_otp2.getText().toString()+et_otp3.getText().toString()+et_otp4.getText().toString()+et_otp5.getText().toString()+et_otp6.getText().toString());
                }
            }
        });
        btn_loginwithOtp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The comparison is an exact string match, so a partial or differently padded
                // entry counts as wrong.
                String serverOtp=tv_otp.getText().toString();
                String filledOtp=tv_filledotp.getText().toString();
                if(filledOtp.equals(serverOtp))
                {
                    pd.setMessage("Please Wait...");
                    pd.show();
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    if (pd.isShowing()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    // Only a matching code triggers the network call; the progress dialog stays up
                    // until the handler dismisses it.
                    loginwithotp(md5Pop,Ent_Type,LoginId,filledOtp);
                }
                else
                {
                    // A mismatch clears all six fields, vibrates, shakes the panel and shows the
                    // incorrect-code message.
                    EmptyEt();
                    tv_err.setText(getString(R.string.incorrectOtp));
                }
            }
        });

    }
    /**
     * Clears the fields from last to first. Each cleared field's watcher steps focus backward, and
     * the final requestFocus leaves the cursor on field one. It then vibrates for 500 ms and plays
     * the shake animation on the verify panel.
     */
    public void EmptyEt()
    {
        et_otp6.setText("");
        et_otp5.setText("");
        et_otp4.setText("");
        et_otp3.setText("");
        et_otp2.setText("");
        et_otp1.setText("");
        et_otp1.requestFocus();
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        final Animation shake_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        LL_verifyOtp.startAnimation(shake_anim);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the timer stops onFinish from changing views after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // The receiver is registered only between onResume and onPause, so an "OTP" broadcast sent
        // while the screen is paused is not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("OTP"));
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts whose action matches "OTP" in any letter case are handled.
            if (intent.getAction().equalsIgnoreCase("OTP"))
            {
                final String message=intent.getStringExtra("message");
                // Strip the SMS template around the OTP digits
                String Otp;
                if(Ent_Type.equals("ENT"))
                 Otp=message.replace("Dear Entrepreneur,\nYour OTP for login is: ", "").replace(". Please do not share it with anyone.\nWith Regards,\nNivesh Mitra","");
                else
                 Otp=message.replace("Dear Officer,\nYour OTP for login is: ", "").replace(". Please do not share it with anyone.\nWith Regards,\nNivesh Mitra","");
                // Any received code switches to the six-field panel, whichever panel was showing.
                LL_sendOtp.setVisibility(View.GONE);
                LL_verifyOtp.setVisibility(View.VISIBLE);

                // In manual mode the code goes straight into tv_filledotp, so the login button can
                // be tapped without the six fields being filled.
                if(tv_flag.getText().toString().equals("manual"))
                {
                    tv_filledotp.setText(Otp);
                }
                else
                {
                    // After stripping, "Dear Officer,\nYour OTP for login is: 123456. Please do
                    // not share ..." leaves "123456", which splits into "1" to "6". Setting the
                    // first field starts the cascade. The stripped text must have at least six
                    // characters or substring throws.
                    tv_mobileVerify.setText(getString(R.string.pleaseEnter)+tv_Mob.getText().toString().substring(6)+" "+getString(R.string.mobNo));
                    Otp_1=Otp.substring(0,1);
                    Otp_2=Otp.substring(1,2);
                    Otp_3=Otp.substring(2,3);
                    Otp_4=Otp.substring(3,4);
                    Otp_5=Otp.substring(4,5);
                    Otp_6=Otp.substring(5,6);
                    et_otp1.setText(Otp_1.trim());
                }
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // The second press inside the window runs the default back behaviour; the first press only
        // shows the toast.
        if (doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
        }
        else
            {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this,getString(R.string.backpress_msg),Toast.LENGTH_SHORT).show();
                // The Handler posts to the main looper, so the flag is reset on the UI thread two
                // seconds later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
    }

    /**
     * Replaces null values with empty strings in the given map and returns that same map. Changing
     * the value of an existing key during entrySet iteration is not a structural change, so the
     * loop does not fail.
     */
    private Map<String, String> checkParams(Map<String, String> map)
    {
        for(Map.Entry<String, String> pairs : map.entrySet())
        {
            if(pairs.getValue()==null)
            {
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }

    /**
     * Created with the activity on the main thread, so messages sent from the parsing thread run
     * here on the UI thread. Message 0 means success, 1 a rejected login or id, and 2 any other
     * error, including network failures.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if(pd!=null && pd.isShowing())
            {
                pd.dismiss();
            }
            if (msg.what ==0)
            {
                // An empty Mpin from the server opens MpinActivity to set one. Otherwise
                // VerifyMpinActivity gets the returned mpin to check against, plus a "ctx" extra
                // naming LoginActivity.
                if(Mpin.equals(""))
                {
                    pd.dismiss();
                    Intent i = new Intent(ctx, MpinActivity.class);
                    i.putExtra("LoginUrl",Login_URL.trim());
                    i.putExtra("LoginId",LoginId.trim());
                    i.putExtra("Ent_Type",Ent_Type.trim());
                    startActivity(i);
                    finish();

                }
                else {
                    pd.dismiss();
                    Intent i = new Intent(ctx, VerifyMpinActivity.class);
                    i.putExtra("LoginUrl",Login_URL);
                    i.putExtra("mpin",Mpin);
                    i.putExtra("LoginId",LoginId.trim());
                    i.putExtra("Ent_Type",Ent_Type.trim());
                    i.putExtra("ctx","LoginActivity");
                    startActivity(i);
                    finish();
                }
            }
            else if(msg.what==1)
            {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn),getString(R.string.Login_Fail), ctx);
            }
            else if(msg.what==2)
            {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn),getString(R.string.some_wrong), ctx);
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    /**
     * Posts the type, user id, entered code and pop value to the "NM_Ent_Chk_otp_Login" endpoint
     * under ws_url. The reply is parsed on a new thread, and every outcome is reported by an empty
     * message to the handler.
     */
    public void loginwithotp(final String pop,final String Ent_type,final String Ent_id,final String otp)
    {

        StringRequest request = new StringRequest(Request.Method.POST,getString(R.string.ws_url) + "NM_Ent_Chk_otp_Login",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(final String response)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    JSONObject root = new JSONObject(response);
                                    Log.e("Response","received, length "+response.length());
                                    // The reply must be a JSON object with a "Result" array; a
                                    // missing key or bad JSON falls into the JSONException branch
                                    // and message 2.
                                    JSONArray ja_mainNode = root.getJSONArray("Result");
                                    if(ja_mainNode.length() > 0)
                                    {
                                        // An "ERR" key on the first element marks a failure.
                                        // "LOGIN FAIL" records feature "LF" and "ID INVALID"
                                        // records "WP", both then sending message 1; any other
                                        // error text sends message 2.
                                        if(ja_mainNode.getJSONObject(0).has("ERR"))
                                        {

                                            String err = ja_mainNode.getJSONObject(0).getString("ERR");

                                            if(err.equals("LOGIN FAIL"))
                                            {
                                                FAD.insertUserFeature("LF",ctx);
                                                handler.sendEmptyMessage(1);
                                            }
                                            else if(err.equals("ID INVALID"))
                                            {
                                                FAD.insertUserFeature("WP",ctx);
                                                handler.sendEmptyMessage(1);
                                            }
                                            else
                                            {
                                                handler.sendEmptyMessage(2);
                                            }

                                        }
                                        else
                                        {
                                            // Each element records "LS", overwrites Login_URL and
                                            // Mpin, and posts its own message 0; those fields must
                                            // be set before the message is sent because the
                                            // handler reads them.
                                            for(int i = 0; i < ja_mainNode.length(); i++)
                                            {
                                                JSONObject result = ja_mainNode.getJSONObject(i);
                                                FAD.insertUserFeature("LS",ctx);
                                                Login_URL         = result.getString("LoginURL");
                                                Mpin              = result.getString("Mpin");
                                                //call handler
                                                handler.sendEmptyMessage(0);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // An empty Result array is treated like an unknown error.
                                        handler.sendEmptyMessage(2);
                                    }
                                }
                                catch (JSONException e)
                                {
                                    //JSON NODE NULL
                                    handler.sendEmptyMessage(2);
                                    e.printStackTrace();
                                }
                                catch (NullPointerException e)
                                {
                                    //JSON response NULL
                                    handler.sendEmptyMessage(2);
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        //Network Error
                        error.printStackTrace();
                        // Any network or HTTP failure reports message 2, and the error text is
                        // kept in vollyError.
                        handler.sendEmptyMessage(2);
                        vollyError = error.getMessage();
                    }
                })
        {
            // Called by Volley when it builds the request body; null arguments become empty
            // strings through checkParams.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>params = new HashMap<String, String>();
                params.put("Type",Ent_type);
                params.put("Ent_userId",Ent_id);
                params.put("OTP",otp);
                params.put("pop",pop);
                Log.e("Params",""+params.keySet());
                return checkParams(params);
            }
        };
        // A 30000 ms timeout with zero retries, so the request is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A fresh queue is made for every login attempt rather than shared across calls.
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop()); // its threads end once its one request is done
        requestQueue.add(request);
    }
}
