package com.zalroria.remoteunlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the Remote Unlock agent on a paired PC, which can't be had here. It sits on the
 * far end of the RFCOMM socket that Robolectric gives the app, reads the 132-byte request ("RUL2"
 * and the phone's 128-hex-character key) and answers 1 when the person at the PC approves that
 * key, 0 when they refuse, or closes the link without an answer.
 */
public final class PcAgent {
  private final Thread thread;
  private volatile String clientKey;

  private PcAgent(BluetoothSocket socket, Boolean approve) {
    thread = new Thread(() -> {
      try {
        byte[] request = new byte[132];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(request);
        String text = new String(request, StandardCharsets.US_ASCII);
        boolean valid = text.startsWith("RUL2") && text.substring(4).matches("[0-9a-f]{128}");
        if (valid) clientKey = text.substring(4);
        OutputStream answer = shadowOf(socket).getInputStreamFeeder();
        if (approve != null) answer.write(valid && approve ? 1 : 0);
        answer.close();
      } catch (Exception e) {
        System.out.println("PC agent stand-in: " + e);
      }
    });
    thread.start();
  }

  /**
   * Waits for the app's next connection to the PC; approve null means the PC never answers.
   */
  public static PcAgent listen(BluetoothDevice pc, Boolean approve) throws Exception {
    // Robolectric gives every RFCOMM connection one socket until reset: the app's next
    // createRfcommSocketToServiceRecord returns the socket taken here.
    ShadowBluetoothDevice.reset();
    return new PcAgent(pc.createRfcommSocketToServiceRecord(UUID.randomUUID()), approve);
  }

  /** The key of the phone whose valid request arrived, once the exchange is over; else null. */
  public String clientKey() throws InterruptedException {
    thread.join(10_000);
    return clientKey;
  }
}
