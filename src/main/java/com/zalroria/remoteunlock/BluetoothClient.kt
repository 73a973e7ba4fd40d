/*
 * Sends an unlock request to a paired PC over an RFCOMM socket and waits for a one-byte verdict.
 * The request carries a persistent client key: 64 random bytes hex-encoded once and kept in
 * SharedPreferences. The exchange blocks the caller, while a main-looper timer closes the socket
 * after 60 seconds to break a stuck connect or read. Every failure surfaces as ExchangeException,
 * whose stage names the step that failed.
 */
package com.zalroria.remoteunlock

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.DataInputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object BluetoothClient {
    private const val TAG = "RemoteUnlockBluetooth"
    private const val EXCHANGE_TIMEOUT_MS = 60_000L
    private val service = UUID.fromString("6642f89f-3de5-4703-b3e8-667320202c31")

    /**
     * Synchronized so that concurrent first calls cannot each generate and store different keys.
     */
    @Synchronized
    fun ensureKey(context: Context): String {
        val prefs = context.getSharedPreferences("bluetooth_identity", Context.MODE_PRIVATE)
        // A stored key is reused only if it is exactly 128 lowercase hex characters; anything else
        // is regenerated and overwritten.
        return prefs.getString("bluetoothClientKey", null)?.takeIf { stored ->
            stored.length == 128 && stored.all { it in '0'..'9' || it in 'a'..'f' }
        } ?: run {
            val bytes = ByteArray(64)
            SecureRandom().nextBytes(bytes)
            val hex = CharArray(bytes.size * 2)
            bytes.forEachIndexed { index, byte ->
                val value = byte.toInt() and 0xff
                // The high nibble comes first, then the low nibble, so byte 0xA7 becomes "a7".
                hex[index * 2] = "0123456789abcdef"[value ushr 4]
                hex[index * 2 + 1] = "0123456789abcdef"[value and 0x0f]
            }
            bytes.fill(0)
            // commit() is synchronous. check throws if the write fails, so an unpersisted key is
            // never returned.
            String(hex).also { check(prefs.edit().putString("bluetoothClientKey", it).commit()) }
        }
    }

    /**
     * Blocks until done, so it must run off the main thread, whose looper runs the timeout. It
     * returns normally only when the PC answers 1.
     */
    fun exchange(context: Context, device: BluetoothDevice) {
        var socket: BluetoothSocket? = null
        var stage = "create_socket"
        val timedOut = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // Closing the socket makes a blocked connect or read throw, and the flag lets the catch
        // block label that failure "timeout".
        val timeout = Runnable {
            timedOut.set(true)
            Log.w(TAG, "Exchange timed out after ${EXCHANGE_TIMEOUT_MS / 1000} seconds; closing socket")
            try { socket?.close() } catch (_: Exception) {}
        }
        try {
            Log.i(TAG, "Starting RFCOMM exchange; service=$service")
            val bluetoothSocket = device.createRfcommSocketToServiceRecord(service)
            socket = bluetoothSocket
            // The timer starts after socket creation, so it covers connect, send and read.
            handler.postDelayed(timeout, EXCHANGE_TIMEOUT_MS)
            stage = "connect"
            Log.i(TAG, "Connecting to paired PC")
            bluetoothSocket.connect()
            Log.i(TAG, "RFCOMM connection established")
            stage = "send_request"
            // Request: protocol magic followed by the client key
            bluetoothSocket.outputStream.apply {
                // The request is 4 ASCII magic bytes followed by the 128-character key, 132 bytes
                // in total.
                write("RUL2".toByteArray(Charsets.US_ASCII))
                write(ensureKey(context).toByteArray(Charsets.US_ASCII))
                flush()
            }
            Log.i(TAG, "Request sent; waiting for PC response")
            stage = "read_response"
            // An end-of-stream before the byte arrives throws here and is reported as
            // read_response.
            val response = DataInputStream(bluetoothSocket.inputStream).readUnsignedByte()
            Log.i(TAG, "PC response code=$response")
            if (response != 1) throw ExchangeException("rejected")
            Log.i(TAG, "Bluetooth request accepted")
        } catch (exception: Exception) {
            // Precedence: timeout first, then the stage carried by an ExchangeException
            // ("rejected"), otherwise the stage reached when the exception was thrown.
            if (timedOut.get()) stage = "timeout" else (exception as? ExchangeException)?.also { stage = it.stage }
            Log.e(TAG, "Bluetooth exchange failed at stage=$stage", exception)
            throw ExchangeException(stage, exception)
        } finally {
            // Cancelling the timer stops it from firing later against a finished exchange.
            handler.removeCallbacks(timeout)
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    class ExchangeException(val stage: String, cause: Throwable? = null) : Exception(stage, cause)
}
