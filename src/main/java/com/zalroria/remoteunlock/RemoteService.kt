/*
 * Keeps an email, a random hex token and a generated device name in private shared preferences,
 * and sends them as JSON POST bodies to a remote service. credentials() reads whatever is stored,
 * so prepare must run first or empty strings are sent. Settings and WOL data go through the
 * appdata endpoint under fixed app and key names. post() turns a reply that is not JSON into an
 * error object, while readWol and saveWol throw IOException instead. Each call runs synchronously
 * and blocks the calling thread.
 */
package com.zalroria.remoteunlock

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.IOException
import java.security.SecureRandom
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class RemoteService(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE)
    private val client = OkHttpClient()
    val email get() = prefs.getString("email", "") ?: ""
    val token get() = prefs.getString("token", "") ?: ""
    /**
     * Built once and then persisted, e.g. "Maker Model-" plus 8 hex chars from randomHex(4), so
     * later reads return the same name.
     */
    val device: String get() {
        var device = prefs.getString("device", null)
        if (device == null) {
            device = Build.MANUFACTURER + " " + Build.MODEL + "-" + randomHex(4)
            prefs.edit().putString("device", device).apply()
        }
        return device
    }
    fun prepare(email: String) {
        // 128 random bytes give a 256-character hex token; an existing token of that size is kept
        val token = if (token.length == 256) token else randomHex(128)
        prefs.edit().putString("email", email).putString("token", token).apply()
    }
    /**
     * Only the token is removed, so the next prepare sees length 0 rather than 256 and creates a
     * new token while keeping the email and device.
     */
    fun logout() {
        prefs.edit().remove("token").apply()
    }
    fun oauth(body: JSONObject): JSONObject = post("https://api.unlock-service.example/oauth", body)
    fun credentials(): JSONObject = JSONObject().put("email", email).put("token", token)
    /**
     * Any reply without success true throws, including the error object post() builds when the
     * reply is not JSON.
     */
    fun save(allow: Boolean, timestamp: Long) {
        val body = credentials()
            .put("action", "save")
            .put("appId", "com.example.remoteunlock")
            .put("keyName", "settings")
            .put("value", JSONObject().put("allow", allow).put("expired", timestamp))
        if (!post("https://api.unlock-service.example/appdata", body).optBoolean("success")) throw Exception("save failed")
    }
    fun readWol(): JSONObject {
        val body = credentials()
            .put("action", "read")
            .put("appId", "com.example.remoteunlock")
            .put("keyName", "wol")
        val request = Request.Builder()
            .url("https://api.unlock-service.example/appdata")
            .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString()))
            .build()
        client.newCall(request).execute().use { response ->
            // Nothing stored yet
            if (response.code == 404) return JSONObject()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val json = JSONObject(response.body?.string() ?: throw IOException("Empty response"))
            val devices = json.optJSONObject("value") ?: throw IOException("Invalid WOL list")
            // Every key must map to an array; a single entry that is not an array rejects the
            // whole list.
            devices.keys().forEach { id ->
                if (devices.optJSONArray(id) == null) throw IOException("Invalid WOL adapters")
            }
            return devices
        }
    }
    fun saveWol(value: JSONObject) {
        val body = credentials()
            .put("action", "save")
            .put("appId", "com.example.remoteunlock")
            .put("keyName", "wol")
            .put("value", value)
        val request = Request.Builder()
            .url("https://api.unlock-service.example/appdata")
            .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), body.toString()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val json = JSONObject(response.body?.string() ?: throw IOException("Empty response"))
            if (!json.optBoolean("success")) throw IOException("WOL save failed")
        }
    }
    private fun post(url: String, data: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), data.toString()))
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            // HTTP status is not checked, so an error reply with a JSON body is returned as is; an
            // empty or non-JSON body, e.g. on a 502, becomes {"error":"HTTP 502"}.
            return try { JSONObject(body) } catch (_: Exception) { JSONObject().put("error", "HTTP ${response.code}") }
        }
    }
    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so size n gives 2n
     * characters.
     */
    private fun randomHex(size: Int): String = ByteArray(size).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 255) }
}
