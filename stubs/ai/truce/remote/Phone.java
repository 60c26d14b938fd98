// The start (stubs/), not a test: plays a page script against the real app under Robolectric.
package ai.truce.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.wifi.WifiManager;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.*;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.*;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The start, not a test (surefire's default run leaves it out): brings up MainActivity and
	TruceAccess as Android does and plays a page script against the real bridge, printing all
	the page hears and what the app did on the phone. Stands in for the agent's page (it calls
	`truce`), the system (runs Working, puts MainActivity behind other apps or brings it to the
	front, moves to a `then` screen, turns the screen off and on, locks the phone, ends and connects
	TruceAccess) and the user (note buttons, the island, Back, touches, typing in the app's page,
	unlocking, the notes and accessibility settings, looking at the screen, a shown tab's Done, the
	marks' ✕). mvn -q test -Dtest=Phone -Dpage=stubs/hello.page [-Dout=DIR] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Device.Service.class, Device.Pixels.class, Device.Wake.class, Device.Keys.class, Engine.class, Screens.Node.class })
public class Phone {
	private static final Pattern PICTURE = Pattern.compile("\"([A-Za-z0-9+/\\\\]{300,}=*)\"");
	private Application app;
	private TruceAccess s;
	private ActivityController<MainActivity> main;
	private WebView page;
	private ServiceController<Working> working;
	private int heard, calls, pictures;
	private String waiting;
	private File out;

	static void say(String line) { System.out.println(line); }

	@Test public void run() throws Exception {
		Path script = Paths.get(System.getProperty("page", "stubs/hello.page"));
		if (System.getProperty("out") != null) (out = new File(System.getProperty("out"))).mkdirs();
		app = RuntimeEnvironment.getApplication();
		ShadowChoreographer.setPaused(true);   // frames come on the phone's clock
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup root = (ViewGroup) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
		page = Engine.page = (WebView) root.getChildAt(0);
		s = Robolectric.setupService(TruceAccess.class);
		s.onServiceConnected();
		say("phone: MainActivity shows " + page.getUrl() + "; TruceAccess connected");
		run(Engine.LOAD);   // the first frame lays the app out, and the page loads
		for (String line : Files.readAllLines(script)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			say("> " + line);
			String[] w = line.split("\\s+", 4);
			String rest = line.substring(w[0].length()).trim();
			switch (w[0]) {
				case "screen": front(Screens.show(s, script.resolveSibling(w[1]))); break;
				case "then": {
					Path f = script.resolveSibling(w[1]);
					Screens.then = () -> { say("phone: screen " + w[1] + " comes up"); front(Screens.show(s, f)); return null; };
					break;
				}
				case "call": call(w[1], w[2], w.length > 3 ? w[3] : "{}"); break;
				case "wait": run(Long.parseLong(w[1])); break;
				case "notes": notes(); break;
				case "press": press(w[1], rest.substring(w[1].length()).trim()); break;
				case "island": island(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
				case "back": main.get().onBackPressed(); say("phone: MainActivity " + (main.get().isFinishing() ? "finishing" : "stays")); break;
				case "touch": touch(); break;
				case "link": main.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(w[1]))); front(app.getPackageName()); event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); break;
				case "screen-off": case "screen-on": shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(w[0].equals("screen-on")); say("phone: " + w[0].replace('-', ' ')); break;
				case "lock": case "unlock": lock(w[0].equals("lock"), rest.equals("secure")); break;
				case "notes-off": case "notes-on": shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(w[0].equals("notes-on")); say("user: turns the app's notes " + w[0].substring(6)); break;
				case "access": access(w[1].equals("on")); break;
				case "typing": say("user: types in the app's page"); event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED); break;
				case "look": look(); break;
				case "done": click(find(root, "Done"), "the shown tab's Done"); break;
				case "clear": click(overlay(LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, LayoutParams.FLAG_LAYOUT_IN_SCREEN, LayoutParams.FLAG_NOT_TOUCHABLE), "the marks' ✕"); break;
				case "engine": {
					String js = Engine.answer(rest);
					say(js == null ? "engine: kept for the next script a tab runs" : "engine: answers " + js);
					break;
				}
				default: say("?? not a script line");
			}
			run(ShadowChoreographer.getFrameDelay().toMillis());   // a frame: what the line set off is drawn and runs
		}
	}

	/** MainActivity goes behind another app, or comes back to the front. */
	private void front(String pkg) {
		boolean mine = pkg.equals(app.getPackageName());
		if (mine == MainActivity.inFront) return;
		if (mine) main.restart().resume(); else main.pause().stop();
		say("phone: MainActivity " + (mine ? "in front" : "behind " + pkg));
	}

	/** What the page does: truce.call(to, action, args, id), then waits for its answer. */
	private void call(String to, String action, String json) throws Exception {
		waiting = String.valueOf(++calls);
		((MainActivity.Bridge) shadowOf(page).getJavascriptInterface("truce")).call(to, action, json, waiting);
		for (int i = 0; i < 3000 && waiting != null; i++) run(10);
		if (waiting != null) say("page: no answer within 30 s");
		waiting = null;
	}

	/** Runs the phone's clock ms on, in 10 ms steps, printing what happened. */
	private void run(long ms) throws Exception {
		long end = SystemClock.uptimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(Math.min(10, Math.max(0, end - SystemClock.uptimeMillis())), TimeUnit.MILLISECONDS);
			Thread.sleep(1);   // threads of the app's own get their turn
			report();
		} while (SystemClock.uptimeMillis() < end);
	}

	private void report() throws Exception {
		ShadowActivity.IntentForResult a;
		while ((a = shadowOf(app).getNextStartedActivityForResult()) != null) {
			say("phone: activity started " + a.intent + (a.intent.getData() == null ? "" : " url " + a.intent.getDataString()) + " on display " + (a.options == null ? 0 : a.options.getInt("android.activity.launchDisplayId")));
			// The app's own activity: MainActivity comes to the front, and the system tells TruceAccess.
			if (a.intent.getComponent() != null && a.intent.getComponent().getPackageName().equals(app.getPackageName())) { front(app.getPackageName()); event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); }
		}
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (working == null) working = Robolectric.buildService(Working.class, i).create();
			working.withIntent(i).startCommand(0, 1);
			say("phone: service started " + i.getComponent().getShortClassName());
		}
		if (working != null && shadowOf(working.get()).isStoppedBySelf()) { working.destroy(); working = null; say("phone: Working stopped"); }
		while (heard < Engine.ran.size()) {
			Engine.Ran r = Engine.ran.get(heard++);
			if (r.view() != page) { if (Engine.which(r.view()).equals("overlay")) say("overlay: " + r.js()); continue; }
			String js = pictures(r.js());
			say("page: " + js);
			if (waiting != null && js.startsWith("window.truceAnswer && window.truceAnswer(\"" + waiting + "\"")) waiting = null;
		}
	}

	/** Long base64 is a picture: shortened in print, saved as PNG with -Dout. */
	private String pictures(String js) throws Exception {
		Matcher m = PICTURE.matcher(js);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			byte[] bytes = Base64.decode(m.group(1).replace("\\", ""), Base64.DEFAULT);
			Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			String what = "\"<" + (bm == null ? "base64" : "picture " + bm.getWidth() + "x" + bm.getHeight()) + ", " + bytes.length + " bytes";
			if (out != null && bm != null) {
				File f = new File(out, "shot" + (++pictures) + ".png");
				try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
				what += ", saved as " + f;
			}
			m.appendReplacement(b, Matcher.quoteReplacement(what + ">\""));
		}
		return m.appendTail(b).toString();
	}

	private StatusBarNotification[] posted() { return app.getSystemService(NotificationManager.class).getActiveNotifications(); }

	private static Notification.Action[] actions(Notification n) { return n.actions == null ? new Notification.Action[0] : n.actions; }

	/** A note's key, as its buttons carry it. */
	private static String key(Notification n) {
		for (Notification.Action a : actions(n)) return shadowOf(a.actionIntent).getSavedIntent().getStringExtra("key");
		return "?";
	}

	/** The posted notes, and what the Working service carries and holds. */
	private void notes() {
		for (StatusBarNotification sb : posted()) {
			Notification n = sb.getNotification();
			StringBuilder b = new StringBuilder("note " + sb.getId() + " key " + key(n) + ": \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			for (Notification.Action a : actions(n)) b.append(" [").append(a.title).append(a.getRemoteInputs() != null ? ": reply box]" : "]");
			CharSequence[] h = n.extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY);
			for (int i = 0; h != null && i < h.length; i++) b.append(" replied \"").append(h[i]).append("\"");
			say(b.append((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : "").toString());
		}
		if (working == null) { say("Working: not running"); return; }
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		say("Working: foreground note " + shadowOf(working.get()).getLastForegroundNotificationId() + ", wake lock " + (wl != null && wl.isHeld() ? "held" : "free")
			+ ", wifi locks held " + shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	/** The user presses a note's button, or types TEXT into its reply box and sends it ("" sends an empty reply). */
	private void press(String key, String rest) throws Exception {
		for (StatusBarNotification sb : posted()) {
			if (!key.equals(key(sb.getNotification()))) continue;
			for (Notification.Action a : actions(sb.getNotification())) {
				String label = a.title.toString();
				if (!(rest + " ").startsWith(label + " ")) continue;
				String typed = rest.substring(label.length()).trim();
				boolean reply = !typed.isEmpty();
				if (typed.equals("\"\"")) typed = "";
				Intent fill = new Intent();
				if (a.getRemoteInputs() != null && reply) {
					Bundle in = new Bundle();
					in.putCharSequence(a.getRemoteInputs()[0].getResultKey(), typed);
					RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, in);
				}
				say("user: pressed \"" + label + "\"" + (reply ? " typing \"" + typed + "\"" : ""));
				PrintStream err = System.err;
				System.setErr(new PrintStream(OutputStream.nullOutputStream()));   // Robolectric prints every broadcast
				try { a.actionIntent.send(app, 0, fill); } finally { System.setErr(err); }
				return;
			}
		}
		say("user: no note " + key + " with that button");
	}

	/** The first overlay window TruceAccess added with flag (and not without), or null. */
	private View overlay(int type, int flag, int without) {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			LayoutParams p = (LayoutParams) v.getLayoutParams();
			if ((type == 0 || p.type == type) && (p.flags & flag) == flag && (p.flags & without) == 0) return v;
		}
		return null;
	}

	/** The user taps the island's touch window at screen x, y: only inside it, and while it shows. */
	private void island(float x, float y) {
		View v = overlay(LayoutParams.TYPE_APPLICATION_OVERLAY, 0, LayoutParams.FLAG_NOT_TOUCHABLE);
		if (v == null) { say("user: no island on screen"); return; }
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		if (v.getVisibility() != View.VISIBLE || !new RectF(p.x, p.y, p.x + p.width, p.y + p.height).contains(x, y)) { say("user: taps " + x + "," + y + ": no island there"); return; }
		say("user: taps " + x + "," + y + " (the island takes touches at " + p.x + "," + p.y + " size " + p.width + "x" + p.height + ")");
		long t = SystemClock.uptimeMillis();
		for (int e : new int[]{ MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), e, x - p.x, y - p.y, 0));
	}

	/** A text view with that text under v, or null. */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** The user presses a button. */
	private void click(View v, String what) {
		say(v == null ? "user: no " + what + " button" : "user: presses " + what);
		if (v != null) v.performClick();
	}

	/** The user touches the screen: TruceAccess's watcher hears it as a touch outside it. */
	private void touch() {
		View v = overlay(0, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 0);
		say(v == null ? "user: no touch watcher" : "user: touches the screen");
		long t = SystemClock.uptimeMillis();
		if (v != null) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
	}

	/** The phone locks (secure: with a PIN or the like) or is unlocked. */
	private void lock(boolean on, boolean secure) {
		ShadowKeyguardManager k = shadowOf(app.getSystemService(KeyguardManager.class));
		k.setKeyguardLocked(on);
		if (on) { k.setIsDeviceSecure(secure); k.setIsKeyguardSecure(secure); }
		say(on ? "phone: locked" + (secure ? " (secure)" : "") : "user: unlocks the phone");
	}

	/** The system tells TruceAccess of an event from the app's own window. */
	private void event(int type) {
		AccessibilityEvent e = AccessibilityEvent.obtain(type);
		e.setPackageName(app.getPackageName());
		if (TruceAccess.me != null) s.onAccessibilityEvent(e);
	}

	/** The user turns TruceAccess off in Settings (the system unbinds and ends it) or on (it connects a new one). */
	private void access(boolean on) {
		say("user: turns TruceAccess " + (on ? "on" : "off") + " in Settings");
		if (on == (TruceAccess.me != null)) return;
		if (!on) { s.onUnbind(new Intent()); s.onDestroy(); return; }
		s = Robolectric.setupService(TruceAccess.class);
		Screens.give(s);
		s.onServiceConnected();
		say("phone: TruceAccess connected");
	}

	private static int spec(int size, int screen) { return View.MeasureSpec.makeMeasureSpec(size >= 0 ? size : screen, size == LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY); }

	/** What the user sees: the screen with the app's own overlay windows where they sit; a PNG with -Dout. */
	private void look() throws Exception {
		Bitmap b = Device.draw(0, 0);
		Canvas c = new Canvas(b);
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			LayoutParams p = (LayoutParams) v.getLayoutParams();
			if (v.getVisibility() != View.VISIBLE || p.type != LayoutParams.TYPE_APPLICATION_OVERLAY && p.type != LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) continue;
			v.measure(spec(p.width, b.getWidth()), spec(p.height, b.getHeight()));
			Rect r = new Rect();
			Gravity.apply(p.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), p.x, p.y, r, View.LAYOUT_DIRECTION_LTR);
			v.layout(0, 0, r.width(), r.height());
			c.save();
			c.translate(r.left, r.top);
			v.draw(c);
			c.restore();
			n++;
		}
		String what = "user: looks at the screen with " + n + " overlay windows";
		if (out == null) { say(what + " (save it with -Dout)"); return; }
		File f = new File(out, "look" + (++pictures) + ".png");
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		say(what + ", saved as " + f);
	}
}
