// Stand-in (stubs/): the web engine of the page and the tabs.
package ai.truce.remote;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the web engine: WebView as Robolectric has it, but every script the app runs
	is kept in order (on the page: what the page hears), and a tab's script gets its value from
	the script's `engine JSON` line: the last tab script still waiting, or else the next one. */
@Implements(WebView.class)
public class Engine extends ShadowWebView {
	/** One script run: the view, the script, and who waits for its value. */
	record Ran(WebView view, String js, ValueCallback<String> back) {}
	static final List<Ran> ran = new ArrayList<>();
	static WebView page;
	private static String kept;
	@RealObject private WebView view;

	@Implementation protected void evaluateJavascript(String js, ValueCallback<String> back) {
		super.evaluateJavascript(js, back);
		ran.add(new Ran(view, js, back));
		if (kept != null && view != page && back != null) answer(kept);
	}

	/** Gives a tab's waiting script its value, as the engine does: later, on the main thread. */
	static String answer(String value) {
		for (int i = ran.size() - 1; i >= 0; i--) {
			Ran r = ran.get(i);
			if (r.view != page && r.back != null) {
				ran.set(i, new Ran(r.view, r.js, null));
				kept = null;
				new Handler(Looper.getMainLooper()).post(() -> r.back.onReceiveValue(value));
				return r.js;
			}
		}
		kept = value;
		return null;
	}
}
