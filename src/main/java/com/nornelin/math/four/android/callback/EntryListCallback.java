/*
 * Receives the ContentInfo list that CacheLoadTask parses, delivered on the UI thread.
 */
package com.nornelin.math.four.android.callback;

import com.nornelin.math.four.android.data.ContentInfo;

import java.util.ArrayList;

/**
 * Interface for result delivery
 */

public interface EntryListCallback {
  public void deliver(ArrayList<ContentInfo> result);
}
