/*
 * Shows the information screen: version and build date from BuildConfig, a site link and an update
 * row. The row's visibility and text are set only when AppUpdateChecker.checkForAppUpdate answers.
 * The callback first checks isFinishing and isDestroyed, because the answer can arrive after the
 * user has left the screen and the binding must not be touched then.
 */
package com.zalroria.remoteunlock

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.remoteunlock.databinding.ActivityInformationBinding
import huynguyen.hlibs.android.inet.Browser

class InformationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityInformationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.informationToolbar.apply {
            // As on the help screen, only the title uses the saved app language, and the font is
            // applied after the title so its view can be matched.
            title = AppPreferences.localizedContext(this@InformationActivity).getString(R.string.information)
            applyOrbitronToToolbar(this@InformationActivity, this)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener { finish() }
        }
        binding.informationVersion.text = getString(R.string.app_version, BuildConfig.VERSION_NAME)
        binding.informationBuildDate.text = getString(R.string.build_date, BuildConfig.BUILD_DATE)
        binding.informationDeveloper.setText(R.string.developed_by)
        binding.informationWebsite.text = "https://zalroria.example"
        binding.informationWebsite.setOnClickListener { Browser.openLink(this, "https://zalroria.example") }
        binding.informationUpdate.setOnClickListener { AppUpdateChecker.openUpdatePage(this) }
        // This screen always asks the feed; only the main screen uses the 30-minute cache.
        AppUpdateChecker.checkForAppUpdate(this, false) { version ->
            if (!isFinishing && !isDestroyed) {
                // A null version means no update, so the row is hidden; any other value shows the
                // row with update_available formatted around that version string.
                binding.informationUpdate.visibility = if (version != null) View.VISIBLE else View.GONE
                if (version != null) binding.informationUpdate.text = getString(R.string.update_available, version)
            }
        }
    }
}
