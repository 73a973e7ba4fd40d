/*
 * Robolectric tests of the settings screen, opened from the main activity with openSettings.
 * pinOnly() runs before each test; rows are then clicked with click, and the PIN dialogs they
 * raise are read and answered through dialog(), whose fields show errors in place while the dialog
 * stays open. Results are checked on the screen and through AppPreferences, and the theme test
 * also restarts the app to see that the choice lasts.
 */
package com.zalroria.remoteunlock

import android.content.DialogInterface.BUTTON_NEGATIVE
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun pinOnlyDevice() = pinOnly()

    @Test
    fun settingsOpensWithEveryRowAndResetsAnUnofferedDelay() {
        // Seeds a delay of 42, which the settings do not offer, to check that opening the screen
        // replaces it.
        app.getSharedPreferences("lunar_preferences", 0).edit().putString("lock_app_delay", "42").commit()
        val fragment = startApp().get().openSettings()
        val settings = fragment.requireActivity()
        val toolbar = settings.findViewById<Toolbar>(R.id.settings_toolbar)
        assertEquals(settings.getString(R.string.menu_settings), toolbar.title)
        assertEquals(settings.getString(R.string.back), toolbar.navigationContentDescription)
        for (key in listOf("biometric_enabled", "lock_app", "lock_app_delay", "lock_app_now", "change_local_pin", "force_white_theme",
                "hide_wol", "settings_widget", "widget_nightly_refresh", "widget_solar_date")) {
            assertTrue(key, fragment.findPreference<androidx.preference.Preference>(key)!!.isVisible)
        }
        // With no PIN stored yet the row reads set PIN; after a PIN is saved it reads change PIN.
        assertEquals(settings.getString(R.string.set_pin), fragment.findPreference<androidx.preference.Preference>("change_local_pin")!!.title)
        // The unoffered 42 has been reset to 0, and the delay in milliseconds follows it.
        assertEquals("0", app.getSharedPreferences("lunar_preferences", 0).getString("lock_app_delay", null))
        assertEquals(0L, AppPreferences.appLockDelayMillis(app))
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is android.widget.ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun switchesChangeOnlyAfterVerification() {
        val fragment = startApp().get().openSettings()
        fragment.click("lock_app")
        assertEquals(app.getString(R.string.set_pin), shadowOf(dialog()).title)
        // One pair with a letter and one pair that does not match; both leave the dialog open with
        // the same error on its first field.
        for (wrong in listOf(arrayOf("12a4", "12a4"), arrayOf("1234", "4321"))) {
            dialog().answer(*wrong)
            assertEquals(app.getString(R.string.invalid_pin_four), dialog().fields()[0].error)
        }
        // Cancelling the set-PIN dialog must leave both the switch and the stored flag off.
        dialog().answer(button = BUTTON_NEGATIVE)
        assertFalse(fragment.switch("lock_app").isChecked)
        assertFalse(AppPreferences.isAppLockEnabled(app))
        fragment.click("lock_app")
        dialog().answer("1234", "1234")
        assertTrue(fragment.switch("lock_app").isChecked)
        assertTrue(AppPreferences.isAppLockEnabled(app))

        // Biometrics start enabled here; turning them off asks for the local PIN once, not twice.
        assertTrue(AppPreferences.isBiometricEnabled(app))
        fragment.click("biometric_enabled")
        assertEquals(app.getString(R.string.local_pin), shadowOf(dialog()).title)
        dialog().answer("1234")
        assertFalse(AppPreferences.isBiometricEnabled(app))
    }

    @Test
    fun changingTheLocalPinAsksTheOldOneFirst() {
        val fragment = startApp().get().openSettings()
        fragment.click("change_local_pin")
        dialog().answer("1234", "1234")
        assertEquals(app.getString(R.string.local_pin_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.change_local_pin), fragment.findPreference<androidx.preference.Preference>("change_local_pin")!!.title)
        fragment.click("change_local_pin")
        // A wrong old PIN keeps the same dialog up with an error.
        dialog().answer("9999")
        assertEquals(app.getString(R.string.wrong_pin), dialog().fields()[0].error)
        dialog().answer("1234")
        // The correct old PIN moves on to a new dialog that takes the new PIN twice.
        assertEquals(app.getString(R.string.change_local_pin), shadowOf(dialog()).title)
        // Reset so the toast read below comes from the second save and not the first.
        ShadowToast.reset()
        dialog().answer("5678", "5678")
        assertEquals(app.getString(R.string.local_pin_saved), ShadowToast.getTextOfLatestToast())
        fragment.click("lock_app")
        // Enabling the lock accepts 5678, which shows the new PIN replaced 1234.
        dialog().answer("5678")
        assertTrue(AppPreferences.isAppLockEnabled(app))
    }

    @Test
    fun whiteThemeAndExactAlarmRow() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val main = startApp()
        val fragment = main.get().openSettings()
        fragment.click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // Puts the default back, then starts the app again; the stored choice must set
        // MODE_NIGHT_NO once more.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        startApp()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        fragment.click("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        val alarm = fragment.findPreference<androidx.preference.Preference>("widget_nightly_refresh")!!
        // Without exact-alarm permission the row asks for it and stays enabled so it can be
        // tapped.
        assertEquals(app.getString(R.string.widget_alarm_permission_summary), alarm.summary)
        assertTrue(alarm.isEnabled)
        fragment.click("widget_nightly_refresh")
        val request = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", request.action)
        assertEquals("package:" + app.packageName, request.dataString)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Pausing and resuming makes the fragment read the permission again; once it is granted
        // the row is disabled and shows the refresh summary.
        fragment.onPause()
        fragment.onResume()
        assertEquals(app.getString(R.string.widget_refresh_summary), alarm.summary)
        assertFalse(alarm.isEnabled)
    }
}
