package com.nornelin.math.four.android.callback;

/**
 * Interface for callback
 */
public interface TaskCallback {
  /**
   * Invoked once the speech engine is ready; the callback carries no data.
   */
  public void onReady();
}
