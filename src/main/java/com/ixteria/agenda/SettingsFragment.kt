/*
 * Shows the preferences from R.xml.preferences and opens a time picker for the day-end setting.
 * While resumed, it listens for preference changes and reapplies fullscreen mode.
 */
package com.ixteria.agenda

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    lateinit var settingsDialog: SettingsDialog

    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String?) {
        // Only the fullscreen key triggers work; the window is updated from the stored value,
        // which defaults to on.
        if (key == stringRes(R.string.fullscreenKey)) {
            enableFullscreen(activity!!.window, activity!!.fullscreenOn())
        }
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        addPreferencesFromResource(R.xml.preferences)

        findPreference(stringRes(R.string.dayEndKey))?.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
            showTimePicker(activity!!, App.dayEnd) { App.dayEnd = it }
            true
        })
    }

    override fun onResume() {
        super.onResume()
        // Registering in onResume and unregistering in onPause keeps callbacks off while the
        // fragment is not in the foreground.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }
}
