/*
 * ListView adapter that draws each device as a row with an icon, name, MAC and a status area made
 * of a progress bar, a state label and a dot view. The online code decides which of those three
 * status views is visible and what the label says. Rows are recycled through a ViewHolder kept in
 * the view's tag, and updateList replaces the list reference and redraws.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKdoorlock.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    DeviceInfoCache device;
    /**
     * Kept by reference from the caller; updateList swaps it for a new list.
     */
    List<DeviceInfoCache> list;
    Context con;
    ViewHolder holder;

    public DeviceAdapter(List<DeviceInfoCache> device, Context con) {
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
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(con).inflate(R.layout.item_device_adapter, null);
            holder = new ViewHolder();
            holder.m_tvState = (TextView) convertView.findViewById(R.id.tvState);
            holder.m_progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.m_tvName = (TextView) convertView.findViewById(R.id.tvDeviceName);
            holder.tvDian = (TextView) convertView.findViewById(R.id.tvDian);
            holder.m_tvMac = (TextView) convertView.findViewById(R.id.tvDeviceMac);
            holder.m_imgIcon = (ImageView) convertView.findViewById(R.id.imgDeviceLog);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        device = list.get(position);
        String code = "";
        // Set before the type check so that a recycled row always starts from the default icon;
        // the demo branch sets the same drawable.
        holder.m_imgIcon.setImageResource(R.drawable.img_device_logo);
        // For type TYPE_DEMO a demo-version suffix is added to the name; any other type adds
        // nothing.
        if (device.getType().equals("TYPE_DEMO")) {
            code = "(含演示版)";
            holder.m_imgIcon.setImageResource(R.drawable.img_device_logo);
        }

        holder.m_tvName.setText(device.getName() + code);
        holder.m_tvMac.setText(device.getMac());
        // Cleared first so that a label from the row's previous binding does not stay on for
        // states that set no text.
        holder.m_tvState.setText("");

        // Online codes: -1 shows only the progress bar, 1 shows only the dot, and 0, 2, 3, 4 and 5
        // show only the label with their own text. Each branch sets all three visibilities because
        // a recycled view keeps the last ones set; a code outside -1 to 5 changes none of them.
        if (list.get(position).getOnLine() == -1) {
            holder.m_progressBar.setVisibility(View.VISIBLE);
            holder.m_tvState.setVisibility(View.GONE);
            holder.tvDian.setVisibility(View.GONE);
        } else if (list.get(position).getOnLine() == 0) {
            holder.m_progressBar.setVisibility(View.GONE);
            holder.m_tvState.setVisibility(View.VISIBLE);
            holder.tvDian.setVisibility(View.GONE);
            holder.m_tvState.setText("不存在");
        } else if (list.get(position).getOnLine() == 1) {
            holder.m_progressBar.setVisibility(View.GONE);
            holder.m_tvState.setVisibility(View.GONE);
            holder.tvDian.setVisibility(View.VISIBLE);
        } else if (device.getOnLine() == 2) {
            holder.m_progressBar.setVisibility(View.GONE);
            holder.m_tvState.setVisibility(View.VISIBLE);
            // The offline and not-activated labels come from string resources; the other labels
            // are fixed strings in the code.
            holder.m_tvState.setText(con.getResources().getString(R.string.device_offline));
            holder.tvDian.setVisibility(View.GONE);
        } else if (device.getOnLine() == 3) {
            holder.m_progressBar.setVisibility(View.GONE);
            holder.m_tvState.setVisibility(View.VISIBLE);
            holder.m_tvState.setText(con.getResources().getString(R.string.device_weijihuo));
            holder.tvDian.setVisibility(View.GONE);
        } else if (device.getOnLine() == 4) {
            holder.m_progressBar.setVisibility(View.GONE);
            holder.m_tvState.setVisibility(View.VISIBLE);
            holder.m_tvState.setText("未订阅");
            holder.tvDian.setVisibility(View.GONE);
        } else if (device.getOnLine() == 5) {
            holder.m_progressBar.setVisibility(View.GONE);
            holder.m_tvState.setVisibility(View.VISIBLE);
            holder.m_tvState.setText("密码错误");
            holder.tvDian.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView m_tvName;
        private TextView m_tvMac = null;
        private TextView m_tvState = null;
        private TextView tvDian = null;
        private ProgressBar m_progressBar;
        private ImageView m_imgIcon;

    }
}
