// Stand-in for Firebase JobDispatcher's JobParameters (not served): the job's extras. A test
// delivers a job by calling onStartJob with one (e.g. a lambda returning a Bundle).
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
}
