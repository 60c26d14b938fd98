/*
 * Keeps numbered WebView tabs stacked beneath the app's own view and runs page-issued commands on
 * them. call posts each command to the main looper, run dispatches it by action, and most actions
 * answer through settle, which polls the loading map that each tab's WebViewClient keeps up to
 * date. The tabs and loading maps, shownTab and the bar are shared by run, show, hideShown, back
 * and the renderer-crash handler. A tab number must first be used with "open"; any other action on
 * an unknown number answers with an error. Showing raises a tab and a bottom bar above the app,
 * and hiding puts the tab back at index 0.
 */
package ai.truce.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Background browser tabs driven by the page: each tab is its own WebView
	kept under the app, numbered by the caller, and can be opened, navigated,
	tapped, scripted, captured, shown to the user and closed. Every call
	answers once, with a JSON string. */
final class Tabs {
	/**
	 * Receives the JSON answer to a command, either a result object or {"error": message}.
	 */
	interface Done { void done(String json); }

	private final MainActivity act;
	private final FrameLayout root;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Tabs keyed by the number the caller picks; open creates the entry and close or a renderer
	 * crash removes it.
	 */
	private final Map<Integer, WebView> tabs = new HashMap<>();
	/**
	 * True between a tab's onPageStarted and onPageFinished; settle waits on it and info reports
	 * it.
	 */
	private final Map<Integer, Boolean> loading = new HashMap<>();
	/**
	 * 0 means no tab is raised; show and hideShown keep it matched to the raised tab.
	 */
	private int shownTab = 0;
	private LinearLayout bar;

	Tabs(MainActivity act, FrameLayout root) { this.act = act; this.root = root; }

	private static String ok(JSONObject o) { return o.toString(); }
	private static String err(String m) {
		try { return new JSONObject().put("error", m).toString(); } catch (Exception e) { return "{}"; }
	}

	/**
	 * Runs on the main looper, where the WebViews and views live; an exception from run becomes an
	 * error answer, using the exception's toString when it has no message.
	 */
	void call(String action, JSONObject a, Done d) {
		ui.post(() -> {
			try { run(action, a, d); }
			catch (Exception e) { d.done(err(e.getMessage() == null ? e.toString() : e.getMessage())); }
		});
	}

	/**
	 * Missing url or title become empty strings, and loading counts as false when the tab has no
	 * entry.
	 */
	private JSONObject info(int id, WebView v) throws Exception {
		return new JSONObject()
			.put("tab", id)
			.put("url", v.getUrl() == null ? "" : v.getUrl())
			.put("title", v.getTitle() != null ? v.getTitle() : "")
			.put("loading", Boolean.TRUE.equals(loading.get(id)))
			.put("back", v.canGoBack());
	}

	private void run(String action, JSONObject a, Done d) throws Exception {
		// A missing "tab" field means tab 0.
		int id = a.optInt("tab", 0);
		if (action.equals("open")) {
			WebView v = tabs.get(id);
			// An existing tab with that number is reused and sent to the new url rather than
			// duplicated.
			if (v == null) v = make(id);
			v.loadUrl(a.optString("url"));
			settle(id, v, 15000, d);
			return;
		}
		WebView v = tabs.get(id);
		if (v == null) { d.done(err("No tab " + id + " (it was closed).")); return; }
		switch (action) {
		case "info":
			d.done(ok(info(id, v)));
			break;
		case "go":
			v.loadUrl(a.optString("url"));
			settle(id, v, 15000, d);
			break;
		case "back":
			// With no history the answer comes at once with went:false instead of waiting on
			// settle.
			if (!v.canGoBack()) { d.done(ok(info(id, v).put("went", false))); break; }
			v.goBack();
			settle(id, v, 12000, d);
			break;
		case "settle":
			settle(id, v, a.optInt("ms", 12000), d);
			break;
		case "tap": {
			// A touch down and, 70 ms later, up, at the given point scaled
			// by the screen density.
			float s = act.getResources().getDisplayMetrics().density;
			// The point is in density-independent units, so x 100 at density 2.5 is dispatched at
			// 250 px.
			float x = (float) a.optDouble("x", 0) * s, y = (float) a.optDouble("y", 0) * s;
			long t = SystemClock.uptimeMillis();
			MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
			down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			v.dispatchTouchEvent(down); down.recycle();
			ui.postDelayed(() -> {
				MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
				up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
				v.dispatchTouchEvent(up); up.recycle();
				// Settling starts 250 ms after the up, giving a navigation started by the tap time
				// to begin.
				ui.postDelayed(() -> settle(id, v, 12000, d), 250);
			}, 70);
			break;
		}
		case "js":
			// Answers once: with the script's value, or an error after 8 s.
			final boolean[] fired = { false };
			v.evaluateJavascript(a.optString("code"), value -> {
				if (fired[0]) return;
				fired[0] = true;
				// The callback value is already JSON text and is spliced in unquoted; null or
				// empty becomes null.
				d.done("{\"value\":" + (value == null || value.isEmpty() ? "null" : value) + "}");
			});
			ui.postDelayed(() -> {
				if (fired[0]) return;
				fired[0] = true;
				d.done(err("The page didn't answer within 8 s."));
			}, 8000);
			break;
		case "show":
			show(id, v, a.optString("text", ""));
			d.done(ok(info(id, v)));
			break;
		case "shot": {
			// Draws the view onto white and scales it to at most 720 px wide.
			int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bm);
			cv.drawColor(Color.WHITE);
			v.draw(cv);
			int tw = Math.min(720, w);
			// A 1080 by 2000 view gives tw 720 and height round(2000 × 720/1080) = 1333.
			bm = Bitmap.createScaledBitmap(bm, tw, Math.max(1, Math.round(h * ((float) tw / w))), true);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, b);
			d.done(ok(new JSONObject().put("png",
				Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP))));
			break;
		}
		case "close":
			// Hiding first clears shownTab and the bar before the view goes; false keeps the page
			// from being told.
			if (shownTab == id) hideShown(false);
			root.removeView(v);
			tabs.remove(id);
			loading.remove(id);
			v.destroy();
			d.done("{\"ok\":true}");
			break;
		default:
			d.done(err("Unknown tab action " + action));
		}
	}

	/**
	 * After a first 300 ms wait, polls every 150 ms and answers with info once the tab stops
	 * loading or the deadline passes, so a timeout still gives a normal answer with loading true.
	 */
	private void settle(int id, WebView v, int ms, Done d) {
		long deadline = SystemClock.uptimeMillis() + ms;
		Runnable poll = new Runnable() {
			@Override public void run() {
				// A tab closed or dropped while waiting ends the wait with an error.
				if (tabs.get(id) == null) { d.done(err("The tab was closed.")); return; }
				if (!Boolean.TRUE.equals(loading.get(id)) || SystemClock.uptimeMillis() >= deadline) {
					try { d.done(ok(info(id, v))); }
					catch (Exception e) { d.done(err("The tab didn't answer.")); }
					return;
				}
				ui.postDelayed(this, 150);
			}
		};
		ui.postDelayed(poll, 300);
	}

	/**
	 * Builds a tab with JavaScript and storage on, file, content and location access off, and no
	 * focus until shown.
	 */
	private WebView make(int id) {
		AliveWebView v = new AliveWebView(act);
		v.setAlive(true);
		WebSettings ws = v.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setMediaPlaybackRequiresUserGesture(true);
		ws.setSupportMultipleWindows(false);
		ws.setAllowFileAccess(false);
		ws.setAllowContentAccess(false);
		ws.setGeolocationEnabled(false);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		v.setBackgroundColor(Color.WHITE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		// Only http and https load inside a tab; other schemes are blocked.
		v.setWebViewClient(new WebViewClient() {
			// Returning true cancels the load, so a url with no scheme or a scheme other than http
			// or https is not followed.
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri u = request.getUrl();
				String scheme = u.getScheme();
				return scheme == null || (!scheme.equals("http") && !scheme.equals("https"));
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) { loading.put(id, true); }
			@Override
			public void onPageFinished(WebView view, String url) { loading.put(id, false); }
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Keeps the app alive when a tab's renderer dies; the tab is
				// dropped like a closed one.
				ui.post(() -> {
					// The maps are only cleared if they still hold this view, so a newer tab under
					// the same number stays.
					if (tabs.get(id) == view) { tabs.remove(id); loading.remove(id); if (shownTab == id) hideShown(false); }
					root.removeView(view);
					try { view.destroy(); } catch (Exception e) {}
				});
				// Returning true tells WebView the crash was handled, so the app's process is not
				// ended.
				return true;
			}
		});
		v.setWebChromeClient(new WebChromeClient() {
			// Dialogs are answered at once so none waits on a hidden tab: alerts and confirms are
			// confirmed and prompts cancelled.
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				result.cancel();
				return true;
			}
			// Camera, microphone and other page permission requests are all refused, as is
			// geolocation below.
			public void onPermissionRequest(PermissionRequest request) { request.deny(); }
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin, false, false);
			}
		});
		// Added at the bottom, under the app's own view.
		root.addView(v, 0, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tabs.put(id, v);
		loading.put(id, false);
		return v;
	}

	/** Brings one tab to the front, with a bar at the bottom showing the
		given text and a "Done" button that puts the tab away. */
	private void show(int id, WebView v, String name) {
		// A different raised tab is put away first, and the page is told through truceTabBack.
		if (shownTab != 0 && shownTab != id) hideShown(true);
		shownTab = id;
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.bringToFront();
		float s = act.getResources().getDisplayMetrics().density;
		// The bar is built once and reused; its first child is the label set below.
		if (bar == null) {
			bar = new LinearLayout(act);
			bar.setOrientation(LinearLayout.HORIZONTAL);
			bar.setGravity(Gravity.CENTER_VERTICAL);
			bar.setBackgroundColor(Color.parseColor("#1e1e1d"));
			int p = Math.round(12 * s);
			bar.setPadding(p, p / 2, p / 2, p / 2);
			TextView t = new TextView(act);
			t.setTextColor(Color.parseColor("#ecebe6"));
			t.setTextSize(13);
			t.setMaxLines(2);
			bar.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView done = new TextView(act);
			done.setText("Done");
			done.setTextColor(Color.parseColor("#ecebe6"));
			done.setTextSize(14);
			done.setPadding(p, p / 2, p, p / 2);
			done.setOnClickListener(z -> hideShown(true));
			bar.addView(done);
		}
		((TextView) bar.getChildAt(0)).setText(name);
		// Added only when detached, since hideShown removes it from root.
		if (bar.getParent() == null)
			root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		bar.bringToFront();
		v.requestFocus();
	}

	/** Puts the shown tab back under the app; when announce is set the page
		is told through window.truceTabBack. */
	void hideShown(boolean announce) {
		// Does nothing when no tab is raised.
		int id = shownTab;
		if (id == 0) return;
		shownTab = 0;
		if (bar != null && bar.getParent() != null) root.removeView(bar);
		WebView v = tabs.get(id);
		if (v != null) {
			v.clearFocus();
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
			// Back to the bottom, under the app.
			root.removeView(v);
			// Index 0 puts the tab under the app view and under every other child of root.
			root.addView(v, 0);
		}
		// The guard keeps the script from throwing when the page defines no truceTabBack.
		if (announce) act.toPage("window.truceTabBack && window.truceTabBack(" + id + ")");
	}

	/** If a tab is shown and can go back, it goes back; otherwise the tab is
		put away. Returns false when no tab is shown. */
	boolean back() {
		int id = shownTab;
		if (id == 0) return false;
		WebView v = tabs.get(id);
		// A tab no longer in the map is treated like one with no history and is put away.
		if (v != null && v.canGoBack()) v.goBack();
		else hideShown(true);
		return true;
	}

	/**
	 * Removes and destroys every tab view and empties the tab map.
	 */
	void closeAll() {
		for (WebView v : tabs.values()) { root.removeView(v); v.destroy(); }
		tabs.clear();
	}
}
