/*
 * Drives the sign-in screen: it takes a user ID and password, posts them to a web service, and on
 * success opens the MPIN setup or MPIN check screen, depending on whether the server returns an
 * empty MPIN. The same screen can ask the server for the user's mobile number and then hand a
 * locally generated six-digit OTP to the OTP-login or forgot-password screen. Network replies are
 * parsed on a worker thread, which reports back by sending numeric codes to one of two Handlers
 * that update the UI on the main thread. The fields Login_URL, Mpin, otp and cls are shared
 * between the click handlers, the worker threads and the Handlers. The user can also pick the
 * language, stored under the LANG preference and applied on every create.
 */
package com.evvivia.swp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvivia.swp.AnimatedAlerts.BlurBitMap;
import com.evvivia.swp.Manager.AlertCustomDialogBox;
import com.evvivia.swp.Manager.DetectConnection;
import com.evvivia.swp.Manager.FeatureAccessDetails;
import com.evvivia.swp.Manager.Generate_OTP;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.ShareAppCheck;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Context (ctx), so dialogs, intents and request queues built in listeners
 * all use this instance.
 */
public class LoginActivity extends AppCompatActivity{
	Button btn_sub;
	ImageView iv_fb, iv_whatsapp, iv_twitter, iv_menuImg;
	ImageView iv_login, iv_Mpin, iv_clearimg_loginId, iv_viewimg_mpin;
	EditText etloginId, etpass;
	LinearLayout LL_Ent_tab, LL_Dept_tab;
	TextView tv_forgetpass, tv_otpLogin, tv_Mob, tv_txt_new_user;
	/**
	 * Login_URL and Mpin are written by loginCheck's worker thread just before it sends code 0,
	 * and read by handler when it builds the next screen's intent.
	 */
	String Login_URL, Mpin, vollyError, otp;
	/**
	 * Set once in onCreate and sent as the pop parameter of every request this screen makes.
	 */
	protected String md5Pop;
	RelativeLayout RL_bg;
	Generate_OTP generateOTP;
	MD5Convert md5Con;
	/**
	 * Target screen for a successful number check; the OTP-login and forgot-password clicks set it
	 * just before calling fogetPass, and handler1 reads it.
	 */
	Class<?> cls;
	ListView Lang_ListView;
	Locale locale;
	ProgressDialog pd;
	AlertCustomDialogBox ad;
	FeatureAccessDetails FAD = new FeatureAccessDetails();
	/**
	 * True only during the two-second window after a first back press; see onBackPressed.
	 */
	boolean doubleBackToExitPressedOnce = false;
	Context ctx = this;
	//PERMISSION
	public static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
	//Variable
	String Ent_Type = "ENT";//DEPT or ENT
	/**
	 * Holds the last share result; each share click overwrites it before reading it.
	 */
	boolean flag = false;

	// handler for success/err for verifying username/password from web service
	private Handler handler = new Handler(new Handler.Callback()
	{
		// Runs the login outcome codes that the worker threads send: 0 success, 1 unknown login, 2
		// wrong password, 3 invalid ID, 4 any other failure. The Handler is built without an
		// explicit Looper while the activity is constructed, so it binds to the main thread, and
		// this callback can safely touch views even though messages come from background threads.
		@Override
		public boolean handleMessage(Message msg)
		{
			// Removes the progress dialog whatever the code is, so no branch leaves the screen
			// blocked.
			if (pd != null && pd.isShowing())
				pd.dismiss();
			if (msg.what == 0)//login success
			{
				// An empty MPIN from the server means none is registered yet, so the user goes to
				// MPIN setup; any other value is passed on so the next screen can compare it with
				// what the user enters.
				if(Mpin.equals("")){//forword user on mpin activity
					pd.dismiss();//pd close
					Intent it = new Intent(ctx, MpinActivity.class);
					it.putExtra("LoginUrl", Login_URL);
					it.putExtra("LoginId", etloginId.getText().toString().trim());
					it.putExtra("Ent_Type", Ent_Type.trim());
					startActivity(it);
					finish();
				}
				else{//if mpin already registered ,user verify his mpin
					pd.dismiss();//pd close
					Intent it = new Intent(ctx, VerifyMpinActivity.class);
					it.putExtra("LoginUrl", Login_URL);
					it.putExtra("mpin", Mpin);
					it.putExtra("LoginId", etloginId.getText().toString().trim());
					it.putExtra("Ent_Type", Ent_Type.trim());
					it.putExtra("ctx", "LoginActivity");
					startActivity(it);
					finish();
				}
			}
			else if (msg.what == 1)//wrong Username
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.Login_idFail), ctx);
			}
			else if (msg.what == 2)//wrong password
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.Login_passFail), ctx);
			}
			else if (msg.what == 3)//all fail
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.Login_Fail), ctx);
			}
			else if (msg.what == 4)//login fail
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
			}
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing for a plain Handler.
			return false;
		}
	});

	// handler for success/err for verifying number from web service
	private Handler handler1 = new Handler(new Handler.Callback()
	{
		// Runs the number-check outcome codes from fogetPass: 0 number found (the number is
		// carried in msg.obj), 1 and 2 rejected input, 3 any other failure, 4 no mobile number on
		// record.
		@Override
		public boolean handleMessage(Message msg)
		{
			if (pd != null && pd.isShowing())
				pd.dismiss();
			if (msg.what == 0)//verify_number success
			{
				// msg.obj is the trimmed number from the server's SUCC field; it is shown in
				// tv_Mob and then read back from there for the Mobile extra.
				tv_Mob.setText((String) msg.obj);
				Intent it = new Intent(ctx, cls);
				it.putExtra("OTP", otp);
				// The key here contains a space, unlike the Ent_Type key used by handler, so the
				// receiving screens must read "Ent Type" exactly.
				it.putExtra("Ent Type", Ent_Type);
				it.putExtra("LoginId", etloginId.getText().toString());
				it.putExtra("Mobile", tv_Mob.getText().toString());
				startActivity(it);
				finish();
			}
			else if (msg.what == 1)//wrong Username
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.Login_Fail), ctx);
			}
			else if (msg.what == 2)//WRONG INPUT FORMAT
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.Login_Fail), ctx);
			}
			else if (msg.what == 3)//some thing wrong
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.some_wrong), ctx);
			}
			else if (msg.what == 4)//mobile not updated
			{
				pd.dismiss();
				ad.warnDialog(getString(R.string.warn), getString(R.string.mob_not), ctx);
			}
			return false;
		}
	});


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration configuration = getBaseContext().getResources().getConfiguration();
		// The dialog helper, OTP generator and progress dialog are created before any listener is
		// attached, because every click handler below uses them.
		ad = new AlertCustomDialogBox();
		generateOTP = new Generate_OTP();
		pd = new ProgressDialog(ctx);

		//Blurred background
		RL_bg = findViewById(R.id.rl_bglogin);
		// The background drawable is decoded, blurred and set as the root layout's background on
		// every create.
		Bitmap blurred = BlurBitMap.blur(LoginActivity.this, BitmapFactory.decodeResource(getResources(), R.drawable.bg));
		RL_bg.setBackgroundDrawable(new BitmapDrawable(getResources(), blurred));
		//Check Internet Connection; OK opens this screen again
		if (!DetectConnection.checkInternetConnection(ctx))
		{
			// The warning's button restarts this screen so the connection is checked again; setup
			// below still runs meanwhile, so the screen is fully built under the dialog.
			ad.warnDialog(getString(R.string.nointernet_title), getString(R.string.nointernet_err), ctx, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent it = new Intent(ctx, LoginActivity.class);
					startActivity(it);
					finish();
				}
			});
		}
		//Generate password for web Sevices
		md5Con = new MD5Convert();
		// The MD5 of a fixed constant is computed once per create and trimmed before use as the
		// pop value.
		md5Pop = md5Con.MD5Convert("YOUR_POP_SECRET").trim();
		//check app language and set it on it
		String lang1 = sharedPrefs.getString("LANG", "");
		// A stored language is applied only when one has been saved and it differs from the
		// current locale; an empty LANG keeps the device language.
		if (!"".equals(lang1) && !configuration.locale.getLanguage().equals(lang1))
		{
			locale = new Locale(lang1);
			Locale.setDefault(locale);
			configuration.locale = locale;
			getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		}
		//init all object
		etloginId = findViewById(R.id.loginId_input_fld);
		etpass = findViewById(R.id.mpass_input_fld);
		LL_Ent_tab = findViewById(R.id.Ent_tab);
		LL_Dept_tab = findViewById(R.id.Dept_tab);
		iv_fb = findViewById(R.id.fb_share_img);
		iv_whatsapp = findViewById(R.id.whatsapp_share_img);
		iv_twitter = findViewById(R.id.twitter_share_img);
		iv_menuImg = findViewById(R.id.menuImg);
		iv_login = findViewById(R.id.ivlogin);
		iv_Mpin = findViewById(R.id.ivpass);
		iv_clearimg_loginId = findViewById(R.id.clear_login_img);
		iv_viewimg_mpin = findViewById(R.id.view_mpin_img);
		tv_forgetpass = findViewById(R.id.txt_forgot_pass);
		tv_otpLogin = findViewById(R.id.txt_otpLogin);
		tv_Mob = findViewById(R.id.tvMob);
		tv_txt_new_user = findViewById(R.id.register_btn);
		btn_sub = findViewById(R.id.login_btn);
		//open ENT tab on user Login panel
		LL_Ent_tab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				LL_Ent_tab.setBackgroundResource(R.drawable.login_tab_selected);
				LL_Dept_tab.setBackgroundResource(R.drawable.login_tab_not_selected);
				// ENT is also the initial value, so a user who never taps a tab signs in as ENT.
				Ent_Type = "ENT";
			}
		});
		//open Dept tab on user Login panel
		LL_Dept_tab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				LL_Dept_tab.setBackgroundResource(R.drawable.login_tab_selected);
				LL_Ent_tab.setBackgroundResource(R.drawable.login_tab_not_selected);
				Ent_Type = "DEPT";
			}
		});
		//settings menu
		iv_menuImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Any failure while building or showing the popup is swallowed and the menu just
				// does not appear.
				try
				{
					//Creating the instance of PopupMenu
					PopupMenu popup = new PopupMenu(getBaseContext(), v);
					//Inflating the Popup using xml file
					popup.getMenuInflater().inflate(R.menu.start_menu, popup.getMenu());
					//registering popup with OnMenuItemClickListener
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							int id = item.getItemId();
							// The lang item opens the language picker and the theme item opens the
							// theme dialog; any other item is consumed with no action.
							if (id == R.id.lang)
							{
								showChangeLangDialog();
								return true;
							}
							else if (id == R.id.theme)
							{
								ad.showThemeDialog(ctx);
								return true;
							}
							return true;
						}
					});
					popup.show();
				}
				catch (Exception ex)
				{
				}
			}
		});
		//Userlogin fun.
		btn_sub.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Both fields must hold at least one character; otherwise a single warning covers
				// either missing value and no request is sent.
				if (etloginId.getText().length() > 0 && etpass.getText().length() > 0)
				{
					String edUserName = etloginId.getText().toString();
					String edPass = etpass.getText().toString();
					pd.setMessage("Please Wait...");
					pd.show();
					pd.setCancelable(false);
					pd.setCanceledOnTouchOutside(false);
					if (pd.isShowing())
					{
						// Locking to portrait while the dialog is up keeps a rotation from
						// recreating the activity, and losing the dialog and input, while the
						// request is in flight.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					loginCheck(md5Pop, Ent_Type, edUserName, edPass);//Calling Login Check Method
				}
				else
				{
					ad.warnDialog(getString(R.string.warn), getString(R.string.ET_userid_error), ctx);
				}
			}
		});
		//Share on facebook
		iv_fb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// SharingToSocialMedia receives the target app's package name and the store link;
				// a false result makes the listener show the matching not-installed warning.
				flag = ShareAppCheck.SharingToSocialMedia("com.facebook.katana", "https://play.google.com/store/apps/details?id=com.evvivia.swp", ctx);
				if (!flag)
				{
					ad.warnDialog(getString(R.string.notInstall_title), getString(R.string.fb_err), ctx);
				}
			}
		});
		//Share on whatsapp
		iv_whatsapp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				flag = ShareAppCheck.SharingToSocialMedia("com.whatsapp", "https://play.google.com/store/apps/details?id=com.evvivia.swp", ctx);
				if (!flag)
				{
					ad.warnDialog(getString(R.string.notInstall_title), getString(R.string.whatsapp_err), ctx);
				}
			}
		});

		//Share on twitter
		iv_twitter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				flag = ShareAppCheck.SharingToSocialMedia("com.twitter.android", "https://play.google.com/store/apps/details?id=com.evvivia.swp", ctx);
				if (!flag)
				{
					ad.warnDialog(getString(R.string.notInstall_title), getString(R.string.twitter_err), ctx);
				}
			}
		});
		//TextChangeListener for USer ID
		etloginId.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Both icons are shown on any edit; afterTextChanged then hides the clear icon
				// again when the field ends up empty.
				iv_clearimg_loginId.setVisibility(View.VISIBLE);
				iv_login.setVisibility(View.VISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				// Keeps the clear icon visible only while the ID field has text, for example after
				// the user deletes the last character.
				if (s.length() == 0)
				{
					iv_clearimg_loginId.setVisibility(View.GONE);
				}
				else
				{
					iv_clearimg_loginId.setVisibility(View.VISIBLE);
				}
			}
		});
		//on click image change inputField image
		iv_clearimg_loginId.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting empty text also fires the watcher above, which would hide the icon
				// anyway; hiding it here as well keeps the two in step.
				etloginId.setText("");
				iv_clearimg_loginId.setVisibility(View.GONE);
			}
		});

		//TextChangeListener for Mpin
		etpass.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Same pattern as the ID field: the eye icon is shown while typing and hidden by
				// afterTextChanged once the field is empty.
				iv_viewimg_mpin.setVisibility(View.VISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				if (s.length() == 0)
				{
					iv_viewimg_mpin.setVisibility(View.GONE);
				}
				else
				{
					iv_viewimg_mpin.setVisibility(View.VISIBLE);
				}
			}
		});

		//view mpin
		iv_viewimg_mpin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Drawable currentdraw = iv_viewimg_mpin.getDrawable();
				// The icon's current image is found by comparing drawable constant states: the
				// open eye means the password is masked, so this tap reveals it and switches to
				// the closed-eye image, and any other image masks it again.
				if (currentdraw.getConstantState().equals(getResources().getDrawable(R.drawable.eye_open).getConstantState()))
				{
					etpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					iv_viewimg_mpin.setImageResource(R.drawable.noeye);
				}
				else
				{
					etpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
					iv_viewimg_mpin.setImageResource(R.drawable.eye_open);
				}
			}
		});
		//Open Register Activity
		tv_txt_new_user.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Records that the user opened registration from this screen before leaving it.
				FAD.insertUserFeature("L_To_R", ctx);//insert data into DB for feature accessed by USER
				Intent it = new Intent(ctx, RegisterActivity.class);
				startActivity(it);
				finish();
			}
		});
		//Login with OTP
		tv_otpLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only the ID is needed to look up the mobile number, so an empty password is
				// allowed here.
				if (etloginId.getText().toString().equals(""))
				{
					ad.warnDialog(getString(R.string.warn), getString(R.string.loginEmail_error), ctx);
				}
				else
				{
					pd.setMessage("Please Wait...");
					pd.show();
					pd.setCancelable(false);
					pd.setCanceledOnTouchOutside(false);
					if (pd.isShowing())
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					// cls must be set before the request, because handler1 opens whatever class it
					// holds when the number check succeeds.
					cls = LoginwithOTPActivity.class;
					FAD.insertUserFeature("CHK_L", ctx);//insert data into DB for feature accessed by USER
					// The six-digit OTP is generated on the device, sent to the server with the
					// check, and kept in otp so handler1 can pass it to the next screen.
					otp = generateOTP.random(6);//generating OTP
					fogetPass(md5Pop, Ent_Type, etloginId.getText().toString(), otp);//Calling function to get form da for verify number
					return;
				}
			}
		});
		//forget Pass
		tv_forgetpass.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The forgot-password flow goes on only if the SMS and phone-state permissions are
				// already held; if not, the request is shown and the user must tap again after
				// granting.
				boolean permission = permissionChk();
				if (permission)
				{
					if (etloginId.getText().toString().equals(""))
					{
						ad.warnDialog(getString(R.string.warn), getString(R.string.loginEmail_error), ctx);
					}
					else
					{
						pd.setMessage("Please Wait...");
						pd.show();
						pd.setCancelable(false);
						pd.setCanceledOnTouchOutside(false);
						if (pd.isShowing())
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						// Same path as OTP login, but success opens the forgot-password screen.
						cls = ForgotPassActivity.class;
						FAD.insertUserFeature("CHK_F", ctx);//insert data into DB for feature accessed by USER
						otp = generateOTP.random(6);//generating OTP
						fogetPass(md5Pop, Ent_Type, etloginId.getText().toString(), otp);//Calling function to get form da for verify number
						return;
					}
				}
			}
		});
	}

	//GRANTED permission to read sms
	public boolean permissionChk()
	{
		// Below Android M, permissions are granted at install time, so the method returns true
		// without checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkPermission())//check permission is already granted or not
			{
				return true;
			}
			else
			{
				//request permission for read_phone_state at run time read sms
				requestPermission(); // Code for permission
				return false;
			}
		}
		return true;
	}

	//Requested Permission for Read SMS
	private void requestPermission()
	{
		// The answer comes back to onRequestPermissionsResult with REQUEST_CODE_ASK_PERMISSIONS
		// (1); the result array uses the same order as this permission array.
		ActivityCompat.requestPermissions((Activity) ctx,
				new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
				REQUEST_CODE_ASK_PERMISSIONS);
	}

	//Permission result
	@Override
	public void onRequestPermissionsResult(int requestcode, String[] permission, int[] grantPermission)
	{
		switch (requestcode)
		{
			case REQUEST_CODE_ASK_PERMISSIONS:
				// An empty result array, for example when the request dialog was dismissed, is
				// ignored without any message.
				if (grantPermission.length > 0)
				{
					// Index 0 is READ_SMS, 1 is RECEIVE_SMS and 2 is READ_PHONE_STATE, the order
					// used in requestPermission.
					boolean readSMS = grantPermission[0] == PackageManager.PERMISSION_GRANTED;
					boolean recieveSMS = grantPermission[1] == PackageManager.PERMISSION_GRANTED;
					boolean phone_state = grantPermission[2] == PackageManager.PERMISSION_GRANTED;
					if (readSMS && recieveSMS && phone_state)
					{
						// permission Granted
						Toast.makeText(ctx, "Permission Granted", Toast.LENGTH_LONG).show();
					}
					else
					{
						// permission Denied: ask again only while the system still shows the request
						Toast.makeText(ctx, "Permission Denied", Toast.LENGTH_LONG).show();
						// shouldShowRequestPermissionRationale returns false once the user has
						// chosen not to be asked again, which stops the request from repeating
						// forever.
						if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) ctx, Manifest.permission.READ_SMS))
							permissionChk();
					}
				}
				break;
		}
	}

	//Check Permission
	public boolean checkPermission()
	{
		int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS);
		int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS);
		int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
		// All three permissions must be granted; any one missing makes the whole check fail.
		if ((result == PackageManager.PERMISSION_GRANTED) && (result1 == PackageManager.PERMISSION_GRANTED) && (result2 == PackageManager.PERMISSION_GRANTED))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start_menu, menu);
		// Returning true makes the inflated start_menu visible in the action bar.
		return true;
	}

	//Change Lang. Alert Dialog
	public void showChangeLangDialog()
	{
		try
		{
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			// The custom layout carries the list; the dialog's own button only cancels.
			View dialogView = inflater.inflate(R.layout.lang_list, null);
			dialogBuilder.setView(dialogView);
			Lang_ListView = dialogView.findViewById(R.id.lv_lang);
			final String[] savedLang = getResources().getStringArray(R.array.LangType);//Adding data on listview
			// Items come from the LangType array resource, and the switch below maps each list
			// position to a language code.
			ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_selectable_list_item, android.R.id.text1, savedLang);
			Lang_ListView.setAdapter(langAdapter);
			dialogBuilder.setTitle(getResources().getString(R.string.lang_dialog_title));
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			});
			final AlertDialog b = dialogBuilder.create();
			b.show();
			//onItemSelected listener
			Lang_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Marks the chosen row checked before the dialog closes.
					Lang_ListView.setItemChecked(position, true);//check which position is selected from savedLang
					//apply language which user select from lang list
					switch (position)
					{
						case 0:
							// commit writes synchronously, so the new LANG is stored before
							// recreate runs onCreate, which reads it back; choosing position 1
							// stores "hi" and relaunches in that locale.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
									.putString("LANG", "en").commit();
							setLangRecreate("en");
							b.dismiss();
							break;
						case 1:
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
									.putString("LANG", "hi").commit();
							setLangRecreate("hi");
							b.dismiss();
							break;
						// Any position beyond the two handled entries falls back to English.
						default:// will be executed when none of the case statement matches
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
									.putString("LANG", "en").commit();
							setLangRecreate("en");
							b.dismiss();
							break;
					}
				}
			});
		}
		catch (Exception ex)
		{
		}
	}

	//function to call just after setting lenguage for its immediated change on activity
	public void setLangRecreate(String lang)
	{
		// Changes the locale on the base context's resources, then recreates the activity so every
		// string resource is loaded again in the new language.
		Configuration configuration = getBaseContext().getResources().getConfiguration();
		locale = new Locale(lang);
		Locale.setDefault(locale);
		configuration.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
		this.recreate();
	}

	// Exit on double press
	@Override
	public void onBackPressed()
	{
		// A second press inside the window exits through the normal back behaviour; the first
		// press only arms the flag and shows a hint.
		if (doubleBackToExitPressedOnce)
		{
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.backpress_msg), Toast.LENGTH_SHORT).show();
		// Clears the flag after 2000 ms, so a press at 0 s and another at 1.5 s exits, but presses
		// at 0 s and 2.5 s only show the hint twice.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	//replace null parameter values with empty strings
	private Map<String, String> checkParams(Map<String, String> map)
	{
		// Putting a new value for a key that already exists is not a structural change to a
		// HashMap, so the map can be updated while its entry set is being iterated.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> pairs = it.next();
			if (pairs.getValue() == null)
			{
				map.put(pairs.getKey(), "");
			}
		}
		return map;
	}

	//Login Check
	public void loginCheck(final String pop, final String Ent_type, final String Ent_id, final String Ent_Pass)
	{

		// Posts the credentials to the NM_Ent_Chk_Login endpoint under the base URL from the
		// ws_url string resource; the outcome always reaches the UI as a code sent to handler.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
				getString(R.string.ws_url) + "NM_Ent_Chk_Login",
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(final String response)
					{
						// Volley delivers the reply on the main thread; parsing and the
						// feature-logging calls are moved to a new thread, and the results return
						// through handler.
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									JSONObject obj = new JSONObject(response);
									JSONArray posts = obj.getJSONArray("Result");
									// An empty Result array counts as a general failure, code 4.
									if (posts.length() > 0)
									{
										// Only the first element is checked for ERR: "LOGIN FAIL"
										// maps to code 1, "PASS FAIL" to 2, "ID INVALID" to 3 and
										// any other text to 4, each known case also logging a
										// feature code.
										if (posts.getJSONObject(0).has("ERR"))//Check Response having ERR key or not
										{
											String err = posts.getJSONObject(0).getString("ERR");
											if (err.equals("LOGIN FAIL"))
											{
												FAD.insertUserFeature("LF", ctx);//insert data into DB for feature accessed by USER
												handler.sendEmptyMessage(1);
											}
											else if (err.equals("PASS FAIL"))
											{
												FAD.insertUserFeature("WP", ctx);//insert data into DB for feature accessed by USER
												handler.sendEmptyMessage(2);
											}
											else if (err.equals("ID INVALID"))
											{
												FAD.insertUserFeature("WL", ctx);//insert data into DB for feature accessed by USER
												handler.sendEmptyMessage(3);
											}
											else
											{
												handler.sendEmptyMessage(4); //any other fail
											}
										}
										else
										{
											// For each element the fields are overwritten and code
											// 0 is sent; with the usual single element this means
											// one LoginURL, one Mpin and one navigation.
											for (int i = 0; i < posts.length(); i++)
											{
												JSONObject post = posts.getJSONObject(i);
												FAD.insertUserFeature("LS", ctx);//insert data into DB for feature accessed by USER
												Login_URL = post.getString("LoginURL");
												Mpin = post.getString("Mpin");
												handler.sendEmptyMessage(0);
											}
										}
									}
									else
									{
										handler.sendEmptyMessage(4); //for login fail
									}
								}
								catch (JSONException e)
								{
									// Malformed JSON or a missing Result, LoginURL or Mpin key
									// ends up here and shows the general failure dialog.
									handler.sendEmptyMessage(4); //for login fail
									e.printStackTrace();
								}
								catch (NullPointerException es)
								{
									handler.sendEmptyMessage(4); //for login fail
									es.printStackTrace();
								}
							}
						});
						t.start();
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Network failures and timeouts also end in code 4; the error text is kept
						// in vollyError.
						error.printStackTrace();
						handler.sendEmptyMessage(4); //for login fail
						vollyError = error.getMessage();
					}
				})
		{
			@Override
			protected Map<String, String> getParams()
			{
				// Parameters are sent form-encoded; checkParams turns any null value into an empty
				// string.
				Map<String, String> params = new HashMap<String, String>();
				params.put("Type", Ent_type);
				params.put("Ent_userId", Ent_id);
				params.put("Ent_Pass", Ent_Pass);
				params.put("pop", pop);
				params = checkParams(params);
				return params;
			}
		};
		// A 30000 ms timeout with zero retries means a slow server gives exactly one attempt
		// before the error listener runs.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// A fresh queue is made for each request and stopped as soon as that request finishes, so
		// its threads do not outlive the call.
		RequestQueue requestQueue = Volley.newRequestQueue(ctx);
		requestQueue.addRequestFinishedListener(r -> requestQueue.stop()); // its threads end once its one request is done
		requestQueue.add(stringRequest);
	}

	//Forget Pass
	public void fogetPass(final String pop, final String Ent_type, final String Ent_id, final String created_otp)
	{

		// Posts the user ID and generated OTP to NM_checkForgotPass with flag CHK to find the
		// user's mobile number; the parsing pattern matches loginCheck.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
				getString(R.string.ws_url) + "NM_checkForgotPass",
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(final String response)
					{
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									JSONObject obj = new JSONObject(response);
									Log.e("Response", response);
									JSONArray posts = obj.getJSONArray("Result");
									if (posts.length() > 0)
									{
										// A SUCC key carries the mobile number; an empty number
										// gives code 4, while a non-empty one is trimmed and sent
										// with code 0.
										if (posts.getJSONObject(0).has("SUCC"))
										{
											String NumComingFromDB = posts.getJSONObject(0).getString("SUCC");
											if (NumComingFromDB.equals(""))
											{
												handler1.sendEmptyMessage(4); //number not updated
											}
											else
											{
												// obtainMessage puts the number into msg.obj, where
												// handler1 reads it.
												handler1.obtainMessage(0, NumComingFromDB.trim()).sendToTarget();
											}
										}
										else if (posts.getJSONObject(0).has("ERR"))
										{
											// The known ERR texts are reported through handler,
											// the login handler, as code 1 or 2, so the user sees
											// the login ID or password warnings; any other ERR
											// text goes to handler1 as code 3.
											String err = posts.getJSONObject(0).getString("ERR");
											if (err.equals("We are unable to identify you..."))
											{
												FAD.insertUserFeature("LF", ctx);//insert data into DB for feature accessed by USER
												handler.sendEmptyMessage(1);
											}
											else if (err.equals("ID INVALID"))
											{
												FAD.insertUserFeature("WP", ctx);//insert data into DB for feature accessed by USER
												handler.sendEmptyMessage(1);
											}
											else if (err.equals("IF"))
											{
												FAD.insertUserFeature("WL", ctx);//insert data into DB for feature accessed by USER
												handler.sendEmptyMessage(2);
											}
											else
											{
												handler1.sendEmptyMessage(3); //any other fail
											}
										}
										else
										{
											// A first element with neither SUCC nor ERR is treated
											// as a general failure.
											handler1.sendEmptyMessage(3); //any other fail
										}
									}
									else
									{
										handler1.sendEmptyMessage(3); //any other fail
									}
								}
								catch (JSONException e)
								{
									handler1.sendEmptyMessage(3); //any other fail
									e.printStackTrace();
								}
								catch (NullPointerException es)
								{
									handler1.sendEmptyMessage(3); //any other fail
									es.printStackTrace();
								}
							}
						});
						t.start();
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						error.printStackTrace();
						handler1.sendEmptyMessage(3); //request failed
						vollyError = error.getMessage();
					}
				})
		{
			@Override
			protected Map<String, String> getParams()
			{
				// The password fields are sent empty because flag CHK only asks for the mobile
				// number linked to the ID.
				Map<String, String> params = new HashMap<String, String>();
				params.put("Type", Ent_type);
				params.put("flag", "CHK");
				params.put("userID", Ent_id);
				params.put("New_User_Password", "");
				params.put("Re_Password", "");
				params.put("OTP", created_otp);
				params.put("pop", pop);
				params = checkParams(params);
				return params;
			}
		};
		// Same single-attempt, 30-second policy and one-request queue as loginCheck, with failures
		// reported to handler1 as code 3.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		RequestQueue requestQueue = Volley.newRequestQueue(ctx);
		requestQueue.addRequestFinishedListener(r -> requestQueue.stop()); // its threads end once its one request is done
		requestQueue.add(stringRequest);
	}
}
