/*
 * Runs a track search with an HTTP GET on a worker thread and calls the listener directly from it.
 * The search type set before start decides how a 404 is reported, and a 200 result is tagged with
 * it. The listener receives a map on success and on that 404 case, and null otherwise.
 */
package acti.xml.action;

import acti.tool.parser.SearchTrackParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SearchTrackAction extends Action {

	private String SearchType;

	public void setSearchType(String SearchType) {
		this.SearchType = SearchType;
	}

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		int httpStatus = 0;
		HashMap<String, String> result = null;
		try {
			request = addAuthHeader(request);
			HttpResponse httpResponse = client.execute(request);
			httpStatus = httpResponse.getStatusLine().getStatusCode();
			if (httpStatus == 200) {
				SearchTrackParser parser = new SearchTrackParser();
				result = parser.parse(httpResponse.getEntity().getContent());
			} else if (httpStatus == 404
					&& SearchType.contains("Access_Search")) {
				// A 404 for a type containing Access_Search yields, for example, {StatusCode=404,
				// SearchType=the type}, which is later reported as failure with this map. If
				// SearchType is null, contains throws and result ends up null.
				result = new HashMap<String, String>();
				result.put("StatusCode", String.valueOf(httpStatus));
				result.put("SearchType", SearchType);
			}
		} catch (Exception e) {
			// Any exception discards even a partly built map.
			result = null;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (result != null) {
					// Only a 200 result counts as success and gains the SearchType entry; a
					// non-null map from the 404 branch is passed with false.
					if (httpStatus == 200) {
						result.put("SearchType", SearchType);
						listener.onFinished(XmlHandler.XmlType.SearchTrack, true, result);
					} else {
						listener.onFinished(XmlHandler.XmlType.SearchTrack, false, result);
					}
				} else {
					listener.onFinished(XmlHandler.XmlType.SearchTrack, false, null);
				}
			}
		}
	}
}
