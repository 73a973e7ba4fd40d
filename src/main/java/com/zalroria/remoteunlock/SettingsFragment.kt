package com.zalroria.remoteunlock

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var authenticator: LocalAuthenticator

    // Tick once a second to re-evaluate canReuse() and enable the
    // 'Lock app now' button only while it returns true.
    private val lockHandler = Handler(Looper.getMainLooper())
    private val updateLockNow = object : Runnable {
        override fun run() {
            // Once detached, requireContext() would throw. Returning here without reposting also
            // ends the tick loop.
            if (!isAdded) return
            val btn = findPreference<Preference>("lock_app_now")
            if (btn != null) btn.isEnabled = LocalAuthenticator.canReuse(requireContext())
            // The runnable reposts itself, so it keeps ticking until onPause removes it. A second
            // post without that removal would run two loops at once.
            lockHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Store these settings in the app's shared prefs file. This name must match the file read
        // just below. Otherwise the check and the preferences would use different files.
        preferenceManager.sharedPreferencesName = "lunar_preferences"
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        // Reset a stored lock delay that isn't one of the offered values.
        val prefs = requireContext().getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)
        // A missing key reads as "0" and passes. This runs before setPreferencesFromResource, so
        // the preference is bound to a value from this set.
        if (prefs.getString("lock_app_delay", "0") !in setOf("0", "300", "900", "3600", "86400")) {
            prefs.edit().putString("lock_app_delay", "0").apply()
        }
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
        authenticator = LocalAuthenticator(requireActivity() as AppCompatActivity) { message ->
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        // Only change the setting after the user authenticates.
        findPreference<SwitchPreferenceCompat>("biometric_enabled")?.setOnPreferenceChangeListener { preference, newValue ->
            authenticator.verify(true) { ok -> if (ok && isAdded) (preference as SwitchPreferenceCompat).isChecked = newValue as Boolean }
            false // verify() first; the switch only changes if authentication succeeds
        }

        // Route the 'Lock app' toggle through the local authenticator so it
        // can only be changed after the user authenticates.
        findPreference<SwitchPreferenceCompat>("lock_app")?.setOnPreferenceChangeListener { preference, newValue ->
            authenticator.verify(true) { ok -> if (ok && isAdded) (preference as SwitchPreferenceCompat).isChecked = newValue as Boolean }
            false // verify() first; the switch only changes if authentication succeeds
        }

        // Lock the app right away: drop the grace period, then let
        // MainActivity handle the LOCK_NOW action and close Settings.
        findPreference<Preference>("lock_app_now")?.setOnPreferenceClickListener {
            // The grace period is dropped before MainActivity starts, so canReuse() is already
            // false when it handles LOCK_NOW.
            LocalAuthenticator.clearGrace(requireContext())
            startActivity(Intent(requireContext(), MainActivity::class.java).setAction("com.zalroria.remoteunlock.LOCK_NOW"))
            // Finishing here keeps Settings from sitting on the back stack above the lock.
            requireActivity().finish()
            true
        }

        // Set or change the local PIN.
        findPreference<Preference>("change_local_pin")?.setOnPreferenceClickListener {
            authenticator.changePin { saved ->
                if (isAdded) { refreshPinPreference(); if (saved) Toast.makeText(requireContext(), R.string.local_pin_saved, Toast.LENGTH_SHORT).show() }
            }
            true
        }
        refreshPinPreference()

        // Apply localized titles and summaries.
        bindLocalizedPreferences()

        // Send the user to the system exact-alarm page; requestExactAlarmAccess()
        // does nothing below Android 12.
        findPreference<Preference>(KEY_NIGHTLY_REFRESH)?.setOnPreferenceClickListener {
            requestExactAlarmAccess()
            true
        }
        refreshAlarmPreference()
    }

    // Disable the list's item animations so preference updates swap
    // instantly instead of fading.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.itemAnimator = null
    }

    override fun onResume() {
        super.onResume()
        // The listener lives only while resumed, so a theme change made while paused is not
        // applied here.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // Posted at once rather than delayed, so the button state is right as soon as the screen
        // resumes.
        lockHandler.post(updateLockNow)
        refreshPinPreference()
        // The user may have granted or revoked exact alarms in system settings while away, so the
        // row is re-synced on every resume.
        refreshAlarmPreference()
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        lockHandler.removeCallbacks(updateLockNow)
        super.onPause()
    }

    override fun onDestroy() {
        // verify() or changePin() callbacks that still arrive are guarded by isAdded.
        authenticator.cancel()
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "force_white_theme" -> {
                if (sharedPreferences.getBoolean("force_white_theme", false)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    // Below Android 9, turning the switch off forces dark mode instead of
                    // following the system.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        }
    }

    private fun bindLocalizedPreferences() {
        val resources = AppPreferences.localizedContext(requireContext()).resources
        findPreference<PreferenceCategory>(KEY_WIDGET)?.title = resources.getString(R.string.settings_widget)
        findPreference<SwitchPreferenceCompat>("widget_solar_date")?.let {
            it.title = resources.getString(R.string.widget_show_solar_date)
            it.summary = resources.getString(R.string.widget_solar_date_summary)
        }
        findPreference<Preference>(KEY_NIGHTLY_REFRESH)?.title = resources.getString(R.string.widget_nightly_refresh)
    }

    fun refreshPinPreference() {
        // Only pin-based authentication has a separate local PIN to manage.
        findPreference<Preference>("change_local_pin")?.apply {
            isVisible = authenticator.usesPinFallback()
            setTitle(if (authenticator.hasPin()) R.string.change_local_pin else R.string.set_pin)
        }
    }

    /**
     * Sync the nightly refresh row with whether Android lets us schedule
     * an exact alarm. The row is only enabled on SDK 31+ while the
     * permission is missing, so tapping it can open the grant screen.
     */
    private fun refreshAlarmPreference() {
        val pref = findPreference<Preference>(KEY_NIGHTLY_REFRESH) ?: return
        val localized = AppPreferences.localizedContext(requireContext()).resources
        // Below Android 12 this is always true, so the alarm service is never queried there.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        val summary = localized.getString(
            if (canExact) R.string.widget_refresh_summary else R.string.widget_alarm_permission_summary
        )
        // Values are compared first so an unchanged summary or state does not refresh the row on
        // every resume.
        if (pref.summary != summary) pref.summary = summary
        val shouldBeEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !canExact
        // Once access is granted, or below Android 12, the row stays disabled and its click does
        // nothing.
        if (pref.isEnabled != shouldBeEnabled) pref.isEnabled = shouldBeEnabled
    }

    private fun requestExactAlarmAccess() {
        // Grant-type alarm permission only exists on 12+; below that we're
        // already in the granted state and should do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startActivity(
                Intent(
                    "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:" + requireContext().packageName)
                )
            )
        }
    }

    private companion object {
        const val KEY_VERSION = "app_version"
        const val KEY_ABOUT = "settings_about"
        const val KEY_WIDGET = "settings_widget"
        const val KEY_NIGHTLY_REFRESH = "widget_nightly_refresh"
    }

}
