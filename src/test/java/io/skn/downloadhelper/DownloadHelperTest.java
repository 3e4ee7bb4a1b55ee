/*
 * Tests DownloadHelper under Robolectric in two ways. The first three tests run start, json and
 * remove against Robolectric's shadow DownloadManager. The other two build a helper through
 * record(), which hands it a DownloadManager whose query always returns one fixed row. Those tests
 * check how json() turns a status and reason into the "error", "waiting" and "isDownloading"
 * fields.
 */
package io.skn.downloadhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with its own helper and no
	 * earlier downloads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadHelper helper = new DownloadHelper(app);

	/**
	 * Parses the string json() returns and takes its "records" array; this throws if that key is
	 * absent.
	 */
	private static JSONArray records(DownloadHelper helper) throws Exception {
		return new JSONObject(helper.json()).getJSONArray("records");
	}

	/** The record json() makes of one download row, as a DownloadManager that reports reasons would return it. */
	private JSONObject record(String uri, int status, int reason) throws Exception {
		// The columns are enough for one record, and the row's id, total size and bytes so far are
		// fixed at 1, 0 and 0.
		final MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
				DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
		cursor.addRow(new Object[] {1, uri, status, reason, 0, 0});
		// The query method ignores the Query it is given, so every lookup the helper makes sees
		// this single row.
		final DownloadManager dm = new DownloadManager(app) {
			@Override
			public Cursor query(Query query) {
				return cursor;
			}
		};
		// The wrapper returns the same manager for any service name, so the helper cannot reach
		// the shadow one.
		return records(new DownloadHelper(new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				return dm;
			}
		})).getJSONObject(0);
	}

	@Test
	public void startEnqueuesTheRequest() {
		long id = helper.start("https://example.com/a.zip", "file:///sdcard/a.zip");
		// The inner shadowOf gives the shadow manager, whose getRequest returns the enqueued
		// Request, and the outer shadowOf exposes its settings.
		ShadowRequest request = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
		assertEquals(Uri.parse("https://example.com/a.zip"), request.getUri());
		assertEquals(Uri.parse("file:///sdcard/a.zip"), request.getDestination());
		assertFalse(request.getAllowedOverMetered());
		assertFalse(request.getVisibleInDownloadsUi());
	}

	@Test
	public void jsonListsEveryDownload() throws Exception {
		// Before any start, records is an empty array.
		assertEquals("{\"records\":[]}", helper.json());
		long id = helper.start("https://example.com/a.zip", "file:///sdcard/a.zip");
		JSONObject record = records(helper).getJSONObject(0);
		assertEquals(id, record.getLong("id"));
		assertEquals("https://example.com/a.zip", record.getString("serverURL"));
		// Only the keys' presence is checked here, not their values.
		assertTrue(record.has("size") && record.has("downloaded"));
	}

	@Test
	public void removeDropsOnlyThatDownload() throws Exception {
		long a = helper.start("https://example.com/a.zip", "file:///sdcard/a.zip");
		long b = helper.start("https://example.com/b.zip", "file:///sdcard/b.zip");
		helper.remove(a);
		JSONArray records = records(helper);
		assertEquals(1, records.length());
		assertEquals(b, records.getJSONObject(0).getLong("id"));
	}

	@Test
	public void failedAndPausedReasonsAreNamed() throws Exception {
		for (String name : new String[] {"ERROR_CANNOT_RESUME", "ERROR_DEVICE_NOT_FOUND", "ERROR_FILE_ALREADY_EXISTS",
				"ERROR_FILE_ERROR", "ERROR_HTTP_DATA_ERROR", "ERROR_INSUFFICIENT_SPACE", "ERROR_TOO_MANY_REDIRECTS",
				"ERROR_UNHANDLED_HTTP_CODE", "ERROR_UNKNOWN"}) {
			// Reflection turns each constant's name into its int code, so the expected text is
			// that same name.
			int reason = DownloadManager.class.getField(name).getInt(null);
			assertEquals(name, record("u", DownloadManager.STATUS_FAILED, reason).getString("error"));
		}
		// A code matching none of the names gets a fallback text that includes the number.
		assertEquals("no such reason code: 7", record("u", DownloadManager.STATUS_FAILED, 7).getString("error"));
		// The array holds pairs: the even entry is a paused-reason constant, and the odd entry
		// after it is the expected "waiting" text.
		String[] paused = {"PAUSED_QUEUED_FOR_WIFI", "WAITING_FOR_WIFI", "PAUSED_WAITING_FOR_NETWORK", "WAITING_FOR_INTERNET",
				"PAUSED_WAITING_TO_RETRY", "WAITING_TO_RETRY", "PAUSED_UNKNOWN", "WAITING_FOR_SOMETHING"};
		for (int i = 0; i < paused.length; i += 2) {
			int reason = DownloadManager.class.getField(paused[i]).getInt(null);
			assertEquals(paused[i + 1], record("u", DownloadManager.STATUS_PAUSED, reason).getString("waiting"));
		}
		assertEquals("no such reason code: 9", record("u", DownloadManager.STATUS_PAUSED, 9).getString("waiting"));
	}

	@Test
	public void statesSetWaitingAndIsDownloading() throws Exception {
		// A null URI still yields a "serverURL" key, holding JSON null, and pending maps to
		// WAITING_TO_START.
		JSONObject pending = record(null, DownloadManager.STATUS_PENDING, 0);
		assertEquals("WAITING_TO_START", pending.getString("waiting"));
		assertTrue(pending.has("serverURL") && pending.isNull("serverURL"));
		JSONObject running = record("u", DownloadManager.STATUS_RUNNING, 0);
		assertTrue(running.isNull("waiting") && running.getBoolean("isDownloading"));
		// isDownloading is true for running, paused and pending rows, and false for successful and
		// failed ones.
		assertTrue(record("u", DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_UNKNOWN).getBoolean("isDownloading"));
		assertTrue(pending.getBoolean("isDownloading"));
		assertFalse(record("u", DownloadManager.STATUS_SUCCESSFUL, 0).getBoolean("isDownloading"));
		assertFalse(record("u", DownloadManager.STATUS_FAILED, 0).getBoolean("isDownloading"));
	}
}
