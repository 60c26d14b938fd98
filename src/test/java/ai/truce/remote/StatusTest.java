/*
 * Robolectric tests of the status overlay (the island), the screen-access notification, the idle
 * report, waking and split screen, plus Island.lens geometry. Most acts go through Sim.call. start
 * fires an act without waiting, so a test can change the device mid-act and then check the answer.
 * Overlay windows are read back from the shadow window manager, and touches are sent to them in
 * screen coordinates.
 */
package ai.truce.remote;

import static android.view.accessibility.AccessibilityWindowInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.os.PowerManager;
import android.view.*;
import android.view.accessibility.*;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

	/**
	 * The array is filled whenever the answer comes, which may be after the test has moved the
	 * device on.
	 */
	static String[] start(TruceAccess s, String a, String j) throws Exception {
		String[] got = { null };
		s.call(a, new JSONObject(j), x -> got[0] = x);
		idle(0);
		return got;
	}

	static List<View> views(TruceAccess s) {
		return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** The island's drawing (touchable false) or touch window. */
	static View island(TruceAccess s, boolean touchable) {
		// The island's views are classes nested in Island. The one with FLAG_NOT_TOUCHABLE is the
		// drawing, and the other takes touches.
		for (View v : views(s)) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
			if (v.getClass().getEnclosingClass() == Island.class
				&& ((p.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) == touchable) return v;
		}
		return null;
	}

	static WindowManager.LayoutParams lp(View v) { return (WindowManager.LayoutParams) v.getLayoutParams(); }

	/** A tap (or an outside touch) at screen coordinates. */
	static void touch(View v, float x, float y, int... acts) {
		// Window layout x and y are subtracted to reach view coordinates, and acts 0 and 1 are
		// down and up. The 600 ms idle lets the island react.
		for (int a : acts) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x - lp(v).x, y - lp(v).y, 0));
		idle(600);
	}

	static String drawn(View v) {
		Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		v.draw(c);
		// The legacy canvas keeps drawn text, read back as each string followed by '|'.
		ShadowLegacyCanvas sc = Shadow.extract(c);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < sc.getTextHistoryCount(); i++) b.append(sc.getDrawnTextEvent(i).text).append('|');
		return b.toString();
	}

	@Test public void island() throws Exception {
		TruceAccess s = Sim.service();
		ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
		// The WebView is the first child of the content view's first child. Finishing its load and
		// then pausing leaves the page loaded but the activity out of the foreground.
		WebView page = (WebView) ((ViewGroup) ((ViewGroup) a.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		a.pause();
		int before = views(s).size();
		Sim.call(s, "status", "{\"text\":\"Reading mail\"}");
		idle(600);
		View shape = island(s, false), sheet = island(s, true);
		// The pill draws the status text, then Stop.
		assertTrue(drawn(shape).startsWith("Reading mail|Stop|"));
		// think shows in the panel that a tap on the pill's left half opens
		Sim.call(s, "think", "{\"text\":\"Looking at the inbox\"}");
		// A tap 5 px inside the sheet's left edge, 20 px down.
		touch(sheet, lp(sheet).x + 5, 20, 0, 1);
		idle(1500);
		assertTrue(drawn(shape).contains("|Looking at the inbox|"));
		// a longer thought while open: the panel grows to fit it
		int openH = lp(sheet).height;
		Sim.call(s, "think", "{\"text\":\"Looking at the inbox\\nThree new mails\\nOne from the bank\"}");
		idle(600);
		assertTrue(lp(sheet).height > openH);
		// ask: a tapped option reaches the page as an answer note
		Sim.call(s, "ask", "{\"request\":\"r1\",\"question\":\"Send it?\",\"options\":[\"Yes\"]}");
		idle(600);
		float bottom = lp(sheet).y + lp(sheet).height;
		// The option row sits 90 px above the sheet's bottom.
		touch(sheet, 160, bottom - 90, 0, 1);
		assertEquals("window.truceNote && window.truceNote({\"kind\":\"answer\",\"request\":\"r1\",\"value\":\"Yes\"})",
			shadowOf(page).getLastEvaluatedJavascript());
		// the free-text row opens the app and keeps the question; unask takes only its own one down
		Sim.call(s, "ask", "{\"request\":\"r2\",\"question\":\"Send it?\",\"options\":[\"Yes\"]}");
		idle(600);
		// The free-text row is 42 px above the bottom, and tapping it starts MainActivity.
		touch(sheet, 160, bottom - 42, 0, 1);
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Sim.call(s, "unask", "{\"request\":\"r1\"}");
		idle(600);
		// r1 is no longer pending, so the sheet keeps its size.
		assertEquals(bottom, lp(sheet).y + lp(sheet).height, 0);
		Sim.call(s, "unask", "{}");   // no request: whatever question is pending
		idle(600);
		// The sheet shrinks back to 34 px.
		assertEquals(34, lp(sheet).height);
		// Stop: the pill's right half; reported by the next idle only
		touch(sheet, lp(sheet).x + lp(sheet).width * .75f, 20, 0, 1);
		assertTrue(drawn(shape).startsWith("Stopping…|"));
		// Stop is reported once, and the next idle finds it cleared.
		assertTrue(Sim.call(s, "idle", "{}").getBoolean("stopped"));
		assertFalse(Sim.call(s, "idle", "{}").getBoolean("stopped"));
		Sim.call(s, "hide", "{}");
		idle(600);
		// Hide removes every overlay the status added.
		assertEquals(before, views(s).size());
	}

	static JSONObject idle(TruceAccess s) throws Exception { return Sim.call(s, "idle", "{}"); }

	@Test public void screenRequest() throws Exception {
		TruceAccess s = Sim.service();
		ShadowNotificationManager nm = shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE));
		Sim.call(s, "need_screen", "{\"title\":\"May I?\"}");
		// The notification's id comes from Notes.idFor for the screen request.
		Notification n = nm.getNotification(Notes.idFor("screen"));
		assertEquals("May I?", n.extras.getString(Notification.EXTRA_TITLE));
		// An empty answer means asked but not yet answered.
		assertEquals("", idle(s).get("answer"));
		for (int i : new int[] { 1, 0 }) {
			// Action 1 is no and action 0 is yes, and each press is read back by the next idle.
			n.actions[i].actionIntent.send();
			idle(0);
			assertEquals(i == 0 ? "yes" : "no", idle(s).get("answer"));
		}
		Sim.call(s, "screen_done", "{}");
		assertNull(nm.getNotification(Notes.idFor("screen")));
		// an answer with no request pending is dropped
		n.actions[0].actionIntent.send();
		idle(0);
		// After screen_done the answer is null.
		assertTrue(idle(s).isNull("answer"));
	}

	static AccessibilityWindowInfo win(int type, String pkg, int h, int layer, boolean active) {
		// A window of the given height whose root is a bare full-width frame.
		return Sim.window(type, pkg, new Rect(0, 0, 320, h), layer, active, Sim.node("F", null, new Rect(0, 0, 320, h), ""));
	}

	static String front(TruceAccess s, AccessibilityWindowInfo... ws) throws Exception {
		Sim.screen(s, ws);
		JSONObject i = idle(s);
		// Gives the front package, its label and whether it counts as home.
		return i.getString("frontPkg") + "," + i.getString("front") + "," + i.getBoolean("home");
	}

	static void install(String pkg, String label, String... cats) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(p);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		for (String c : cats) f.addCategory(c);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(cn);
		// The intent filter is registered only when categories are given, so an app installed with
		// none has no launcher filter.
		if (cats.length > 0) pm.addIntentFilterForActivity(cn, f);
	}

	@Test public void idleReport() throws Exception {
		// The flag is static, so it is reset here.
		MainActivity.inFront = false;   // other tests may leave an activity resumed
		TruceAccess s = Sim.service();
		install("x.pixel", "Pixel Launcher");
		install("x.hw", "Homework");
		install("x.home", "Start", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		AccessibilityWindowInfo top = win(TYPE_APPLICATION, "x.pixel", 470, 5, false), act = win(TYPE_APPLICATION, "x.hw", 470, 2, true),
			foc = win(TYPE_APPLICATION, "x.home", 470, 1, false);
		shadowOf(foc).setFocused(true);
		// focused > active > layer; home by default HOME app or by label word
		assertEquals("x.home,Start,true", front(s, top, act, foc));
		assertEquals("x.hw,Homework,false", front(s, top, act));
		assertEquals("x.pixel,Pixel Launcher,true", front(s, top, win(TYPE_APPLICATION, "x.hw", 470, 4, false)));
		// no app window: the last window event's app, system UI left out
		event(s, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "x.hw");
		event(s, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.systemui");
		assertEquals("x.hw,Homework,false", front(s));
		// screen, app in front, split, shade, notes, user idle and typing under 5 s
		ShadowPowerManager pm = shadowOf((PowerManager) s.getSystemService(Context.POWER_SERVICE));
		ShadowKeyguardManager km = shadowOf((KeyguardManager) s.getSystemService(Context.KEYGUARD_SERVICE));
		// A system window 300 of 470 px tall is taken as the shade.
		AccessibilityWindowInfo tall = win(TYPE_SYSTEM, "s", 300, 9, false);
		Sim.screen(s, act, tall);
		event(s, AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "x.hw");
		// The order is screen, truce, split, shade, notes, user active under 5 s, typing under 5
		// s. The shade isn't reported before the user touches.
		assertEquals("on,false,false,false,true,false,false", state(s));
		View watch = views(s).get(0);
		// An outside touch on the first overlay view stands for the user's touch. A text change in
		// the service's own package then counts as typing.
		touch(watch, 0, 0, MotionEvent.ACTION_OUTSIDE);
		event(s, AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, s.getPackageName());
		assertEquals("on,false,false,true,true,true,true", state(s));
		km.setKeyguardLocked(true);
		// A locked screen reports locked instead of on.
		assertEquals("locked,false,false,false,true,true,true", state(s));
		km.setKeyguardLocked(false);
		pm.setIsInteractive(false);
		assertTrue(state(s).startsWith("off,"));
		pm.setIsInteractive(true);
		ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		Sim.screen(s, act, win(TYPE_SYSTEM, "s", 100, 9, false), win(TYPE_SPLIT_SCREEN_DIVIDER, "s", 10, 8, false));
		// MainActivity is resumed (truce true), and a divider means split. A 100 px system window
		// isn't a shade, and disabled notifications clear notes.
		assertEquals("on,true,true,false,false,true,true", state(s));
		// the agent acted after the user's touch: not the user's shade
		Sim.screen(s, act, tall);
		Sim.call(s, "key", "{\"key\":\"back\"}");
		assertFalse(idle(s).getBoolean("shade"));
		a.pause();
	}

	static void event(TruceAccess s, int type, String pkg) {
		AccessibilityEvent e = AccessibilityEvent.obtain(type);
		e.setPackageName(pkg);
		s.onAccessibilityEvent(e);
	}

	static String state(TruceAccess s) throws Exception {
		JSONObject i = idle(s);
		return i.get("screen") + "," + i.get("truce") + "," + i.get("split") + "," + i.get("shade") + "," + i.get("notes")
			+ "," + (i.getLong("ms") < 5000) + "," + (i.getLong("typing") < 5000);
	}

	@Test public void wake() throws Exception {
		TruceAccess s = Sim.service();
		ShadowPowerManager pm = shadowOf((PowerManager) s.getSystemService(Context.POWER_SERVICE));
		ShadowKeyguardManager km = shadowOf((KeyguardManager) s.getSystemService(Context.KEYGUARD_SERVICE));
		pm.setIsInteractive(false);
		km.setKeyguardLocked(true);
		// start leaves the call pending, and the wake lock is taken while the screen is off.
		String[] got = start(s, "wake", "{}");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		pm.setIsInteractive(true);
		// The swipe comes once the screen is interactive.
		idle(700);
		// one swipe up the middle from 85% to 30% of the height; the keyguard goes as it completes
		ShadowAccessibilityService.GestureDispatch g = Sim.gestures(s).get(0);
		List<ShadowPath.Point> pts = ((ShadowPath) Shadow.extract(g.description().getStroke(0).getPath())).getPoints();
		// 85% of 470 is about 400 and 30% is 141, at the middle x of 160.
		assertEquals("[Point(160.0,400.0,MOVE_TO), Point(160.0,141.0,LINE_TO)]", "" + pts);
		km.setKeyguardLocked(false);
		// Completing the stroke with the keyguard gone lets wake answer ok.
		g.callback().onCompleted(g.description());
		idle(700);
		assertEquals("{\"ok\":true}", got[0]);
		// Already awake and unlocked, so the answer is ok at once.
		assertEquals("{\"ok\":true}", Sim.call(s, "wake", "{}").toString());
		km.setIsDeviceSecure(true);
		km.setKeyguardLocked(true);
		// A secure lock isn't swiped, so wake answers secure and dispatches no new stroke.
		assertEquals("{\"ok\":false,\"secure\":true}", Sim.call(s, "wake", "{}").toString());
		assertEquals(1, Sim.gestures(s).size());
	}

	@Test public void split() throws Exception {
		TruceAccess s = Sim.service();
		AccessibilityWindowInfo app = win(TYPE_APPLICATION, "x.a", 470, 1, true);
		Sim.screen(s, app);
		// start presses the split-screen toggle and waits for a divider window.
		String[] got = start(s, "split", "{}");
		assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), shadowOf(s).getGlobalActionsPerformed());
		idle(1100);
		// Still unanswered after 1100 ms with no divider.
		assertNull(got[0]);
		Sim.screen(s, app, win(TYPE_SPLIT_SCREEN_DIVIDER, "s", 10, 2, false));
		idle(100);
		// The divider is seen within 100 ms of appearing.
		assertEquals("{\"split\":true}", got[0]);
		// already split: answered at once, nothing pressed
		assertTrue(Sim.call(s, "split", "{}").getBoolean("split"));
		assertEquals(1, shadowOf(s).getGlobalActionsPerformed().size());
	}

	static RectF lens(boolean path, float w, float h) {
		RectF b = new RectF(100, 10, 100 + w, 10 + h);
		Path p = new Path();
		p.addOval(b, Path.Direction.CW);
		// An oval in a w×h box at (100,10), where a null path means nothing painted.
		return Island.lens(path ? p : null, b);
	}

	/** Island.lens, on shapes whose fill is under 0.9 whether or not paths are painted. */
	@Test public void lens() {
		// 40x40 unpainted gives a 20x20 square centred at (120,30).
		assertEquals(new RectF(110, 20, 130, 40), lens(false, 40, 40));   // filled: centred half square
		assertEquals(new RectF(100, 10, 186, 110), lens(true, 86, 100));  // near square: kept
		// A width of 84 gives an 84 square at the bottom, so the top is 110−84=26.
		assertEquals(new RectF(100, 26, 184, 110), lens(true, 84, 100));  // else: short side at the bottom
	}

	/** The fill is counted from the painted path: a filled near-square shrinks to the lens. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void lensCountsThePaintedPath() {
		RectF b = new RectF(100, 10, 186, 110);
		Path p = new Path();
		p.addRect(b, Path.Direction.CW);
		// A filled 86x100 rectangle shrinks to a 43x43 square, half its short side, centred at
		// (143,60).
		assertEquals(new RectF(121.5f, 38.5f, 164.5f, 81.5f), Island.lens(p, b));
	}
}
