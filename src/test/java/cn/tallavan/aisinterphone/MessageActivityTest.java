/*
 * Runs a two-turn chat in the chat screen over a shadow socket. Each turn the peer speaks first
 * and this side replies, so the list alternates peer, self, peer, self. Each row must have its
 * text and a time stamp, and the sides differ by which avatar shows and which bubble background is
 * used. An empty send must add no row and write no bytes.
 */
package cn.tallavan.aisinterphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends InterphoneTestBase {
    private static final String MAC = "00:11:22:33:44:20";

    @Test
    public void chatShowsBothSidesInOrder() throws IOException {
        // The device's socket is taken first; the service's link to this address ends up on it, so
        // its streams carry the chat.
        BluetoothSocket peer = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device device = new Device();
        device.setMacAddress(MAC);
        main.startTalkingWithDevice(device);
        // The chat screen is built from the intent the main screen started for this device.
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = chat.findViewById(R.id.listViewMessages);
        EditText edit = chat.findViewById(R.id.editMessage);
        InputStream fromApp = shadowOf(peer).getOutputStreamSink();

        for (String[] turn : new String[][] {{"hi there", "hello"}, {"how are you", "fine"}}) {
            // The count is taken before each turn, so the waits below look for one and then two
            // new rows.
            int rows = list.getAdapter().getCount();
            shadowOf(peer).getInputStreamFeeder().write(turn[0].getBytes());
            // The peer's text arrives as a read report and adds exactly one row.
            waitFor(() -> list.getAdapter().getCount() == rows + 1);
            edit.setText(turn[1]);
            chat.findViewById(R.id.btnSend).performClick();
            // The byte count equals length() here only because both replies are ASCII.
            assertArrayEquals(turn[1].getBytes(), readFully(fromApp, turn[1].length()));
            // The reply's row appears only once the service reports the write.
            waitFor(() -> list.getAdapter().getCount() == rows + 2);
        }
        edit.setText("");
        chat.findViewById(R.id.btnSend).performClick();
        // Running the main looper lets any pending report be handled before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(0, fromApp.available());

        String[] texts = {"hi there", "hello", "how are you", "fine"};
        for (int i = 0; i < texts.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView content = row.findViewById(R.id.tvMessageContent);
            // Odd rows are this side's, because every turn starts with the peer.
            boolean mine = i % 2 == 1;
            assertEquals(texts[i], content.getText().toString());
            assertFalse(((TextView) row.findViewById(R.id.tvSendTime)).getText().toString().isEmpty());
            assertEquals(mine ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.imageThisHeader).getVisibility());
            assertEquals(mine ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.imageThatHeader).getVisibility());
            // The two sides use different bubble drawables, checked through the resource each
            // background was made from.
            assertEquals(mine ? R.drawable.chatto_bg_voice_playing : R.drawable.chatfrom_bg_voice_playing,
                    shadowOf(content.getBackground()).getCreatedFromResId());
        }
    }
}
