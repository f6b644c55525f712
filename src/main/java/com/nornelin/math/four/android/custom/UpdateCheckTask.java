package com.nornelin.math.four.android.custom;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.math.four.android.callback.StringArrayCallback;

/**
 * Posts a form body to a URL in the background and delivers the URL together with the answer's
 * text.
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
    // params[0] is the URL and params[1] the form-encoded body that is posted to it.
    String url = params[0];
    String body = params[1];
    String result = checker.check(url, body, 2);
    // Element 0 echoes the URL and element 1 holds the answer's text, null on failure.
    return new String[] {url, result};
  }
  
  protected void deliverResult(String[] result) {
    // AsyncTask's own onPostExecute does nothing, so the callback delivery is the only effect.
    super.onPostExecute(result);
    callback.deliver(result);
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
