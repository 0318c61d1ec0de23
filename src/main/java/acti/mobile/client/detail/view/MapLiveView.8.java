package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MapLiveView extends JActivity implements View.OnClickListener,OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener,DialogFragmentReturnListener 
{
	private HashMap<String,ArrayList<String>> deviceEventList = null;
	
	// Shares the what-code space with the literal cases 1 to 7, so it must stay distinct from
	// them.
	private static final int networkDIODialog = 4;
	private ProgressBar progressBarFrame;
	
	public class DrawMapBitmap implements Runnable
	{
		public void setName(String name, Canvas canvas, float x, float y)
		{
			TextPaint paint = new TextPaint();
			paint.setTextSize((float) getDPFromPixels(12f));
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(2, 0, 0, Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			// Names wrap at this width.
			int TEXT_WIDTH = (int) getDPFromPixels(160);
			StaticLayout layout = new StaticLayout(name, paint, TEXT_WIDTH, Layout.Alignment.ALIGN_NORMAL,1.0F, 0.0F, true);
			// save and restore keep the translate from shifting later drawing on the shared
			// canvas.
			canvas.save();
			canvas.translate(x, y);
			layout.draw(canvas);
			canvas.restore();
		}

		/**
		 * Treats position as a percentage of target and returns a center clamped so a length of
		 * initialLength fits in [boundary, boundary + target]. Negative percentages add nothing,
		 * and values above 100 count as 100. A non-numeric position throws NumberFormatException.
		 * Example: source 10, boundary 10, target 200, initialLength 40, position "100" gives 210,
		 * which is then clamped to 190.
		 */
		public float getPoint(String position, float source, float target, float boundary, float initialLength)
		{
			float p = Float.parseFloat(position.substring(0, position.length()));
			if ((p >= 0) && (p <= 100))
			{
				float full = p * target;
				source += full / 100;
		    } 
			else if (p > 100)
			{
				float full = 100 * target;
				source += full / 100;
			}
			// The left edge is checked first, so if initialLength exceeds target the result can
			// still overrun the right edge.
			if ((source - initialLength/2) < boundary)
			{
				source = boundary + initialLength/2;
			} 
			else
			{
				if ((source + initialLength/2) > (boundary + target))
				{
					source = (boundary + target) - initialLength/2;
				}
			}
			return source;
		}
	}
		
	private class MyHandler extends Handler
	{
		private String deviceId;
		private String newSequence;
		private String id;
		private String account;
		private String password;
		private String code;
		private String ip;
		private String port;
		private DataManager.Type type;
		private String name;
		private String ExtendedType = null;
		private String itemPort;
		private String CMSNetworkDIOId;
		private String elementType;
		private String itemId;
		
		public void setDeviceId(String deviceId)
		{
			this.deviceId = deviceId;
		}
		public void setNewSequence(String newSequence)
		{
			this.newSequence = newSequence;
		}
		public void setId(String id)
		{
			this.id = id;
		}
		public void setType(DataManager.Type type) 
		{
			this.type = type;
		}
		public void setElementType(String elementType)
		{
			this.elementType = elementType;
		}
		public void setCode(String code)
		{
			this.code = code;
		}
		public void setItemPort(String itemPort)
		{
			this.itemPort = itemPort;
		}
		public void setDIOName(String name)
		{
			this.name = name;
		}
		public void setIP(String ip)
		{
			this.ip = ip;
		}
		public void setPort(String port)
		{
			this.port = port;
		}
		public void setAccount(String account)
		{
			this.account = account;
		}
		public void setPassword(String password)
		{
			this.password = password;
		}
		public void setCMSNetworkDIOId(String CMSNetworkDIOId)
		{
			this.CMSNetworkDIOId = CMSNetworkDIOId;
		}
		public void setExtendedType(String ExtendedType)
		{
			this.ExtendedType = ExtendedType;
		}
		public void setItemId(String itemId)
		{
			this.itemId = itemId;
		}

		/**
		 * Dialog cases read the fields set through the setters when the message is handled, so the
		 * setters must be called before the message is sent.
		 */
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case 1:
				{
					mapDialog(deviceId, newSequence, elementType, ExtendedType, itemId);
					break;
				}
				case 2:
				{
					// Other types show no dialog.
					if (type == DataManager.Type.Source) 
					{
						Source source = DataManager.getInstance().getSource(id);

						sourceDialog(source, type.toString());
					} 
					else if (type == DataManager.Type.View) 
					{
						acti.data.struct.View view = DataManager.getInstance().getView(id);

						viewDialog(view, type.toString());
					}
					break;
				}
				case networkDIODialog:
				{
					networkDIODialog(id, code, ip, port, account, password, itemPort, newSequence,name, CMSNetworkDIOId, itemId);
					break;
				}
				case 3:
					{
						progressBarFrame.setVisibility(View.GONE);
						break;
					}
				case 5:
				{
					Bundle data = message.getData();
					// Only sources already tracked in deviceEventList are changed. Other events
					// are dropped.
					if(deviceEventList != null && deviceEventList.containsKey(data.getString("src")))
					{
						changeEventlist(data.getString("src"), data.getString("eventId"), "off", true);
					}
					break;
				}
				case 6:
				{
					cancelLoading();
					// obj must be a non-null Boolean here, or unboxing fails.
					boolean result = (Boolean) message.obj;
					if(!result)
					{
						handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
					}
					break;
				}
				case 7:
				{
					Bundle bundle = message.getData();
					DialogFragmentManager.getInstance().showDialogFragment(getFragmentManager(),
							DialogFragmentManager.FragmentType.TvWallList, bundle);
					break;
				}
				default:
					break;
			}
		}
	}	
}
