/*
 * Runs the account flows end to end under Robolectric against the stub service: sign-in by an
 * e-mailed PIN with a resend and wrong PINs, the profile's password set, change, sign-out and
 * password sign-in, the timed unlock grant, and the mode switch. Each test starts the app with
 * startApp and drives it only through menu item 1001, the unlock button and dialogs. Results are
 * read from the status message, the menu title and the settings record the service keeps per
 * e-mail.
 */
package com.zalroria.remoteunlock

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalroria.remoteunlock.stubs.UnlockServiceStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The cast to JSONObject? lets a missing record read as null, so the waits below simply keep
     * polling.
     */
    private fun settings(email: String) = UnlockServiceStandIn.data(email, "com.example.remoteunlock", "settings") as JSONObject?

    @Test
    fun signInByEmailedPinWithResendAndAWrongPin() {
        val main = startApp().get()
        main.openSignIn()
        // An address without an at sign is refused with invalid_email.
        dialog().answer("ann.example.com")
        assertEquals(main.getString(R.string.invalid_email), main.message())
        main.openSignIn()
        dialog().answer("ann@example.com")
        main.waitForMessage(R.string.pin_sent)
        // A made-up PIN fails and ends that attempt, so sign-in is opened again.
        dialog().answer("12345")
        assertEquals(main.getString(R.string.invalid_email_pin), main.message())

        main.openSignIn()
        dialog().answer("ann@example.com")
        main.waitForMessage(R.string.pin_sent)
        val first = UnlockServiceStandIn.mail("ann@example.com")
        val pinDialog = dialog()
        // The neutral button asks for a resend; waiting for a different dialog object catches the
        // new PIN prompt.
        pinDialog.answer(button = BUTTON_NEUTRAL)
        waitFor { dialog() !== pinDialog }
        assertEquals(main.getString(R.string.pin_sent), main.message())
        // The resend mails a new PIN, so the first one must no longer verify.
        assertNotEquals(first, UnlockServiceStandIn.mail("ann@example.com"))
        dialog().answer(first)
        main.waitForMessage(R.string.invalid_email_pin)
        // After the failed PIN the item reads Sign in again, because EmailPinVerifyDone drops the
        // token.
        assertEquals(main.getString(R.string.sign_in), main.menu().findItem(1001).title)

        main.signIn("ann@example.com")
        assertEquals(main.getString(R.string.profile), main.menu().findItem(1001).title)
    }

    @Test
    fun profileSetsAndChangesThePasswordThenSignsOutAndInByPassword() {
        val main = startApp().get()
        main.signIn("bo@example.com")
        awaitDialog(R.string.profile) { main.choose(1001) }
        // Profile's message is the e-mail, a newline, then the service's device value.
        assertEquals("bo@example.com\n${main.service.device}", shadowOf(dialog()).message)
        dialog().answer(button = BUTTON_POSITIVE)
        // A short password such as abc is refused with invalid_password.
        dialog().answer("abc")
        assertEquals(main.getString(R.string.invalid_password), main.message())
        awaitDialog(R.string.profile) { main.choose(1001) }
        dialog().answer(button = BUTTON_POSITIVE)
        dialog().answer("first-secret")
        main.waitForMessage(R.string.password_saved)
        // Each round changes to second-secret: first with a wrong old password, which must fail,
        // then with the right one padded by spaces, which is still accepted.
        for ((old, expected) in listOf("wrong" to R.string.invalid_password, " first-secret " to R.string.password_saved)) {
            // Both the second round and the previous step end in password_saved, so clearing the
            // status lets waitForMessage see this round's own message.
            main.status("")
            awaitDialog(R.string.profile) { main.choose(1001) }
            dialog().answer(button = BUTTON_POSITIVE)
            assertEquals(main.getString(R.string.change_password), shadowOf(dialog()).title)
            dialog().answer(old, "second-secret")
            main.waitForMessage(expected)
        }
        awaitDialog(R.string.profile) { main.choose(1001) }
        // The negative button signs out and empties the token.
        dialog().answer(button = BUTTON_NEGATIVE)
        assertEquals("", main.service.token)
        assertEquals(main.getString(R.string.sign_in), main.menu().findItem(1001).title)
        main.choose(1001)
        // The first password was replaced, so it now fails and the menu stays at Sign in.
        dialog().answer("bo@example.com", "first-secret")
        main.waitForMessage(R.string.sign_in_failed)
        assertEquals(main.getString(R.string.sign_in), main.menu().findItem(1001).title)
        main.openSignIn()
        dialog().answer("bo@example.com", "second-secret")
        // A successful sign-in clears the message.
        waitFor { main.message().isEmpty() }
        assertEquals(main.getString(R.string.profile), main.menu().findItem(1001).title)
    }

    @Test
    fun unlockAllowsSixtySecondsThenLocksAgain() {
        pinOnly()
        val main = startApp().get()
        main.signIn("cy@example.com")
        val unlock = main.findViewById<Button>(R.id.unlock_button)
        // With no local PIN yet, the first unlock asks to set one; pinOnly makes the local PIN the
        // only verifier.
        awaitDialog(R.string.set_pin) { unlock.performClick() }
        // The second is taken just before answering: the record's expired value must equal this
        // second or the next, so expired minus tap is 0 or 1.
        val tap = System.currentTimeMillis() / 1000
        dialog().answer("1234", "1234")
        waitFor { settings("cy@example.com")?.optBoolean("allow") == true }
        assertTrue(settings("cy@example.com")!!.getLong("expired") - tap in 0..1)
        val status = main.findViewById<TextView>(R.id.unlock_status)
        // The status counts down, and 59s appears within about a second of the grant.
        waitFor { status.text == "59s" }
        // Waits up to 70 seconds, past the 60-second allowance, for allow to turn false and the
        // unlock button to return.
        waitFor(70) { settings("cy@example.com")?.optBoolean("allow") == false && unlock.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.locked), status.text)

        // With the PIN set, later unlocks ask for it once through local_pin.
        awaitDialog(R.string.local_pin) { unlock.performClick() }
        dialog().answer("1234")
        val lock = main.findViewById<Button>(R.id.lock_button)
        waitFor { settings("cy@example.com")?.optBoolean("allow") == true && lock.visibility == View.VISIBLE }
        // The lock button ends the grant before the 60 seconds are up.
        lock.performClick()
        waitFor { settings("cy@example.com")?.optBoolean("allow") == false && unlock.visibility == View.VISIBLE }

        // Once the service ends the sessions, an unlock tap empties the kept token and shows the
        // Sign in dialog.
        UnlockServiceStandIn.endSessions("cy@example.com")
        unlock.performClick()
        waitFor { main.service.token.isEmpty() }
        assertEquals(main.getString(R.string.sign_in), shadowOf(dialog()).title)
    }

    @Test
    fun modeSwitchFlipsTitleIconAndWhatUnlockOpens() {
        // Bluetooth mode needs BLUETOOTH_CONNECT granted and the adapter on, or the unlock tap
        // only shows a status instead of the device list.
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val main = startApp().get()
        // nav_mode toggles between Internet and Bluetooth, and the title, icon resource and status
        // line follow it.
        main.choose(R.id.nav_mode)
        val mode = main.menu().findItem(R.id.nav_mode)
        assertEquals(main.getString(R.string.mode_bluetooth), mode.title)
        assertEquals(R.drawable.ic_mode_bluetooth, shadowOf(mode.icon).createdFromResId)
        assertEquals(main.getString(R.string.mode_bluetooth), main.findViewById<TextView>(R.id.unlock_status).text)
        main.findViewById<Button>(R.id.unlock_button).performClick()
        assertEquals(main.getString(R.string.bluetooth_choose_added), shadowOf(dialog()).title)
        dialog().cancel()
        main.choose(R.id.nav_mode)
        assertEquals(main.getString(R.string.mode_internet), main.menu().findItem(R.id.nav_mode).title)
        assertEquals(R.drawable.ic_mode_internet, shadowOf(main.menu().findItem(R.id.nav_mode).icon).createdFromResId)
        // Back in Internet mode, unlocking without a session opens Sign in rather than a device
        // list, and no token appears.
        main.findViewById<Button>(R.id.unlock_button).performClick()
        assertEquals(main.getString(R.string.sign_in), shadowOf(dialog()).title)
        assertNotEquals(main.getString(R.string.mode_bluetooth), main.findViewById<TextView>(R.id.unlock_status).text)
        assertTrue(main.service.token.isEmpty())
    }
}
