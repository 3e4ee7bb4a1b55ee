package io.skn.downloadhelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example that plays the Unity script's part under Robolectric, Android's host here: creates DownloadHelper
 * with the application as its Context, starts each pair in -Dstart ("url destinationUri ..."), prints each
 * id, removes each id in -Dremove ("id ..."), then prints json(). Run: mvn -q test -Dtest=DownloadHelperExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperExample {
	@Test
	public void run() throws Exception {
		DownloadHelper helper = new DownloadHelper(RuntimeEnvironment.getApplication());
		String[] start = System.getProperty("start", "").trim().split("\\s+");
		for (int i = 0; i + 1 < start.length; i += 2) {
			System.out.println(helper.start(start[i], start[i + 1]));
		}
		for (String id : System.getProperty("remove", "").trim().split("\\s+")) {
			if (!id.isEmpty()) {
				helper.remove(Long.parseLong(id));
			}
		}
		System.out.println(helper.json());
	}
}
