/*
 * Binds notification items to rows of a RecyclerView and loads each row's picture on a background
 * thread. Holders are recycled, so onBindViewHolder clears the picture and tags the ImageView with
 * the current URL before starting ImageLoadTask. The task applies its result only while that tag
 * still matches, so a slow download never lands on a row that now shows another notification.
 */
package com.galnofen.khuranatravels;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnofen.khuranatravels.more.NotificationHelper;
import com.galnofen.khuranatravels.more.NotificationItem;

import java.util.List;

/** The rows of the notification list: title, message, picture (when there is one) and time. */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

	Activity_Display_Notification activity;
	List<NotificationItem> notifications;

	public NotificationAdapter(Activity_Display_Notification activity, List<NotificationItem> notifications) {
		this.activity = activity;
		this.notifications = notifications;
	}

	public class NotificationHolder extends RecyclerView.ViewHolder {
		TextView title, message, time;
		ImageView image;

		public NotificationHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.tv_notification_title);
			message = (TextView) view.findViewById(R.id.tv_notification_message);
			time = (TextView) view.findViewById(R.id.tv_notification_time);
			image = (ImageView) view.findViewById(R.id.iv_notification_image);
		}
	}

	@Override
	public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.notification_item, parent, false);
		return new NotificationHolder(view);
	}

	@Override
	public void onBindViewHolder(NotificationHolder holder, int position) {
		NotificationItem item = notifications.get(position);
		holder.title.setText(item.title);
		holder.message.setText(item.message);
		holder.time.setText(item.timestamp);
		// Clearing first keeps the previous notification's picture from showing while the new one
		// loads.
		holder.image.setImageDrawable(null);
		holder.image.setTag(item.image);
		if (item.image != null && item.image.length() > 0) {
			holder.image.setVisibility(View.VISIBLE);
			// The thread pool lets several rows' downloads run at once, instead of one after
			// another on AsyncTask's default serial executor.
			new ImageLoadTask(holder.image, item.image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			holder.image.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return notifications == null ? 0 : notifications.size();
	}

	/** Fetches a row's picture; it is shown only if the row still shows the same notification. */
	public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		ImageView imageView;
		String url;

		public ImageLoadTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return NotificationHelper.download(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The tag holds the URL set by the latest bind; a null tag never equals the URL, so in
			// that case the result is dropped.
			if (url.equals(imageView.getTag())) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					// A failed download (a null bitmap) hides the image area instead of leaving it
					// blank.
					imageView.setVisibility(View.GONE);
				}
			}
		}
	}
}
