package com.nornelin.math.four.android.callback;

/**
 * Interface for callback
 */
public interface TaskCallback {
  /**
   * Invoked once per tick; the callback carries no data.
   */
  public void onTick();
}
