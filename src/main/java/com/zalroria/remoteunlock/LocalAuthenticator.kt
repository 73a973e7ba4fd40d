/*
 * Gates actions behind a local check: a system biometric prompt from API 28, a fingerprint dialog
 * on API 23 to 27, or a salted, hashed four-digit PIN when biometrics are missing or not enrolled.
 * Each request sets the pending flag and stores a single callback, and the request's paths
 * converge on finish, which clears the flag and runs that callback once. Successful checks write a
 * grace record to a separate preferences file, so later non-forced requests within the configured
 * delay pass without a prompt. Changing the PIN chains two requests: the old PIN is verified
 * before the new-PIN dialog opens.
 */
package com.zalroria.remoteunlock

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Base64
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executor
import kotlin.math.abs

/**
 * The activity supplies dialogs, system services and the "remote_unlock" preferences that hold the
 * PIN salt and hash; showError receives user-facing messages.
 */
class LocalAuthenticator(
	private val activity: AppCompatActivity,
	private val showError: (String) -> Unit
) {
	companion object {
		/**
		 * Kept apart from the PIN preferences, so clearing it removes only the grace record.
		 */
		private const val GRACE_PREFS = "authentication_grace"

		fun clearGrace(context: Context) {
			context.getSharedPreferences(GRACE_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
		}

		/**
		 * Always drops the previous record first; with a delay of zero or less nothing is written,
		 * so canReuse then returns false.
		 */
		private fun rememberVerification(context: Context) {
			val delay = AppPreferences.appLockDelayMillis(context)
			context.getSharedPreferences(GRACE_PREFS, Context.MODE_PRIVATE).edit()
				.clear()
				.apply {
					if (delay > 0) {
						putLong("verified_elapsed", SystemClock.elapsedRealtime())
						putLong("verified_wall", System.currentTimeMillis())
						putLong("delay", delay)
					}
				}
				.commit()
		}

		// The grace period holds only while both the monotonic and the wall clock agree
		// (within five seconds) that less than the delay has passed.
		fun canReuse(context: Context): Boolean {
			val prefs = context.getSharedPreferences(GRACE_PREFS, Context.MODE_PRIVATE)
			if (!prefs.contains("verified_elapsed") || !prefs.contains("verified_wall")) return false
			// A reboot restarts elapsedRealtime, which normally makes this negative and ends the
			// grace period.
			val elapsed = SystemClock.elapsedRealtime() - prefs.getLong("verified_elapsed", -1)
			val wall = System.currentTimeMillis() - prefs.getLong("verified_wall", -1)
			// The smaller delay wins, so shortening the setting cuts existing grace at once:
			// stored 300000 and current 60000 gives 60000, while lengthening it never extends an
			// old record.
			val delay = minOf(AppPreferences.appLockDelayMillis(context), prefs.getLong("delay", 0))
			// Example with delay 60000: elapsed 20000 and wall 21000 pass; wall 90000 fails the
			// range, and wall 30000 against elapsed 20000 fails the five-second skew test.
			return delay > 0 && elapsed in 0 until delay && wall in 0 until delay &&
				abs(wall - elapsed) <= 5_000
		}
	}

	private val prefs: SharedPreferences =
		activity.getSharedPreferences("remote_unlock", Context.MODE_PRIVATE)
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Held so the cancel paths can abort an in-flight biometric or fingerprint scan.
	 */
	private var signal: CancellationSignal? = null
	private var dialog: AlertDialog? = null
	/**
	 * The single continuation for the current request; finish takes and clears it.
	 */
	private var callback: ((Boolean) -> Unit)? = null
	private var pending = false

	/**
	 * Late system callbacks triggered by the cancellation hit the pending guard in finish and do
	 * nothing.
	 */
	fun cancel() {
		signal?.cancel()
		dialog?.dismiss()
		finish(false)
	}

	/**
	 * The caller hears only about success; failures and cancellations are dropped.
	 */
	fun authenticate(force: Boolean = false, success: () -> Unit) {
		verify(force) { ok -> if (ok) success() }
	}

	fun verify(force: Boolean, result: (Boolean) -> Unit) {
		// A second request while one is outstanding is ignored, and its callback never runs.
		if (pending) return
		pending = true
		callback = result

		// Unless forced, a recent verification is reused.
		if (!force && canReuse(activity)) {
			finish(true)
			return
		}

		val state = biometricState()
		// Unless forced, a device whose state is not PIN-only passes straight through when
		// biometrics are turned off in the app settings; PIN-only devices always ask for the PIN.
		if (!force && state != BIOMETRIC_PIN_ONLY && !AppPreferences.isBiometricEnabled(activity)) {
			finish(true)
			return
		}

		when (state) {
			BIOMETRIC_PIN_ONLY -> pinAuthentication()
			BIOMETRIC_UNAVAILABLE -> {
				showError(activity.getString(R.string.biometric_unavailable))
				finish(false)
			}
			else -> {
				signal = CancellationSignal()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					// Posting to the main looper keeps callbacks on the UI thread, where pending
					// and callback are read and written.
					val executor = Executor { command -> handler.post(command) }
					val builder = BiometricPrompt.Builder(activity)
						.setTitle(activity.getString(R.string.authenticate))
						.setNegativeButton(activity.getString(android.R.string.cancel), executor) { _, _ ->
							signal?.cancel()
							finish(false)
						}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						// Matches the weak-biometric class that biometricState checks on the same
						// API levels.
						builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
					}
					try {
						builder.build().authenticate(
							signal!!,
							executor,
							object : BiometricPrompt.AuthenticationCallback() {
								override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
									// A success arriving after cancellation writes no grace
									// record.
									if (pending) {
										rememberVerification(activity)
										finish(true)
									}
								}

								override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
									// The cancellation error produced by signal.cancel() arrives
									// after pending is cleared, so no message is shown for it.
									if (pending) showError(errString.toString())
									finish(false)
								}
							}
						)
					} catch (e: Exception) {
						showError(activity.getString(R.string.biometric_unavailable))
						finish(false)
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					val promptDialog = AlertDialog.Builder(activity)
						.setTitle(R.string.authenticate)
						.setMessage(R.string.touch_fingerprint)
						.setNegativeButton(android.R.string.cancel) { _, _ ->
							signal?.cancel()
							finish(false)
						}
						.setOnCancelListener {
							signal?.cancel()
							finish(false)
						}
						.show()
					dialog = promptDialog
					try {
						@Suppress("DEPRECATION")
						(activity.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)
							.authenticate(
								null,
								signal,
								0,
								object : FingerprintManager.AuthenticationCallback() {
									override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
										promptDialog.dismiss()
										if (pending) {
											rememberVerification(activity)
											finish(true)
										}
									}

									override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
										promptDialog.dismiss()
										if (pending) showError(errString.toString())
										finish(false)
									}

									// A rejected finger only shows a message; the dialog and
									// request stay open for another try.
									override fun onAuthenticationFailed() {
										showError(activity.getString(R.string.authentication_failed))
									}
								},
								handler
							)
					} catch (e: Exception) {
						promptDialog.dismiss()
						showError(activity.getString(R.string.biometric_unavailable))
						finish(false)
					}
				}
			}
		}
	}

	private fun biometricState(): Int {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// On Q and later, no hardware or no enrollment falls back to the PIN, while any other
			// status yields the unavailable state, which reports an error instead.
			val manager = activity.getSystemService(BiometricManager::class.java) ?: return BIOMETRIC_UNAVAILABLE
			val status =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				} else {
					@Suppress("DEPRECATION")
					manager.canAuthenticate()
				}
			return when (status) {
				BiometricManager.BIOMETRIC_SUCCESS -> BIOMETRIC_READY
				BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
				BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BIOMETRIC_PIN_ONLY
				else -> BIOMETRIC_UNAVAILABLE
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without the fingerprint permission the PIN is used.
			if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				return BIOMETRIC_PIN_ONLY
			}
			@Suppress("DEPRECATION")
			val manager = activity.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
				?: return BIOMETRIC_PIN_ONLY
			return if (manager.isHardwareDetected && manager.hasEnrolledFingerprints()) {
				BIOMETRIC_READY
			} else {
				BIOMETRIC_PIN_ONLY
			}
		}

		return BIOMETRIC_PIN_ONLY
	}

	fun usesPinFallback(): Boolean = biometricState() == BIOMETRIC_PIN_ONLY

	fun hasPin(): Boolean {
		val hash = prefs.getString("pin_hash", null)
		// A stored "none" counts the same as no PIN.
		return !hash.isNullOrEmpty() && hash != "none"
	}

	/**
	 * With no PIN set the new-PIN dialog opens directly; otherwise the old PIN must be entered
	 * first.
	 */
	fun changePin(result: (Boolean) -> Unit) {
		if (pending) return
		if (!hasPin()) {
			setNewPinForChange(result)
			return
		}
		pending = true
		// finish clears pending before calling this, so setNewPinForChange can start its own
		// request.
		callback = { ok ->
			if (ok) setNewPinForChange(result) else result(false)
		}
		pinAuthentication()
	}

	private fun setNewPinForChange(result: (Boolean) -> Unit) {
		// Reports failure rather than opening a dialog on an activity that is finishing or
		// destroyed.
		if (activity.isFinishing || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed)) {
			result(false)
			return
		}
		pending = true
		// Runs after showNewPin has called rememberVerification, so a successful change leaves no
		// grace record.
		callback = { ok ->
			if (ok) clearGrace(activity)
			result(ok)
		}
		showNewPin()
	}

	private fun pinField(hintRes: Int): EditText =
		EditText(activity).apply {
			setHint(hintRes)
			inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
		}

	private fun pinAuthentication() {
		val hash = prefs.getString("pin_hash", null)
		// With no stored PIN, creating one counts as passing verification.
		if (hash == null || hash == "none") {
			showNewPin()
			return
		}

		val input = pinField(R.string.local_pin)
		val promptDialog = AlertDialog.Builder(activity)
			.setTitle(R.string.local_pin)
			.setView(input)
			.setNegativeButton(android.R.string.cancel) { _, _ -> finish(false) }
			.setOnCancelListener { finish(false) }
			.setPositiveButton(R.string.continue_label, null)
			.create()

		promptDialog.setOnShowListener {
			promptDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
				// A missing or corrupt salt decodes to an empty array, which always fails the
				// check below.
				val salt = try {
					Base64.decode(prefs.getString("pin_salt", ""), Base64.NO_WRAP)
				} catch (e: Exception) {
					ByteArray(0)
				}
				// Compares the stored Base64 hash with the hash of the entered PIN under the
				// stored salt.
				if (salt.isNotEmpty() && MessageDigest.isEqual(
						hashPin(input.text.toString(), salt).toByteArray(Charsets.UTF_8),
						hash.toByteArray(Charsets.UTF_8)
					)
				) {
					promptDialog.dismiss()
					rememberVerification(activity)
					finish(true)
				} else {
					// A wrong PIN also drops any grace record.
					clearGrace(activity)
					input.error = activity.getString(R.string.wrong_pin)
				}
			}
		}
		dialog = promptDialog
		promptDialog.show()
	}

	private fun showNewPin() {
		val pin = pinField(R.string.local_pin)
		val confirmation = pinField(R.string.confirm_pin)
		val content = LinearLayout(activity).apply {
			orientation = LinearLayout.VERTICAL
			addView(pin)
			addView(confirmation)
		}

		val promptDialog = AlertDialog.Builder(activity)
			.setTitle(if (hasPin()) R.string.change_local_pin else R.string.set_pin)
			.setView(content)
			.setNegativeButton(android.R.string.cancel) { _, _ -> finish(false) }
			.setOnCancelListener { finish(false) }
			.setPositiveButton(R.string.save, null)
			.create()

		promptDialog.setOnShowListener {
			promptDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
				val value = pin.text.toString()
				// Requires exactly four ASCII digits matching the confirmation: "0123" typed twice
				// passes, while "123" or "0123" against "0124" fails.
				if (value.length != 4 || value.any { character -> character !in '0'..'9' } ||
					value != confirmation.text.toString()
				) {
					pin.error = activity.getString(R.string.invalid_pin_four)
					return@setOnClickListener
				}
				// A fresh 16-byte salt is drawn on each save.
				val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
				val encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP)
				// Commit synchronously and report success only once the PIN is stored.
				val saved = prefs.edit()
					.putString("pin_salt", encodedSalt)
					.putString("pin_hash", hashPin(value, salt))
					.commit()
				if (!saved) {
					showError(activity.getString(R.string.pin_save_failed))
					return@setOnClickListener
				}
				promptDialog.dismiss()
				rememberVerification(activity)
				finish(true)
			}
		}
		dialog = promptDialog
		promptDialog.show()
	}

	/**
	 * The seed is PIN bytes plus salt; each of 10000 rounds hashes the previous result plus salt
	 * again, and the 32-byte final digest is returned as 44 Base64 characters.
	 */
	private fun hashPin(pin: String, salt: ByteArray): String {
		val sha256 = MessageDigest.getInstance("SHA-256")
		var digest = pin.toByteArray(Charsets.UTF_8) + salt
		repeat(10_000) { digest = sha256.digest(digest + salt) }
		return Base64.encodeToString(digest, Base64.NO_WRAP)
	}

	/**
	 * Repeat calls are no-ops; state is cleared before the callback runs so the callback may start
	 * a new request.
	 */
	private fun finish(success: Boolean) {
		if (!pending) return
		pending = false
		signal = null
		dialog = null
		val continuation = callback
		callback = null
		continuation?.invoke(success)
	}
}

/**
 * Results of biometricState: prompt possible, PIN fallback, or report an error.
 */
private const val BIOMETRIC_READY = 0
private const val BIOMETRIC_PIN_ONLY = 1
private const val BIOMETRIC_UNAVAILABLE = 2
