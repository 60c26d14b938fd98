// Stand-in (stubs/): the device the app runs on: screen captures, gestures, global actions, keys, wake locks.
package ai.truce.remote;

import android.accessibilityservice.*;
import android.accessibilityservice.AccessibilityService.*;
import android.app.KeyguardManager;
import android.app.Instrumentation;
import android.graphics.*;
import android.hardware.HardwareBuffer;
import android.os.*;
import android.view.KeyEvent;
import android.view.accessibility.*;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-in for the device's side of the accessibility service: screen captures (which
	Robolectric lacks) drawn from the described screen, handed over as a HardwareBuffer that
	Bitmap.wrapHardwareBuffer turns back into the picture; gestures printed and completed once
	their strokes have run (with their display; an upward swipe takes an insecure lock screen
	away); global actions and injected keys printed; the input focus among the described nodes
	of every display; a wake lock that causes wake-up turns the screen on. */
final class Device {
	private static final String[] GLOBAL = { "", "back", "home", "recents", "notifications", "quick settings", "power dialog", "split screen", "lock screen", "screenshot" };
	private static final Map<HardwareBuffer, Bitmap> held = new HashMap<>();
	private Device() {}

	/** The picture of one window (id > 0) or of every window on a display, in screen pixels. */
	static Bitmap draw(int windowId, int display) {
		android.util.DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Rect area = new Rect(0, 0, m.widthPixels, m.heightPixels);
		for (AccessibilityWindowInfo w : Screens.now) if (w.getId() == windowId) w.getBoundsInScreen(area);
		Bitmap b = Bitmap.createBitmap(Math.max(1, area.width()), Math.max(1, area.height()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(40, 40, 40));
		c.translate(-area.left, -area.top);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (AccessibilityWindowInfo w : Screens.now) {
			if (windowId > 0 ? w.getId() != windowId : w.getDisplayId() != display) continue;
			Rect r = new Rect(); w.getBoundsInScreen(r);
			p.setColor(w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION ? Color.WHITE : Color.rgb(225, 228, 235));
			c.drawRect(r, p);
			if (w.getRoot() != null) node(c, p, w.getRoot());
		}
		return b;
	}

	/** A field as a pale box, a button as a blue one, and the node's text, hint or description. */
	private static void node(Canvas c, Paint p, AccessibilityNodeInfo n) {
		if (!n.isVisibleToUser()) return;
		Rect r = new Rect(); n.getBoundsInScreen(r);
		boolean typed = n.getText() != null && n.getText().length() > 0, field = n.isEditable(), button = !field && n.isClickable();
		CharSequence t = typed ? n.getText() : n.getHintText() != null ? n.getHintText() : n.getContentDescription();
		if (n.isCheckable()) t = (n.isChecked() ? "[x] " : "[ ] ") + t;
		if (field || button) {
			p.setColor(button ? Color.rgb(61, 123, 255) : Color.rgb(244, 244, 240));
			c.drawRect(r, p);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.GRAY);
			c.drawRect(r, p);
			p.setStyle(Paint.Style.FILL);
		}
		if (t != null && t.length() > 0) {
			p.setTextSize(Math.min(16, Math.max(8, r.height() * 0.45f)));
			p.setColor(button ? Color.WHITE : typed ? Color.BLACK : Color.GRAY);
			c.save();
			c.clipRect(r);
			c.drawText(t.toString(), r.left + 6, r.exactCenterY() - (p.descent() + p.ascent()) / 2, p);
			c.restore();
		}
		for (int i = 0; i < n.getChildCount(); i++) node(c, p, n.getChild(i));
	}

	private static void hand(Bitmap b, Executor ex, TakeScreenshotCallback cb) {
		HardwareBuffer hb = HardwareBuffer.create(b.getWidth(), b.getHeight(), HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
		held.put(hb, b);
		ScreenshotResult r = ReflectionHelpers.callConstructor(ScreenshotResult.class, ClassParameter.from(HardwareBuffer.class, hb),
			ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)), ClassParameter.from(long.class, SystemClock.elapsedRealtimeNanos()));
		ex.execute(() -> cb.onSuccess(r));
	}

	private static String strokes(GestureDescription g) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < g.getStrokeCount(); i++) {
			GestureDescription.StrokeDescription st = g.getStroke(i);
			float[] p = st.getPath().approximate(1f);
			b.append(String.format("%s(%.0f,%.0f) to (%.0f,%.0f) at %d ms for %d ms%s", i > 0 ? "; " : "", p[1], p[2], p[p.length - 2], p[p.length - 1],
				st.getStartTime(), st.getDuration(), st.willContinue() ? ", held" : ""));
		}
		return b.toString();
	}

	@Implements(AccessibilityService.class)
	public static class Service extends ShadowAccessibilityService {
		@Implementation protected void takeScreenshot(int display, Executor ex, TakeScreenshotCallback cb) { hand(draw(0, display), ex, cb); }
		@Implementation protected void takeScreenshotOfWindow(int window, Executor ex, TakeScreenshotCallback cb) { hand(draw(window, 0), ex, cb); }

		@Implementation protected boolean dispatchGesture(GestureDescription g, GestureResultCallback cb, Handler h) {
			Phone.say("phone: gesture " + strokes(g) + " on display " + g.getDisplayId());
			Screens.acted();
			long ms = 0;
			for (int i = 0; i < g.getStrokeCount(); i++) ms = Math.max(ms, g.getStroke(i).getStartTime() + g.getStroke(i).getDuration());
			new Handler(Looper.getMainLooper()).postDelayed(() -> swiped(g), ms);
			if (cb != null) (h != null ? h : new Handler(Looper.getMainLooper())).postDelayed(() -> cb.onCompleted(g), ms);
			return true;
		}

		@Implementation protected boolean performGlobalAction(int a) {
			Phone.say("phone: global action " + (a < GLOBAL.length ? GLOBAL[a] : a));
			Screens.acted();
			return super.performGlobalAction(a);
		}

		@Implementation protected AccessibilityNodeInfo findFocus(int focus) {
			for (AccessibilityWindowInfo w : Screens.now) {
				AccessibilityNodeInfo f = w.getRoot() != null ? focused(w.getRoot()) : null;
				if (f != null) return f;
			}
			return null;
		}

		static AccessibilityNodeInfo focused(AccessibilityNodeInfo n) {
			if (n.isFocused()) return AccessibilityNodeInfo.obtain(n);
			for (int i = 0; i < n.getChildCount(); i++) { AccessibilityNodeInfo f = focused(n.getChild(i)); if (f != null) return f; }
			return null;
		}
	}

	/** An upward swipe over an insecure lock screen that is on takes the lock screen away. */
	private static void swiped(GestureDescription g) {
		KeyguardManager k = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
		float[] p = g.getStroke(0).getPath().approximate(1f);
		if (!k.isKeyguardLocked() || k.isDeviceSecure() || !RuntimeEnvironment.getApplication().getSystemService(PowerManager.class).isInteractive() || p[p.length - 1] >= p[2]) return;
		((ShadowKeyguardManager) Shadow.extract(k)).setKeyguardLocked(false);
		Phone.say("phone: lock screen swiped away");
	}

	/** A wake lock as Robolectric has it, except that one acquired with ACQUIRE_CAUSES_WAKEUP turns the screen on. */
	@Implements(PowerManager.WakeLock.class)
	public static class Wake extends ShadowPowerManager.ShadowWakeLock {
		@RealObject private PowerManager.WakeLock lock;
		@Implementation protected void acquire() { super.acquire(); wake(); }
		@Implementation protected synchronized void acquire(long ms) { super.acquire(ms); wake(); }

		private void wake() {
			PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
			if ((ReflectionHelpers.<Integer>getField(lock, "mFlags") & PowerManager.ACQUIRE_CAUSES_WAKEUP) == 0 || pm.isInteractive()) return;
			((ShadowPowerManager) Shadow.extract(pm)).setIsInteractive(true);
			Phone.say("phone: screen on (wake lock " + getTag() + ")");
		}
	}

	/** Instrumentation as Robolectric has it, except that keys sent (to the hidden display) are printed. */
	@Implements(Instrumentation.class)
	public static class Keys extends ShadowInstrumentation {
		@Implementation protected void sendKeySync(KeyEvent e) {
			Phone.say("phone: key code " + e.getKeyCode() + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
		}
	}

	/** Bitmap as in native graphics, except that a wrapped HardwareBuffer gives back the picture it carries. */
	@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
	public static class Pixels extends ShadowNativeBitmap {
		@Implementation protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer hb, long colorSpace) {
			Bitmap b = held.remove(hb);
			return b == null ? null : b.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
