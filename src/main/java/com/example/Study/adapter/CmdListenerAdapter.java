/*
 * ListView adapter for command listeners that keeps no list of its own: the count, the items and
 * the rows are all read from the static ControlDeviceActivity.CmdListenerList on each call. Each
 * row shows the name, the listen data and the send data after string-resource prefixes, plus a
 * state icon. Tapping the icon switches the entry's state between LISTENER_STATE_OPEN and
 * LISTENER_STATE_CLOSE, writes the entry back through CmdListenerInfoDao and redraws the list.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.ControlDeviceActivity;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.gicisky.HLKdoorlock.R;

public class CmdListenerAdapter extends BaseAdapter {
    CmdListenerInfoCache cmdListener;
    Context con;
    ViewHolder holder;

    public CmdListenerAdapter(Context con) {
        super();
        this.con = con;
    }

    public int getCount() {
        return ControlDeviceActivity.CmdListenerList.size();
    }

    public Object getItem(int position) {
        return ControlDeviceActivity.CmdListenerList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Nothing is copied, so callers change the shared static list first and then call this to
     * redraw.
     */
    public void updateList() {
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(con).inflate(R.layout.item_cmd_listener_adapter, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvListener = (TextView) convertView.findViewById(R.id.tvListener);
            holder.tvSend = (TextView) convertView.findViewById(R.id.tvSend);
            holder.imgState = (ImageView) convertView.findViewById(R.id.imgState);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        cmdListener = ControlDeviceActivity.CmdListenerList.get(position);
        holder.tvName.setText(ControlDeviceActivity.CmdListenerList.get(position).getName());
        holder.tvListener.setText(con.getResources().getString(R.string.jianting) + ControlDeviceActivity.CmdListenerList.get(position).getListenerData());
        holder.tvSend.setText(con.getResources().getString(R.string.fasong) + ControlDeviceActivity.CmdListenerList.get(position).getSendData());

        // Only the exact string LISTENER_STATE_OPEN shows the open icon; every other state shows
        // the closed one.
        if (ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN")) {
            holder.imgState.setImageResource(R.drawable.define_open);
        } else {
            holder.imgState.setImageResource(R.drawable.define_close);
        }

        // A new listener is set on each bind, so the captured position matches the row this
        // recycled view now shows.
        holder.imgState.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A new DAO is opened for each tap and closed after the single update. The
                // in-memory entry is changed first, so the saved row and the redraw agree.
                CmdListenerInfoDao dao = new CmdListenerInfoDao(con);
                // Any state that is not OPEN, not just CLOSE, is switched to OPEN.
                if (ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN")) {
                    ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_CLOSE");
                    dao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
                } else {
                    ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_OPEN");
                    dao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
                }
                dao.closeDb();
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private class ViewHolder {
        private TextView tvName, tvListener, tvSend;
        private ImageView imgState;

    }
}
