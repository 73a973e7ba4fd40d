package com.zalroria.remoteunlock

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalroria.remoteunlock.stubs.UnlockServiceStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Drives the app as a person would: from its launcher intent, through its screens and dialogs. */
val app: Context get() = RuntimeEnvironment.getApplication()

/** Starts the app on a fresh stand-in service whose update feed publishes the metadata given. */
fun startApp(feed: String? = null): ActivityController<MainActivity> {
    UnlockServiceStandIn.start()
    UnlockServiceStandIn.publish(feed)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

/**
 * Runs the main looper until the condition holds, while worker threads and the stand-ins answer;
 * the looper's clock moves on as the real one does.
 */
fun waitFor(seconds: Long = 15, condition: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun MainActivity.message() = findViewById<TextView>(R.id.unlock_message).text.toString()

fun MainActivity.waitForMessage(id: Int) {
    runCatching { waitFor { message() == getString(id) } }
    assertEquals(getString(id), message())
}

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

inline fun <reified T : View> Dialog.views(): List<T> = allViews(window!!.decorView).filterIsInstance<T>()

fun allViews(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

fun Dialog.fields() = views<EditText>()

/** Fills the dialog's text fields in order and presses one of its buttons. */
fun AlertDialog.answer(vararg values: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
    shadowOf(Looper.getMainLooper()).idle()
    fields().zip(values).forEach { (field, value) -> field.setText(value) }
    getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.pick(index: Int) {
    shadowOf(this).clickOnItem(index)
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

fun MainActivity.menu() = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu

fun MainActivity.choose(id: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    menu().performIdentifierAction(id, 0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Does the action, then waits for a new dialog with that title. */
fun awaitDialog(title: Int, action: () -> Unit): AlertDialog {
    val before = ShadowDialog.getLatestDialog()
    action()
    waitFor { ShadowDialog.getLatestDialog().let { it !== before && shadowOf(it as AlertDialog).title == app.getString(title) } }
    return dialog()
}

/** Opens sign-in from the menu; while a token is kept, through Profile's session check. */
fun MainActivity.openSignIn() = awaitDialog(R.string.sign_in) { choose(1001) }

/** Signs in by the PIN that the stand-in service e-mails. */
fun MainActivity.signIn(email: String) {
    openSignIn()
    dialog().answer(email)
    waitForMessage(R.string.pin_sent)
    dialog().answer(UnlockServiceStandIn.mail(email))
    waitFor { message().isEmpty() }
}

/** Biometrics unusable on this device, so the local PIN verifies. */
fun pinOnly() = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
    app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)

/** Opens Settings from the main screen's menu, as the system would start it. */
fun MainActivity.openSettings(): SettingsFragment {
    choose(R.id.nav_settings)
    val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
    return settings.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
}

fun SettingsFragment.click(key: String) {
    findPreference<androidx.preference.Preference>(key)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun SettingsFragment.switch(key: String) = findPreference<androidx.preference.SwitchPreferenceCompat>(key)!!
