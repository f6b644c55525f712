/*
 * Shows and edits the signed-in user's profile, which onCreate copies from Globals.profile into
 * fields and views, and sends changes back along two separate paths. Tapping the avatar row checks
 * the camera permission and the network, then showImageSourceDialog starts a camera or gallery
 * activity. onActivityResult scales the returned image to at most 512 px, encodes it as a Base64
 * PNG and passes it to uploadAvatar, whose UploadTask posts it off the main thread; on success the
 * returned URL is stored in the profile. The save button locks the form and, 1.5 s later, calls
 * saveProfile, which runs validateInput and then queues a Volley JSON POST whose reply replaces
 * Globals.profile. The calendar field is shared state: onCreate and the date picker write it, and
 * validation and saveProfile read it.
 */
package com.nornelin.math.four.android.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.callback.StringArrayCallback;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.custom.VersionChecker;
import com.nornelin.math.four.android.data.SettingsInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the avatar, phone, email and birthday rows and texts registered
 * at the end of onCreate; the save button, gender group and link rows use their own anonymous
 * listeners.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = ProfileActivity.class.getSimpleName();
	/**
	 * Prefix for avatar URLs that come back without a scheme; it is read once when the class
	 * loads.
	 */
	private static final String imageBaseUrl = Globals.getBaseUrl();
	/**
	 * URI of the last picked or captured image, set in onActivityResult.
	 */
	Uri imageUri;
	/**
	 * The last scaled avatar bitmap; after a successful upload the uploadAvatar callback copies it
	 * into Globals.cachedBitmap.
	 */
	Bitmap bitmap;
	private String fullName;
	private String email;
	private String avatarUrl;
	private String phone;
	private String birthday;
	private String address;
	private String imagePath;
	private File imageFile;
	/**
	 * PNG bytes of the scaled bitmap, kept after they are encoded to Base64 for the upload.
	 */
	private byte[] imageBytes;
	private SimpleDateFormat displayDateFormat;
	/**
	 * Same object as this; the date picker listener uses it as the context for the long date
	 * format.
	 */
	private ProfileActivity activity;

	/**
	 * True only when the caller passed the extra GoFrom equal to Login, in any case; then back and
	 * home finish without setting a result, and a successful save finishes with RESULT_OK.
	 */
	private boolean fromLogin;

	private Gson gson = new Gson();

	private ProgressBar progressBar;
	private View maskView;
	private LinearLayout nameRow;
	private LinearLayout phoneRow;
	private LinearLayout dayRow;
	private LinearLayout addressRow;
	private LinearLayout emailRow;
	private LinearLayout termRow;
	private LinearLayout privacyRow;
	private RelativeLayout avatarRow;

	/**
	 * Full name
	 */
	private EditText nameInput;

	/**
	 * Address
	 */
	private EditText addressInput;

	/**
	 * Birthday
	 */
	private TextView birthText;

	/**
	 * Phone number
	 */
	private TextView phoneText;

	/**
	 * Email
	 */
	private TextView emailText;

	/**
	 * Avatar
	 */
	private ImageView avatarImage;

	/**
	 * Gender group
	 */
	private RadioGroup genderGroup;
	private RadioButton maleButton;
	private RadioButton femaleButton;

	/**
	 * Warning text
	 */
	private LinearLayout formLayout;
	private TextView warningText;
	private Button saveButton;
	private ScrollView scrollView;

	/**
	 * Flags
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Built in onCreate as yyyy-MM-dd, next to displayDateFormat's dd-MM-yyyy, so the same instant
	 * renders as, e.g., 2010-03-07 and 07-03-2010.
	 */
	private java.text.SimpleDateFormat isoDateFormat;

	/**
	 * Copied from the profile in onCreate and sent back unchanged in the save body; nothing on
	 * this screen changes it.
	 */
	private boolean emailVerified = false;
	private boolean mobileVerified = false;
	/**
	 * -1 means not chosen, 1 male, 0 female; it is set from the profile and by the radio group,
	 * and -1 makes validation fail.
	 */
	private int gender = -1;
	/**
	 * onClick handles row taps only while this is false; the save response sets it to false.
	 */
	private boolean submitting = false;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell camera
	 * results from gallery results.
	 */
	private final int cameraOption = 1;
	private final int galleryOption = 2;
	public static int defaultRequestCode = 99;
	public static int fallbackRequestCode = 98;

	/**
	 * ISO form of the chosen birthday, set in onCreate and updateBirthdayText; it stays empty
	 * until a valid date is known.
	 */
	private String birthdayIso = "";
	/**
	 * file: URI of the camera's output file on API 24 and above; onSaveInstanceState keeps it
	 * across recreation.
	 */
	String photoUri;
	/**
	 * updateWarning compares the message it builds with this text; a match means nothing is
	 * missing, and the warning is hidden.
	 */
	private final String defaultWarning = "Để bạn có trải nghiệm tốt hơn, xin vui lòng cập nhật thông tin:";
	private String warningMessage = "";

	/**
	 * Photo picking
	 *
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// The name takes the form JPEG_yyyyMMdd_HHmmss_; createTempFile then appends a random part
		// and the .png suffix, and places the file in DCIM/Camera.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File image = File.createTempFile(imageFileName, ".png", new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM), "Camera"));

		// Stored so onActivityResult can reopen the file after the camera returns; each call
		// overwrites it with the newest file.
		photoUri = "file:" + image.getAbsolutePath();
		return image;
	}

	/**
	 * Fits the bitmap inside a square of side maxImageSize, using the smaller of the two ratios so
	 * the aspect is kept. For 2048x1024 and 512 the ratio is min(0.25, 0.5) = 0.25, giving
	 * 512x256. A ratio of 1 or more returns the same bitmap, so images are never enlarged.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float maxImageSize,
									 boolean filter) {
		float ratio = Math.min(
				maxImageSize / bitmap.getWidth(),
				maxImageSize / bitmap.getHeight());
		int width = Math.round(bitmap.getWidth() * ratio);
		int height = Math.round(bitmap.getHeight() * ratio);

		if (ratio < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width,
					height, filter);
		}
		return bitmap;
	}

	/**
	 * Reads the whole stream line by line and appends a newline after each line, so a non-empty
	 * result ends in one. On a read error the trace is printed and the text read so far is
	 * returned; the stream is closed in every case.
	 */
	private String readStream(InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line;
		StringBuilder response = new StringBuilder();
		try {
			while((line = bufferedReader.readLine()) != null) {
				response.append(line);
				response.append('\n');
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response.toString();
	}

	/**
	 * Save the selected date.
	 */
	private void updateBirthdayText() {
		// Writes both forms from the same calendar, so birthdayIso and the shown text stay in
		// step; the picker calls this after every change.
		birthdayIso = isoDateFormat.format(calendar.getTime());
		birthText.setText(displayDateFormat.format(calendar.getTime()));
	}

	/**
	 * Collects every problem, not just the first, into one warning: an empty name, a missing or
	 * out-of-range birthday, and no gender. Returns true only when all checks pass.
	 */
	public boolean validateInput() {
		boolean status = true;
		String warnings = "Chú ý:";

		// Only a fully empty field counts as missing; a name made of spaces passes here, and
		// saveProfile trims it later.
		if (Objects.equals("" + nameInput.getText(), "")) {
			warnings += "\nBạn chưa nhập họ và tên.";
			status = false;
		}

		// With current year Y, only years Y-100 to Y-1 pass, and the date also must not be later
		// than now. A date in year Y fails even when it is earlier than today.
		Calendar today = Calendar.getInstance();
		int year;
		year = calendar.get(Calendar.YEAR);
		// An empty text means no birthday was loaded or picked, even though calendar itself always
		// holds some date.
		if (Objects.equals(birthText.getText().toString().trim(), ""))
		{
			warnings += "\nBạn chưa chọn ngày sinh.";
			status = false;
		}
		else if (year >= today.get(Calendar.YEAR) || year < today.get(Calendar.YEAR) - 100 || calendar.getTimeInMillis() > today.getTimeInMillis()) {
			warnings += "\nNgày sinh chưa đúng.";
			status = false;
		}

		if (gender == -1) {
			warnings += "\nBạn chưa chọn giới tính.";
			status = false;
		}

		// On failure the form is unlocked here, because the save button's handler locked it and
		// saveProfile sends nothing in this case.
		if (!status) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(warnings);
			progressBar.setVisibility(View.INVISIBLE);
			maskView.setVisibility(View.INVISIBLE);
			saveButton.setEnabled(true);
		}
		return status;
	}

	/**
	 * Offers the two sources only when CAMERA is granted, and shows a toast otherwise. The camera
	 * entry starts a capture intent with cameraOption and the gallery entry a pick intent with
	 * galleryOption; both results arrive in onActivityResult.
	 */
	private void showImageSourceDialog() {
		try {
			boolean hasCameraPermission = false;
			PackageManager pm = getPackageManager();
			int hasPerm = pm.checkPermission(Manifest.permission.CAMERA, getPackageName());
			if (hasPerm == PackageManager.PERMISSION_GRANTED) {
				hasCameraPermission = true;
			}

			pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());

			if (hasCameraPermission == true) {
				final CharSequence[] options = { "Chụp hình", "Ảnh của bạn" };
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
				builder.setTitle("Chọn ảnh đại diện");
				builder.setItems(options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (options[item].equals("Chụp hình")) {
							final Intent intent;
							dialog.dismiss();
							// From API 24 a plain file: URI can't be handed to another app, so the
							// output file is shared through the FileProvider authority, and its
							// path is kept in photoUri for onActivityResult.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

								Intent intentPhoto = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

								// resolveActivity is null when no app can take the capture intent;
								// then nothing starts and the dialog just closes.
								if (intentPhoto.resolveActivity(getPackageManager()) != null) {
									try {
										// Create the File where the photo should go
										File photoFile = null;

										photoFile = createImageFile();

										if (photoFile != null) {
											Uri photoURI = null;
											photoURI = FileProvider.getUriForFile(ProfileActivity.this, "com.nornelin.math.four.android.provider", createImageFile());

											intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
											startActivityForResult(intentPhoto, cameraOption);

										}
									} catch (IOException ex) {
										// The photo file could not be made (e.g. no storage), so the
										// camera cannot start: the user is told.
										new ToastHelper(ProfileActivity.this).show("Xảy ra lỗi, vui lòng thử lại.");
									}

								}

							} else {
								// Below API 24 no output file is given, so the camera returns only
								// a small bitmap in the "data" extra, which onActivityResult
								// reads.
								intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, cameraOption);
							}

						} else if (options[item].equals("Ảnh của bạn")) {
							dialog.dismiss();
							// The pick targets external media images; the chosen item's content
							// URI comes back as the result's data.
							final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, galleryOption);
						}
					}
				});
				builder.show();
			} else {
				Toast.makeText(this, "Chưa cấp quyền Camera", Toast.LENGTH_SHORT).show();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for gallery picks. The path only feeds imageFile; the upload itself uses the decoded
	 * bitmap.
	 */
	public String getPathFromUri(Uri uri) {

		Cursor cursor;
		int column_index;
		String[] proj = {MediaStore.Images.Media.DATA};

		// Only the first row's DATA column is read. No URI, cursor, DATA column or row gives null,
		// as not every provider has a file path.
		cursor = uri == null ? null : managedQuery(uri, proj, null, null, null);
		if (cursor == null) return null;
		column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

		if (column_index < 0 || !cursor.moveToFirst()) return null;

		return cursor.getString(column_index);
	}

	public void showKeyboard(EditText view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it, and the view should already have
		// focus, as onClick requests before calling this.
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Posts the Base64 PNG and the session token as a form-encoded body on the thread pool, so the
	 * upload can run alongside other AsyncTasks. The callback runs on the main thread and parses
	 * result[1] as UploadResult. Status 1 stores the new URL in the profile, saves the profile,
	 * caches the bitmap and reloads the avatar; any other status shows the server's message. A
	 * null body or null parse shows nothing.
	 */
	public void uploadAvatar(String encodedImage) {

		// Upload AsyncTask
		UploadTask uploadTask = new UploadTask(new StringArrayCallback() {
			@Override
			public void deliver(String[] result) {
				if(result != null) {
					if (result.length > 1 && result[1] != null) {
						Log.e(TAG, result[1]) ;
						UploadResult uploadResult = new Gson().fromJson(result[1], UploadResult.class);

						ToastHelper toast = new ToastHelper(ProfileActivity.this);
						if(uploadResult != null) {
							if (uploadResult.getStatus() == 1) {
								toast.setBackgroundColor(R.color.web_color);
								toast.show(uploadResult.getMessage());
								// Any URL containing http is used as given; anything else gets
								// imageBaseUrl in front, so /img/a.png becomes imageBaseUrl +
								// /img/a.png.
								avatarUrl = uploadResult.getUrl().contains("http") ? uploadResult.getUrl() : imageBaseUrl + uploadResult.getUrl();
								Globals.profile.setAvatar(avatarUrl);
								Globals.saveProfile();
								Log.e(TAG, avatarUrl + " ::: " + gson.toJson(Globals.profile));
								Globals.cachedBitmap = bitmap;
								loadAvatar();
							} else toast.show(uploadResult.getMessage());
						}
					}
				}
			}
		});
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("base64", encodedImage);

		params.put("token", Globals.token.getMessage());

		String requestUrl = "https://site.example/account/postavatar";
		try {
			// If buildQueryString throws UnsupportedEncodingException, nothing is sent and the
			// error is logged together with the profile name.
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					requestUrl, AppUtils.buildQueryString(params));
		} catch (UnsupportedEncodingException e1) {
			Globals.logError(new Exception("UpLoadAsyncTask : " + e1.toString() + Globals.profile.getName()));
			e1.printStackTrace();
		}
	}

	public void loadAvatar() {
		// Glide caches both the source and the resized image on disk and crops to fill the view;
		// dontAnimate stops a fade on each reload.
		Glide.with(ProfileActivity.this).load(avatarUrl).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().dontAnimate().into(avatarImage);
	}

	/**
	 * Builds the prompt from the fields last loaded or saved, not from the form. It lists a
	 * missing name, a missing or invalid birthday and an unchosen gender, joined by commas with a
	 * final period; name and birthday missing gives the default text + " Họ và tên của bạn, Sinh
	 * nhật của bạn.".
	 */
	public void updateWarning() {
		warningMessage = "Để bạn có trải nghiệm tốt hơn, xin vui lòng cập nhật thông tin:";
		Log.e(TAG, fullName + birthday + gender);
		List<String> warnings = new ArrayList<>();
		// A null name is not listed, since Objects.equals(null, "") is false.
		if(Objects.equals(fullName,"")) warnings.add(" Họ và tên của bạn");
		if(Objects.equals(birthday, "") || !AppUtils.isValidDate(birthday)) warnings.add(" Sinh nhật của bạn");
		if(gender == -1) warnings.add(" Giới tính.");
		for(int i = 0; i<warnings.size(); i++) {
			if (i > 0) warningMessage += ",";
			warningMessage += warnings.get(i);
			if (i == warnings.size() - 1) warningMessage += ".";
		}
		if(Objects.equals(warningMessage, defaultWarning)) warningText.setVisibility(View.GONE);
		else {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(warningMessage);
		}
	}

	/**
	 * Does nothing once the activity is destroyed or when no view has focus, because the window
	 * token comes from the focused view.
	 */
	public void hideKeyboard()
	{
		if (!isDestroyed()) {
			InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = getCurrentFocus();
			if (v != null)
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}



	/**
	 * Acts only on RESULT_OK, so cancelled pickers change nothing. Each handled branch scales the
	 * image to 512 px, encodes it as PNG and Base64, shows it and uploads it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Log.e(TAG, requestCode + " requestCode = " + resultCode);
		// On API 24 and above the photo is read back from the file named by photoUri, which
		// survives recreation through onSaveInstanceState.
		if (requestCode == cameraOption && resultCode == RESULT_OK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				Uri selectedImageUri = Uri.parse(photoUri);

				ByteArrayOutputStream out = null;

				File file = new File(selectedImageUri.getPath());
				// Opening the stream first checks that the file can be read; if that fails the
				// method returns before decoding, uploading or scanning.
				try (InputStream in = new FileInputStream(file)) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					// Resize the bitmap to at most 512 px
					bitmap = scaleBitmap(bitmap, 512, false);
					out = new ByteArrayOutputStream();
					// The quality value 100 has no effect for PNG, which is lossless.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					imageBytes = out.toByteArray();

					uploadAvatar(Base64.encodeToString(imageBytes, Base64.DEFAULT));
					Log.e(TAG, file.getAbsolutePath() + bitmap);
					avatarImage.setImageBitmap(bitmap);
				} catch (IOException e) {
					return;
				}

				// Adds the photo to the media index so gallery apps list it; the completion
				// callback does nothing.
				MediaScannerConnection.scanFile(this, new String[] { selectedImageUri.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {

					}
				});
			}
			else {
				// Below API 24 the image is the small bitmap in the "data" extra; getData may be
				// null for cameras that return only that.
				imageUri = imageReturnedIntent.getData();
				bitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
				// Resize the bitmap to at most 512 px
				bitmap = scaleBitmap(bitmap, 512, false);

				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				// A camera that returns only the thumbnail gives no URI, and then no path is read.
				Cursor cursor = imageUri == null ? null : getContentResolver().query(imageUri, filePathColumn, null, null, null);
				// The path read here only sets imageFile below; without a cursor imagePath keeps
				// its earlier value.
				if (cursor != null) {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					imagePath = cursor.getString(columnIndex);
					cursor.close();
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				imageBytes = out.toByteArray();
				String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				Log.e(TAG, imageBytes.length + "  >>  " + encodedImage);
				avatarImage.setImageBitmap(bitmap);
				// imageFile stays null when no path is known.
				imageFile = imagePath != null ? new File(imagePath) : null;
				uploadAvatar(encodedImage);

			}
		}
		if (requestCode == galleryOption && resultCode == RESULT_OK) {
			// The full image is decoded through the content resolver and then scaled. Any
			// exception, such as a decoding failure, is printed, and nothing is shown or uploaded.
			imageUri = imageReturnedIntent.getData();

			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				// Resize the bitmap to at most 512 px
				bitmap = scaleBitmap(bitmap, 512.0f, false);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				imageBytes = out.toByteArray();
				String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				Log.e(TAG, imageBytes.length + "  >>  " + encodedImage);
				imagePath = getPathFromUri(imageUri);
				imageFile = imagePath != null ? new File(imagePath) : null;
				avatarImage.setImageBitmap(bitmap);
				uploadAvatar(encodedImage);

			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (requestCode == fallbackRequestCode) {

		}
		if (requestCode == defaultRequestCode) {

		}
	}

	/**
	 * Back and the action bar home button behave alike: when opened from login the activity
	 * finishes with no result set, otherwise with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		if (fromLogin) finish();
		else finishWithResult();
	}

	/**
	 * Checks each known view separately. A name tap enables and focuses the input and asks for the
	 * keyboard. An avatar tap requests CAMERA with request code 1 when it is missing, otherwise
	 * opens the source dialog only when online, and hides the keyboard in every case.
	 */
	@Override
	public void onClick(View v) {
		if (!submitting) {
			if(v == nameRow || v == nameInput){
				nameInput.setEnabled(true);
				nameInput.requestFocus();
				showKeyboard(nameInput);
			}
			if (v == phoneRow|| v==phoneText) {
				onPhoneRowClick();
			}

			if (v == emailRow || v == emailText) {
				onEmailRowClick();
			}

			if (v == avatarRow) {
				String[] permissions = new String[]{Manifest.permission.CAMERA };
				if(!Globals.hasPermissions(ProfileActivity.this, permissions)) {
					ActivityCompat.requestPermissions(ProfileActivity.this, permissions, 1);
				} else {

					if (Globals.isNetworkAvailable()) {
						showImageSourceDialog();

					} else {
						new ToastHelper(this).show("Cần có kết nối mạng để đổi ảnh đại diện.");
					}
				}
				hideKeyboard();
			}

			if (v == dayRow || v == birthText) {
				showDatePicker();
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may outlive this activity; the photo's path must come back with it.
		outState.putString("photoUri", photoUri);
	}

	/**
	 * Globals.profile must be set on entry, since its getters are called directly. photoUri is
	 * restored first, so a camera result delivered after recreation can still find its file.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_profile);
		if (bundle != null) photoUri = bundle.getString("photoUri");

		setupActionBar();

		activity = this;

		setTitle(R.string.nav_profile_string);
		Intent callerIntent = getIntent();
		if (callerIntent != null) {
			// fromLogin stays false when there is no intent or no GoFrom extra.
			fromLogin = (callerIntent.hasExtra("GoFrom")
					&& callerIntent.getStringExtra("GoFrom").equalsIgnoreCase("Login"));
		}
		// Get user info
		fullName = Globals.profile.getName();
		email = Globals.profile.getEmail();
		// A null avatar becomes "", so loadAvatar always receives a string.
		avatarUrl = Globals.profile.getAvatar()!= null ?  Globals.profile.getAvatar() : "";
		phone = Globals.profile.getMobile();
		birthday = Globals.profile.getBirthday();
		gender = Globals.profile.getGender();
		address = Globals.profile.getLocation();

		isoDateFormat = new java.text.SimpleDateFormat(
				"yyyy-MM-dd",
				Locale.US);
		displayDateFormat = new java.text.SimpleDateFormat(
				"dd-MM-yyyy",
				Locale.US);

		if(Globals.profile != null) {
			emailVerified = Globals.profile.getEmailVerified();
			mobileVerified = Globals.profile.getMobileVerified();
		}
		// Layout
		formLayout = (LinearLayout) findViewById(R.id.profile_form);
		progressBar = (ProgressBar) findViewById(R.id.profile_progress);
		maskView = findViewById(R.id.profile_mask);
		warningText = (TextView) findViewById(R.id.warnningText);
		// Save button
		saveButton = (Button) findViewById(R.id.save_btn);
		// Disables the button and covers the form with the mask, then calls saveProfile 1.5 s
		// later on the main thread. Every outcome unlocks the form again: validation failure, an
		// empty or non-empty reply, a request error, or no network.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide keyboard if opened
				hideKeyboard();
				// lock field
				saveButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.VISIBLE);
				// Hide warning
				warningText.setVisibility(View.GONE);
				// release focus from the views
				nameInput.clearFocus();
				phoneText.clearFocus();
				addressInput.clearFocus();
				// Save after 1.5 sec
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						saveProfile();
					}
				}, 1500);
			}
		});

		scrollView = (ScrollView) findViewById(R.id.profile_scroll);

		nameRow = (LinearLayout) findViewById(R.id.nameRow);
		emailRow = (LinearLayout) findViewById(R.id.emailRow);
		phoneRow = (LinearLayout) findViewById(R.id.phoneRow);
		dayRow = (LinearLayout) findViewById(R.id.dayRow);
		avatarRow = (RelativeLayout) findViewById(R.id.avatarRow);

		addressRow = (LinearLayout) findViewById(R.id.addressRow);

		nameInput = (EditText) findViewById(R.id.your_profile_name);
		emailText = (TextView) findViewById(R.id.your_profile_email);
		phoneText = (TextView) findViewById(R.id.your_profile_phone);
		birthText = (TextView) findViewById(R.id.your_profile_birth);
		addressInput = (EditText) findViewById(R.id.your_profile_address);


		avatarImage = (ImageView) findViewById(R.id.your_profile_avatar);
		genderGroup = (RadioGroup) findViewById(R.id.radioGroup_gender);

		maleButton = (RadioButton) findViewById(R.id.radioButton_male);
		femaleButton = (RadioButton) findViewById(R.id.radioButton_female);

		// A click listener, even an empty one, makes the mask consume taps, so the form behind it
		// can't be used while a save runs.
		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		termRow = (LinearLayout) findViewById(R.id.termRow);
		privacyRow = (LinearLayout) findViewById(R.id.privacyRow);

		termRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.openUrl("https://site.example/support/terms");
			}
		});
		privacyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.openUrl("https://site.example/support/privacy");
			}
		});

		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Runs on the profile values copied above, before any form edits.
		updateWarning();

		// Any other gender value leaves both buttons unchecked. The group listener is attached
		// later, so these calls don't trigger it.
		if (gender == 1) {
			maleButton.setChecked(true);
		}
		if (gender == 0) {
			femaleButton.setChecked(true);
		}

		// On focus, waits 150 ms and then animates the scroll view over 750 ms to the bottom of
		// its last child.
		phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Scroll to the bottom of the scrollview
					new Handler().postDelayed(new Runnable() {
						public void run() {
							ObjectAnimator.ofInt(scrollView, "scrollY",  scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()).setDuration(750).start();
						}
					}, 150);
				}
			}
		});

		addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){

					new Handler().postDelayed(new Runnable() {
						public void run() {
							ObjectAnimator.ofInt(scrollView, "scrollY",  scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()).setDuration(750).start();
						}
					}, 150);

				}
			}
		});
		// Ids other than the two buttons leave gender unchanged.
		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// find which radio button is selected
				if (checkedId == R.id.radioButton_male) {
					gender = 1;
				}
				if (checkedId == R.id.radioButton_female) {
					gender = 0;
				}
			}

		});

		nameInput.setText(fullName);
		phoneText.setText(phone);
		emailText.setText(email);
		addressInput.setText(address);

		// Only a valid stored birthday sets calendar and the birthday text; otherwise calendar
		// stays at the current time.
		if (birthday!= null && AppUtils.isValidDate(birthday)) {
			calendar.setTimeInMillis(AppUtils.parseDateMillis(birthday));
			Date birthDate = new Date(AppUtils.parseDateMillis(birthday));
			this.birthdayIso = isoDateFormat.format(birthDate);
			this.birthText.setText(displayDateFormat.format(birthDate));
		}

		loadAvatar();
		// Registered after all fields are filled.
		avatarRow.setOnClickListener(this);
		phoneRow.setOnClickListener(this);
		dayRow.setOnClickListener(this);
		emailRow.setOnClickListener(this);
		emailText.setOnClickListener(this);
		phoneText.setOnClickListener(this);
		birthText.setOnClickListener(this);
	}

	/**
	 * Shape of the avatar upload reply; uploadAvatar treats Status 1 as success, and Url may be
	 * absolute or relative.
	 */
	public class UploadResult {
		// Gson reads these fields from the JSON keys "Status", "Message" and "Url"
		@SerializedName("Status")
		public int Status;
		@SerializedName("Message")
		public String Message;
		@SerializedName("Url")
		public String Url;

		public int getStatus() {
			return Status;
		}

		public String getMessage() {
			return Message;
		}

		public String getUrl() {
			return Url;
		}
	}

	// Handle the action bar home button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (fromLogin) finish();
				else finishWithResult();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends params[1] as a UTF-8 POST body to params[0] over HTTPS, asking for gzip, and returns
	 * the pair {url, body}. Failures are logged rather than thrown and leave the body null, so the
	 * listener always gets a two-element array on the main thread.
	 */
	private class UploadTask extends AsyncTask<String, Void, String[]> {
		private StringArrayCallback listener = null;

		public UploadTask(StringArrayCallback listener){
			this.listener = listener;
		}

		@Override
		protected String[] doInBackground(String... params) {
			VersionChecker versionChecker = new VersionChecker();
			String requestUrl = params[0];
			String requestBody = params[1];

			String response = null;

			HttpsURLConnection urlConnection = null;
			try {
				URL url = new URL(requestUrl);
				// A non-HTTPS URL makes this cast throw ClassCastException, which the last catch
				// logs.
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");

				if (requestBody != null ) {
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					// Chunk length 0 uses the default chunk size, so the body streams without a
					// Content-Length header.
					urlConnection.setChunkedStreamingMode(0);

					OutputStream out = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
					writer.write(requestBody);
					writer.flush();
					writer.close();
					out.close();
				}

				BufferedInputStream inputStream;
				// Decompresses only when the server marks the reply as gzip; either stream is then
				// read the same way.
				if("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())){
					inputStream = new BufferedInputStream(new GZIPInputStream(urlConnection.getInputStream()));
				} else {
					inputStream = new BufferedInputStream(urlConnection.getInputStream());
				}

				response = readStream(inputStream);
				// Logs only the last path segment of the URL together with the reply.
				Log.e(TAG, "url = " + url.toString().substring(url.toString().lastIndexOf("/")+1) + " ;response = " + response);
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException: " + e.getMessage());
			} catch (ProtocolException e) {
				Log.e(TAG, "ProtocolException: " + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, urlConnection + " Exception: " + e.getMessage());
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// Returned after failures too, with response still null.
			return new String[] { requestUrl, response };
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			listener.deliver(result);
		}
	}

	/**
	 * onclick events
	 *
	 *
	 */
	public void onPhoneRowClick() {
	}

	public void onEmailRowClick() {

	}

	/**
	 * Birthday picker
	 */
	public void showDatePicker() {

		// Opens a dialog whose picker starts at the current calendar date and is bounded from 100
		// years ago to 8 years ago, on today's day and month. Each change writes straight into
		// calendar and the birthday text, so a date scrolled to is kept even if the dialog is
		// closed without pressing Choose.
		final Dialog dialog = new Dialog(ProfileActivity.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.my_date_picker);

		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.solarDatePicker);
		final TextView datePickerDateName = (TextView) dialog.findViewById(R.id.solarDateNameText);

		Button chooseButton = (Button) dialog.findViewById(R.id.chooseButton);

		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Sets again the values the change listener has already stored, then refreshes
				// both birthday forms.
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				updateBirthdayText();
				long time = calendar.getTime().getTime();
				Log.e(TAG,"time: "+ time);

			}
		});


		// Read before init, because the listener below changes calendar.
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int month = calendar.get(Calendar.MONTH);
		final int year = calendar.get(Calendar.YEAR);

		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				calendar.set(year, month, day);
				datePickerDateName.setText(DateFormat.getLongDateFormat(activity).format(calendar.getTime()));
				Log.e("format","vi");

				if (!"vi".equalsIgnoreCase("ko") && !"vi".equalsIgnoreCase("ja") && !"vi".equalsIgnoreCase("zh")) {
					"vi".equalsIgnoreCase("en");
				}

				updateBirthdayText();
			}
		});
		datePicker.updateDate(year, month, day);


		// With today D/M/Y the allowed range runs from D/M/(Y-100) to D/M/(Y-8). The upper bound
		// is stricter than validateInput, which rejects only this year or later.
		Calendar c = Calendar.getInstance();
		int yearC = c.get(Calendar.YEAR);
		int monthC = c.get(Calendar.MONTH);
		int dayC = c.get(Calendar.DAY_OF_MONTH);
		c.set(yearC - 8, monthC, dayC);
		datePicker.updateDate(year, month, day);
		datePicker.setMaxDate(c.getTimeInMillis());
		c.set(yearC - 100, monthC, dayC);
		datePicker.setMinDate(c.getTimeInMillis());
		dialog.setCancelable(true);
		dialog.show();
	}


	/**
	 * Final return
	 */
	public void finishWithResult() {
		// The empty intent carries no data; the caller only sees RESULT_OK.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	/**
	 * Runs validateInput first; on success it trims the form values into the fields. Online, it
	 * posts them as JSON to the profile endpoint, with the token and app id in the query string. A
	 * non-empty reply replaces Globals.profile, keeps the old course id and is saved; offline, it
	 * only unlocks the form.
	 */
	public void saveProfile() {

		if (!this.validateInput()) {
			warningText.setVisibility(View.VISIBLE);

		} else {
			fullName = nameInput.getText().toString().trim();
			phone = phoneText.getText().toString().trim();
			address = addressInput.getText().toString().trim();

			if (Globals.isNetworkAvailable()) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tokenId", Globals.token.getMessage());
				params.put("appId", "com.nornelin.math.four.android");
				// The token and app id travel in the query string; the JSON body holds only
				// profile data.
				final String signedUrl = AppUtils.appendQueryParams("https://apis.site.example/v1/account/profile", params);

				// Prepare request body
				final JSONObject jsonBody = new JSONObject();

				try {
					jsonBody.put("Name", fullName);
					jsonBody.put("Email", email);
					jsonBody.put("Mobile", phone);
					jsonBody.put("EmailVerified", emailVerified);
					jsonBody.put("MobileVerified", mobileVerified);
					jsonBody.put("Location", address);
					// Gender goes as a string such as "1"; -1 can't reach here, since validation
					// rejects it.
					jsonBody.put("Gender", "" + gender);
					// Calendar months are zero-based, hence the +1, and nothing is zero-padded:
					// month index 2, day 7 gives YYYY-3-7, unlike isoDateFormat's YYYY-03-07.
					jsonBody.put("Birthday", String.format("%1$s-%2$s-%3$s", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
				} catch (JSONException e) {
					e.printStackTrace();
				}


				// Final json request body
				final String requestBody = jsonBody.toString();
				Log.e(TAG, "requestBody " + requestBody );
				// Create request.
				GzipStringRequest postRequest = new GzipStringRequest(Request.Method.POST, signedUrl, params

						, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e(TAG, response);
						ToastHelper toast = new ToastHelper(ProfileActivity.this, Toast.LENGTH_SHORT);
						// An empty response counts as a failure. A non-empty one replaces
						// Globals.profile entirely.
						if (response != null && !response.isEmpty()) {
							// The course id is taken from the old object and copied onto the new
							// one, so the replacement keeps it.
							int courseId = Globals.profile.getCourseId();
							// Update user info
							Globals.profile = gson.fromJson(response, SettingsInfo.class);
							// Get changed profile
							birthday = Globals.profile.getBirthday();
							fullName = Globals.profile.getName();
							address = Globals.profile.getLocation();
							// Persist user info
							Globals.profile.setCourseId(courseId);
							Globals.saveProfile();
							// From login, a successful save closes the screen with RESULT_OK;
							// otherwise the warning is rebuilt from the new profile values.
							if(fromLogin) finishWithResult();
							else updateWarning();
							toast.setBackgroundColor(R.color.web_color);
							toast.show("Cập nhật thành công");
						} else {
							toast.show("Lỗi khi cập nhật: ");
							Globals.logError(new Exception(signedUrl + " return: " + response));
						}

						// Restore View
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.INVISIBLE);
								maskView.setVisibility(View.INVISIBLE);
								formLayout.setVisibility(View.VISIBLE);
								saveButton.setEnabled(true);
							}
						}, 1000);
						submitting = false;

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppUtils.showVolleyResponseError(error, ProfileActivity.this);
						Globals.logError(new Exception(signedUrl + " error: " + gson.toJson(error)));

						// Restore View
						progressBar.setVisibility(View.INVISIBLE);
						maskView.setVisibility(View.INVISIBLE);
						formLayout.setVisibility(View.VISIBLE);
						saveButton.setEnabled(true);
					}
				}) {
					// Returns no form params; the body comes only from getBody below, and the
					// token is already in the URL.
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> headers = new HashMap<String, String>();
						return headers;
					}

					@Override
					public String getBodyContentType()
					{
						return "application/json; charset=utf-8";
					}

					@Override
					public byte[] getBody() {
						try {
							// Encodes the JSON string prepared above as UTF-8; getBodyContentType
							// declares the same charset.
							return requestBody == null ? null : requestBody.getBytes("utf-8");
						} catch (UnsupportedEncodingException uee) {
							VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
							return null;
						}
					}
				};

				// Caching is off so each save reaches the server.
				postRequest.setShouldCache(false);

				Globals.requestQueue.add(postRequest);
			} else {
				new ToastHelper(this).show("Cần có kết nối mạng để cập nhật.");
				progressBar.setVisibility(View.INVISIBLE);
				maskView.setVisibility(View.INVISIBLE);
				formLayout.setVisibility(View.VISIBLE);
				saveButton.setEnabled(true);
			}
		}
	}

	/**
	 * Any exception, such as a null action bar, is logged so onCreate can continue without the up
	 * button.
	 */
	public void setupActionBar() {
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setElevation(0.0F);
		} catch (Exception e) {
			Log.e(TAG + "Exception", e.toString());
		}
	}
}
