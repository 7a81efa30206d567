/*
 * Binds a caller-supplied list of Testbean rows to a RecyclerView, each row showing its time and
 * content. The adapter keeps the list by reference and changes it in addItem and removeAll,
 * notifying the view after each change. Changes made to the list from outside go unseen until the
 * next notification.
 */
package com.example.Study.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.Study.bean.Testbean;
import com.example.gicisky.HLKdoorlock.R;

import java.util.List;

/**
 * Rows of the repeated-send test, one per send.
 */
public class TestAdapter extends RecyclerView.Adapter<TestAdapter.ViewHolder> {
    private List<Testbean> list;

    public TestAdapter(List<Testbean> list) {
        this.list = list;
    }

    public void addItem(Testbean bean) {
        list.add(bean);
        // The new item is at the last index, so only that row is reported inserted; with three
        // items already present this notifies position 3.
        notifyItemInserted(list.size() - 1);
    }

    public void removeAll() {
        list.clear();
        // Once the list is cleared there are no positions left to name, so the whole data set is
        // reported changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_test, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvTime.setText(list.get(position).getTime());
        holder.tvContent.setText(list.get(position).getContent());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvContent;

        ViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
        }
    }
}
