/*
 * Reads a camera's system info and, for older NB devices, a follow-up OEM info page, then reports
 * one combined result. run() parses a 200 first response with DeviceTypeParser. It runs the OEM
 * GET only when that parse succeeded and the parser flagged the device as both NB and old. On
 * failure the listener gets a map with the last HTTP status and an error code from CodeTable.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceTypeParser;
import acti.tool.parser.OEMInfoParser;
import acti.xml.action.XmlHandler.XmlType;

import com.zendeza.data.CodeTable;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

public class CamSystemInfoAction extends Action
{
    private String strCamOEMInfoUrl;
    private String id = null;
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
    /**
     * The id is passed to both parsers; without this overload it stays null.
     */
    public void setParameter(String url, String userId, String password, OnActionFinishedListener listener, String id)
    {
        super.setParameter(url, userId, password, listener);
        this.id = id;
    }
    public void setCamOEMInfoUrl(String url){
        strCamOEMInfoUrl = url;
    }

	@Override
	public void stop()
	{
		super.stop();

	}
	@Override
	public void run()
	{
		int httpStatusCode = 0;
		boolean result = false;
        boolean isOldCam = false;
        boolean isNB = false;
        String errorCode = "";
		try
		{
			request = addAuthHeader(request);
			
			HttpResponse response = client.execute(request);
            
			httpStatusCode = response.getStatusLine().getStatusCode();
            
			if(httpStatusCode == HttpStatus.SC_OK){
				DeviceTypeParser parser = new DeviceTypeParser(id);
                result = parser.parse(response.getEntity().getContent());
                isNB = parser.isNB();
                isOldCam = parser.isOldDevice();
            }
            else {
                // A non-200 body is uppercased, so "error" and "Error" both match; a body without
                // the word leaves errorCode empty.
                String tempString = getStringFromInputStream(response.getEntity().getContent()).toUpperCase();
                if(tempString.contains("ERROR")) {
                    errorCode = String.valueOf(CodeTable.SYSTEM_INFO_ERROR);
                }
            }

            // old NB devices also need their OEM info
            if(result && isNB && isOldCam) {
                request = new HttpGet(strCamOEMInfoUrl);
                // This second request is authenticated with a preemptive Basic header, not
                // addAuthHeader, and it reuses the same client.
                request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(userId, password), "UTF-8", false));
                response = client.execute(request);
                httpStatusCode = response.getStatusLine().getStatusCode();
                if(httpStatusCode == HttpStatus.SC_OK) {
                    OEMInfoParser oemParser = new OEMInfoParser(id);
                    result = oemParser.parse(response.getEntity().getContent());
                }
                else {
                    String tempString = getStringFromInputStream(response.getEntity().getContent()).toUpperCase();
                    if(tempString.contains("ERROR")) {
                        errorCode = String.valueOf(CodeTable.OEM_SYSTEM_INFO_ERROR);
                    }
                    result = false;
                }
            }

		}
		catch (Exception e) 
		{
            result = false;
            // isNB and isOldCam are set only after the first parse returns, so an exception in the
            // OEM step yields the OEM code and an earlier one yields the system-info code.
            if(isNB && isOldCam) {
                errorCode = String.valueOf(CodeTable.OEM_SYSTEM_INFO_ERROR);
            } else {
                errorCode = String.valueOf(CodeTable.SYSTEM_INFO_ERROR);
            }
		}
		client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized(listenerLock)
        {
            if(listener != null)
            	if(result)
            		listener.onFinished(XmlType.GetCamSystemInfo, result , null);
                else
                {
                    HashMap<String,Object> extras = new HashMap<String,Object>();
                    // Example: a first call returning 200 for an old NB device, then an OEM call
                    // returning 401 with body "Error", gives httpStatusCode "401" and the OEM
                    // error code. If the first execute threw, the status is "0".
                    extras.put("httpStatusCode", String.valueOf(httpStatusCode));
                    extras.put("errorCode", errorCode);
                    listener.onFinished(XmlType.GetCamSystemInfo, result, extras);
                }
        }
	}
}
