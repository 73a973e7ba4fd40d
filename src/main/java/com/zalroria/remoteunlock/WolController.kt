/*
 * Keeps a per-PC list of network adapters, cached in preferences and refreshed through
 * service.readWol, plus per-PC options, and shows the PC names in a RecyclerView. Tapping a row
 * records it as recent and asks the caller to authenticate. It may then ask for a Bluetooth link,
 * sends magic packets on a background worker, and runs a main-thread countdown that ends by
 * calling the unlock callback. Only one PC can be pending at a time: pending, cancelled,
 * countdownPc and ticker together describe that run, and cancelPending, a second tap on the same
 * row or destroy tear it down. Background results are always posted back to the main looper, which
 * checks stopped before touching views.
 */
package com.zalroria.remoteunlock

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/** Lists Wake-on-LAN devices, sends magic packets, and runs an unlock after a countdown. */
class WolController(
    private val activity: MainActivity,
    private val service: RemoteService,
    private val mode: () -> String,
    private val authenticate: ((Boolean) -> Unit) -> Unit,
    private val bluetoothPcs: () -> Map<String, String>,
    private val unlock: (String, String) -> Unit,
    private val signIn: () -> Unit,
) {
    /**
     * Holds three keys: wol_list (PC name to adapter array), wol_options (per-PC settings) and
     * wol_recent (names in recent-use order).
     */
    private val prefs = activity.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so a list load, a delete and a packet send run one at a time in submission
     * order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
    private val status = activity.findViewById<TextView>(R.id.wol_status)
    private val list = activity.findViewById<RecyclerView>(R.id.wol_devices)
    private val empty = activity.findViewById<TextView>(R.id.wol_empty)
    private val listAdapter = DeviceAdapter()

    /**
     * Maps each PC name to a JSON array of adapter objects with mac, name and ip fields; stored
     * text that fails to parse becomes an empty object.
     */
    private var devices = parseObject(prefs.getString("wol_list", "{}"))
    /**
     * Maps a PC name to an object with mac, useIp, ports, delay and bluetoothId; written only by
     * the configure dialog and the Bluetooth prompt in start.
     */
    private var options = parseObject(prefs.getString("wol_options", "{}"))
    /**
     * True while a list load or delete is running; it blocks another reload, the settings list and
     * another delete.
     */
    private var listBusy = false
    /**
     * The PC whose unlock run is in progress, from the tap until the countdown ends or is
     * cancelled.
     */
    private var pending: String? = null
    /**
     * Flag shared with the send tasks and the ticker of the current run; setting it true stops
     * both.
     */
    private var cancelled: AtomicBoolean? = null
    /**
     * Set only once packets were sent and the countdown is running; it drives the clock mark on
     * the row and the second-tap cancel.
     */
    private var countdownPc: String? = null
    private var ticker: Runnable? = null
    /**
     * Set by destroy so that callbacks still queued on the handler return early.
     */
    private var stopped = false

    init {
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = listAdapter
        refresh.setOnRefreshListener { reload() }
        activity.findViewById<View>(R.id.wol_settings).setOnClickListener { settingsList() }
        render()
    }

    /**
     * Assign pending only through here so the activity always knows whether a WOL unlock is
     * waiting.
     */
    private fun setPending(value: String?) {
        pending = value
        activity.setWolUnlockPending(value != null)
    }

    private fun parseObject(raw: String?) = runCatching { JSONObject(raw ?: "{}") }.getOrDefault(JSONObject())
    /**
     * Rounds half up: 64 dp at density 2.625 gives 168 + 0.5, which truncates to 168 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    private fun adapter(pc: String) = devices.optJSONArray(pc) ?: JSONArray()
    private fun option(pc: String) = options.optJSONObject(pc) ?: JSONObject()

    /**
     * Separators may sit anywhere, so "aabb.ccdd.eeff" and "AA-BB-01-02-03-04" both give six
     * bytes; any other length or a non-hex character gives null.
     */
    private fun macBytes(value: String): ByteArray? {
        val compact = value.replace(":", "").replace("-", "").replace(".", "")
        if (compact.length != 12 || compact.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        return ByteArray(6) { compact.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Non-object entries and adapters with an unparsable MAC are dropped, so a PC with no valid
     * adapter shows as a disabled row.
     */
    private fun adapters(pc: String): List<JSONObject> = adapter(pc).let { array ->
        (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }.filter { macBytes(it.optString("mac")) != null }
    }

    /**
     * Prefers the adapter whose MAC matches the saved option, ignoring case, then the first valid
     * one; null only when none is valid.
     */
    private fun selected(pc: String): JSONObject? {
        val candidates = adapters(pc)
        val mac = option(pc).optString("mac")
        return candidates.firstOrNull { it.optString("mac").equals(mac, true) } ?: candidates.firstOrNull()
    }

    /**
     * Only keys whose value is a JSON array count as devices.
     */
    private fun names(): List<String> {
        val deviceNames = devices.keys().asSequence().filter { devices.optJSONArray(it) != null }.toList()
        // Names missing from the recent list rank at Int.MAX_VALUE: recent [B, A] with devices A,
        // B, C, D orders as B, A, C, D.
        val recentIndex = recentDevices().withIndex().associate { it.value to it.index }
        // Most recently used first, the rest alphabetically.
        return deviceNames.sortedWith(compareBy<String> { recentIndex[it] ?: Int.MAX_VALUE }.thenBy { it })
    }

    /**
     * Malformed stored JSON yields an empty list; empty entries are dropped and duplicates keep
     * their first position.
     */
    private fun recentDevices() = runCatching { JSONArray(prefs.getString("wol_recent", "[]") ?: "[]") }
        .getOrDefault(JSONArray()).let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) } }.distinct()

    private fun recordClick(pc: String) {
        // Moves pc to the front, drops its older entry and keeps at most 100 names; apply writes
        // asynchronously while render re-sorts at once.
        val recent = (listOf(pc) + recentDevices().filterNot { it == pc }).take(100)
        prefs.edit().putString("wol_recent", JSONArray(recent).toString()).apply()
        render()
    }

    private fun render() {
        val visible = names()
        empty.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (visible.isEmpty()) View.GONE else View.VISIBLE
        // 64 dp per row capped at 240 dp: three rows give 192 dp, five would give 320 and are
        // capped, so the list scrolls.
        list.layoutParams = list.layoutParams.apply { height = dp((visible.size * 64).coerceAtMost(240)) }
        listAdapter.update(visible)
    }

    private fun reload() {
        // A refresh during a load only stops the spinner; the running load will still deliver its
        // result.
        if (listBusy) return refresh.run { isRefreshing = false }
        // Without credentials no network call is made; the status asks to log in and signIn is
        // invoked.
        if (service.email.isEmpty() || service.token.isEmpty()) {
            refresh.isRefreshing = false
            status.setText(R.string.wol_login)
            return signIn()
        }
        listBusy = true
        worker.execute {
            // Any exception from readWol becomes null and ends in the load-failed message.
            val result = runCatching { service.readWol() }.getOrNull()
            handler.post {
                listBusy = false
                // After destroy the result is dropped, though listBusy is still cleared.
                if (stopped) return@post
                refresh.isRefreshing = false
                // devices is replaced only when the synchronous commit succeeds, so memory and
                // cache stay in step; a failed commit keeps the old list.
                if (result != null && prefs.edit().putString("wol_list", result.toString()).commit()) {
                    devices = result
                    status.setText(R.string.wol_title)
                    render()
                } else {
                    status.setText(R.string.wol_load_failed)
                }
            }
        }
    }

    fun setVisible(visible: Boolean) {
        activity.findViewById<View>(R.id.wol_card).visibility = if (visible) View.VISIBLE else View.GONE
        // Pull-to-refresh stays off while the card is hidden or a load or delete holds listBusy.
        refresh.isEnabled = visible && !listBusy
    }

    fun cancelPending() {
        val hadUnlock = pending != null
        // Setting the flag makes in-flight send tasks stop before their next round and makes their
        // posted result be ignored.
        cancelled?.set(true)
        ticker?.let(handler::removeCallbacks)
        cancelled = null
        ticker = null
        countdownPc = null
        setPending(null)
        // The cancelled message appears only when a run was actually pending.
        if (hadUnlock) {
            status.setText(R.string.wol_cancelled)
            render()
        }
    }

    private fun settingsList() {
        // Ignored while a load or delete runs; with no devices the dialog shows a message instead
        // of items.
        if (listBusy) return
        val visible = names()
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.wol_settings).setNegativeButton(android.R.string.cancel, null)
        if (visible.isEmpty()) dialog.setMessage(R.string.wol_empty) else dialog.setItems(visible.toTypedArray()) { _, index -> configure(visible[index]) }
        dialog.show()
    }

    private fun textInput(label: Int, value: String, inputType: Int) = EditText(activity).apply {
        hint = activity.getString(label)
        setText(value)
        this.inputType = inputType
        setSingleLine(true)
    }

    private fun configure(pc: String) {
        // Saved values seed the form; missing ones default to ports "7,9", delay 20 and useIp off.
        val current = option(pc)
        val adapters = adapters(pc)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(16))
        }
        val group = RadioGroup(activity)
        // Taken from selected, so the saved adapter is checked, or the first one when the saved
        // MAC no longer exists.
        val currentMac = selected(pc)?.optString("mac").orEmpty()
        adapters.forEachIndexed { index, adapter ->
            group.addView(RadioButton(activity).apply {
                // IDs start at 1 because RadioGroup reports -1 when nothing is checked; that maps
                // to index -2 and fails the range check on Save.
                id = index + 1
                text = "${adapter.optString("name")}  ${adapter.optString("mac")}  ${adapter.optString("ip")}"
            })
            if (adapter.optString("mac").equals(currentMac, true)) group.check(index + 1)
        }
        content.addView(group)
        val useIp = CheckBox(activity).apply {
            setText(R.string.wol_ip)
            isChecked = current.optBoolean("useIp", false)
        }
        val ports = textInput(R.string.wol_ports, current.optString("ports", "7,9"), InputType.TYPE_CLASS_TEXT)
        val delay = textInput(R.string.wol_delay, current.optInt("delay", 20).toString(), InputType.TYPE_CLASS_NUMBER)
        content.addView(useIp)
        content.addView(TextView(activity).apply { setText(R.string.wol_ports) })
        content.addView(ports)
        content.addView(TextView(activity).apply { setText(R.string.wol_delay) })
        content.addView(delay)
        // Local copy of the link; the picker and unlink change it, and it is stored only when Save
        // succeeds.
        var linked = current.optString("bluetoothId")
        val link = Button(activity).apply { isAllCaps = false }
        fun updateLink() {
            // Shows the not-linked text when the id is empty or no longer among the Bluetooth PCs.
            val name = bluetoothPcs()[linked]
            link.text = if (name != null) "${activity.getString(R.string.wol_link)}: $name" else activity.getString(R.string.wol_not_linked)
        }
        updateLink()
        link.setOnClickListener {
            val added = bluetoothPcs()
            val ids = added.keys.toList()
            AlertDialog.Builder(activity).setTitle(R.string.wol_link).setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.wol_unlink) { _, _ -> linked = ""; updateLink() }
                .apply {
                    if (ids.isEmpty()) setMessage(R.string.bluetooth_no_added)
                    else setItems(ids.map { added[it] ?: it }.toTypedArray()) { _, index -> linked = ids[index]; updateLink() }
                }.show()
        }
        content.addView(link)
        val dialog = AlertDialog.Builder(activity).setTitle(pc)
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.wol_delete) { _, _ -> confirmDelete(pc) }
            .setPositiveButton(R.string.save, null)
            .create()
        dialog.setOnShowListener {
            // Replaces the default handler so invalid input keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val adapterIndex = group.checkedRadioButtonId - 1
                val portList = parsePorts(ports.text.toString())
                // A blank delay means 20 seconds; non-numeric text gives null, which fails
                // validation. For example, "abc" shows the toast and the dialog stays open.
                val wait = delay.text.toString().trim().let { if (it.isEmpty()) 20 else it.toIntOrNull() }
                if (adapterIndex !in adapters.indices || portList == null || wait == null || wait !in 0..86400) {
                    Toast.makeText(activity, R.string.wol_invalid, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // The whole option object for the PC is replaced, so fields not set here are
                // dropped.
                options.put(pc, JSONObject().put("mac", adapters[adapterIndex].optString("mac")).put("useIp", useIp.isChecked)
                    .put("ports", portList.joinToString(",")).put("delay", wait).put("bluetoothId", linked))
                // Options are written with apply, unlike wol_list, which uses commit.
                prefs.edit().putString("wol_options", options.toString()).apply()
                dialog.dismiss()
                render()
            }
        }
        dialog.show()
    }

    private fun confirmDelete(pc: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.wol_delete)
            .setMessage(activity.getString(R.string.wol_delete_confirm, pc))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.wol_delete) { _, _ -> deleteDevice(pc) }
            .show()
    }

    private fun deleteDevice(pc: String) {
        if (listBusy) return
        if (service.email.isEmpty() || service.token.isEmpty()) {
            status.setText(R.string.wol_login)
            return signIn()
        }
        // A pending unlock for the PC being deleted is cancelled first.
        if (pending == pc) cancelPending()
        listBusy = true
        refresh.isEnabled = false
        status.setText(R.string.wol_deleting)
        worker.execute {
            // The server list is read fresh, the PC is removed and the list is saved back; a
            // failure in either call yields null and keeps the old list.
            val updated = try {
                val current = service.readWol()
                current.remove(pc)
                service.saveWol(current)
                current
            } catch (e: Exception) {
                Log.w("RemoteUnlockWol", "Could not delete WOL device", e)
                null
            }
            handler.post {
                listBusy = false
                if (stopped) return@post
                // Refresh comes back only if AppPreferences.isWolHidden returns false for the
                // activity.
                refresh.isEnabled = !AppPreferences.isWolHidden(activity)
                if (updated == null) {
                    status.setText(R.string.wol_delete_failed)
                } else {
                    // The in-memory list is updated even if the cache commit fails; the status
                    // then reports the cache failure.
                    devices = updated
                    render()
                    if (prefs.edit().putString("wol_list", updated.toString()).commit()) {
                        status.setText(R.string.wol_deleted)
                    } else {
                        status.setText(R.string.wol_deleted_cache_failed)
                    }
                }
            }
        }
    }

    private fun parsePorts(value: String): List<Int>? {
        // Blank input means "7,9". Each piece must be digits only, so "9,,7" fails on the empty
        // piece. One bad piece, more than 32 pieces or a port outside 1..65535 rejects the whole
        // list; " 9, 7,9" gives [9, 7].
        val ports = value.trim().ifEmpty { "7,9" }.split(',').map { port ->
            port.trim().takeIf { it.all { c -> c in '0'..'9' } }?.toIntOrNull()
        }
        return ports.takeIf { it.size <= 32 && it.all { port -> port != null && port in 1..65535 } }?.filterNotNull()?.distinct()
    }

    private fun start(pc: String) {
        recordClick(pc)
        // A second tap during the countdown cancels it.
        if (countdownPc == pc) {
            cancelled?.set(true)
            ticker?.let(handler::removeCallbacks)
            countdownPc = null
            setPending(null)
            status.setText(R.string.wol_cancelled)
            render()
            return
        }
        // A tap on another PC while a run is pending is ignored.
        if (pending != null) return
        setPending(pc)
        val selectedMode = mode()
        // Internet mode needs credentials before authentication is attempted.
        if (selectedMode == "internet" && (service.email.isEmpty() || service.token.isEmpty())) {
            setPending(null)
            status.setText(R.string.wol_login)
            return signIn()
        }
        authenticate { success ->
            if (!success) return@authenticate setPending(null)
            // If destroyed, or if pending was cleared or changed during authentication, the result
            // is dropped.
            if (stopped || pending != pc) return@authenticate
            val current = option(pc)
            var bluetoothId = current.optString("bluetoothId")
            // In Bluetooth mode a missing or stale link prompts for a PC; the choice is saved to
            // options before sending, and cancel or dismiss clears pending.
            if (selectedMode == "bluetooth" && bluetoothPcs()[bluetoothId] == null) {
                val added = bluetoothPcs()
                val ids = added.keys.toList()
                if (ids.isEmpty()) {
                    setPending(null)
                    return@authenticate status.setText(R.string.bluetooth_no_added)
                }
                AlertDialog.Builder(activity).setTitle(R.string.wol_link).setItems(ids.map { added[it] ?: it }.toTypedArray()) { _, index ->
                    bluetoothId = ids[index]
                    current.put("bluetoothId", bluetoothId)
                    options.put(pc, current)
                    prefs.edit().putString("wol_options", options.toString()).apply()
                    send(pc, selectedMode, bluetoothId)
                }.setNegativeButton(android.R.string.cancel) { _, _ -> setPending(null) }.setOnCancelListener { setPending(null) }.show()
            } else {
                send(pc, selectedMode, bluetoothId)
            }
        }
    }

    private fun send(pc: String, selectedMode: String, bluetoothId: String) {
        // Every early exit clears pending so the next tap can start a run.
        val adapter = selected(pc) ?: run { setPending(null); return status.setText(R.string.wol_failed) }
        val mac = macBytes(adapter.optString("mac")) ?: return setPending(null)
        val current = option(pc)
        val ports = parsePorts(current.optString("ports", "7,9")) ?: return run { setPending(null); status.setText(R.string.wol_invalid) }
        // Always sends to the broadcast address (the remoteunlock.wol.broadcast setting, by default
        // the global 255.255.255.255), and also to the adapter's stored address when useIp is set.
        val targets = mutableListOf(System.getProperty("remoteunlock.wol.broadcast", "255.255.255.255"))
        if (current.optBoolean("useIp")) {
            val target = adapter.optString("ip")
            if (target.isBlank()) return run { setPending(null); status.setText(R.string.wol_failed) }
            targets += target
        }
        // Magic packet: six 0xFF bytes followed by the MAC address repeated 16 times.
        val packet = ByteArray(102) { index -> if (index < 6) 0xff.toByte() else mac[(index - 6) % 6] }
        val cancel = AtomicBoolean(false)
        cancelled = cancel
        status.setText(R.string.wol_sending)
        worker.execute {
            // One thread and one socket per port; each sends to every target twice, 3 seconds
            // apart, checking the cancel flag before each round.
            val pool = Executors.newFixedThreadPool(ports.size)
            val sent = try {
                ports.map { port ->
                    pool.submit<Boolean> {
                        DatagramSocket().use { socket ->
                            socket.broadcast = true
                            repeat(2) { attempt ->
                                if (cancel.get()) return@submit false
                                targets.forEach { target -> socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(target), port)) }
                                if (attempt == 0) Thread.sleep(3_000)
                            }
                            true
                        }
                    }
                }.all { it.get() }
            } catch (_: Exception) {
                false
            } finally {
                // Interrupts tasks still sleeping, for example when another task already failed.
                pool.shutdownNow()
            }
            handler.post {
                if (stopped || cancel.get()) return@post
                if (!sent) {
                    setPending(null)
                    return@post status.setText(R.string.wol_failed)
                }
                // The delay is read from the saved options and clamped; the deadline uses
                // elapsedRealtime, so wall-clock changes do not affect it.
                val seconds = current.optInt("delay", 20).coerceIn(0, 86400)
                val target = SystemClock.elapsedRealtime() + seconds * 1_000L
                countdownPc = pc
                render()
                var tick: Runnable? = null
                tick = Runnable {
                    if (stopped || cancel.get()) return@Runnable
                    // Rounds the remaining time up: 19,001 ms left shows 20, 1 ms shows 1, and
                    // unlock happens only at 0. It ticks every 250 ms.
                    val remain = ((target - SystemClock.elapsedRealtime() + 999) / 1_000).coerceAtLeast(0)
                    status.setText(activity.getString(R.string.wol_countdown, remain))
                    if (remain > 0) handler.postDelayed(tick!!, 250) else {
                        // Run state is cleared before unlock is called, so a new tap can start
                        // another run.
                        countdownPc = null
                        setPending(null)
                        cancelled = null
                        ticker = null
                        render()
                        status.setText(R.string.wol_sent)
                        unlock(selectedMode, bluetoothId)
                    }
                }
                ticker = tick
                handler.post(tick)
            }
        }
    }

    /**
     * Rows without a valid adapter are disabled and dimmed; update rebinds every row, so render
     * after a countdownPc change refreshes the clock mark.
     */
    private inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.Holder>() {
        private var items = emptyList<String>()

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name = view.findViewById<TextView>(R.id.wol_device_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(activity.layoutInflater.inflate(R.layout.wol_device_item, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val pc = items[position]
            holder.name.text = if (countdownPc == pc) "◷  $pc" else pc
            holder.itemView.isEnabled = selected(pc) != null
            holder.itemView.alpha = if (holder.itemView.isEnabled) 1f else 0.5f
            holder.itemView.setOnClickListener { start(pc) }
        }

        fun update(names: List<String>) {
            items = names
            notifyDataSetChanged()
        }
    }

    fun destroy() {
        // Later callbacks return early, the current run stops and the worker is interrupted; any
        // later load, delete or send would be rejected by the shut-down executor.
        stopped = true
        cancelled?.set(true)
        ticker?.let(handler::removeCallbacks)
        setPending(null)
        worker.shutdownNow()
    }
}
