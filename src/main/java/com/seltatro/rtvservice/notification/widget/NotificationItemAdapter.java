/*
 * Holds the on-screen notification rows in an ArrayList, and NoticeDelegate and DownloadDelegate
 * draw them by item type. add keeps the list to at most two rows and places each item by priority.
 * update copies new values into the row with the same key, and the remove overloads delete by
 * priority, by key, or the last row. Each change sends the matching per-row notify call, so
 * RecyclerView redraws only that row.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.seltatro.android.view.AdapterDelegates.ListDelegationAdapter;
import com.seltatro.rtvservice.notification.widget.item.NotificationItem;
import com.seltatro.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class NotificationItemAdapter extends ListDelegationAdapter<List<NotificationItem>> {

	private final static String TAG = NotificationItemAdapter.class.getSimpleName();
	public final static int TYPE_NOTICE = 0;
	public final static int TYPE_DOWNLOAD = 1;
	public final static int TYPE_EXTRA = 2;
	
	Context context;
	
	public NotificationItemAdapter(Context context) {
		super();
		this.context = context;
		setItems(new ArrayList<NotificationItem>());
		/**delegates*/
		delegatesManager.addDelegate(new NoticeDelegate(context, TYPE_NOTICE));
		delegatesManager.addDelegate(new DownloadDelegate(context, TYPE_DOWNLOAD));
	}

	public void add(NotificationItem item) {

	    // When two rows are already shown, the last one is dropped first, so the list never holds
	    // more than two.
	    if (items.size() >= 2) {
	        remove();
	    }
	    
	    int targetIndex = items.size();
		// No break in this loop, so targetIndex ends as the last position whose priority is greater
		// than or equal to the new one. For priorities [5, 3], adding 4 gives index 0.
		for(int i = 0; i < items.size(); i++) {
		    if(item.getPriority() <= items.get(i).getPriority()) {
		        targetIndex = i;
		    }
		}
		items.add(targetIndex, item);
		notifyItemInserted(targetIndex);
	}

	public void update(NotificationItem item) {
		int targetIndex = 0;
		for(int i = 0 ; i < items.size(); i++) {
			if(item.getKey().equals(items.get(i).getKey())) {
				items.get(i).copyFrom(item);
				targetIndex = i;

				break;
			}
		}
		notifyItemChanged(targetIndex);
	}

	public void remove() {
		remove(null);
	}

	/**
	 * Removes every row with this priority. After a removal the next element shifts into slot i, which
	 * is checked again.
	 */
	public void remove(int priority) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).getPriority() == priority) {
				items.remove(i);
				notifyItemRemoved(i);
				i--;
			}
		}
	}

	public void remove(String key) {
		// A null key selects the last row; an unknown key, or a null key on an empty list where
		// size - 1 is -1, leaves the list unchanged.
		int targetIndex = -1;
		if(key != null) {
			for(int i = 0; i < items.size(); i++) {
				if(items.get(i).getKey().equals(key)) {
					targetIndex = i;
					break;
				}
			}
		} else {
			targetIndex = items.size() - 1;
		}

		if(targetIndex >= 0) {
			items.remove(targetIndex);
			notifyItemRemoved(targetIndex);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		// Every row is forced to 600 by 220 scaled pixels; the width matches the overlay window
		// set up in NotificationService.
		holder.itemView.getLayoutParams().width = (int) (600 * Constant.getRatio());
		holder.itemView.getLayoutParams().height = (int) (220 * Constant.getRatio());
	}
}
