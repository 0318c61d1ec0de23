/*
 * Background service that asks servers for modification GPS lists. For an NVR product it sends one
 * request to the login host; for CMS it sends one request per configured source, each on its own
 * XmlHandler. num counts the requests still pending, and onFinished stops the service when that
 * count reaches zero. Without product info nothing is started and the service does not stop
 * itself.
 */
package acti.mobile.client;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.GetModificationGPSDataAction;
import acti.xml.action.XmlHandler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zendeza.data.UrlManager;

import java.util.Iterator;

public class GetModificationDataService extends Service implements OnActionFinishedListener {
	private XmlHandler xmlHandler;
	private int num;
	public XmlHandler[] xmlHandler_CMS;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (DataManager.getInstance().getProductInfo() != null) {
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR) {
				xmlHandler = new XmlHandler();
				SitesListData sitesData = DataManager.getInstance().getSitesListData();
				GetModificationGPSDataAction action = new GetModificationGPSDataAction();
				String urlStr = UrlManager.getInstance().getModificationGPSList(sitesData.LoginHost, sitesData.LoginPort);
				action.setParameter(urlStr, sitesData.LoginAccount, sitesData.LoginPassword, this);
				num = 1;
				xmlHandler.start(action);
			} else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
				// With no sources nothing is requested, so the service stops itself here.
				if (DataManager.getInstance().getSourceSize() > 0)
					xmlHandler_CMS = new XmlHandler[DataManager.getInstance().getSourceSize()];
				else {
					this.stopSelf();
					return;
				}
				// num serves first as the array index while requests start; after the loop it
				// equals the number started and becomes the pending count.
				num = 0;
				for (int i = 0; i < DataManager.getInstance().getSourceSize(); i++)
					xmlHandler_CMS[i] = new XmlHandler();

				Iterator iter = DataManager.getInstance().getSourceConfig().keySet().iterator();
				while (iter.hasNext()) {
					Source source = DataManager.getInstance().getSourceConfig().get(iter.next());
					GetModificationGPSDataAction getGPSDataAction = new GetModificationGPSDataAction();
					getGPSDataAction.setSourceId(source.getId());
					getGPSDataAction.setParameter(UrlManager.getInstance().getModificationGPSList(source.getIP(), source.getHTTPPort()), source.getAccount(), source.getPassword(), this);
					xmlHandler_CMS[num].start(getGPSDataAction);
					num++;
				}
			}
		}
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean ret, Object data) {
		// Only GetSearchModification results count, and the success flag is ignored, so failed
		// requests also bring the count down.
		if (type == XmlHandler.XmlType.GetSearchModification) {
			num--;
			if (num == 0)
				this.stopSelf();
		}
	}
}
