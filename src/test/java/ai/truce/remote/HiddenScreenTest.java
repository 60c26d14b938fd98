/*
 * Walks TruceAccess through the hidden-display commands in one sequence: state before and after
 * setup, opening the display, reading and clicking on it, waking the real screen, launching an app
 * and pressing keys there, then switching back. The order matters, since each step relies on the
 * display that earlier steps made.
 */
package ai.truce.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.*;
import android.graphics.Rect;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HiddenScreenTest {
	/** Runs an act to its answer, waiting in real time for the work done off the main thread. */
	static JSONObject call(TruceAccess s, String a, String j) throws Exception {
		// The callback fills the array; the loop polls up to 250 times at 20 ms, idling the main
		// looper on each pass, because HiddenScreen's calls block and so run off the main thread.
		String[] got = { null };
		s.call(a, new JSONObject(j), x -> got[0] = x);
		for (int i = 0; i < 250 && got[0] == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return new JSONObject(got[0]);
	}

	/** Job 14, in order: HiddenScreen's display is static and has no close. */
	@Test public void hiddenDisplay() throws Exception {
		// HiddenScreen keeps the display in a static field and setup returns early when it is set,
		// so reflection clears it to start from closed.
		java.lang.reflect.Field f = HiddenScreen.class.getDeclaredField("display");
		f.setAccessible(true);
		f.set(null, null);
		TruceAccess s = Sim.service();
		Sim.screen(s, Sim.app("x.real", Sim.node("Button", "Real", new Rect(0, 0, 100, 100), "c")));
		assertEquals("{\"state\":\"closed\",\"on\":false}", call(s, "hidden_state", "{}").toString());
		assertEquals("{\"ok\":\"\"}", call(s, "hidden_setup", "{}").toString());
		assertEquals("{\"state\":\"open\",\"on\":false}", call(s, "hidden_state", "{}").toString());
		JSONObject o = call(s, "hidden_open", "{}");
		int d = o.getInt("display");
		// setup sizes the display from the default display's real metrics, here 320 by 470.
		assertEquals(d + ",320,470", d + "," + o.get("w") + "," + o.get("h"));
		assertTrue(d > 0);
		assertEquals("{\"state\":\"open\",\"on\":true}", call(s, "hidden_state", "{}").toString());
		// read, gestures, open and keys act on the display
		shadowOf(s).setWindowsOnDisplay(d, List.of(Sim.app("x.maps", Sim.node("Button", "Go", new Rect(0, 0, 100, 100), "c"))));
		JSONObject r = call(s, "read", "{}");
		assertEquals("x.maps true", r.get("pkg") + " " + r.get("hidden"));
		Sim.call(s, "click", "{\"x\":100,\"y\":100}");
		// The gesture carries the hidden display's id, so input goes there instead of to the phone
		// screen.
		assertEquals(d, Sim.gestures(s).get(0).description().getDisplayId());
		// wake swipes the keyguard on the real screen
		shadowOf(s.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		Sim.call(s, "wake", "{}");
		// With the keyguard locked, wake's swipe targets display 0, the real screen.
		assertEquals(0, Sim.gestures(s).get(1).description().getDisplayId());
		shadowOf(s.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
		ShadowPackageManager pm = shadowOf(s.getPackageManager());
		ComponentName cn = new ComponentName("x.maps", "x.maps.Main");
		pm.addActivityIfNotPresent(cn).nonLocalizedLabel = "Maps";
		IntentFilter lf = new IntentFilter(Intent.ACTION_MAIN);
		lf.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, lf);
		assertEquals("opened Maps on your own screen", call(s, "open", "{\"app\":\"Maps\"}").get("ok"));
		ShadowActivity.IntentForResult started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
		assertEquals(cn, started.intent.getComponent());
		// The launch options carry the display id that ActivityOptions.setLaunchDisplayId wrote
		// into the bundle.
		assertEquals(d, started.options.getInt("android.activity.launchDisplayId"));
		assertTrue(call(s, "key", "{\"key\":\"home\"}").getString("error").contains("only back"));
		assertEquals("pressed back", call(s, "key", "{\"key\":\"back\"}").get("ok"));
		// hidden_off: back on the real screen
		call(s, "hidden_off", "{}");
		// hidden_off leaves the display open and only stops using it, so read returns the real
		// windows without a hidden field.
		assertEquals("{\"state\":\"open\",\"on\":false}", call(s, "hidden_state", "{}").toString());
		r = call(s, "read", "{}");
		assertEquals("x.real false", r.get("pkg") + " " + r.has("hidden"));
	}
}
