package com.zalroria.remoteunlock

import android.content.Context
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.preference.PreferenceFragmentCompat
import com.zalroria.remoteunlock.stubs.UnlockServiceStandIn
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WolTest {
    private val email = "wol@example.com"
    /**
     * Three PCs in insertion order Office, Attic, Broken; Office has two interfaces, one MAC
     * written with colons and one with dashes, and Broken has an unusable MAC and an empty ip.
     */
    private val agentList = JSONObject()
        .put("Office", JSONArray(listOf(JSONObject().put("name", "eth0").put("mac", "00:11:22:33:44:55").put("ip", "127.0.0.1"),
            JSONObject().put("name", "wlan0").put("mac", "66-77-88-99-AA-BB").put("ip", "127.0.0.1"))))
        .put("Attic", JSONArray(listOf(JSONObject().put("name", "eth0").put("mac", "00:11:22:33:44:66").put("ip", "127.0.0.1"))))
        .put("Broken", JSONArray(listOf(JSONObject().put("name", "eth0").put("mac", "not a mac").put("ip", ""))))

    private fun MainActivity.pullToRefresh() {
        val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        val x = refresh.width / 2f
        val time = SystemClock.uptimeMillis()
        // A press at the top, a small move, then a long drag to 600 pixels and a release, which
        // pulls far enough for the layout to start refreshing.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
            .forEach { (action, y) -> refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0)) }
        assertTrue(refresh.isRefreshing)
        // The spinner calls the listener when its animation ends, which takes drawn frames: end it here.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(allViews(refresh).single { it.animation != null })
        // Runs the work the refresh listener posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun MainActivity.rows(): List<View> {
        advance(1)
        val list = findViewById<RecyclerView>(R.id.wol_devices)
        // RecyclerView's childCount counts only rows that are laid out, so this lists what is on
        // screen, in screen order.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.name() = findViewById<TextView>(R.id.wol_device_name).text.toString()

    private fun MainActivity.wolStatus() = findViewById<TextView>(R.id.wol_status).text.toString()

    private fun signedInWithList(): MainActivity {
        pinOnly()
        val main = startApp().get()
        main.pullToRefresh()
        // The first refresh happens before sign-in and must ask for it, with a status line and a
        // sign-in dialog.
        assertEquals(main.getString(R.string.wol_login), main.wolStatus())
        assertEquals(main.getString(R.string.sign_in), shadowOf(dialog()).title)
        dialog().dismiss()
        main.signIn(email)
        UnlockServiceStandIn.put(email, "com.example.remoteunlock", "wol", agentList)
        main.pullToRefresh()
        waitFor { main.wolStatus() == main.getString(R.string.wol_title) }
        return main
    }

    @Test
    fun refreshListsPcsAndDimsOneWithoutAValidMac() {
        val main = signedInWithList()
        val rows = main.rows()
        // Rows come out sorted by name, not in the order agentList was built.
        assertEquals(listOf("Attic", "Broken", "Office"), rows.map { it.name() })
        assertFalse(rows[1].isEnabled)
        // Broken's invalid MAC makes its row disabled and half transparent.
        assertEquals(0.5f, rows[1].alpha)
        assertTrue(rows[2].isEnabled)
        assertEquals(View.GONE, main.findViewById<View>(R.id.wol_empty).visibility)
    }

    @Test
    fun settingsOfAPcAreValidatedAndSaved() {
        // Stores one known Bluetooth PC named Desk, so the link picker below has an entry to
        // choose.
        app.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE).edit().putStringSet("added_bluetooth_pcs", setOf("00:11:22:33:44:01"))
            .putString("bluetooth_pc_names_json", JSONObject().put("00:11:22:33:44:01", "Desk").toString()).commit()
        val main = signedInWithList()
        main.findViewById<View>(R.id.wol_settings).performClick()
        // Index 2 is Office, the third row in sorted order.
        dialog().pick(2)
        val settings = dialog()
        assertEquals("Office", shadowOf(settings).title)
        // Each set must be rejected with a toast while the dialog stays open: an empty port
        // between commas, port 70000, 33 ports, and a delay one more than 86400.
        for (invalid in listOf(arrayOf("7,,9", "20"), arrayOf("70000", "20"), arrayOf((1..33).joinToString(","), "20"), arrayOf("7,9", "86401"))) {
            ShadowToast.reset()
            settings.answer(*invalid)
            assertEquals(main.getString(R.string.wol_invalid), ShadowToast.getTextOfLatestToast())
            assertTrue(settings.isShowing)
        }
        settings.views<RadioGroup>().single().check(2)
        settings.views<CheckBox>().single { it !is android.widget.RadioButton }.isChecked = true
        val link = settings.views<Button>().single { it.text == main.getString(R.string.wol_not_linked) }
        link.performClick()
        dialog().pick(0)
        assertEquals("${main.getString(R.string.wol_link)}: Desk", link.text)
        // The answer "9, 7,9" is saved as "9,7": spaces are dropped, and so is the repeated 9,
        // keeping first-seen order.
        settings.answer("9, 7,9", "5")
        assertFalse(settings.isShowing)
        val saved = JSONObject(app.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE).getString("wol_options", "{}")!!).getJSONObject("Office")
        // The saved MAC is wlan0's, not eth0's, after the choices made above in the dialog.
        assertEquals("66-77-88-99-AA-BB", saved.getString("mac"))
        assertTrue(saved.getBoolean("useIp"))
        assertEquals("9,7", saved.getString("ports"))
        assertEquals(5, saved.getInt("delay"))
        assertEquals("00:11:22:33:44:01", saved.getString("bluetoothId"))
    }

    @Test
    fun deletingAPcRemovesItHereAndOnTheService() {
        val main = signedInWithList()
        main.findViewById<View>(R.id.wol_settings).performClick()
        dialog().pick(0)
        // The neutral button is delete, and it asks for confirmation naming the PC.
        dialog().answer(button = BUTTON_NEUTRAL)
        assertEquals(main.getString(R.string.wol_delete_confirm, "Attic"), shadowOf(dialog()).message)
        dialog().answer()
        waitFor { main.wolStatus() == main.getString(R.string.wol_deleted) }
        assertEquals(listOf("Broken", "Office"), main.rows().map { it.name() })
        val kept = UnlockServiceStandIn.data(email, "com.example.remoteunlock", "wol") as JSONObject
        // The PC is removed from the service's wol data too, not just from the list.
        assertEquals(listOf("Broken", "Office"), kept.keys().asSequence().sorted().toList())
    }

    @Test
    fun tappingAPcWakesItCountsDownAndUnlocksASecondTapCancels() {
        // Two UDP sockets on free local ports; the ten-second timeout makes a missing packet fail
        // the test instead of hanging it.
        val listeners = List(2) { DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 10_000 } }
        app.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE).edit().putString("wol_options",
            JSONObject().put("Office", JSONObject().put("ports", listeners.joinToString(",") { it.localPort.toString() }).put("delay", 3))
                .put("Attic", JSONObject().put("delay", 60)).toString()).commit()
        val main = signedInWithList()
        main.rows()[2].performClick()
        // The first protected action sets the PIN, so it is typed twice; later taps need it once.
        dialog().answer("1234", "1234")
        val mac = byteArrayOf(0x00, 0x11, 0x22, 0x33, 0x44, 0x55)
        // A magic packet of 102 bytes: six 0xFF bytes, then eth0's six-byte MAC repeated 16 times.
        val magic = ByteArray(6) { -1 } + ByteArray(96) { mac[it % 6] }
        // Each port receives two packets, both carrying eth0's address.
        for (listener in listeners) repeat(2) {
            val packet = DatagramPacket(ByteArray(200), 200)
            listener.receive(packet)
            assertArrayEquals(magic, packet.data.copyOf(packet.length))
        }
        waitFor { main.wolStatus() == main.getString(R.string.wol_countdown, 3) }
        // The waking PC moves to the top row, its name prefixed with a clock sign while the
        // countdown runs.
        assertEquals("Office", main.rows()[0].name().removePrefix("◷  "))
        // After the three-second countdown the app sets allow in the service's settings data.
        waitFor { (UnlockServiceStandIn.data(email, "com.example.remoteunlock", "settings") as JSONObject?)?.optBoolean("allow") == true }

        main.rows().single { it.name() == "Attic" }.performClick()
        dialog().answer("1234")
        // Matches only the text before the number, since the countdown may already have dropped
        // below 60.
        waitFor { main.wolStatus().startsWith(main.getString(R.string.wol_countdown, 60).substringBefore("60")) }
        main.rows().single { it.name().endsWith("Attic") }.performClick()
        assertEquals(main.getString(R.string.wol_cancelled), main.wolStatus())
        // Moving the clock past the 60 seconds shows the cancelled countdown never finishes.
        advance(70)
        assertEquals(main.getString(R.string.wol_cancelled), main.wolStatus())
    }

    @Test
    fun hideWolSettingHidesTheCardOnReturn() {
        val controller = startApp()
        val main = controller.get()
        main.choose(R.id.nav_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Stopping the main activity makes restart and resume run below, as when returning from
        // settings.
        controller.pause().stop()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as PreferenceFragmentCompat
        fragment.findPreference<androidx.preference.Preference>("hide_wol")!!.performClick()
        settings.finish()
        controller.restart().resume()
        // The main screen reads the hide_wol setting again on return and hides the card.
        assertEquals(View.GONE, main.findViewById<View>(R.id.wol_card).visibility)
    }
}
