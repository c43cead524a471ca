/*
 * Drives calls end to end under Robolectric: outgoing calls from the friends and scan lists, a
 * call with Bluetooth off, incoming calls with the main screen shown and in the background, and a
 * voice session. The tests reach the service's threads and sockets through reflection. They wait
 * with waitFor because the service works off the main thread. Robolectric's shadow sockets act as
 * the peer. A blocked connect keeps the call ringing until it is unblocked or closed, and
 * deviceConnected on the listening socket plays an incoming peer.
 */
package cn.tallavan.aisinterphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends InterphoneTestBase {
    private static final String MAC = "00:11:22:33:44:10";

    /** ShadowBluetoothDevice hands out one socket: taking it first lets the test hold the connect. */
    private BluetoothSocket outgoingSocket() throws IOException {
        // The UUID does not choose the socket: the service's later request on this device gets
        // this same one.
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // connect() now waits until unblockConnect or close, keeping ConnectActivity in its
        // ringing state for the checks.
        shadowOf(socket).blockConnect();
        return socket;
    }

    private ActivityController<ConnectActivity> tapRow(MainActivity main, int listId) {
        ListView list = main.findViewById(listId);
        // Position 0 is the only row, because each caller puts exactly one device in the list.
        list.performItemClick(null, 0, 0);
        // Proves that the tap started the service's connect thread toward this address.
        Object connectThread = ReflectionHelpers.getField(BluetoothPhoneService.getBluetoothPhoneService(), "mConnectThread");
        assertEquals(MAC, ReflectionHelpers.<BluetoothDevice>getField(connectThread, "mRemoteDevice").getAddress());
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        // setup runs create, start and resume with the intent the main screen sent.
        return Robolectric.buildActivity(ConnectActivity.class, connect).setup();
    }

    @Test
    public void callFriendRingsThenOpensVoice() throws IOException {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(MAC, "Echo")));
        BluetoothSocket socket = outgoingSocket();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActivityController<ConnectActivity> screen = tapRow(main, R.id.listViewFriends);
        ConnectActivity calling = screen.get();
        SoundPool ring = ReflectionHelpers.getField(calling, "mSP");
        // SoundPool loads asynchronously; the ring plays only after the load is reported done.
        shadowOf(ring).notifyResourceLoaded(R.raw.qav_video_request, true);
        assertTrue(shadowOf(ring).wasResourcePlayed(R.raw.qav_video_request));
        // Hidden, the screen stops the ring; shown again, it rings again.
        shadowOf(ring).clearPlayed();
        screen.stop().restart();
        assertTrue(shadowOf(ring).wasResourcePlayed(R.raw.qav_video_request));

        // The connect now succeeds, so the calling screen finishes and opens the voice screen.
        shadowOf(socket).unblockConnect();
        waitFor(calling::isFinishing);
        assertEquals(VoiceActivity.class.getName(), shadowOf(calling).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callScannedDeviceThatFailsToastsAndCloses() throws IOException {
        BluetoothSocket socket = outgoingSocket();
        // The shadow throws this exception when the blocked connect is released, here by close.
        shadowOf(socket).setConnectException(new IOException("connection refused"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        found(main, device(MAC, "Echo"));
        assertEquals(1, ((ListView) main.findViewById(R.id.listViewScan)).getAdapter().getCount());

        ConnectActivity calling = tapRow(main, R.id.listViewScan).get();
        // The shadow throws the connect exception once the link is closed under the waiting connect.
        socket.close();
        waitFor(calling::isFinishing);
        // The toast carries the connect exception's message unchanged.
        assertEquals("connection refused", ShadowToast.getTextOfLatestToast());
        // A failed call must not open the voice screen.
        assertEquals(null, shadowOf(calling).getNextStartedActivity());
    }

    /**
     * ShadowDeviceOff makes socket creation throw while the adapter is off, so the connect fails
     * at once.
     */
    @Test
    @Config(shadows = ShadowDeviceOff.class)
    public void callWithBluetoothOffFailsAndCanBeCalledAgain() {
        shadowOf(adapter).setEnabled(false);
        ConnectActivity calling = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        BluetoothPhoneService service = BluetoothPhoneService.getBluetoothPhoneService();

        service.connectDevice(MAC);
        waitFor(calling::isFinishing);
        // A second connect attempt after the failure must simply return without throwing; there is
        // no further assertion.
        service.connectDevice(MAC);
    }

    @Test
    public void answerWhileMainScreenIsOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Playing an incoming peer on the accept thread's socket opens the voice screen directly,
        // with no calling screen.
        shadowOf(listeningSocket()).deviceConnected(device(MAC, "Echo"));
        // peek leaves the intent in place for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(VoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answerInBackground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Sending the main screen to the background starts the accept service.
        main.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAcceptService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the test builds the service and feeds it the
        // recorded intent itself.
        ServiceController<BackgroundAcceptService> service = Robolectric.buildService(BackgroundAcceptService.class).create();
        // A restart after the process is killed must bring the PendingIntent back.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(started, 0, 1));

        shadowOf(listeningSocket()).deviceConnected(device(MAC, "Echo"));
        // After it answers, the service stops itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(VoiceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Bringing the main screen back stops the background service.
        main.restart();
        assertEquals(BackgroundAcceptService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void voiceTalkStreamsBothWaysAndHangsUp() throws IOException {
        Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothSocket peer = shadowOf(listeningSocket()).deviceConnected(device(MAC, "Echo"));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    // Byte i is i % 7 + 1, so every chunk begins 1, 2, 3, 4, 5, 6, 7, 1.
                    audioData[offsetInBytes + i] = (byte) (i % 7 + 1);
                }
                return sizeInBytes;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every chunk the app plays, in order.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audioData, format) -> played.write(audioData, 0, audioData.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            ActivityController<VoiceActivity> talk = Robolectric.buildActivity(VoiceActivity.class).setup();
            // The first eight bytes sent to the peer are exactly the start of one recorded chunk.
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 1}, readFully(shadowOf(peer).getOutputStreamSink(), 8));

            // These bytes reach the app as a read report, and the handler writes them to the
            // speaker.
            shadowOf(peer).getInputStreamFeeder().write(new byte[] {9, 8, 7});
            waitFor(() -> played.size() == 3);
            assertArrayEquals(new byte[] {9, 8, 7}, played.toByteArray());

            // Closing the peer's input ends the link, and the screen should finish on the
            // disconnect report.
            shadowOf(peer).getInputStreamFeeder().close();
            waitFor(talk.get()::isFinishing);
            // destroy stops the recording thread and releases the audio before a second screen
            // opens.
            talk.pause().stop().destroy();

            ActivityController<VoiceActivity> hangUp = Robolectric.buildActivity(VoiceActivity.class).setup();
            // Hanging up must finish the screen and close the peer's socket.
            hangUp.get().findViewById(R.id.btnHangUp).performClick();
            assertTrue(hangUp.get().isFinishing());
            assertFalse(peer.isConnected());
            hangUp.pause().stop().destroy();
        } finally {
            // The listener is static, so it is removed here to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(speaker);
            shadowOf(peer).getOutputStreamSink().close();
        }
    }
}
