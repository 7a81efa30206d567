/*
 * ListView adapter that shows each LogInfoCache as a row of name, state and time text, and
 * recycles rows through a ViewHolder kept in the view's tag.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKdoorlock.R;

import java.util.List;

public class LogAdapter extends BaseAdapter {

    /**
     * Kept by reference; updateAdapter replaces it and asks the ListView to redraw.
     */
    List<LogInfoCache> list;
    Context con;
    /**
     * logInfo and holder are scratch fields that each getView call overwrites; they hold no
     * per-row state.
     */
    LogInfoCache logInfo;
    ViewHolder holder;

    public LogAdapter(List<LogInfoCache> list, Context con) {
        super();
        this.list = list;
        this.con = con;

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

    public void updateAdapter(List<LogInfoCache> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with a null parent, so the layout parameters on the row's root in the XML are
        // not applied against the ListView.
        if (convertView == null) {
            convertView = LayoutInflater.from(con).inflate(R.layout.item_log_adapter, null);
            holder = new ViewHolder();
            holder.m_tvName = (TextView) convertView.findViewById(R.id.tvLogName);
            holder.m_tvState = (TextView) convertView.findViewById(R.id.tvLogState);
            holder.m_tvTime = (TextView) convertView.findViewById(R.id.tvLogTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All three fields are set on every bind, so a recycled row never keeps text from the
        // entry it showed before.
        logInfo = list.get(position);
        holder.m_tvName.setText(logInfo.getLogName());
        holder.m_tvState.setText(logInfo.getLogState());
        holder.m_tvTime.setText(logInfo.getLogTime());

        return convertView;
    }

    private class ViewHolder {
        private TextView m_tvName, m_tvState, m_tvTime;

    }
}
