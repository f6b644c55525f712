/*
 * Counts resume, pause, start and stop events in static counters that every instance shares, and
 * keeps the set of activities that have started but not yet stopped. Create, save-state and
 * destroy events are ignored.
 */
package com.nornelin.math.four.android.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

//分析Activity生命周期
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private Set<Activity> mVisibleActivities = new HashSet<Activity>();

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        mVisibleActivities.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mVisibleActivities.remove(activity);
        ++stopped;
    }

    /**
     * Returns null when no activity is between start and stop. Otherwise it returns one member of
     * the set, and since a HashSet keeps no order, either of two visible activities may come back.
     */
    public Activity getCurrentActivity() {
        if (mVisibleActivities.isEmpty()) {
            return null;
        } else {
            return mVisibleActivities.iterator().next();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
