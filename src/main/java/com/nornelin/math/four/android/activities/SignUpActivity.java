/*
 * Validates the sign-up form when the button is pressed, then register() posts it through the
 * shared Volley queue. The button is disabled and the progress bar shown while the request runs,
 * and an error re-enables both. The Account and Type extras read in onCreate prefill the user
 * name. At send time they also decide whether the verified account goes in as Mobile or Email.
 */
package com.nornelin.math.four.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.data.ResultInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up screen, started by LoginActivity for result 113: from the Register button with no extras,
 * or after Account Kit with "Account" (the verified phone or email) and "Type" ("sms" or "email").
 * It creates the account with account/register, stores the answered token as Globals.token and
 * finishes with RESULT_OK, after which LoginActivity fetches the profile.
 */
public class SignUpActivity extends AppCompatActivity {

	private EditText userNameField, passwordField, fullNameField;
	private Button signUpButton;
	private ProgressBar progressBar;
	private String account, type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		setTitle("Đăng ký");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		userNameField = (EditText) findViewById(R.id.signup_user_name);
		passwordField = (EditText) findViewById(R.id.signup_password);
		fullNameField = (EditText) findViewById(R.id.signup_full_name);
		progressBar = (ProgressBar) findViewById(R.id.signup_progress);
		signUpButton = (Button) findViewById(R.id.signup_button);
		// A verified phone or email from Account Kit is the suggested user name.
		account = getIntent().getStringExtra("Account");
		type = getIntent().getStringExtra("Type");
		if (account != null) {
			userNameField.setText(account);
		}
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is checked first, and only the first empty field gets an error.
				// Text of only spaces counts as empty because of the trim.
				if (userNameField.getText().toString().trim().isEmpty()) {
					userNameField.setError("Bạn chưa nhập email hoặc số điện thoại");
				} else if (passwordField.getText().toString().trim().isEmpty()) {
					passwordField.setError("Bạn chưa nhập mật khẩu");
				} else {
					register();
				}
			}
		});
	}

	private void register() {
		signUpButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<>();
		// This map only builds the query string of the URL.
		params.put("appId", "com.nornelin.math.four.android");
		String url = AppUtils.appendQueryParams("https://apis.learnapp.example/v1/account/register", params);
		// 1 matches Volley's Request.Method.POST. The form body comes from the getParams override
		// below.
		GzipStringRequest request = new GzipStringRequest(1, url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						ResultInfo resultInfo = new Gson().fromJson(s, ResultInfo.class);
						// Only an answer with a non-empty message counts as success. It is stored
						// as the token and saved before the activity finishes, so LoginActivity
						// finds it in place.
						if (resultInfo != null && resultInfo.getMessage() != null && !resultInfo.getMessage().isEmpty()) {
							Globals.token = resultInfo;
							Globals.saveToken();
							setResult(RESULT_OK);
							finish();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				AppUtils.showVolleyResponseError(volleyError, SignUpActivity.this);
				progressBar.setVisibility(View.GONE);
				signUpButton.setEnabled(true);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when it builds the body, so it reads the fields as they are at
				// send time. All three values are trimmed, the password included: " abc " is sent
				// as "abc".
				Map<String, String> form = new HashMap<>();
				form.put("UserName", userNameField.getText().toString().trim());
				form.put("Password", passwordField.getText().toString().trim());
				form.put("Name", fullNameField.getText().toString().trim());
				// The verified account goes in as the phone or the email it is.
				if (account != null && "sms".equals(type)) {
					form.put("Mobile", account);
				}
				// A Type other than "sms" or "email" adds neither field; the account then only
				// prefilled the user name.
				if (account != null && "email".equals(type)) {
					form.put("Email", account);
				}
				return form;
			}
		};
		// Turned off so a register answer is never taken from Volley's cache.
		request.setShouldCache(false);
		Globals.requestQueue.add(request);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes without setResult, so the caller gets RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
