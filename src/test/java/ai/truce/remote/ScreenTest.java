/*
 * Robolectric tests that run each screen act through Sim.call against a freshly connected
 * TruceAccess. They check its JSON answer, the node actions performed, the gestures dispatched or
 * the intents started. Three shadows stand in for graphics: Pic hands out queued bitmaps as
 * screenshots, Win sends window screenshots down the same path, and Ink records every string drawn
 * on a canvas, which is how grid labels are checked. Answers give positions on a 0..1000 scale of
 * the 320x470 screen: a Button spanning x 10..110, y 10..60 has centre (60,35), reported as
 * 60/320×1000 ≈ 188 and 35/470×1000 ≈ 74.
 */
package ai.truce.remote;

import static android.view.accessibility.AccessibilityNodeInfo.*;
import static android.view.accessibility.AccessibilityWindowInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.*;
import android.hardware.HardwareBuffer;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Jobs 3-8: screen acts through TruceAccess.call. Legacy graphics:
	screenshots come from Pic (wrapHardwareBuffer gives the queued bitmaps), window shots too (Win); Ink keeps the grid labels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenTest.Pic.class, ScreenTest.Ink.class, ScreenTest.Win.class})
public class ScreenTest {
	@Implements(android.accessibilityservice.AccessibilityService.class)
	public static class Win extends ShadowAccessibilityService {
		/**
		 * Window screenshots take the same route as whole-screen ones on display 0, so they too
		 * come from the Pic queue.
		 */
		@Implementation protected void takeScreenshotOfWindow(int w, java.util.concurrent.Executor ex,
				android.accessibilityservice.AccessibilityService.TakeScreenshotCallback cb) { takeScreenshot(0, ex, cb); }
	}
	@Implements(value = Bitmap.class, isInAndroidSdk = false)
	public static class Pic extends ShadowLegacyBitmap {
		static final ArrayDeque<Bitmap> shots = new ArrayDeque<>();   // the last one stays
		@Implementation protected static Bitmap wrapHardwareBuffer(HardwareBuffer b, ColorSpace c) {
			// Polls while more than one bitmap is queued and otherwise peeks, so a test can queue
			// a sequence of frames and the final frame repeats for every later screenshot. An
			// empty queue gives null.
			return shots.size() > 1 ? shots.poll() : shots.peek();
		}
	}
	@Implements(value = Canvas.class, isInAndroidSdk = false)
	public static class Ink extends ShadowLegacyCanvas {
		static final List<String> texts = new ArrayList<>();
		/**
		 * Records the text, then still draws it through the legacy canvas.
		 */
		@Implementation protected void drawText(String t, float x, float y, Paint p) { texts.add(t); super.drawText(t, x, y, p); }
	}

	// JUnit builds a new instance per test, so each test gets its own service. The initializer
	// below empties the static shadow lists, which would otherwise carry over from test to test.
	final TruceAccess s = Sim.service();
	{ Pic.shots.clear(); Ink.texts.clear(); }

	JSONObject call(String action, String json) throws Exception { return Sim.call(s, action, json); }

	static AccessibilityNodeInfo n(String cls, String text, int l, int t, int r, int b, String flags, AccessibilityNodeInfo... kids) {
		return Sim.node(cls, text, new Rect(l, t, r, b), flags, kids);
	}
	// A text-less 320x470 root, the same size as the window Sim.app builds.
	static AccessibilityNodeInfo frame(AccessibilityNodeInfo... kids) { return n("F", null, 0, 0, 320, 470, "", kids); }

	/** A 320x470 screen of colour c with a white w x h block at the top left. */
	static Bitmap shot(int c, int w, int h) {
		Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		b.eraseColor(c);
		int[] px = new int[w * h];
		Arrays.fill(px, Color.WHITE);
		// A width of 0 leaves the screen one plain colour.
		if (w > 0) b.setPixels(px, 0, w, 0, 0, w, h);
		return b;
	}

	/** "magic WxH" of a base64 picture. */
	static String pic(JSONObject j, String k) throws Exception {
		byte[] d = android.util.Base64.decode(j.getString(k), 0);
		Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
		// The first two bytes in hex tell the format, 8950 for PNG and ffd8 for JPEG, and the size
		// comes from decoding.
		return String.format("%02x%02x %dx%d", d[0], d[1], b.getWidth(), b.getHeight());
	}

	/** Strokes dispatched since the last look: "start+ms x,y>x,y" (c: continues), then forgets them. */
	String strokes() {
		StringBuilder o = new StringBuilder();
		for (ShadowAccessibilityService.GestureDispatch d : Sim.gestures(s))
			for (int i = 0; i < d.description().getStrokeCount(); i++) {
				GestureDescription.StrokeDescription st = d.description().getStroke(i);
				// Only the first and last path points are reported, so strokes with the same ends
				// print alike.
				List<ShadowPath.Point> p = ((ShadowPath) Shadow.extract(st.getPath())).getPoints();
				ShadowPath.Point a = p.get(0), b = p.get(p.size() - 1);
				o.append(" ").append(st.getStartTime()).append("+").append(st.getDuration())
						.append(String.format(" %.0f,%.0f>%.0f,%.0f", a.getX(), a.getY(), b.getX(), b.getY()))
						.append(st.willContinue() ? "c" : "");
			}
		// Clearing the dispatched list makes each look report only the acts since the previous
		// one. Sim.call counts from the list's current size, so it keeps working after the clear.
		Sim.gestures(s).clear();
		return o.toString().trim();
	}

	@Test public void readListsControls() throws Exception {
		AccessibilityNodeInfo gone = n("T", "gone", 0, 0, 50, 50, ""), dot = n("T", "dot", 5, 5, 6, 6, "");
		gone.setVisibleToUser(false);
		AccessibilityNodeInfo pic = n("android.widget.ImageView", null, 0, 400, 100, 470, "");
		pic.setContentDescription("logo");
		AccessibilityNodeInfo sw = n("x.SwitchButton", "Wifi", 0, 300, 320, 340, "ck");
		Sim.screen(s, Sim.app("a.app", frame(n("android.widget.Button", "OK", 10, 10, 110, 60, "c"),
				n("android.widget.EditText", "hi", 10, 100, 300, 150, "ce"), sw, pic, gone, dot,
				n("android.widget.ImageView", null, 200, 400, 320, 470, "c"), n("L", null, 0, 200, 320, 300, "s"))),
				Sim.window(TYPE_INPUT_METHOD, "kb", new Rect(0, 350, 320, 470), 2, false, n("K", "q", 0, 400, 30, 470, "c")),
				Sim.window(TYPE_ACCESSIBILITY_OVERLAY, "ov", new Rect(0, 0, 320, 470), 3, false, n("O", "mine", 0, 0, 30, 30, "c")));
		// The invisible 'gone', the 1x1 'dot', the text-less frame and everything in the overlay
		// window are left out. The clickable text-less ImageView comes out as a Button, and the
		// keyboard key is tagged with where.
		JSONObject r = call("read", "{}");
		assertEquals("{'app':'a.app','pkg':'a.app','split':false,'apps':[{'pkg':'a.app','app':'a.app','x1':0,'y1':0,'x2':1000,'y2':1000}],"
				+ "'w':320,'h':470,'nodes':[{'id':1,'kind':'Button','text':'OK','x':188,'y':74},"
				+ "{'id':2,'kind':'Field','text':'hi','x':484,'y':266},{'id':3,'kind':'Switch','text':'Wifi','checked':false,'x':500,'y':681},"
				+ "{'id':4,'kind':'Image','desc':'logo','x':156,'y':926},{'id':5,'kind':'Button','x':813,'y':926},"
				+ "{'id':6,'kind':'List','scrollable':true,'x':500,'y':532},{'id':7,'kind':'Button','text':'q','where':'keyboard','x':47,'y':926}]}",
				r.toString().replace('"', '\''));
		// Ids from read map back to the live nodes through nodeAt, which later acts use.
		assertEquals("hi", s.nodeAt(2).getText().toString());
		// draw_look with text carries the same read answer under screen.
		assertEquals(r.toString(), call("draw_look", "{'text':true}").getJSONObject("screen").toString());
	}

	@Test public void readSkipsAnAppOnlyInSplitScreen() throws Exception {
		AccessibilityNodeInfo a = frame(n("T", "top", 0, 0, 320, 100, "")), b = frame(n("T", "low", 0, 300, 320, 400, ""));
		Sim.screen(s, Sim.window(TYPE_APPLICATION, "a.top", new Rect(0, 0, 320, 235), 1, true, a),
				Sim.window(TYPE_APPLICATION, "b.low", new Rect(0, 235, 320, 470), 2, false, b));
		// Without a divider window the skip is ignored: a.top stays the app and the nodes of both
		// windows are listed.
		JSONObject r = call("read", "{'skip':'a.top'}");
		assertEquals("[false,\"a.top\",2]", "[" + r.get("split") + ",\"" + r.get("app") + "\"," + r.getJSONArray("nodes").length() + "]");
		Sim.screen(s, Sim.window(TYPE_APPLICATION, "a.top", new Rect(0, 0, 320, 235), 1, true, a),
				Sim.window(TYPE_APPLICATION, "b.low", new Rect(0, 235, 320, 470), 2, false, b),
				Sim.window(TYPE_SPLIT_SCREEN_DIVIDER, "d", new Rect(0, 230, 320, 240), 3, false, null));
		// With a divider the screen counts as split, so the skipped app gives way to b.low and
		// only its node is read.
		r = call("read", "{'skip':'a.top'}");
		assertTrue(r.getBoolean("split"));
		assertEquals("b.low", r.getString("app"));
		assertEquals("low", r.getJSONArray("nodes").getJSONObject(0).getString("text"));
		assertEquals(1, r.getJSONArray("nodes").length());
		// b.low's window starts at 235 of 470, so y1 is 500 on the 0..1000 scale.
		assertEquals("{\"pkg\":\"b.low\",\"app\":\"b.low\",\"x1\":0,\"y1\":500,\"x2\":1000,\"y2\":1000}", r.getJSONArray("apps").get(1).toString());
	}

	@Test public void screenshotsAndRegions() throws Exception {
		Sim.screen(s, Sim.app("a.app", frame(n("T", "hi", 0, 0, 100, 100, ""))));
		Pic.shots.add(shot(Color.RED, 0, 0));
		JSONObject j = call("screenshot", "{}");
		// The clean picture is half size. The grid labels run 100..900, once for the x lines and
		// once for the y lines.
		assertEquals("8950 320x470", pic(j, "png"));
		assertEquals("8950 160x235", pic(j, "clean"));
		assertEquals("[100, 100, 200, 200, 300, 300, 400, 400, 500, 500, 600, 600, 700, 700, 800, 800, 900, 900]", Ink.texts.toString());
		j = call("screenshot", "{'jpeg':true}");
		assertEquals("ffd8 320x470", pic(j, "png"));
		assertEquals("ffd8 160x235", pic(j, "clean"));
		// x 100..220, y 400..560 is 38x75 px, enlarged 3x; the grid steps by 10 (at most 12 lines across, 16 down).
		Ink.texts.clear();
		// The ends are given reversed, and the grid still starts at 100. 120 of 1000 across is 38
		// px and 160 down is 75 px, and ×3 gives 114x225.
		j = call("screenshot", "{'x':220,'to_x':100,'y':400,'to_y':560}");
		assertEquals("8950 114x225", pic(j, "png"));
		assertEquals("8950 57x112", pic(j, "clean"));
		assertEquals("[100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 400, 410, 420, 430, 440, 450, 460, 470, 480, "
				+ "490, 500, 510, 520, 530, 540, 550, 560]", Ink.texts.toString());
		// Only x is given, so the full height is used. Scaling 470 up to 960 is ×2.04, which makes
		// 320 into 654.
		assertEquals("8950 654x960", pic(call("screenshot", "{'x':0,'to_x':1000}"), "png"));   // toward 960
		// At the right edge a region keeps its 20: x 980..1000 is 6 px, the grid from 980.
		Ink.texts.clear();
		// The 6 px strip scaled by 960/470 gives 12 px.
		assertEquals("8950 12x960", pic(call("screenshot", "{'x':999,'y':0,'to_x':1000,'to_y':1000}"), "png"));
		assertEquals("980", Ink.texts.get(0));
		j = call("draw_look", "{}");
		assertEquals("8950 320x470", pic(j, "png"));
		assertEquals("hi", j.getJSONObject("screen").getJSONArray("nodes").getJSONObject(0).getString("text"));
		// On the agent's own screen, draw_look pictures the real screen at the real screen's size (turned here).
		HiddenScreenTest.call(s, "hidden_open", "{}");
		// +land turns the emulated screen to 470x320.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals("8950 470x320", pic(call("draw_look", "{}"), "png"));
		call("hidden_off", "{}");
		// The platform's error code appears in the message.
		shadowOf(s).setTakeScreenshotErrorCode(1);
		assertEquals("{\"error\":\"Couldn't take the picture (1).\"}", call("screenshot", "{}").toString());
	}

	@Test public void settleWaitsForStillOrChange() throws Exception {
		Pic.shots.add(shot(Color.RED, 18, 12));
		assertEquals("{\"changed\":true,\"ms\":1200}", settle("{}"));   // nothing to compare with
		// The block touches 4 of the 36x80 cells: not a change, so the wait runs to max.
		Pic.shots.add(shot(Color.RED, 0, 0));
		assertEquals("{\"changed\":false,\"ms\":2000}", settle("{'change':true,'max':2000}"));
		Pic.shots.add(shot(Color.RED, 27, 12));   // 6 cells
		// A 27x12 block counts as a change, answered after the same 1200 ms.
		assertEquals("{\"changed\":true,\"ms\":1200}", settle("{'change':true,'max':2000}"));
		// Moving at 400 and 800 ms: quiet counts from the last move.
		Collections.addAll(Pic.shots, shot(Color.BLUE, 0, 0), shot(Color.RED, 0, 0), shot(Color.BLUE, 0, 0));
		// Quiet must last 1200 ms, so a last move at 800 ms ends the wait at 2000 with changed
		// true.
		assertEquals("{\"changed\":true,\"ms\":2000}", settle("{}"));
		// Only the blue frame remains, the same as the last one seen, so a change-wait finds none
		// and stops at max.
		assertEquals("{\"changed\":false,\"ms\":2000}", settle("{'change':true,'max':2000}"));
	}

	/** Settle over the queued screens, the one shown before dropped. */
	String settle(String json) throws Exception {
		// Drops the frame the service saw last time, so the next screenshot is the first new one.
		if (Pic.shots.size() > 1) Pic.shots.poll();
		return call("settle", json).toString();
	}

	@Test public void touchesActOnNodesFirst() throws Exception {
		AccessibilityNodeInfo row = n("R", null, 0, 0, 320, 70, "cl", n("T", "Row", 10, 10, 110, 60, ""));
		AccessibilityNodeInfo list = n("L", null, 0, 0, 320, 400, "s", row);
		Sim.screen(s, Sim.app("a.app", frame(list)));
		call("read", "{}");   // 1 list, 2 row, 3 text
		// The text node isn't clickable, so click and long press land on the clickable row above
		// it. Both scrolls land on the scrollable list: forward by default, backward for up.
		assertEquals("{\"ok\":\"pressed\"}", call("click", "{'id':3}").toString());
		call("long_press", "{'id':3}");
		call("scroll", "{'id':3}");
		call("scroll", "{'id':2,'direction':'up'}");
		assertEquals(Arrays.asList(ACTION_CLICK, ACTION_LONG_CLICK), shadowOf(row).getPerformedActions());
		assertEquals(Arrays.asList(ACTION_SCROLL_FORWARD, ACTION_SCROLL_BACKWARD), shadowOf(list).getPerformedActions());
		assertEquals("", strokes());
		boolean board = false;
		// A TruceAccess.Board view is expected among the service's overlay windows.
		for (android.view.View v : ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews())
			board |= v instanceof TruceAccess.Board;
		assertTrue(board);
		// Gestures where no node takes the act.
		assertEquals("{\"ok\":\"tapped\"}", call("click", "{'x':900,'y':900}").toString());
		// Points map from 0..1000 to pixels: 900 gives 288 across and 423 down. A tap is a 60 ms
		// stroke.
		assertEquals("0+60 288,423>288,423", strokes());
		call("long_press", "{'x':100,'y':100}");
		assertEquals("0+650 32,47>32,47", strokes());
		// Once the row refuses the action, click falls back to a tap at its centre (160,35).
		shadowOf(s.nodeAt(2)).setOnPerformActionListener((a, b) -> false);
		assertEquals("{\"ok\":\"tapped\"}", call("click", "{'id':2}").toString());
		assertEquals("0+60 160,35>160,35", strokes());
		call("double_tap", "{'id':2}");
		// Two 40 ms taps, the second starting at 140 ms.
		assertEquals("0+40 160,35>160,35 140+40 160,35>160,35", strokes());
		assertEquals("{\"ok\":\"dragged\"}", call("drag", "{'id':2,'to_x':500,'to_y':900}").toString());
		// A drag is a 600 ms hold that continues into a 700 ms move, and (500,900) maps to
		// (160,423).
		assertEquals("0+600 160,35>160,35c 0+700 160,35>160,423", strokes());
		call("swipe", "{'ms':10}");
		// The swipe runs up the middle from 70% to 30% of the height (329 to 141) and lasts 80 ms,
		// though 10 was asked.
		assertEquals("0+80 160,329>160,141", strokes());
		call("zoom", "{}");
		// Two fingers move from 16 px either side of the centre (160,235) to 90 px away over 450
		// ms. Zooming out runs the same strokes backwards.
		assertEquals("0+450 144,219>70,145 0+450 176,251>250,325", strokes());
		assertEquals("{\"ok\":\"zoomed out\"}", call("zoom", "{'direction':'out'}").toString());
		assertEquals("0+450 70,145>144,219 0+450 250,325>176,251", strokes());
		call("scroll", "{}");
		call("scroll", "{'direction':'left'}");
		// A scroll with no node swipes across the middle third, and left moves the finger
		// rightward, from 107 to 213.
		assertEquals("0+280 160,313>160,157 0+280 107,235>213,235", strokes());
		shadowOf(s).setCanDispatchGestures(false);
		assertEquals("{\"error\":\"Couldn't touch the screen.\"}", call("swipe", "{}").toString());
	}

	@Test public void typeAndKeys() throws Exception {
		AccessibilityNodeInfo find = n("E", "Search", 0, 100, 320, 150, "e");
		find.setHintText("Search");
		Sim.screen(s, Sim.app("a.app", frame(n("E", "hi", 0, 0, 320, 50, "e"), find, n("T", "label", 0, 200, 320, 250, ""))));
		call("read", "{}");
		// ' there' is appended to 'hi', while replace sets the text outright.
		assertEquals("{\"ok\":\"typed\"}", call("type", "{'id':1,'text':' there'}").toString());
		call("type", "{'id':1,'text':'new','replace':true}");
		// Field 2's text equals its hint, so the hint is replaced rather than extended. Enter adds
		// a second action, kept by its number.
		call("type", "{'id':2,'text':'cats','enter':true}");
		assertEquals("[hi there, new]", texts(1).toString());
		assertEquals("[cats, 16908372]", texts(2).toString());
		shadowOf(s.nodeAt(3)).setOnPerformActionListener((a, b) -> false);
		// A refused set-text action becomes an error.
		assertEquals("{\"error\":\"That field doesn't take text.\"}", call("type", "{'id':3,'text':'x'}").toString());
		assertEquals("{\"error\":\"No field to type into: tap one first, or give its number.\"}", call("type", "{'text':'x'}").toString());
		// Send on a field performs the same numbered action as enter.
		assertEquals("{\"ok\":\"pressed send\"}", call("key", "{'id':1,'key':'Send'}").toString());
		assertEquals("[hi there, new, 16908372]", texts(1).toString());
		assertEquals("{\"error\":\"No field is waiting for enter: tap the search or send button instead.\"}", call("key", "{'key':'enter'}").toString());
		for (String k : "back home recents apps notifications quick_settings split_screen".split(" "))
			assertEquals("{\"ok\":\"pressed " + k + "\"}", call("key", "{'key':'" + k + "'}").toString());
		// These are the platform's global action numbers, and recents and apps share 3.
		assertEquals(Arrays.asList(1, 2, 3, 3, 4, 5, 7), shadowOf(s).getGlobalActionsPerformed());
		assertEquals("{\"error\":\"Keys: back, home, recents, notifications, quick_settings, split_screen, enter.\"}", call("key", "{'key':'menu'}").toString());
	}

	/** What was set into node id, and other actions by number. */
	List<Object> texts(int id) {
		List<Object> o = new ArrayList<>();
		for (android.util.Pair<Integer, android.os.Bundle> p : shadowOf(s.nodeAt(id)).getPerformedActionsWithArgs())
			o.add(p.first == ACTION_SET_TEXT ? p.second.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE) : p.first);
		return o;
	}

	@Test public void openAppsAndAddresses() throws Exception {
		// Two launcher apps whose labels both contain Maps.
		for (String[] a : new String[][]{{"g.maps", "Google Maps"}, {"x.maps", "Maps"}}) {
			ComponentName c = new ComponentName(a[0], a[0] + ".Main");
			shadowOf(s.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = a[1];
			IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
			f.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(s.getPackageManager()).addIntentFilterForActivity(c, f);
		}
		// The name is trimmed and matched without case, and an exact label wins over one that only
		// contains it. Flag 0x10000000 is a new task.
		assertEquals("{\"ok\":\"opened Maps\"}", call("open", "{'app':' MAPS '}").toString());
		assertEquals("x.maps 10000000", started());
		// A prefix finds Google Maps, and beside adds 0x1000, launch adjacent.
		assertEquals("{\"ok\":\"opened Google Maps\"}", call("open", "{'app':'goo','beside':true}").toString());
		assertEquals("g.maps 10001000", started());
		call("open", "{'pkg':'x.maps','beside':true}");
		assertEquals("x.maps 10001000", started());
		// An address with a dot and no scheme opens as https, while an http one is kept as given.
		call("open", "{'app':'example.com/news?a=1'}");
		assertEquals("https://example.com/news?a=1 10000000", started());
		call("open", "{'app':'http://a.b'}");
		assertEquals("http://a.b 10000000", started());
		assertEquals("{\"error\":\"No app called \\\"Map s\\\" on this phone.\"}", call("open", "{'app':'Map s'}").toString());
		assertEquals("{\"error\":\"That app is gone.\"}", call("open", "{'pkg':'no.such'}").toString());
		// The failed opens started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	static String started() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The link if the intent has one, else the package, then the flags in hex.
		return (i.getData() != null ? i.getData().toString() : i.getPackage()) + " " + Integer.toHexString(i.getFlags());
	}
}
