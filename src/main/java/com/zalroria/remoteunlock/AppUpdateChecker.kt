/*
 * Checks a remote JSON file for a newer app release and hands the result (a version string, or
 * null) to a callback on the main thread. Callers can throttle the check: a result cached in
 * SharedPreferences is reused for 30 minutes while the installed build is unchanged. Otherwise a
 * background thread fetches the metadata, compares it with BuildConfig, and refreshes that cache
 * when throttled. The published version string is compared segment by segment against the
 * installed version name, and a published build code is used only when no version string exists.
 */
package com.zalroria.remoteunlock

import android.content.Context
import android.os.Handler
import android.os.Looper
import huynguyen.hlibs.android.inet.Browser
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppUpdateChecker {
    private const val PREFERENCES = "app_update_check"
    private const val LAST_CHECK_TIME = "last_check_time"
    private const val CHECKED_INSTALLED_VERSION = "checked_installed_version"
    private const val HAS_UPDATE = "has_update"
    private const val LATEST_VERSION = "latest_version"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between throttled network checks.
     */
    private const val CHECK_INTERVAL_MS = 30L * 60L * 1000L
    private const val INSTALLED_VERSION_CODE = BuildConfig.VERSION_CODE
    private const val INSTALLED_VERSION_NAME = BuildConfig.VERSION_NAME

    fun checkForAppUpdate(
        context: Context,
        throttleForMainPage: Boolean,
        onResult: (String?) -> Unit,
    ) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (throttleForMainPage) {
            val now = System.currentTimeMillis()
            val lastCheck = preferences.getLong(LAST_CHECK_TIME, 0L)
            val elapsed = now - lastCheck
            val checkedVersion = preferences.getString(CHECKED_INSTALLED_VERSION, null)
            // The cache is reused only for the same installed code and name, with a nonzero
            // timestamp and elapsed time in [0, 1,800,000). A negative elapsed time, from the
            // clock moving back, forces a refetch. For example, a check 20 minutes ago gives
            // 1,200,000 ms, so the cached value is used.
            if (checkedVersion == installedVersion() && lastCheck > 0L && elapsed in 0 until CHECK_INTERVAL_MS) {
                val cachedLatestVersion = preferences.getString(LATEST_VERSION, null)
                Handler(Looper.getMainLooper()).post {
                    onResult(
                        if (preferences.getBoolean(HAS_UPDATE, false) && cachedLatestVersion?.isNewer() == true) {
                            cachedLatestVersion
                        } else {
                            null
                        },
                    )
                }
                return
            }
        }

        // The network call runs off the main thread, and the result is posted back to the main
        // looper.
        Thread {
            val update = fetchAvailableVersion()
            // Only throttled calls refresh the cache, so unthrottled checks never reset the
            // 30-minute window.
            if (throttleForMainPage) {
                preferences
                    .edit()
                    .putLong(LAST_CHECK_TIME, System.currentTimeMillis())
                    .putString(CHECKED_INSTALLED_VERSION, installedVersion())
                    .putBoolean(HAS_UPDATE, update != null)
                    .apply { if (update != null) putString(LATEST_VERSION, update) else remove(LATEST_VERSION) }
                    .apply()
            }
            Handler(Looper.getMainLooper()).post { onResult(update) }
        }.start()
    }

    fun openUpdatePage(context: Context) {
        Browser.openLink(context, "https://updates.example/?q=com.zalroria.remoteunlock")
    }

    /**
     * Returns null for a non-2xx response, any exception, or a published value that is not newer.
     */
    private fun fetchAvailableVersion(): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("https://updates.example/com.zalroria.remoteunlock.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Returning here still runs the finally block, so the connection is disconnected.
            if (connection.responseCode !in 200..299) {
                return null
            }

            val metadata = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // A version string takes precedence; the build code is only consulted when no version is published.
            val latestVersion = readLatestVersion(metadata)
            if (latestVersion != null) {
                if (latestVersion.isNewer()) latestVersion else null
            } else {
                // For example, a published build 42 against installed code 40 returns "42", while
                // 40 or lower returns null.
                readLatestBuildCode(metadata)?.takeIf { it > INSTALLED_VERSION_CODE }?.toString()
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun readLatestVersion(metadata: JSONObject): String? {
        val keys = listOf(
            "version",
            "appVersion",
            "latestVersion",
        )
        // optString yields an empty string for missing keys, so the first non-blank value wins in
        // key order.
        return keys.asSequence()
            .map { metadata.optString(it) }
            .firstOrNull { it.isNotBlank() }
    }

    /**
     * The `return false` inside map is a non-local return from isNewer, so any non-numeric segment
     * such as "2-beta" rejects the whole string.
     */
    private fun String.isNewer(): Boolean {
        val candidate = split('.')
        if (candidate.size == 1) {
            // A single-segment string like "57" is compared with the version code; "v57" fails to
            // parse and gives false.
            return toIntOrNull()?.let { it > INSTALLED_VERSION_CODE } ?: false
        }
        val latest = candidate.map { it.toLongOrNull() ?: return false }
        val installed = INSTALLED_VERSION_NAME.split('.').map { it.toLongOrNull() ?: return false }
        if (latest.any { it < 0 } || installed.any { it < 0 }) {
            return false
        }

        // The shorter list is padded with zeros. For example, "1.2.10" against "1.2.9" is newer
        // (10 > 9), while "1.2" against "1.2.0" is equal and returns false.
        val size = maxOf(latest.size, installed.size)
        for (index in 0 until size) {
            val value = latest.getOrElse(index) { 0 }
            val local = installed.getOrElse(index) { 0 }
            val comparison = value.compareTo(local)
            if (comparison != 0) {
                return comparison > 0
            }
        }
        return false
    }

    /**
     * Combining code and name, e.g. "40:1.2.9", invalidates the cache after any upgrade.
     */
    private fun installedVersion(): String = "$INSTALLED_VERSION_CODE:$INSTALLED_VERSION_NAME"

    private fun readLatestBuildCode(metadata: JSONObject): Int? {
        val keys = listOf(
            "build",
            "buildCode",
            "build_code",
        )
        // Accepts a JSON number (truncated by toInt, so 41.9 becomes 41) or a numeric string, and
        // skips negatives. The first valid key in order wins.
        return keys.firstNotNullOfOrNull { key ->
            when (val value = metadata.opt(key)) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }?.takeIf { it >= 0 }
        }
    }
}
