package ai.truce.remote;

import static org.junit.Assert.*;

import android.view.accessibility.AccessibilityNodeInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test public void starts() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(MainActivity.inFront);
		TruceAccess s = Robolectric.setupService(TruceAccess.class);
		s.onServiceConnected();
		String[] got = {null};
		s.call("hidden_setup", new org.json.JSONObject(), j -> got[0] = j);
		for (int i = 0; i < 100 && got[0] == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
		System.out.println("SETUP " + got[0]);
		got[0] = null;
		s.call("hidden_open", new org.json.JSONObject(), j -> got[0] = j);
		for (int i = 0; i < 100 && got[0] == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
		System.out.println("OPEN " + got[0]);
		got[0] = null;
		s.call("key", new org.json.JSONObject().put("key","back"), j -> got[0] = j);
		for (int i = 0; i < 100 && got[0] == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
		System.out.println("KEY " + got[0]);
		System.out.println("FONT " + Island.font(s, 420));
		got[0] = null;
		s.call("screenshot", new org.json.JSONObject(), j -> got[0] = j);
		for (int i = 0; i < 100 && got[0] == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
		System.out.println("SHOT " + (got[0] == null ? null : got[0].substring(0, Math.min(200, got[0].length()))));
	}
}
