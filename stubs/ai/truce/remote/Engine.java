// Stand-in (stubs/): the web engine of the page, the tabs and DrawLayer's overlay: loads, history, painting, touches.
package ai.truce.remote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the web engine (a renderer, no JavaScript): WebView as Robolectric has it, but
	each load is printed and finished as an engine does (onPageStarted at once, onPageFinished
	LOAD ms later on the phone's clock) and kept in the view's history for canGoBack/goBack; the
	view takes the size Android's layout gives it, a page paints as white with its url at the
	top, and a touch is printed where it lands in the view. Every script the app runs
	is kept in order (on the page: what the page hears), and a tab's script gets its value from
	the script's `engine JSON` line: the last tab script still waiting, or else the next one. */
@Implements(WebView.class)
public class Engine extends ShadowWebView {
	/** One script run: the view, the script, and who waits for its value. */
	record Ran(WebView view, String js, ValueCallback<String> back) {}
	static final List<Ran> ran = new ArrayList<>();
	static final long LOAD = 100;
	static WebView page;
	private static String kept;
	@RealObject private WebView view;
	private int loads;

	@Implementation protected void evaluateJavascript(String js, ValueCallback<String> back) {
		super.evaluateJavascript(js, back);
		ran.add(new Ran(view, js, back));
		if (kept != null && view != page && back != null) answer(kept);
	}

	@Implementation protected void loadUrl(String url, Map<String, String> headers) { super.loadUrl(url, headers); load(url, "loads "); }

	@Implementation protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
		super.loadDataWithBaseURL(base, data, mime, enc, history);
		load(base, "loads ");
	}

	@Implementation protected void goBack() {
		if (!canGoBack()) return;
		super.goBack();
		load(null, "goes back to ");
	}

	/** Prints the load, keeps a new url in the history and runs the client's callbacks on the main thread. */
	private void load(String url, String how) {
		if (url != null) pushEntryToHistory(url);
		String u = getUrl();
		Phone.say("engine: " + which(view) + " " + how + u);
		int n = ++loads;
		Handler ui = new Handler(Looper.getMainLooper());
		ui.post(() -> { WebViewClient c = getWebViewClient(); if (c != null && n == loads) c.onPageStarted(view, u, null); });
		ui.postDelayed(() -> { WebViewClient c = getWebViewClient(); if (c != null && n == loads && !wasDestroyCalled()) c.onPageFinished(view, u); }, LOAD);
	}

	/** Takes the size its parent gives and keeps the frame it is laid out in, as an engine does. */
	@Implementation protected void onMeasure(int w, int h) { view.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, w), View.getDefaultSize(0, h)); }
	@Implementation protected boolean setFrame(int l, int t, int r, int b) { return view.new PrivateAccess().super_setFrame(l, t, r, b); }

	/** A page paints white with its url at the top (the overlay paints only its marks). */
	@Implementation protected void onDraw(Canvas c) {
		if (getUrl() == null || which(view).equals("overlay")) return;
		float d = view.getResources().getDisplayMetrics().density;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(14 * d);
		c.drawColor(Color.WHITE);
		c.drawText(getUrl(), 8 * d, 20 * d, p);
	}

	@Filter protected void onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);
		Phone.say(String.format("engine: %s gets %s at %.0f,%.0f", which(view), MotionEvent.actionToString(e.getActionMasked()), e.getX(), e.getY()));
	}

	/** Which view: the page (it carries `truce`), DrawLayer's overlay (made by the service) or a tab. */
	static String which(WebView v) {
		return ((Engine) Shadow.extract(v)).getJavascriptInterface("truce") != null ? "page" : v.getContext() instanceof TruceAccess ? "overlay" : "tab";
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
