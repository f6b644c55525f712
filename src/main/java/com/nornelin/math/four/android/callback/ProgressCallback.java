/*
 * Reports progress against a maximum size, then completion or an error.
 */
package com.nornelin.math.four.android.callback;

public interface ProgressCallback {
  public void onProgress(float progress, int maxSize);
  public void onFinished(boolean done);
  public void onError();
}
