package ai.truce.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Test public void tabsWorkThroughTheBridge() {
		Page p = new Page();
		ViewGroup root = (ViewGroup) p.web.getParent();
		assertTrue(p.call("tab", "open", "{\"tab\":4,\"url\":\"https://example.com/a\"}").contains("\"tab\":4"));
		WebView tab = (WebView) root.getChildAt(0);
		assertTrue(tab instanceof AliveWebView);
		assertTrue(p.call("tab", "go", "{\"tab\":4,\"url\":\"https://example.com/b\"}").contains("example.com\\/b"));
		// No history: back answers at once that it didn't go.
		assertTrue(p.call("tab", "back", "{\"tab\":4}").contains("\"went\":false"));
		// A load that is still running is reported as loading when settle runs out.
		shadowOf(tab).getWebViewClient().onPageStarted(tab, "https://example.com/b", null);
		assertTrue(p.call("tab", "settle", "{\"tab\":4,\"ms\":500}").contains("\"loading\":true"));
		shadowOf(tab).getWebViewClient().onPageFinished(tab, "https://example.com/b");
		assertTrue(p.call("tab", "info", "{\"tab\":4}").contains("\"loading\":false"));
		assertTrue(p.call("tab", "tap", "{\"tab\":4,\"x\":10,\"y\":10}").contains("\"tab\":4"));
		assertTrue(p.call("tab", "shot", "{\"tab\":4}").contains("\"png\""));

		// js answers with the engine's value, or an error after 8 s.
		p.truce.call("tab", "js", "{\"tab\":4,\"code\":\"1+1\"}", "js1");
		ShadowLooper.idleMainLooper();
		shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		assertEquals("window.truceAnswer && window.truceAnswer(\"js1\", {\"value\":2})", p.heard());
		assertTrue(p.call("tab", "js", "{\"tab\":4,\"code\":\"x\"}").contains("within 8 s"));

		// show brings the tab up with the Done bar; Done puts it away and tells the page.
		p.call("tab", "show", "{\"tab\":4,\"text\":\"Checking out\"}");
		LinearLayout bar = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
		assertEquals("Checking out", ((TextView) bar.getChildAt(0)).getText().toString());
		assertSame(tab, root.getChildAt(root.getChildCount() - 2));
		bar.getChildAt(1).performClick();
		assertEquals("window.truceTabBack && window.truceTabBack(4)", p.heard());
		assertSame(tab, root.getChildAt(0));
		assertNull(bar.getParent());

		assertTrue(p.call("tab", "wave", "{\"tab\":4}").contains("Unknown tab action wave"));
		assertTrue(p.call("tab", "close", "{\"tab\":4}").contains("\"ok\":true"));
		assertTrue(shadowOf(tab).wasDestroyCalled());
		assertTrue(p.call("tab", "info", "{\"tab\":4}").contains("No tab 4"));
	}

	@Test public void aTabClosedWhileSettlingAnswersAnError() {
		Page p = new Page();
		p.call("tab", "open", "{\"tab\":1,\"url\":\"https://example.com/\"}");
		p.truce.call("tab", "settle", "{\"tab\":1}", "s");
		p.call("tab", "close", "{\"tab\":1}");
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(p.heard(), p.heard().contains("\"s\", {\"error\":\"The tab was closed.\"}"));
	}
}
