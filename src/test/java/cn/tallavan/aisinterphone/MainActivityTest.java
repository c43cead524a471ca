/*
 * Checks the main screen under Robolectric: its three tabs and the accept thread it starts, and
 * how it behaves with no Bluetooth, with Bluetooth off, and after Bluetooth is switched off. It
 * also checks the paired-device list and scanning with and without discoverability. Rows are read
 * back by rendering each adapter view and joining the name and address text.
 */
package cn.tallavan.aisinterphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends InterphoneTestBase {

    @Test
    public void startShowsThreeTabsAndListens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowTabHost tabHost = shadowOf((TabHost) main.findViewById(android.R.id.tabhost));
        List<String> titles = new ArrayList<>();
        // Tags are looked up in tab order, so the labels must come back in the same order.
        for (String tag : Arrays.asList("FriendList", "ChatList", "ScanList")) {
            titles.add(shadowOf(tabHost.getSpecByTag(tag)).getIndicatorLabel());
        }
        assertEquals(Arrays.asList("Friends", "Chat", "Scan"), titles);
        // A live accept thread shows that listening began during setup.
        assertTrue(acceptThread().isAlive());
    }

    /**
     * ShadowAdapterOff makes listening throw an IOException while the adapter is off.
     */
    @Test
    @Config(shadows = ShadowAdapterOff.class)
    public void tabChangeWithBluetoothOffEndsListeningWithoutCrash() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bluetooth goes off only after setup, so the first listen succeeds and only the tab
        // change meets the off adapter.
        shadowOf(adapter).setEnabled(false);
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on the service's threads would otherwise not fail the test, so the default
        // handler collects them. The finally block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
            // Waits at most ten seconds for the accept thread, fetched after the tab change, to
            // end.
            acceptThread().join(10000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        assertFalse(acceptThread().isAlive());
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void startWithoutBluetoothToastsAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs: an unsupported adapter must toast and finish before start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(main.getString(R.string.msg_no_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnable() {
        shadowOf(adapter).setEnabled(false);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing to enable Bluetooth gives the no-Bluetooth toast and closes the screen.
        shadowOf(refused).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(refused.getString(R.string.msg_no_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
        request = shadowOf(accepted).getNextStartedActivityForResult();
        // The adapter is enabled before reporting OK, as if the user's choice had turned Bluetooth
        // on.
        shadowOf(adapter).setEnabled(true);
        shadowOf(accepted).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(accepted.isFinishing());
        // Listening starts only once the enable request comes back OK.
        assertTrue(acceptThread().isAlive());
    }

    @Test
    public void friendsTabListsPairedDevices() {
        // A LinkedHashSet keeps insertion order, so the expected row order is fixed.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("00:11:22:33:44:01", "Alpha"), device("00:11:22:33:44:02", "Bravo"))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("Alpha 00:11:22:33:44:01", "Bravo 00:11:22:33:44:02"),
                rows(main.findViewById(R.id.listViewFriends)));
    }

    @Test
    public void scanWhenDiscoverableClearsListAndFindsDevices() {
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView scanList = main.findViewById(R.id.listViewScan);
        // A stale row is added before scanning so the test can see that the scan clears it.
        found(main, device("00:11:22:33:44:03", "Old"));
        assertEquals(1, scanList.getAdapter().getCount());

        main.findViewById(R.id.btnScan).performClick();
        assertEquals(0, scanList.getAdapter().getCount());
        // Already discoverable, so discovery starts at once without asking.
        assertTrue(adapter.isDiscovering());
        assertEquals(main.getString(R.string.msg_bluetooth_scaning), ShadowToast.getTextOfLatestToast());

        found(main, device("00:11:22:33:44:04", "Charlie"));
        found(main, device("00:11:22:33:44:05", "Delta"));
        assertEquals(Arrays.asList("Charlie 00:11:22:33:44:04", "Delta 00:11:22:33:44:05"), rows(scanList));
    }

    @Test
    public void scanWhenNotDiscoverableAsksFirst() {
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String scanning = main.getString(R.string.msg_bluetooth_scaning);

        main.findViewById(R.id.btnScan).performClick();
        // Not discoverable: the screen asks first, and discovery waits for the answer.
        assertFalse(adapter.isDiscovering());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        // A refusal still starts discovery, but the toast appends the not-discoverable text.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(adapter.isDiscovering());
        assertEquals(scanning + main.getString(R.string.msg_bluetooth_not_discoveralbe),
                ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnScan).performClick();
        assertFalse(adapter.isDiscovering());
        // For a discoverability request the result code is the granted duration in seconds. A
        // value of 120 counts as accepted, and the toast is the scanning text alone.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 120, null);
        assertTrue(adapter.isDiscovering());
        assertEquals(scanning, ShadowToast.getTextOfLatestToast());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.deviceName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.deviceMac)).getText());
        }
        return rows;
    }
}
