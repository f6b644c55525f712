// Stand-in for the Facebook SDK's Profile (not served): the logged-in user's public profile and the
// current one. Changing the current profile tells every tracking ProfileTracker.
package com.facebook;

import java.util.ArrayList;

public final class Profile {
    private static Profile currentProfile;
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Trackers are called at once on the calling thread, whenever the reference changes, where the
     * SDK posts a local broadcast that each tracker receives.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        if (oldProfile != profile) {
            for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.TRACKERS)) {
                tracker.onCurrentProfileChanged(oldProfile, profile);
            }
        }
    }
}
