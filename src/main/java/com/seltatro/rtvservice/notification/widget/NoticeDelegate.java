/*
 * Draws the NoticeItem rows of the notification list, which NotificationItemAdapter registers
 * under TYPE_NOTICE and routes to it by runtime type. Each bind sets both titles with their colors
 * and rebuilds the background from an asset path or a resource id. It then resolves the icon from
 * an asset path, a resource id, or a remote URL loaded through Picasso. Unlike DownloadDelegate,
 * it caches nothing on the view, so every bind redoes the background and icon work.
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.seltatro.android.view.AdapterDelegates.AbsAdapterDelegate;
import com.seltatro.android.view.AutofitHelper;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.item.NoticeItem;
import com.seltatro.rtvservice.notification.widget.item.NotificationItem;
import com.seltatro.utils.Constant;

import java.util.List;

public class NoticeDelegate extends AbsAdapterDelegate<List<NotificationItem>> {

	private Context context;
	/**
	 * Size for the asset and default icon bitmaps.
	 */
	private final static int ICON_WIDTH = 140;
	private final static int ICON_HEIGHT = 140;
	
	public NoticeDelegate(Context context, int viewType) {
		super(viewType);
		this.context = context;
	}

	@Override
	public boolean isForViewType(List<NotificationItem> items, int position) {
		// Claims a row by the item's runtime type; DownloadDelegate claims the DownloadItem rows.
		return items.get(position) instanceof NoticeItem;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		return new NoticeViewHolder(LayoutInflater.from(context).inflate(SyntrolResource.getLayoutResIDByName(context, "notice_notification"), parent, false));
	}

	@Override
	public void onBindViewHolder(List<NotificationItem> items, int position,
			RecyclerView.ViewHolder holder) {
		
		NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
		NoticeItem item = (NoticeItem) items.get(position);
		
		viewHolder.titleView.setText(item.getTitle());
		// The colors are the ARGB ints NotificationService reads from title_color and
		// sub_title_color, white when those are missing or not numbers.
		viewHolder.titleView.setTextColor(item.getTitleColor());
		viewHolder.subtitleView.setText(item.getSubTitle());
		viewHolder.subtitleView.setTextColor(item.getSubTitleColor());
		
	    // The default background is set first; only asset or resource-id values replace it. Other
	    // values, such as remote URLs, keep the default.
	    holder.itemView.setBackground(new BitmapDrawable(context.getResources(), SyntrolResource.getBitmapFromAssets(context, "bg_notification.png", -1, -1)));
	    if(!TextUtils.isEmpty(item.getBgUrl())) {
            if (item.getBgUrl().startsWith("assets://")) {
                holder.itemView.setBackground(new BitmapDrawable(context.getResources(), SyntrolResource.getBitmapFromAssets(context, item.getBgUrl().replace("assets://", ""), -1, -1)));
            } else {
                // A value of digits only is used as a drawable resource id.
                if(TextUtils.isDigitsOnly(item.getBgUrl())) {
                    holder.itemView.setBackgroundResource(Integer.valueOf(item.getBgUrl()));
                }
            }
        }

		// A load still pending for the row this holder showed before would overwrite its icon.
		Picasso.with(context).cancelRequest(viewHolder.iconView);
		// The icon follows the same asset, resource-id and URL order, but an empty URL or a failed
		// remote load falls back to the default icon instead of leaving the view blank.
		if(!TextUtils.isEmpty(item.getIconUrl())) {
		    if (item.getIconUrl().startsWith("assets://")) {
                viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, item.getIconUrl().replace("assets://", ""), ICON_WIDTH, ICON_HEIGHT));
            } else {
                if(TextUtils.isDigitsOnly(item.getIconUrl())) {
                    viewHolder.iconView.setImageResource(Integer.valueOf(item.getIconUrl()));
                } else {
                    // The default icon shows until Picasso delivers the remote image.
                    viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, "bg_default_icon.png", ICON_WIDTH, ICON_HEIGHT));
                    // Picasso sets the image itself before onSuccess, so that callback has nothing
                    // to do; onError puts the default icon back.
                    Picasso.with(context).load(item.getIconUrl()).into(viewHolder.iconView, new Callback(){
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, "bg_default_icon.png", ICON_WIDTH, ICON_HEIGHT));
                        }
                        
                    });
                }
            }
		} else {
            viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, "bg_default_icon.png", ICON_WIDTH, ICON_HEIGHT));
		}
	}
	
	/**
	 * Finds its three views once per inflated row and sets a default background, which
	 * onBindViewHolder sets again on each bind.
	 */
	static class NoticeViewHolder extends RecyclerView.ViewHolder {

		public TextView titleView;
		public TextView subtitleView;
		public ImageView iconView;
		
		public NoticeViewHolder(View view) {
			super(view);

            view.setBackground(new BitmapDrawable(view.getResources(), SyntrolResource.getBitmapFromAssets(view.getContext(), "bg_notification.png", -1, -1)));

			titleView = (TextView) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "textView_notice_notification_title"));
			// Title text size is bounded between 1 and Constant.textSize scaled by the ratio, in
			// pixels; the subtitle uses subTextSize.
			AutofitHelper.create(titleView)
				.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.textSize * Constant.getRatio())
				.setMinTextSize(1);
			subtitleView = (TextView) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "textView_notice_notification_subtitle"));
			AutofitHelper.create(subtitleView)
				.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.subTextSize * Constant.getRatio())
				.setMinTextSize(1);
			iconView = (ImageView) view.findViewById(SyntrolResource.getIdResIDByName(view.getContext(), "imageView_notice_notification_icon"));

		}
	}
}
