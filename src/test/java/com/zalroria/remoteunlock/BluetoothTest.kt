/*
 * Drives Bluetooth mode with two bonded devices, Work PC and Home PC, and a PcAgent answering as
 * the PC. It covers adding a PC, which is saved only when the agent approves, unlocking through a
 * saved PC, renaming and removing entries, permission and adapter failures, and BluetoothKeys
 * storage. Saved PCs live in the remote_unlock preferences as the added_bluetooth_pcs address set,
 * with names in bluetooth_pc_names_json, and the tests read those directly to check what the
 * dialogs did.
 */
package com.zalroria.remoteunlock

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.widget.Button
import com.zalroria.remoteunlock.stubs.PcAgent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private lateinit var work: BluetoothDevice
    private lateinit var home: BluetoothDevice
    private val prefs get() = app.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE)

    @Before
    fun pairedPcs() {
        // The permission, an enabled adapter and the bonded set are in place before any unlock
        // tap.
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        work = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("Work PC") }
        home = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("Home PC") }
        shadowOf(adapter).setBondedDevices(setOf(work, home))
        // pinOnly makes each unlock ask for the local PIN, which is why answers below pass one or
        // two PIN values.
        pinOnly()
    }

    private fun bluetoothMain() = startApp().get().apply { choose(R.id.nav_mode) }

    private fun MainActivity.openList() = awaitDialog(R.string.bluetooth_choose_added) { findViewById<Button>(R.id.unlock_button).performClick() }

    private fun MainActivity.addHome(approve: Boolean, pin: Array<String>): PcAgent {
        // The saved list's neutral button opens the picker of bonded devices.
        val pick = awaitDialog(R.string.bluetooth_select_pc) { openList().answer(button = BUTTON_NEUTRAL) }
        // Rows read name and address and are sorted by name, so Home PC comes before Work PC.
        assertEquals(listOf("Home PC (00:11:22:33:44:02)", "Work PC (00:11:22:33:44:01)"), pick.items())
        pick.pick(0)
        pick.answer()
        assertEquals(getString(R.string.bluetooth_add_instructions), shadowOf(dialog()).message)
        // The agent starts listening before the instructions dialog is confirmed so that it can
        // answer the connection that follows; approve decides its reply.
        val agent = PcAgent.listen(home, approve)
        dialog().answer()
        // Two PIN values set a new local PIN, and one enters an existing one.
        dialog().answer(*pin)
        return agent
    }

    @Test
    fun addingAPcSavesItOnlyWhenThePcApproves() {
        val main = bluetoothMain()
        val pick = awaitDialog(R.string.bluetooth_select_pc) { main.openList().answer(button = BUTTON_NEUTRAL) }
        // Confirming with nothing selected shows a toast and keeps the picker open.
        pick.getButton(BUTTON_POSITIVE).performClick()
        assertEquals(main.getString(R.string.bluetooth_select_first), ShadowToast.getTextOfLatestToast())
        assertTrue(pick.isShowing)
        pick.dismiss()

        // A refusing PC gives bluetooth_rejected and saves nothing.
        main.addHome(false, arrayOf("1234", "1234"))
        main.waitForMessage(R.string.bluetooth_rejected)
        assertTrue(prefs.getStringSet("added_bluetooth_pcs", emptySet())!!.isEmpty())

        val agent = main.addHome(true, arrayOf("1234"))
        main.waitForMessage(R.string.bluetooth_added)
        // On approval the PC holds the phone's key from BluetoothClient.ensureKey, and the saved
        // list then shows the name alone.
        assertEquals(BluetoothClient.ensureKey(app), agent.clientKey())
        assertEquals(setOf(home.address), prefs.getStringSet("added_bluetooth_pcs", emptySet()))
        assertEquals(listOf("Home PC"), main.openList().items())
    }

    @Test
    fun unlockThroughAnAddedPcAndRenameOrRemoveIt() {
        // The address set is seeded before start; the list sorts by name, so index 1 is Work PC.
        prefs.edit().putStringSet("added_bluetooth_pcs", setOf(home.address, work.address)).commit()
        val main = bluetoothMain()
        PcAgent.listen(work, true)
        main.openList().pick(1)
        dialog().answer("1234", "1234")
        main.waitForMessage(R.string.bluetooth_approved)
        // null makes the agent give no answer, which yields bluetooth_no_response.
        PcAgent.listen(work, null)
        main.openList().pick(1)
        dialog().answer("1234")
        main.waitForMessage(R.string.bluetooth_no_response)

        val list = main.openList()
        // Long-pressing row 0, Home PC, opens its menu: item 0 renames and item 1 removes.
        list.listView.onItemLongClickListener.onItemLongClick(list.listView, null, 0, 0)
        dialog().pick(0)
        val rename = dialog()
        // A name of spaces alone is refused with an error on the field, and the dialog stays open.
        rename.answer("  ")
        assertEquals(main.getString(R.string.bluetooth_name_required), rename.fields()[0].error)
        assertTrue(rename.isShowing)
        rename.answer("Living room")
        // The list returns still sorted by name, now with the new name.
        assertEquals(listOf("Living room", "Work PC"), dialog().items())

        dialog().listView.onItemLongClickListener.onItemLongClick(dialog().listView, null, 0, 0)
        dialog().pick(1)
        dialog().answer()
        // Removing drops both the address and its name entry.
        assertEquals(listOf("Work PC"), dialog().items())
        assertEquals(setOf(work.address), prefs.getStringSet("added_bluetooth_pcs", emptySet()))
        assertFalse(prefs.getString("bluetooth_pc_names_json", "")!!.contains(home.address))
    }

    @Test
    fun refusedPermissionOrAdapterOffOnlyShowAStatus() {
        shadowOf(app as Application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val main = bluetoothMain()
        main.findViewById<Button>(R.id.unlock_button).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
        // The test delivers the denial itself, and a denial only sets the bluetooth_permission
        // status.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(main.getString(R.string.bluetooth_permission), main.message())

        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // With permission granted but the adapter off, the tap only shows bluetooth_enable.
        shadowOf(adapter).setEnabled(false)
        main.findViewById<Button>(R.id.unlock_button).performClick()
        assertEquals(main.getString(R.string.bluetooth_enable), main.message())
    }

    @Test
    fun bluetoothKeysWrapsASecretInTheDeviceKeyStore() {
        val keys = BluetoothKeys(app)
        // A 32-byte secret is written; the stored string must not carry the raw: prefix, which
        // shows the key store wrapped it.
        val secret = ByteArray(32) { (it * 7).toByte() }
        assertTrue(keys.write(home.address, secret))
        assertFalse(app.getSharedPreferences("bluetooth_keys", Context.MODE_PRIVATE).getString(home.address, "")!!.startsWith("raw:"))
        // A new BluetoothKeys instance reads the secret back, so nothing relies on in-memory
        // state, and an address never written reads null.
        assertArrayEquals(secret, BluetoothKeys(app).read(home.address))
        assertNull(keys.read(work.address))
    }
}
