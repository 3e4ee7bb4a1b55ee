/*
 * Wraps Android's DownloadManager so callers can work with downloads through plain strings, longs
 * and JSON. start queues a download and returns its id, json reports every download the manager
 * knows as one JSON string, and remove drops a download by that same id. Each method fetches the
 * DownloadManager service on its own, so the stored Context is the only shared state and no call
 * order is required.
 */
package io.skn.downloadhelper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
	private Context context;
	public DownloadHelper(Context context){
		this.context = context;
	}
    /**
     * Builds {"records":[...]} with one object per download, holding id, serverURL, size,
     * downloaded, error, waiting and isDownloading; with no downloads the array is empty.
     */
    public String json() throws JSONException {
	        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// An empty Query applies no filter, so every download visible to this app is listed.
		Cursor cur = dm.query(new DownloadManager.Query());
		// Column indexes are looked up once, before the loop, and reused for each row.
		int columnDownloadID = cur.getColumnIndex(DownloadManager.COLUMN_ID);
		int columnURL = cur.getColumnIndex(DownloadManager.COLUMN_URI);
		int columnTotal = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		int columnDownloaded = cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		int columnState = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int columnReason = cur.getColumnIndex(DownloadManager.COLUMN_REASON);
		JSONObject ret = new JSONObject();
		JSONArray records = new JSONArray();
		while (cur.moveToNext()) {
			JSONObject record = new JSONObject();
			record.put("id", cur.getLong(columnDownloadID));
			String uri = cur.getString(columnURL);
			// A null value is written as JSONObject.NULL so the key stays present; putting a plain
			// null would remove it.
			if (uri == null) {
				record.put("serverURL", JSONObject.NULL);
			} else {
				record.put("serverURL", uri);
			}
			record.put("size", cur.getLong(columnTotal));
			record.put("downloaded", cur.getLong(columnDownloaded));
			// COLUMN_REASON is read only for FAILED or PAUSED rows, because its meaning depends on
			// the status.
			int state = cur.getInt(columnState);
			if (state == DownloadManager.STATUS_FAILED) {
				int reason = cur.getInt(columnReason);
				switch (reason) {
					case DownloadManager.ERROR_CANNOT_RESUME: {
						record.put("error", "ERROR_CANNOT_RESUME");
						break;
					}
					case DownloadManager.ERROR_DEVICE_NOT_FOUND: {
						record.put("error", "ERROR_DEVICE_NOT_FOUND");
						break;
					}
					case DownloadManager.ERROR_FILE_ALREADY_EXISTS: {
						record.put("error", "ERROR_FILE_ALREADY_EXISTS");
						break;
					}
					case DownloadManager.ERROR_FILE_ERROR: {
						record.put("error", "ERROR_FILE_ERROR");
						break;
					}
					case DownloadManager.ERROR_HTTP_DATA_ERROR: {
						record.put("error", "ERROR_HTTP_DATA_ERROR");
						break;
					}
					case DownloadManager.ERROR_INSUFFICIENT_SPACE: {
						record.put("error", "ERROR_INSUFFICIENT_SPACE");
						break;
					}
					case DownloadManager.ERROR_TOO_MANY_REDIRECTS: {
						record.put("error", "ERROR_TOO_MANY_REDIRECTS");
						break;
					}
					case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: {
						record.put("error", "ERROR_UNHANDLED_HTTP_CODE");
						break;
					}
					case DownloadManager.ERROR_UNKNOWN: {
						record.put("error", "ERROR_UNKNOWN");
						break;
					}
					// An unlisted code keeps its number, e.g. reason 1234 gives "no such reason
					// code: 1234".
					default: {
						record.put("error", "no such reason code: " + reason);
						break;
					}
				}
			} else {
				record.put("error", JSONObject.NULL);
			}
			if (state == DownloadManager.STATUS_PAUSED) {
				int reason = cur.getInt(columnReason);
				switch (reason) {
					case DownloadManager.PAUSED_QUEUED_FOR_WIFI: {
						record.put("waiting", "WAITING_FOR_WIFI");
						break;
					}
					case DownloadManager.PAUSED_WAITING_FOR_NETWORK: {
						record.put("waiting", "WAITING_FOR_INTERNET");
						break;
					}
					case DownloadManager.PAUSED_WAITING_TO_RETRY: {
						record.put("waiting", "WAITING_TO_RETRY");
						break;
					}
					case DownloadManager.PAUSED_UNKNOWN: {
						record.put("waiting", "WAITING_FOR_SOMETHING");
						break;
					}
					default: {
						record.put("waiting", "no such reason code: " + reason);
						break;
					}
				}
			} else {
				record.put("waiting", JSONObject.NULL);
			}
			// Overwrites the JSONObject.NULL set above, so a pending download reports
			// "WAITING_TO_START".
			if (state == DownloadManager.STATUS_PENDING) {
				record.put("waiting", "WAITING_TO_START");
			}
			// True for pending, running and paused rows; false only for failed or successful ones.
			record.put("isDownloading", !(state == DownloadManager.STATUS_FAILED || state == DownloadManager.STATUS_SUCCESSFUL));
			records.put(record);
		}
		cur.close();
		ret.put("records", records);
		return ret.toString();
    }
    /**
     * url and path are both parsed as URIs, so path must be a URI string rather than a bare file
     * path; the returned id is what remove expects.
     */
    public long start(String url, String path) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationUri(Uri.parse(path));
		// The download runs only over networks that are not metered and stays hidden from the
		// system downloads list.
		request.setAllowedOverMetered(false);
		request.setVisibleInDownloadsUi(false);
		DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.enqueue(request);
    }
    /**
     * Takes an id returned by start or reported as "id" by json.
     */
    public void remove(long id) {
	    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	    dm.remove(id);
    }
}
