/*
 * Carries a live voice call. onCreate registers the handler, and startAudio opens an 8000 Hz
 * recorder and player. A background thread reads microphone chunks and passes each one to the
 * service. The main-thread handler writes the peer's bytes into the player. A disconnect report or
 * the hang-up button finishes the screen, and onDestroy clears the loop flag and releases both
 * audio objects.
 */
package cn.tallavan.aisinterphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * The talk screen over the link BluetoothPhoneService already holds: the microphone's 16-bit mono
 * PCM goes to the peer, and the peer's bytes play on the speaker.
 */
public class VoiceActivity extends Activity {
    /**
     * At 8000 samples a second of 16-bit mono, each direction carries 16000 bytes a second.
     */
    private static final int SAMPLE_RATE = 8000;

    private BluetoothPhoneService mPhoneService = null;
    private AudioRecord mAudioRecord = null;
    private AudioTrack mAudioTrack = null;
    /**
     * Volatile, so the recording thread sees the false that onDestroy writes on the main thread.
     */
    private volatile boolean mRecording = false;

    @SuppressLint("HandlerLeak")
    private final Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothPhoneService.MSG_CONTENT_READED:
                    // obj holds a copy of the bytes read, arg1 their count.
                    mAudioTrack.write((byte[]) msg.obj, 0, msg.arg1);
                    break;
                case BluetoothPhoneService.MSG_DEVICE_DISCONNECTED:
                    // Leaves the call once the service reports that the peer's link is gone.
                    finish();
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
        setContentView(R.layout.voice_activity);

        mPhoneService = BluetoothPhoneService.getBluetoothPhoneService();
        mPhoneService.setMsgHandler(mMessageHandler);

        findViewById(R.id.btnHangUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transfer is stopped before finishing, so the peer's socket is closed by the
                // time the screen goes.
                mPhoneService.stopTransferData();
                finish();
            }
        });

        startAudio();
    }

    @Override
    protected void onDestroy() {
        // The recording thread sees the flag and leaves its loop; a read on the released
        // recorder returns an error instead of data.
        mRecording = false;
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioTrack.stop();
        mAudioTrack.release();
        super.onDestroy();
    }

    private void startAudio() {
        int recordSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordSize);

        int playSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playSize,
                AudioTrack.MODE_STREAM);
        // Playback starts before any data arrives, so each write from the handler is heard as it
        // comes.
        mAudioTrack.play();

        final byte[] buffer = new byte[recordSize];
        mAudioRecord.startRecording();
        // Set before the thread starts, so its loop condition is already true when it first runs.
        mRecording = true;
        new Thread() {
            public void run() {
                while (mRecording) {
                    int count = mAudioRecord.read(buffer, 0, buffer.length);
                    // Negative error codes and empty reads are dropped, and only bytes actually
                    // read are sent. A read of 320 bytes sends exactly buffer[0..320).
                    if (count > 0) {
                        mPhoneService.sendDataToRemote(buffer, 0, count);
                    }
                }
            }
        }.start();
    }
}
