/*
 * ListView adapter that shows each DeviceInfoCache in its list as a row with the MAC, a connection
 * state label and the send and return counters. Rows are recycled through a ViewHolder kept in the
 * view's tag, and updateList swaps in a new list.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKdoorlock.R;

import java.util.List;

public class AllDeviceAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so changes made to it show after the next notify.
     */
    List<DeviceInfoCache> list;
    Context con;
    DeviceInfoCache device;
    /**
     * holder and device are scratch fields that each getView call overwrites; they hold no per-row
     * state.
     */
    ViewHolder holder;

    public AllDeviceAdapter(List<DeviceInfoCache> device, Context con) {
        super();
        this.list = device;
        this.con = con;

    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void updateList(List<DeviceInfoCache> device) {
        list = device;
        // Calls invalidated rather than changed, which tells the ListView that the old data is no
        // longer valid.
        notifyDataSetInvalidated();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(con).inflate(R.layout.item_all_device, null);
            holder = new ViewHolder();
            holder.m_tvNumber = (TextView) convertView.findViewById(R.id.tvMac);
            holder.m_tvState = (TextView) convertView.findViewById(R.id.tvState);
            holder.m_tvSend = (TextView) convertView.findViewById(R.id.tvSend);
            holder.m_tvReturn = (TextView) convertView.findViewById(R.id.tvReturn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        device = list.get(position);
        holder.m_tvNumber.setText(device.getMac());

        // State codes: 0 connecting, 1 online, 2 offline, 3 not activated; any other value sets no
        // state text.
        if (device.getOnLine() == 0) {
            holder.m_tvState.setText("连接...");
        } else if (device.getOnLine() == 1) {
            holder.m_tvState.setText("在线");
        } else if (device.getOnLine() == 2) {
            holder.m_tvState.setText("离线");
        } else if (device.getOnLine() == 3) {
            holder.m_tvState.setText("未激活");
        }

        // The counters are turned into decimal strings so that setText takes them as text and not
        // as resource ids.
        holder.m_tvSend.setText(device.getSendCount() + "");
        holder.m_tvReturn.setText(device.getReturnCount() + "");


        return convertView;
    }

    private class ViewHolder {
        TextView m_tvNumber, m_tvState, m_tvSend, m_tvReturn;

    }
}
