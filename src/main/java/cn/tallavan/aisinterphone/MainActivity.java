/*
 * Runs the main screen of a Bluetooth interphone. Three tabs list paired devices, chats and
 * devices found by a scan, and tapping a friend or scanned device asks the shared
 * BluetoothPhoneService to connect, then opens ConnectActivity. setupPhoneService fetches the
 * service lazily and runs once Bluetooth is on and again on every tab change. Each run stops any
 * transfer, installs this screen's handler and restarts the accept server. mActivityCount decides
 * in onStop whether incoming connections go to BackgroundAcceptService, which onStart stops
 * again.
 */
package cn.tallavan.aisinterphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
	private TabHost mMainTabHost = null;
	private TabHost.TabSpec friendListSpec = null;
	private TabHost.TabSpec chatListSpec = null;
	private TabHost.TabSpec scanListSpec = null;

	private ListView mFriendListView = null;
	private ListView mChatListView = null;
	private ListView mScanListView = null;
	private BluetoothAdapter mBTAdapter = null;
	private BluetoothPhoneService mBTService = null;
	private DeviceAdapter mFriendListArrayAdapter = null;
	private DeviceAdapter mChatListArrayAdapter = null;
	private DeviceAdapter mNewDeviceArrayAdapter = null;
	private BroadcastReceiver mReceiver = null;
	/**
	 * onStart resets this to 1, and each screen launched from here raises it. onStop starts the
	 * background acceptor only while it is still 1, so leaving the app starts it, but opening
	 * ConnectActivity or VoiceActivity (count 2) does not. A system prompt over the screen pauses
	 * it without stopping it, so it starts nothing.
	 */
	private int mActivityCount = 0;
	/**
	 * Receives the service's notifications once setupPhoneService installs it. A remote device
	 * connecting opens the voice screen, and every code still reaches the default handling
	 * afterwards.
	 */
	private final Handler mMessageHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {		
			switch (msg.what) {
	        case BluetoothPhoneService.MSG_REMOTE_DEVICE_CONNECTED:
	        	startVoiceActivity();
	            break;
			}	
			super.handleMessage(msg);
		}	
	};
	
	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * These request codes tell the two system prompts apart in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_DISCOVERABLE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the device has no Bluetooth, and the return skips all later setup,
		// since every part of it depends on the adapter.
		if (mBTAdapter == null) {
            Toast.makeText(MainActivity.this,
            		R.string.msg_no_bluetooth, Toast.LENGTH_LONG).show();
            finish();
            return;
		}
		
		// Setup TabHost
		mMainTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mMainTabHost.setup();
		// Friend list tab
		friendListSpec = mMainTabHost.newTabSpec("FriendList");
		friendListSpec.setIndicator(getString(R.string.menu_friends));
		friendListSpec.setContent(R.id.tabFriend);
		mMainTabHost.addTab(friendListSpec);

		mFriendListView = (ListView)findViewById(R.id.listViewFriends);
		// Each list gets its own DeviceAdapter, started with no data and filled later by
		// setupPhoneService or the discovery receiver.
		mFriendListArrayAdapter = new DeviceAdapter(this, null);
		mFriendListView.setAdapter(mFriendListArrayAdapter);

		// Chat list tab
		chatListSpec = mMainTabHost.newTabSpec("ChatList");
		chatListSpec.setIndicator(getString(R.string.menu_chat));
		chatListSpec.setContent(R.id.tabChat);
		mMainTabHost.addTab(chatListSpec);

		mChatListView = (ListView)findViewById(R.id.listViewChats);
		mChatListArrayAdapter = new DeviceAdapter(this, null);
		mChatListView.setAdapter(mChatListArrayAdapter);

		// Scan available device list tab
		scanListSpec = mMainTabHost.newTabSpec("ScanList");
		scanListSpec.setIndicator(getString(R.string.menu_scan));
		scanListSpec.setContent(R.id.tabScan);
		mMainTabHost.addTab(scanListSpec);
		
		mScanListView = (ListView)findViewById(R.id.listViewScan);
		mNewDeviceArrayAdapter = new DeviceAdapter(this, null);
		mScanListView.setAdapter(mNewDeviceArrayAdapter);
		
		// Every tab switch reruns the full service setup, which also reloads the paired-device
		// list when the friend tab is the one shown.
		mMainTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {		
			@Override
			public void onTabChanged(String tabId) {
				setupPhoneService();
			}
		});
		
		// The friend and scan lists share this listener, and the current tab's tag decides which
		// adapter the tapped position indexes. Nothing happens before setupPhoneService has
		// obtained the service.
		AdapterView.OnItemClickListener connectDeviceListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mBTService != null) {
 					Device dev = null;
 					String tabId = mMainTabHost.getCurrentTabTag();
 					if (tabId.equals(friendListSpec.getTag())) {
 						dev = (Device)mFriendListArrayAdapter.getItem(position);
 					} else if (tabId.equals(scanListSpec.getTag())) {
 						dev = (Device)mNewDeviceArrayAdapter.getItem(position);
 					}
 					
 					if (dev != null) {
 						startConnectDevice(dev);
 					} else {
			            Toast.makeText(MainActivity.this,
			            		R.string.msg_no_device, Toast.LENGTH_LONG).show();
 					}
				}			
			}			
		};
		mFriendListView.setOnItemClickListener(connectDeviceListener);
		mScanListView.setOnItemClickListener(connectDeviceListener);
		
		Button	btnScan = (Button)findViewById(R.id.btnScan);
		// If the adapter is already connectable and discoverable, the scan starts at once.
		// Otherwise the user is asked to make the device discoverable, and onActivityResult starts
		// the scan whatever they answer.
		btnScan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {	
				// Cancel discover already started
				if (mBTAdapter.isDiscovering()) {
					mBTAdapter.cancelDiscovery();
				}
				int iScanMode = mBTAdapter.getScanMode(); 
				if (BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE == iScanMode) {
					// Clearing first means the list shows only devices the receiver reports during
					// this scan.
					mNewDeviceArrayAdapter.setDeviceData(null);
					mBTService.startDiscovery();	
					
					Toast.makeText(MainActivity.this,
		            		R.string.msg_bluetooth_scaning, Toast.LENGTH_LONG).show();
				} else {
					// Open discoverable mode
	                Intent discoverableIntent = new Intent(BluetoothAdapter.
	                		ACTION_REQUEST_DISCOVERABLE);
	                startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERABLE);
				}
			}
		});
		
		// Create a BroadcastReceiver for ACTION_FOUND
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device                
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Device dev = new Device();
                    dev.setName(btDev.getName());
                    dev.setMacAddress(btDev.getAddress());
                    mNewDeviceArrayAdapter.addDevice(dev);
                }
            }
        };       
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered here and removed in onDestroy, so results keep arriving for
        // the activity's whole life, even while another screen is on top.
        registerReceiver(mReceiver, filter);	   
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The count is reset each time this screen becomes visible, so only screens opened after
		// this point are counted.
		mActivityCount = 1;
		Intent intent = new Intent(this, BackgroundAcceptService.class);
		// The background acceptor is stopped because setupPhoneService restarts accepting with
		// this screen's handler.
		stopService(intent);
		if (!mBTAdapter.isEnabled()) {
			// If BT is not on, request that it be enabled.
			// setupPhoneService() will then be called during onActivityResult
            Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btEnableIntent, REQUEST_ENABLE_BT);
        } else {
            setupPhoneService();
        }
	}
	
	@Override
	protected void onStop() {
		// Only when no child screen was opened is the background acceptor given a PendingIntent to
		// VoiceActivity, so it can open the voice screen for an incoming connection.
		if (1 == mActivityCount) {
			// Start a service to get connection background
	        Intent voiceIntent = new Intent(this, VoiceActivity.class);
	        final PendingIntent pIntent = PendingIntent.getActivity(this, 0, voiceIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Intent intent = new Intent(this, BackgroundAcceptService.class);
			intent.putExtra(BackgroundAcceptService.EXTRA_PENDING_INTENT, pIntent);
			startService(intent);
		}		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Unregister broadcast listeners
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// The service is set up only after the user turns Bluetooth on; a refusal closes the
			// screen.
			if (resultCode == Activity.RESULT_OK) {
				setupPhoneService();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(MainActivity.this,
                		R.string.msg_no_bluetooth, Toast.LENGTH_LONG).show();
                finish();
            }
			break;
		// For the discoverable request, resultCode is the granted duration in seconds, or
		// RESULT_CANCELED (0) on refusal. Discovery starts either way; on refusal the toast adds
		// the not-discoverable note.
		case REQUEST_ENABLE_DISCOVERABLE:
			mNewDeviceArrayAdapter.setDeviceData(null);
			mBTService.startDiscovery();
			String msg = getString(R.string.msg_bluetooth_scaning);
			if (resultCode <= 0) {
				msg += getString(R.string.msg_bluetooth_not_discoveralbe);
			}
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}	
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * The order matters: any old transfer is stopped before the handler is replaced and the accept
	 * server is restarted.
	 */
	private void setupPhoneService() {
		if (mBTService == null) {
			mBTService = BluetoothPhoneService.getBluetoothPhoneService();
		}	
		
		// Stop existing connection and connection thread
		mBTService.stopTransferData();
		
		// Set notification message handler
		mBTService.setMsgHandler(mMessageHandler);
		
		// Listen for any incoming connection
		mBTService.startAcceptServer();
		
		// Only the friend tab reloads its data here, from the service's paired-device list.
		String tabId = mMainTabHost.getCurrentTabTag();
		if (tabId.equals(friendListSpec.getTag())) {
			mFriendListArrayAdapter.setDeviceData(mBTService.getPairedDeviceList());
		} else if (tabId.equals(chatListSpec.getTag())) {
						
		} else if (tabId.equals(scanListSpec.getTag())) {
			
		}
	}
	
	public void startTalkingWithDevice(Device dev) {
		mBTService.cancelDiscovery();
		mBTService.connectDevice(dev.getMacAddress());
		// Go to message activity
    	Intent talkIntent = new Intent(this, MessageActivity.class);
    	startActivity(talkIntent);
	}
	
	public void startConnectDevice(Device dev) {
		// Raising the count keeps onStop from starting the background acceptor while
		// ConnectActivity is in front. Any running scan is cancelled before connecting.
		mActivityCount++;
		mBTService.cancelDiscovery();
		mBTService.connectDevice(dev.getMacAddress());
		// Go to connect activity
    	Intent connectIntent = new Intent(this, ConnectActivity.class);
    	startActivity(connectIntent);
	}
	
	public void startVoiceActivity() {
		// Reached from the message handler, and raises the count for the same reason as
		// startConnectDevice.
		mActivityCount++;
		// Go to voice activity
    	Intent voiceIntent = new Intent(this, VoiceActivity.class);
    	startActivity(voiceIntent);	
	}
}
