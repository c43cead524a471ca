/*
 * Runs a chat over the service's existing link. onCreate hands the service this screen's handler,
 * then sends typed text through the service and appends a row for each write or read report. Sent
 * texts wait in a first-in, first-out queue, and each write report takes the oldest one. The rows
 * therefore stay right only while the service reports writes in the order the texts were sent.
 * Connect-failure reports show as a long toast.
 */
package cn.tallavan.aisinterphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.LinkedList;

/**
 * The chat screen over the link BluetoothPhoneService holds. A sent message shows as this side's
 * bubble once the service reports it written; bytes read from the peer show as the other side's.
 */
public class MessageActivity extends Activity {
    private BluetoothPhoneService mPhoneService = null;
    private PhoneMessageAdapter mMessageAdapter = null;
    private EditText mMessageEdit = null;
    /**
     * Messages handed to the service, oldest first, each waiting for its MSG_CONTENT_WRITED.
     */
    private final LinkedList<String> mSendingMessages = new LinkedList<String>();

    /**
     * The handler is built while the activity is constructed, on the main thread, so it is bound
     * to the main looper and handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothPhoneService.MSG_CONTENT_WRITED:
                    // Pairs this write report with the oldest unconfirmed text. With two quick
                    // sends, "a" then "b", the first report adds "a" and the second adds "b".
                    mMessageAdapter.add(mSendingMessages.poll(), PhoneMessageAdapter.SENDER_TYPE_THIS);
                    break;
                case BluetoothPhoneService.MSG_CONTENT_READED:
                    // Decodes only the first arg1 bytes, using the platform default charset. For
                    // example, a 1024-byte array with arg1 = 5 gives a five-byte string.
                    String message = new String((byte[]) msg.obj, 0, msg.arg1);
                    mMessageAdapter.add(message, PhoneMessageAdapter.SENDER_TYPE_THAT);
                    break;
                case BluetoothPhoneService.MSG_DEVICE_CONNECT_FAILED:
                    Toast.makeText(MessageActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);

        mPhoneService = BluetoothPhoneService.getBluetoothPhoneService();
        // From here on the service's write, read and failure reports arrive at mMessageHandler.
        mPhoneService.setMsgHandler(mMessageHandler);

        mMessageAdapter = new PhoneMessageAdapter(this, null);
        ((ListView) findViewById(R.id.listViewMessages)).setAdapter(mMessageAdapter);

        mMessageEdit = (EditText) findViewById(R.id.editMessage);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mMessageEdit.getText().toString();
                // An empty field sends nothing and queues nothing, so no row appears for it.
                if (message.isEmpty()) {
                    return;
                }
                mSendingMessages.add(message);
                mPhoneService.sendMessageToRemote(message);
                mMessageEdit.setText("");
            }
        });
    }
}
