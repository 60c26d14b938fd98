// Stand-in (stubs/): the phone's other apps, read from JSON screens.
package ai.truce.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-in for the phone's other apps: a screen from JSON (windows with node trees, installed
	apps with labels and launchers, the home app) put before TruceAccess as the system does,
	nodes sealed as Android seals them, each carrying its window's id. Node actions are printed and
	answered as the app would: done when the node takes them; a field keeps the text set into it.
	A node read earlier refreshes to its counterpart on the screen now. A `then` screen comes up
	the next time the app acts on the phone. */
final class Screens {
	static final List<String> TYPES = Arrays.asList("", "application", "input_method", "system", "accessibility_overlay", "split_screen_divider");
	/** The windows on screen, bottom up (Device draws them). */
	static final List<AccessibilityWindowInfo> now = new ArrayList<>();
	/** The screen the phone moves to the next time the app acts on it (a `then` line), or null. */
	static Callable<?> then;
	private Screens() {}

	/** Shows the screen in file; answers the package of its active window. */
	static String show(TruceAccess s, Path file) throws Exception {
		JSONObject j = new JSONObject(Files.readString(file));
		JSONArray ws = j.optJSONArray("windows"), apps = j.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) install(shadowOf(s.getPackageManager()), apps.getJSONObject(i));
		now.clear();
		String front = "";
		for (int i = 0; ws != null && i < ws.length(); i++) {
			JSONObject o = ws.getJSONObject(i);
			AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
			shadowOf(w).setId(o.optInt("id", i + 1));
			shadowOf(w).setType(Math.max(1, TYPES.indexOf(o.optString("type", "application"))));
			shadowOf(w).setBoundsInScreen(rect(o.optJSONArray("bounds")));
			shadowOf(w).setLayer(o.optInt("layer", i));
			shadowOf(w).setActive(o.optBoolean("active"));
			shadowOf(w).setFocused(o.optBoolean("focused"));
			shadowOf(w).setDisplayId(o.optInt("display"));
			if (o.has("root")) shadowOf(w).setRoot(seal(node(o.getJSONObject("root"), o.optString("package"), w.getId())));
			if (o.optBoolean("active") && w.getDisplayId() == 0) front = o.optString("package");
			now.add(w);
		}
		give(s);
		now.sort((a, b) -> a.getLayer() - b.getLayer());
		// The system tells the service that the windows changed and which app came up.
		for (int t : new int[]{ AccessibilityEvent.TYPE_WINDOWS_CHANGED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED }) {
			AccessibilityEvent e = AccessibilityEvent.obtain(t);
			e.setPackageName(front);
			s.onAccessibilityEvent(e);
		}
		return front;
	}

	/** Hands the windows on screen to the service, display by display, as the system does. */
	static void give(TruceAccess s) {
		List<List<AccessibilityWindowInfo>> displays = new ArrayList<>(List.of(new ArrayList<>()));
		for (AccessibilityWindowInfo w : now) {
			while (displays.size() <= w.getDisplayId()) displays.add(new ArrayList<>());
			displays.get(w.getDisplayId()).add(w);
		}
		for (int d = 0; d < displays.size(); d++) shadowOf(s).setWindowsOnDisplay(d, displays.get(d));
	}

	/** A node of window win and its kids; flags: c clickable, l long-clickable, e editable,
		s scrollable, k checkable, x checked, f focused, p password, d disabled, h not visible,
		t selected. */
	static AccessibilityNodeInfo node(JSONObject o, String pkg, int win) throws Exception {
		AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
		String f = o.optString("flags");
		ReflectionHelpers.setField(n, "mWindowId", win);
		n.setPackageName(pkg);
		n.setClassName(o.optString("class", "android.view.View"));
		if (o.has("text")) n.setText(o.getString("text"));
		if (o.has("hint")) n.setHintText(o.getString("hint"));
		if (o.has("desc")) n.setContentDescription(o.getString("desc"));
		if (o.has("id")) n.setViewIdResourceName(o.getString("id"));
		n.setBoundsInScreen(rect(o.optJSONArray("bounds")));
		n.setVisibleToUser(!f.contains("h"));
		n.setEnabled(!f.contains("d"));
		n.setClickable(f.contains("c"));
		n.setLongClickable(f.contains("l"));
		n.setEditable(f.contains("e"));
		n.setScrollable(f.contains("s"));
		n.setCheckable(f.contains("k"));
		n.setChecked(f.contains("x"));
		n.setFocusable(f.contains("f") || f.contains("e"));
		n.setFocused(f.contains("f"));
		n.setPassword(f.contains("p"));
		n.setSelected(f.contains("t"));
		shadowOf(n).setOnPerformActionListener((a, args) -> {
			Phone.say("phone: " + ReflectionHelpers.callStaticMethod(AccessibilityNodeInfo.class, "getActionSymbolicName", ClassParameter.from(int.class, a))
				+ " on " + name(n) + (args == null ? "" : " " + args));
			acted();
			boolean ok = a == AccessibilityNodeInfo.ACTION_CLICK ? n.isClickable()
				: a == AccessibilityNodeInfo.ACTION_LONG_CLICK ? n.isLongClickable()
				: a == AccessibilityNodeInfo.ACTION_SET_TEXT ? n.isEditable()
				: a == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD || a == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ? n.isScrollable() : true;
			if (ok && a == AccessibilityNodeInfo.ACTION_SET_TEXT) n.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
			return ok;
		});
		JSONArray kids = o.optJSONArray("kids");
		for (int i = 0; kids != null && i < kids.length(); i++) shadowOf(n).addChild(node(kids.getJSONObject(i), pkg, win));
		return n;
	}

	private static AccessibilityNodeInfo seal(AccessibilityNodeInfo n) {
		for (int i = 0; i < n.getChildCount(); i++) seal(n.getChild(i));
		n.setSealed(true);
		return n;
	}

	static String name(AccessibilityNodeInfo n) {
		String c = String.valueOf(n.getClassName());
		CharSequence t = n.getText() != null ? n.getText() : n.getContentDescription();
		return c.substring(c.lastIndexOf('.') + 1) + (t == null ? "" : " \"" + t + "\"") + (n.getViewIdResourceName() == null ? "" : " " + n.getViewIdResourceName());
	}

	/** An installed app {package, label, launcher (default true), home}: a main activity that
		the launcher lists, and with home the default home app. */
	static void install(ShadowPackageManager pm, JSONObject a) {
		PackageInfo p = new PackageInfo();
		p.packageName = a.optString("package");
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.nonLocalizedLabel = a.optString("label", p.packageName);
		pm.installPackage(p);
		ComponentName main = new ComponentName(p.packageName, p.packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		if (a.optBoolean("launcher", true)) f.addCategory(Intent.CATEGORY_LAUNCHER);
		if (a.optBoolean("home")) { f.addCategory(Intent.CATEGORY_HOME); f.addCategory(Intent.CATEGORY_DEFAULT); }
		pm.addIntentFilterForActivity(main, f);
	}

	/** The app acts on the phone: the screen of a `then` line comes up, just after the act. */
	static void acted() {
		Callable<?> c = then;
		then = null;
		if (c != null) new Handler(Looper.getMainLooper()).post(() -> { try { c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
	}

	/** AccessibilityNodeInfo as Robolectric has it, except that a node read earlier refreshes to its
		counterpart on the screen now (the same window id and path of child places), and finds the
		input focus and nodes by view id or text among its kids. */
	@Implements(AccessibilityNodeInfo.class)
	public static class Node extends ShadowAccessibilityNodeInfo {
		@RealObject private AccessibilityNodeInfo real;

		@Implementation protected boolean refresh() {
			List<Integer> path = new ArrayList<>();
			for (AccessibilityNodeInfo c = real, p = real.getParent(); p != null; c = p, p = p.getParent()) {
				int i = 0;
				while (i < p.getChildCount() && !p.getChild(i).equals(c)) i++;
				path.add(0, i);
			}
			AccessibilityNodeInfo m = null;
			for (AccessibilityWindowInfo w : now) if (w.getId() == real.getWindowId()) m = w.getRoot();
			for (int i = 0; m != null && i < path.size(); i++) m = path.get(i) < m.getChildCount() ? m.getChild(path.get(i)) : null;
			if (m == null) return false;
			ReflectionHelpers.callInstanceMethod(real, "init", ClassParameter.from(AccessibilityNodeInfo.class, m));
			setText(m.getText());
			return true;
		}

		@Implementation protected AccessibilityNodeInfo findFocus(int focus) { return Device.Service.focused(real); }
		@Implementation protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) { return find(real, id, true, new ArrayList<>()); }
		@Implementation protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String t) { return find(real, t.toLowerCase(), false, new ArrayList<>()); }

		/** The node and its kids that have view id key, or whose text or description holds key. */
		private static List<AccessibilityNodeInfo> find(AccessibilityNodeInfo n, String key, boolean id, List<AccessibilityNodeInfo> out) {
			if (id ? key.equals(n.getViewIdResourceName()) : (Objects.toString(n.getText(), "") + "\n" + Objects.toString(n.getContentDescription(), "")).toLowerCase().contains(key))
				out.add(AccessibilityNodeInfo.obtain(n));
			for (int i = 0; i < n.getChildCount(); i++) find(n.getChild(i), key, id, out);
			return out;
		}
	}

	static Rect rect(JSONArray b) { return b == null ? new Rect() : new Rect(b.optInt(0), b.optInt(1), b.optInt(2), b.optInt(3)); }
}
