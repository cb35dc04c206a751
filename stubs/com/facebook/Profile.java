// Stand-in for com.facebook.Profile (Facebook SDK): the Facebook SDK and its sign-in service are not
// served here. Setting the current profile tells every tracking ProfileTracker when it changes.
package com.facebook;

public class Profile {
    private static Profile current;

    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) ProfileTracker.notifyChanged(old, profile);
    }
}
