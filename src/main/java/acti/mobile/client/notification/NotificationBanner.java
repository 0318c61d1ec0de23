package acti.mobile.client.notification;

import acti.com.util.JUtil;
import acti.tool.listener.NotificationBannerListener;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Banner over the top of the activity content showing a received event; a tap reports to the
 * listener, and it hides itself after SHOW_TIME ms.
 */
public class NotificationBanner extends Fragment implements View.OnClickListener {
	private static final String TAG = "NotificationBanner";
	private static final long SHOW_TIME = 5000;

	private FragmentManager fragmentManager;
	private NotificationBannerListener listener;
	private boolean isShowing;
	private TextView title, content;
	private String eventName, siteName, deviceName, senderName, description;
	private long eventTime;

	private Handler handler = new Handler();
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public static NotificationBanner newInstance(FragmentManager fragmentManager) {
		NotificationBanner banner = new NotificationBanner();
		banner.fragmentManager = fragmentManager;
		return banner;
	}

	public void setNotificationBannerListener(NotificationBannerListener listener) {
		this.listener = listener;
	}

	public void setData(String eventName, String siteName, String deviceName, String senderName, String description, long eventTime) {
		this.eventName = eventName;
		this.siteName = siteName;
		this.deviceName = deviceName;
		this.senderName = senderName;
		this.description = description;
		this.eventTime = eventTime;
		updateView();
	}

	/**
	 * Adds the banner, or keeps it up with the new data, and restarts the hide timer.
	 */
	public void show() {
		handler.removeCallbacks(hideRunnable);
		if (!isShowing) {
			isShowing = true;
			fragmentManager.beginTransaction().add(android.R.id.content, this, TAG).commitAllowingStateLoss();
		}
		handler.postDelayed(hideRunnable, SHOW_TIME);
	}

	public void dismiss() {
		handler.removeCallbacks(hideRunnable);
		if (isShowing) {
			isShowing = false;
			fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int padding = JUtil.dip2px(getActivity(), 10);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(0xE0303030);
		layout.setOnClickListener(this);
		title = new TextView(getActivity());
		title.setTextColor(Color.WHITE);
		title.setTextSize(16);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		content = new TextView(getActivity());
		content.setTextColor(Color.WHITE);
		content.setTextSize(14);
		layout.addView(title);
		layout.addView(content);
		updateView();
		return layout;
	}

	@Override
	public void onDestroyView() {
		title = null;
		content = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(hideRunnable);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (listener != null)
			listener.onNotificationBannerClick();
	}

	private void updateView() {
		if (title == null)
			return;
		title.setText(eventName);
		StringBuilder sb = new StringBuilder();
		for (String line : new String[] { siteName, deviceName, senderName, description }) {
			if (line != null && line.length() > 0)
				sb.append(line).append('\n');
		}
		if (eventTime > 0)
			sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(eventTime)));
		content.setText(sb.toString().trim());
	}
}
