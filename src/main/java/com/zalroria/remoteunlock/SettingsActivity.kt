/*
 * Shows the settings layout and sets up its toolbar: the title and back label come from
 * AppPreferences.localizedContext rather than the activity's own resources, applyOrbitronToToolbar
 * styles it, and the back icon finishes the activity.
 */
package com.zalroria.remoteunlock

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<Toolbar>(R.id.settings_toolbar).apply {
            title = AppPreferences.localizedContext(this@SettingsActivity).getString(R.string.menu_settings)
            applyOrbitronToToolbar(this@SettingsActivity, this)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = AppPreferences.localizedContext(this@SettingsActivity).getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }
    }
}
