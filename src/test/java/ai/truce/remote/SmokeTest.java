package ai.truce.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test public void starts() throws Exception {
		TruceAccess s = Sim.service();
		AccessibilityNodeInfo ok = Sim.node("android.widget.Button", "OK", new Rect(10, 10, 110, 60), "c");
		AccessibilityNodeInfo field = Sim.node("android.widget.EditText", "hi", new Rect(10, 100, 300, 150), "ce");
		AccessibilityNodeInfo root = Sim.node("android.widget.FrameLayout", null, new Rect(0, 0, 320, 470), "", ok, field);
		Sim.screen(s, Sim.app("com.example.notes", root));
		System.out.println(Sim.call(s, "read", "{}"));
		System.out.println(Sim.call(s, "click", "{\"id\":1}"));
		System.out.println(Sim.call(s, "click", "{\"x\":900,\"y\":900}"));
		System.out.println(Sim.call(s, "type", "{\"id\":2,\"text\":\" there\"}"));
		AccessibilityNodeInfo n = s.nodeAt(2);
		System.out.println(shadowOf(n).getPerformedActionsWithArgs());
		System.out.println(Sim.call(s, "idle", "{}"));
		System.out.println(Sim.call(s, "settle", "{}"));
	}
}
