/*
 * Shows a dialog, then posts the given params to the storage URL on a background thread. On
 * success it writes the bytes into FileCache under the fileserver label and opens the stored file.
 * Any failure becomes a status code that onPostExecute passes to showError.
 */
package com.ixnonix.app.types.tasks;

import android.os.AsyncTask;

import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIConnector;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.xml.XmlParser;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a file from the fileserver's storage, keeps it in the FileCache and opens it.
 */
public class DownloadTask extends AsyncTask<FileInfo, Void, File> {
	private IxnonixActivity activity;
	private String label;
	private String storageUrl;
	private List<Param> params;
	/**
	 * The failure code: 0 for no response, the HTTP status when it isn't 200, the reply's own
	 * status for an XML answer, and -1 for an exception.
	 */
	private int status = 1;

	public DownloadTask(IxnonixActivity activity, FileInfo file, String label, String storageUrl, List<Param> params) {
		this.activity = activity;
		this.label = label;
		this.storageUrl = storageUrl;
		this.params = params;
	}

	@Override
	protected void onPreExecute() {
		// Dialog id 1 must match the removeDialog(1) in onPostExecute.
		activity.showDialog(1);
	}

	@Override
	protected File doInBackground(FileInfo... files) {
		try {
			BasicApiCall call = new BasicApiCall();
			for (Param p : params)
				call.addParam(p);
			HttpResponse response = APIConnector.execute(storageUrl, call);
			if (response == null) {
				status = 0;
				return null;
			}
			// The whole body is held in memory before the HTTP status is checked.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			// The storage answers errors as an XML response, and the file itself as a stream
			String type = response.getEntity().getContentType() == null ? "" : response.getEntity().getContentType().getValue();
			if (response.getStatusLine().getStatusCode() != 200) {
				status = response.getStatusLine().getStatusCode();
				return null;
			}
			// A 200 answer of type text/xml is an error reply, so its status is read and nothing
			// is stored.
			if (type.startsWith("text/xml")) {
				status = new BasicApiResponse(XmlParser.StringToDocument(new String(data, "UTF-8"))).getStatus();
				return null;
			}
			// Only the first FileInfo passed to execute is stored.
			return FileCache.store(label, files[0], data);
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(File cached) {
		activity.removeDialog(1);
		// Opening can fail, for example when the copy fails or no app views the type; the error
		// then shows as -1, after the dialog is already gone.
		try {
			if (cached != null)
				FileCache.open(activity, cached);
			else
				activity.showError(status);
		} catch (Exception e) {
			e.printStackTrace();
			activity.showError(-1);
		}
	}
}
