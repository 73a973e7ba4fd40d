/*
 * Checks the app lock: the cover laid over android.R.id.content at start, the local PIN prompt
 * that removes it, the delay after which a return covers again, and lock-now from the toolbar,
 * from Settings and from the ACTION_LOCK_NOW intent. The @Before step turns lock_app on through
 * Settings with PIN 1234 and then destroys that first screen, so each test's startApp begins
 * covered. covered() and appLockPromptPending read the same MainActivity fields that
 * AppLockVerified updates.
 */
package com.zalroria.remoteunlock

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.widget.Button
import android.widget.FrameLayout
import com.zalroria.remoteunlock.stubs.UnlockServiceStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /** Lock app turned on in Settings with the local PIN 1234, the delay in seconds. */
    @Before
    fun lockAppOn() {
        // Biometrics are off, so both lock_app's confirmation and the cover ask for the local PIN.
        pinOnly()
        val first = startApp()
        val settings = first.get().openSettings()
        settings.click("lock_app")
        // The two fields are the new PIN and its confirmation.
        dialog().answer("1234", "1234")
        assertTrue(AppPreferences.isAppLockEnabled(app))
        settings.requireActivity().finish()
        first.pause().stop().destroy()
    }

    /** Started with a lock delay of 5 minutes, and past the cover with the right PIN. */
    private fun passedWithDelay(): ActivityController<MainActivity> {
        // The delay is stored as a string of seconds, so 300 becomes 300000 ms through
        // appLockDelayMillis; commit writes it before startApp reads it.
        app.getSharedPreferences("lunar_preferences", 0).edit().putString("lock_app_delay", "300").commit()
        return startApp().also { it.get().enterPin("1234") }
    }

    private fun MainActivity.covered() = appLockCover?.parent === findViewById<FrameLayout>(android.R.id.content)

    private fun MainActivity.enterPin(pin: String) {
        // Waits for both the pending flag and a showing local_pin dialog before typing.
        waitFor { appLockPromptPending && shadowOf(dialog()).title == getString(R.string.local_pin) && dialog().isShowing }
        dialog().answer(pin)
    }

    @Test
    fun startIsCoveredUntilTheRightPinAndCancelClosesTheApp() {
        val main = startApp().get()
        assertTrue(main.covered())
        main.enterPin("0000")
        // A wrong PIN puts wrong_pin on the field and keeps both the dialog and the cover.
        assertEquals(main.getString(R.string.wrong_pin), dialog().fields()[0].error)
        assertTrue(dialog().isShowing && main.covered())
        dialog().answer("1234")
        assertFalse(main.covered())
        assertTrue(main.appLockVerified)

        // An active unlock grant does not lift the app lock: the next start is still covered.
        main.signIn("lock@example.com")
        main.findViewById<Button>(R.id.unlock_button).performClick()
        waitFor { (UnlockServiceStandIn.data("lock@example.com", "com.example.remoteunlock", "settings") as JSONObject?)?.optBoolean("allow") == true }

        val again = startApp().get()
        assertTrue(again.covered())
        waitFor { again.appLockPromptPending && dialog().isShowing }
        // Cancelling the prompt finishes the app and leaves the cover in place, as a failed
        // verification does.
        dialog().answer(button = BUTTON_NEGATIVE)
        assertTrue(again.isFinishing)
        assertTrue(again.covered())
    }

    @Test
    fun awayLongerThanTheDelayCoversAgain() {
        val controller = passedWithDelay()
        val main = controller.get()
        controller.userLeaving().pause().stop()
        // 100 seconds away is under the 300-second delay, so the return stays uncovered; 301
        // seconds is over it and covers.
        advance(100)
        controller.restart().start().resume()
        assertFalse(main.covered())
        controller.userLeaving().pause().stop()
        advance(301)
        controller.restart().start().resume()
        assertTrue(main.covered())
        main.enterPin("1234")
        assertFalse(main.covered())
    }

    @Test
    fun lockNowFromTheToolbarSettingsAndTheIntent() {
        val controller = passedWithDelay()
        val main = controller.get()
        // The lock-now item is an action view that becomes enabled once the cover is passed;
        // pressing it covers at once and disables it again.
        val action = main.menu().findItem(R.id.nav_lock_now).actionView!!
        waitFor { action.isEnabled }
        action.performClick()
        assertTrue(main.covered())
        assertFalse(action.isEnabled)
        main.enterPin("1234")

        val settings = main.openSettings()
        waitFor { settings.findPreference<androidx.preference.Preference>("lock_app_now")!!.isEnabled }
        settings.click("lock_app_now")
        // Settings' lock_app_now finishes Settings and starts MainActivity with ACTION_LOCK_NOW;
        // newIntent hands that intent to the running screen, which covers.
        assertTrue(settings.requireActivity().isFinishing)
        val lockNow = shadowOf(settings.requireActivity()).nextStartedActivity
        assertEquals(MainActivity.ACTION_LOCK_NOW, lockNow.action)
        controller.newIntent(lockNow)
        assertTrue(main.covered())
        main.enterPin("1234")

        // A fresh activity started with that action is covered as well.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_LOCK_NOW)).setup().get()
        assertTrue(fresh.covered())
    }

    @Test
    fun lockNowWithLockAppOffOnlyClearsTheGrace() {
        val controller = passedWithDelay()
        val main = controller.get()
        val settings = main.openSettings()
        // Turning lock_app off asks for the PIN once.
        settings.click("lock_app")
        dialog().answer("1234")
        assertFalse(AppPreferences.isAppLockEnabled(app))
        settings.requireActivity().finish()
        controller.pause().resume()
        waitFor { main.menu().findItem(R.id.nav_lock_now).actionView!!.isEnabled }
        // With the lock off, lock-now only clears the reuse grace: a message, no cover, and
        // LocalAuthenticator.canReuse false.
        main.menu().findItem(R.id.nav_lock_now).actionView!!.performClick()
        assertEquals(main.getString(R.string.authentication_grace_cleared), main.message())
        assertFalse(main.covered())
        assertFalse(LocalAuthenticator.canReuse(main))
    }
}
