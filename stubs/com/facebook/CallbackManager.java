// Stand-in for com.facebook.CallbackManager (Facebook SDK): the Facebook SDK and its sign-in service
// are not served here. The stand-in LoginManager reports to its callback itself, so no activity
// result is ever meant for this manager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
