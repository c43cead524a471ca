/*
 * Feeds a list of Device entries to a list widget, one row per device showing its name and MAC
 * address. The list can be replaced with setDeviceData or grown with addDevice, and both call
 * notifyDataSetChanged so the attached view redraws. getCount treats a missing list as empty.
 */
package cn.tallavan.aisinterphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself, so changes made outside show up after the next notify.
     */
    private ArrayList<Device> deviceData = null;
    /**
     * Each adapter keeps the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    public DeviceAdapter(Context context, ArrayList<Device> data) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        deviceData = data;
    }

    public void setDeviceData(ArrayList<Device> deviceData) {
        this.deviceData = deviceData;
        notifyDataSetChanged();
    }

    public void addDevice(Device dev) {
        if (null == deviceData) {
            deviceData = new ArrayList<Device>();
        }
        if (null != dev) {
            deviceData.add(dev);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        if (null == deviceData) {
            return 0;
        }
        return deviceData.size();
    }

    /**
     * Unlike getCount, needs a list to exist and position to be in range.
     */
    public Object getItem(int position) {
        return deviceData.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is passed in, and inflates a new one only when
        // convertView is null.
        View view = convertView;
        if (null == view) {
            view = inflater.inflate(R.layout.device_list_item, null);
        }

        TextView deviceNameView = (TextView) view.findViewById(R.id.deviceName);
        TextView deviceMacView = (TextView) view.findViewById(R.id.deviceMac);

        Device dev = deviceData.get(position);
        deviceNameView.setText(dev.getName());
        deviceMacView.setText(dev.getMacAddress());

        return view;
    }
}
