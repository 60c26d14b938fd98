package ai.truce.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the app started as the launcher starts it, and the page's side
	of the bridge: calls as the page's script makes them, and what the page heard last. */
final class Page {
	final ActivityController<MainActivity> app;
	final MainActivity act;
	final WebView web;
	private int calls;
	final MainActivity.Bridge truce;

	Page() { this(null); }

	/** The app as the launcher starts it, or as a link opens it. */
	Page(Intent link) {
		app = Robolectric.buildActivity(MainActivity.class, link).setup();
		act = app.get();
		web = find(act.getWindow().getDecorView());
		truce = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("truce");
	}

	private static WebView find(View v) {
		if (v instanceof WebView && shadowOf((WebView) v).getJavascriptInterface("truce") != null) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	/** Lets the page finish loading, as the web engine reports it. */
	void loaded() { shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl()); ShadowLooper.idleMainLooper(); }

	/** The last script the app ran on the page. */
	String heard() { ShadowLooper.idleMainLooper(); return shadowOf(web).getLastEvaluatedJavascript(); }

	/** One bridge call, run on the phone's clock (at most 30 s) until the page hears its answer. */
	String call(String to, String action, String args) {
		String id = String.valueOf(++calls);
		truce.call(to, action, args, id);
		for (int i = 0; i < 3000; i++) {
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			String h = shadowOf(web).getLastEvaluatedJavascript();
			if (h != null && h.startsWith("window.truceAnswer && window.truceAnswer(\"" + id + "\", ")) return h;
		}
		throw new AssertionError(to + "/" + action + " got no answer");
	}
}
