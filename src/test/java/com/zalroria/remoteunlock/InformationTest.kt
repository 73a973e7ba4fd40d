/*
 * Robolectric tests of the information, help and language screens and of the update check on the
 * main screen. Each test starts the main activity through started(), which waits until the update
 * check has stored its time in the app_update_check preferences. A drawer item is then picked with
 * choose, and the activity that item launched is built from the intent that opened() takes off
 * Robolectric's queue. The update feed comes from UnlockServiceStandIn, either passed to started
 * or published later, and feedRequests counts how often the app fetched it, which is how caching
 * is checked.
 */
package com.zalroria.remoteunlock

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zalroria.remoteunlock.stubs.UnlockServiceStandIn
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
class InformationTest {
    /**
     * True once an update check has finished and written last_check_time; the flag stays until a
     * test clears the preferences.
     */
    private fun checked() = app.getSharedPreferences("app_update_check", 0).contains("last_check_time")

    /**
     * After the check time is stored, the pause and the second waitFor give work posted after the
     * check a chance to run before the test reads the screen.
     */
    private fun started(feed: String? = null): MainActivity = startApp(feed).get().also {
        waitFor { checked() }
        Thread.sleep(100)
        waitFor { true }
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next launch and a second call does not see the same one.
     */
    private fun MainActivity.opened() = shadowOf(this).nextStartedActivity

    @Test
    fun informationShowsVersionBuildDeveloperWebsiteAndAFreshUpdateCheck() {
        val main = started()
        // Published only after the main screen has checked with no feed, so the version 1.1.13 can
        // only be seen by the information screen's own fresh check.
        UnlockServiceStandIn.publish("""{"version": "1.1.13"}""")
        main.choose(R.id.nav_information)
        val info = Robolectric.buildActivity(InformationActivity::class.java, main.opened()).setup().get()
        assertEquals(info.getString(R.string.information), info.findViewById<Toolbar>(R.id.information_toolbar).title)
        // The installed version stays 1.1.12 while the feed offers 1.1.13, which is why an update
        // must be reported below.
        assertEquals("Version 1.1.12", info.findViewById<TextView>(R.id.information_version).text)
        assertEquals("Built 03:44 AM 21/11/2026", info.findViewById<TextView>(R.id.information_build_date).text)
        assertEquals(info.getString(R.string.developed_by), info.findViewById<TextView>(R.id.information_developer).text)
        info.findViewById<View>(R.id.information_website).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).nextStartedActivity.action)
        val update = info.findViewById<TextView>(R.id.information_update)
        // The update line becomes visible only after the asynchronous check returns, so the test
        // waits instead of reading it at once.
        waitFor { update.visibility == View.VISIBLE }
        assertEquals(info.getString(R.string.update_available, "1.1.13"), update.text)
        // One fetch at main start and one when the information screen opened: the information
        // screen does not reuse the cached check.
        assertEquals(2, UnlockServiceStandIn.feedRequests())
    }

    @Test
    fun helpButtonsMailOpenLinksAndCopy() {
        val main = started()
        main.choose(R.id.nav_help)
        val help = Robolectric.buildActivity(HelpActivity::class.java, main.opened()).setup().get()
        help.findViewById<View>(R.id.help_email).performClick()
        val mail = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(help.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        for (link in listOf(R.id.help_facebook_group, R.id.help_follow_page, R.id.help_reddit)) {
            help.findViewById<View>(link).performClick()
            val opened = shadowOf(help).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertTrue(opened.dataString!!.startsWith("https://"))
        }
        for (copy in listOf(R.id.help_messenger, R.id.help_telegram)) {
            // Reset each round so the toast read below comes from this button and not from the
            // previous one.
            ShadowToast.reset()
            help.findViewById<View>(copy).performClick()
            assertEquals(help.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
            assertTrue(help.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.isNotEmpty())
        }
    }

    @Test
    fun chosenLanguageLocalizesSettingsAndLasts() {
        val main = started()
        main.choose(R.id.nav_language)
        assertEquals(listOf("English", "Tiếng Việt"), dialog().items())
        // Index 1 is the Vietnamese entry, second in the list shown above.
        dialog().pick(1)
        assertEquals("Cài đặt", AppPreferences.localizedContext(app).getString(R.string.menu_settings))
        // A new main activity is started to show the choice lasts beyond the activity where it was
        // made.
        val next = started()
        val settings = next.openSettings()
        assertEquals("Cài đặt", settings.requireActivity().findViewById<Toolbar>(R.id.settings_toolbar).title)
        assertEquals("Tiện ích", settings.findPreference<androidx.preference.Preference>("settings_widget")!!.title)
    }

    @Test
    fun mainScreenShowsOnlyANewerPublishedVersionAndCachesTheCheck() {
        // Three feeds that must not report an update: the same version, a feed with no version
        // key, and no feed at all.
        for (metadata in listOf("""{"version": "1.1.12"}""", """{"build": 12}""", null)) {
            // Clearing the cache forces each start to fetch, so exactly one request is expected
            // per round.
            app.getSharedPreferences("app_update_check", 0).edit().clear().commit()
            val main = started(metadata)
            assertEquals(1, UnlockServiceStandIn.feedRequests())
            // The update line is kept INVISIBLE rather than GONE when there is nothing newer.
            assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.update_text).visibility)
            assertFalse(main.menu().findItem(R.id.nav_update).isVisible)
        }
        app.getSharedPreferences("app_update_check", 0).edit().clear().commit()
        var main = started("""{"version": "1.1.13"}""")
        // Count after the one fetch for 1.1.13; the two rounds below must not add to it.
        val requests = UnlockServiceStandIn.feedRequests()
        for (attempt in 1..2) {
            val text = main.findViewById<TextView>(R.id.update_text)
            waitFor { text.visibility == View.VISIBLE && main.menu().findItem(R.id.nav_update).isVisible }
            assertEquals(main.getString(R.string.update_available, "1.1.13"), text.text)
            text.performClick()
            assertEquals("https://updates.example/?q=com.zalroria.remoteunlock", main.opened().dataString)
            main.choose(R.id.nav_update)
            assertEquals("https://updates.example/?q=com.zalroria.remoteunlock", main.opened().dataString)
            // The next round rebuilds the main activity without clearing the cache, so the update
            // must come from the stored check.
            main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        }
        // Equal counts show the rebuilt activity reused the cached result instead of fetching the
        // feed again.
        assertEquals(requests, UnlockServiceStandIn.feedRequests())
    }
}
