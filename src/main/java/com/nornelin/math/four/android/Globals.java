/*
 * Holds app-wide state in static fields and offers helpers over it. onCreate sets instance, which
 * the helpers use for files, cache and system services, and loads the stored profile and token.
 * User data arrives as JSON in loadUserData; getPoints, onSectionsLoaded and
 * updateFlashCardFavourites derive scores, done counts and favourite cards from its rows. Offline
 * media is fetched by a chain: downloadSection starts a download for sections[currentIndex], and
 * on success fetchZipInfo records it in zipInfo, advances currentIndex and calls downloadSection
 * again, until a stop path clears isDownloading. Most state is persisted as JSON text files
 * through AppUtils.
 */
package com.nornelin.math.four.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.disklrucache.DiskLruCache;
import com.nornelin.math.four.android.callback.ActivityTracker;
import com.nornelin.math.four.android.callback.StringArrayCallback;
import com.nornelin.math.four.android.custom.ApiResponse;
import com.nornelin.math.four.android.custom.ZipUtils;
import com.nornelin.math.four.android.data.ItemInfo;
import com.nornelin.math.four.android.data.Lecture;
import com.nornelin.math.four.android.data.ContentInfo;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.UserCourse;
import com.nornelin.math.four.android.data.StatusInfo;
import com.nornelin.math.four.android.data.SettingsInfo;
import com.nornelin.math.four.android.data.Achievement;
import com.nornelin.math.four.android.data.FlagBean;
import com.nornelin.math.four.android.data.ProgressInfo;
import com.nornelin.math.four.android.data.MessageRecord;
import com.nornelin.math.four.android.custom.UpdateCheckTask;
import com.nornelin.math.four.android.custom.FileDownloadTask;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals extends Application {

    /**
     * Set in onCreate. Helpers that dereference it throw a NullPointerException if they run before
     * then.
     */
    public static Globals instance;

    public static Bitmap cachedBitmap;
    static FirebaseAnalytics analytics;
    public static ActivityTracker activityTracker = new ActivityTracker();
    public static RequestQueue requestQueue;
    public static String currentLanguage = "";
    /**
     * Cleared through setDownloading on each path that stops the section download chain in
     * downloadSection and fetchZipInfo.
     */
    public static boolean isDownloading, isReady;

    public static String baseUrl = "https://i.media-host.example";

    /**
     * Entries for sections whose media has been fetched; saved as
     * math_four_zip_info<courseId>.json and read back by loadZipInfo. downloadSection iterates it,
     * so it must be non-null before a download run.
     */
    public static ArrayList<ProgressInfo> zipInfo;
    public static ArrayList<ContentInfo> sections;
    public static ArrayList<ContentInfo> sectionList;
    public static ArrayList<ContentInfo> videoSections;

    /**
     * currentIndex is the position in sections that the download chain is working on.
     * downloadSection reads it, and both downloadSection and fetchZipInfo advance it.
     */
    public static int currentIndex, pendingCount;
    public static ContentInfo currentSection, selectedSection, activeSection;
    public static ArrayList<ItemInfo> cardList;

    /**
     * Filled in onCreate or lazily by isTokenExpired, written by saveToken and cleared by
     * clearUserData.
     */
    public static ResultInfo token;
    public static SettingsInfo profile;
    public static FlagBean courseInfo;
    public static UserCourse userCourseInfo;
    public static ArrayList<Achievement> wallets;
    /**
     * Rows, each with a type such as Point or Favourite, a numeric key and a value. getPoints and
     * updateFlashCardFavourites scan all of them.
     */
    public static ArrayList<StatusInfo> userCourses;
    public static boolean isEnabled;
    public static Lecture currentLecture;

    /**
     * Returns the value of the row whose key equals lectureId and whose type is "Point", ignoring
     * case. If several rows match, the last one wins; no match or no rows gives 0.
     */
    public static int getPoints(int lectureId) {
        int point = 0;
        if (userCourses != null && userCourses.size() > 0) {
            for (StatusInfo row : userCourses) {
                // Every row's getType() must be non-null, or equalsIgnoreCase throws.
                if (row.getKey() == lectureId && row.getType().equalsIgnoreCase("Point")) {
                    point = row.getValue();
                }
            }
        }
        return point;
    }

    /**
     * Opens a DiskLruCache in the app cache directory with app version 1, one value per entry and
     * a limit of 50 * 1024 * 1024 = 52,428,800 bytes. Each call opens a new cache object on the
     * same directory.
     */
    public static DiskLruCache getDiskCache(Context context) throws IOException {
        File diskCacheDir = instance.getCacheDir();
        return DiskLruCache.open(diskCacheDir, 1, 1, 50 * 1024 * 1024L);
    }

    public static void rateApp() {
        String url = "market://details?id=" + "com.nornelin.math.four.android";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Context context = instance.getApplicationContext();
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> otherApps = pm.queryIntentActivities(intent, 0);
        boolean isStarted = false;
        // Only the first matching activity is used; break ends the loop once it has been started.
        for (ResolveInfo otherApp : otherApps) {
            ActivityInfo info = otherApp.activityInfo;
            String packageName = info.applicationInfo.packageName;
            if (!packageName.equals("com.android.vending")) {
                continue;
            }

            ComponentName componentName = new ComponentName(packageName, otherApp.activityInfo.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(componentName);
            context.startActivity(intent);
            isStarted = true;
            break;
        }

        if (!isStarted) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + "com.nornelin.math.four.android")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Only course 13 is handled; any other id does nothing. When sections is non-empty, sectionPos
     * must be a valid index or get throws. The value goes into ready, the same flag
     * downloadSection sets while a section is in progress.
     */
    public static void setSectionLoading(int courseId, int sectionPos, boolean loading) {
        if (courseId == 13) {
            if (sections != null && sections.size() > 0) {
                ContentInfo section = sections.get(sectionPos);
                if (section != null) {
                    sections.get(sectionPos).ready = loading;
                }
            }
        }
    }

    /**
     * Works on the section at currentIndex, not on the one with the given id; the id only names
     * the zip file and the request. A section already in zipInfo or marked ready is skipped by
     * recursing on the next index, and the run ends at the last index. Otherwise the section is
     * marked ready and section.<id>.zip is downloaded. On success fetchZipInfo records the section
     * and continues the chain. context must be an Activity, because fetchZipInfo casts it.
     */
    public static void downloadSection(Context context, int sectionId) {
        final int index = getCurrentIndex();
        ContentInfo section = sections.get(index);
        setActiveSection(section);
        // For sectionId 42, the file is files/zipped/section.42.zip.
        final String fileName = "section." + sectionId + ".zip";
        String path = context.getFilesDir().toString() + "/zipped/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File output = new File(dir, fileName);

        // Example: with 3 sections and section 1 already recorded, index 1 advances to 2 and
        // recurses. If section 2 is also recorded, the run ends because 2 is the last index. Each
        // skip adds one level of recursion.
        if (hasZipInfo(sectionId, zipInfo) || sections.get(index).getReady()) {
            if (index < sections.size() - 1) {
                int next = index + 1;
                setCurrentIndex(next);
                downloadSection(context, sections.get(next).getId());
            } else {
                // Đã hết, hoặc không còn bài nào chưa đã tải
                setDownloading(false);
            }
        } else {
            FileDownloadTask task = new FileDownloadTask(new StringArrayCallback() {
                @Override
                public void deliver(String[] result) {
                    if (result != null) {
                        // Only "done" as the first element records the section and unzips it;
                        // a failure (delivered as "null") ends the download run.
                        if (result[0].equalsIgnoreCase("done")) {
                            // fetchZipInfo only starts its request, so the unzip here is not
                            // ordered after the server reply.
                            fetchZipInfo(context, sectionId, 13, zipInfo);
                            unzipSection(fileName);
                        } else {
                            setDownloading(false);
                        }
                    } else {
                        setDownloading(false);
                    }
                    // Cleared on every outcome. A later run then skips the section only if zipInfo
                    // holds it, so a failed section is tried again.
                    sections.get(index).ready = false;
                }
            }, output, true);
            HashMap<String, String> params = new HashMap<>();
            params.put("courseId", String.valueOf(13));
            params.put("sectionId", String.valueOf(sectionId));
            task.setAppend(true);
            try {
                // Set before the task starts, so a chain that reaches this section again skips it
                // while it is in progress.
                sections.get(index).ready = true;
                // Course 13 is fixed both here and in the fetchZipInfo call above. If building the
                // query string throws, only the stack trace is printed: ready stays set and
                // isDownloading is unchanged.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://learning.example/hoc/offline/GetOfflineMedia", AppUtils.buildQueryString(params));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for the section's offline-media info. On status 1 it appends a ProgressInfo
     * with the reply's timestamp to the given list and saves the list as JSON. For course 13 the
     * list also becomes zipInfo, and the download chain either ends or moves to the next index. A
     * null reply or any other status ends the chain. context must be an Activity because of the
     * cast below.
     */
    public static void fetchZipInfo(Context context, final int sectionId, final int courseId, final ArrayList<ProgressInfo> zipInfo) {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(courseId));
        params.put("sectionId", String.valueOf(sectionId));

        UpdateCheckTask task = new UpdateCheckTask((Activity) context, new StringArrayCallback() {
            @Override
            public void deliver(String[] result) {
                // result must be a non-null array of at least two elements; the second holds the
                // JSON reply.
                if (result[1] != null) {
                    ApiResponse response = new Gson().fromJson(result[1], ApiResponse.class);
                    if (response.getStatus() == 1) {
                        // raw must be at least 19 characters with digits in that range; otherwise
                        // substring or Long.valueOf throws, and nothing here catches it.
                        String raw = response.getDate();
                        // 13-digit millisecond value after a 6-character prefix
                        long timestamp = Long.valueOf(raw.substring(6, 19));
                        ProgressInfo info = new ProgressInfo(sectionId, courseId, timestamp);
                        zipInfo.add(info);
                        // Built before the course-13 branch and saved after it, so the file gets
                        // the list with the new entry for any course.
                        String json = new Gson().toJson(zipInfo);
                        if (courseId == 13) {
                            setZipInfos(zipInfo); // đây là gán giá trị sau khi tải thành công.
                            // Example: with 5 sections, count 2 and 3 entries, neither test holds,
                            // so section 3 is downloaded next. With count 4, the run ends even if
                            // entries are missing.
                            int count = getCurrentIndex();
                            // The run ends when the entry count reaches the section count, or at
                            // the last section when an earlier one is missing. Entries are not
                            // checked for duplicates, so a section recorded twice counts twice.
                            if (zipInfo.size() >= Globals.getSections().size() || count >= Globals.getSections().size() - 1) {
                                // Đã hết, hoặc không còn bài nào chưa đã tải
                                setDownloading(false);
                                Log.e("SettingActivity", Globals.getSections().size() + " --- " + Globals.getZipInfos().size());
                            } else {
                                count++;
                                setCurrentIndex(count);
                                downloadSection(context, Globals.getSections().get(count).getId());
                            }
                        }
                        AppUtils.saveTextToFile(instance, json, "math_four_zip_info" + courseId + ".json");
                    } else {
                        Log.e("SettingActivity", response.getMessage());
                        setDownloading(false);
                    }
                } else {
                    setDownloading(false);
                }
            }
        }, isNetworkAvailable());
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://learning.example/hoc/offline/GetOfflineMediaInfo", AppUtils.buildQueryString(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public static void setCurrentLecture(Lecture currentLecture) {
        Globals.currentLecture = currentLecture;
    }

    public static Lecture getCurrentLecture() {
        return currentLecture;
    }

    public static void setCurrentSection(ContentInfo section) {
        currentSection = section;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Only strings that match Patterns.WEB_URL in full are opened; others are ignored without
     * notice. The new-task flag is required when starting from the application context.
     */
    public static void openUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        if (m.matches()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.getApplicationContext().startActivity(i);
        }
    }

    /**
     * Writes the message to logcat and reports the throwable to Crashlytics as a non-fatal
     * exception.
     */
    public static void logError(Throwable t) {
        Log.e("Globals", "report : " + t.getLocalizedMessage());
        Crashlytics.logException(t);
    }

    /** The device's maker, model and Android version, appended to error reports. */
    public static class DeviceInfo {
        public static String describe() {
            // The result starts with a space and is bracketed, so it can be appended directly
            // after a message.
            return " [" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "]";
        }
    }

    public static void setEnabled(boolean enable) {
        isEnabled = enable;
    }

    public static boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Scans the whole list even after a match. An empty list gives false and a null list throws.
     */
    public static boolean hasZipInfo(int sectionId, ArrayList<ProgressInfo> info) {
        boolean found = false;
        for (int i = 0; i < info.size(); i++) {
            if (info.get(i).getCount() == sectionId) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Returns true without checking below Android 6.0 (M), where permissions are granted at
     * install, and also when context or permissions is null. Otherwise the first permission not
     * granted gives false, and an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean saveNotification(MessageRecord record) {
        Log.e("Globals", ""+record.getMessage());
        if (record != null) {
            Gson gson = new Gson();
            // When Gson yields null for the stored text, a new list is started. The record is
            // appended without a duplicate check, and the whole list is written back.
            ArrayList<MessageRecord> recordList = gson.fromJson(AppUtils.readTextFile(instance, "math_four_notify.json"), new TypeToken<List<MessageRecord>>(){}.getType());
            if (recordList == null) {
                recordList = new ArrayList<MessageRecord>();
            }
            recordList.add(record);
            String json = gson.toJson(recordList);
            AppUtils.saveTextToFile(instance, json,"math_four_notify.json");
            return true;
        }
        return false;
    }

    /**
     * True when any entry's flags JSON has IsSubscription true. Entries with null, "null" or
     * invalid JSON are skipped.
     */
    public static boolean isSubscribed(ArrayList<Lecture> lectures) {
        boolean flag = false;
        if (lectures != null) {
            for (int i = 0; i < lectures.size(); i++) {
                if (lectures.get(i) != null) {
                    String additional = lectures.get(i).getDescription();
                    if (additional != null && !Objects.equals(additional, "null")) {
                        try {
                            JSONObject info = new JSONObject(additional);
                            // has is checked first because getBoolean throws when the key is
                            // missing. A value that is not a boolean also throws JSONException,
                            // and that entry is skipped.
                            if (info.has("IsSubscription") && info.getBoolean("IsSubscription")) {
                                flag = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return flag;
    }

    /** A section's tag: "VIP" when any of its lectures needs a subscription, else "". */
    public static String buildTag(ArrayList<Lecture> lectures) {
        return isSubscribed(lectures) ? "VIP" : "";
    }

    /**
     * Run when the home screen has its sections: each section's done count becomes the number of
     * its lectures with points in the user's rows, and the flash-card favourites are rebuilt.
     */
    public static void onSectionsLoaded() {
        if (sections != null) {
            for (ContentInfo section : sections) {
                int done = 0;
                if (section.getLectures() != null) {
                    for (Lecture lecture : section.getLectures()) {
                        // Example: in a section with lectures 7, 8 and 9, where only 7 and 9 have
                        // Point rows above zero, doneCount becomes 2.
                        if (getPoints(lecture.getId()) > 0) done++;
                    }
                }
                section.doneCount = done;
            }
        }
        updateFlashCardFavourites();
    }

    /**
     * Uses the same flags as the store launch in rateApp, but opens the web link without looking
     * for a store app first.
     */
    public static void openDeveloperPage() {
        Context context = instance.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static ContentInfo getSelectedSection() {
        return selectedSection;
    }

    /**
     * Rebuilds cardList from FlashCard items whose id appears as a favourite. Favourites are
     * rows of type "Favourite" with value above zero, and key and id are compared as decimal
     * strings. sectionList must be non-null whenever a favourite exists. With no favourites the
     * list becomes empty.
     */
    public static void updateFlashCardFavourites() {
        if (userCourses != null) {
            ArrayList<ItemInfo> cardList = new ArrayList<ItemInfo>();
            ArrayList<String> favourites = new ArrayList<String>();
            for (StatusInfo row : userCourses) {
                if (row.getType().equalsIgnoreCase("Favourite") && row.getValue() > 0) {
                    // Example: a row with type Favourite, key 120 and value 1 adds "120", which
                    // matches a FlashCard item whose id is 120.
                    favourites.add("" + row.getKey());
                }
            }
            if (favourites.size() > 0) {
                for (ContentInfo section: sectionList) {
                    for (Lecture lecture : section.getLectures()) {
                        for (ItemInfo item : lecture.getItems()) {
                            if (Objects.equals(item.getType(), "FlashCard") &&
                                    favourites.contains(String.valueOf(item.getId()))) {
                                cardList.add(item);
                                Log.e("Globals", "add item " + item.getId());
                            }
                        }
                    }
                }
            }
            // Replaces cardList even when the new list is empty. When userCourses is null,
            // cardList is left as it was.
            setFlashCards(cardList);
        }
    }

    /**
     * The string "null", in any case, clears the user state: the two objects become null and the
     * two lists are emptied in place, so holders of the old lists see them empty. Any other text
     * must be a JSON object with keys User, Wallets, UserCourses and Course, each read with
     * getString and then parsed by Gson. A missing key throws JSONException partway, so fields
     * assigned before it are updated and the rest keep their old values.
     */
    public static void loadUserData(String json) {
        if (!json.equalsIgnoreCase("null")) {
            try {
                Gson gson = new Gson();
                JSONObject data = new JSONObject(json);
                userCourseInfo = gson.fromJson(data.getString("User"), UserCourse.class);
                wallets = gson.fromJson(data.getString("Wallets"), new TypeToken<List<Achievement>>(){}.getType());
                userCourses = gson.fromJson(data.getString("UserCourses"), new TypeToken<List<StatusInfo>>(){}.getType());
                courseInfo = gson.fromJson(data.getString("Course"), FlagBean.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            userCourseInfo = null;
            if (wallets != null) {
                wallets.clear();
            }
            if (userCourses != null) {
                userCourses.clear();
            }
            courseInfo = null;
        }
    }

    public static void setSectionList(ArrayList<ContentInfo> myList) {
        sectionList = myList;
    }

    public static void setDownloading(boolean isDownloading) {
        Globals.isDownloading = isDownloading;
    }

    /**
     * Reads section_math_four<courseId>.json, for example section_math_four13.json for course 13.
     * A missing file, a parse failure or a null result all give an empty list, so callers never
     * get null.
     */
    public static ArrayList<ContentInfo> loadSections(int courseId) {
        ArrayList<ContentInfo> infoList = null;
        String json = AppUtils.readTextFile(instance, "section_math_four" + courseId + ".json");
        try {
            if (json != null) {
                infoList = new Gson().fromJson(json, new TypeToken<List<ContentInfo>>(){}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (infoList == null) {
            infoList = new ArrayList<ContentInfo>();
        }
        return infoList;
    }

    /**
     * With no profile an empty string is written. onCreate then reads it through Gson as null and
     * leaves profile unset.
     */
    public static void saveProfile() {
        String json = "";
        if (profile != null) {
            Gson gson = new Gson();
            json = gson.toJson(profile);
        }
        AppUtils.saveTextToFile(instance, json, "profile_math_four.json");
    }

    public static void setActiveSection(ContentInfo activeSection) {
        Globals.activeSection = activeSection;
    }

    /**
     * Extracts files/zipped/<fileName> into files/unzipped/ under the same files directory that
     * downloadSection writes into.
     */
    public static void unzipSection(final String fileName) {
        File archive = new File(instance.getFilesDir().toString() + "/zipped/" + fileName);
        File destination = new File(instance.getFilesDir().toString() + "/unzipped/");
        ZipUtils.unzip(archive, destination);
    }

    public static ArrayList<ItemInfo> getFlashCards() {
        return cardList;
    }

    public static void setFlashCards(ArrayList<ItemInfo> flashCards) {
        cardList = flashCards;
    }

    /**
     * Reads the file that fetchZipInfo writes. As with loadSections, a missing or unparsable file
     * gives an empty list instead of null.
     */
    public static ArrayList<ProgressInfo> loadZipInfo(int courseId) {
        ArrayList<ProgressInfo> info = null;
        String json = AppUtils.readTextFile(instance, "math_four_zip_info" + courseId + ".json");
        try {
            if (json != null) {
                info = new Gson().fromJson(json,
                        new TypeToken<List<ProgressInfo>>(){}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) {
            info = new ArrayList<ProgressInfo>();
        }
        return info;
    }

    /**
     * A null token writes an empty string, which isTokenExpired reads back as no token and reports
     * as expired.
     */
    public static void saveToken() {
        Gson gson = new Gson();
        String json = "";
        if (token != null) {
            json = gson.toJson(token);
        }
        AppUtils.saveTextToFile(instance, json, "token_math_four.json");
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setZipInfos(ArrayList<ProgressInfo> info) {
        zipInfo = info;
    }

    public static void setSections(ArrayList<ContentInfo> myList) {
        sections = myList;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) instance.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Loads the token from token_math_four.json on first use. Returns false only when the expiry
     * parses as yyyy-MM-dd'T'HH:mm:ss and is later than now. No token, no expiry or an unparsable
     * expiry all count as expired. No time zone is set on the format, so the expiry is read in
     * the device's default zone.
     */
    public static boolean isTokenExpired() {
        // Only a null token causes a file read. Once a token is in memory, the file is not read
        // again until clearUserData resets it.
        if (token == null) {
            Gson gson = new Gson();
            token = gson.fromJson(AppUtils.readTextFile(instance, "token_math_four.json"), ResultInfo.class);
        }
        // the token value itself is not written to the log
        Log.e("Globals", "TOKEN GET = " + (token != null ? "<present>" : null));
        if (token != null) {
            String raw = token.getExpires();
            Date date;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            if (raw != null) {
                try {
                    date = sdf.parse(raw);
                    System.out.println(date);
                    // An expiry equal to the current millisecond counts as not expired, since only
                    // a strictly earlier time returns true.
                    if (date.getTime() < System.currentTimeMillis()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Resets in-memory user state through loadUserData("null") and deletes the four stored files.
     * It then resets flash cards, the enabled flag, language, token and profile. zipInfo, sections
     * and the notification file are kept.
     */
    public static void clearUserData() {
        loadUserData("null");
        AppUtils.clearData(instance, "math_four_user_courses13.json");
        AppUtils.clearData(instance, "token_math_four.json");
        AppUtils.clearData(instance, "math_four_achieve.json");
        AppUtils.clearData(instance, "profile_math_four.json");
        setFlashCards(new ArrayList<ItemInfo>());
        setEnabled(false);
        currentLanguage = "";
        token = null;
        profile = null;
    }













    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static ContentInfo getCurrentSection() {
        return currentSection;
    }

    public static ContentInfo getActiveSection() {
        return activeSection;
    }

    public static ArrayList<ProgressInfo> getZipInfos() {
        return zipInfo;
    }

    public static ArrayList<ContentInfo> getSections() {
        return sections;
    }

    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public static void setSelectedSection(ContentInfo selectedSection) {
        Globals.selectedSection = selectedSection;
    }

    public static ArrayList<Achievement> getWallets() {
        return wallets;
    }

    public static FlagBean getCourseInfo() {
        return courseInfo;
    }
    public static ArrayList<StatusInfo> getUserCourses() {
        return userCourses;
    }

    public static UserCourse getUserCourseInfo() {
        return userCourseInfo;
    }

    /**
     * Logs the thread that failed and reports the throwable through logError.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        Log.e("Globals", thread.toString());
        logError(e);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the rest of onCreate and the static helpers depend on it.
        instance = this;
        instance.registerActivityLifecycleCallbacks(activityTracker);
        analytics = FirebaseAnalytics.getInstance(instance);
        requestQueue = Volley.newRequestQueue(instance, new HurlStack());

        Log.e("Globals", "onCreate");

        try {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Example: with a maximum of 15, 15 * 2 / 4 = 7 by integer division. A volume
                // below 7 is raised to 7, and a higher one is kept.
                if (volume < (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 4)) {
                    volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 4;
                }
                // Written back even when unchanged. Flag 0 asks for no volume UI. Any failure is
                // only logged, so startup continues.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

            }
        } catch (Exception ex) {
            android.util.Log.e("Globals", "không thể chỉnh âm lượng của máy");
        }

        Gson gson = new Gson();
        SettingsInfo storedProfile = gson.fromJson(AppUtils.readTextFile(this, "profile_math_four.json"), SettingsInfo.class);
        // A stored profile or token replaces the field only when Gson yields a non-null object. An
        // empty or missing file leaves the field as it is.
        if (storedProfile != null) {
            profile = storedProfile;
        }
        ResultInfo storedToken = gson.fromJson(AppUtils.readTextFile(this, "token_math_four.json"), ResultInfo.class);
        if (storedToken != null) {
            token = storedToken;
        }
        AppEventsLogger.activateApp(this);
        Fabric.with(this, new Crashlytics());
        // Every uncaught exception goes to handleUncaughtException, which logs and reports it,
        // and then on to the handler that was default before this call, so the app still stops.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable e) {
                handleUncaughtException(thread, e);
                // The handler that was the default before this one still receives the exception
                // after it has been logged and reported.
                if (previous != null) previous.uncaughtException(thread, e);
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("Globals", "onLowMemory");
        // Shows a long toast and reports a non-fatal RuntimeException each time the system signals
        // low memory.
        Toast.makeText(getApplicationContext(), "Cảnh báo: thiếu bộ nhớ!", Toast.LENGTH_LONG).show();
        Crashlytics.logException(new RuntimeException("Thiếu bộ nhớ"));
    }
}
