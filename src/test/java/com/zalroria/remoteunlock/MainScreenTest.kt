/*
 * One Robolectric test that launches the app as the launcher would and checks the main screen's
 * first state: title, version label, locked status with only the unlock button shown, the
 * wake-on-LAN card, and which drawer items are visible.
 */
package com.zalroria.remoteunlock

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun launcherOpensMainScreenWithItsViewsAndMenu() {
        val main = startApp().get()
        assertEquals("Remote Unlock", main.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("1.1.12.apk", main.findViewById<TextView>(R.id.version_text).text)
        // The status is set after start, so the test waits for it to read locked.
        waitFor { main.findViewById<TextView>(R.id.unlock_status).text == main.getString(R.string.locked) }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.unlock_button).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.lock_button).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.wol_card).visibility)
        val menu = main.menu()
        assertTrue(menu.findItem(R.id.nav_lock_now).isVisible)
        // Lock now is listed but its switch is disabled in this locked state.
        assertFalse(menu.findItem(R.id.nav_lock_now).actionView!!.isEnabled)
        assertEquals(main.getString(R.string.mode_internet), menu.findItem(R.id.nav_mode).title)
        // The sign-in entry is found by the raw id 1001.
        assertEquals(main.getString(R.string.sign_in), menu.findItem(1001).title)
        assertFalse(menu.findItem(R.id.nav_update).isVisible)
        listOf(R.id.nav_language, R.id.nav_settings, R.id.nav_information, R.id.nav_help).forEach { assertTrue(menu.findItem(it).isVisible) }
    }
}
