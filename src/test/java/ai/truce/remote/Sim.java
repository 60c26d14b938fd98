package ai.truce.remote;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the accessibility service as the system connects it, screens of
	other apps built from nodes and windows, and calls run to their answer with
	every dispatched gesture completed as a device would. */
final class Sim {
	private Sim() {}

	static TruceAccess service() {
		TruceAccess s = Robolectric.setupService(TruceAccess.class);
		s.onServiceConnected();
		return s;
	}

	/** A visible node: class, text, bounds; flags: c clickable, l long-clickable, e editable, s scrollable, k checkable. */
	static AccessibilityNodeInfo node(String cls, String text, Rect b, String flags, AccessibilityNodeInfo... kids) {
		AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
		n.setClassName(cls);
		if (text != null) n.setText(text);
		n.setBoundsInScreen(b);
		n.setVisibleToUser(true);
		n.setEnabled(true);
		n.setClickable(flags.contains("c"));
		n.setLongClickable(flags.contains("l"));
		n.setEditable(flags.contains("e"));
		n.setScrollable(flags.contains("s"));
		n.setCheckable(flags.contains("k"));
		for (AccessibilityNodeInfo k : kids) shadowOf(n).addChild(k);
		return n;
	}

	static AccessibilityWindowInfo window(int type, String pkg, Rect b, int layer, boolean active, AccessibilityNodeInfo root) {
		AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
		shadowOf(w).setType(type);
		shadowOf(w).setBoundsInScreen(b);
		shadowOf(w).setLayer(layer);
		shadowOf(w).setActive(active);
		shadowOf(w).setId(layer);
		if (root != null) {
			root.setPackageName(pkg);
			shadowOf(w).setRoot(root);
		}
		return w;
	}

	static AccessibilityWindowInfo app(String pkg, AccessibilityNodeInfo root) {
		return window(AccessibilityWindowInfo.TYPE_APPLICATION, pkg, new Rect(0, 0, 320, 470), 1, true, root);
	}

	static void screen(TruceAccess s, AccessibilityWindowInfo... ws) {
		shadowOf(s).setWindows(new ArrayList<>(Arrays.asList(ws)));
	}

	static List<ShadowAccessibilityService.GestureDispatch> gestures(TruceAccess s) {
		return shadowOf(s).getGesturesDispatched();
	}

	/** Runs one act through TruceAccess.call to its answer, completing gestures on the way. */
	static JSONObject call(TruceAccess s, String action, String json) throws Exception {
		String[] got = { null };
		s.call(action, new JSONObject(json), j -> {
			if (got[0] != null) throw new AssertionError("answered twice: " + got[0] + " then " + j);
			got[0] = j;
		});
		int done = gestures(s).size();
		for (int i = 0; i < 2000 && got[0] == null; i++) {
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			List<ShadowAccessibilityService.GestureDispatch> g = gestures(s);
			while (done < g.size()) g.get(done++).callback().onCompleted(g.get(done - 1).description());
			if (i % 50 == 49) Thread.sleep(5);
		}
		if (got[0] == null) throw new AssertionError(action + " got no answer");
		return new JSONObject(got[0]);
	}
}
