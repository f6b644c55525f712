package com.nornelin.math.four.android.callback;

/**
 * Interface for result delivery
 */
public interface TextCallback {
  /**
   * Receives the single string result once an operation completes.
   */
  public void deliver(String result);
}
