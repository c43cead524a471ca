/*
 * Shows the calling screen while an outgoing Bluetooth connection is set up, looping a ring tone
 * while the screen is visible. onCreate makes this activity the shared BluetoothPhoneService's
 * message target and loads the tone. A connect success opens VoiceActivity and closes this screen,
 * while a failure shows the error text and closes it. This class does not start the connection
 * itself.
 */
package cn.tallavan.aisinterphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ConnectActivity extends Activity {
    private BluetoothPhoneService mPhoneService = null;
    private SoundPool mSP = null;
    private int mSoundCalling = 0;
    /**
     * Stays 0 until the first play; on success play returns a nonzero stream id, which onStart and
     * onStop rely on.
     */
    private int mStreamCalling = 0;

    @SuppressLint("HandlerLeak")
	private final Handler mMessageHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothPhoneService.MSG_DEVICE_CONNECT_SUCCESS:
                    startVoiceTalkingWithDevice();
                    break;
                case BluetoothPhoneService.MSG_DEVICE_CONNECT_FAILED:
                    // obj holds the text ClientConnectThread supplied: either the exception's
                    // localized message or a fixed note.
                    String errorMsg = (String)msg.obj;
                    Toast.makeText(ConnectActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case BluetoothPhoneService.MSG_REMOTE_DEVICE_CONNECTED:
                    break;
                case BluetoothPhoneService.MSG_CONTENT_READED:
                    break;
                case BluetoothPhoneService.MSG_CONTENT_WRITED:
                    break;
                case BluetoothPhoneService.MSG_DEVICE_DISCONNECTED:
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
        setContentView(R.layout.calling_activity);

        mPhoneService = BluetoothPhoneService.getBluetoothPhoneService();
        mPhoneService.setMsgHandler(mMessageHandler);

        initSP();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rings again when the screen is shown after onStop; the first ring waits for the load.
        if (0 != mStreamCalling) {
            mStreamCalling = mSP.play(mSoundCalling, 1, 1, 0, -1, 1);
        }
    }

    @Override
    protected void onStop() {
        // Stops the looping ring tone, by the stream id play returned, when the screen is hidden;
        // assumes initSP already ran.
        mSP.stop(mStreamCalling);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mSP != null) {
            mSP.release();
            mSP = null;
        }
        super.onDestroy();
    }

    public void initSP() {
        // Allows up to 10 streams at once, played on the system audio stream.
        mSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
        // Loading is asynchronous, so the returned sample id can only be played once the listener
        // fires.
        mSoundCalling = mSP.load(this, R.raw.qav_video_request, 1);

        mSP.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Loop -1 repeats until stop is called; priority 0, rate 1 and full volume on both
                // channels.
                mStreamCalling = mSP.play(mSoundCalling, 1, 1, 0, -1, 1);
            }
        });
    }

    /**
     * finish after starting, so going back from the voice screen does not return here.
     */
    public void startVoiceTalkingWithDevice() {
        Intent talkIntent = new Intent(this, VoiceActivity.class);
        startActivity(talkIntent);
        finish();
    }
}
