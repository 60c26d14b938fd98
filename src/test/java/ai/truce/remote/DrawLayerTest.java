package ai.truce.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 15: DrawLayer through TruceAccess.call. */
@RunWith(RobolectricTestRunner.class)
public class DrawLayerTest {
	/** A hit as kind and anchor rect, e.g. text[10,10,200,40]. */
	static String hit(JSONObject h) throws Exception { return h.getString("k") + h.getJSONArray("ar"); }

	static String hits(TruceAccess s, String json) throws Exception {
		StringBuilder b = new StringBuilder();
		JSONArray a = Sim.call(s, "draw_find", json).getJSONArray("hits");
		for (int i = 0; i < a.length(); i++) b.append(hit(a.getJSONObject(i)));
		return b.toString();
	}

	static String on(TruceAccess s, String act, String json) throws Exception {
		return hit(Sim.call(s, act, json).getJSONObject("hit"));
	}

	/** The service's overlay view of that class, or null. */
	static <T> T view(TruceAccess s, Class<T> c) {
		ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) if (c.isInstance(v)) return c.cast(v);
		return null;
	}

	static String js(WebView w) { return shadowOf(w).getLastEvaluatedJavascript(); }

	static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

	@Test public void findsHitsAndControls() throws Exception {
		TruceAccess s = Sim.service();
		Sim.screen(s, Sim.app("com.example", Sim.node("android.widget.FrameLayout", null, new Rect(0, 0, 320, 470), "",
			Sim.node("android.widget.TextView", "Don’t  stop—now", new Rect(10, 10, 200, 40), ""),
			Sim.node("android.widget.TextView", "Save\nchanges", new Rect(10, 50, 200, 90), ""),
			Sim.node("android.widget.Button", "OK", new Rect(10, 100, 60, 130), "c"),
			Sim.node("android.widget.Button", "OK", new Rect(100, 100, 160, 130), "c"))));
		assertEquals("{\"w\":320,\"h\":470,\"d\":1}", Sim.call(s, "draw_area", "{}").toString());
		// Loose text: ASCII for curly apostrophe and dash, words across any whitespace, any case.
		assertEquals("text[10,10,200,40]", hits(s, "{\"text\":\"don't stop-now\"}"));
		assertEquals("text[10,50,200,90]", hits(s, "{\"text\":\"SAVE changes\"}"));
		assertEquals("", hits(s, "{\"text\":\"stop now\"}"));
		assertEquals("text[100,100,160,130]", hits(s, "{\"text\":\"ok\",\"nth\":2}"));
		assertEquals("text[10,100,60,130]text[100,100,160,130]", hits(s, "{\"text\":\"ok\",\"all\":true}"));
		// auto: the leaf under the point, else the nearest element; window and screen keep the rect.
		JSONObject h = Sim.call(s, "draw_hit", "{\"l\":20,\"t\":105,\"r\":30,\"b\":115}").getJSONObject("hit");
		assertEquals("element[10,100,60,130]", hit(h));
		assertTrue(h.getInt("a") > 0);
		assertEquals("picture[100,100,160,130]", on(s, "draw_hit", "{\"l\":250,\"t\":300,\"r\":270,\"b\":320}"));
		assertEquals("window[20,105,30,115]", on(s, "draw_hit", "{\"l\":20,\"t\":105,\"r\":30,\"b\":115,\"lock\":\"window\"}"));
		h = Sim.call(s, "draw_hit", "{\"l\":20,\"t\":105,\"r\":30,\"b\":115,\"lock\":\"screen\"}").getJSONObject("hit");
		assertEquals("screen[20,105,30,115]0", hit(h) + h.getInt("a"));
		// draw_on: a number from the last read, an exact name, then a part of one.
		Sim.call(s, "read", "{}");
		assertEquals("control[10,50,200,90]", on(s, "draw_on", "{\"id\":2}"));
		assertEquals("control[10,100,60,130]", on(s, "draw_on", "{\"name\":\"ok\"}"));
		assertEquals("control[10,50,200,90]", on(s, "draw_on", "{\"name\":\"save\"}"));
		assertTrue(Sim.call(s, "draw_on", "{\"name\":\"nope\"}").isNull("hit"));
	}

	@Test public void showsRemovesExpiresAndClears() throws Exception {
		TruceAccess s = Sim.service();
		String r = ",\"a\":0,\"r\":[1,2,3,4]}", m1 = "{\"id\":\"m1\"" + r;
		assertEquals("{\"errors\":[]}", Sim.call(s, "draw_show", "{\"marks\":[" + m1 + ",{\"id\":\"m1.2\"" + r
			+ ",{\"id\":\"m10\"" + r + ",{\"id\":\"u:a\"" + r + ",{\"id\":\"u:b\"" + r + "]}").toString());
		WebView web = view(s, WebView.class);
		assertEquals("https://appassets.androidplatform.net/draw/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(Files.readString(Path.of("src/main/assets/www/screen-draw.html")), shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertNull(js(web));  // held until the page has loaded, then every live mark at once
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		assertTrue(js(web), js(web).startsWith("sd.origin(0.0,0.0);sd.add([" + m1 + ",{\"id\":\"m1.2\""));
		// The page's sd-error lines come back in the answer; other console lines do not.
		String[] got = {null};
		s.call("draw_show", new JSONObject("{\"marks\":[{\"id\":\"m9\",\"a\":9,\"for\":100}]}"), j -> got[0] = j);
		idle(10);
		assertEquals("sd.add([{\"id\":\"m9\",\"a\":9,\"for\":100}])", js(web));
		for (String line : new String[] {"sd-error m9: unknown anchor 9", "hello"})
			shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(line, "", 0, ConsoleMessage.MessageLevel.LOG));
		idle(250);
		assertEquals("{\"errors\":[\"m9: unknown anchor 9\"]}", got[0]);
		// An id takes its "." children but not m10; an owner takes its "owner:" keys.
		assertEquals(2, Sim.call(s, "draw_remove", "{\"ids\":[\"m1\"]}").getInt("n"));
		assertEquals("sd.remove([\"m1\",\"m1.2\"])", js(web));
		assertEquals(2, Sim.call(s, "draw_remove", "{\"owner\":\"u\"}").getInt("n"));
		idle(300);  // m9 expires at for + 400 ms
		assertEquals(0, Sim.call(s, "draw_remove", "{\"ids\":[\"m9\"]}").getInt("n"));
		// The ✕ button clears every mark, goes, and the overlay follows 1.5 s later.
		TextView x = view(s, TextView.class);
		assertEquals("✕", x.getText().toString());
		x.performClick();
		assertEquals("sd.clear()", js(web));
		assertNull(view(s, TextView.class));
		idle(1600);
		assertNull(view(s, WebView.class));
		assertEquals(0, Sim.call(s, "draw_remove", "{\"ids\":[\"m10\"]}").getInt("n"));
	}

	@Test public void anchorsFollowTheirWindow() throws Exception {
		TruceAccess s = Sim.service();
		AccessibilityNodeInfo root = Sim.node("android.widget.FrameLayout", null, new Rect(0, 0, 320, 200), "");
		Sim.screen(s, Sim.window(AccessibilityWindowInfo.TYPE_APPLICATION, "com.example", new Rect(0, 100, 320, 300), 1, true, root));
		assertEquals(1, Sim.call(s, "draw_hit", "{\"l\":20,\"t\":150,\"r\":60,\"b\":170,\"lock\":\"window\"}").getJSONObject("hit").getInt("a"));
		Sim.call(s, "draw_show", "{\"marks\":[{\"id\":\"w\",\"a\":1}]}");
		WebView web = view(s, WebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		idle(20);
		assertEquals("sd.anchors({\"1\":[20.0,150.0,40.0,20.0,1,[0.0,100.0,320.0,200.0],0,0]})", js(web));
		// The window moves down 80 and a keyboard comes over it.
		AccessibilityWindowInfo[] moved = { Sim.window(AccessibilityWindowInfo.TYPE_APPLICATION, "com.example", new Rect(0, 180, 320, 380), 1, true, root),
			Sim.window(AccessibilityWindowInfo.TYPE_INPUT_METHOD, "ime", new Rect(0, 350, 320, 470), 2, false, Sim.node("V", null, new Rect(0, 350, 320, 470), "")) };
		Sim.screen(s, moved);
		idle(600);
		assertEquals("sd.anchors({\"1\":[20.0,230.0,40.0,20.0,1,[0.0,180.0,320.0,200.0],[[0.0,350.0,320.0,120.0]],0]})", js(web));
		// A short gap, then the window stays back a minute: the next gap has its own minute.
		Sim.screen(s);
		idle(600);
		Sim.screen(s, moved);
		idle(61000);
		// The window goes: hidden, then dead after a minute, which ends the marks.
		Sim.screen(s);
		idle(600);
		assertEquals("sd.anchors({\"1\":[20.0,230.0,40.0,20.0,0,0,0,0]})", js(web));
		idle(61000);
		assertEquals("sd.dead([1])", js(web));
		assertNull(view(s, TextView.class));
	}
}
