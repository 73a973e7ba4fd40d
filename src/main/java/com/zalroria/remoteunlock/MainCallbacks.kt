/*
 * Holds small callable classes that MainActivity hands to its verification and request helpers.
 * The (Boolean) -> Unit ones run after local authentication, the () -> JSONObject ones send a
 * request through activity.service.oauth, and the (JSONObject) -> Unit ones turn the reply into a
 * status line and a rebuilt options menu. They keep no state beyond their constructor values; they
 * read and write MainActivity's fields, such as appLockPromptPending, appLockCover and
 * appLockVerified, and call back into its methods.
 */
package com.zalroria.remoteunlock

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import org.json.JSONObject

/** The app lock's verification: success takes the cover off, failure leaves it and closes the app. */
class AppLockVerified(private val activity: MainActivity, private val root: FrameLayout) : (Boolean) -> Unit {
    /**
     * The pending flag is cleared on both outcomes so a later start can prompt again; on failure,
     * returning activity.finish() exits before the cover is touched, so the app closes still
     * covered.
     */
    override fun invoke(success: Boolean) {
        activity.appLockPromptPending = false
        if (!success) return activity.finish()
        // The cover view leaves root first, then the field is nulled, and appLockVerified records
        // that the cover has been passed.
        root.removeView(activity.appLockCover)
        activity.appLockCover = null
        activity.appLockVerified = true
    }
}

class UnlockVerified(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // A failed or cancelled verification does nothing.
        if (success) activity.grant()
    }
}

class AddedDeviceUnlock(private val activity: MainActivity, private val devices: List<BluetoothDevice>, private val index: Int) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // index picks from the same list the dialog showed; this passes false where
        // AddBluetoothDeviceUnlock passes true.
        if (success) activity.runBluetooth(devices[index], false)
    }
}

class AddBluetoothDeviceUnlock(private val activity: MainActivity, private val device: BluetoothDevice) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) activity.runBluetooth(device, true)
    }
}

/** Paired devices by name, then address; a device without a name sorts first. */
@SuppressLint("MissingPermission")
class DeviceOrder : Comparator<BluetoothDevice> by compareBy<BluetoothDevice>({ it.name }, { it.address })

/** Address to name pairs by name, then address. */
class EntryOrder : Comparator<Pair<String, String>> by compareBy<Pair<String, String>>({ it.second }, { it.first })

class AddedDevicesAdapter(context: Context, names: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.select_dialog_item, names)

class LoginRequest(private val activity: MainActivity, private val request: JSONObject) : () -> JSONObject {
    // Returns the service's reply as it is, for LoginDone to read.
    override fun invoke() = activity.service.oauth(request)
}

/** A session signs in; without a password the service e-mails a PIN, which the PIN dialog asks for. */
class LoginDone(private val activity: MainActivity, private val pass: String) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        // Cases are tried in order: a reply with email means signed in and clears the status; an
        // empty password with pinSent true means a PIN was mailed, so the PIN dialog opens;
        // anything else counts as failure.
        when {
            reply.has("email") -> activity.status("")
            pass.isEmpty() && reply.optBoolean("pinSent") -> {
                activity.status(activity.getString(R.string.pin_sent))
                activity.emailPin()
            }
            else -> {
                // A refused sign-in drops the token that prepare() kept, so the menu offers Sign in again.
                activity.service.logout()
                activity.status(activity.getString(R.string.sign_in_failed))
            }
        }
        // Runs on every branch so the menu item's title follows the sign-in state.
        activity.invalidateOptionsMenu()
    }
}

class EmailPinVerify(private val activity: MainActivity, private val pin: String) : () -> JSONObject {
    /**
     * The stored credentials are sent with action verifyPin and the typed pin; EmailPinResend
     * sends the same credentials with action resendPin.
     */
    override fun invoke() = activity.service.oauth(activity.service.credentials().put("action", "verifyPin").put("pin", pin))
}

class EmailPinVerifyDone(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        // A reply without email drops the kept token, so a wrong PIN leaves the user signed out
        // and the menu offering Sign in.
        if (!reply.has("email")) activity.service.logout()
        activity.status(if (reply.has("email")) "" else activity.getString(R.string.invalid_email_pin))
        activity.invalidateOptionsMenu()
    }
}

class EmailPinResend(private val activity: MainActivity) : () -> JSONObject {
    override fun invoke() = activity.service.oauth(activity.service.credentials().put("action", "resendPin"))
}

class EmailPinResendDone(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        // Without pinSent it reports a sign-in failure and opens no dialog; with it, the PIN
        // dialog opens again for the new PIN.
        if (!reply.optBoolean("pinSent")) return activity.status(activity.getString(R.string.sign_in_failed))
        activity.status(activity.getString(R.string.pin_sent))
        activity.emailPin()
    }
}

class PasswordRequest(private val activity: MainActivity, private val request: JSONObject) : () -> JSONObject {
    override fun invoke() = activity.service.oauth(request)
}

class PasswordDone(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        // Only the success flag is read, and a missing flag counts as false, which shows
        // invalid_password.
        activity.status(activity.getString(if (reply.optBoolean("success")) R.string.password_saved else R.string.invalid_password))
        activity.invalidateOptionsMenu()
    }
}
