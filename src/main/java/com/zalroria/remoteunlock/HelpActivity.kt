/*
 * Shows the help screen: a toolbar with a localized title and a back arrow that finishes the
 * activity, and rows that each open an e-mail draft, open a web page through Browser.openLink, or
 * copy a handle to the clipboard. Nothing is kept between taps, since each listener builds its own
 * intent or clip when it is clicked.
 */
package com.zalroria.remoteunlock

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.remoteunlock.databinding.ActivityHelpBinding
import huynguyen.hlibs.android.inet.Browser

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityHelpBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.helpToolbar.apply {
            // Only the title comes from the context localized to the saved app language; the rest
            // uses the activity's own resources. applyOrbitronToToolbar finds the title view by
            // matching its text, so it must run after this assignment.
            title = AppPreferences.localizedContext(this@HelpActivity).getString(R.string.help)
            applyOrbitronToToolbar(this@HelpActivity, this)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener { finish() }
        }
        binding.helpEmail.setOnClickListener {
            // ACTION_SENDTO with a mailto URI offers only apps that handle e-mail, and the subject
            // comes from resources.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@zalroria.example"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject)))
        }
        binding.helpFacebookGroup.setOnClickListener { Browser.openLink(this, "https://www.facebook.com/groups/zalroria") }
        binding.helpFollowPage.setOnClickListener { Browser.openLink(this, "https://www.facebook.com/zalroria") }
        binding.helpReddit.setOnClickListener { Browser.openLink(this, "https://www.reddit.com/r/zalroria") }
        binding.helpMessenger.setOnClickListener { copy("m.me/zalroria") }
        binding.helpTelegram.setOnClickListener { copy("t.me/zalroria") }
    }

    private fun copy(text: String) {
        // The handle is both the clip's label and its content, and a short toast confirms the
        // copy.
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }
}
