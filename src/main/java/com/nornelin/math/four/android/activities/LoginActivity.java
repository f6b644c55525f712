/*
 * Runs the sign-in screen. A user can log in with an account name and password or with Google or
 * Facebook, or can register through phone or email verification. Password and provider logins each
 * send a POST that returns a session token, which is stored in Globals before fetchProfile loads
 * the profile with it. A profile with a name and a valid birthday finishes the screen; any other
 * profile opens ProfileActivity, and its return triggers another fetch. Results from the Google,
 * Facebook, Account Kit, profile and sign-up screens all come back through onActivityResult, told
 * apart by request code, while showLoading hides or shows the form during each request.
 */
package com.nornelin.math.four.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.callback.TextCallback;
import com.nornelin.math.four.android.custom.AccessTokenTask;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

	private final String tag = LoginActivity.class.getSimpleName();
	private Button skipButton;
	private ProfileTracker profileTracker;
	private GoogleApiClient googleApiClient;
	private Button signInButton, forgotButton, registerButton;
	private RelativeLayout messageLayout, socialLoginLayout;
	private EditText phoneOrEmailField, passwordField;
	private TextInputLayout loginNameLayout, passwordLayout;
	private ProgressBar progressBar;
	private Button googleButton, facebookButton;
	/**
	 * Set to this in onCreate, so the anonymous listeners can pass the activity to ToastHelper and
	 * AppUtils, where their own this would be the inner object.
	 */
	private LoginActivity activity;
	private LoginButton facebookLoginButton;

	/**
	 * Request codes that route results in onActivityResult; Google sign-in is started with
	 * googleRequestCode, and results under facebookRequestCode are handed to callbackManager.
	 */
	private static int googleRequestCode = 12321, facebookRequestCode = 64206;
	public static int phoneRequestCode = 99, emailRequestCode = 98;

	/**
	 * Created in onCreate; it must be given Facebook results in onActivityResult, or the
	 * loginCallback registered on facebookLoginButton never fires.
	 */
	private CallbackManager callbackManager;

	/**
	 * Turns a Google sign-in result into a server login. With an account present, an
	 * AccessTokenTask fetches the token off the main thread and its deliver callback calls
	 * loginWithProvider with "Google" and the account id. On failure, only a cancelled result code
	 * is logged and toasted, but the form is restored in every failure case.
	 */
	private void handleSignInResult(final GoogleSignInResult result, int resultCode) {
		Log.e(tag, "handleSignInResult - result.isSuccess() =  " + result.isSuccess());
		if (result.isSuccess()) {
			final GoogleSignInAccount account = result.getSignInAccount();
			if (account!=null) {
				// Fetch the access token in the background, then log in with it
				AccessTokenTask tokenTask = new AccessTokenTask(activity, new TextCallback() {
					@Override
					public void deliver(String accessToken) {
						// A null or empty token keeps the previous googleAccessToken, which is
						// null on the first sign-in.
						if (accessToken != null && !accessToken.isEmpty()) {
							googleAccessToken = accessToken;
						}
						// Without a network the request is not sent, and the form is shown again
						// so the user can retry.
						if (Globals.isNetworkAvailable()) {
							Log.e(tag, " googleAccessToken received");
							loginWithProvider(googleAccessToken, "Google", account.getId());
						}else{
							new ToastHelper(activity).show("Vui lòng mở kết nối mạng để đăng nhập.");
							showLoading(false);
							interactionEnabled = true;
						}
					}
				}, account);
				// The thread pool executor lets this task run alongside other AsyncTasks instead
				// of waiting behind them on the default serial executor.
				tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				Log.e(tag, " nhan dc google id "+account.getId()+" ::: "+(new Gson().toJson(account)));
			}
		}else{
			// Other failure codes skip the log and toast but still fall through to restoring the
			// form below.
			if (resultCode==RESULT_CANCELED) {
				Globals.logError(new Exception("Google result.isSuccess = " + result.isSuccess() + " -> "+result.getStatus().getStatusCode()));
				new ToastHelper(activity).show("Không thể kết nối với Google\nVui lòng thử lại.");
			}
			showLoading(false);
			interactionEnabled = true;
		}
	}

	/**
	 * Swaps the progress message and the social login panel: show true fades the message to alpha
	 * 1 and the panel to 0, and false does the reverse. Visibility is set both before the fade and
	 * again when it ends, over the platform's short animation time.
	 */
	private void showLoading(boolean show){
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		messageLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		messageLayout.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						messageLayout.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
		socialLoginLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		socialLoginLayout.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						socialLoginLayout.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});


	}

	/**
	 * When the client is connected, revokes the app's Google access, then clears the default
	 * account and disconnects once the reconnect reports back. When it is not connected, this only
	 * logs.
	 */
	private void revokeGoogleAccess(){
		if (googleApiClient!=null && googleApiClient.isConnected()) {
			Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					Log.e(tag, "REVOKEACCESS " + status);
				}
			});
			googleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					googleApiClient.disconnect();
				}
			});
		}else{
			Log.e(tag, "REVOKEACCESS");
		}
	}

	/**
	 * Checks the account field before the password field, so at most one new error appears per
	 * tap. For example, a blank account with a filled password shows the account error and leaves
	 * the password error as it was. Only when both are non-empty are the trimmed values sent.
	 */
	private void attemptLogin() {
		if (!validateAccountField()) {
			return;
		}
		if (!validatePasswordField()) {
			return;
		}

		loginWithPassword(
				phoneOrEmailField.getText().toString().trim(),
				passwordField.getText().toString().trim());
		showLoading(true);
		interactionEnabled = false;
	}

	/**
	 * Returns whether the trimmed field has text, so whitespace-only input counts as empty. On
	 * success the error is disabled, which clears a message left by an earlier attempt.
	 */
	private boolean validateAccountField() {
		if (phoneOrEmailField.getText().toString().trim().isEmpty()) {
			try {
				loginNameLayout.setError("Bạn chưa nhập email hoặc số điện thoại");
			}catch (Exception e){
				Log.e(tag, e.getLocalizedMessage());
			}
			return false;
		} else {
			loginNameLayout.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * Same rule as validateAccountField; because attemptLogin also trims the password, leading or
	 * trailing spaces never reach the server.
	 */
	private boolean validatePasswordField() {
		if (passwordField.getText().toString().trim().isEmpty()) {
			try {
				passwordLayout.setError("Bạn chưa nhập mật khẩu");
			}catch (Exception e){
				Log.e(tag, e.getLocalizedMessage());
			}
			return false;
		} else {
			passwordLayout.setErrorEnabled(false);
		}

		return true;
	}



	/**
	 * phoneRegister and emailRegister set this to "sms" or "email". Each successful fetchProfile
	 * overwrites it with its argument: "" after a password login, the provider name after a social
	 * one. That value is returned as userType and reused when ProfileActivity returns.
	 */
	String loginMethod = "";

	private boolean interactionEnabled=false;
	/**
	 * The auto-managed GoogleApiClient reports here because onCreate passed this activity as its
	 * failure listener; the failure is logged and the form restored.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Globals.logError(new Exception("Google onConnectionFailed -> "+connectionResult.toString()));
		showLoading(false);
		interactionEnabled = true;
	}

	/**
	 * Returns the login method to the caller as the "userType" extra with RESULT_OK, after hiding
	 * the message layout and pausing the calling thread for 250 ms.
	 */
	public void finishWithUserType(String userType){
		messageLayout.setVisibility(View.GONE);
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.putExtra("userType", userType);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Opens SignUpActivity with the verified account and its type ("sms" or "email") under code
	 * 113; a null account or type does nothing. The form stays hidden until the 113 result either
	 * restores it or loads the profile.
	 */
	public void openSignUp(String account, String type){
		if (account!=null && type!=null) {
			showLoading(true);
			interactionEnabled = false;
			Intent intent = new Intent(this, SignUpActivity.class);
			intent.putExtra("Account", account);
			intent.putExtra("Type", type);
			startActivityForResult(intent, 113);
		}
	}

	/**
	 * Holds the last non-empty token delivered by AccessTokenTask and keeps it between sign-in
	 * attempts.
	 */
	private String googleAccessToken = null;

	private Gson gson = new Gson();

	/**
	 * Exchanges a Google or Facebook access token for a session token. appId and a userId of "0"
	 * go into the query string, while getParams returns AccessToken and ProviderName for the
	 * request. A reply with a non-empty message is stored as Globals.token, and fetchProfile then
	 * receives the provider name, so loginMethod later becomes "Google" or "Facebook".
	 */
	public void loginWithProvider(final String token, final String provider, final String providerUserId){
		Map<String, String> params = new HashMap<>();
		params.put("appId", "com.nornelin.math.four.android");
		params.put("userId", "0");
		String url = AppUtils.appendQueryParams("https://apis.learnapp.example/v1/account/oauth/login", params);
		Log.e(tag, url);
		GzipStringRequest loginRequest = new GzipStringRequest(Request.Method.POST, url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e(tag, response);
						if (response!=null && !response.isEmpty()){
							ResultInfo resultInfo = gson.fromJson(response, ResultInfo.class);
							if (resultInfo!=null && !resultInfo.getMessage().isEmpty()){
								Globals.token = resultInfo;
								Globals.saveToken();
								fetchProfile(provider);
								return;
							}
						}
						// An empty body or message is a failed login: the form comes back with a
						// retry toast.
						new ToastHelper(activity).show("Xảy ra lỗi, vui lòng thử lại.");
						showLoading(false);
					}
				}, new Response.ErrorListener() {
			// Network and HTTP failures are reported through AppUtils.showVolleyResponseError, and
			// the form is shown again.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				AppUtils.showVolleyResponseError(volleyError, activity);
				showLoading(false);
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("AccessToken", token);
				params.put("ProviderName", provider);
				Log.e(tag,params.keySet().toString());
				return params;
			}
		};
		Globals.requestQueue.add(loginRequest);
	}

	/**
	 * Loads the user's settings with a GET that carries tokenId and appId in the query. A parsed
	 * profile is stored in Globals and saved, and method becomes loginMethod before the screen
	 * either finishes or opens ProfileActivity.
	 */
	public void fetchProfile(final String method){
		Map<String, String> params = new HashMap<>();
		// Reads the session token stored by a login response, so this must run only after
		// Globals.token has been set.
		params.put("tokenId", Globals.token.getMessage());
		params.put("appId", "com.nornelin.math.four.android");
		final String url = AppUtils.appendQueryParams("https://apis.learnapp.example/v1/account/profile", params);
		Log.e(tag, url);
		GzipStringRequest profileRequest = new GzipStringRequest(Request.Method.GET, url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e(tag, response);
						if (response!=null && !response.isEmpty()){
							SettingsInfo info = gson.fromJson(response, SettingsInfo.class);
							if (info!=null){
								Globals.profile = info;
								// The course id is forced to 13 on every profile load, so any
								// saved value is overwritten before saving.
								Globals.profile.setCourseId(13);
								Globals.saveProfile();
								loginMethod = method;
								// The screen finishes only when the name is non-empty and the
								// birthday passes AppUtils.isValidDate; any other profile goes through
								// ProfileActivity first.
								if (!"".equals(info.getName()) && AppUtils.isValidDate(info.getBirthday())) {
									finishWithUserType(loginMethod);
								}else{
									openProfile();
								}
							}
						}
						// Also reached when the body is empty or parses to null; in that case the
						// screen neither finishes nor opens ProfileActivity.
						interactionEnabled = true;
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				AppUtils.showVolleyResponseError(volleyError, activity);
				showLoading(false);
				interactionEnabled = true;
			}
		}
		);
		Globals.requestQueue.add(profileRequest);
	}

	/**
	 * Sends the user name and password through getParams, with appId in the query string. Success
	 * follows the same path as loginWithProvider but passes "" to fetchProfile, so a password
	 * login finishes with an empty userType.
	 */
	public void loginWithPassword(final String user, final String password) {
		Map<String, String> params = new HashMap<>();
		params.put("appId", "com.nornelin.math.four.android");
		String url = AppUtils.appendQueryParams("https://apis.learnapp.example/v1/account/login", params);
		Log.e(tag, url);
		GzipStringRequest loginRequest = new GzipStringRequest(Request.Method.POST, url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e(tag, response);
						if (response!=null && !response.isEmpty()){
							ResultInfo resultInfo = gson.fromJson(response, ResultInfo.class);
							if (resultInfo!=null && !resultInfo.getMessage().isEmpty()){
								Globals.token = resultInfo;
								Globals.saveToken();
								fetchProfile("");
								return;
							}
						}
						// As in loginWithProvider, an empty body or message restores the form.
						new ToastHelper(activity).show("Xảy ra lỗi, vui lòng thử lại.");
						showLoading(false);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				AppUtils.showVolleyResponseError(volleyError, activity);
				showLoading(false);
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("UserName", user);
				params.put("Password", password);
				return params;
			}
		};
		Globals.requestQueue.add(loginRequest);
	}

	/**
	 * Starts Account Kit email verification under emailRequestCode, prefilled with the field's
	 * untrimmed text. The "email" set here is replaced by the next successful fetchProfile.
	 */
	public void emailRegister(View view) {
		final Intent intent = new Intent(this, AccountKitActivity.class);
		AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
				new AccountKitConfiguration.AccountKitConfigurationBuilder(
						LoginType.EMAIL,
						AccountKitActivity.ResponseType.TOKEN);
		configurationBuilder.setInitialEmail(phoneOrEmailField.getText().toString());
		intent.putExtra(
				AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
				configurationBuilder.build());
		startActivityForResult(intent, emailRequestCode);
		loginMethod = "email";
	}

	/**
	 * Read once, when the activity object is constructed, from the Account Kit token current at
	 * that moment.
	 */
	com.facebook.accountkit.AccessToken accountKit = AccountKit.getCurrentAccessToken();
	private boolean startupFlag = true;

	/**
	 * Calling overridePendingTransition right after finish applies the fast fade to this screen's
	 * exit; both the back key and the up arrow use this path.
	 */
	public void exitActivity(){
		finish();
		overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
	}

	/**
	 * Tells ProfileActivity it came from login; its result arrives under 112, whatever the result
	 * code, and triggers another fetchProfile.
	 */
	public  void openProfile(){
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("GoFrom", "Login");
		startActivityForResult(intent, 112);
	}

	/**
	 * Shows the up arrow, which onOptionsItemSelected maps to exitActivity, and removes the bar's
	 * shadow. A missing action bar is caught and logged, so onCreate continues.
	 */
	public void setupActionBar(){
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setElevation(0.0F);
		}catch (Exception e){
			Log.e(tag+"Exception", e.toString());
		}
	}

	/**
	 * The checks below are separate ifs, but with the current values every request code differs,
	 * so at most one branch handles a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(tag, requestCode+" requestCode = "+resultCode);
		if (requestCode == googleRequestCode) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result, resultCode);
			Log.e(tag, "Google responseCode = "+resultCode);
		}
		if (requestCode == facebookRequestCode) {
			Log.e(tag, "Facebook responseCode = "+resultCode);
			// Without this forwarding, loginCallback would get no onSuccess, onCancel or onError.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		// ProfileActivity returns here under code 112 whatever its result code, and the profile is
		// fetched again with the same loginMethod. fetchProfile opens ProfileActivity again until
		// the name and birthday pass, so the user cannot leave that cycle while the profile stays
		// incomplete.
		if (requestCode == 112){
			Log.e(tag, "Profile responseCode = "+resultCode);
			fetchProfile(loginMethod);
		}

		// For phone verification, an error shows a toast and a cancel is only logged. A success
		// fetches the Account Kit account and opens sign-up with its phone number. toastMessage is
		// used only in the log and is never shown as a toast.
		if (requestCode == phoneRequestCode){
			String toastMessage;
			AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
			if (loginResult.getError() != null) {
				toastMessage = loginResult.getError().getErrorType().getMessage();
				new ToastHelper(this).show("Xảy ra lỗi, hãy thử lại.");
				Log.e(tag, toastMessage);
			} else if (loginResult.wasCancelled()) {
				toastMessage = "Login Cancelled";
				Log.e(tag, toastMessage);
			} else {
				if (loginResult.getAccessToken() != null) {
					toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
				} else {
					// The log keeps the first 10 characters of the authorization code, so the code
					// must have at least 10.
					toastMessage = String.format("Success:%s...", loginResult.getAuthorizationCode().substring(0, 10));
				}
				Log.e(tag, toastMessage);
				AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
					@Override
					public void onSuccess(Account account) {
						final String accountId = account.getId();
						// Every "+84" is replaced with "0", so a value such as +84912345678 is
						// passed on as 0912345678, with the leading zero in place of the country
						// code.
						String phone =  account.getPhoneNumber().toString().replace("+84", "0");
						// Sign-up opens only while Account Kit still holds an access token; an
						// account lookup error is ignored and leaves the screen as it is.
						if (AccountKit.getCurrentAccessToken() != null) {
							Log.e(tag,accountId+" ::: "+phone+" ::: "+AccountKit.getCurrentAccessToken().getToken());
							openSignUp(phone, "sms");
						}
					}

					@Override
					public void onError(AccountKitError e) {

					}
				});
			}
		}

		// Same flow as the phone branch, but the account's email goes to openSignUp with type
		// "email".
		if (requestCode == emailRequestCode){
			String toastMessage;
			AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
			if (loginResult.getError() != null) {
				toastMessage = loginResult.getError().getErrorType().getMessage();
				Log.e(tag, toastMessage);
				new ToastHelper(this).show("Xảy ra lỗi, hãy thử lại.");
			} else if (loginResult.wasCancelled()) {
				Log.e(tag, "Login Cancelled");
			} else {
				if (loginResult.getAccessToken() != null) {
					toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
				} else {
					toastMessage = String.format("Success:%s...", loginResult.getAuthorizationCode().substring(0, 10));
				}
				Log.e(tag, toastMessage);
				AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
					@Override
					public void onSuccess(Account account) {
						final String accountId = account.getId();
						String email = account.getEmail();

						if (AccountKit.getCurrentAccessToken() != null) {
							Log.e(tag,accountId+" ::: "+email+" ::: "+AccountKit.getCurrentAccessToken().getToken());
							openSignUp(email, "email");
						}
					}

					@Override
					public void onError(AccountKitError e) {

					}
				});
			}
		}

		// Only -1, which is RESULT_OK, reloads the profile after sign-up; any other result restores
		// the form openSignUp hid. Both openSignUp and the register button use code 113. The method
		// passed is "", so loginMethod is reset even if
		// "sms" or "email" was set earlier.
		if (requestCode == 113 && resultCode == RESULT_OK){
			Log.e(tag, resultCode + " ::: -1");
			fetchProfile("");
		}else if (requestCode == 113){
			showLoading(false);
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * Builds the screen in order: it logs key hashes, binds the form, wires the buttons, sets up
	 * Google and then Facebook sign-in, and finally calls revokeGoogleAccess. messageLayout and
	 * socialLoginLayout are bound here, and each later showLoading call depends on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		activity = this;
		setTitle(R.string.login_string);
		setupActionBar();
		try {
			// For each signing certificate, logs the Base64 form of its SHA digest; a missing
			// package or digest algorithm is only printed.
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.nornelin.math.four.android",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
        }

		loginNameLayout = (TextInputLayout)findViewById(R.id.login_input_layout_name);
		passwordLayout = (TextInputLayout)findViewById(R.id.login_input_layout_pass);
		registerButton = (Button)findViewById(R.id.register_button);
		phoneOrEmailField = (EditText) findViewById(R.id.reg_phone_or_email);
		passwordField = (EditText) findViewById(R.id.reg_password);
		signInButton = (Button)findViewById(R.id.signin_button);
		forgotButton = (Button)findViewById(R.id.forgot_button);
		skipButton = (Button)findViewById(R.id.vao_hoc_button);
		// When a field has focus, hides the keyboard and clears focus before running attemptLogin.
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneOrEmailField.hasFocus()||passwordField.hasFocus()) {
					Log.e(tag, phoneOrEmailField.hasFocus()+" ::: "+passwordField.hasFocus());
					hideKeyboard();
					phoneOrEmailField.clearFocus();
					passwordField.clearFocus();
				}
				attemptLogin();
			}
		});
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneOrEmailField.hasFocus()||passwordField.hasFocus()) {
					hideKeyboard();
					phoneOrEmailField.clearFocus();
					passwordField.clearFocus();
				}
				Globals.openUrl("https://learnapp.example/account/recovery");
			}
		});
		// Opens SignUpActivity without extras under code 113, so its result is handled exactly
		// like one from openSignUp.
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = phoneOrEmailField.getText().toString();
				if (phoneOrEmailField.hasFocus()||passwordField.hasFocus()) {
					hideKeyboard();
					phoneOrEmailField.clearFocus();
					passwordField.clearFocus();
				}
				Intent intent = new Intent(activity, SignUpActivity.class);
				startActivityForResult(intent, 113);
				overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);

			}
		});
		// Leaves without logging in: returns RESULT_OK with a "skip" extra of 1 instead of the
		// "userType" extra that finishWithUserType sets.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("skip", 1);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		messageLayout = (RelativeLayout)findViewById(R.id.login_message);
		socialLoginLayout = (RelativeLayout)findViewById(R.id.social_login);
		// A tap on the social panel itself hides the keyboard and clears focus from either field.
		socialLoginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (phoneOrEmailField.hasFocus()) {
					phoneOrEmailField.clearFocus();
				}
				if (passwordField.hasFocus()) {
					passwordField.clearFocus();
				}
			}
		});
		// Adds email, profile and two extra scopes to the default sign-in options.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
				.requestScopes(new Scope("profile"))
				.build();
		// enableAutoManage ties the client's connection to this activity's lifecycle and reports
		// failures to onConnectionFailed.
		googleApiClient =  new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		progressBar = (ProgressBar) findViewById(R.id.login_progress);
		progressBar.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));
			callbackManager = CallbackManager.Factory.create();
			facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
			// On success, asks the Graph API for id, name and email, then calls loginWithProvider
			// with the current Facebook access token and "Facebook". A cancel or an error restores
			// the form.
			FacebookCallback loginCallback = new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					if (Profile.getCurrentProfile()==null){
						// No profile yet: wait for it before requesting the user data
						profileTracker = new ProfileTracker() {
							@Override
							protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
								// A ProfileTracker starts tracking when it is built; stopping at
								// the first change means the Graph request is sent once per
								// tracker.
								profileTracker.stopTracking();
								Profile.setCurrentProfile(currentProfile);
								GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, GraphResponse response) {
										Log.e(tag, response.toString());
										if (object != null) {
											try {
												String userName = "";
												String userEmail = "";
												if (object.has("name")) {
													userName = object.getString("name");
												}
												// getString throws JSONException when "id" is
												// absent, and the catch only logs it. Name and email
												// are optional.
												String userIdFb = object.getString("id");
												if (object.has("email")) {
													userEmail = object.getString("email");
												}
												Log.e(tag, userIdFb + "=" + userName);
												loginWithProvider(AccessToken.getCurrentAccessToken().getToken(), "Facebook", userIdFb);
											} catch (JSONException e) {
												Globals.logError(new Exception("Facebook GraphRequest JSONException -> "+e.getLocalizedMessage()+" => "+e.getMessage()));
												e.printStackTrace();
											}
										}else{
											Globals.logError(new Exception("Facebook GraphRequest-> " + response.toString()));
											new ToastHelper(activity).show("Không thể kết nối với Facebook\nVui lòng thử lại.");
											showLoading(false);
											interactionEnabled = true;
										}
									}
								});
								Bundle parameters = new Bundle();
								parameters.putString("fields", "id,name,email");
								request.setParameters(parameters);
								request.executeAsync();
							}
						};
					}else{
						Profile currentProfile = Profile.getCurrentProfile();
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								Log.e(tag, response.toString());
								if (object != null) {
									try {
										String userName = "";
										String userEmail = "";
										if (object.has("name")) {
											userName = object.getString("name");
										}
										String userIdFb = object.getString("id");
										if (object.has("email")) {
											userEmail = object.getString("email");
										}
										Log.e(tag, "Facebook access token received");
										loginWithProvider(AccessToken.getCurrentAccessToken().getToken(), "Facebook", userIdFb);
									} catch (JSONException e) {
										Globals.logError(new Exception("Facebook GraphRequest JSONException -> "+e.getLocalizedMessage()+" => "+e.getMessage()));
										e.printStackTrace();
									}
								}else{
									Globals.logError(new Exception("Facebook GraphRequest -> " + response.toString()));
									new ToastHelper(activity).show("Không thể kết nối với Facebook\nVui lòng thử lại.");
									showLoading(false);
									interactionEnabled = true;
								}
							}
						});
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,name,email");
						request.setParameters(parameters);
						request.executeAsync();
					}
				}

				@Override
				public void onCancel() {
					Log.e(tag, "onCancel Face");
					showLoading(false);
					interactionEnabled = true;
				}

				@Override
				public void onError(FacebookException error) {
					Log.e(tag, "onError FacebookException :"+error.getLocalizedMessage()+" => "+error.getMessage());
					Globals.logError(new Exception("Facebook onError FacebookException -> "+error.getLocalizedMessage()+" => "+error.getMessage()));
					showLoading(false);
					interactionEnabled = true;
				}
			};
			// Asks for the email permission so that the Graph request can return the email field.
			facebookLoginButton.setPermissions("email");
			facebookLoginButton.registerCallback(callbackManager, loginCallback);
			facebookButton = (Button) findViewById(R.id.face_button);
			// The visible button shows the loading state and, after 1000 ms, clicks the SDK's
			// LoginButton, whose result reaches loginCallback. When a Facebook profile is already
			// current, the delayed step does nothing.
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoading(true);
					interactionEnabled = false;
					Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (Profile.getCurrentProfile() == null) {
								facebookLoginButton.performClick();
							}
						}
					};
					handler.postDelayed(runnable, 1000);
				}
			});

		googleButton = (Button) findViewById(R.id.google_button);
		// After the same 1000 ms delay, starts the Google sign-in intent under googleRequestCode;
		// the result reaches handleSignInResult through onActivityResult.
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading(true);
				interactionEnabled = false;
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {

						Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
						startActivityForResult(intent, googleRequestCode);
					}
				};
				handler.postDelayed(runnable, 1000);
			}
		});
			// Runs on every creation, and it acts only if the client is already connected at this
			// point.
			revokeGoogleAccess();

	}

	/**
	 * The up arrow closes the screen with the same fade as the back key; any other item goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				exitActivity();
				return  true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing once the activity is destroyed or when no view has focus, because the window
	 * token comes from the focused view.
	 */
	public void hideKeyboard() {
		if(isDestroyed()) return;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	/**
	 * Starts Account Kit phone verification under phoneRequestCode and sets loginMethod to "sms".
	 */
	public void phoneRegister(View view) {
		final Intent intent = new Intent(this, AccountKitActivity.class);
		AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
				new AccountKitConfiguration.AccountKitConfigurationBuilder(
						LoginType.PHONE,
						AccountKitActivity.ResponseType.TOKEN);
		String phone = phoneOrEmailField.getText().toString();
		// Only one leading zero is removed: "0912345678" becomes "912345678", and "00912" becomes
		// "0912".
		if (phone.startsWith("0")) phone = phone.substring(1);
		// The field text, without its leading zero, is used as the national number, with the +84
		// country code and VNM preset.
		configurationBuilder.setInitialPhoneNumber(new PhoneNumber("+84", phone, "VNM"));
		intent.putExtra(
				AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
				configurationBuilder.build());
		startActivityForResult(intent, phoneRequestCode);
		loginMethod = "sms";
	}
}
