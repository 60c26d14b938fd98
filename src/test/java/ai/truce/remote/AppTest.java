/*
 * Drives MainActivity under Robolectric: it checks the app's resources, which URL the page loads,
 * how inFront follows resume and pause, that the truce bridge answers every target and every
 * failure it tries once, that notes queue until the page has loaded, the order in which Back is
 * used up, and that AliveWebView hands VISIBLE upward while alive. Page builds the activity, and
 * its call and heard results are compared against the scripts MainActivity sends to the page.
 */
package ai.truce.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test public void resourcesAreTheAppsOwn() throws Exception {
		Application c = RuntimeEnvironment.getApplication();
		assertEquals("TruceAI", c.getString(R.string.app_name));
		assertNotNull(c.getDrawable(R.drawable.ic_note));
		// getName is null on parser events that are not tags, such as the document start, so the
		// parser steps forward until it stands on the accessibility-service element.
		XmlResourceParser x = c.getResources().getXml(R.xml.truce_access);
		while (x.getName() == null || !x.getName().equals("accessibility-service")) x.next();
		// The attribute is looked up in the Android namespace, so this fails if the service config
		// stops allowing gestures.
		assertEquals("true", x.getAttributeValue("http://schemas.android.com/apk/res/android", "canPerformGestures"));
	}

	@Test public void startsOnThePageAndFollowsTheFront() {
		Page p = new Page();
		// With no data in the launching intent, onCreate falls back to the launch_url string,
		// which this test expects to be this address.
		assertEquals("http://localhost:8080/", shadowOf(p.web).getLastLoadedUrl());
		assertTrue(MainActivity.inFront);
		// onPause clears the static flag that onResume set.
		p.app.pause();
		assertFalse(MainActivity.inFront);
		// Opened with a link, the app shows that link.
		Page b = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/chat/3")));
		assertEquals("https://localhost/chat/3", shadowOf(b.web).getLastLoadedUrl());
		// A link opened while the app runs reaches the running activity (singleTask).
		p.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/chat/4")));
		assertEquals("https://localhost/chat/4", shadowOf(p.web).getLastLoadedUrl());
	}

	@Test public void bridgeAnswersEachCallOnce() throws Exception {
		Page p = new Page();
		TruceAccess.me = null;
		String off = p.call("screen", "read", "{}");
		// With TruceAccess.me null the screen target answers an error at once; the first call from
		// this page carries id "1", quoted by JSONObject.quote.
		assertTrue(off, off.startsWith("window.truceAnswer && window.truceAnswer(\"1\", {\"error\"") && off.contains("Accessibility"));
		Sim.screen(Sim.service(), Sim.app("com.example.notes", Sim.node("android.widget.Button", "OK", new android.graphics.Rect(0, 0, 100, 50), "c")));
		assertTrue(p.call("screen", "read", "{}").contains("\"text\":\"OK\""));
		assertTrue(p.call("tab", "open", "{\"tab\":1,\"url\":\"https://example.com/\"}").contains("example.com"));
		// Notes actions run in a post to the main looper and answer {"ok":true} afterwards; the
		// trailing parenthesis closes the truceAnswer call wrapped around the JSON.
		assertTrue(p.call("notes", "working", "{\"list\":[]}").endsWith("{\"ok\":true})"));
		assertTrue(p.call("notes", "cancel", "{\"key\":\"k\"}").endsWith("{\"ok\":true})"));
		// An unknown notes action answers its error and returns inside the posted block, so no ok
		// follows it.
		assertTrue(p.call("notes", "shout", "{}").contains("error"));
		assertTrue(p.call("moon", "read", "{}").contains("Unknown target"));
		// Malformed args fail to parse before the target switch, so even a valid target answers a
		// Bad arguments error.
		assertTrue(p.call("screen", "read", "{oops").contains("error"));
	}

	@Test public void notesWaitForThePage() throws Exception {
		Page p = new Page();
		MainActivity.fromNote(new JSONObject().put("kind", "stop").put("key", "a1"));
		// Before onPageFinished the activity's loaded flag is false, so fromNote only adds the
		// note to the static waiting list.
		assertNotEquals("window.truceNote && window.truceNote({\"kind\":\"stop\",\"key\":\"a1\"})", p.heard());
		p.loaded();
		// onPageFinished copies and clears the waiting list under its lock, then sends each note
		// as a truceNote script.
		assertEquals("window.truceNote && window.truceNote({\"kind\":\"stop\",\"key\":\"a1\"})", p.heard());
		MainActivity.fromNote(new JSONObject().put("kind", "reply"));
		// Once the page has loaded, fromNote sends to the page directly without queueing.
		assertEquals("window.truceNote && window.truceNote({\"kind\":\"reply\"})", p.heard());
	}

	@Test public void backPutsTheTabAwayThenStepsBackThenLeaves() {
		Page p = new Page();
		p.call("tab", "open", "{\"tab\":2,\"url\":\"https://example.com/\"}");
		p.call("tab", "show", "{\"tab\":2,\"text\":\"Shop\"}");
		WebView tab = (WebView) ((android.view.ViewGroup) p.web.getParent()).getChildAt(1);
		shadowOf(tab).setCanGoBack(true);
		// onBackPressed asks tabs.back() first, so a shown tab that can go back uses up Back with
		// goBack.
		p.act.onBackPressed();
		assertEquals(1, shadowOf(tab).getGoBackInvocations());
		shadowOf(tab).setCanGoBack(false);
		p.act.onBackPressed();
		// With no history, the tab is put away and the page hears truceTabBack with the tab
		// number, while the activity keeps running.
		assertEquals("window.truceTabBack && window.truceTabBack(2)", p.heard());
		assertFalse(p.act.isFinishing());
		shadowOf(p.web).setCanGoBack(true);
		p.act.onBackPressed();
		assertEquals(1, shadowOf(p.web).getGoBackInvocations());
		shadowOf(p.web).setCanGoBack(false);
		p.act.onBackPressed();
		// Only when no tab takes Back and the page has no history does Back reach super and finish
		// the activity.
		assertTrue(p.act.isFinishing());
	}

	/** Records what AliveWebView hands on to WebView. */
	@Implements(WebView.class)
	public static class Seen extends ShadowWebView {
		/**
		 * Starts at -1 so that no call can be told apart from any visibility constant; it is
		 * static so the test can read what the shadow saw.
		 */
		static int last = -1;
		@Implementation protected void onWindowVisibilityChanged(int v) { last = v; }
	}

	@Config(shadows = Seen.class)
	@Test public void aliveViewStaysVisibleBehindOtherApps() {
		Page p = new Page();
		p.call("tab", "open", "{\"tab\":1,\"url\":\"https://example.com/\"}");
		android.view.ViewGroup root = (android.view.ViewGroup) p.web.getParent();
		AliveWebView tab = (AliveWebView) root.getChildAt(0);
		tab.dispatchWindowVisibilityChanged(View.GONE);
		// While alive, onWindowVisibilityChanged replaces GONE with VISIBLE before super sees it.
		assertEquals(View.VISIBLE, Seen.last);
		tab.setAlive(false);
		tab.dispatchWindowVisibilityChanged(View.GONE);
		// After setAlive(false), the real visibility passes through unchanged.
		assertEquals(View.GONE, Seen.last);
		assertTrue(p.web instanceof AliveWebView);
	}
}
