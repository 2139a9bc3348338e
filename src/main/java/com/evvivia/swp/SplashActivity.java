/*
 * Shows the splash screen, applies a saved language, then, if the device is online, posts the app
 * version to the NM_versionChk service and, depending on the reply, either routes on or offers an
 * update. Routing waits about four seconds. A user without a stored enterprise session goes to
 * LangActivity; otherwise loginwithotp posts the stored type and login id to NM_Ent_Chk_otp_Login.
 * Both requests parse their JSON reply on a new worker thread and report an outcome code to a
 * Handler (handler1 for the version check, handler for the login), which shows dialogs or starts
 * the next screen. Login_URL and Mpin are written by the worker thread before its message is sent,
 * and handler reads them.
 */
package com.evvivia.swp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.evvivia.swp.Manager.DetectConnection;
import com.evvivia.swp.Manager.FeatureAccessDetails;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.SessionManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    Context ctx = this;
    /**
     * Login_URL and Mpin are filled from the login reply and handed to VerifyMpinActivity; the two
     * t_nd strings only build the footer text.
     */
    String t_nd_con, trm_nd_cond, Login_URL, Mpin;
    ProgressDialog pd;
    AlertCustomDialogBox ad;
    Locale locale;
    SessionManager session;
    /**
     * Copied from the session just before loginwithotp runs, and read again when handler starts
     * VerifyMpinActivity.
     */
    String LOGINID, ENTTYPE;
    String md5Pop;
    /**
     * Records feature codes after a login reply arrives.
     */
    FeatureAccessDetails FAD = new FeatureAccessDetails();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView txtTermsndcond = findViewById(R.id.trm_nd_cond);
        t_nd_con = getResources().getString(R.string.trm_nd_cond);
        Calendar c = Calendar.getInstance();
        trm_nd_cond = "© " + c.get(Calendar.YEAR) + t_nd_con;
        session = new SessionManager(getApplicationContext());
        txtTermsndcond.setText(trm_nd_cond);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Configuration config = getBaseContext().getResources().getConfiguration();
        pd = new ProgressDialog(ctx);
        ad = new AlertCustomDialogBox();
        //Change language dynamically rather than language specific string value
        String lang = prefs.getString("LANG", "");
        // The configuration changes only when a language was saved and differs from the current
        // one; with no saved value (default empty) the device language stays. For example, a saved
        // "fr" on a device set to English switches the default locale and this context's resources
        // to French for strings read after this point.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
            locale = new Locale(lang);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        // Computed once and reused as the pop parameter of both the version request and the login
        // request.
        md5Pop = new MD5Convert().MD5Convert("YOUR_POP_SECRET");  //MD5 Conversion.
        // Sent as the version parameter of the version check.
        String ver = new FeatureAccessDetails().getAndroidAppVersion();
        //First checking for Internet connection
        if (DetectConnection.checkInternetConnection(ctx)) {
            //checking for app version
            Chk_version(md5Pop, ver);
        } else {
            // The dialog cannot be cancelled, so Retry is the only way on while offline.
            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
            dialog.setTitle(getString(R.string.nointernet_title));
            dialog.setMessage(getString(R.string.nointernet_err));
            dialog.setIcon(R.drawable.error);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Starts a fresh SplashActivity and finishes this one, which reruns onCreate
                    // and its connection check from the start.
                    Intent i = new Intent(ctx, SplashActivity.class);
                    startActivity(i);
                    finish();
                }
            });
            dialog.show();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means that leaving this screen, whether for the next activity
        // or the home screen, ends it, so back never returns here. Worker threads already started
        // keep running and may still start the next screen.
        finish();
    }

    //Handles the result of the version check (0 = latest version, 1 = newer version available, 2 = check failed)
    private Handler handler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // When the progress dialog is showing, the message only dismisses it and its outcome
            // is not acted on; the three outcomes are handled only in the else branch.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            } else {
                // Code 0 comes from a reply whose first Result entry has SUCC.
                if (msg.what == 0) {
                    pd.dismiss();
                    // The thread sleeps four seconds so the splash stays visible, and the finally
                    // block routes on even if the sleep is interrupted.
                    new Thread() {
                        public void run() {
                            try {
                                sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                // A stored enterprise session skips the language choice: its login
                                // id and type are read from the session map and passed to
                                // loginwithotp. With no session, the user picks a language first.
                                if (session.isEntLoggedIn()) {
                                    HashMap<String, String> user = session.getEntDetails();
                                    LOGINID = user.get("loginid");
                                    ENTTYPE = user.get("ent_type");
                                    loginwithotp(md5Pop, ENTTYPE, LOGINID);
                                } else {
                                    Intent intent = new Intent(ctx, LangActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }.start();

                } else if (msg.what == 1) {
                    // Code 1 comes from an ERR entry; the dialog cannot be cancelled, so the user
                    // must choose later or the store.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                    dialog.setTitle(getString(R.string.new_ver));
                    dialog.setMessage(R.string.latest_download);
                    dialog.setIcon(R.drawable.logo);
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(R.string.go_later, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            pd.dismiss();
                            // Choosing later takes the same delayed route as code 0.
                            new Thread() {
                                public void run() {
                                    try {
                                        sleep(4000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (session.isEntLoggedIn()) {
                                            HashMap<String, String> user = session.getEntDetails();
                                            LOGINID = user.get("loginid");
                                            ENTTYPE = user.get("ent_type");
                                            loginwithotp(md5Pop, ENTTYPE, LOGINID);
                                        } else {
                                            Intent intent = new Intent(ctx, LangActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }
                            }.start();
                        }
                    });
                    dialog.setPositiveButton(R.string.goto_play, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The listing opens in whatever app handles ACTION_VIEW for it, and
                            // this activity finishes so returning does not show the dialog again.
                            Intent viewIntent =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.evvivia.swp"));
                            startActivity(viewIntent);
                            finish();
                        }
                    });
                    dialog.show();
                } else if (msg.what == 2) {
                    // Code 2 covers a first entry with neither key, an empty Result array,
                    // unparsable JSON, a NullPointerException or a network error; only a warning
                    // is shown and nothing routes on.
                    ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
                }
            }
            return false;
        }
    });

    /**
     * Created during construction on the main thread, so with no Looper given it runs on the main
     * looper and may touch the UI even though its messages come from worker threads.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (msg.what == 0) {
                // A successful reply with an empty Mpin leads to the local enterprise rows being
                // deleted.
                if (Mpin.equals("")) {
                    pd.dismiss();
                    ENT_DBHelper h = new ENT_DBHelper(ctx);
                    int row = h.deleteENT();
                    // If any rows were removed, the session is logged out and the activity
                    // finishes without starting another screen; if none were, LoginActivity opens.
                    if (row > 0) {
                        session.logoutEnt();
                        finish();
                    } else {
                        Intent i = new Intent(ctx, LoginActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    pd.dismiss();
                    // With an MPIN, the login URL, the MPIN, the trimmed id and type, and a ctx
                    // marker of LoginActivity go to VerifyMpinActivity.
                    Intent i = new Intent(ctx, VerifyMpinActivity.class);
                    i.putExtra("LoginUrl", Login_URL);
                    i.putExtra("mpin", Mpin);
                    i.putExtra("LoginId", LOGINID.trim());
                    i.putExtra("Ent_Type", ENTTYPE.trim());
                    i.putExtra("ctx", "LoginActivity");
                    startActivity(i);
                    finish();
                }
            } else if (msg.what == 1) {
                // Code 1 means the server answered exactly LOGIN FAIL.
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Login_Fail), ctx);
            } else if (msg.what == 2) {
                pd.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
            }
            return false;
        }
    });

    String vollyError;

    /**
     * Replaces each null value with an empty string in place and returns the same map. Setting a
     * value under a key already present is not a structural change to a HashMap, so iterating
     * entrySet continues without ConcurrentModificationException. For example, a session with no
     * ent_type gives Type=null, which is sent as Type="".
     */
    private Map<String, String> checkParams(Map<String, String> map) {
        for (Map.Entry<String, String> pairs : map.entrySet()) {
            if (pairs.getValue() == null) {
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }

    public void loginwithotp(final String pop, final String Ent_type, final String user_id) {
        // Volley calls onResponse on the main thread; parsing is moved to a new thread, and its
        // outcome returns through handler.
        StringRequest sr = new StringRequest(Request.Method.POST,
                getString(R.string.ws_url) + "NM_Ent_Chk_otp_Login", new Response.Listener<String>() {
            public void onResponse(final String response) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The response carries the MPIN, so only its size is logged
                            Log.e("Response", "length " + response.length());
                            JSONArray jArray = obj.getJSONArray("Result");
                            // An empty Result array is treated as a failure.
                            if (jArray.length() > 0) {
                                // Only the first entry is checked for ERR; if it has none, every
                                // entry is taken as a success.
                                if (!jArray.getJSONObject(0).has("ERR")) {
                                    // Each entry records "LS", overwrites Login_URL and Mpin, and
                                    // sends code 0. With several entries, handler gets several
                                    // messages and reads whichever values were written last by the
                                    // time it runs.
                                    for (int l = 0; l < jArray.length(); l++) {
                                        JSONObject obj2 = jArray.getJSONObject(l);
                                        FAD.insertUserFeature("LS", ctx);
                                        Login_URL = obj2.getString("LoginURL");
                                        Mpin = obj2.getString("Mpin");
                                        handler.sendEmptyMessage(0);
                                    }
                                } else if (jArray.getJSONObject(0).has("ERR")) {
                                    String errResp = jArray.getJSONObject(0).getString("ERR");
                                    // Only the exact text LOGIN FAIL records "WL" and yields code
                                    // 1; any other ERR yields code 2.
                                    if (errResp.equals("LOGIN FAIL")) {
                                        FAD.insertUserFeature("WL", ctx);
                                        handler.sendEmptyMessage(1);
                                    } else {
                                        handler.sendEmptyMessage(2);
                                    }
                                }
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            handler.sendEmptyMessage(2);
                            e.printStackTrace();
                        } catch (NullPointerException ne) {
                            // A NullPointerException during parsing is reported the same way as
                            // bad JSON.
                            handler.sendEmptyMessage(2);
                            ne.printStackTrace();
                        }
                    }
                });
                t.start();

            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A network error, or a timeout after the retry, ends in code 2.
                handler.sendEmptyMessage(2);
                vollyError = error.getMessage();
            }
        }) {
            // Volley calls getParams when it builds the form body, so the values are those
            // captured when loginwithotp was called; OTP is always sent empty.
            protected Map<String, String> getParams() {
                Map<String, String> paramsV = new HashMap<String, String>();
                paramsV.put("Type", Ent_type);
                paramsV.put("Ent_userId", user_id);
                paramsV.put("OTP", "");
                paramsV.put("pop", pop);
                Log.e("Params", "" + paramsV.keySet());
                return checkParams(paramsV);
            }
        };

        // Each attempt times out after 30 seconds and one retry is allowed. With the default
        // backoff multiplier of 1, the retry's timeout grows to 60 seconds, so a silent server is
        // given up on after about 90 seconds.
        sr.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue rQueue = Volley.newRequestQueue(ctx);
        rQueue.addRequestFinishedListener(r -> rQueue.stop()); // its threads end once its one request is done
        rQueue.add(sr);

    }

    /**
     * Follows the same request pattern as loginwithotp, but the reply only decides which code
     * handler1 gets: SUCC in the first entry gives 0, ERR gives 1, anything else 2.
     */
    public void Chk_version(final String pop, final String version) {
        StringRequest sr = new StringRequest(Request.Method.POST,
                getString(R.string.ws_url) + "NM_versionChk", new Response.Listener<String>() {
            public void onResponse(final String response) {
                Thread t1 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Parsing runs off the main thread as in loginwithotp; only handler1
                            // touches the UI.
                            JSONObject obj = new JSONObject(response);
                            Log.e("Response", response);
                            JSONArray jArray = obj.getJSONArray("Result");
                            if (jArray.length() > 0) {
                                if (jArray.getJSONObject(0).has("SUCC")) {
                                    handler1.sendEmptyMessage(0);

                                } else if (jArray.getJSONObject(0).has("ERR")) {
                                    handler1.sendEmptyMessage(1);
                                } else {
                                    handler1.sendEmptyMessage(2);
                                }
                            } else {
                                handler1.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            handler1.sendEmptyMessage(2);
                            e.printStackTrace();
                        } catch (NullPointerException ne) {
                            handler1.sendEmptyMessage(2);
                            ne.printStackTrace();
                        }
                    }
                });
                t1.start();

            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handler1.sendEmptyMessage(2);
                vollyError = error.getMessage();
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Both values are captured from the call; a null version is sent as empty text
                // through checkParams.
                params.put("version", version);
                params.put("pop", pop);
                Log.e("Params", "" + params.keySet());
                return checkParams(params);
            }
        };
        // Uses the same 30-second timeout and single retry as the login request.
        sr.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue rQueue = Volley.newRequestQueue(ctx);
        rQueue.addRequestFinishedListener(r -> rQueue.stop()); // its threads end once its one request is done
        rQueue.add(sr);

    }
}
