/*
 * Shows a four-digit PIN keypad that checks what the user types against a PIN passed in the
 * launching Intent, and opens the dashboard when it matches. Each digit key fills the first empty
 * placeholder among tv1 to tv4 with "#" and appends its label to save_mpin1; the fourth digit
 * compares save_mpin1 with save_mpin2, then either locks the digit keys on a match or calls
 * errorShake, which clears the entry and spends one attempt. Attempts left and the time of the
 * last wrong try are kept in the "MpinTries" preferences, so a lockout carries across reopening
 * the screen. The confirm area acts only when all four slots are filled, and on the login path
 * first stores the login through addEntMpinData. The forgot link posts a reset request with
 * Volley; a worker thread parses the reply and posts an outcome code to handler, which acts on the
 * main thread.
 */
package com.evvivia.swp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvivia.swp.ENT_DB.ENT_DBHelper;
import com.evvivia.swp.Manager.AlertCustomDialogBox;
import com.evvivia.swp.Manager.FeatureAccessDetails;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.SessionManager;
import com.evvivia.swp.Models.ENT_Detail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMpinActivity extends AppCompatActivity {
    LinearLayout ll_verify, ll_verifympin;
    ImageView ivOk, btnback;
    /**
     * tv1 to tv4 are the four entry slots: "" means empty and "#" means filled, and every key
     * handler reads them in order to find the next slot. save_mpin1 holds the digits typed so far
     * and save_mpin2 holds the expected PIN, so the PIN check is a plain string comparison between
     * the two views' texts.
     */
    TextView save_mpin1,save_mpin2, tvGoto_mpin,tvattampts,tvTimer,tvForget,btn0,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,tv1,tv2,tv3,tv4;
    /**
     * ctxPage names the screen that opened this one and decides whether a successful check also
     * stores the login; LoginUrl is only passed on to the dashboard.
     */
    Context ctx=this;String ctxPage,Saved_Mpin,LoginId,EntType,vollyError;
    /**
     * Records a feature code through insertUserFeature for each outcome: a verify that matched, a
     * verify that failed, and a refused reset.
     */
    FeatureAccessDetails FAD=new FeatureAccessDetails();
    protected String md5Pop;
    ProgressDialog pd;
    /**
     * attemptsLeft runs from 5 down to 0; 0 means the keypad is locked until lockTimer finishes.
     */
    Integer attemptsLeft;AlertCustomDialogBox ad;
    SessionManager session;String LoginUrl;
    MD5Convert md5Con;ENT_DBHelper entHelper;ENT_Detail ent_Detail;
    /**
     * lockTimer is kept in a field so onDestroy can cancel a lock countdown still running.
     */
    SharedPreferences tries;CountDownTimer lockTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation check below sets the final layout; every findViewById call comes after
        // it, so the views belong to whichever layout was chosen.
        setContentView(R.layout.activity_verify_mpin);

        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_verify_mpin);
        }
        else{
            setContentView(R.layout.activity_verify_mpin_land);
        }
        pd = new ProgressDialog(ctx);
        ad = new AlertCustomDialogBox();
        session = new SessionManager(getApplicationContext());
        tv1 =findViewById(R.id.tvpin1_verify);
        tv2 =findViewById(R.id.tvpin2_verify);
        tv3 =findViewById(R.id.tvpin3_verify);
        tv4 =findViewById(R.id.tvpin4_verify);
        save_mpin1 = findViewById(R.id.save_mpin1_verify);
        save_mpin2 = findViewById(R.id.save_mpin2_verify);
        ll_verifympin=findViewById(R.id.ll_verifympin);
        tvattampts = findViewById(R.id.tvattemts_verify);
        tvTimer=findViewById(R.id.tvTimer);
        // the attempts left outlive this screen; a lockout ends 3 minutes after it began
        tries = getSharedPreferences("MpinTries", MODE_PRIVATE);
        // A missing "left" entry reads as 5, the full allowance.
        attemptsLeft = tries.getInt("left", 5);
        // A stored 0 is lifted back to 5 only once 180000 ms have passed since "lockedAt".
        // Example: the last wrong try was 200 s ago, 200000 >= 180000, so the count is 5; had it
        // been 100 s ago, the count stays 0 and the check at the end of onCreate locks the keypad
        // again. With no "lockedAt" stored the default 0 makes the elapsed time huge, so the count
        // resets.
        if (attemptsLeft == 0 && System.currentTimeMillis() - tries.getLong("lockedAt", 0) >= 180000) attemptsLeft = 5;
        tvattampts.setText(attemptsLeft.toString() + " " + getString(R.string.attempt));
        Bundle extras = getIntent().getExtras();
        // getExtras() must return a bundle holding "mpin", or Saved_Mpin.trim() a few lines down
        // throws and the screen never opens.
        LoginUrl=extras.getString("LoginUrl");
        Saved_Mpin = extras.getString("mpin");
        ctxPage=extras.getString("ctx");
        LoginId = extras.getString( "LoginId");
        EntType =  extras.getString( "Ent_Type");
        // The expected PIN is trimmed before it is stored, so stray spaces around it still let a
        // four-digit entry match; a PIN of any other length can never be matched, because entry
        // stops at four digits.
        save_mpin2.setText(Saved_Mpin.trim());
        btn0 = findViewById(R.id.btnMpin0_verify);
        btn1 = findViewById(R.id.btnMpin1_verify);
        btn2 = findViewById(R.id.btnMpin2_verify);
        btn3 = findViewById(R.id.btnMpin3_verify);
        btn4 = findViewById(R.id.btnMpin4_verify);
        btn5 = findViewById(R.id.btnMpin5_verify);
        btn6 = findViewById(R.id.btnMpin6_verify);
        btn7 = findViewById(R.id.btnMpin7_verify);
        btn8 = findViewById(R.id.btnMpin8_verify);
        btn9 = findViewById(R.id.btnMpin9_verify);
        btnback=findViewById(R.id.btnMpinback_verify);
        tvGoto_mpin=findViewById(R.id.tvGoto_verify);
        ll_verify=findViewById(R.id.mpin_goto_btn_verify);
        ivOk=findViewById(R.id.ivOk_verify);
        tvForget=findViewById(R.id.tvforget_verify);
        // The forgot link asks for confirmation first; No just closes the dialog and Yes starts
        // the reset request.
        tvForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getString(R.string.reset_mpin));
                builder.setMessage(getString(R.string.reset_mpin_msg));
                builder.setIcon(R.drawable.mpin_forget);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pop value sent with the reset is the MD5Convert hash of a fixed
                        // string, computed each time Yes is pressed.
                        md5Con = new MD5Convert();
                        md5Pop = md5Con.MD5Convert("POP_SECRET_PLACEHOLDER").trim();
                        resetMpin(md5Pop,EntType,LoginId);
                    }
                });
                builder.show();
            }
        });
        // Each press fills the first empty slot, so once all four are "#" further presses fall
        // through every branch and change nothing. Only the fourth digit triggers the comparison.
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());

                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());


                    // On a match the digit keys are disabled so the entry cannot grow past four
                    // digits, and the user confirms through ll_verify.
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        // btn_enable runs before errorShake so that, if errorShake spends the last
                        // attempt, its btn_disable for the lockout is the last word and the keys
                        // stay locked.
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);

                    }


                }
            }

        });

        // Keys 1 to 9 below repeat the 0 key's logic exactly and differ only in which button's
        // label is appended to save_mpin1.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                    // Same match test as the 0 key: equal strings lock the digits and show ic_ok;
                    // anything else clears the entry and spends an attempt.
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);
                    }


                }
            }

        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);
                    }


                }
            }

        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);
                    }


                }
            }

        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);

                    }


                }
            }

        });
        // Same slot-filling and comparison as the other digit keys, appending this key's label.
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);

                    }


                }
            }

        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);

                    }


                }
            }

        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);

                    }


                }
            }

        });
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);

                    }


                }
            }

        });
        // Last of the digit keys; any change to the entry or match logic has to be made in all ten
        // handlers.
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    tv1.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");

                    save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                        btn_disable();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_ok);
                    } else {
                        btn_enable();
                        errorShake();
                        ivOk.setVisibility(View.VISIBLE);
                        ivOk.setImageResource(R.drawable.ic_no);
                    }


                }
            }

        });
        // Back removes the last digit and clears the highest filled slot, checking from tv4 down.
        // Example: slots "#","#","#","" with save_mpin1 "123" become "#","#","","" with "12". When
        // no slot is filled, no branch runs, so substring is never given a negative end.
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a full entry can have had its digits disabled by a match, so only this
                // branch hides the result icon and re-enables the digit keys.
                if (tv4.getText().equals("#")) {

                    String str = save_mpin1.getText().toString();
                    str = str.substring(0, save_mpin1.length() - 1);
                    save_mpin1.setText(str);
                    ivOk.setVisibility(View.GONE);
                    tv4.setText("");
                    btn_enable();

                } else if (tv3.getText().equals("#")) {

                    String str = save_mpin1.getText().toString();
                    str = str.substring(0, save_mpin1.length() - 1);
                    save_mpin1.setText(str);
                    tv3.setText("");

                } else if (tv2.getText().equals("#")) {
                    String str = save_mpin1.getText().toString();
                    str = str.substring(0, save_mpin1.length() - 1);
                    save_mpin1.setText(str);
                    tv2.setText("");


                } else if (tv1.getText().equals("#")) {
                    String str = save_mpin1.getText().toString();
                    str = str.substring(0, save_mpin1.length() - 1);
                    save_mpin1.setText(str);
                    tv1.setText("");

                }
            }

        });


        // The confirm area ignores taps until all four slots are filled, then checks the entry
        // again before leaving.
        ll_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( tv1.getText().equals("#")&&tv2.getText().equals("#")&& tv3.getText().equals("#")&&tv4.getText().equals("#")) {

                    if (save_mpin1.getText().toString().equals(save_mpin2.getText().toString())) {
                          FAD.insertUserFeature("MVS",ctx);
                        // A successful check restores the full five attempts, and commit writes it
                        // before the activity moves on.
                        tries.edit().putInt("left", 5).commit();
                        if (ctxPage.equals("LoginActivity")) {
                            // On the login path the login is stored locally first; if that fails
                            // this screen stays open, and addEntMpinData has already shown a
                            // dialog that will close it.
                            if (!addEntMpinData(LoginId.trim(),EntType.trim())) return;
                            session.createEntLoginSession(LoginId.trim(), EntType.trim());
                        }
                        Intent i = new Intent(ctx, DashActivity.class);
                        i.putExtra("LoginUrl",LoginUrl);
                        startActivity(i);
                        // pd is only shown by addEntMpinData on the login path; it is dismissed
                        // here before finish so it does not outlive the activity's window.
                        pd.dismiss();
                        finish();
                    } else {
                        // A failed confirm only warns the user; unlike a wrong fourth digit it
                        // does not call errorShake, so no attempt is spent.
                        FAD.insertUserFeature("MVF",ctx);
                        ad.warnDialog(getString(R.string.noverify_title), getString(R.string.noverify_err), ctx);
                    }
                }
            }
        });
        // Setting the count to 1 makes errorShake's decrement land on 0, which writes a new
        // "lockedAt" and starts a fresh 180-second countdown. Example: reopening the screen 60 s
        // into a lockout gives another full three minutes, and it also vibrates and shakes on
        // opening.
        if (attemptsLeft == 0) { attemptsLeft = 1; errorShake(); } // still locked out: lock the keypad again
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching this activity's views and the
        // preferences after it is destroyed.
        if (lockTimer != null) lockTimer.cancel();
        super.onDestroy();
    }

    // false when the login could not be kept on this device
    public boolean addEntMpinData(String LoginId,String EntType){
        try {
            // Builds a record of the trimmed login id and type and adds it through ENT_DBHelper; a
            // return value above 0 from addENT counts as stored.
            ent_Detail=new ENT_Detail(LoginId.trim(),EntType.trim());
            entHelper=new ENT_DBHelper(VerifyMpinActivity.this);
            if(entHelper.addENT(ent_Detail)>0){
            // The wait dialog stays up until the confirm handler dismisses it just before
            // finishing, and it cannot be cancelled by the user.
            pd.setMessage("Please Wait...");
            pd.show();
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            if (pd.isShowing()) {
                // Fixing the screen to portrait while the dialog shows stops a rotation from
                // recreating the activity in the middle of the hand-off.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;}else{
                // When nothing was stored the user sees a warning whose OK button finishes this
                // screen; the method still returns false, so the caller stops before starting a
                // session.
                AlertDialog.Builder builder=new AlertDialog.Builder(VerifyMpinActivity.this);
                builder.setTitle("Warning");
                builder.setMessage("Please try again...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        } catch (Exception e) {
            // An exception while storing also ends in false, but with no dialog, so the user stays
            // on the keypad.
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Makes every key usable again; called after a wrong fourth digit, when back clears a full
     * entry, and when a lockout ends.
     */
    public  void btn_enable(){
        btnback.setEnabled(true);
        btn0.setEnabled(true);
        btn1.setEnabled(true);
        btn2.setEnabled(true);
        btn3.setEnabled(true);
        btn4.setEnabled(true);
        btn5.setEnabled(true);
        btn6.setEnabled(true);
        btn7.setEnabled(true);
        btn8.setEnabled(true);
        btn9.setEnabled(true);
    }
    public  void btn_disable(){
        // Back stays enabled while the digits are locked, so after a match the user can still
        // delete the fourth digit and re-enter it; during a lockout the slots are already empty,
        // so back has nothing to remove.
        btnback.setEnabled(true);
        btn0.setEnabled(false);
        btn1.setEnabled(false);
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        btn4.setEnabled(false);
        btn5.setEnabled(false);
        btn6.setEnabled(false);
        btn7.setEnabled(false);
        btn8.setEnabled(false);
        btn9.setEnabled(false);
    }
    /**
     * Runs for every wrong four-digit entry and for the relock in onCreate. It clears the slots
     * and the typed digits, vibrates for 500 ms, spends one attempt, and stores both the new count
     * and the current time, so "lockedAt" always holds the time of the latest wrong try. When the
     * count reaches 0 it disables the digits and runs a 180-second countdown that restores five
     * attempts when it ends.
     */
    public void errorShake(){
        tv4.setText("");
        tv3.setText("");
        tv2.setText("");
        tv1.setText("");
        save_mpin1.setText("");
        Vibrator v = (Vibrator)  getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        attemptsLeft--;
        // commit writes the count at once, so closing the app right after a wrong try does not
        // lose it.
        tries.edit().putInt("left", attemptsLeft).putLong("lockedAt", System.currentTimeMillis()).commit();
        tvattampts.setText(attemptsLeft.toString() + " " + getString(R.string.attempt));
        if(attemptsLeft==0) {
            // out of attempts: lock the keypad for three minutes
            tvTimer.setVisibility(View.VISIBLE);
            btn_disable();
            lockTimer = new CountDownTimer(180000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Shows the time left as minutes and seconds. Example: 125000 ms gives 2
                    // minutes and 125 - 120 = 5 seconds, shown as "02:05".
                    tvTimer.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }
                public void onFinish() {
                    tvTimer.setVisibility(View.GONE);
                    btn_enable();
                    // The end of a lockout restores five attempts both in memory and in the
                    // preferences, so the next onCreate does not relock.
                    attemptsLeft = 5;
                    tries.edit().putInt("left", attemptsLeft).commit();
                    tvattampts.setText(attemptsLeft.toString() + " " + getString(R.string.attempt));
                    tvTimer.setText("");
                }
            }.start();
        }
        // The shake runs on the container of the entry slots for every wrong try, including the
        // one that starts a lockout.
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        ll_verifympin.startAnimation(shake);
    }
    // 0: reset done, 1: reset refused, 2: unexpected response or network failure
    private Handler handler = new Handler(new Handler.Callback() {
        // The Handler is created while the activity is being constructed on the main thread, so
        // this callback runs there even though resetMpin's worker thread sends the codes.
        @Override
        public boolean handleMessage(Message msg) {

            if(pd != null && pd.isShowing()){
                pd.dismiss();
            }
            if (msg.what == 0) {
                pd.dismiss();
                ENT_DBHelper entHelper = new ENT_DBHelper(ctx);
                // back to login even when no login was kept on this device yet (reached from a password login)
                entHelper.deleteENT();
                // Clearing the stored login and ending the session before finish sends the user
                // back to signing in from scratch.
                session.logoutEnt();
                finish();
            }
            else if(msg.what==1) {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_idFail), ctx);
            }
            else if(msg.what==2) {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn),getString(R.string.some_wrong), ctx);
            }
            // Returning false lets the Handler's own handleMessage run as well; it does nothing
            // extra here.
            return false;
        }
    });
    /**
     * Replaces null values with "" so a missing id or type is sent as an empty field instead of
     * null. Putting a value for a key that already exists only replaces that value, so changing
     * the map while walking its entrySet is allowed.
     */
    private Map<String, String> checkParams(Map<String, String> map){
        for(Map.Entry<String, String> pairs : map.entrySet()){
            if(pairs.getValue()==null){
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }
    /**
     * Posts a reset for the given type and id to the NM_saveMpin service with an empty "mpin"
     * field. Nothing here shows pd; the user gets a result only through handler.
     */
    public void resetMpin(final String pop,final String Ent_type,final String Ent_id){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.ws_url) + "NM_saveMpin",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Parsing runs on a new thread, and every outcome goes through handler, so
                        // no view is touched off the main thread.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject jsonObj = new JSONObject(response);
                                    Log.e("Response",response);
                                    JSONArray mpinResult = jsonObj.getJSONArray("Result");

                                    // Only the first object of "Result" is read. Example:
                                    // {"Result":[{"SUCC":"done"}]} gives 0; an empty SUCC, any ERR
                                    // other than "Mpin not Updated" or "IA", an object with
                                    // neither key, an empty array or a reply that cannot be parsed
                                    // all give 2.
                                    if(mpinResult.length()>0) {
                                        if (mpinResult.getJSONObject(0).has("SUCC")) {

                                            if ((mpinResult.getJSONObject(0).getString("SUCC").equals(""))) {
                                                handler.sendEmptyMessage(2);
                                            } else {
                                                handler.sendEmptyMessage(0);
                                            }
                                        } else if (mpinResult.getJSONObject(0).has("ERR")) {
                                            String err = mpinResult.getJSONObject(0).getString("ERR");
                                            // Both refusal replies record the same feature code
                                            // and show the same warning through code 1.
                                            if(err.equals("Mpin not Updated")){
                                                FAD.insertUserFeature("WP",ctx);
                                                handler.sendEmptyMessage(1);
                                            }else if(err.equals("IA")){
                                                FAD.insertUserFeature("WP",ctx);
                                                handler.sendEmptyMessage(1);
                                            }else{
                                                handler.sendEmptyMessage(2);
                                            }
                                        } else {
                                            handler.sendEmptyMessage(2);
                                        }
                                    }else{
                                        handler.sendEmptyMessage(2);
                                    }
                                } catch (JSONException ex) {
                                    // A reply that is not JSON, or has no "Result" array, ends
                                    // here and shows the generic error.
                                    handler.sendEmptyMessage(2);
                                    ex.printStackTrace();

                                } catch (NullPointerException ex) {
                                    handler.sendEmptyMessage(2);
                                    ex.printStackTrace();


                                }
                            }
                        });
                        t.start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Any network failure or timeout shows the same generic error as an
                        // unexpected reply.
                        handler.sendEmptyMessage(2);
                        vollyError=error.getMessage();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String,String> param=new HashMap<String,String>();
                param.put("Type",Ent_type);
                param.put("userId",Ent_id);
                param.put("mpin","");
                param.put("pop",pop);
                Log.e("Params",""+param.keySet());
                return checkParams(param);
            }

        };
        // A 30-second timeout with zero retries means the reset POST is sent at most once per Yes
        // press.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new queue is made for each reset request.
        RequestQueue queue = Volley.newRequestQueue(ctx);
        queue.addRequestFinishedListener(r -> queue.stop()); // its threads end once its one request is done
        queue.add(stringRequest);
    }
}
