/*
 * Delivers either a FileInputStream result or a no-file signal.
 */
package com.nornelin.math.four.android.callback;

import java.io.FileInputStream;

/**
 * Interface for result delivery
 */
public interface StreamCallback {
  public void onNoFile();
  public void onFile(FileInputStream result);
}
