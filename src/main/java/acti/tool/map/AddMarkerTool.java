/*
 * Places custom icon markers on a Google Map through one lazily created shared instance.
 * setGoogleMap must run first, because every add method returns null without a map and the icon
 * builders inflate layouts and load drawables with the stored Context. Icons come either from a
 * resource id or from a Bitmap made off-screen by inflating a layout, measuring it unconstrained,
 * laying it out and reading its drawing cache. Target icons also store a vertical anchor in a
 * shared field that the target and status add methods read. Info-window markers are placed from
 * the element's coordinates or a fallback LatLng and told apart by a snippet suffix.
 */
package acti.tool.map;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Item;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddMarkerTool {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AddMarkerTool instance;
	private GoogleMap googleMap;
	private Context context;
	/**
	 * Written by getTargetDefaultIcon and read by addTargetDefaultIcon and addStatusIcon, so a
	 * status icon uses whatever the last rendered target icon left here, or 0.0 if none was
	 * rendered yet.
	 */
	private double targetAnchor;

	public static AddMarkerTool getInstance() {
		if (instance == null)
			instance = new AddMarkerTool();
		return instance;
	}

	public void setGoogleMap(GoogleMap googleMap, Context context) {
		this.googleMap = googleMap;
		this.context = context;
	}

	/**
	 * Anchor values are fractions of the icon's width and height measured from its top-left
	 * corner, so (0.5, 1) puts the bottom centre on the location; values outside 0..1 draw the
	 * icon away from the point.
	 */
	public Marker addMarkOnMap(LatLng location, String title, String snippet,
			Bitmap bitmapIcon, float anchorX, float anchorY, boolean hideWindow) {
		Marker resultMarker = null;
		if (googleMap != null) {
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
					.fromBitmap(bitmapIcon);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(location);
			markerOption.icon(bitmapDescriptor);
			markerOption.anchor(anchorX, anchorY);
			if (title != null)
				markerOption.title(title);
			if (snippet != null)
				markerOption.snippet(snippet);
			resultMarker = googleMap.addMarker(markerOption);
			if (hideWindow)
				resultMarker.hideInfoWindow();
			// The bitmap is recycled once the marker exists, so callers must not reuse it after
			// this call; no bitmap is recycled when googleMap is null.
			bitmapIcon.recycle();
		}
		return resultMarker;
	}

	/**
	 * Same as the Bitmap overload but loads the icon from a resource, so there is nothing to
	 * recycle.
	 */
	public Marker addMarkOnMap(LatLng location, String title, String snippet,
			int resourceId, float anchorX, float anchorY, boolean hideWindow) {
		Marker resultMarker = null;
		if (googleMap != null) {
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
					.fromResource(resourceId);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(location);
			markerOption.icon(bitmapDescriptor);
			markerOption.anchor(anchorX, anchorY);
			if (title != null)
				markerOption.title(title);
			if (snippet != null)
				markerOption.snippet(snippet);
			resultMarker = googleMap.addMarker(markerOption);
			if (hideWindow)
				resultMarker.hideInfoWindow();
		}
		return resultMarker;
	}

	public Marker addTargetDefaultIcon(LatLng location, int iconResourceId,
			String iconName, String snippetInfo, int status) {

		// view -> bitmap
		Bitmap bitmapIcon = getTargetDefaultIcon(iconResourceId, iconName,
				status);

		// targetAnchor is read only after getTargetDefaultIcon has recomputed it for this icon, so
		// the marker sits at the middle of the icon image.
		return addMarkOnMap(location, null, snippetInfo, bitmapIcon, 0.5f,
				(float) targetAnchor, true);
	}

	/**
	 * Reuses the anchor of the last target icon so the status icon lines up vertically with it.
	 */
	public Marker addStatusIcon(LatLng location, int statusIconId) {
		return addMarkOnMap(location, null, null, statusIconId, 0.5f,
				(float) targetAnchor, true);
	}

	/**
	 * Only the image is replaced; the marker keeps its original anchor even though targetAnchor is
	 * recomputed here.
	 */
	public void updateDefaultIcon(Marker marker, int iconResourceId,
			String iconName, int status) {
		Bitmap bitmapIcon = getTargetDefaultIcon(iconResourceId, iconName,
				status);
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapIcon));
	}

	/**
	 * A status of 0 hides the status image; any other value is used as a drawable resource id for
	 * it.
	 */
	private Bitmap getTargetDefaultIcon(int iconResourceId, String iconName,
			int status) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.map_icon_view, null);
		TextView textView = (TextView) view.findViewById(R.id.map_textView1);
		ImageView imageView = (ImageView) view.findViewById(R.id.map_imageView1);
		ImageView statusImageView = (ImageView) view.findViewById(R.id.map_status);
		// The single-argument setTextSize takes scaled pixels, so the label scales with the user's
		// font setting.
		textView.setTextSize(12);
		if (iconName != null) {
			textView.setText(iconName);
			// A black shadow with radius 2 and no offset outlines the name so it stays readable
			// over map tiles.
			textView.setShadowLayer(2.0F, 0.0F, 0.0F, Color.BLACK);
		} else
			textView.setText("");

		imageView.setImageResource(iconResourceId);
		if (status == 0) {
			statusImageView.setVisibility(View.GONE);
		} else {
			statusImageView.setImageResource(status);
			statusImageView.setVisibility(View.VISIBLE);
		}

		// 畫面配置大小
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Laying the view out at its measured size gives it a real width and height, which the
		// anchor division below and buildDrawingCache both need.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		// vertical anchor at the middle of the icon image
		targetAnchor = (float) (imageView.getHeight() / 2) / view
				.getHeight();

		// The halving is integer division, so odd heights round down: an image 41 px tall in a
		// view 60 px tall gives 20 / 60 ≈ 0.333. A zero result, as from an image 0 or 1 px tall,
		// falls back to 0.45.
		if (targetAnchor == 0.0)
			targetAnchor = 0.45;

		// The drawing cache bitmap is returned as is; addMarkOnMap recycles it, while
		// updateDefaultIcon only wraps it in a descriptor.
		Bitmap bitmapIcon = view.getDrawingCache();

		return bitmapIcon;
	}

	/**
	 * Builds the list-panel marker from a drawable scaled to 222 × 156 dp. Anchor y 1.32 puts the
	 * point 0.32 icon heights below the bottom edge, so the panel floats about 50 dp above the
	 * location.
	 */
	public Marker addInfoListMarker(acti.data.struct.GoogleMap map) {
		Bitmap bitmapIcon;
		Drawable draw = context.getResources().getDrawable(R.drawable.info_window_list_2x);
		bitmapIcon = Bitmap.createScaledBitmap(((BitmapDrawable) draw)
				.getBitmap(), JUtil.dip2px(context, 222), JUtil
				.dip2px(context, 156), false);
		// Detaches the drawable from any view callback after its bitmap has been copied by
		// scaling.
		draw.setCallback(null);
		LatLng latLng = null;
		// The element's latitude and longitude strings go through Double.valueOf, so non-numeric
		// text throws; without both strings the temporary LatLng is used, and with neither no
		// marker is added and null is returned.
		if ((map.getElement().getLatitude() != null)
				&& (map.getElement().getLongitude() != null))
			latLng = new LatLng(Double.valueOf(map.getElement().getLatitude()),
					Double.valueOf(map.getElement().getLongitude()));
		else if (map.getTempLatLng() != null)
			latLng = map.getTempLatLng();
		// The key plus a suffix in the snippet tells apart the list, close and info markers of one
		// map entry.
		if (latLng != null)
			return addMarkOnMap(latLng, null, map.getKey() + "/List",
					bitmapIcon, 0.5f, 1.32f, true);
		else
			return null;
	}

	/**
	 * Builds a 25 × 25 dp close button. Anchor (-3.6, 9.2) draws it about 90 to 115 dp right of
	 * the location and 205 to 230 dp above it, so it sits at the right edge of the list panel and
	 * reaches past its top, which is about 206 dp up.
	 */
	public Marker addInfoCloseMarker(acti.data.struct.GoogleMap map) {
		Bitmap bitmapIcon;
		Drawable draw = context.getResources().getDrawable(R.drawable.info_window_x_2x);
		bitmapIcon = Bitmap.createScaledBitmap(((BitmapDrawable) draw)
				.getBitmap(), JUtil.dip2px(context, 25), JUtil.dip2px(context,
				25), false);
		draw.setCallback(null);
		LatLng latLng = null;
		if ((map.getElement().getLatitude() != null)
				&& (map.getElement().getLongitude() != null))
			latLng = new LatLng(Double.valueOf(map.getElement().getLatitude()),
					Double.valueOf(map.getElement().getLongitude()));
		else if (map.getTempLatLng() != null)
			latLng = map.getTempLatLng();
		if (latLng != null)
			return addMarkOnMap(latLng, null, map.getKey() + "/Close",
					bitmapIcon, -3.6f, 9.2f, true);
		else
			return null;
	}

	/**
	 * Synchronized with updateInfoMainMarker so the two never inflate and render the info view at
	 * the same time on this instance.
	 */
	public synchronized Marker addInfoMainMarker(acti.data.struct.GoogleMap map) {
		Bitmap bitmapIcon;
		bitmapIcon = getInfoMainIcon(map);
		LatLng latLng = null;
		if ((map.getElement().getLatitude() != null)
				&& (map.getElement().getLongitude() != null))
			latLng = new LatLng(Double.valueOf(map.getElement().getLatitude()),
					Double.valueOf(map.getElement().getLongitude()));
		else if (map.getTempLatLng() != null)
			latLng = map.getTempLatLng();
		if (latLng != null)
			return addMarkOnMap(latLng, null, map.getKey() + "/Info",
					bitmapIcon, 0.5f, 1.2f, true);
		else
			return null;
	}

	public synchronized void updateInfoMainMarker(Marker marker, acti.data.struct.GoogleMap map) {
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(getInfoMainIcon(map)));
	}

	/**
	 * Takes the newest three events, the last at the top row, from the event list when the entry
	 * has an info window and from the notify list otherwise; each row is filled only when its
	 * event is non-null.
	 */
	private Bitmap getInfoMainIcon(acti.data.struct.GoogleMap map) {
		LiveMessageEvent eventNow;
		LiveMessageEvent eventBefore;
		LiveMessageEvent eventBeforeBefore;
		if (map.getHasInfoWindow()) {
			eventNow = map.getEvent(map.getEventListSize() - 1);
			eventBefore = map.getEvent(map.getEventListSize() - 2);
			eventBeforeBefore = map.getEvent(map.getEventListSize() - 3);
		} else {
			eventNow = map.getNotifyEvent(map.getNotifyEventListSize() - 1);
			eventBefore = map.getNotifyEvent(map.getNotifyEventListSize() - 2);
			eventBeforeBefore = map.getNotifyEvent(map
					.getNotifyEventListSize() - 3);
		}
		map.hasDeniedEvent();

		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.google_map_info_window, null);
		RelativeLayout frame = (RelativeLayout) view.findViewById(R.id.frame);
		LinearLayout listFrame = (LinearLayout) view.findViewById(R.id.list_frame);
		TextView title = (TextView) view.findViewById(R.id.name);

		TextView eventMessage1 = (TextView) view.findViewById(R.id.event1);
		TextView eventMessage2 = (TextView) view.findViewById(R.id.event2);
		TextView eventMessage3 = (TextView) view.findViewById(R.id.event3);
		TextView userInfo1 = (TextView) view.findViewById(R.id.identify1);
		TextView userInfo2 = (TextView) view.findViewById(R.id.identify2);
		TextView userInfo3 = (TextView) view.findViewById(R.id.identify3);
		TextView cardInfo1 = (TextView) view.findViewById(R.id.info1);
		TextView cardInfo2 = (TextView) view.findViewById(R.id.info2);
		TextView cardInfo3 = (TextView) view.findViewById(R.id.info3);
		TextView timeInfo1 = (TextView) view.findViewById(R.id.time1);
		TextView timeInfo2 = (TextView) view.findViewById(R.id.time2);
		TextView timeInfo3 = (TextView) view.findViewById(R.id.time3);
		TextView subItemInfo1 = (TextView) view.findViewById(R.id.subitem1);
		TextView subItemInfo2 = (TextView) view.findViewById(R.id.subitem2);
		TextView subItemInfo3 = (TextView) view.findViewById(R.id.subitem3);

		// For a CMS server with a source id, the title is the source id, source name, device id,
		// device name and element name, where an Item uses its parent device; for example "1 HQ 5
		// Cam Door". Other cases show only the id and name, again using the parent for an Item.
		Element e = map.getElement();
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
				&& map.getElement().getSourceId() != null) {
			if (e.getStructType() == Element.StructType.Item) {
				Item item = (Item) e;
				String s = item.getParent().getSourceId();
				Source source = DataManager.getInstance().getSource(s);
				title.setText(source.getId() + " " + source.getName() + " "
						+ item.getParent().getDeviceId() + " "
						+ item.getParent().getName() + " " + e.getName());
			} else {
				String s = e.getSourceId();
				Source source = DataManager.getInstance().getSource(s);
				title.setText(source.getId() + " " + source.getName() + " "
						+ e.getDeviceId() + " " + e.getName());
			}
		} else if (e.getStructType() == Element.StructType.Item) {
			Item item = (Item) e;
			title.setText(item.getParent().getId() + " "
					+ item.getParent().getName() + " " + e.getName());
		} else
			title.setText(e.getId() + " " + e.getName());

		// The user column shows a non-empty sender first. Otherwise it shows identify when there
		// is no member name, or "memberNum memberName" when both exist, or just the member name.
		// Sub-item names are shown only for ExtendedDevice elements.
		if (eventNow != null) {
			eventMessage1.setText(eventNow.eventName);
			timeInfo1.setText(eventNow.Time);
			if (map.getElement().getStructType() == Element.StructType.ExtendedDevice)
				subItemInfo1.setText(eventNow.subItemName);
			if (eventNow.sender != null && eventNow.sender.length() > 0)
				userInfo1.setText(eventNow.sender);
			else {
				if (eventNow.memberName == null) {
					userInfo1.setText(eventNow.identify);
				} else {
					if (eventNow.memberNum != null) {
						userInfo1.setText(eventNow.memberNum + " "
								+ eventNow.memberName);
					} else
						userInfo1.setText(eventNow.memberName);
				}
			}
			if (eventNow.cardNumber != null) {
				cardInfo1.setText(eventNow.cardNumber);
			}
		}
		// Second row, filled by the same rules from the event before the newest.
		if (eventBefore != null) {
			eventMessage2.setText(eventBefore.eventName);
			timeInfo2.setText(eventBefore.Time);
			if (map.getElement().getStructType() == Element.StructType.ExtendedDevice)
				subItemInfo2.setText(eventBefore.subItemName);
			if (eventBefore.sender != null && eventBefore.sender.length() > 0)
				userInfo2.setText(eventBefore.sender);
			else {
				if (eventBefore.memberName == null) {
					userInfo2.setText(eventBefore.identify);
				} else {
					if (eventBefore.memberNum != null) {
						userInfo2.setText(eventBefore.memberNum + " "
								+ eventBefore.memberName);
					} else
						userInfo2.setText(eventBefore.memberName);
				}
			}
			if (eventBefore.cardNumber != null) {
				cardInfo2.setText(eventBefore.cardNumber);
			}
		}
		// Third row, filled by the same rules from the event two before the newest.
		if (eventBeforeBefore != null) {
			eventMessage3.setText(eventBeforeBefore.eventName);
			timeInfo3.setText(eventBeforeBefore.Time);
			if (map.getElement().getStructType() == Element.StructType.ExtendedDevice) {
				subItemInfo3.setText(eventBeforeBefore.subItemName);
			}
			if (eventBeforeBefore.sender != null && eventBeforeBefore.sender.length() > 0) {
				userInfo3.setText(eventBeforeBefore.sender);
			} else {

				if (eventBeforeBefore.memberName == null) {

					userInfo3.setText(eventBeforeBefore.identify);
				} else {
					if (eventBeforeBefore.memberNum != null) {
						userInfo3.setText(eventBeforeBefore.memberNum + " "
								+ eventBeforeBefore.memberName);
					} else
						userInfo3.setText(eventBeforeBefore.memberName);
				}
			}
			if (eventBeforeBefore.cardNumber != null) {
				cardInfo3.setText(eventBeforeBefore.cardNumber);
			}
		}
		// 畫面配置大小
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Rendered the same way as target icons, but no anchor is derived; the callers pass a
		// fixed 1.2.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();

		Bitmap bitmapIcon = view.getDrawingCache();
		return bitmapIcon;
	}

}
