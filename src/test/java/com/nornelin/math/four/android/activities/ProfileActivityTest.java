/*
 * Exercises ProfileActivity for a signed-in user against StubServer: saving an edited name and
 * birthday, refusing an impossible birthday, and uploading an avatar from a gallery content
 * provider, from a provider without file paths, and from the camera. Before each test, the user
 * signs in through `Screens.login` and `signIn`, and the setup waits for the login screen to
 * finish. After each test, `Globals.requestQueue` is stopped and then the server. Saves and
 * uploads finish on network threads, so results are polled in profile_math_four.json through
 * `Screens.file`.
 */
package com.nornelin.math.four.android.activities;

import static com.nornelin.math.four.android.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest {
    @Before public void signIn() throws Exception {
        StubServer.start();
        // Clearing the token makes this sign-in the only source of the token that the profile
        // requests use.
        Globals.token = null;
        LoginActivity login = login();
        Screens.signIn(login, "hocsinh", "matkhau123");
        // The sign-in reply arrives on a network thread; LoginActivity finishing is the signal
        // that the user is signed in.
        waitUntil(login::isFinishing);
    }

    @After public void stop() {
        Globals.requestQueue.stop();
        StubServer.stop();
    }

    /** ProfileActivity as MainActivity opens it. */
    private ProfileActivity profile() {
        // The "GoFrom" extra set to "Main" opens the screen the way MainActivity does, as the
        // method's comment says.
        return Robolectric.buildActivity(ProfileActivity.class,
                new Intent(Globals.instance, ProfileActivity.class).putExtra("GoFrom", "Main")).setup().get();
    }

    @Test public void anEditedProfileIsPostedAndSaved() throws Exception {
        ProfileActivity profile = profile();
        ((EditText) profile.findViewById(R.id.your_profile_name)).setText("Nguyễn Minh Anh");
        // The day row opens the date dialog, which is then fetched as the latest dialog.
        profile.findViewById(R.id.dayRow).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.solarDatePicker)).updateDate(2013, 2, 5);
        picker.findViewById(R.id.chooseButton).performClick();
        // `DatePicker.updateDate` takes a zero-based month, so the 2 picks the third month. That
        // is why the field shows 03 and the saved value has -03- in its month position.
        assertEquals("05-03-2013", ((TextView) profile.findViewById(R.id.your_profile_birth)).getText().toString());
        profile.findViewById(R.id.save_btn).performClick();
        // The file is written only after the server accepts the post, so the test waits for the
        // new name to appear in it.
        waitUntil(() -> file("profile_math_four.json").contains("Nguyễn Minh Anh"));
        assertTrue(file("profile_math_four.json").contains("\"Birthday\":\"2013-03-05T00:00:00\""));
        // The saved profile keeps course 13.
        assertEquals(13, Globals.profile.getCourseId());
        assertEquals("Cập nhật thành công", toastText());
    }

    @Test public void anImpossibleBirthdayIsRefused() throws Exception {
        // The birthday is set before the screen is built, so the form starts with it and Save
        // sends it unchanged.
        Globals.profile.birthday = "1900-01-01T00:00:00";
        ProfileActivity profile = profile();
        profile.findViewById(R.id.save_btn).performClick();
        TextView warning = (TextView) profile.findViewById(R.id.warnningText);
        waitUntil(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals("Chú ý:\nNgày sinh chưa đúng.", warning.getText().toString());
        // A refused birthday leaves Save enabled and shows no toast; only the warning text
        // changes.
        assertTrue(profile.findViewById(R.id.save_btn).isEnabled());
        assertNull(toastText());
    }

    /** A gallery app's content: the picked image and its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * A relative path, resolved against the tests' working directory. Both providers serve
         * this file, and the camera test copies it as the photo.
         */
        static final File IMAGE = new File("stubs/data/media/13/img/green.png");
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A one-column cursor holding the absolute path under DATA, returned for any URI, so
            // the activity can read a real file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{IMAGE.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same image read-only, for the case where the activity reads the
            // stream instead of the path.
            return ParcelFileDescriptor.open(IMAGE, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Insert, delete and update do nothing; the activity only reads from this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks the gallery's image, as the avatar row's second choice does, from the given provider. */
    private static void pickFromGallery(ProfileActivity profile, String authority) throws InterruptedException {
        // The avatar row opens a list of choices: item 1 is the gallery, as clicked here, and item
        // 0 is the camera, as clicked in the camera test.
        profile.findViewById(R.id.avatarRow).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 1, 1);
        // The gallery is started for result with request code 2, so the test waits for that code.
        Intent pick = nextStarted(profile, 2);
        // The result carries a content URI under the given authority, so Robolectric routes the
        // activity's query and open calls to the provider registered for that authority.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + authority + "/images/1")));
    }

    @Test public void anUploadedAvatarKeepsTheUrlTheServerGives() throws Exception {
        // Registers Gallery under "gallery.example", the authority the pick result below points
        // to.
        Robolectric.setupContentProvider(Gallery.class, "gallery.example");
        // CAMERA is granted before the avatar flow starts, as in the other avatar tests.
        shadowOf(Globals.instance).grantPermissions(Manifest.permission.CAMERA);
        pickFromGallery(profile(), "gallery.example");
        String url = "https://i.media-host.example/data/avatars/u1-1.png";
        // This is the URL StubServer returns for the first upload. The test waits for it in the
        // saved profile, then checks that Globals holds it and has cached a bitmap.
        waitUntil(() -> file("profile_math_four.json").contains(url));
        assertEquals(url, Globals.profile.getAvatar());
        assertNotNull(Globals.cachedBitmap);
    }

    /** A gallery whose images have no file path, as many providers give. */
    public static class PathlessGallery extends Gallery {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a DISPLAY_NAME column and no rows, so the activity finds no DATA path. The
            // inherited `openFile` still serves the image, and the upload has to come from that
            // stream.
            return new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
        }
    }

    @Test public void anImageWithoutAFilePathIsUploadedToo() throws Exception {
        Robolectric.setupContentProvider(PathlessGallery.class, "pathless.example");
        shadowOf(Globals.instance).grantPermissions(Manifest.permission.CAMERA);
        pickFromGallery(profile(), "pathless.example");
        // Only the path part of the URL is matched here; the saved URL's host is checked by the
        // first avatar test.
        waitUntil(() -> file("profile_math_four.json").contains("/data/avatars/u1-1.png"));
    }

    @Test public void aCameraPhotoIsUploadedAfterTheScreenWasRecreatedAndAThumbnailWithoutUriToo() throws Exception {
        shadowOf(Globals.instance).grantPermissions(Manifest.permission.CAMERA);
        // Registers an activity with an ACTION_IMAGE_CAPTURE filter in the default category, so
        // the activity's capture intent resolves to something.
        ComponentName camera = new ComponentName("camera.example", "camera.example.Capture");
        shadowOf(Globals.instance.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Globals.instance.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // DCIM's parent becomes external storage, so DCIM lies on it. The Camera folder is created
        // so a photo file can be made inside it.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath()); // one storage, as on a device
        new File(dcim, "Camera").mkdirs();
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(Globals.instance, ProfileActivity.class).putExtra("GoFrom", "Main")).setup();
        screen.get().findViewById(R.id.avatarRow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The camera is started with request code 1.
        Intent shot = nextStarted(screen.get(), 1);
        // `photoUri` is the file the activity handed to the camera. The gallery image is written
        // there as the photo the camera would leave.
        Files.copy(Gallery.IMAGE.toPath(), new File(Uri.parse(screen.get().photoUri).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        screen.recreate(); // the system let the screen go while the camera was open
        // The result goes to the new instance with an empty Intent, so the upload can only find
        // the photo through the `photoUri` that instance kept across recreation.
        shadowOf(screen.get()).receiveResult(shot, Activity.RESULT_OK, new Intent());
        waitUntil(() -> file("profile_math_four.json").contains("/data/avatars/u1-1.png"));
        // Before N the camera hands back only a thumbnail, with no URI.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M to take the thumbnail branch, and it is restored in `finally` so
        // an exception here cannot leave later tests on the wrong version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            // `onActivityResult` is called directly with request 1 and a 96x72 bitmap under the
            // "data" extra, with no data URI.
            screen.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The second upload's URL ends in u1-2, so this wait only passes once the file has changed
        // again.
        waitUntil(() -> file("profile_math_four.json").contains("/data/avatars/u1-2.png"));
    }
}
