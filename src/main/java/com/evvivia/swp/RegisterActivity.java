/*
 * Runs a two-step registration form: step one takes the enterprise name and first and last names,
 * step two the mobile number and email, and one button first advances and then submits. On submit,
 * saveUserDetail posts the six values with Volley, parses the JSON reply on a worker thread and
 * sends handler a code from 0 to 5. The handler then shows either a success dialog that leads to
 * LoginActivity or a warning. onCreate also applies a saved "LANG" preference, blurs the
 * background, and wires the popup menu, the sharing icons and a clear icon beside each field.
 */
package com.evvivia.swp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.share.widget.ShareDialog;
import com.evvivia.swp.AnimatedAlerts.BlurBitMap;
import com.evvivia.swp.Manager.AlertCustomDialogBox;
import com.evvivia.swp.Manager.DetectConnection;
import com.evvivia.swp.Manager.FeatureAccessDetails;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.ShareAppCheck;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    RelativeLayout bg;
    MD5Convert md5Con;
    EditText etEntrprice,etEntFname,etEntLname,etEmail,etMob;
    LinearLayout LLentDet,LLcomm,LLentdet_tab,LLentcomm_tab;
    Button btnNext,btnBack;
    TextView tvlogin;
    /**
     * Copies of the field texts, taken as each field passes validation: the step-one tap fills the
     * first three and the submit tap fills the last two, and all five go to saveUserDetail
     * together.
     */
    String stEntrprice,stEntFname,stEntLname,stEmail,stMob;
    /**
     * Set once in onCreate and sent as the "pop" form value with every registration request.
     */
    protected String md5Pop;
    Locale locale;
    ShareDialog shareDialog;
    ImageView fb,whatsapp,twitter,menuImg,clear_img1,clear_img2,clear_img3,clear_img5,clear_img6;
    ListView Lang_ListView;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    FeatureAccessDetails FAD = new FeatureAccessDetails();
    Context ctx = this;
    /**
     * Result of the latest sharing attempt; when it is false, the icon that was tapped shows its
     * not-installed warning.
     */
    boolean flag = false;
    AlertCustomDialogBox ad;
    /**
     * A new dialog is created on each submit in the step-two branch, and every handler branch
     * dismisses it, so it must exist before any message reaches handler.
     */
    private ProgressDialog progressDialog;
    /**
     * Message of the latest failed request, set in onErrorResponse.
     */
    String vollyError;
    /**
     * Created while the activity is constructed, so it runs on the main thread; the worker thread
     * in saveUserDetail sends it codes to update the UI. Code 0 means success, codes 1 to 4 are
     * the known server errors, and code 5 covers every other outcome.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage( Message msg )
        {
            // The success dialog cannot be cancelled, so OK is its only exit; OK opens
            // LoginActivity and finishes this screen so that Back does not return to the form.
            if (msg.what == 0) {
                /* --------------- Success Code --------------*/

                progressDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                alertDialogBuilder.setTitle(getString(R.string.Succ));
                alertDialogBuilder
                        .setMessage(getString(R.string.Reg_Succ_Msg))
                        .setIcon(R.drawable.success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {

                                        Intent k=new Intent(ctx, LoginActivity.class);
                                        startActivity(k);
                                        finish();
                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }else if(msg.what == 1)
            {
                progressDialog.dismiss();
                // Each of codes 1 to 4 picks its own warning string, and the user stays on step
                // two with all input intact so they can correct it and submit again.
                ad.warnDialog(getString(R.string.warn), getString(R.string.Reg_EmailInvalid), ctx);

            }else if(msg.what == 2)
            {
                progressDialog.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Reg_EmailAlready), ctx);
            }
            else if(msg.what == 3)
            {
                progressDialog.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Reg_MobAlready), ctx);
            }else if(msg.what == 4)
            {
                progressDialog.dismiss();
                ad.warnDialog(getString(R.string.warn), getString(R.string.Reg_Fail_emailsend), ctx);
            }else if(msg.what == 5)
            {
                progressDialog.dismiss();
                // Code 5 is the catch-all for an unknown ERR value, a reply with neither SUCC nor
                // ERR, an empty Result array, unparseable JSON and any Volley error.
                ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
            }
            // Returning false lets the Handler go on to its own handleMessage, which a plain
            // Handler leaves empty, so nothing more happens.
            return false;
        }
    } );
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Read here only for the "LANG" key used by the language block below.
        final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Taken before the language block so the saved language can be compared with the current
        // locale and written into this same object.
        Configuration conf = getBaseContext().getResources().getConfiguration();
        ad=new AlertCustomDialogBox();


        bg=findViewById(R.id.rl_bgReg);
        // The bg drawable is decoded, passed through BlurBitMap.blur, and the returned bitmap
        // becomes the root layout's background.
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
        Bitmap blurredBitmap = BlurBitMap.blur( this, img );
        Drawable dr = new BitmapDrawable(getResources(), blurredBitmap);
        bg.setBackgroundDrawable(dr);


        /*-----------------------Internet Checking----------------------*/
        // OK opens this screen again
        if (!DetectConnection.checkInternetConnection(getApplicationContext())) {
            // The check runs only once; the rest of onCreate still runs behind the dialog, so
            // every view and listener is set up either way.
            ad.warnDialog(getString(R.string.nointernet_title), getString(R.string.nointernet_err), ctx, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getApplicationContext(),RegisterActivity.class));
                    RegisterActivity.this.finish();
                }
            });
        }
        /*-----------------------Internet Checking end----------------------*/


        md5Con=new MD5Convert();
        // Worked out once per onCreate from a fixed string, with surrounding whitespace trimmed
        // off the result.
        md5Pop=md5Con.MD5Convert("YOUR_POP_SECRET").trim();



        /*----------------------Change Langauge Code----------------------------*/
        String lang = sh.getString("LANG", "");
        // An empty or missing LANG keeps the device locale, and a saved code is applied only when
        // it differs. For example, a saved "hi" on an "en" configuration updates it, while a saved
        // "en" on an "en" configuration skips the update. After setLangRecreate the two already
        // match, so this block does nothing on the recreated screen.
        if (!"".equals(lang))
        {
            if (!conf.locale.getLanguage().equals(lang))
            {
                locale = new Locale(lang);
                Locale.setDefault(locale);
                conf.locale = locale;
                getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
            }
        }

        /*----------------------Change Langauge Code End----------------------------*/

        //facebook obj
        shareDialog= new ShareDialog(this);

        //fb sharing
        fb=findViewById(R.id.fb_share_img);

        //whatsapp sharing
        whatsapp=findViewById(R.id.whatsapp_share_img);

        //twitter sharing
        twitter=findViewById(R.id.twitter_share_img);


        // Step one lives in LLentDet with tab LLentdet_tab and step two in LLcomm with
        // LLentcomm_tab; the Next and Back handlers switch both pairs together so only one step
        // shows at a time.
        LLentDet= findViewById(R.id.entDet_container);
        LLcomm= findViewById(R.id.comm_container);
        LLentdet_tab= findViewById(R.id.ent_det_tab);
        LLentcomm_tab= findViewById(R.id.ent_comm_tab);

        etEntrprice=findViewById(R.id.et_conp_ent_name);
        etEntFname=findViewById(R.id.et_ent_fname);
        etEntLname=findViewById(R.id.et_ent_lname);
        etEmail=findViewById(R.id.et_ent_email);
        etMob=findViewById(R.id.et_ent_mob);

        btnNext=findViewById(R.id.next_btn);
        btnBack=findViewById(R.id.back_btn);
        tvlogin=findViewById(R.id.tv_login);
        menuImg=findViewById(R.id.menuImg);

        clear_img1=findViewById(R.id.clear_img1);
        clear_img2=findViewById(R.id.clear_img2);
        clear_img3=findViewById(R.id.clear_img3);
        clear_img5=findViewById(R.id.clear_img5);
        clear_img6=findViewById(R.id.clear_img6);



        //Menu item Code
        menuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built again on every tap from start_menu. The lang item opens the
                // language picker, the theme item hands off to AlertCustomDialogBox, and any other
                // item is consumed with no action.
                PopupMenu popup = new PopupMenu(getBaseContext(), v);
                final MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.start_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int i = item.getItemId();
                        if (i == R.id.lang) {
                            showChangeLangDialog();
                            return true;

                        } else if (i == R.id.theme) {
                            ad.showThemeDialog(ctx);
                            return true;

                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        //tab design
        LLentdet_tab.setBackgroundResource(R.drawable.login_tab_selected);
        // The screen starts on step one, with the step-two panel and tab hidden and the step-one
        // tab marked as selected.
        LLentcomm_tab.setBackgroundResource(R.drawable.login_tab_not_selected);
        LLentDet.setVisibility(View.VISIBLE);
        LLcomm.setVisibility(View.GONE);
        LLentdet_tab.setVisibility(View.VISIBLE);
        LLentcomm_tab.setVisibility(View.GONE);


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own text records the current step: text equal to the next string
                // means step one, and any other text, such as the submit label set below, means
                // step two.
                if (btnNext.getText().equals(getString(R.string.next)))
                {
                    // Fields are checked in order and the first empty one stops with its own
                    // warning. Only length is tested here, so a field holding only spaces passes.
                    if(etEntrprice.length()==0)
                    {
                        ad.warnDialog(getString(R.string.warn),getString(R.string.ETentname_error),ctx);
                    }
                    else
                    {
                        stEntrprice=etEntrprice.getText().toString();
                        if(etEntFname.length()==0)
                        {
                            ad.warnDialog(getString(R.string.warn),getString(R.string.ETfname_error),ctx);
                        }
                        else
                        {
                            stEntFname=etEntFname.getText().toString();
                            if(etEntLname.length()==0)
                            {
                                ad.warnDialog(getString(R.string.warn),getString(R.string.ETlname_error),ctx);
                            }
                            else
                            {
                                stEntLname=etEntLname.getText().toString();
                                // Changing the label is what moves the next tap into the step-two
                                // branch; btnBack sets it back to the next string.
                                btnNext.setText(R.string.submit);


                                LLentDet.setVisibility(View.GONE);
                                LLcomm.setVisibility(View.VISIBLE);

                                LLentdet_tab.setBackgroundResource(R.drawable.login_tab_not_selected);
                                LLentcomm_tab.setBackgroundResource(R.drawable.login_tab_selected);
                                LLentdet_tab.setVisibility(View.GONE);
                                LLentcomm_tab.setVisibility(View.VISIBLE);

                                btnBack.setVisibility(View.VISIBLE);
                                etMob.requestFocus();
                            }
                        }

                    }
                }
                else
                {
                    // Any length under 10 fails, which also covers an empty field, and longer
                    // values are not checked further. For example, 9 digits show the warning,
                    // while 10 or 12 digits pass.
                    if((etMob.length()==0) || etMob.length() < 10)
                    {
                        ad.warnDialog(getString(R.string.warn),getString(R.string.ETmob_error),ctx);
                    }
                    else
                    {
                        stMob=etMob.getText().toString();
                        if(etEmail.length()==0)
                        {
                            ad.warnDialog(getString(R.string.warn),getString(R.string.ETemail_error),ctx);
                        }
                        else if(!etEmail.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+"))
                        {
                            ad.warnDialog(getString(R.string.warn),getString(R.string.Reg_EmailInvalid),ctx);

                        }
                        else
                        {
                            stEmail=etEmail.getText().toString();

                            // The dialog cannot be cancelled by Back or by an outside touch, so
                            // the form is blocked until a handler branch dismisses it.
                            progressDialog = new ProgressDialog(ctx);
                            progressDialog.setMessage("Please Wait...");
                            progressDialog.show();
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            // Right after show this is true, so the screen is held in portrait
                            // while the request is in flight and a rotation does not rebuild the
                            // activity mid-request.
                            if (progressDialog.isShowing())
                            {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }

                            // The step-one values are the ones captured on the last Next tap, so
                            // edits made after going Back reach the server only once Next is
                            // tapped again.
                            saveUserDetail(md5Pop,stEntrprice,stEntFname,stEntLname,stMob,stEmail);
                        }
                    }

                }

            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to step one without clearing any field or any captured string, so
                // tapping Next again re-validates and recaptures the step-one values.
                btnBack.setVisibility(View.INVISIBLE);


                LLentdet_tab.setVisibility(View.VISIBLE);
                LLentcomm_tab.setVisibility(View.GONE);
                LLentdet_tab.setBackgroundResource(R.drawable.login_tab_selected);
                LLentcomm_tab.setBackgroundResource(R.drawable.login_tab_not_selected);

                LLentDet.setVisibility(View.VISIBLE);
                LLcomm.setVisibility(View.GONE);

                btnNext.setText(R.string.next);
                etEntrprice.requestFocus();
            }
        });

        tvlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the feature key R_To_L through FeatureAccessDetails before leaving for
                // LoginActivity and finishing this screen.
                FAD.insertUserFeature("R_To_L",ctx);
                Intent in=new Intent(ctx, LoginActivity.class);
                startActivity(in);
                finish();
            }
        });

        //fb sharing code
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShareAppCheck gets a target app package and the fixed share URL; a false result
                // shows the not-installed warning with this icon's own message.
                flag=ShareAppCheck.SharingToSocialMedia("com.facebook.katana", "https://play.google.com/store/apps/details?id=com.evvivia.swp", ctx);

                if (!flag)
                {
                    ad.warnDialog(getString(R.string.notInstall_title), getString(R.string.fb_err), ctx);
                }
            }
        });


        //whatsapp sharing code
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first sharing icon, with a different package and its own
                // warning message.
                flag=ShareAppCheck.SharingToSocialMedia("com.whatsapp", "https://play.google.com/store/apps/details?id=com.evvivia.swp", ctx);
                if (!flag)
                {
                    ad.warnDialog(getString(R.string.notInstall_title), getString(R.string.whatsapp_err), ctx);
                }
            }
        });


        // twitter sharing code
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow again for the third sharing icon, with its own package and message.
                flag=ShareAppCheck.SharingToSocialMedia("com.twitter.android", "https://play.google.com/store/apps/details?id=com.evvivia.swp", ctx);

                if (!flag)
                {
                    ad.warnDialog(getString(R.string.notInstall_title), getString(R.string.twitter_err), ctx);
                }
            }
        });

        // onTextChanged shows the clear icon on every edit, then afterTextChanged hides it if the
        // field is now empty, so the icon is visible exactly when the field has text.
        etEntrprice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear_img1.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0)
                {
                    clear_img1.setVisibility(View.GONE);
                }
                else
                {
                    clear_img1.setVisibility(View.VISIBLE);
                }
            }
        });

        clear_img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires the watcher above, which hides the icon; hiding it
                // here as well keeps it hidden either way.
                etEntrprice.setText("");
                clear_img1.setVisibility(View.GONE);
            }
        });


        // Same show and hide pattern, for the first name and clear_img2.
        etEntFname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear_img2.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0)
                {
                    clear_img2.setVisibility(View.GONE);
                }
                else
                {
                    clear_img2.setVisibility(View.VISIBLE);
                }
            }
        });

        // Empties the first name field and hides its icon, like the enterprise name clear icon.
        clear_img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEntFname.setText("");
                clear_img2.setVisibility(View.GONE);
            }
        });



        // Same show and hide pattern, for the last name and clear_img3.
        etEntLname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear_img3.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0)
                {
                    clear_img3.setVisibility(View.GONE);
                }
                else
                {
                    clear_img3.setVisibility(View.VISIBLE);
                }
            }
        });

        // Empties the last name field and hides its icon.
        clear_img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEntLname.setText("");
                clear_img3.setVisibility(View.GONE);
            }
        });


        // Same show and hide pattern, for the mobile number and clear_img5.
        etMob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear_img5.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0)
                {
                    clear_img5.setVisibility(View.GONE);
                }
                else
                {
                    clear_img5.setVisibility(View.VISIBLE);
                }
            }
        });

        // Empties the mobile number; the submit check then fails it for being under 10 characters.
        clear_img5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etMob.setText("");
                clear_img5.setVisibility(View.GONE);
            }
        });

        // Same show and hide pattern, for the email and clear_img6.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear_img6.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==0)
                {
                    clear_img6.setVisibility(View.GONE);
                }
                else
                {
                    clear_img6.setVisibility(View.VISIBLE);
                }
            }
        });

        // Empties the email field and hides its icon.
        clear_img6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.setText("");
                clear_img6.setVisibility(View.GONE);
            }
        });
    }


    public void showChangeLangDialog()
    {
        // Any exception while building or showing the picker is caught and ignored, so the screen
        // stays as it was.
        try{
            final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
            final LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.lang_list, null);
            dialogBuilder.setView(dialogView);

            Lang_ListView = dialogView.findViewById(R.id.lv_lang);
            // The list shows the LangType array in order, and the click handler below maps
            // positions to language codes.
            String select_language[] = getResources().getStringArray(R.array.LangType);
            ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_selectable_list_item, android.R.id.text1, select_language);
            Lang_ListView.setAdapter(adapter);

            dialogBuilder.setTitle(getResources().getString(R.string.lang_dialog_title));
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            // The dialog is created and shown first, and the item listener attached afterwards
            // keeps a reference to b so it can dismiss it.
            final android.app.AlertDialog b = dialogBuilder.create();
            b.show();
            Lang_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long l)
                {
                    Lang_ListView.setItemChecked(position, true);
                    // Position 0 saves "en", position 1 saves "hi", and any other position falls
                    // back to "en". Because commit writes synchronously before setLangRecreate
                    // rebuilds the activity, the recreated onCreate reads the new value.
                    switch (position)
                    {
                        case 0:
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG", "en").commit();
                            setLangRecreate("en");
                            b.dismiss();
                            break;
                        case 1:
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG", "hi").commit();
                            setLangRecreate("hi");
                            b.dismiss();
                            break;
                        default:
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG", "en").commit();
                            setLangRecreate("en");
                            b.dismiss();
                            break;
                    }
                }
            });

        }catch (Exception e)
        {

        }

    }

    public void setLangRecreate(String language)
    {
        // Changes the base context's Configuration and the JVM default locale, then recreate
        // rebuilds the activity so every string loads in the chosen language.
        Configuration conf = getBaseContext().getResources().getConfiguration();
        locale = new Locale(language);
        Locale.setDefault(locale);
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        recreate();
    }

    @Override
    public void onBackPressed() {

        // On the second press inside the window the normal back behaviour runs and the screen
        // closes.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed(); // calling onBackPressed() when button is pressed twice.
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.backpress_msg), Toast.LENGTH_SHORT).show(); // Displays a toast.

        // After 2000 ms the flag is cleared again. For example, presses at 0 s and 1.5 s close the
        // screen, while presses at 0 s and 2.5 s just show the toast twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
    /**
     * Replaces null values with empty strings in place and returns the same map; for example, a
     * null Lname is sent as an empty entLname. Calling put on a key that already exists during
     * entrySet iteration only changes its value, so HashMap does not throw
     * ConcurrentModificationException.
     */
    private Map<String, String> checkParams(Map<String, String> map){
        for(Map.Entry<String, String> stringStringEntry : map.entrySet()){
            if(stringStringEntry.getValue() == null){
                map.put(stringStringEntry.getKey(), "");
            }
        }
        return map;
    }
    public void saveUserDetail(final String pop, final String EntName, final String Fname, final String Lname, final String Mob, final String Email) {
        // The endpoint is the ws_url string resource with NM_Ent_Registration appended, posted as
        // a form.
        String server_url = getString(R.string.ws_url) + "NM_Ent_Registration";
        StringRequest strReq = new StringRequest(Request.Method.POST,server_url , new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {


                // Each response is parsed on a new thread, and the outcome reaches the UI only
                // through handler messages.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The expected reply is an object with a Result array whose first
                            // element has SUCC or ERR. A missing Result throws JSONException, an
                            // empty array takes the else branch, and both end as code 5.
                            JSONObject jObj = new JSONObject(response);
                            Log.e("Response", response);
                            JSONArray Result = jObj.getJSONArray("Result");
                            if (Result.length() > 0) {

                                progressDialog.dismiss();
                                if (Result.getJSONObject(0).has("SUCC")) {
                                    // Success and each known error record their own feature key
                                    // through FAD before the code is sent to handler.
                                    FAD.insertUserFeature("RS",ctx);
                                    handler.sendEmptyMessage(0);

                                }
                                else if(Result.getJSONObject(0).has("ERR"))
                                {
                                    String ERR=Result.getJSONObject(0).getString("ERR");

                                    // Only these four ERR strings map to their own message, and they
                                    // must match exactly, including case. Any other ERR value ends as
                                    // code 5.
                                    if (ERR.equals("EMAIL INVALID"))
                                    {
                                        FAD.insertUserFeature("IE",ctx);
                                        handler.sendEmptyMessage(1);
                                    } else if (ERR.equals("EMAIL ALREADY"))
                                    {
                                        FAD.insertUserFeature("EAE",ctx);
                                        handler.sendEmptyMessage(2);
                                    }else if (ERR.equals("MOB ALREADY"))
                                    {
                                        FAD.insertUserFeature("MAE",ctx);
                                        handler.sendEmptyMessage(3);
                                    }else if (ERR.equals("EMAIL FAIL"))
                                    {
                                        FAD.insertUserFeature("SEF",ctx);
                                        handler.sendEmptyMessage(4);
                                    }else
                                    {
                                        handler.sendEmptyMessage(5);
                                    }



                                }
                                else
                                {
                                    handler.sendEmptyMessage(5);
                                }


                            } else {
                                handler.sendEmptyMessage(5);

                            }
                        } catch (JSONException e2) {
                            handler.sendEmptyMessage(5);
                            e2.printStackTrace();
                        } catch (NullPointerException e2) {
                            handler.sendEmptyMessage(5);
                            e2.printStackTrace();
                        }
                    }
                }).start();

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Timeouts, connection failures and HTTP error statuses all arrive here and show
                // the generic warning.
                volleyError.printStackTrace();
                handler.sendEmptyMessage(5);
                vollyError=volleyError.getMessage();
            }
        }) // end onerrorReponse
        {

            @Override
            protected Map<String,String> getParams() {
                // The keys are the server's form field names, and the values are the final
                // arguments captured when saveUserDetail built this request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("EnterpriceName", EntName);
                params.put("entFname", Fname);
                params.put("entLname", Lname);
                params.put("ent_mob", Mob);
                params.put("ent_email", Email);
                params.put("pop", pop);

                // only the parameter names are logged, never the "pop" secret
                Log.e("Params", params.keySet()+"");

                return checkParams(params);
            }

        };

        int socketTimeout = 30000; //30 seconds
        // One attempt of at most 30 s, so the registration is never posted twice.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // Only this request uses the policy; without it Volley's default timeout and retry count
        // would apply.
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(ctx);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        // A new RequestQueue is created for each submission and stopped when it is answered.
        requestQueue.add(strReq);

    }




}
