/*
 * Holds the disk rows of the settings list in insertion order and binds each to a row showing its
 * title and its used and total space, each size formatted by Formatter.formatFileSize.
 */
package com.seltatro.ruulaitv.center.fragment.setting;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltatro.ruulaitv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The disk rows of the settings tab: each shows the disk's title and "used / total" space.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.DiskHolder> {
    private final List<DisplayItem> items = new ArrayList<>();

    public void clear() {
        // After a clear the whole list is redrawn, since no single-item notice covers removing
        // every row.
        items.clear();
        notifyDataSetChanged();
    }

    public void addItem(DisplayItem item) {
        items.add(item);
        // The new row is always last, so its position is size minus one.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public DiskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DiskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_setting_disk, parent, false));
    }

    @Override
    public void onBindViewHolder(DiskHolder holder, int position) {
        DisplayItem item = items.get(position);
        holder.title.setText(item.title);
        // usedSize and totalSize both go through formatFileSize, which reads them as bytes and
        // picks a unit for each on its own.
        holder.space.setText(Formatter.formatFileSize(holder.itemView.getContext(), item.usedSize)
                + " / " + Formatter.formatFileSize(holder.itemView.getContext(), item.totalSize));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class DiskHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView space;

        DiskHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textView_disk_title);
            space = (TextView) itemView.findViewById(R.id.textView_disk_space);
        }
    }
}
