package com.nornelin.math.four.android.custom;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.math.four.android.callback.StringArrayCallback;

/**
 * Runs a version check in the background and delivers the checked version code together with the
 * check result.
 */
public class UpdateCheckTask extends AsyncTask<String, Void, String[]> {
  private String logTag = "CheckUpdateTask : ";
  private boolean silent;
  
  // callback
  private StringArrayCallback callback = null;
  
  // constructors
  public UpdateCheckTask(Activity activity, StringArrayCallback callback, boolean isSilent) {
    this.callback = callback;
    this.silent = isSilent;
  }
  
  protected String[] checkVersion(String... params) {
    VersionChecker checker = new VersionChecker();
    // params[0] is the current version code and params[1] is the base URL used for the check.
    String versionCode = params[0];
    String baseUrl = params[1];
    String result = checker.check(versionCode, baseUrl, 2);
    // Element 0 echoes the input version code and element 1 holds the checker's result.
    return new String[] {versionCode, result};
  }
  
  protected void deliverResult(String[] params) {
    // AsyncTask's own onPostExecute does nothing, so the callback delivery is the only effect.
    super.onPostExecute(params);
    callback.deliver(params);
  }
  
  @Override
  protected void onPreExecute() {
    super.onPreExecute();    
    if (!silent) {
      
    } else {
      
    }
  }

  @Override
  protected String[] doInBackground(String... params) {
    return checkVersion(params);
  }

  @Override
  protected void onPostExecute(String[] result) {
    deliverResult(result);
  }
}
