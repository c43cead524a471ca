package cn.tallavan.aisinterphone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up: Bluetooth on, a fresh BluetoothPhoneService, and bounded waits for the service's
 * threads.
 */
public abstract class InterphoneTestBase {
    protected BluetoothAdapter adapter;

    @Before
    public void resetBluetooth() {
        ReflectionHelpers.setStaticField(BluetoothPhoneService.class, "gBTPhoneService", null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** As on a device, listening fails with Bluetooth off; Robolectric's adapter listens regardless. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterOff extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            if (!isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            return super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    /** As on a device, making a socket fails with Bluetooth off. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceOff extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    protected BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Delivers discovery's ACTION_FOUND broadcast for the device to the main screen. */
    protected static void found(MainActivity main, BluetoothDevice device) {
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Thread acceptThread() {
        return ReflectionHelpers.getField(BluetoothPhoneService.getBluetoothPhoneService(), "mAcceptThread");
    }

    /** The socket that the service's current accept thread is listening on. */
    protected static BluetoothServerSocket listeningSocket() {
        return ReflectionHelpers.getField(acceptThread(), "mServerSocket");
    }

    /** Polls the condition, running the main looper between tries, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Reads what the app wrote to the peer, waiting a bounded time for it to arrive. */
    protected static byte[] readFully(InputStream in, int count) throws IOException {
        waitFor(() -> {
            try {
                return in.available() >= count;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        byte[] bytes = new byte[count];
        for (int read = 0; read < count; ) {
            read += in.read(bytes, read, count - read);
        }
        return bytes;
    }
}
