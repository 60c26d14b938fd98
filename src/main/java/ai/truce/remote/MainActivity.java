package ai.truce.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app: the agent's page in a WebView that keeps running in the
	background, with the bridge `truce` through which the page reaches the
	screen (TruceAccess), the background tabs (Tabs) and the notes (Notes). */
public class MainActivity extends Activity {
	/** True while the app is in front; the island hides itself then. */
	static volatile boolean inFront;
	private static MainActivity me;
	/** Notes that came while no page had loaded, handed over once it has. */
	private static final List<JSONObject> waiting = new ArrayList<>();
	private final Handler ui = new Handler(Looper.getMainLooper());
	private AliveWebView page;
	private Tabs tabs;
	private boolean loaded;

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		me = this;
		FrameLayout root = new FrameLayout(this);
		page = new AliveWebView(this);
		// The agent runs in the page, also while the user is in other apps.
		page.setAlive(true);
		WebSettings ws = page.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		page.addJavascriptInterface(new Bridge(), "truce");
		page.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView v, String url) {
				loaded = true;
				List<JSONObject> kept;
				synchronized (waiting) { kept = new ArrayList<>(waiting); waiting.clear(); }
				for (JSONObject n : kept) toPage(noteJs(n));
			}
		});
		root.addView(page);
		setContentView(root);
		tabs = new Tabs(this, root);
		String link = getIntent() == null ? null : getIntent().getDataString();
		page.loadUrl(link != null ? link : getString(R.string.launch_url));
		Notes.channels(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
	}

	/** A link opened while the app runs (singleTask) comes here. */
	@Override protected void onNewIntent(Intent i) { super.onNewIntent(i); if (i.getDataString() != null) page.loadUrl(i.getDataString()); }

	@Override protected void onResume() { super.onResume(); inFront = true; }
	@Override protected void onPause() { inFront = false; super.onPause(); }

	@Override public void onBackPressed() {
		if (tabs.back()) return;
		if (page.canGoBack()) { page.goBack(); return; }
		super.onBackPressed();
	}

	@Override protected void onDestroy() {
		tabs.closeAll();
		page.destroy();
		if (me == this) me = null;
		super.onDestroy();
	}

	/** Runs a script on the page, on the main thread. */
	void toPage(String js) { ui.post(() -> page.evaluateJavascript(js, null)); }

	private static String noteJs(JSONObject note) { return "window.truceNote && window.truceNote(" + note + ")"; }

	/** Hands a note's answer to the page, or keeps it until a page has loaded. */
	static void fromNote(JSONObject note) {
		MainActivity a = me;
		if (a != null && a.loaded) { a.toPage(noteJs(note)); return; }
		synchronized (waiting) { waiting.add(note); }
	}

	/** What the page calls as `truce`. */
	final class Bridge {
		@JavascriptInterface public void call(String to, String action, String argsJson, String id) {
			// Each call is answered once, back on the page.
			TruceAccess.Done done = json -> toPage("window.truceAnswer && window.truceAnswer(" + JSONObject.quote(id) + ", " + json + ")");
			JSONObject args;
			try { args = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson); }
			catch (Exception e) { done.done(err("Bad arguments: " + e.getMessage())); return; }
			switch (to) {
				case "screen":
					TruceAccess s = TruceAccess.me;
					if (s == null) done.done(err("The screen is off: turn TruceAI on in Settings > Accessibility."));
					else s.call(action, args, done);
					return;
				case "tab": tabs.call(action, args, done::done); return;
				case "notes":
					ui.post(() -> {
						switch (action) {
							case "working": {
								JSONArray list = args.optJSONArray("list");
								Notes.setWorking(MainActivity.this, list == null ? new JSONArray() : list);
								break;
							}
							case "show": Notes.show(MainActivity.this, args); break;
							case "cancel": Notes.cancel(MainActivity.this, args.optString("key")); break;
							default: done.done(err("Unknown notes action " + action)); return;
						}
						done.done("{\"ok\":true}");
					});
					return;
				default: done.done(err("Unknown target " + to));
			}
		}
	}

	private static String err(String m) {
		try { return new JSONObject().put("error", m).toString(); } catch (Exception e) { return "{}"; }
	}
}
