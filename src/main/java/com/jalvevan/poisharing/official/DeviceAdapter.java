/*
 * Supplies a list view with one row per BleDevice, showing the device name, or the no_device_name
 * string when it reports none, and its RSSI. Rows are recycled: the ViewHolder made for a new row
 * is kept as the view's tag and rebinds whichever device later lands at that position. The row
 * whose address equals selectionAddress gets a grey background and black text; all others are
 * white with gray14 text.
 */
package com.jalvevan.poisharing.official;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class DeviceAdapter extends  BaseAdapter {

    private Context mContext;
    private String selectionAddress;
    private LayoutInflater mInflater;

    /**
     * The caller's list itself, not a copy, so later getCount and getView calls see changes the
     * caller makes to it.
     */
    private ArrayList<BleDevice> list;

    public DeviceAdapter(final Context p_context, final ArrayList<BleDevice> p_list) {
        this.mContext = p_context;
        this.list = p_list;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the address. Rows already on screen keep their colours until getView runs for
     * them again.
     */
    public void setSelectionAddress(final String p_strAddress) {
        this.selectionAddress = p_strAddress;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceAdapter.ViewHolder holder = null;

        // The holder constructor already binds this device, so the updateView call below binds the
        // same data a second time.
        if (convertView == null) {
            // inflates the row layout from xml when needed
            convertView = mInflater.inflate(R.layout.view_device_list, null);
            holder = new DeviceAdapter.ViewHolder(convertView, list.get(position));
            convertView.setTag(holder);

        } else {
            holder = (DeviceAdapter.ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            holder.updateView(list.get(position));
        }

        return convertView;
    }

    /**
     * Caches the row's three views. The constructor and updateView run the same binding steps.
     */
    private class ViewHolder {
        View basedFrame;

        TextView nameTv;
        TextView signalTv;

        public ViewHolder(View view, BleDevice p_bleDevice) {

            basedFrame = view.findViewById(R.id.basedFrame);
            nameTv = view.findViewById(R.id.name);
            signalTv = view.findViewById(R.id.signal);

            String strName = p_bleDevice.getBluetoothDevice().getName();
            if (strName == null) {
                strName = mContext.getString(R.string.no_device_name);
            }
            nameTv.setText(strName);
            signalTv.setText(Integer.toString(p_bleDevice.getRssi()));

            nameTv.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
            signalTv.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
            basedFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));

            if (selectionAddress != null) {
                String address = p_bleDevice.getBluetoothDevice().getAddress();
                if (selectionAddress.equals(address)) {
                    basedFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_transparent));
                    nameTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    signalTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                }
            }
        }

        public void updateView(final BleDevice p_bleDevice) {

            String strName = p_bleDevice.getBluetoothDevice().getName();
            if (strName == null) {
                strName = mContext.getString(R.string.no_device_name);
            }
            nameTv.setText(strName);
            signalTv.setText(Integer.toString(p_bleDevice.getRssi()));

            // Colours are reset to the unselected scheme before the address check. A recycled row
            // that was highlighted for another device therefore loses the highlight.
            nameTv.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
            signalTv.setTextColor(ContextCompat.getColor(mContext, R.color.gray14));
            basedFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));

            if (selectionAddress != null) {
                // With no selection, or a different address, the unselected colours set above
                // remain.
                String address = p_bleDevice.getBluetoothDevice().getAddress();
                if (selectionAddress.equals(address)) {
                    basedFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_transparent));
                    nameTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    signalTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                }
            }
        }
    }
}
