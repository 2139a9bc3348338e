/*
 * Runs a two-phase, four-digit MPIN entry screen. Once both entries agree, it stores the login
 * identity in a local database and posts the MPIN to a web service. The keypad fills four slot
 * views in order and appends each digit to one of two text buffers. The current phase is read from
 * a label's text rather than a field, so every key handler checks that label first. A confirmed
 * match inserts an ENT_Detail row, shows a progress dialog and sends a Volley POST whose reply is
 * parsed on a worker thread; the parser passes an outcome code to a main-thread Handler, which
 * opens the dashboard on success or shows a warning otherwise.
 */
package com.evvivia.swp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All entry state lives in views: tv1 to tv4 hold "#" or nothing, save_mpin1 and save_mpin2 hold
 * the digits typed in each phase, and the text of tvcreate_mpin tells the phases apart. Any change
 * to one of these must keep them in step, because the handlers infer both the next slot and the
 * target buffer from them alone.
 */
public class MpinActivity extends AppCompatActivity {
    /**
     * tv1 to tv4 are filled strictly left to right and cleared right to left. save_mpin1 collects
     * the first entry and save_mpin2 the confirmation, one character per filled slot.
     */
    TextView tvcreate_mpin,tv1,tv2,tv3,tv4,tvCreate,save_mpin1,save_mpin2,btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btn0;
    ImageView btnback,ivOk;
    LinearLayout ll_create,ll_mpin;
    SessionManager session;
    ProgressDialog pd;
    AlertCustomDialogBox ad;
    MD5Convert md5Con;
    protected String md5Pop;
    String LoginId,Ent_Type,LoginUrl;
    /**
     * Records short feature codes such as "GMS", "GMF", "LF" or "WP", together with a Context, at
     * the points where the flow succeeds or fails.
     */
    FeatureAccessDetails FAD = new FeatureAccessDetails();
    /**
     * Set in a field initializer, so it is the activity itself; the dialogs, the feature recorder
     * and the request queue are all given this context.
     */
    Context ctx = this;
    ENT_Detail ent_Detail;
    ENT_DBHelper entHelper;
    /**
     * Written by the Volley error listener with the failure's message.
     */
    String vollyError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here is replaced just below by the one that matches the current
        // orientation.
        setContentView(R.layout.activity_mpin);

        /* To set the screen orientation as per device */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_mpin);
        } else {
            setContentView(R.layout.activity_mpin_land);
        }

        session = new SessionManager(getApplicationContext());
        // One progress dialog is created per activity and reused whenever a save is started.
        pd = new ProgressDialog(ctx);
        ad = new AlertCustomDialogBox();
        md5Con = new MD5Convert();
        // Computed once per creation from a fixed string through MD5Convert, trimmed, and later
        // sent as the pop request parameter on every save.
        md5Pop = md5Con.MD5Convert("YOUR_POP_SECRET").trim();

        // The launching intent must carry the LoginUrl, LoginId and Ent_Type extras. The bundle is
        // used without a null check, and LoginId and Ent_Type are later dereferenced with
        // trim().
        Bundle bundle = getIntent().getExtras();
        LoginUrl = bundle.getString("LoginUrl");
        LoginId = bundle.getString("LoginId");
        Ent_Type = bundle.getString("Ent_Type");

        // Every lookup below must find its view in both the portrait and landscape layouts, since
        // the handlers use these fields without null checks.
        tv1 = findViewById(R.id.tvpin1);
        tv2 = findViewById(R.id.tvpin2);
        tv3 = findViewById(R.id.tvpin3);
        tv4 = findViewById(R.id.tvpin4);
        tvCreate = findViewById(R.id.tvcreate);
        save_mpin1 = findViewById(R.id.save_mpin1);
        save_mpin2 = findViewById(R.id.save_mpin2);
        btn0 =findViewById(R.id.btnMpin0);
        btn1 =findViewById(R.id.btnMpin1);
        btn2 =findViewById(R.id.btnMpin2);
        btn3 =findViewById(R.id.btnMpin3);
        btn4 =findViewById(R.id.btnMpin4);
        btn5 =findViewById(R.id.btnMpin5);
        btn6 =findViewById(R.id.btnMpin6);
        btn7 =findViewById(R.id.btnMpin7);
        btn8 =findViewById(R.id.btnMpin8);
        btn9 =findViewById(R.id.btnMpin9);
        btnback =findViewById(R.id.btnMpinback);
        tvcreate_mpin = findViewById(R.id.tvcreate_mpin);
        ll_create = findViewById(R.id.mpin_create_btn);
        ll_mpin = findViewById(R.id.ll_mpin);
        ivOk =findViewById(R.id.ivOk);

        /*  Start                                               ===== for user click event on Input fields =====                                          Start */

        btn0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press fills the first empty slot with "#" and appends this button's label
                // to save_mpin1 in the create phase, or to save_mpin2 otherwise. With all four
                // slots filled, a press does nothing. For example, pressing 0 with tv1 and tv2
                // filled marks tv3 and turns a buffer of "12" into "120".
                if (tv1.getText().equals("")) {
                    tv1.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn0.getText().toString());
                    }
                } else if (tv2.getText().equals("")) {
                    tv2.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn0.getText().toString());
                    }
                } else if (tv3.getText().equals("")) {
                    tv3.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn0.getText().toString());
                    }
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    // In the create phase the fourth digit only completes save_mpin1; moving on to
                    // confirmation waits for a press of ll_create.
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn0.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn0.getText().toString());
                        // The comparison runs only on the fourth confirmation digit, setting the
                        // first entry against the confirmation text. With "1234" then "1234", the
                        // digit keys lock and the OK icon shows. With "1234" then "1204",
                        // errorShake wipes the slots and save_mpin2, so only the confirmation has
                        // to be retyped.
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            // Locking the digit keys stops a fifth press after a full match; the
                            // back key stays on so the last digit can still be removed.
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same slot-filling rule as the 0 key. Here the digit is appended before the slot
                // is marked, which gives the same result because nothing reads the slot in
                // between.
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn1.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn1.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn1.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn1.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn1.getText().toString());
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }

                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As with every digit key, the button's own label is what gets appended, so the
                // stored PIN follows the button texts defined in the layout.
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn2.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn2.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn2.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {

                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn2.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn2.getText().toString());
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Trace in the confirm phase with no slot filled: pressing 3 turns save_mpin2 from
                // "" into "3" and marks tv1, while save_mpin1 keeps the first entry untouched.
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn3.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn3.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn3.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn3.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn3.getText().toString());
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }

                }
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The phase test compares the label with R.string.create on every press, so it is
                // the relabelling done by ll_create that sends later digits to save_mpin2.
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn4.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn4.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn4.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn4.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn4.getText().toString());
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only four slots exist, so each phase accepts at most four digits, and the buffer
                // length equals the number of filled slots as long as the two change together.
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn5.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn5.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn5.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn5.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn5.getText().toString());
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn6.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn6.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn6.getText().toString());
                    }

                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn6.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn6.getText().toString());
                        // Same check as on the other keys: it runs only on the fourth confirmation
                        // digit, never in the create phase.
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn7.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn7.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn7.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn7.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn7.getText().toString());
                        // A match locks the digit keys and shows ic_ok. A mismatch shows ic_no,
                        // and errorShake clears the confirmation while leaving save_mpin1 as it
                        // was.
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn8.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn8.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn8.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn8.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn8.getText().toString());
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            btn_disable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }
                }
            }
        });

        btn9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tv1.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn9.getText().toString());
                    }
                    tv1.setText("#");
                } else if (tv2.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn9.getText().toString());
                    }
                    tv2.setText("#");
                } else if (tv3.getText().equals("")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn9.getText().toString());
                    }
                    tv3.setText("#");
                } else if (tv4.getText().equals("")) {
                    tv4.setText("#");
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        save_mpin1.setText(save_mpin1.getText().toString() + btn9.getText().toString());
                    } else {
                        save_mpin2.setText(save_mpin2.getText().toString() + btn9.getText().toString());
                        // Here the icon is set before the keys are locked; the order has no
                        // effect, because both steps only change views.
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_ok);
                            btn_disable();
                        }else {
                            errorShake();
                            btn_enable();
                            ivOk.setVisibility(View.VISIBLE);
                            ivOk.setImageResource(R.drawable.ic_no);
                        }
                    }

                }
            }
        });
        /*  End                                                    ===== for user click event on Input fields =====                                          End */

        // button for back from the mpin panel
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the most recent digit by clearing the highest filled slot and dropping
                // the last character from the current phase's buffer. For example, in the confirm
                // phase with tv1 to tv3 filled and save_mpin2 at "123", a press clears tv3 and
                // leaves "12". With no slot filled it does nothing, and it never crosses back into
                // the create phase.
                if (tv4.getText().equals("#")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        String myString = save_mpin1.getText().toString()
                                .substring(0, save_mpin1.length() - 1);
                        save_mpin1.setText(myString);
                    } else {
                        // Removing the fourth confirmation digit hides the match icon, and the
                        // btn_enable call below unlocks the keys that a full match had disabled.
                        ivOk.setVisibility(View.GONE);
                        String myString = save_mpin2.getText().toString()
                                .substring(0, save_mpin2.length() - 1);
                        save_mpin2.setText(myString);
                    }
                    tv4.setText("");
                    btn_enable();
                } else if (tv3.getText().equals("#")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        String myString = save_mpin1.getText().toString()
                                .substring(0, save_mpin1.length() - 1);
                        save_mpin1.setText(myString);
                    } else {
                        String myString = save_mpin2.getText().toString()
                                .substring(0, save_mpin2.length() - 1);
                        save_mpin2.setText(myString);
                    }
                    tv3.setText("");
                } else if (tv2.getText().equals("#")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        String myString = save_mpin1.getText().toString()
                                .substring(0, save_mpin1.length() - 1);
                        save_mpin1.setText(myString);
                    } else {
                        String myString = save_mpin2.getText().toString()
                                .substring(0, save_mpin2.length() - 1);
                        save_mpin2.setText(myString);
                    }
                    tv2.setText("");
                } else if (tv1.getText().equals("#")) {
                    // The first slot is cleared last; after it, the buffer for this phase is empty
                    // again.
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        String myString = save_mpin1.getText().toString()
                                .substring(0, save_mpin1.length() - 1);
                        save_mpin1.setText(myString);
                    } else {
                        String myString = save_mpin2.getText().toString()
                                .substring(0, save_mpin2.length() - 1);
                        save_mpin2.setText(myString);
                    }
                    tv1.setText("");
                }
            }
        });

        ll_create.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only when all four slots are filled; otherwise the press is ignored.
                if (tv1.getText().equals("#") && tv2.getText().equals("#")
                        && tv3.getText().equals("#") && tv4.getText().equals("#")) {
                    if (tvcreate_mpin.getText().equals(getString(R.string.create))) {
                        // Switching to confirmation relabels the screen, empties the four slots
                        // for a fresh entry and keeps save_mpin1 as the value the confirmation
                        // must match.
                        tvCreate.setText(getString(R.string.confirm_mpin));
                        tvcreate_mpin.setText(getString(R.string.confirm));
                        tv1.setText("");
                        tv2.setText("");
                        tv3.setText("");
                        tv4.setText("");
                        btn_enable();
                    } else {
                        // The texts are compared again here because this button works
                        // independently of the icon. A match records "GMS" and saves; a mismatch
                        // records "GMF" and shows a warning without clearing any entry.
                        if (save_mpin1.getText().equals(save_mpin2.getText().toString())) {
                            FAD.insertUserFeature("GMS",ctx);
                            // The confirmation text is trimmed before it is stored and sent.
                            String Mpin = save_mpin2.getText().toString().trim();
                            // LoginId and Ent_Type must be non-null here, since trim() is
                            // called on both.
                            addEntMpinData(Mpin,LoginId.trim(), Ent_Type.trim());
                        } else {
                            FAD.insertUserFeature("GMF",ctx);
                            ad.warnDialog(getString(R.string.warn), getString(R.string.mpin_notmatch_err), ctx);
                        }
                    }
                }
            }
        });

    }

    // For Shaking animation on MPIN container
    public void errorShake(){
        // Clears all four slots and the confirmation buffer but keeps save_mpin1, so after a
        // mismatch only the confirmation is retyped. It then plays R.anim.shake on ll_mpin and
        // vibrates for 500 ms.
        tv4.setText("");
        tv3.setText("");
        tv2.setText("");
        tv1.setText("");
        save_mpin2.setText("");
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake);
        ll_mpin.startAnimation(shake);
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    // To Enable all the buttons on page
    public void btn_enable() {
        // Turns on the back key and all ten digit keys; callers use it whenever the keypad must
        // accept digits again, such as at the start of confirmation.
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

    // To disable the digit buttons, keeping the back button enabled
    public void btn_disable() {
        // Back is set enabled explicitly so a digit can still be removed, and that path calls
        // btn_enable to undo this lock.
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

    // To Add Login Value Details In the local database
    public void addEntMpinData(String mpin, String Ent_id, String Ent_type){
        try {
            // The local row stores the trimmed login id and type.
            ent_Detail = new ENT_Detail(Ent_id.trim(), Ent_type.trim());
            entHelper = new ENT_DBHelper(MpinActivity.this);

            // The long returned by addENT decides the path: only a positive value goes on to the
            // network save.
            long flag_insert = entHelper.addENT(ent_Detail);

            if (flag_insert > 0) {

                // The dialog is made non-cancelable so it stays up until the Handler dismisses it
                // after the server reply or a network error.
                pd.setMessage("Please Wait...");
                pd.show();
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);

                if (pd.isShowing()) {
                    // This check follows show(), so the screen is pinned to portrait while the
                    // request is in flight.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Sends the fields Ent_Type and LoginId as they arrived in the intent, not the
                // trimmed arguments. The argument order matches saveMpin's parameters: pop, type,
                // id, mpin.
                saveMpin(md5Pop, Ent_Type, LoginId, mpin);

            } else {

                // When the local insert gives no positive result, a warning appears whose OK
                // button closes the activity, and nothing is sent to the server.
                AlertDialog.Builder builder = new AlertDialog.Builder(MpinActivity.this);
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
        }catch (Exception e){
            // Any exception in this method is only printed, so no message reaches the user.
            e.printStackTrace();
        }

    }

    // Handler Methods to get the output messages as per response
    private Handler handler = new Handler(new Handler.Callback() {
        // The Handler is built in a field initializer on the main thread, so handleMessage runs
        // there even though the codes come from the parsing thread. This is what lets it touch
        // views and start activities.
        @Override

        public boolean handleMessage(Message msg)
        {

            // Dismisses the progress dialog for every code, including unknown ones, before
            // branching on msg.what.
            if(pd !=null && pd.isShowing()){
                pd.dismiss();
            }

            // Code 0 means the server returned a non-empty SUCC value. The login session is saved
            // with the trimmed id and type, the dashboard starts with the same LoginUrl, and
            // finish removes this screen from the back stack.
            if(msg.what == 0){
                pd.dismiss();
                session.createEntLoginSession(LoginId.trim(),Ent_Type.trim());
                Intent passintent = new Intent(ctx, DashActivity.class);
                passintent.putExtra("LoginUrl",LoginUrl);
                startActivity(passintent);

                finish();
            }
            else if(msg.what == 1){
                // Codes 1, 2 and 3 each show a different warning string, and code 4 the generic
                // one. Each leaves the screen open, so pressing ll_create again repeats the insert
                // and the save.
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_idFail), ctx);
            }
            else if(msg.what == 2){
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_passFail), ctx);
            }
            else if(msg.what == 3){
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_Fail), ctx);
            }
            else if(msg.what == 4) {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
            }
            // Returning false lets the Handler's own handleMessage run as well; on a plain Handler
            // it does nothing.
            return false;
        }
    });

    // To check null value in parameters
    private Map<String, String> checkParams(Map<String, String> map){
        // Replaces each null value with an empty string. Calling put on a key already in the map
        // only changes its value, so doing it while iterating entrySet does not break the
        // iterator. For example, {Type=null, userId="a"} comes back as {Type="", userId="a"}.
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            if(pairs.getValue()==null){
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }

    // To send the MPIN to the server
    public void saveMpin(final String pop, final String Ent_type, final String Ent_id, final String Mpin){
        // Posts to the ws_url string resource followed by "NM_saveMpin". Volley calls onResponse
        // on the main thread, so the parse is moved to a new thread and its outcome travels back
        // as a Handler code.
        StringRequest strReq = new StringRequest(Request.Method.POST, getString(R.string.ws_url) + "NM_saveMpin" , new Response.Listener<String>() {
            public void onResponse(final String response) {
                new Thread(new Runnable() {
                    public void run() {
                        try
                        {

                            JSONObject jsonObj = new JSONObject(response);
                            Log.e("Response",response);
                            // Expects an object whose "Result" array holds "SUCC" or "ERR" in its
                            // first element; a missing or non-array "Result" throws JSONException
                            // and becomes code 4.
                            JSONArray jsonMainNode = jsonObj.getJSONArray("Result");

                            if(jsonMainNode.length()>0 ){
                                if(jsonMainNode.getJSONObject(0).has("SUCC") )
                                {
                                    String userID = jsonMainNode.getJSONObject(0).getString("SUCC");
                                    // An empty SUCC value counts as failure (code 3); any other
                                    // value counts as success (code 0).
                                    if(userID.equals("")){
                                        handler.sendEmptyMessage(3);

                                    }else {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                                else if (jsonMainNode.getJSONObject(0).has("ERR") ) {
                                    String err = jsonMainNode.getJSONObject(0).getString("ERR");
                                    // ERR strings are matched exactly. "4 digit Mpin" gives code 1
                                    // with feature "LF"; "Mpin not Updated" and "IA" both give
                                    // code 2 with "WP"; any other text gives code 4. For example,
                                    // {"Result":[{"ERR":"IA"}]} ends in the Login_passFail
                                    // warning.
                                    if(err.equals("4 digit Mpin")){
                                        FAD.insertUserFeature("LF",ctx);
                                        handler.sendEmptyMessage(1);
                                    }
                                    else if(err.equals("Mpin not Updated")){
                                        FAD.insertUserFeature("WP",ctx);
                                        handler.sendEmptyMessage(2);
                                    } else if(err.equals("IA")){
                                        FAD.insertUserFeature("WP",ctx);
                                        handler.sendEmptyMessage(2);
                                    } else {
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                                else {
                                    // A first element with neither key ends in code 4, and so does
                                    // an empty array below.
                                    handler.sendEmptyMessage(4);
                                }
                            }
                            else
                            {
                                handler.sendEmptyMessage(4);
                            }
                        } catch (JSONException e) {
                            handler.sendEmptyMessage(4);
                            e.printStackTrace();
                        }catch (NullPointerException e)
                        {
                            // A null-pointer failure during parsing is also turned into code 4, so
                            // the progress dialog is still dismissed.
                            handler.sendEmptyMessage(4);
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            // Network failures and the 30 s timeout arrive here; they send code 4 and keep the
            // error message in vollyError.
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handler.sendEmptyMessage(4);
                vollyError = error.getMessage();
            }
        }) {
            // Volley calls this when it builds the form body, so the four values come from the
            // captured final arguments at the time the request is sent.
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Type", Ent_type );
                params.put("userId",Ent_id);
                params.put("mpin", Mpin);
                params.put("pop", pop);
                // Only the parameter names are logged, so the MPIN and pop values do not appear in
                // the log.
                Log.e("Params", "" + params.keySet());
                // Any null argument goes out as an empty value rather than a null.
                return checkParams(params);
            }

        };
        // One attempt of at most 30 s: the progress dialog stays up no longer before code 4
        // arrives, and the POST is never sent a second time.
        strReq.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A fresh queue is created on every save rather than shared across calls.
        RequestQueue queue = Volley.newRequestQueue(ctx);
        queue.addRequestFinishedListener(r -> queue.stop()); // its threads end once its one request is done
        queue.add(strReq);
    }
}
