package ai.truce.remote;

import android.app.ActivityOptions;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.json.JSONObject;

/** The agent's own screen: a virtual display of the app's own, the phone
	screen's size, behind an ImageReader surface. Its calls block, so they
	run off the main thread. */
final class HiddenScreen {
	private static VirtualDisplay display;
	private static ImageReader reader;
	private static Context app;
	private HiddenScreen() {}

	/** Makes the display if there is none, and waits briefly until the system lists it. */
	static synchronized void setup(Context c) throws Exception {
		app = c.getApplicationContext();
		if (display != null) return;
		DisplayMetrics m = new DisplayMetrics();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
		reader = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2);
		DisplayManager dm = c.getSystemService(DisplayManager.class);
		display = dm.createVirtualDisplay("truce-hidden", m.widthPixels, m.heightPixels, m.densityDpi, reader.getSurface(),
			DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
		int id = display.getDisplay().getDisplayId();
		for (int i = 0; i < 20 && dm.getDisplay(id) == null; i++) Thread.sleep(50);
	}

	/** Sets up the display and answers its id and size. */
	static JSONObject open(Context c) throws Exception {
		try { setup(c); }
		catch (Exception e) { return new JSONObject().put("error", "Couldn't make the agent's own screen: " + e.getMessage()); }
		DisplayMetrics m = new DisplayMetrics();
		display.getDisplay().getRealMetrics(m);
		return new JSONObject().put("display", display.getDisplay().getDisplayId()).put("w", m.widthPixels).put("h", m.heightPixels);
	}

	static synchronized String state(Context c) { return display != null ? "open" : "closed"; }

	/** op "launch" (pkg, or url) starts an app or a web address on the display; op "key" (code) sends that key there. */
	static JSONObject ask(JSONObject q) throws Exception {
		VirtualDisplay d = display;
		if (d == null) return new JSONObject().put("error", "The agent's own screen isn't open.");
		switch (q.optString("op")) {
			case "launch": {
				String pkg = q.optString("pkg", ""), url = q.optString("url", "");
				Intent i = !url.isEmpty() ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					: app.getPackageManager().getLaunchIntentForPackage(pkg);
				if (i == null) return new JSONObject().put("error", "That app can't be opened.");
				ActivityOptions o = ActivityOptions.makeBasic().setLaunchDisplayId(d.getDisplay().getDisplayId());
				app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), o.toBundle());
				return new JSONObject().put("ok", true);
			}
			case "key": {
				int code = q.optInt("code", KeyEvent.KEYCODE_BACK);
				new Instrumentation().sendKeyDownUpSync(code);
				return new JSONObject().put("ok", true);
			}
			default: return new JSONObject().put("error", "Unknown op " + q.optString("op"));
		}
	}
}
