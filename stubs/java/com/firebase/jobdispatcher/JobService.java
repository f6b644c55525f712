// Stand-in for Firebase JobDispatcher's JobService (not served): a plain Service. A job is
// delivered by calling onStartJob(JobParameters) on it (and stopped with onStopJob), as the
// dispatcher would.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Returns null, so nothing can bind, whereas the library's JobService answers with its own
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
