/*
 * Runs in the background until a remote device connects over Bluetooth, then fires a PendingIntent
 * supplied by the starter and stops itself. onStartCommand stores that PendingIntent, takes the
 * shared BluetoothPhoneService singleton, makes this service's handler its message target and
 * starts the accept server. When the accept thread reports a connection, the handler calls
 * startVoiceActivity. The singleton holds one handler, so whichever component registered last
 * receives the notifications.
 */
package cn.tallavan.aisinterphone;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class BackgroundAcceptService extends Service {
    private BluetoothPhoneService mBTService = null;
    private PendingIntent mPendingIntent = null;

    /**
     * Key under which the starter puts the PendingIntent to send once a remote device connects.
     */
    public static final String EXTRA_PENDING_INTENT = "PENDING_INTENT";

    @SuppressLint("HandlerLeak")
    private final Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothPhoneService.MSG_REMOTE_DEVICE_CONNECTED:
                    startVoiceActivity();
                    break;
                case BluetoothPhoneService.MSG_CONTENT_READED:
                    break;
                case BluetoothPhoneService.MSG_CONTENT_WRITED:
                    break;
                case BluetoothPhoneService.MSG_DEVICE_CONNECT_SUCCESS:
                    break;
                case BluetoothPhoneService.MSG_DEVICE_CONNECT_FAILED:
                    break;
                case BluetoothPhoneService.MSG_DEVICE_DISCONNECTED:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        mBTService = BluetoothPhoneService.getBluetoothPhoneService();
        // Must come before startAcceptServer, or the connect notification would go to the
        // previously registered handler.
        mBTService.setMsgHandler(mMessageHandler);
        mBTService.startAcceptServer();
        // A restart after the system killed the process brings this intent back, never a null one.
        return START_REDELIVER_INTENT;
    }

    /**
     * Sends the stored PendingIntent, which launches whatever the starter packed into it, then
     * stops the service. A cancelled intent is only logged, and the service still stops.
     */
    public void startVoiceActivity() {
        try {
            mPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        stopSelf();
    }
}
