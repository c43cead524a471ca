/*
 * Wraps the default Bluetooth adapter as a process-wide singleton that opens one RFCOMM link,
 * either by listening as a server or by connecting as a client, and then streams bytes over it.
 * startAcceptServer and connectDevice each start a thread that, on success, hands the socket to
 * beginTransferData, which starts the read thread. Connection events, writes and received chunks
 * are posted to the single Handler set by setMsgHandler, so a handler must be set before these
 * threads report. Callers send through sendMessageToRemote or sendDataToRemote, which do nothing
 * until a transfer thread exists.
 */
package cn.tallavan.aisinterphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothPhoneService {
    /**
     * Null on a device without Bluetooth; getPairedDeviceList is the only method that checks for
     * this.
     */
    private BluetoothAdapter mBTAdapter = null;
    /**
     * The server registers this name and UUID in its SDP record and the client looks the UUID up,
     * so both ends must use the same UUID to find each other.
     */
    private final String mBTSDPName = "AISInterphoneBTService";
    private final UUID mBTUuid = UUID.fromString("73A06ACC-C5B6-4af5-AAB0-AA9C14F7DAC4");
    private final int mBTPort = 29;
    private ServerAcceptThread mAcceptThread = null;
    private ClientConnectThread mConnectThread = null;
    private DataTransferThread mDataTransferThread = null;
    private Handler mMsgHandler = null;

    public static final int MSG_REMOTE_DEVICE_CONNECTED = 0;
    public static final int MSG_CONTENT_READED = 1;
    public static final int MSG_CONTENT_WRITED = 2;
    public static final int MSG_DEVICE_DISCONNECTED = 3;
    public static final int MSG_DEVICE_CONNECT_FAILED = 4;
    public static final int MSG_DEVICE_CONNECT_SUCCESS = 5;

    /**
     * Created on the first getBluetoothPhoneService call and shared by every caller afterwards.
     */
    private static BluetoothPhoneService gBTPhoneService = null;

    public static BluetoothPhoneService getBluetoothPhoneService() {
        if (null == gBTPhoneService) {
            gBTPhoneService = new BluetoothPhoneService();
        }
        return gBTPhoneService;
    }

    private BluetoothPhoneService() {
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public Handler getMsgHandler() {
        return mMsgHandler;
    }

    /**
     * Replaces the previous target, so only one component receives notifications at a time.
     */
    public void setMsgHandler(Handler msgHandler) {
        mMsgHandler = msgHandler;
    }

    /**
     * Returns an empty list, not null, when there is no adapter or Bluetooth is off. Each bonded
     * device becomes a Device holding only its name and MAC address.
     */
    public ArrayList<Device> getPairedDeviceList() {
        ArrayList<Device> devList = new ArrayList<Device>();

        if (null == mBTAdapter || !mBTAdapter.isEnabled()) {
            return devList;
        }

        Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
        for (BluetoothDevice btDevice : pairedDevices) {
            Device dev = new Device();
            dev.setName(btDevice.getName());
            dev.setMacAddress(btDevice.getAddress());
            devList.add(dev);
        }
        return devList;
    }

    /**
     * Returns false if the scan could not start; devices found by the scan arrive through the
     * system's discovery broadcasts.
     */
    public Boolean startDiscovery() {
        return mBTAdapter.startDiscovery();
    }

    public Boolean cancelDiscovery() {
        return mBTAdapter.cancelDiscovery();
    }

    /**
     * Closing the old server socket makes its blocked accept throw, which ends that thread before
     * a new listener is opened.
     */
    public void startAcceptServer() {
        if (null != mAcceptThread) {
            mAcceptThread.cancel();
        }
        mAcceptThread = new ServerAcceptThread();
        mAcceptThread.start();
    }

    /**
     * Stops a listening server and any earlier client attempt first, so only one link is being set
     * up; getRemoteDevice throws for a malformed address.
     */
    public void connectDevice(String deviceMacAddress) {
        if (null != mAcceptThread) {
            mAcceptThread.cancel();
        }
        if (null != mConnectThread) {
            mConnectThread.cancel();
        }

        BluetoothDevice device = mBTAdapter.getRemoteDevice(deviceMacAddress);
        mConnectThread = new ClientConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Reading runs on the new thread, while writes go through the same object on the caller's
     * thread.
     */
    public void beginTransferData(BluetoothSocket remoteSocket) {
        mDataTransferThread = new DataTransferThread(remoteSocket);
        mDataTransferThread.start();
    }

    public void stopTransferData() {
        if (null != mDataTransferThread) {
            mDataTransferThread.cancel();
        }
    }

    /**
     * A new Message is built for each call; mMsgHandler must be non-null by the time any worker
     * thread reports.
     */
    public void sendNotifyMessage(int messageType, Object obj) {
        Message msg = new Message();
        msg.what = messageType;
        msg.obj = obj;
        mMsgHandler.sendMessage(msg);
    }

    /**
     * Sends the string's bytes in the platform default charset. A null or empty string, or a call
     * with no link, is dropped silently, and the write blocks on the caller's thread.
     */
    public void sendMessageToRemote(String message) {
        if (null == mDataTransferThread || null == message || message.isEmpty()) {
            return;
        }
        mDataTransferThread.write(message.getBytes());
    }

    /**
     * Raw variant that sends no MSG_CONTENT_WRITED notification; for example, offset 10 and count
     * 320 send buffer[10] through buffer[329].
     */
    public void sendDataToRemote(byte[] buffer, int offset, int count) {
        if (null == mDataTransferThread) {
            return;
        }
        mDataTransferThread.write(buffer, offset, count);
    }

    /**
     * Server side: listens on the SDP record, hands the first accepted socket to a transfer
     * thread, then closes the listener so only one link is accepted.
     */
    private class ServerAcceptThread extends Thread {
        private BluetoothServerSocket mServerSocket = null;

        public ServerAcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mBTAdapter.listenUsingRfcommWithServiceRecord(mBTSDPName, mBTUuid);
            } catch (IOException e) {
            }
            // Stays null if listening failed, e.g. with Bluetooth off; run then ends at once.
            mServerSocket = tmp;
        }

        /**
         * Opens a listener on the fixed channel mBTPort by calling the adapter's
         * listenUsingRfcommOn through reflection. Any reflection failure is logged and yields
         * null.
         */
        public BluetoothServerSocket listenUsingRfcommWithReflect() {
            BluetoothServerSocket tmp = null;
            try {
                Method m = mBTAdapter.getClass().getMethod("listenUsingRfcommOn", new Class[] { int.class });
                try {
                    tmp = (BluetoothServerSocket) m.invoke(mBTAdapter, mBTPort);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return tmp;
        }

        public void run() {
            BluetoothSocket remoteSocket = null;
            if (null == mServerSocket) {
                return;
            }

            // Loops only while accept returns null; a close from cancel or any I/O error makes
            // accept throw and ends the thread.
            while (true) {
                try {
                    remoteSocket = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (null != remoteSocket) {
                    // The remote BluetoothDevice travels in msg.obj before the socket moves to the
                    // transfer thread.
                    sendNotifyMessage(MSG_REMOTE_DEVICE_CONNECTED, remoteSocket.getRemoteDevice());
                    beginTransferData(remoteSocket);

                    try {
                        // With the listener closed, accepting another client needs a new
                        // startAcceptServer call.
                        mServerSocket.close();
                    } catch (IOException e) {
                    }
                    break;
                }
            }
        }

        public void cancel() {
            try {
                if (null != mServerSocket) {
                    mServerSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Client side: creates a socket for the server's UUID on one device, connects it, and on
     * success hands it to a transfer thread.
     */
    private class ClientConnectThread extends Thread {
        private BluetoothSocket mRemoteSocket;
        private BluetoothDevice mRemoteDevice;

        public ClientConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            mRemoteDevice = device;

            try {
                tmp = mRemoteDevice.createRfcommSocketToServiceRecord(mBTUuid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null if creation failed, e.g. with Bluetooth off; run then reports a failed connect.
            mRemoteSocket = tmp;
        }

        /**
         * Builds a socket on the fixed channel mBTPort through the hidden createRfcommSocket
         * method. Reflection failures yield null, and only some of them are logged.
         */
        public BluetoothSocket createRFcommSocketWithReflect(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            Method reflectMethod = null;

            try {
                reflectMethod = mRemoteDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                try {
                    tmp = (BluetoothSocket) reflectMethod.invoke(device, mBTPort);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
            }
            return tmp;
        }

        public void run() {
            // Cancelled first because an ongoing scan slows the connection attempt.
            mBTAdapter.cancelDiscovery();
            if (null == mRemoteSocket) {
                sendNotifyMessage(MSG_DEVICE_CONNECT_FAILED, "Could not create a Bluetooth socket");
                return;
            }
            try {
                // Blocks until the remote server accepts or the attempt fails.
                mRemoteSocket.connect();
            } catch (IOException e) {
                try {
                    mRemoteSocket.close();
                    // The failure is reported only if close succeeds; if close throws, the handler
                    // gets no message.
                    sendNotifyMessage(MSG_DEVICE_CONNECT_FAILED, e.getLocalizedMessage());
                } catch (IOException e1) {
                }
                return;
            }

            sendNotifyMessage(MSG_DEVICE_CONNECT_SUCCESS, null);
            beginTransferData(mRemoteSocket);
        }

        public void cancel() {
            try {
                if (null != mRemoteSocket) {
                    mRemoteSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Owns the connected socket: run reads on this thread, while write and cancel are called from
     * other threads.
     */
    private class DataTransferThread extends Thread {
        private BluetoothSocket mRemoteSocket = null;
        private InputStream mInStream = null;
        private OutputStream mOutStream = null;

        public DataTransferThread(BluetoothSocket socket) {
            mRemoteSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                // If a call throws, the stream it should have returned stays null.
                tmpIn = mRemoteSocket.getInputStream();
                tmpOut = mRemoteSocket.getOutputStream();
            } catch (IOException e) {
            }

            mInStream = tmpIn;
            mOutStream = tmpOut;
        }

        public void run() {
            // Each read returns at most 4096 bytes, however many the remote wrote at once.
            byte[] buffer = new byte[4096];
            int readBytes = 0;

            while (true) {
                try {
                    readBytes = mInStream.read(buffer);
                    // end of stream: the remote side closed the connection
                    if (readBytes < 0) {
                        sendNotifyMessage(MSG_DEVICE_DISCONNECTED, null);
                        break;
                    }
                    // Copy so the handler owns its bytes while the shared buffer is reused by the
                    // next read; arg1 holds the count.
                    byte[] readBuffer = new byte[readBytes];
                    System.arraycopy(buffer, 0, readBuffer, 0, readBytes);

                    mMsgHandler.obtainMessage(MSG_CONTENT_READED, readBytes, -1, readBuffer)
                            .sendToTarget();

                } catch (IOException e) {
                    // cancel closing the socket also makes the blocked read throw, so it lands
                    // here and reports a disconnect too.
                    sendNotifyMessage(MSG_DEVICE_DISCONNECTED, null);
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                mOutStream.write(buffer);

                // Reported after each whole-array write; the offset and count write does not
                // report.
                sendNotifyMessage(MSG_CONTENT_WRITED, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void write(byte[] buffer, int offset, int count) {
            try {
                mOutStream.write(buffer, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing the socket also unblocks the read in run, which ends the thread.
         */
        public void cancel() {
            try {
                mRemoteSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
