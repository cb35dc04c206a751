// Stand-in for com.facebook.ProfileTracker (Facebook SDK): the Facebook SDK and its sign-in service
// are not served here. A tracker tracks from its creation until stopTracking() and hears every
// change of the current Profile.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<>();

    public ProfileTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        tracking.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : new ArrayList<>(tracking)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
