/*
 * Shared static helpers for a learning app: they wrap lesson HTML for WebViews, load images
 * through Glide, play feedback and lesson audio, download media into the app's files directory,
 * save and read small text files, turn Volley error bodies into dialogs or toasts, and read two
 * date formats. Content addresses pass through resolveUrl or fixImageLinks and fixLinks, which
 * prefer a local copy under the files directory's "unzipped" folder and otherwise point the media
 * host at Globals.baseUrl. The static mediaPlayer and audioLoader are shared between calls:
 * playAudio cancels the previous loader before it starts a new one, and stopAudio halts both. Many
 * helpers read Globals.instance instead of the Context they are given, so Globals.instance must be
 * set before they run.
 */
package com.nornelin.math.four.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nornelin.math.four.android.callback.StringArrayCallback;
import com.nornelin.math.four.android.callback.StreamCallback;
import com.nornelin.math.four.android.custom.AudioLoader;
import com.nornelin.math.four.android.custom.VideoDownloadTask;
import com.nornelin.math.four.android.custom.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Created lazily by playFeedbackSound or playAudio and reused by both, so starting either
     * sound resets whatever the other was playing; stopAudio stops it but nothing here releases
     * it.
     */
    public static MediaPlayer mediaPlayer;
    private static String logTag = "Helpers";
    private static File externalDir = Environment.getExternalStorageDirectory();
    private static String appDataPath = "/Android/data/com.nornelin.math.four.android/files";

    /**
     * Drawable ids that randomSmileImage picks from uniformly; randomCryImage does the same with
     * cryImages.
     */
    public static final int[] smileImages = {R.drawable.smile1, R.drawable.smile2, R.drawable.smile3, R.drawable.smile4, R.drawable.smile5};
    public static final int[] cryImages = {R.drawable.cry1, R.drawable.cry2, R.drawable.cry3, R.drawable.cry4};

    /**
     * Mixed Vietnamese and English phrases; randomPraise and randomEncouragement each return one
     * entry of their array, chosen uniformly.
     */
    public static final String[] praiseTexts = {"Chính xác", "Chúc mừng", "Well done", "Awesome", "Congratulation", "Quá đỉnh", "Excellent", "Chuẩn không cần chỉnh"};
    public static final String[] encouragementTexts = {"Không chính xác", "Sai rồi", "Buồn quá", "Cần cố gắng thêm"};

    /**
     * Holds the loader from the most recent playAudio call, so that a later call or stopAudio can
     * cancel it.
     */
    private static AudioLoader audioLoader;

    public static final int[] keyCodes = {
            13
    };

    /**
     * Saturation 0 drops all colour, so a view or drawable given this filter is drawn in shades of
     * gray.
     */
    public static ColorMatrixColorFilter createGrayscaleFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);//0 Means grayscale
        return  new ColorMatrixColorFilter(matrix);
    }

    /**
     * The stylesheets and scripts are named by relative paths, so they resolve against whatever
     * base URL the caller loads this page with. The margin argument becomes the CSS class of the
     * wrapping div, and the content is first passed through fixImageLinks so that local or server
     * addresses are filled in.
     */
    public static String wrapHtml(String content, String margin) {
        return "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>" +
                "<link rel=\"stylesheet\" href=\"myCss.css\" />" +
                "<link rel=\"stylesheet\" href=\"theme.css\" />" +
                "<link rel=\"stylesheet\" href=\"bootstrap.min.css\" /></head>" +
                "<body><div class=\"" + margin + "\">" +
                fixImageLinks(content) +
                "</div><script src=\"scripts/soundmanager2.min.js\" type=\"text/javascript\"></script>" +
                "<script src=\"scripts/inlineplayer.js\" type=\"text/javascript\"></script>" +
                "<script src=\"scripts/english.js\" type=\"text/javascript\"></script>" +
                "</body></html>";
    }

    /**
     * Null values are skipped without advancing i, so the first non-null entry gets '?' and the
     * rest get '&'. For example, {a:"1", b:null, c:"x y"} gives base?a=1&c=x+y, because URLEncoder
     * writes a space as '+'. Parameter order follows the map's iteration order.
     */
    public static String appendQueryParams(String baseUrl, Map<String, String> queryParams) {
        StringBuilder sbParams = new StringBuilder(baseUrl);
        int i = 1;
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            if (param.getValue() != null) {
                try {
                    String encodedName = URLEncoder.encode(param.getKey(), "UTF-8");
                    String encodedValue = URLEncoder.encode(param.getValue(), "UTF-8");
                    // The first parameter starts with '?' and others start with '&'
                    sbParams.append((i == 1 ? "?" + encodedName + "=" + encodedValue : "&" + encodedName + "=" + encodedValue));
                    Log.e("encodeUrl ", encodedName + " ::: " + encodedValue);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }

        return sbParams.toString();
    }

    /**
     * Gives a query string without a leading '?'. The '&' separator is appended before the null
     * check, so an entry with a null key or value still adds its separator but no pair: {a:"1",
     * b:null, c:"3"} can come out as a=1&&c=3, depending on the HashMap's order.
     */
    public static String buildQueryString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                query.append("&");
            }
            if(entry.getValue() != null && entry.getKey()!= null) {
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return query.toString();
    }

    public static void loadStickerImage(final Activity activity, ImageView imageView, int type) {
        // Glide will not start a load for a destroyed activity, so the method returns quietly in
        // that case and when there is no view.
        if(activity == null || activity.isDestroyed()){
            return;
        }
        if(imageView == null){
            return;
        }

        Random random = new Random();
        // nextInt(2) gives 0 or 1, so postfix is 1 or 2; type 3 loads images/stick-3-1.png or
        // images/stick-3-2.png from the assets.
        int postfix = random.nextInt(2) + 1;
        Uri uri = Uri.parse("file:///android_asset/images/stick-" + type + "-" + postfix + ".png");
        System.out.println(uri);
        Glide.with(activity)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(imageView);
    }

    public static void loadImage(final Activity activity, ImageView imageView, String url) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (imageView == null) {
            return;
        }
        // resolveUrl returns the local file path when a copy exists under unzipped; otherwise it
        // returns the address with its host rewritten.
        url = resolveUrl(url);
        boolean isExternalUrl = url.contains("http");
        // dontAnimate comes after animate in this Glide builder and replaces it, so the image
        // appears without the fade-in.
        Glide.with(activity)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .fitCenter()
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Same load as loadImage, but the placeholder drawable is shown until the image arrives.
     */
    public static void loadImageWithPlaceholder(final Activity activity, ImageView imageView, String url, int placeHolder) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (imageView == null) {
            return;
        }
        url = resolveUrl(url);
        boolean isExternalUrl = url != null && url.contains("http");
        Glide.with(activity)
                .load(url)
                .placeholder(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .fitCenter()
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Loads like loadImageWithPlaceholder. When the load fails, the view gets fixed 4:3
     * LinearLayout params (width 400 gives 400 by 300), so the caller's view must sit inside a
     * LinearLayout.
     */
    public static void loadImageResized(final Activity activity, ImageView imageView, String url, int placeHolder, int width) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (imageView == null) {
            return;
        }
        url = resolveUrl(url);
        boolean isExternalUrl = url.contains("http");
        Glide.with(activity)
                .load(url)
                .placeholder(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .fitCenter()
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                        // The size change is posted to the UI thread, because only that thread may
                        // change view layout.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width * 3 / 4);
                                imageView.setLayoutParams(params);
                            }
                        });

                        // Returning false leaves failure handling to Glide after the resize.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * The asset descriptor is opened before the try block, so a missing sound file throws
     * IOException to the caller, while a setup or playback failure is only printed.
     * AssetManager.openFd works only on assets stored uncompressed in the APK.
     */
    public static void playFeedbackSound(Activity activity, boolean isRightAnswer) throws IOException {
        AssetManager am = activity.getAssets();
        String fileName = isRightAnswer ? "sounds/right.mp3" : "sounds/wrong.mp3";
        AssetFileDescriptor afd = am.openFd(fileName);

        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        try {
            // reset returns the shared player to the idle state, which stops any lesson audio that
            // playAudio started.
            mediaPlayer.reset();
            // reset keeps listeners, so those an earlier playAudio attached are dropped here.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // prepare is synchronous, so the short asset is ready when start runs.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (IOException | IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            // The player holds its own copy of the descriptor once the source is set.
            afd.close();
        }
    }

    public static void saveTextToFile(Context context, String text, String fileName) {
        // Writes on a background AsyncTask, so a readTextFile call made right after this may not
        // see the new text yet.
        new TextFileWriter().execute(new String[]{text, fileName});
    }

    /**
     * A body with an "Error" field shows either a verification dialog or a toast with "Message",
     * or a Vietnamese fallback when there is no "Message". A body with no "Error" field only gets
     * logged, and a body that is not JSON only logs the exception.
     */
    public static void showVolleyErrorMessage(NetworkResponse networkResponse, Activity activity) {
        if (networkResponse != null && networkResponse.data != null) {
            // Decodes the body with the platform default charset, which is UTF-8 on Android.
            String json = new String(networkResponse.data);
            Log.e("toastVolleyMessage", json);

            try {
                JSONObject jObj = new JSONObject(json);
                String message = jObj.has("Message") ? jObj.getString("Message") : "Xảy ra lỗi, vui lòng thử lại.";
                if (jObj.has("Error")) {
                    String code = jObj.getString("Error");
                    // Both verification codes lead to the same dialog, whose positive button opens
                    // the account recovery page through Globals.openUrl.
                    if (code.equals("MobileNotVerified") || code.equals("EmailNotVerified")) {
                        new android.support.v7.app.AlertDialog.Builder(activity).setTitle("Thông báo")
                                .setMessage("Bạn chưa xác minh số điện thoại hoặc email.")
                                .setPositiveButton("XÁC MINH", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Globals.openUrl("https://site.example/account/recovery");
                                    }
                                })
                                .setNegativeButton("BỎ QUA", null)
                                .show();
                    } else {
                        new ToastHelper(activity).show(message);
                    }
                }
            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same flow as showVolleyErrorMessage, starting from the error's networkResponse;
     * an error that carries no response data shows nothing.
     */
    public static void showVolleyResponseError(VolleyError error, Activity activity) {
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null && networkResponse.data != null) {
            String json = new String(networkResponse.data);
            Log.e("toastVolleyMessage", json);

            try {
                JSONObject jObj = new JSONObject(json);
                String message = jObj.has("Message") ? jObj.getString("Message") : "Xảy ra lỗi, vui lòng thử lại.";
                if (jObj.has("Error")) {
                    String code = jObj.getString("Error");
                    if (code.equals("MobileNotVerified") || code.equals("EmailNotVerified")) {
                        new android.support.v7.app.AlertDialog.Builder(activity).setTitle("Thông báo")
                                .setMessage("Bạn chưa xác minh số điện thoại hoặc email.")
                                .setPositiveButton("XÁC MINH", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Globals.openUrl("https://site.example/account/recovery");
                                    }
                                })
                                .setNegativeButton("BỎ QUA", null)
                                .show();
                    } else {
                        new ToastHelper(activity).show(message);
                    }
                }
            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }
    }

    public static void printMessage(String message) {
        System.out.println(message);
    }

    /**
     * Null, empty and the literal text "null" are ignored. A remote address also starts a
     * background copy into unzipped under the original path, so a later call can find it through
     * resolveUrl, while this call still hands the remote url to AudioLoader. Any earlier loader is
     * cancelled before the new one starts.
     */
    public static void playAudio(String path, Context context, final MediaPlayer.OnCompletionListener onCompletionListener, final MediaPlayer.OnErrorListener onErrorListener) {
        String url = path;
        if (url == null || url.isEmpty() || url.equalsIgnoreCase("null")) {
            return;
        }
        url = resolveUrl(url);
        boolean isExternal = url.contains("http");
        if (isExternal) {
            // The file name is the part after the last '/', so "/data/a/b.mp3" gives "b.mp3".
            String filename = path.substring(path.lastIndexOf("/") + 1);
            downloadFile(url, path, filename);
        }

        if (audioLoader != null) {
            audioLoader.cancel(true);
            audioLoader = null;
        }

        audioLoader = new AudioLoader(context, new StreamCallback() {
            @Override
            public void onNoFile() {}

            @Override
            public void onFile(FileInputStream fileInputStream) {

            }
        });


        audioLoader = new AudioLoader(context, new StreamCallback() {
            @Override
            public void onNoFile() {
                // With no file to play, the current sound is stopped as well, so old audio does
                // not go on under the new lesson.
                stopAudio();
                Log.e(logTag + ".MediaPlayer", "Can't play audio file");
            }

            @Override
            public void onFile(FileInputStream fileInputStream) {
                if (fileInputStream != null) {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }

                    try {
                        // reset lets the shared player take a new source whatever state the last
                        // sound left it in.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(fileInputStream.getFD());
                        mediaPlayer.prepare();
                        mediaPlayer.setVolume(1, 1);
                        mediaPlayer.setLooping(false);
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        // The listeners are set after start, and they stay on the player until
                        // playFeedbackSound clears them.
                        mediaPlayer.setOnCompletionListener(onCompletionListener);
                        mediaPlayer.setOnErrorListener(onErrorListener);
                    } catch (IOException | IllegalStateException ex) {
                        ex.printStackTrace();
                        // The caller hears of the failure as of any playback error.
                        if (onErrorListener != null) {
                            onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        }
                    } finally {
                        // The stream is closed only after prepare and start have run on its
                        // descriptor, and also when they fail.
                        try {
                            fileInputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    Log.e(logTag + ".MediaPlayer", "fileDescriptor is not valid");
                }
            }
        });
        audioLoader.execute(new String[]{url});
    }

    public static void downloadFile(String url, String relativePath, String filename) {
        // Works under the application's files directory, whatever context the caller holds.
        Context context = Globals.instance.getApplicationContext();
        String path = context.getFilesDir().toString();
        File unzippedDir = new File(path + "/unzipped");
        File appDataDir = new File(path + "/unzipped" + relativePath.substring(0, relativePath.lastIndexOf("/") + 1));
        Log.e(logTag, "DownAnyFile file = " + appDataDir.getAbsolutePath());
        // The check runs before mkdirs, so no directory is created for a path that resolves
        // outside unzipped. For example, relativePath "/data/a/b.mp3" gives appDataDir
        // "<filesDir>/unzipped/data/a/". With no "/" in relativePath, the prefix is empty and the
        // file goes straight into unzipped.
        if (!isInsideDir(unzippedDir, new File(appDataDir, filename))) {
            Log.e(logTag, "DownAnyFile invalid path " + relativePath);
            return;
        }
        if (!appDataDir.exists()) {
            appDataDir.mkdirs();
        }
        File outputFile = new File(appDataDir, filename);
        Log.e(logTag, "DownAnyFile output =" + outputFile.getAbsolutePath());

        // Runs on the thread pool executor, so the download does not wait behind other AsyncTasks
        // on the default serial executor. The callback treats params[0] equal to "done" (in any
        // case) as success; any other value is only logged.
        new VideoDownloadTask(url, filename, appDataDir, new StringArrayCallback() {
            @Override
            public void deliver(final String[] params) {
                Log.e(logTag, "DownAnyFile finish " + params[0]);
                if (!params[0].equalsIgnoreCase("done")) {
                    Log.e(logTag, "Xảy ra lỗi khi tải " + filename + ".\nKiểm tra kết nối mạng và thử lại.");
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison, so "<base>/../x"
     * resolves outside base and fails. The separator is appended so that a sibling such as
     * "<base>X" does not pass as a prefix. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares process names exactly and gives false when the service or the list is missing. On
     * recent Android versions the list holds only this app's own processes.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.processName.equals(processName) ) {
                        return true;
                    }
                }
            }
        }
        return false ;
    }

    /** True for a non-empty run of decimal digits; null gives false. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    public static boolean containsValue(final int[] array, final int v) {
        boolean result = false;

        for(int i : array){
            if(i == v){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * First turns "%20" into spaces so that addresses match file names that contain spaces. For
     * each double-quoted img src, a local copy under unzipped wins, so "/data/a.png" becomes
     * "<filesDir>/unzipped/data/a.png"; otherwise Globals.baseUrl is put in front of the relative
     * address. String.replace rewrites every occurrence of that address in the page, not just the
     * one in this tag. Anchor links are then handled by fixLinks.
     */
    public static String fixImageLinks(String myHTML) {
        if (myHTML != null) {
            myHTML = myHTML.replace("%20", " ");
            String regex = "(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(myHTML);

            // The matcher keeps scanning the original text while the replacements build new
            // strings; the contains check skips an address that an earlier replacement has already
            // rewritten.
            while (m.find()) {
                String url = m.group(1);
                Context context = Globals.instance;
                String path = context.getFilesDir().toString() + "/unzipped" + url;

                File file = new File(Uri.parse(path).getPath());
                if (myHTML.contains("src=\"" + url) || myHTML.contains("href=\"" + url)) {
                    if (file.exists()) {
                        myHTML = myHTML.replace(url, path);
                    } else {
                        // Only the media host gives way to the base URL; an address on any other
                        // host is kept as it is.
                        String relative = url.replace("http://media.example", "").replace("https://media.example", "");
                        if (!relative.startsWith("http")) {
                            path = Globals.baseUrl + relative;
                            myHTML = myHTML.replace(url, path);
                        }
                    }
                }
            }
        }

        return fixLinks(myHTML);
    }

    /**
     * Strips the media host, then puts Globals.baseUrl in front of every "/data/" segment:
     * "/data/a.mp3" becomes baseUrl + "/data/a.mp3", a path without "/data/" stays unchanged, and
     * an address on another host is returned as it is. Null gives an empty string.
     */
    private static String  replaceHost(String src) {
        if (src != null) {
            String relative = src.replaceAll("http://media.example", "");
            relative = relative.replaceAll("https://media.example", "");
            if (!relative.startsWith("http")) {
                return relative.replaceAll("/data/", Globals.baseUrl + "/data/");
            }else{
                return relative;
            }
        }else{
            return "";
        }
    }

    /**
     * The local copy comes first: "/data/a.mp3" becomes "<filesDir>/unzipped/data/a.mp3" when that
     * file exists, and otherwise goes through replaceHost. Null is returned unchanged.
     */
    public static String resolveUrl(String url) {
        if (url != null) {
            String path = Globals.instance.getFilesDir().toString() + "/unzipped" + url;
            File f=new File(Uri.parse(path).getPath());
            if(f.exists()) {
                return path;
            }else{
                return replaceHost(url);
            }
        }else{
            return url;
        }
    }

    /**
     * Uses the same local-first rewrite as fixImageLinks, applied to the href of double-quoted
     * anchor tags, and returns null for null input.
     */
    public static String fixLinks(String myHTML) {
        if (myHTML != null) {
            String regex = "(?i)<a[^>]+?href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(myHTML);

            while (m.find()) {
                String url = m.group(1);
                Context context = Globals.instance;
                String path = context.getFilesDir().toString() + "/unzipped" + url;

                File file = new File(Uri.parse(path).getPath());
                if (myHTML.contains("src=\"" + url) || myHTML.contains("href=\"" + url)) {
                    if (file.exists()) {
                        myHTML = myHTML.replace(url, path);
                    } else {
                        // Only the media host gives way to the base URL; an address on any other
                        // host is kept as it is.
                        String relative = url.replace("http://media.example", "").replace("https://media.example", "");
                        if (!relative.startsWith("http")) {
                            path = Globals.baseUrl + relative;
                            myHTML = myHTML.replace(url, path);
                        }
                    }
                }
            }
        }
        return myHTML;
    }

    /**
     * stop leaves the player stopped but still allocated; the next playback goes through reset.
     * Any exception thrown here, including one from stopping a player that was never started, is
     * only printed.
     */
    public static void stopAudio() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            if (audioLoader != null) {
                audioLoader.cancel(true);
                audioLoader = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same resource is used as placeholder and as error image, so a failed load leaves the
     * fallback showing. The image is only fit-centered; no shape transform is applied here.
     */
    public static void loadCircleImage(final Activity activity, ImageView imageView, String url, int resId) {
        if(activity == null || activity.isDestroyed()){
            return;
        }
        if(imageView == null){
            return;
        }

        url = resolveUrl(url);
        boolean isExternalUrl = url.contains("http");

        Glide.with(activity)
                .load(url)
                .error(resId)
                .placeholder(resId)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .fitCenter()
                .dontAnimate()
                .into(imageView);
    }

    public static void clearData(Context context, String fileName) {
        File internalDir = Globals.instance.getFilesDir();
        File file = new File(internalDir.getPath() + "/" + fileName);
        // delete gives false when the file does not exist or cannot be removed; the result is only
        // logged.
        boolean result = file.delete();
        Log.e(logTag, "clearData: " + result);
    }

    public static int randomSmileImage() {
        Random random = new Random();
        int smileSize = smileImages.length;
        // nextInt(5) gives an index from 0 to 4, which covers every smile drawable.
        int kRandom = random.nextInt(smileSize);

        return smileImages[kRandom];
    }

    /**
     * Returns null when the file does not exist or reading fails. For a local file, available()
     * gives the file size, so the buffer holds the whole text, which is decoded with the default
     * charset.
     */
    public static String readTextFile(Context context, String fileName) {
        String text = null;
        try{
            File internalDir = Globals.instance.getFilesDir();
            File file = new File(internalDir.getPath() + "/" + fileName);
            if(file.exists()) {
                FileInputStream fileStream = new FileInputStream(file);
                byte[] buffer = new byte[fileStream.available()];
                fileStream.read(buffer);
                fileStream.close();
                text = new String(buffer);
            }
        }
        catch(IOException ex){
            Log.e(logTag, "Error in Reading: "+ ex.getLocalizedMessage());
        }
        return text;
    }

    public static int randomCryImage() {
        Random random = new Random();
        int size = cryImages.length;
        int kRandom = random.nextInt(size);

        return cryImages[kRandom];
    }

    /**
     * A raw AsyncTask: execute receives the String[] itself as its varargs array, so the cast in
     * doInBackground holds. FileWriter replaces any existing file of that name.
     */
    private static class TextFileWriter extends AsyncTask {
        protected Void saveText(String... params) {
            String text = params[0];
            String fileName = params[1];
            try
            {
                FileWriter writer = new FileWriter(Globals.instance.getFilesDir().getPath() + "/" + fileName);
                writer.write(text);
                writer.flush();
                writer.close();
            }
            catch(IOException ex){
                Log.e(logTag, "Error in Writing: "+ ex.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveText((String[]) params);
        }
    }

    public static String randomPraise() {
        Random random = new Random();
        int size = praiseTexts.length;
        int kRandom = random.nextInt(size);

        return praiseTexts[kRandom];
    }

    public static String randomEncouragement() {
        Random random = new Random();
        int size = encouragementTexts.length;
        int kRandom = random.nextInt(size);

        return encouragementTexts[kRandom];
    }

    /**
     * Like wrapHtml but with the note stylesheet, a fixed "note" class and no scripts.
     */
    public static String wrapNoteHtml(String content) {
        return "<html>" +
                "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>" +
                "<link rel=\"stylesheet\" href=\"noteCss.css\" />" +
                "</head><body>" +
                "<div class=\"note\">" +
                fixImageLinks(content) +
                "</div></body></html>";
    }
    /**
     * Reads "/Date(millis)/" through parseDateMillis, or yyyy-MM-dd'T'HH:mm:ss in the device's
     * default time zone. The result is true unless now is strictly before that moment, so a date
     * one hour ahead gives false, and a past date or the same millisecond gives true.
     */
    public static boolean isDateExpired(String dateTime) {//yyyy-MM-dd'T'HH:mm:ss
        Calendar current = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        if (dateTime != null && dateTime != "" && dateTime != "null") {
            //"/Date(1562112000000)/"
            if (dateTime.contains("Date")) {
                long dateTimeMillis = parseDateMillis(dateTime);
                day.setTimeInMillis(dateTimeMillis);
            }else{
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                try {
                    Date date = format.parse(dateTime);
                    long time = date.getTime();
                    day.setTimeInMillis(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }

        Log.e("Helpers ", current.getTimeInMillis() + " ?? " + day.getTimeInMillis());
        if (current.before(day)) {
            return false;
        }else{
            return true;
        }

    }

    /**
     * True when the text is one of the two forms parseDateMillis reads: "/Date(millis)/" or a real
     * yyyy-MM-dd'T'HH:mm:ss date (not lenient, so a 13th month fails). Null, "" and "null" are not.
     */
    public static boolean isValidDate(String dateTime) {
        if (dateTime == null || dateTime.isEmpty() || dateTime.equals("null")) {
            return false;
        }
        if (dateTime.contains("Date")) {
            // The regex accepts any text around the brackets and a minus sign: "/Date(-5)/"
            // passes, "/Date()/" does not.
            return dateTime.matches(".*Date\\(-?\\d+\\).*");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            format.parse(dateTime);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * For "/Date(1562112000000)/", the digits between the first '(' and the first ')' give
     * 1562112000000. A missing bracket, or a '(' at index 0, gives the current time instead.
     */
    public static long parseDateMillis(String jsonDate) {
        if (jsonDate != null && jsonDate.contains("Date")) {
            int startIdx = jsonDate.indexOf("(");
            int endIdx = jsonDate.indexOf(")");
            if (startIdx > 0 && endIdx > 0) {
                startIdx += 1;
                long millis = Long.valueOf(jsonDate.substring(startIdx, endIdx));
                return millis;
            }else{
                return System.currentTimeMillis();
            }
        }
        else if (jsonDate != null && jsonDate.length() > 0) {
            // This format is lenient by default, unlike the one in isValidDate, so an out-of-range
            // field rolls over rather than failing; a parse failure falls through to the current
            // time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            try {
                Date date = format.parse(jsonDate);
                long time = date.getTime();
                return time;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return System.currentTimeMillis();
    }

}
