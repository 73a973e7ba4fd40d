/*
 * Runs the main screen of a remote-unlock client. It opens an unlock window in one of two ways: by
 * saving an unlock state through RemoteService over the internet, or by running a BluetoothClient
 * exchange with a paired device picked from a user-managed list. The unlock button's paths go
 * through verifyUnlock, which asks LocalAuthenticator unless the app lock was already passed. A
 * one-second tick reads a stored "deadline", shows the seconds left and calls lock once it
 * expires. Network and Bluetooth work runs on one background executor, guarded by busy, and
 * results come back to the main thread through handler.
 */
package com.zalroria.remoteunlock

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import huynguyen.hlibs.android.dialog.LanguageSelectorDialog
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent action for locking at once. On creation it clears the authentication grace, and
         * on a new intent it runs lockNow, unless an app-lock prompt is already showing.
         */
        const val ACTION_LOCK_NOW = "com.zalroria.remoteunlock.LOCK_NOW"
        private const val BLUETOOTH_TAG = "RemoteUnlockBluetooth"
        /**
         * Preferences key holding a JSON object that maps a device address to the name the user
         * chose for it.
         */
        private const val BLUETOOTH_NAMES_KEY = "bluetooth_pc_names_json"
    }

    lateinit var service: RemoteService
    /**
     * A single thread, so requests run one at a time in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the preferences are opened on first use, after the Activity has a context.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("remote_unlock", MODE_PRIVATE) }
    private lateinit var authenticator: LocalAuthenticator
    private lateinit var wol: WolController
    /**
     * True while a runRequest or runBluetooth call is in flight. Both return at once when it is
     * set, so a second tap is dropped rather than queued, and tick skips its automatic lock
     * meanwhile.
     */
    private var busy = false
    /**
     * Set through setWolUnlockPending. The screen is kept on while this or unlockRequestPending is
     * true.
     */
    private var wolUnlockPending = false
    private var unlockRequestPending = false
    /**
     * Address held while the connect-permission dialog is open; onRequestPermissionsResult reads
     * and clears it.
     */
    private var pendingWolBluetooth: String? = null
    /**
     * True once the app lock has been passed or an earlier grace could be reused; verifyUnlock
     * then skips a second prompt.
     */
    var appLockVerified = false
    /**
     * True from showAppLock until it is cleared from outside or in onDestroy. While it is set,
     * leaving the app records no time and lock-now requests are ignored.
     */
    var appLockPromptPending = false
    /**
     * elapsedRealtime value taken when the user left the app. onResume compares it with the
     * configured delay. This clock keeps counting during sleep and ignores wall-clock changes.
     */
    private var appLeftAt: Long? = null
    /**
     * The app-lock setting as last seen, so onResume can tell that it was just switched on and
     * should not prompt straight away.
     */
    private var appLockWasEnabled = false
    /**
     * Overlay inflated once into the content frame and kept; later locks reuse the same view.
     */
    var appLockCover: View? = null
    /**
     * Action view of the lock-now menu item, captured when the menu is built so updateQuickLock
     * can enable it or dim it.
     */
    private var quickLockView: View? = null
    /**
     * Together with updateCheckCompleted, decides whether the update menu item is shown; both must
     * be true.
     */
    private var updateAvailable = false
    private var updateCheckCompleted = false
    /**
     * Separate request codes let the permission result tell reopening the device list apart from
     * resuming the address stored for pendingWolBluetooth.
     */
    private val bluetoothPermissionRequest = 3301
    private val wolBluetoothPermissionRequest = 3302

    /**
     * Turning the screen off counts as leaving the app, so the delay check in onResume also covers
     * a phone locked while this screen was open.
     */
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF && AppPreferences.isAppLockEnabled(this@MainActivity) && !appLockPromptPending) {
                appLeftAt = SystemClock.elapsedRealtime()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        // The white theme chosen in Settings holds from the start, not only when its switch changes.
        if (AppPreferences.isWhiteTheme(this)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(state)
        setContentView(R.layout.activity_main)
        // Runs before any Bluetooth exchange can be started from this screen.
        BluetoothClient.ensureKey(this)
        service = RemoteService(this)
        authenticator = LocalAuthenticator(this, ::status)
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the Activity.
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        appLockWasEnabled = AppPreferences.isAppLockEnabled(this)

        // A lock-now launch clears the grace before the canReuse check below is made.
        if (intent?.action == ACTION_LOCK_NOW) {
            LocalAuthenticator.clearGrace(this)
        }
        if (appLockWasEnabled) {
            // If an earlier authentication can be reused, the app lock counts as passed and no
            // cover is shown.
            if (LocalAuthenticator.canReuse(this)) {
                appLockVerified = true
            } else {
                showAppLock()
            }
        }

        // WolController gets callbacks rather than this Activity's fields. It is built after the
        // app-lock check above, which is why showAppLock first tests whether wol is initialized.
        wol = WolController(
            activity = this,
            service = service,
            mode = ::unlockMode,
            authenticate = ::verifyUnlock,
            bluetoothPcs = ::bluetoothPcsForWol,
            unlock = ::finishWolUnlock,
            signIn = ::login,
        )
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        applyOrbitronToToolbar(this, toolbar)
        findViewById<TextView>(R.id.version_text).text = "${BuildConfig.VERSION_NAME}.${BuildConfig.FLAVOR}"
        findViewById<TextView>(R.id.update_text).setOnClickListener { AppUpdateChecker.openUpdatePage(this) }
        findViewById<Button>(R.id.unlock_button).setOnClickListener { unlock() }
        findViewById<Button>(R.id.lock_button).setOnClickListener { lock() }
        // Starts the countdown at once; tick reposts itself every second until onDestroy removes
        // it.
        handler.post(tick)
        // The callback may arrive after the Activity has closed, so views are touched only while
        // it is alive. INVISIBLE keeps the label's layout space, and invalidateOptionsMenu
        // rebuilds the menu so the update item follows the result.
        AppUpdateChecker.checkForAppUpdate(this, true) { version ->
            if (!isFinishing && !isDestroyedCompat()) {
                updateCheckCompleted = true
                updateAvailable = version != null
                findViewById<TextView>(R.id.update_text).apply {
                    visibility = if (version != null) View.VISIBLE else View.INVISIBLE
                    if (version != null) text = getString(R.string.update_available, version)
                }
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Tears down in reverse of setup. Results still posted back after shutdown are dropped by the
     * isFinishing/isDestroyedCompat checks in runRequest and runBluetooth.
     */
    override fun onDestroy() {
        appLockPromptPending = false
        unregisterReceiver(screenOffReceiver)
        wol.destroy()
        authenticator.cancel()
        handler.removeCallbacks(tick)
        worker.shutdown()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    /**
     * Called from outside this class while an unlock is waiting, so the screen stays awake.
     */
    internal fun setWolUnlockPending(active: Boolean) {
        wolUnlockPending = active
        updateKeepScreenOn()
    }

    /**
     * The screen flag follows both pending flags. Clearing one while the other is set keeps the
     * screen on.
     */
    private fun updateKeepScreenOn() {
        if (wolUnlockPending || unlockRequestPending) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Works out whether returning needs the app lock. Example: the delay is 30000 ms, the user
     * left at 100000 and returns at 140000; 40000 ≥ 30000, so the cover shows. Just switching the
     * lock on in Settings marks it passed without a prompt. Switching it off resets verification,
     * so verifyUnlock always asks the authenticator.
     */
    override fun onResume() {
        super.onResume()
        wol.setVisible(!AppPreferences.isWolHidden(this))
        invalidateOptionsMenu()
        val enabled = AppPreferences.isAppLockEnabled(this)
        val justEnabled = enabled && !appLockWasEnabled
        if (justEnabled) appLockVerified = true
        if (!enabled) appLockVerified = false
        appLockWasEnabled = enabled
        val leftAt = appLeftAt
        // Cleared on every resume so a stale time is never reused.
        appLeftAt = null
        if (enabled && !justEnabled && leftAt != null && !appLockPromptPending && SystemClock.elapsedRealtime() - leftAt >= AppPreferences.appLockDelayMillis(this)) {
            // Drops any verification still running before a new prompt starts.
            authenticator.cancel()
            showAppLock()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Covers leaving by Home or Recents; the screen-off receiver covers the display turning
        // off.
        if (AppPreferences.isAppLockEnabled(this) && !appLockPromptPending) appLeftAt = SystemClock.elapsedRealtime()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it and not the launch intent.
        setIntent(intent)
        if (intent.action == ACTION_LOCK_NOW && !appLockPromptPending) {
            // Cleared so the following onResume does not raise a second prompt over the one
            // lockNow shows.
            appLeftAt = null
            lockNow()
        }
    }

    /**
     * Drops the grace and cancels any pending authentication or pending unlock. It then shows the
     * cover, or only reports the cleared grace when the app lock is off. The quick-lock item is
     * refreshed because reuse may no longer be possible.
     */
    private fun lockNow() {
        LocalAuthenticator.clearGrace(this)
        authenticator.cancel()
        wol.cancelPending()
        if (AppPreferences.isAppLockEnabled(this)) {
            showAppLock()
        } else {
            status(getString(R.string.authentication_grace_cleared))
        }
        updateQuickLock()
    }

    // Refreshes the countdown every second and locks again once the deadline has passed.
    private val tick = object : Runnable {
        override fun run() {
            updateQuickLock()
            // Deadline in epoch seconds, where 0 means no open window. Example: deadline 1060 and
            // now 1000 gives 60, shown as "60s" with the lock button visible.
            val deadline = prefs.getLong("deadline", 0)
            val left = deadline - System.currentTimeMillis() / 1000
            // In Bluetooth mode the label shows the mode and the unlock button always stays
            // visible, since runBluetooth never writes a deadline.
            val bluetooth = unlockMode() == "bluetooth"
            findViewById<TextView>(R.id.unlock_status).text = when {
                bluetooth -> getString(R.string.mode_bluetooth)
                left > 0 -> "${left}s"
                else -> getString(R.string.locked)
            }
            findViewById<Button>(R.id.unlock_button).visibility = if (bluetooth || deadline == 0L) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.lock_button).visibility = if (bluetooth || deadline == 0L) View.GONE else View.VISIBLE
            // An expired deadline locks even in Bluetooth mode. While busy the lock is skipped,
            // since runRequest would drop it, and the next tick retries.
            if (deadline != 0L && left <= 0 && !busy) lock()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The quick-lock item is active only when no prompt is showing and a grace could be reused;
     * otherwise it is faded to 0.38 alpha.
     */
    private fun updateQuickLock() {
        val enabled = !appLockPromptPending && LocalAuthenticator.canReuse(this)
        quickLockView?.isEnabled = enabled
        quickLockView?.alpha = if (enabled) 1f else 0.38f
    }

    /**
     * May run from onCreate before wol exists, hence the isInitialized check.
     */
    private fun showAppLock() {
        if (::wol.isInitialized) wol.cancelPending()
        appLockVerified = false
        appLockPromptPending = true
        val root = findViewById<FrameLayout>(android.R.id.content)
        if (appLockCover == null) {
            appLockCover = layoutInflater.inflate(R.layout.app_lock_cover, root, false)
            root.addView(appLockCover)
        }
        // Defers the prompt until the cover has been added. It checks again that the Activity is
        // alive and the prompt is still wanted, since either can change before the post runs.
        root.post {
            if (!isFinishing && !isDestroyedCompat() && appLockPromptPending) {
                authenticator.verify(true, AppLockVerified(this, root))
            }
        }
    }

    private fun verifyUnlock(done: (Boolean) -> Unit) {
        // Skips the prompt only when the app lock is on and was passed; otherwise it asks the
        // authenticator with false, where the app lock passes true.
        if (AppPreferences.isAppLockEnabled(this) && appLockVerified) done(true) else authenticator.verify(false, done)
    }

    internal fun status(value: String) { findViewById<TextView>(R.id.unlock_message).text = value }

    /**
     * Runs task off the main thread and delivers its JSON to done on the main thread. Any
     * exception becomes null, shows the connection error and skips done. busy and the screen flag
     * are reset before the destroyed check, so they never stay set after a dropped result.
     */
    private fun runRequest(
        task: () -> JSONObject,
        keepScreenOn: Boolean = false,
        done: (JSONObject) -> Unit,
    ) {
        if (busy) return
        busy = true
        if (keepScreenOn) {
            unlockRequestPending = true
            updateKeepScreenOn()
        }

        worker.execute {
            val result = try {
                task()
            } catch (e: Exception) {
                null
            }
            handler.post {
                busy = false
                if (keepScreenOn) {
                    unlockRequestPending = false
                    updateKeepScreenOn()
                }
                if (isFinishing || isDestroyedCompat()) return@post

                if (result == null) {
                    status(getString(R.string.connection_error))
                } else {
                    done(result)
                }
            }
        }
    }

    /**
     * isDestroyed exists only from API 17; on older versions this reports false.
     */
    internal fun isDestroyedCompat() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed

    /**
     * Anything other than "bluetooth", including a missing value, counts as internet mode.
     */
    private fun unlockMode() = if (prefs.getString("unlockMode", "internet") == "bluetooth") "bluetooth" else "internet"

    /**
     * Internet unlock: without a stored email and token it goes to sign-in. Otherwise it confirms
     * the session, and a reply lacking "email" counts as an expired session, so it signs out and
     * asks to sign in again. A valid session goes on to verifyUnlock.
     */
    private fun unlock() {
        if (busy) return
        if (unlockMode() == "bluetooth") {
            openBluetoothDevices()
            return
        }
        if (service.email.isEmpty() || service.token.isEmpty()) {
            login()
            return
        }
        runRequest({ service.oauth(service.credentials().put("action", "checkSession")) }, keepScreenOn = true) {
            if (!it.has("email")) {
                service.logout()
                login()
            } else {
                verifyUnlock(UnlockVerified(this))
            }
        }
    }

    /**
     * Lists the saved devices that are still paired. From Android 12 the connect permission must
     * be granted first; if it is missing, the permission is requested and the result handler calls
     * this again.
     */
    private fun openBluetoothDevices() {
        Log.i(BLUETOOTH_TAG, "Opening paired devices; Android API ${Build.VERSION.SDK_INT}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i(BLUETOOTH_TAG, "Requesting Bluetooth connect permission")
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), bluetoothPermissionRequest)
            return
        }

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            Log.w(BLUETOOTH_TAG, "Bluetooth adapter missing or disabled")
            status(getString(R.string.bluetooth_enable))
            return
        }

        // Reading bonded devices can throw SecurityException when the permission is missing, so
        // that case shows a status instead of crashing.
        val paired = try {
            adapter.bondedDevices.toList().sortedWith(DeviceOrder())
        } catch (e: SecurityException) {
            Log.e(BLUETOOTH_TAG, "Cannot read paired devices: permission denied", e)
            status(getString(R.string.bluetooth_permission))
            return
        }
        Log.i(BLUETOOTH_TAG, "Paired device count=${paired.size}")
        val saved = savedBluetoothDevices()
        // Only paired devices whose address was saved are offered. Saved devices that are no
        // longer paired do not appear.
        val added = paired.filter { it.address in saved }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.bluetooth_choose_added)
            .setNeutralButton(R.string.bluetooth_add_button) { _, _ -> showBluetoothAdd(paired) }
            .setNegativeButton(android.R.string.cancel, null)
        if (added.isEmpty()) {
            dialog.setMessage(R.string.bluetooth_no_added)
        } else {
            dialog.setAdapter(addedDevicesAdapter(added)) { _, which ->
                verifyUnlock(AddedDeviceUnlock(this, added, which))
            }
        }
        val shown = dialog.create()
        // The long-press listener is installed once the dialog is shown, because its list view
        // only exists then. The index matches added, since the adapter was built from that same
        // list.
        if (added.isNotEmpty()) {
            shown.setOnShowListener {
                shown.listView.setOnItemLongClickListener { _, _, index, _ ->
                    shown.dismiss()
                    showBluetoothDeviceMenu(added[index])
                    true
                }
            }
        }
        shown.show()
    }

    /**
     * Final step handed to WolController. In internet mode the session is checked as in unlock,
     * then grant opens the window directly. In Bluetooth mode a null or empty address ends it
     * silently, and a missing permission parks the address until the request returns.
     */
    private fun finishWolUnlock(mode: String, bluetoothAddress: String?) {
        if (mode == "internet") {
            if (service.email.isEmpty() || service.token.isEmpty()) {
                login()
                return
            }
            runRequest({ service.oauth(service.credentials().put("action", "checkSession")) }, keepScreenOn = true) {
                if (!it.has("email")) {
                    service.logout()
                    login()
                } else {
                    grant()
                }
            }
            return
        }
        val address = bluetoothAddress?.takeIf { it.isNotEmpty() } ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingWolBluetooth = address
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), wolBluetoothPermissionRequest)
        } else {
            connectWolBluetooth(address)
        }
    }

    private fun connectWolBluetooth(address: String) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // Only a device still bonded with that address is used; an unpaired address reports
            // Bluetooth as unavailable.
            val device = adapter?.bondedDevices?.firstOrNull { it.address == address }
            if (adapter == null || !adapter.isEnabled || device == null) {
                status(getString(R.string.bluetooth_enable))
                return
            }
            runBluetooth(device, false)
        } catch (_: SecurityException) {
            status(getString(R.string.bluetooth_permission))
        }
    }

    /**
     * Returns a copy, because the set that SharedPreferences returns must not be modified.
     */
    private fun savedBluetoothDevices() = prefs.getStringSet("added_bluetooth_pcs", emptySet())?.toSet().orEmpty()

    /**
     * commit is synchronous and returns whether the write succeeded, which callers use to choose
     * their message.
     */
    private fun saveBluetoothDevices(addresses: Set<String>) =
        prefs.edit().putStringSet("added_bluetooth_pcs", HashSet(addresses)).commit()

    /**
     * Missing or malformed JSON falls back to an empty object, so every device keeps its default
     * name.
     */
    private fun bluetoothNamesConfig(): JSONObject = try {
        JSONObject(prefs.getString(BLUETOOTH_NAMES_KEY, "{}") ?: "{}")
    } catch (_: JSONException) {
        JSONObject()
    }

    /**
     * Name order: the user's custom name, then the system name, then the "unknown" label.
     */
    private fun bluetoothDisplayName(device: BluetoothDevice): String {
        val custom = bluetoothNamesConfig().optString(device.address, "")
        if (custom.isNotBlank()) return custom
        @SuppressLint("MissingPermission")
        val deviceName = device.name
        return deviceName?.takeIf { it.isNotBlank() } ?: getString(R.string.bluetooth_unknown)
    }

    /**
     * Maps each saved address to a display name, including addresses no longer paired. A system
     * name equal to the address is skipped. Example: saved {A}, no custom name, system name "Desk"
     * gives A → "Desk". The map keeps the EntryOrder sort, because toMap preserves insertion
     * order.
     */
    private fun bluetoothPcsForWol(): Map<String, String> {
        val names = bluetoothNamesConfig()
        val systemNames = try {
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.associate { device ->
                @SuppressLint("MissingPermission")
                val name = device.name.orEmpty()
                device.address to name
            }.orEmpty()
        } catch (_: SecurityException) {
            emptyMap()
        }
        val saved = savedBluetoothDevices()
        return saved.associateWith { address ->
            names.optString(address, "").takeIf { it.isNotBlank() }
                ?: systemNames[address]?.takeIf { it.isNotBlank() && !it.equals(address, ignoreCase = true) }
                ?: getString(R.string.bluetooth_unknown)
        }.toList().sortedWith(EntryOrder()).toMap()
    }

    private fun addedDevicesAdapter(devices: List<BluetoothDevice>): ArrayAdapter<String> {
        return AddedDevicesAdapter(this, devices.map { bluetoothDisplayName(it) })
    }

    /**
     * Item 0 renames and any other item asks to remove. Removal drops the name and the address in
     * one commit. Every way out reopens the device list.
     */
    private fun showBluetoothDeviceMenu(device: BluetoothDevice) {
        val name = bluetoothDisplayName(device)
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(arrayOf(getString(R.string.bluetooth_rename), getString(R.string.bluetooth_remove))) { _, which ->
                if (which == 0) renameBluetoothDevice(device) else {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.bluetooth_remove_confirm, name))
                        .setNegativeButton(android.R.string.cancel) { _, _ -> openBluetoothDevices() }
                        .setPositiveButton(R.string.bluetooth_remove) { _, _ ->
                            val names = bluetoothNamesConfig().apply { remove(device.address) }
                            val addresses = savedBluetoothDevices() - device.address
                            if (!prefs.edit().putStringSet("added_bluetooth_pcs", HashSet(addresses))
                                    .putString(BLUETOOTH_NAMES_KEY, names.toString()).commit()) {
                                status(getString(R.string.bluetooth_config_save_failed))
                            }
                            openBluetoothDevices()
                        }
                        .show()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> openBluetoothDevices() }
            .setOnCancelListener { openBluetoothDevices() }
            .show()
    }

    /**
     * The save button's listener is replaced after the dialog is shown, so the dialog stays open
     * on a blank name or a failed write. Names are stored trimmed.
     */
    private fun renameBluetoothDevice(device: BluetoothDevice) {
        val input = EditText(this).apply {
            setSingleLine(true)
            setText(bluetoothDisplayName(device))
            selectAll()
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.bluetooth_rename)
            .setView(input)
            .setNegativeButton(android.R.string.cancel) { _, _ -> openBluetoothDevices() }
            .setOnCancelListener { openBluetoothDevices() }
            .setPositiveButton(R.string.save, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val value = input.text.toString().trim()
                if (value.isEmpty()) {
                    input.error = getString(R.string.bluetooth_name_required)
                } else if (prefs.edit().putString(BLUETOOTH_NAMES_KEY, bluetoothNamesConfig().put(device.address, value).toString()).commit()) {
                    dialog.dismiss()
                    openBluetoothDevices()
                } else {
                    input.error = getString(R.string.bluetooth_config_save_failed)
                }
            }
        }
        dialog.show()
    }

    /**
     * Appends the address so devices with the same name can be told apart.
     */
    private fun bluetoothNames(devices: List<BluetoothDevice>) = devices.map {
        @SuppressLint("MissingPermission")
        val name = it.name ?: getString(R.string.bluetooth_unknown)
        "$name (${it.address})"
    }.toTypedArray()

    /**
     * Offers paired devices not yet saved. With none, the message tells "nothing paired" apart
     * from "all already added". The choice starts at -1, and the add button's listener is replaced
     * so pressing it without a choice keeps the dialog open. The device is saved only by
     * runBluetooth after a successful exchange.
     */
    private fun showBluetoothAdd(paired: List<BluetoothDevice>) {
        val candidates = paired.filterNot { it.address in savedBluetoothDevices() }
        if (candidates.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.bluetooth_select_pc)
                .setMessage(if (paired.isEmpty()) R.string.bluetooth_pair_first else R.string.bluetooth_no_candidates)
                .setPositiveButton(R.string.bluetooth_settings) { _, _ ->
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        var selected = -1
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.bluetooth_select_pc)
            .setSingleChoiceItems(bluetoothNames(candidates), -1) { _, which -> selected = which }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.bluetooth_add_button, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (selected < 0) {
                    Toast.makeText(this, R.string.bluetooth_select_first, Toast.LENGTH_SHORT).show()
                } else {
                    val device = candidates[selected]
                    dialog.dismiss()
                    AlertDialog.Builder(this)
                        .setMessage(R.string.bluetooth_add_instructions)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.continue_label) { _, _ ->
                            verifyUnlock(AddBluetoothDeviceUnlock(this, device))
                        }
                        .show()
                }
            }
        }
        dialog.show()
    }

    /**
     * An empty results array, as happens when the request is interrupted, is handled as a denial.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        if (code == bluetoothPermissionRequest) {
            Log.i(BLUETOOTH_TAG, "Bluetooth connect permission granted=${results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED}")
            if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) openBluetoothDevices()
            else status(getString(R.string.bluetooth_permission))
        }
        if (code == wolBluetoothPermissionRequest) {
            val address = pendingWolBluetooth
            pendingWolBluetooth = null
            if (address != null && results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
                connectWolBluetooth(address)
            } else {
                status(getString(R.string.bluetooth_permission))
            }
        }
    }

    /**
     * Runs one exchange with device on the worker. A failure stage from ExchangeException selects
     * the message: "rejected", "timeout" and "read_response" have their own text, and any other
     * stage or unexpected error shows the generic failure. With addDevice, the address is saved
     * only after success, and a failed save has its own message.
     */
    internal fun runBluetooth(device: BluetoothDevice, addDevice: Boolean) {
        if (busy) return
        busy = true
        unlockRequestPending = true
        updateKeepScreenOn()
        status(getString(R.string.bluetooth_connecting))
        worker.execute {
            val failure = try {
                BluetoothClient.exchange(this@MainActivity, device)
                null
            } catch (e: BluetoothClient.ExchangeException) {
                e.stage
            } catch (e: Exception) {
                Log.e(BLUETOOTH_TAG, "Unexpected Bluetooth error", e)
                "unknown"
            }
            handler.post {
                busy = false
                unlockRequestPending = false
                updateKeepScreenOn()
                if (isFinishing || isDestroyedCompat()) return@post
                status(getString(when (failure) {
                    null -> if (addDevice) {
                        if (saveBluetoothDevices(savedBluetoothDevices() + device.address)) R.string.bluetooth_added else R.string.bluetooth_save_failed
                    } else R.string.bluetooth_approved
                    "rejected" -> R.string.bluetooth_rejected
                    "timeout" -> R.string.bluetooth_timeout
                    "read_response" -> R.string.bluetooth_no_response
                    else -> R.string.bluetooth_failed
                }))
            }
        }
    }

    internal fun grant() {
        // The time is taken before the request, so the window runs 60 seconds from the tap.
        // Example: now 1000 gives deadline 1060. The deadline is stored only if save did not
        // throw.
        val now = System.currentTimeMillis() / 1000
        runRequest({ service.save(true, now); JSONObject() }, keepScreenOn = true) {
            prefs.edit().putLong("deadline", now + 60).apply()
            status("")
        }
    }

    private fun lock() {
        // Not kept on-screen like grant. Removing the deadline makes tick read 0, show "locked"
        // and bring back the unlock button.
        runRequest({ service.save(false, 0); JSONObject() }) {
            prefs.edit().remove("deadline").apply()
            status("")
        }
    }

    private fun input(hint: Int, password: Boolean = false) = EditText(this).apply {
        setHint(hint)
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT
    }

    /**
     * The address must contain "@". With a password the request is a passwordLogin; without one,
     * the device name is sent instead. prepare runs before credentials() builds the request.
     */
    private fun login() {
        val email = input(R.string.email).apply {
            setText(service.email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = input(R.string.password_optional, true)
        AlertDialog.Builder(this)
            .setTitle(R.string.sign_in)
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 0, 24, 0)
                addView(email)
                addView(password)
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.continue_label) { _, _ ->
                val address = email.text.toString().trim()
                val pass = password.text.toString().trim()
                if (!address.contains("@")) {
                    status(getString(R.string.invalid_email))
                    return@setPositiveButton
                }
                service.prepare(address)
                val request = service.credentials()
                if (pass.isNotEmpty()) request.put("action", "passwordLogin").put("password", pass)
                else request.put("deviceName", service.device)
                runRequest(
                    LoginRequest(this, request),
                    done = LoginDone(this, pass),
                )
            }
            .show()
    }

    internal fun emailPin() {
        val pin = input(R.string.email_pin).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(this)
            .setTitle(R.string.email_pin)
            .setView(pin)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.resend) { _, _ ->
                runRequest(EmailPinResend(this), done = EmailPinResendDone(this))
            }
            .setPositiveButton(R.string.continue_label) { _, _ ->
                val value = pin.text.toString().trim()
                // Exactly six characters are required before the code is sent.
                if (value.length != 6) {
                    status(getString(R.string.invalid_email_pin))
                    return@setPositiveButton
                }
                runRequest(EmailPinVerify(this, value), done = EmailPinVerifyDone(this))
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.navigation_menu, menu)
        menu.findItem(R.id.nav_lock_now).apply {
            isVisible = true
            quickLockView = actionView
            updateQuickLock()
            // The click checks the same condition as updateQuickLock, so a stale enabled state
            // cannot trigger lockNow.
            actionView?.setOnClickListener { if (!appLockPromptPending && LocalAuthenticator.canReuse(this@MainActivity)) lockNow() }
        }
        val bluetooth = unlockMode() == "bluetooth"
        menu.findItem(R.id.nav_mode).apply {
            setTitle(if (bluetooth) R.string.mode_bluetooth else R.string.mode_internet)
            setIcon(if (bluetooth) R.drawable.ic_mode_bluetooth else R.drawable.ic_mode_internet)
        }
        // Item 1001 is added in code, and its title follows whether a token is stored;
        // onOptionsItemSelected routes it to sign-in or profile.
        menu.add(0, 1001, 0, if (service.token.isEmpty()) R.string.sign_in else R.string.profile)
        menu.findItem(R.id.nav_update).isVisible = updateCheckCompleted && updateAvailable
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.nav_mode -> {
            // Toggles the mode. The tick is removed before it is reposted, so the labels refresh
            // at once without starting a second one-second chain.
            prefs.edit().putString("unlockMode", if (unlockMode() == "internet") "bluetooth" else "internet").apply()
            invalidateOptionsMenu()
            status("")
            handler.removeCallbacks(tick)
            handler.post(tick)
            true
        }
        1001 -> {
            if (service.token.isEmpty()) login() else profile()
            true
        }
        R.id.nav_language -> {
            LanguageSelectorDialog.show(supportFragmentManager)
            true
        }
        R.id.nav_update -> {
            AppUpdateChecker.openUpdatePage(this)
            true
        }
        R.id.nav_settings -> openPage(SettingsActivity::class.java)
        R.id.nav_information -> openPage(InformationActivity::class.java)
        R.id.nav_help -> openPage(HelpActivity::class.java)
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Checks the session first. A reply without "email" signs out, rebuilds the menu and reopens
     * sign-in; otherwise hasPassword decides whether the offer is to change or to create a
     * password.
     */
    private fun profile() {
        runRequest({ service.oauth(service.credentials().put("action", "checkSession")) }) {
            if (!it.has("email")) {
                service.logout()
                invalidateOptionsMenu()
                login()
                return@runRequest
            }
            val hasPassword = it.optBoolean("hasPassword")
            AlertDialog.Builder(this)
                .setTitle(R.string.profile)
                .setMessage("${service.email}\n${service.device}")
                .setPositiveButton(if (hasPassword) R.string.change_password else R.string.create_password) { _, _ ->
                    passwordDialog(hasPassword)
                }
                .setNegativeButton(R.string.sign_out) { _, _ -> service.logout(); invalidateOptionsMenu() }
                .setNeutralButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun passwordDialog(hasPassword: Boolean) {
        val current = input(R.string.current_password, true)
        val newPassword = input(R.string.new_password, true)
        AlertDialog.Builder(this)
            .setTitle(if (hasPassword) R.string.change_password else R.string.create_password)
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                if (hasPassword) addView(current)
                addView(newPassword)
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val password = newPassword.text.toString().trim()
                // The new password must be 4 to 1024 characters after trimming. The old password
                // is sent only when one already exists.
                if (password.length !in 4..1024) {
                    status(getString(R.string.invalid_password))
                    return@setPositiveButton
                }
                val request = service.credentials()
                    .put("action", if (hasPassword) "changePassword" else "createPassword")
                    .put("password", password)
                if (hasPassword) request.put("oldPassword", current.text.toString().trim())
                runRequest(PasswordRequest(this, request), done = PasswordDone(this))
            }
            .show()
    }

    /**
     * Returns true so menu branches can use it directly as their handled result.
     */
    private fun openPage(cls: Class<out Activity>): Boolean {
        startActivity(Intent(this, cls))
        return true
    }

}
