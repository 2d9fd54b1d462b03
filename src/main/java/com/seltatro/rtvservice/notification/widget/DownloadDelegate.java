/*
 * Draws the DownloadItem rows of the notification list. NotificationItemAdapter registers it under
 * TYPE_DOWNLOAD, uses isForViewType to find the rows it owns, then has it inflate and fill a
 * DownloadViewHolder. Each bind sets the title and progress text and resolves the icon from an
 * asset path, a resource id or a remote URL. The URL is cached on the ImageView, so repeated
 * progress updates do not reload the icon.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.android.view.AdapterDelegates.AbsAdapterDelegate;
import com.seltatro.android.view.AutofitHelper;
import com.seltatro.android.view.SlidingProgress;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.item.DownloadItem;
import com.seltatro.rtvservice.notification.widget.item.NotificationItem;
import com.seltatro.utils.Constant;
import com.seltatro.utils.image.cache.ImageLoadManager;

import java.util.List;

public class DownloadDelegate extends AbsAdapterDelegate<List<NotificationItem>> {
	
	private Context context;
	/**
	 * Size passed to getBitmapFromAssets for every icon bitmap, whether from an asset or the
	 * default.
	 */
	private final static int ICON_WIDTH = 140;
	private final static int ICON_HEIGHT = 140;
	
	public DownloadDelegate(Context context, int viewType) {
		super(viewType);
		this.context =context;
	}

	@Override
	public boolean isForViewType(List<NotificationItem> items, int position) {
		// Claims a row by the item's runtime type; NoticeDelegate claims the NoticeItem rows.
		return items.get(position) instanceof DownloadItem;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		// Inflated against the parent without attaching, so the root gets RecyclerView layout
		// params, which the adapter resizes on each bind.
		return new DownloadViewHolder(LayoutInflater.from(context).inflate(SyntrolResource.getLayoutResIDByName(context, "download_notification"), parent, false));
	}

	@Override
	public void onBindViewHolder(List<NotificationItem> items, int position, RecyclerView.ViewHolder holder) {

		DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
		DownloadItem item = (DownloadItem) items.get(position);
		
		viewHolder.titleView.setText(item.getTitle());

		// The icon URL is cached in the view's tag, so a recycled holder that shows the same URL
		// skips reloading. When the URL is empty the icon is cleared.
		if(!TextUtils.isEmpty(item.getIconUrl())) {
            if(!item.getIconUrl().equals(viewHolder.iconView.getTag())) {
                if (item.getIconUrl().startsWith("assets://")) {
                    viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, item.getIconUrl().replace("assets://", ""), ICON_WIDTH, ICON_HEIGHT));
                } else {
                    // A string of digits only is taken as a drawable resource id.
                    if(TextUtils.isDigitsOnly(item.getIconUrl())) {
                        viewHolder.iconView.setImageResource(Integer.valueOf(item.getIconUrl()));
                    } else {
                        // The default icon shows at once while ImageLoadManager fetches the URL
                        // into the same view.
                        viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, "bg_default_icon.png", ICON_WIDTH, ICON_HEIGHT));
                        ImageLoadManager.getInstance().displayImage(context, item.getIconUrl(), viewHolder.iconView, SyntrolResource.getBitmapFromAssets(context, "bg_default_icon.png", ICON_WIDTH, ICON_HEIGHT));
                    }
                }
                // Recorded after the load is started, so the next bind with this URL leaves the
                // icon alone.
                viewHolder.iconView.setTag(item.getIconUrl());
            }
        } else {
            viewHolder.iconView.setImageDrawable(null);
            viewHolder.iconView.setTag(null);
        }

		// Set on every bind, unlike the icon, so each progress update shows its new text.
		viewHolder.progressView.setText(item.getProgressText());
	}

	/**
	 * Finds its views once per inflated row; the background and text size bounds set here carry
	 * over to every bind.
	 */
	static class DownloadViewHolder extends RecyclerView.ViewHolder {

		public TextView titleView;
		public TextView progressView;
		public ImageView iconView;
		public  SlidingProgress progressBar;

		public DownloadViewHolder(View view) {
			super(view);
            view.setBackground(new BitmapDrawable(view.getResources(), SyntrolResource.getBitmapFromAssets(view.getContext(), "bg_notification.png", -1, -1)));

			titleView = (TextView) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "textView_download_notification_title"));
			// Title text size is bounded between 1 and Constant.textSize scaled by the ratio, in
			// pixels; the progress text uses subTextSize.
			AutofitHelper.create(titleView)
				.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.textSize * Constant.getRatio())
				.setMinTextSize(1);
			progressView = (TextView) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "textView_download_notification_progress"));
			AutofitHelper.create(progressView)
				.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.subTextSize * Constant.getRatio())
				.setMinTextSize(1);
			iconView = (ImageView) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "imageView_download_notification_icon"));
			progressBar =  (SlidingProgress) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "progressBar_download_notification_progress"));
			// The SlidingProgress gets white cubes 30 scaled pixels wide; onBindViewHolder does
			// not touch it.
			progressBar.setCubeColor(view.getResources().getColor(android.R.color.white));
			progressBar.setCubeWidth((int)(30 * Constant.getRatio()));
		}
	}
}
