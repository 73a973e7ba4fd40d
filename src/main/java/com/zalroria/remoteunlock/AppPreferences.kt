package com.zalroria.remoteunlock

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Reads the "lunar_preferences" file that SettingsFragment writes; defaults match
 * settings_preferences.xml. The app language is the one LanguageSelectorDialog saves.
 */
object AppPreferences {
    private fun prefs(context: Context) = context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)

    fun isAppLockEnabled(context: Context) = prefs(context).getBoolean("lock_app", false)

    /**
     * The list stores seconds; an unreadable value counts as 0, like SettingsFragment's reset.
     */
    fun appLockDelayMillis(context: Context) = (prefs(context).getString("lock_app_delay", "0")?.toLongOrNull() ?: 0L) * 1000L

    fun isBiometricEnabled(context: Context) = prefs(context).getBoolean("biometric_enabled", true)

    fun isWolHidden(context: Context) = prefs(context).getBoolean("hide_wol", false)

    fun isWhiteTheme(context: Context) = prefs(context).getBoolean("force_white_theme", false)

    fun localizedContext(context: Context): Context {
        val language = context.getSharedPreferences("hlibs_language", Context.MODE_PRIVATE).getString("language", null)
            ?: return context
        val configuration = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
        return context.createConfigurationContext(configuration)
    }
}
