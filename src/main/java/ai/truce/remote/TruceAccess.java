package ai.truce.remote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// The accessibility service the agent works through: it reads the screen, acts on it with
// gestures and global actions, takes pictures of it, and shows the pointer and the status island.
public class TruceAccess extends AccessibilityService {

    static TruceAccess me = null;

    private WindowManager wm;
    /**
     * lastUser and lastTruceTyping start at -100000, so elapsed-time checks read as long ago
     * before anything has happened.
     */
    private volatile long lastAgent = 0, lastUser = -100000, lastTruceTyping = -100000, agentTouchUntil = 0;
    /**
     * need_screen sets "" and screen_done sets null. Between the two, the island or note answer is
     * stored as "yes" or "no" and shows up in idle.
     */
    private volatile String screenAnswer = null;   // null: nobody asked. "": waiting. otherwise the answer; cleared by screen_done
    private volatile String lastWindowPkg = "";    // the app of the last window-state event, system UI excluded
    private String agentPkg = "";   // the app the agent last read or pointed at; empty until then
    private volatile boolean stopped = false;
    private Board board;                            // the arrow that shows the agent working
    private Island island;                         // the status pill
    private DrawLayer drawLayer;   // created on the first draw_ act
    private View touchWatch;                       // a 1x1 view that is told of touches outside it
    private final List<AccessibilityNodeInfo> nodes = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the hidden-display calls one at a time, in the order they were asked.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();  // the hidden screen blocks, so it never runs on the main thread
    private int[] lastPrint, hiddenSize;          // changed-screen signature; the hidden display's size while it is used
    /**
     * Display 0 is the default display. Any other id means the agent acts and reads on the hidden
     * display.
     */
    private int agentDisplay = Display.DEFAULT_DISPLAY;   // the real screen. Otherwise the hidden display the agent is on.

    // A non-zero display means the agent works on the hidden display.
    private boolean hidden() { return agentDisplay != Display.DEFAULT_DISPLAY; }

    // The windows the agent works with: the hidden display's own once it is in use.
    private List<AccessibilityWindowInfo> agentWindows() {
        if (!hidden()) return getWindows();
        // The per-display window lists need Android 11. Below that, and for an unknown display,
        // the hidden display reads as having no windows.
        List<AccessibilityWindowInfo> w = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getWindowsOnAllDisplays().get(agentDisplay) : null;
        return w != null ? w : new ArrayList<>();
    }

    private GestureDescription.Builder gestureBuilder() {
        GestureDescription.Builder g = new GestureDescription.Builder();
        // Gestures go to the hidden display only on Android 11 and up. Below that, the builder
        // keeps its default display.
        if (hidden() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) g.setDisplayId(agentDisplay);
        return g;
    }

    // What holds the input focus: on the hidden display, the first of its windows that has one.
    private AccessibilityNodeInfo inputFocus() {
        if (!hidden()) return findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        for (AccessibilityWindowInfo w : agentWindows()) {
            AccessibilityNodeInfo r = w.getRoot();
            AccessibilityNodeInfo f = r == null ? null : r.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (f != null) return f;
        }
        return null;
    }

    interface Done { void done(String json); }
    interface Step { void run() throws Exception; }  // one act, on the main thread

    /**
     * A failure to build JSON answers "{}", so a reply is always sent.
     */
    private static String ok(String s) { try { return new JSONObject().put("ok", s).toString(); } catch (Exception e) { return "{}"; } }
    private static String err(String s) { try { return new JSONObject().put("error", s).toString(); } catch (Exception e) { return "{}"; } }

    @Override protected void onServiceConnected() {
        me = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        watchTouches();
    }

    // A 1x1 overlay that is told of every touch outside it, so the user's touches are heard
    // without being caught.
    private void watchTouches() {
        View v = new View(this);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSPARENT);
        p.gravity = Gravity.START | Gravity.TOP;
        v.setOnTouchListener((x, e) -> {
            // An outside touch while no agent gesture is running counts as the user's.
            if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE && SystemClock.uptimeMillis() > agentTouchUntil)
                lastUser = SystemClock.uptimeMillis();
            // The draw layer hears of every outside touch.
            if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE && drawLayer != null) drawLayer.kick();
            // Returning false lets the touch pass on. The outside touch is only observed.
            return false;
        });
        // Failure to add the watcher is ignored. User touches then go unheard, and lastUser keeps
        // its starting value.
        try { wm.addView(v, p); touchWatch = v; } catch (Exception ignored) {}
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        int t = e.getEventType();
        if (drawLayer != null) drawLayer.event(e);   // the draw layer sees every event
        // mine is computed against an empty package when the event has none, so such events never
        // count as this app's own.
        boolean mine = getPackageName().contentEquals(e.getPackageName() == null ? "" : e.getPackageName());
        // Remember the last app whose window came up, ignoring the system UI.
        if (t == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && e.getPackageName() != null
                && !"com.android.systemui".contentEquals(e.getPackageName()))
            lastWindowPkg = e.getPackageName().toString();
        // Window changes move the app's bounds, so the board is placed again.
        if (t == AccessibilityEvent.TYPE_WINDOWS_CHANGED || t == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            placeBoard();
            // A second placement 400 ms later catches windows that were still animating to their
            // final bounds when the event came.
            main.postDelayed(this::placeBoard, 400);  // and once more after things settle
        }
        // Text changing in this app's own fields means the user is typing in it.
        if (mine && t == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) lastTruceTyping = SystemClock.uptimeMillis();
    }

    // The top application window's package and label, read from the window list: the top is
    // taken by focus, then activity, and the layer only breaks a tie.
    String[] front() {
        String pkg = "", label = "";
        try {
            AccessibilityNodeInfo root = null; int best = 0; AccessibilityWindowInfo top = null;
            for (AccessibilityWindowInfo w : getWindows()) {
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                int score = w.isFocused() ? 3 : w.isActive() ? 2 : 1;
                // The score orders focused (3) over active (2) over any other (1). The layer
                // decides only between equal scores, so a focused window beats a higher one.
                if (top == null || score > best || (score == best && w.getLayer() > top.getLayer())) {
                    top = w; best = score;
                }
            }
            if (top != null) root = top.getRoot();
            if (root != null && root.getPackageName() != null) pkg = root.getPackageName().toString();
        } catch (Exception ignored) {}
        // With no package found, fall back to the app of the last window event.
        if (pkg.isEmpty()) pkg = lastWindowPkg;
        if (!pkg.isEmpty()) label = label(pkg);
        return new String[]{pkg, label};
    }

    // Home if the front package is the default launcher, or its label says home or launcher.
    boolean isHome(String[] fr) {
        // The label test matches home or launcher as whole words in lower case. For example, Pixel
        // Launcher matches, but Homework does not.
        return !fr[0].isEmpty() && (fr[0].equals(homePkg()) || fr[1].toLowerCase(Locale.ROOT).matches(".*\\b(home|launcher)\\b.*"));
    }

    private String homePkg() {
        try {
            ResolveInfo r = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            return r != null && r.activityInfo != null ? r.activityInfo.packageName : "";
        } catch (Exception e) { return ""; }
    }

    // The user's answer to the screen request; kept only while one is pending.
    void screenAnswer(boolean allow) { if (screenAnswer != null) screenAnswer = allow ? "yes" : "no"; }

    @Override public void onDestroy() {
        hideOverlay();
        if (drawLayer != null) drawLayer.destroy();
        bg.shutdown();   // a hidden-screen act under way still finishes
        try { if (touchWatch != null) wm.removeView(touchWatch); } catch (Exception ignored) {}
        // The static handle is cleared only if it still points at this instance.
        if (me == this) me = null;
        super.onDestroy();
    }

    // The hidden display's size while it is used, otherwise the real size of the default display.
    private int[] size() {
        // hiddenSize is set from HiddenScreen.open when the display is switched to, and cleared by
        // hidden_off.
        if (hidden() && hiddenSize != null) return hiddenSize;
        int[] wh = new int[2];
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        wh[0] = m.widthPixels; wh[1] = m.heightPixels;
        return wh;
    }
    private static String kind(AccessibilityNodeInfo n) {
        String c = n.getClassName() == null ? "" : n.getClassName().toString();
        // Only the simple class name is kept, so for example android.widget.ImageButton is tested
        // as ImageButton.
        c = c.substring(c.lastIndexOf('.') + 1);
        // The order matters: editable wins over everything. Switch is tested before Button, since
        // some switch classes contain Button, and clickable images count as buttons.
        if (n.isEditable()) return "Field";
        if (c.contains("Switch")) return "Switch";
        if (c.contains("CheckBox")) return "CheckBox";
        if (c.contains("RadioButton")) return "Radio";
        if (c.contains("Button")) return "Button";
        if (c.contains("Image")) return n.isClickable() ? "Button" : "Image";
        if (c.contains("SeekBar") || c.contains("Slider")) return "Slider";
        if (c.contains("Tab")) return "Tab";
        if (n.isClickable() || n.isLongClickable()) return "Button";
        if (n.isScrollable()) return "List";
        return "Text";
    }
    boolean split() {
        try {
            for (AccessibilityWindowInfo w : getWindows())
                if (w.getType() == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // True when the user, not the agent, has opened a tall system panel such as the notification shade.
    boolean userShade() {
        // Only a user touch later than the agent's last act counts. Panels the agent opened itself
        // never count as the user's shade.
        if (lastUser <= lastAgent) return false;   // the agent acted last
        try {
            if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked())
                return false;   // not counted over the lock screen
            return systemPanel(getWindows());
        } catch (Exception e) { return false; }
    }

    // Any system window taller than a third of the screen.
    private boolean systemPanel(List<AccessibilityWindowInfo> wins) {
        // The windows are the real screen's, so the threshold is its height, also while the agent
        // is on the hidden display.
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        int h = m.heightPixels; Rect r = new Rect();
        for (AccessibilityWindowInfo w : wins) {
            if (w.getType() != AccessibilityWindowInfo.TYPE_SYSTEM) continue;
            w.getBoundsInScreen(r);
            // One third of the screen height. On a 2400 px tall screen, a system window over 800
            // px tall counts as a panel.
            if (r.height() > h / 3) return true;
        }
        return false;
    }

    // Keeps the island hidden while MainActivity is in front, and limits the board to the
    // agent's app window.
    private void placeBoard() {
        if (island != null) island.setInvisible(MainActivity.inFront);
        if (board == null) return;
        Rect r = null;  // null hides the board
        try {
            List<AccessibilityWindowInfo> wins = getWindows();
            // No area on the hidden display, without an agent app, or under a system panel.
            if (!hidden() && !agentPkg.isEmpty() && !systemPanel(wins))
                for (AccessibilityWindowInfo w : wins) {
                    if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                    AccessibilityNodeInfo root = w.getRoot();
                    if (root == null || !agentPkg.contentEquals(root.getPackageName() == null ? "" : root.getPackageName())) continue;
                    r = new Rect(); w.getBoundsInScreen(r);
                    break;
                }
        } catch (Exception ignored) {}
        board.setArea(r);
    }

    // Every control on screen, plainly: who is there, where, what it is. Accessibility
    // overlays, ours included, are left out.
    private String read(String skip) throws Exception {
        // The copies from the previous read are recycled before they are dropped, so repeated
        // reads do not pile up node copies. Ids from that read stop meaning anything here.
        for (AccessibilityNodeInfo n : nodes) n.recycle();
        nodes.clear();
        int[] wh = size();
        JSONArray out = new JSONArray();
        JSONArray apps = new JSONArray();
        boolean split = !hidden() && split();
        String app = "", appPkg = "";
        for (AccessibilityWindowInfo w : agentWindows()) {
            if (w.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) continue;
            AccessibilityNodeInfo root = w.getRoot();
            if (root == null) continue;
            String pkg = root.getPackageName() == null ? "" : root.getPackageName().toString();
            if (w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                Rect bb = new Rect(); w.getBoundsInScreen(bb);
                apps.put(new JSONObject().put("pkg", pkg).put("app", label(pkg))
                        .put("x1", bb.left * 1000 / wh[0]).put("y1", bb.top * 1000 / wh[1])
                        .put("x2", bb.right * 1000 / wh[0]).put("y2", bb.bottom * 1000 / wh[1]));
                // In split screen the skipped app's window is left out, picked by package.
                if (split && !skip.isEmpty() && pkg.equals(skip)) continue;
                // In split screen with a skip, the app that is not skipped becomes the reported
                // app even when it is not active.
                if (w.isActive() || (split && !skip.isEmpty())) { if (!pkg.isEmpty()) { app = label(pkg); appPkg = pkg; } }
            }
            // Keyboard and system windows are marked so the agent knows where a node is.
            String where = w.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD ? "keyboard"
                    : w.getType() == AccessibilityWindowInfo.TYPE_SYSTEM ? "system" : "";
            walk(root, out, wh, where);
        }
        JSONObject res = new JSONObject();
        res.put("app", app);
        res.put("pkg", appPkg);
        res.put("split", split);
        res.put("apps", apps);
        res.put("w", wh[0]); res.put("h", wh[1]);
        res.put("nodes", out);
        if (hidden()) res.put("hidden", true);
        // Only a read that found an app other than this one moves agentPkg. Reading this app's own
        // screen leaves the pointer area on the last other app.
        if (!appPkg.isEmpty() && !appPkg.equals(getPackageName())) agentPkg = appPkg;
        placeBoard();
        return res.toString();
    }

    private void walk(AccessibilityNodeInfo n, JSONArray out, int[] wh, String where) throws Exception {
        // At most about 400 kept nodes are reported. The check happens before each node, so the
        // last subtree can push the count just past 400.
        if (n == null || out.length() > 400) return;   // bound huge lists
        if (!n.isVisibleToUser()) return;
        CharSequence text = n.getText();
        CharSequence desc = n.getContentDescription();
        CharSequence hint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? n.getHintText() : null;
        // A node is kept if it can be acted on or carries text or a description. Pure layout
        // containers are walked through but not reported.
        boolean keep = n.isClickable() || n.isLongClickable() || n.isEditable()
                || n.isCheckable() || n.isScrollable() || (text != null && text.length() > 0)
                || (desc != null && desc.length() > 0);
        if (keep) {
            Rect b = new Rect(); n.getBoundsInScreen(b);
            // Nodes 1 px or less across are skipped, since there is nothing there to tap.
            if (b.width() > 1 && b.height() > 1) {
                // Each kept node is copied with obtain, because the child passed in is recycled by
                // the caller right after walk returns. The copies live in nodes until the next
                // read recycles them.
                nodes.add(AccessibilityNodeInfo.obtain(n));
                JSONObject o = new JSONObject();
                // Ids are 1-based positions in nodes. That is the numbering nodeAt and node(act)
                // expect, so the ids stay valid only until the next read.
                o.put("id", nodes.size());
                o.put("kind", kind(n));
                if (text != null) o.put("text", text.toString());
                if (desc != null) o.put("desc", desc.toString());
                if (hint != null) o.put("hint", hint.toString());
                if (n.isCheckable()) o.put("checked", n.isChecked());
                if (n.isSelected()) o.put("selected", true);
                if (n.isFocused()) o.put("focused", true);
                if (!n.isEnabled()) o.put("disabled", true);
                if (n.isScrollable()) o.put("scrollable", true);
                if (n.isPassword()) o.put("password", true);
                if (!where.isEmpty()) o.put("where", where);
                // Positions are the node's center on a 0-1000 map of the screen. For example,
                // center x 540 on a 1080-wide screen gives 500.
                o.put("x", Math.round(b.centerX() * 1000f / wh[0]));
                o.put("y", Math.round(b.centerY() * 1000f / wh[1]));
                out.put(o);
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo c = n.getChild(i);
            walk(c, out, wh, where);
            if (c != null) c.recycle();
        }
    }
    private String label(String pkg) {
        try { PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); }
        catch (Exception e) { return pkg; }
    }

    // Node ids are 1-based positions in the last read.
    AccessibilityNodeInfo nodeAt(int id) { return id >= 1 && id <= nodes.size() ? nodes.get(id - 1) : null; }
    private AccessibilityNodeInfo node(JSONObject act) {
        int id = act.optInt("id", 0);
        return id >= 1 && id <= nodes.size() ? nodes.get(id - 1) : null;
    }
    private int[] point(JSONObject act, AccessibilityNodeInfo n) {
        int[] wh = size();
        // A node's own center wins over any x and y given in the act.
        if (n != null) {
            Rect b = new Rect(); n.getBoundsInScreen(b);
            return new int[]{ b.centerX(), b.centerY() };
        }
        // Coordinates are on a 0-1000 map, and a missing coordinate defaults to the center. For
        // example, x 250 on a 1080-wide screen gives 270.
        return new int[]{ Math.round((float) act.optDouble("x", 500) * wh[0] / 1000f),
                Math.round((float) act.optDouble("y", 500) * wh[1] / 1000f) };
    }

    // The single entry: every act arrives here by name and runs on the main thread; the
    // answer comes back through the callback.
    void call(String action, JSONObject act, Done done) {
        // Acts are posted to the main thread, and any exception becomes an error reply, so every
        // call gets an answer.
        main.post(() -> {
            try { run(action, act, done); }
            catch (Exception e) { done.done(err(e.getMessage() == null ? e.toString() : e.getMessage())); }
        });
    }

    private void run(String action, JSONObject act, Done done) throws Exception {
        // draw_ acts other than draw_look go to the draw layer.
        if (action.startsWith("draw_") && !action.equals("draw_look")) {
            if (drawLayer == null) drawLayer = new DrawLayer(this, wm);
            drawLayer.call(action, act, done);
            return;
        }
        switch (action) {
            case "draw_look": {
                // Reads the real screen, even while the agent is on the hidden display, and
                // adds a picture of it unless only text is asked for.
                int display = agentDisplay;
                String pkg = agentPkg;
                agentDisplay = Display.DEFAULT_DISPLAY;
                String screen;
                try { screen = read(""); }
                finally { agentDisplay = display; agentPkg = pkg; }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !act.optBoolean("text", false)) {
                    boolean jpeg = act.optBoolean("jpeg", false);
                    Consumer<Bitmap> got = bmp -> {
                        try {
                            JSONObject out = new JSONObject(picture(bmp, new JSONObject(), jpeg));
                            out.put("screen", new JSONObject(screen));
                            done.done(out.toString());
                        } catch (Exception e) { done.done("{\"screen\":" + screen + "}"); }
                    };
                    // whole is the fallback picture of the default display with the overlays
                    // hidden. If even that fails, the answer carries the screen text only.
                    Runnable whole = () -> userShot(got, () -> done.done("{\"screen\":" + screen + "}"));
                    // On 14+ the picture is put together window by window, leaving the overlays out.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) cleanShot(got, whole); else whole.run();
                    return;
                }
                done.done("{\"screen\":" + screen + "}");
                return;
            }
            case "read": done.done(read(act.optString("skip", ""))); return;
            case "settle": {
                // Polls screenshots every 400 ms until the screen has been still for quiet ms,
                // or, with change, until it differs from the last settled picture, within max ms.
                // Screenshots need Android 11; older builds answer unchanged at once.
                boolean change = act.optBoolean("change", false);
                int quiet = act.optInt("quiet", 1200), max = act.optInt("max", 6000);
                // Without the screenshot API, settle answers unchanged at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { done.done("{\"changed\":false,\"ms\":0}"); return; }
                long t0 = SystemClock.uptimeMillis();
                // One-element arrays let the callback, which runs later on the main executor,
                // update state it shares with this method.
                int[][] prev = {null};
                int[] base = lastPrint;
                long[] last = {t0};
                boolean[] changed = {false};
                Runnable[] poll = new Runnable[1];
                // Screenshots are taken of agentDisplay, so settle watches the hidden display
                // while it is in use.
                poll[0] = () -> takeScreenshot(agentDisplay, getMainExecutor(), new TakeScreenshotCallback() {
                    @Override public void onSuccess(ScreenshotResult r) {
                        int[] sig = null;
                        try { sig = print(r); } catch (Exception ignored) {}
                        long t = SystemClock.uptimeMillis();
                        if (sig != null) {
                            // Still moving since the last look: the quiet clock starts over.
                            if (prev[0] != null && apart(prev[0], sig)) last[0] = t;
                            // A first look already apart from the baseline counts as a change
                            // and starts the quiet clock there.
                            if (prev[0] == null && base != null && apart(base, sig)) {
                                changed[0] = true; last[0] = t;
                            }
                            // Any look apart from the baseline marks the change. It is never unset
                            // afterwards, so a screen that changes and then changes back still
                            // reports changed.
                            if (base != null && apart(base, sig)) changed[0] = true;
                            prev[0] = sig;
                        }
                        // still is true only when a change was asked for, a baseline exists and no
                        // change has been seen yet. With no baseline there is nothing to differ
                        // from, so the call waits only for quiet.
                        boolean still = change && base != null && !changed[0];   // still waiting for the change
                        // While waiting for a change from a known baseline, only max bounds the
                        // wait. Otherwise the poll goes on until the screen has been still for
                        // quiet ms. The cap is max, plus quiet when a change was asked for, so
                        // that a change seen late still gets its quiet period. Example: quiet
                        // 1200, max 6000, change true gives a hard stop at 7200 ms.
                        if (still ? t - t0 < max : t - last[0] < quiet && t - t0 < max + (change ? quiet : 0)) {
                            main.postDelayed(poll[0], 400); return;
                        }
                        // The last look becomes the baseline for the next settle with change, so
                        // each settle compares against where the previous one ended.
                        if (prev[0] != null) lastPrint = prev[0];
                        // With no baseline, changed is reported true, because there was nothing to
                        // compare against.
                        done.done("{\"changed\":" + (base == null || changed[0]) + ",\"ms\":" + (t - t0) + "}");
                    }
                    @Override public void onFailure(int code) {
                        // A failed screenshot is retried every 400 ms. It gives up only after max
                        // plus quiet, and then reports unchanged.
                        if (SystemClock.uptimeMillis() - t0 > max + quiet) done.done("{\"changed\":false,\"ms\":" + (SystemClock.uptimeMillis() - t0) + "}");
                        else main.postDelayed(poll[0], 400);
                    } });
                poll[0].run();
                return;
            }
            case "ask": {
                // Shows a question with its options on the island, so the answer is a tap.
                JSONArray a = act.optJSONArray("options");
                // A missing options array gives no options.
                String[] opts = new String[a == null ? 0 : a.length()];
                for (int i = 0; i < opts.length; i++) opts[i] = a.optString(i);
                // The question is shown only while the island is up. The reply is ok either way.
                if (island != null && island.shown())
                    island.ask(act.optString("request"), act.optString("question"), opts);
                done.done(ok("")); return; }
            case "unask": {
                // Takes the question off the island.
                if (island != null) island.unask(act.optString("request", null));
                done.done(ok("")); return; }
            case "hide": hideOverlay(); done.done(ok("")); return;
            case "think": {
                // Shows the agent's current thought on the island.
                if (island != null && island.shown()) island.setThought(act.optString("text", ""));
                done.done(ok("")); return; }
            case "need_screen": {
                // Asks the user, by a note, to let the agent use the screen; the answer shows up in idle.
                screenAnswer = "";
                Notes.show(this, new JSONObject().put("key", "screen").put("kind", "screen")
                        .put("title", act.optString("title", "TruceAI wants your screen"))
                        .put("text", act.optString("text", "")));
                done.done(ok("")); return; }
            case "screen_done":
                screenAnswer = null;
                Notes.cancel(this, "screen");
                done.done(ok("")); return;
            case "hidden_open": {
                // Opens the hidden display off the main thread and switches the agent to it.
                offMain(done, () -> {
                    JSONObject r = HiddenScreen.open(this);
                    int display = r.optInt("display", -1);
                    // A display id of 0 or less is taken as a failed open, and the agent stays
                    // where it was.
                    if (display > 0) {
                        int[] wh = {r.optInt("w"), r.optInt("h")};
                        // The switch happens on the main thread, because agentDisplay and
                        // hiddenSize are read there by every act.
                        main.post(() -> {
                            agentDisplay = display;
                            hiddenSize = wh;
                            placeBoard();
                        });
                    }
                    return r.toString();
                });
                return; }
            case "hidden_setup": {
                // Setting up the hidden display blocks, so it runs off the main thread.
                offMain(done, () -> { HiddenScreen.setup(this); return ok(""); });
                return; }
            case "hidden_state": {
                offMain(done, () -> new JSONObject().put("state", HiddenScreen.state(this)).put("on", hidden()).toString());
                return; }
            case "hidden_off":
                // Going back to the real screen needs no blocking work, so it is done right here.
                agentDisplay = Display.DEFAULT_DISPLAY; hiddenSize = null;   // the agent goes back to the real screen
                done.done(ok("")); return;
            case "status": {
                showOverlay();
                if (island != null) island.setText(act.optString("text", ""));
                done.done(ok("")); return;
            }
            case "wake": {
                // A secure lock screen is left to the user: the answer says so.
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // On a secure device, a locked or off screen is never swiped. The reply says
                // secure so the user can unlock.
                if (km.isDeviceSecure() && (km.isKeyguardLocked() || !pm.isInteractive())) {
                    done.done(new JSONObject().put("ok", false).put("secure", true).toString());
                    return;
                }
                if (!pm.isInteractive())
                    pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "truceai:wake").acquire(4000);
                // 700 ms gives the screen time to turn on before the keyguard is checked.
                main.postDelayed(() -> {
                    if (!km.isKeyguardLocked()) { done.done("{\"ok\":" + pm.isInteractive() + "}"); return; }
                    // Swipe up over the insecure keyguard, then report whether it is gone. The keyguard
                    // is on the real screen, also while the agent is on the hidden display.
                    int display = agentDisplay;
                    agentDisplay = Display.DEFAULT_DISPLAY;
                    try {
                        int[] wh = size();
                        // A swipe from 85% to 30% of the height up the screen center, over 260 ms. The
                        // result is checked 700 ms later.
                        gesture(wh[0] / 2, Math.round(wh[1] * 0.85f), wh[0] / 2, Math.round(wh[1] * 0.3f), 260, t ->
                                main.postDelayed(() -> done.done("{\"ok\":"
                                        + (!km.isKeyguardLocked() && pm.isInteractive()) + "}"), 700), "unlocked");
                    } finally { agentDisplay = display; }
                }, 700);
                return; }
            case "idle":
                PowerManager pmIdle = (PowerManager) getSystemService(POWER_SERVICE);
                KeyguardManager kmIdle = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                String[] fr = front();
                boolean home = isHome(fr);
                done.done(new JSONObject()
                        .put("ms", SystemClock.uptimeMillis() - lastUser)
                        .put("stopped", stopped)
                        .put("screen", !pmIdle.isInteractive() ? "off" : kmIdle.isKeyguardLocked() ? "locked" : "on")
                        .put("frontPkg", fr[0])
                        .put("front", fr[1])
                        .put("home", home)
                        .put("truce", MainActivity.inFront)
                        .put("typing", SystemClock.uptimeMillis() - lastTruceTyping)
                        .put("split", split())
                        .put("shade", userShade())
                        .put("hidden", hidden())
                        .put("answer", screenAnswer == null ? JSONObject.NULL : screenAnswer)
                        .put("notes", ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled())
                        .toString());
                // stopped is reported once and then cleared, so each stop request shows up in
                // exactly one idle.
                stopped = false;
                return;
            case "split":
                if (split()) { done.done(new JSONObject().put("split", true).toString()); return; }
                performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                // Answer from the window list once the split has had time to happen.
                main.postDelayed(() -> {
                    try { done.done(new JSONObject().put("split", split()).toString()); }
                    catch (Exception e) { done.done(err("No split screen here.")); }
                }, 1200);
                return;
        }
        // Acts handled above do not touch the screen and do not mark the agent active. Only those
        // below do.
        lastAgent = SystemClock.uptimeMillis();   // every act on the screen marks the agent as active
        AccessibilityNodeInfo node = node(act);
        switch (action) {
            case "scroll": {
                // Scroll the node or its nearest scrollable ancestor; otherwise swipe across the middle of the screen.
                String dir = act.optString("direction", "down");
                boolean forward = dir.equals("down") || dir.equals("right");
                // The walk goes up from the node to the first scrollable ancestor that accepts the
                // scroll. Ancestors that refuse are passed over.
                for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
                    if (n.isScrollable()) {
                        pointTo(point(act, n), n);
                        if (n.performAction(forward ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                            done.done(ok("scrolled " + dir));
                            return;
                        }
                    }
                }
                int[] wh = size();
                boolean vertical = dir.equals("down") || dir.equals("up");
                // The fallback swipe covers a third of the screen, centered. For example, on a
                // 2400 px tall screen, half is 400, so a down scroll swipes from y 1600 up to 800.
                int cx = wh[0] / 2, cy = wh[1] / 2, half = (vertical ? wh[1] : wh[0]) / 3 / 2;
                pointTo(new int[]{cx, cy}, null);
                // Scrolling forward (down) moves the finger up, and the reverse for up.
                if (vertical) gesture(cx, forward ? cy + half : cy - half, cx, forward ? cy - half : cy + half, 280, done, "scrolled " + dir);
                else gesture(forward ? cx + half : cx - half, cy, forward ? cx - half : cx + half, cy, 280, done, "scrolled " + dir);
                return; }
            case "click":
            case "long_press": {
                boolean lp = action.equals("long_press");
                int[] xy = point(act, node);
                pointTo(xy, node);
                AccessibilityNodeInfo target = node;
                after(done, () -> {
                    // Click the node or its nearest clickable ancestor; fall back to a tap at the point.
                    AccessibilityNodeInfo n = target;
                    while (n != null && (lp ? !n.isLongClickable() : !n.isClickable())) n = n.getParent();
                    if (n != null && n.performAction(lp ? AccessibilityNodeInfo.ACTION_LONG_CLICK : AccessibilityNodeInfo.ACTION_CLICK)) {
                        board.press(xy[0], xy[1]);
                        done.done(ok("pressed"));
                        return;
                    }
                    // The tap falls back to a still stroke at the point: 650 ms for a long press
                    // and 60 ms for a tap.
                    gesture(xy[0], xy[1], xy[0], xy[1], lp ? 650 : 60, done, lp ? "long-pressed" : "tapped");
                });
                return; }
            case "double_tap": {
                int[] xy = point(act, node);
                pointTo(xy, node);
                after(done, () -> {
                    board.press(xy[0], xy[1]);
                    Path p = new Path(); p.moveTo(xy[0], xy[1]); p.lineTo(xy[0], xy[1]);
                    GestureDescription g = gestureBuilder()
                            .addStroke(new GestureDescription.StrokeDescription(p, 0, 40))
                            .addStroke(new GestureDescription.StrokeDescription(p, 140, 40)).build();
                    send(g, done, "double-tapped");
                });
                return; }
            case "drag": {
                // A real drag on Android 8 and up: a stroke that lingers, moves, then lifts.
                int[] xy = point(act, node);
                int[] to = new int[2];
                int[] wh0 = size();
                to[0] = Math.round((float) act.optDouble("to_x", 500) * wh0[0] / 1000f);
                to[1] = Math.round((float) act.optDouble("to_y", 500) * wh0[1] / 1000f);
                // The move lasts at least 200 ms, 700 by default.
                int ms = Math.max(200, act.optInt("ms", 700));
                pointTo(xy, node);
                after(done, () -> {
                    // Before Android 8 strokes cannot be continued, so the drag is one long swipe
                    // with 600 ms added for the hold.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { gesture(xy[0], xy[1], to[0], to[1], ms + 600, done, "dragged"); return; }
                    Path p1 = new Path(); p1.moveTo(xy[0], xy[1]); p1.lineTo(xy[0], xy[1]);
                    board.press(xy[0], xy[1]);
                    // A 600 ms still hold is left open (willContinue true), so the item is picked
                    // up before it moves.
                    GestureDescription.StrokeDescription s1 = new GestureDescription.StrokeDescription(p1, 0, 600, true);
                    GestureDescription g1 = gestureBuilder().addStroke(s1).build();
                    // The user-touch filter is kept off across both strokes. touched() restores it
                    // only on the end paths.
                    agentTouchUntil = Long.MAX_VALUE;
                    boolean took = dispatchGesture(g1, new GestureResultCallback() {
                        @Override public void onCompleted(GestureDescription d) {
                            Path p2 = new Path(); p2.moveTo(xy[0], xy[1]); p2.lineTo(to[0], to[1]);
                            if (board != null) board.glide(xy[0], xy[1], to[0], to[1], ms);
                            // The move continues the held stroke and lifts at the end. send then
                            // restores the touch filter.
                            send(gestureBuilder().addStroke(s1.continueStroke(p2, 0, ms, false)).build(), done, "dragged");
                        }
                        @Override public void onCancelled(GestureDescription d) { touched(); done.done(err("The drag was cancelled (the user may have touched the screen).")); }
                    }, main);
                    if (!took) { touched(); done.done(err("Couldn't touch the screen.")); }
                });
                return; }
            case "swipe": {
                int[] from = new int[2];
                int[] wh = size();
                from[0] = Math.round((float) act.optDouble("x", 500) * wh[0] / 1000f);
                from[1] = Math.round((float) act.optDouble("y", 700) * wh[1] / 1000f);
                int x2 = Math.round((float) act.optDouble("to_x", 500) * wh[0] / 1000f);
                int y2 = Math.round((float) act.optDouble("to_y", 300) * wh[1] / 1000f);
                pointTo(from, null);
                after(done, () -> gesture(from[0], from[1], x2, y2, Math.max(80, act.optInt("ms", 300)), done, "swiped"));
                return; }
            case "zoom": {
                // Two fingers around the target move apart to zoom in and together to zoom out.
                boolean in = !act.optString("direction", "in").equals("out");
                int[] xy = point(act, node);
                int[] wh = size();
                // The fingers sit on a diagonal around the point: 28% and 5% of the width. On 1080
                // wide that is 302 and 54 px.
                int R = Math.round(wh[0] * 0.28f), r = Math.round(wh[0] * 0.05f);
                // For zoom in the fingers start near and end far, and for zoom out the reverse.
                int near = in ? r : R, far = in ? R : r;
                // clamp keeps every finger at least 2 px inside the screen.
                int[] a0 = clamp(xy[0] - near, xy[1] - near, wh);
                int[] b0 = clamp(xy[0] - far, xy[1] - far, wh);
                int[] a1 = clamp(xy[0] + near, xy[1] + near, wh);
                int[] b1 = clamp(xy[0] + far, xy[1] + far, wh);
                pointTo(a0, null);
                after(done, () -> {
                    Path p1 = new Path();
                    Path p2 = new Path();
                    p1.moveTo(a0[0], a0[1]);
                    p1.lineTo(b0[0], b0[1]);
                    p2.moveTo(a1[0], a1[1]);
                    p2.lineTo(b1[0], b1[1]);
                    board.glide(a0[0], a0[1], b0[0], b0[1], 450);
                    send(gestureBuilder()
                            .addStroke(new GestureDescription.StrokeDescription(p1, 0, 450))
                            .addStroke(new GestureDescription.StrokeDescription(p2, 0, 450)).build(),
                            done, in ? "zoomed in" : "zoomed out");
                });
                return; }
            case "type": {
                if (node == null) node = inputFocus();
                if (node == null) { done.done(err("No field to type into: tap one first, or give its number.")); return; }
                pointTo(point(act, node), node);
                node.refresh();   // what the field holds now, not at the last read
                // A field showing its hint as its text counts as empty.
                CharSequence hint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? node.getHintText() : null;
                // A field whose text equals its hint counts as empty, so the hint is not kept as a
                // prefix.
                boolean keep = node.getText() != null && !(hint != null && node.getText().toString().equals(hint.toString()));
                // Without replace, the new text is added after what the field holds.
                String base = act.optBoolean("replace", false) || !keep ? "" : node.getText().toString();
                Bundle args = new Bundle();
                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, base + act.optString("text", ""));
                if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
                    done.done(err("That field doesn't take text.")); return;
                }
                // Enter after typing needs Android 11. Below that it is skipped silently.
                if (act.optBoolean("enter", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
                done.done(ok("typed")); return; }
            case "key": {
                String key = act.optString("key", "").toLowerCase(Locale.ROOT);
                // Enter goes to the field, never to the screen: there is no global enter.
                if (key.equals("enter") || key.equals("search") || key.equals("go") || key.equals("send")) {
                    // The given node, or whatever has the input focus.
                    if (node == null) node = inputFocus();
                    // ACTION_IME_ENTER needs Android 11. Below that, enter always reports no
                    // field.
                    boolean did = node != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
                    done.done(did ? ok("pressed " + key) : err("No field is waiting for enter: tap the search or send button instead."));
                    return;
                }
                // On the hidden display only back is supported, sent there as a key event.
                if (hidden()) {
                    if (!key.equals("back")) { done.done(err("The agent's own screen has only back (no home screen, recents or notifications): open starts any app on it.")); return; }
                    offMain(done, () -> {
                        JSONObject r = HiddenScreen.ask(new JSONObject().put("op", "key").put("code", KeyEvent.KEYCODE_BACK));
                        return r.has("error") ? err(r.optString("error")) : ok("pressed back");
                    }); return;
                }
                // Keys with no global action, or unknown names, give -1 and an error listing the
                // keys.
                int which = key.equals("back") ? GLOBAL_ACTION_BACK
                        : key.equals("home") ? GLOBAL_ACTION_HOME
                        : (key.equals("recents") || key.equals("apps")) ? GLOBAL_ACTION_RECENTS
                        : key.equals("notifications") ? GLOBAL_ACTION_NOTIFICATIONS
                        : key.equals("quick_settings") ? GLOBAL_ACTION_QUICK_SETTINGS
                        : key.equals("split_screen") ? GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN : -1;
                if (which < 0) {
                    done.done(err("Keys: back, home, recents, notifications, quick_settings, split_screen, enter."));
                    return;
                }
                done.done(performGlobalAction(which) ? ok("pressed " + key) : err("Couldn't press " + key + "."));
                return; }
            case "open": {
                // On the hidden display an app is launched there instead.
                if (hidden()) { openHidden(act, done); return; }
                // by package name
                String pkgName = act.optString("pkg", "");
                if (!pkgName.isEmpty()) {
                    Intent li = getPackageManager().getLaunchIntentForPackage(pkgName);
                    if (li == null) { done.done(err("That app is gone.")); return; }
                    startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | (act.optBoolean("beside", false) ? Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT : 0)));
                    done.done(ok("brought " + label(pkgName) + " back"));
                    return;
                }
                // By web address, or else by app label: an exact match first, otherwise the first partial one.
                String key = act.optString("app", "").toLowerCase(Locale.ROOT).trim();
                // The pattern takes a dotted host, optionally with a scheme and a path, as a web
                // address. For example, example.com/news opens in the browser, while Maps is
                // looked up by label.
                if (key.matches("^(https?://)?[\\w-]+(\\.[\\w-]+)+(/\\S*)?$")) {
                    String url = act.optString("app", "").trim();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            url.matches("(?i)^https?://.*") ? url : "https://" + url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    done.done(ok("opened " + url + " in the browser"));
                    return;
                }
                List<ResolveInfo> all = getPackageManager().queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
                ResolveInfo exact = null, partial = null;
                // The first exact label match ends the search. Otherwise the first label
                // containing the name is used.
                for (ResolveInfo ri : all) {
                    String lab = ri.loadLabel(getPackageManager()).toString().toLowerCase(Locale.ROOT);
                    if (lab.equals(key)) { exact = ri; break; }
                    if (partial == null && lab.contains(key)) partial = ri;
                }
                ResolveInfo hit = exact != null ? exact : partial;
                if (hit == null) { done.done(err("No app called \"" + act.optString("app") + "\" on this phone.")); return; }
                Intent li = getPackageManager().getLaunchIntentForPackage(hit.activityInfo.packageName);
                if (li == null) { done.done(err("That app can't be opened.")); return; }
                startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (act.optBoolean("beside", false) ? Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT : 0)));
                done.done(ok("opened " + hit.loadLabel(getPackageManager())));
                return;
            }
            case "screenshot": {
                // Screenshots need Android 11.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { done.done(err("Pictures of the screen need Android 11 or newer.")); return; }
                boolean jpeg = act.optBoolean("jpeg", false);
                // Screenshots of the hidden display are taken at once, with no overlays taken
                // down.
                if (hidden()) shot(done, act, jpeg, false);  // the hidden display has no overlays to take down
                // On 14+ the picture is put together window by window; below, the overlays step away for one screenshot.
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) cleanShot(bmp -> done.done(picture(bmp, act, jpeg)),
                        () -> shot(done, act, jpeg, true));
                else shot(done, act, jpeg, true);
                return; }
        }
        done.done(err("Unknown action " + action));
    }

    // Launches an app or a web address on the hidden display, off the main thread.
    private void openHidden(JSONObject act, Done done) {
        String key = act.optString("app", "").trim(), k = key.toLowerCase(Locale.ROOT);
        String pkg = act.optString("pkg", ""), url = "";
        // A package given outright skips both the web address and the label search.
        if (pkg.isEmpty() && k.matches("^(https?://)?[\\w-]+(\\.[\\w-]+)+(/\\S*)?$"))
            url = key.matches("(?i)^https?://.*") ? key : "https://" + key;
        else if (pkg.isEmpty()) {
            PackageManager pm = getPackageManager();
            ResolveInfo hit = null;
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                String lab = ri.loadLabel(pm).toString().toLowerCase(Locale.ROOT);
                if (lab.equals(k)) { hit = ri; break; }
                // The first partial match is kept, and an exact match later in the list replaces
                // it.
                if (hit == null && lab.contains(k)) hit = ri;
            }
            if (hit == null) { done.done(err("No app called \"" + key + "\" on this phone.")); return; }
            pkg = hit.activityInfo.packageName; key = hit.loadLabel(pm).toString();
        } else key = label(pkg);
        final String p = pkg, u = url, lab = key;
        offMain(done, () -> {
            JSONObject r = HiddenScreen.ask(new JSONObject().put("op", "launch").put("pkg", p).put("url", u));
            if (r.has("error")) return err(r.optString("error"));
            // The pause gives the launched app time to draw before the reply, and a web page is
            // given longer.
            Thread.sleep(u.isEmpty() ? 900 : 1500); // give it time to draw
            return ok("opened " + lab + " on your own screen");
        });
    }

    private void offMain(Done done, Callable<String> fn) {
        bg.execute(() -> {
            String out;
            // Exceptions in fn become error replies, and the reply is posted back to the main
            // thread.
            try { out = fn.call(); } catch (Exception e) { out = err(e.getMessage() == null ? e.toString() : e.getMessage()); }
            String fin = out;
            main.post(() -> done.done(fin));
        });
    }

    // A small grey-level fingerprint of a screenshot, for telling screens apart.
    private static int[] print(AccessibilityService.ScreenshotResult r) {
        Bitmap b = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
        if (b == null) return null;
        // The hardware-backed bitmap is copied into ARGB_8888 first. Scaling and getPixels need a
        // software bitmap, and the buffer is closed right after the copy.
        b = b.copy(Bitmap.Config.ARGB_8888, false);
        r.getHardwareBuffer().close();
        // The screen is shrunk to 36 x 80 cells, 2880 values, so a comparison is cheap and
        // tolerant of small shifts. The 36:80 shape roughly follows a tall phone screen.
        Bitmap s = Bitmap.createScaledBitmap(b, 36, 80, true);
        int[] px = new int[36 * 80];
        s.getPixels(px, 0, 36, 0, 0, 36, 80);
        for (int i = 0; i < px.length; i++) {   // weighted grey level
            int p = px[i];
            // Grey = (3R + 6G + B) / 10. For example, pure green 0x00FF00 gives 6 × 255 / 10 =
            // 153.
            px[i] = (3 * ((p >> 16) & 255) + 6 * ((p >> 8) & 255) + (p & 255)) / 10;
        }
        return px;
    }

    // Apart means more than four cells differ by more than 18 grey levels, so small changes
    // do not count.
    private static boolean apart(int[] a, int[] b) {
        // Prints of different sizes are always apart.
        if (a.length != b.length) return true;
        int c = 0;
        // Counting stops as soon as a fifth cell differs by more than 18, so a blinking cursor or
        // a clock digit touching a few cells does not count as a change.
        for (int i = 0; i < a.length; i++) if (Math.abs(a[i] - b[i]) > 18 && ++c > 4) return true;
        return false;
    }

    // Hides or shows the agent's own overlays around a screenshot.
    private void ownUi(boolean up) {
        if (board != null) board.setVisibility(up ? View.VISIBLE : View.INVISIBLE);
        if (drawLayer != null) drawLayer.setVisible(up);
        if (island != null) island.setInvisible(!up || MainActivity.inFront);
    }

    // A screenshot of the default display with the agent's overlays hidden; gone runs on any failure.
    private void userShot(Consumer<Bitmap> got, Runnable gone) {
        ownUi(false);
        // The 70 ms delay lets the hidden overlays leave the screen before the shot is taken.
        main.postDelayed(() -> takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult r) {
                // The overlays come back before the bitmap work, so a failure below cannot leave
                // them hidden.
                ownUi(true);
                try {
                    Bitmap b = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                    b = b.copy(Bitmap.Config.ARGB_8888, false);
                    r.getHardwareBuffer().close();
                    got.accept(b);
                } catch (Exception e) { gone.run(); }
            }
            @Override public void onFailure(int code) { ownUi(true); gone.run(); }
        }), 70);
    }

    // One screenshot of the agent's display, turned into a picture; hide takes the overlays down for it.
    private void shot(Done done, JSONObject act, boolean jpeg, boolean hide) {
        if (hide) ownUi(false);
        main.postDelayed(() -> takeScreenshot(agentDisplay, getMainExecutor(), new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult r) {
                if (hide) ownUi(true);
                try {
                    Bitmap b = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                    b = b.copy(Bitmap.Config.ARGB_8888, false);
                    r.getHardwareBuffer().close();
                    done.done(picture(b, act, jpeg));
                } catch (Exception e) { done.done(err("Couldn't take the picture.")); }
            }
            @Override public void onFailure(int code) {
                if (hide) ownUi(true);
                done.done(err("Couldn't take the picture (" + code + ").")); }
        }), hide ? 70 : 0);
    }

    // On 14+: a picture put together from one screenshot per window, bottom up, on black, with
    // the accessibility overlays left out. gone runs when there is nothing to take.
    private void cleanShot(Consumer<Bitmap> got, Runnable gone) {
        List<AccessibilityWindowInfo> ws = new ArrayList<>();
        try {
            for (AccessibilityWindowInfo w : getWindows())
                if (w.getType() != AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) ws.add(w);
        } catch (Exception e) { gone.run(); return; }
        if (ws.isEmpty()) { gone.run(); return; }
        // Sorting by layer, lowest first, paints each upper window over the ones below it.
        ws.sort(Comparator.comparingInt(AccessibilityWindowInfo::getLayer));   // bottom up
        // The canvas has the size of the real screen, whose windows these are (also for draw_look
        // while the agent is on the hidden display), and the windows are painted at their screen
        // bounds.
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        Bitmap out = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.drawColor(Color.BLACK);
        windowShot(ws, 0, 0, cv, out, got, gone);
    }

    // Paints each window's screenshot at its place on the canvas, one after another. A shot
    // refused for coming too soon after another is asked again after 40 ms, up to 8 times;
    // other failures skip the window, unless it is the only one.
    private void windowShot(List<AccessibilityWindowInfo> ws, int i, int tries, Canvas cv,
                            Bitmap out, Consumer<Bitmap> got, Runnable gone) {
        if (i >= ws.size()) { got.accept(out); return; }
        AccessibilityWindowInfo w = ws.get(i);
        Rect b = new Rect(); w.getBoundsInScreen(b);
        takeScreenshotOfWindow(w.getId(), getMainExecutor(), new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult r) {
                try {
                    Bitmap f = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                    if (f != null) cv.drawBitmap(f.copy(Bitmap.Config.ARGB_8888, false), b.left, b.top, null);
                    r.getHardwareBuffer().close();
                } catch (Exception ignored) {}
                windowShot(ws, i + 1, 0, cv, out, got, gone);
            }
            @Override public void onFailure(int code) {
                // A refusal for coming too soon is retried after 40 ms, up to 8 times, which is
                // about 320 ms at most.
                if (code == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT && tries < 8)
                    main.postDelayed(() -> windowShot(ws, i, tries + 1, cv, out, got, gone), 40);
                else if (i == 0 && ws.size() == 1) gone.run();
                else windowShot(ws, i + 1, 0, cv, out, got, gone);
            }
        });
    }

    // The picture as JSON: "png" is the gridded copy (JPEG when asked), "clean" a half-size
    // copy without the grid. A region from x..to_x, y..to_y is cropped and enlarged.
    private String picture(Bitmap b, JSONObject act, boolean jpeg) {
        try {
            String clean;
            Bitmap png;
            if (act.has("x") && act.has("to_x")) {
                // A region: crop, then scale the crop up so the reading is sharper than the
                // frame. The grid names screen positions, so the crop is re-gridded.
                float rx1 = (float) Math.max(0, Math.min(act.optDouble("x"), act.optDouble("to_x")));
                float rx2 = (float) Math.min(1000, Math.max(act.optDouble("x"), act.optDouble("to_x")));
                float ry1 = (float) Math.max(0, Math.min(act.optDouble("y", 0), act.optDouble("to_y", 1000)));
                float ry2 = (float) Math.min(1000, Math.max(act.optDouble("y", 0), act.optDouble("to_y", 1000)));
                // A region is at least 20 wide and tall on the 0-1000 map, and held inside it.
                if (rx2 - rx1 < 20) { rx2 = Math.min(1000, rx1 + 20); rx1 = rx2 - 20; }
                if (ry2 - ry1 < 20) { ry2 = Math.min(1000, ry1 + 20); ry1 = ry2 - 20; }
                // Region to pixels. For example, x 100..300 on a 1080-wide bitmap gives cx 108 and
                // cw 216.
                int cx = Math.round(b.getWidth() * rx1 / 1000), cy = Math.round(b.getHeight() * ry1 / 1000);
                int cw = Math.max(1, Math.min(b.getWidth() - cx, Math.round(b.getWidth() * (rx2 - rx1) / 1000)));
                int ch = Math.max(1, Math.min(b.getHeight() - cy, Math.round(b.getHeight() * (ry2 - ry1) / 1000)));
                Bitmap c = Bitmap.createBitmap(b, cx, cy, cw, ch);
                // The crop is enlarged toward 960 px on its long side, at most 3 times. For
                // example, cw 216 gives z = min(3, 4.44) = 3, so the result is 648 px wide.
                float z = Math.min(3f, 960f / Math.max(cw, ch));
                png = Bitmap.createScaledBitmap(c,
                        Math.max(1, Math.round(cw * z)), Math.max(1, Math.round(ch * z)), true);
                // The clean copy is taken before the grid is drawn, since gridPart may draw on png
                // itself.
                clean = plain(png, jpeg);
                png = gridPart(png, rx1, ry1, rx2, ry2);
            } else {
                // The whole screen, at most 720 wide.
                int cw = Math.min(720, b.getWidth());
                Bitmap wire = Bitmap.createScaledBitmap(b, cw,
                        Math.round(b.getHeight() * (cw / (float) b.getWidth())), true);
                clean = plain(wire, jpeg);
                png = grid(wire);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            png.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 88 : 100, out);
            return new JSONObject().put("png", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).put("clean", clean).toString();
        } catch (Exception e) { return err("Couldn't take the picture."); }
    }

    // Runs a step 240 ms later, once the pointer has moved there; an exception in it becomes
    // an error reply rather than silence.
    private void after(Done done, Step s) {
        main.postDelayed(() -> {
            lastAgent = SystemClock.uptimeMillis();
            try { if (board == null) showOverlay(); s.run(); }
            catch (Exception e) { done.done(err(e.getMessage() == null ? e.toString() : e.getMessage())); }
        }, 240);
    }
    private static int[] clamp(int x, int y, int[] wh) {
        return new int[]{ Math.max(2, Math.min(wh[0] - 2, x)), Math.max(2, Math.min(wh[1] - 2, y)) };
    }

    // The picture at half size without the grid, as base64.
    private static String plain(Bitmap b, boolean jpeg) {
        Bitmap half = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / 2), Math.max(1, b.getHeight() / 2), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        half.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 85 : 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // Labelled lines every 100 of the 0-1000 map, so targets can be named by these numbers.
    private static Bitmap grid(Bitmap b) {
        // A bitmap that is already mutable is drawn on in place.
        Bitmap g = b.isMutable() ? b : b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(g);
        int w = g.getWidth(), h = g.getHeight();
        Paint line = new Paint();
        line.setColor(Color.argb(110, 255, 0, 170));
        line.setStrokeWidth(Math.max(1f, w / 500f));
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.rgb(255, 60, 190));
        label.setTextSize(Math.max(12f, w / 42f));
        label.setFakeBoldText(true);
        label.setShadowLayer(3f, 0, 0, Color.BLACK);
        for (int i = 1; i < 10; i++) {
            float x = w * i / 10f, y = h * i / 10f;
            cv.drawLine(x, 0, x, h, line);
            cv.drawLine(0, y, w, y, line);
            // Line i stands for i × 100 on the 0-1000 map. For example, the fifth line is labelled
            // 500 at the middle.
            cv.drawText(String.valueOf(i * 100), x + 3, label.getTextSize() + 2, label);
            cv.drawText(String.valueOf(i * 100), 3, y - 3, label);
        }
        return g;
    }
    // The same grid over a cropped region, labelled with the region's own screen numbers.
    private static Bitmap gridPart(Bitmap b, float x1, float y1, float x2, float y2) {
        Bitmap g = b.isMutable() ? b : b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(g);
        int w = g.getWidth(), h = g.getHeight();
        Paint line = new Paint();
        line.setColor(Color.argb(120, 255, 0, 170));
        line.setStrokeWidth(Math.max(1f, w / 600f));
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.rgb(255, 60, 190));
        label.setTextSize(Math.max(13f, w / 45f));
        label.setFakeBoldText(true);
        label.setShadowLayer(3f, 0, 0, Color.BLACK);
        // The step adapts to the region: a thin slice must not print the same number down its whole height.
        int[] steps = {5, 10, 20, 25, 50, 100}; int sx = 100, sy = 100;
        // The first step that gives at most 12 lines across is used. For example, a region
        // 300..400 wide (100 units) picks 10, which gives lines at 300, 310, … 400.
        for (int s : steps) { if ((x2 - x1) / s <= 12) { sx = s; break; } }
        // Up to 16 lines are allowed down, since screens are tall.
        for (int s : steps) { if ((y2 - y1) / s <= 16) { sy = s; break; } }
        // Lines start at the first multiple of the step inside the region and are placed by their
        // share of the region.
        for (int v = (int) Math.ceil(x1 / sx) * sx; v <= x2; v += sx) {
            float x = (v - x1) / (x2 - x1) * w;
            cv.drawLine(x, 0, x, h, line);
            cv.drawText(String.valueOf(v), x + 3, label.getTextSize() + 2, label);
        }
        for (int v = (int) Math.ceil(y1 / sy) * sy; v <= y2; v += sy) {
            float y = (v - y1) / (y2 - y1) * h;
            cv.drawLine(0, y, w, y, line);
            cv.drawText(String.valueOf(v), 3, y - 3, label);
        }
        return g;
    }

    private void gesture(int x1, int y1, int x2, int y2, int ms, Done done, String word) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        if (board != null) {
            if (x1 == x2 && y1 == y2) board.press(x1, y1);
            else board.glide(x1, y1, x2, y2, ms);
        }
        send(gestureBuilder().addStroke(new GestureDescription.StrokeDescription(p, 0, ms)).build(), done, word);
    }
    /**
     * While a gesture runs, outside touches are not taken as the user's.
     */
    private void touching() { agentTouchUntil = Long.MAX_VALUE; }
    /**
     * A 700 ms grace period after a gesture ends covers touch events that arrive late from the
     * agent's own stroke.
     */
    private void touched() { agentTouchUntil = SystemClock.uptimeMillis() + 700; }
    private void send(GestureDescription g, Done done, String word) {
        touching();
        // A gesture the system refuses to take is reported at once, and the touch filter is
        // restored.
        if (!dispatchGesture(g, new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription d) { touched(); lastAgent = SystemClock.uptimeMillis(); done.done(ok(word)); }
            // The word minus "ed" names the gesture. For example, "swiped" becomes "swip" and
            // "tapped" becomes "tapp".
            @Override public void onCancelled(GestureDescription d) { touched(); done.done(err("The " + word.replace("ed", "") + " was cancelled (the user may have touched the screen).")); }
        }, main)) { touched(); done.done(err("Couldn't touch the screen.")); }
    }
    private void pointTo(int[] xy, AccessibilityNodeInfo n) {
        showOverlay();
        // No pointer on the hidden display.
        if (hidden()) return;
        // With no agent app known yet, take the app in front, unless it is this one.
        if (agentPkg.isEmpty()) {
            String[] fr = front();
            if (!fr[0].isEmpty() && !fr[0].equals(getPackageName())) agentPkg = fr[0];
        }
        placeBoard();
        board.moveTo(xy[0], xy[1]);
    }

    // An answer from the island: null opens the app, anything else goes to MainActivity as
    // the answer to the request.
    private void answerFromPill(String request, String value) {
        if (value == null) {
            try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); }
            catch (Exception ignored) {}
            return;
        }
        try { MainActivity.fromNote(new JSONObject().put("kind", "answer").put("request", request).put("value", value)); }
        catch (Exception ignored) {}
    }

    private void showOverlay() {
        // The overlay counts as on only when the board exists and the island is shown. Otherwise
        // missing parts are added.
        if (board != null && island != null && island.shown()) return;  // already on
        try { addOverlay(); }
        catch (RuntimeException e) {
            // Leaving parts behind would make the next call skip adding anything, so tear
            // down and report.
            hideOverlay(); island = null; throw e;
        }
    }

    private void addOverlay() {
        if (board == null) {
            board = new Board(this);
            WindowManager.LayoutParams bp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // Reach into the cutout on the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) bp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            wm.addView(board, bp);
            placeBoard();
        }
        if (island == null) {
            // The stop tap only flags stopped. The agent learns of it from the next idle.
            island = new Island(this, wm, () -> {
                stopped = true;   // reported by the next idle
                island.setText("Stopping…");
            }, this::answerFromPill);
        }
        island.show();
        // The island stays invisible while MainActivity is in front.
        island.setInvisible(MainActivity.inFront);
    }

    private void hideOverlay() {
        try { if (board != null) wm.removeView(board); }
        catch (Exception ignored) {}
        if (island != null) island.hide();
        // board is cleared even when removing it failed, so the next showOverlay adds a new one.
        board = null;
    }

    @Override public void onInterrupt() {}

    // An arrow pointer showing where the agent acts, with a fading ring on presses, drawn only
    // inside the agent's app window.
    static class Board extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG), ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        /**
         * Negative coordinates mean no move yet: onDraw skips the arrow, and moveTo starts from
         * the target.
         */
        private float dp, x = -100, y = -100, ring = 1f, ringX, ringY;   // -100: parked off-screen until the first move
        /**
         * Points are given in screen space. onDraw shifts by the view's screen position so that
         * they line up.
         */
        private final int[] at = new int[2];   // the view's place on screen; points are in screen space
        private ValueAnimator moving;
        private Rect area;                     // where the board may draw at all; null draws nothing

        Board(Context ctx) {
            super(ctx);
            dp = ctx.getResources().getDisplayMetrics().density;
            // Shadow layers need software rendering.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            int blue = Color.parseColor("#3d7bff");
            fill.setColor(blue);
            fill.setShadowLayer(6f * dp, 0, 0, blue);
            edge.setColor(Color.WHITE); edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(1.4f * dp);
            edge.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setColor(blue); ringPaint.setStyle(Paint.Style.STROKE); ringPaint.setStrokeWidth(2f * dp);
            // The arrow's hotspot sits at its top tip, which lands on the touch point.
            float s = dp * 1.6f;
            arrow.moveTo(s, s); arrow.lineTo(s, s * 15.2f); arrow.lineTo(s * 4.6f, s * 11.8f);
            arrow.lineTo(s * 7.1f, s * 17.6f); arrow.lineTo(s * 9.3f, s * 16.6f);
            arrow.lineTo(s * 6.9f, s * 11.0f); arrow.lineTo(s * 11.8f, s * 11.0f); arrow.close();
        }
        void setArea(Rect r) {
            // A redraw happens only when the area actually changes.
            if (r == null ? area == null : r.equals(area)) return;
            area = r; invalidate();
        }
        void moveTo(int tx, int ty) {
            float fx = x < 0 ? tx : x, fy = y < 0 ? ty : y;   // the first move starts at the target
            glide(fx, fy, tx, ty, 220);
        }
        void glide(float fx, float fy, float tx, float ty, int ms) {
            // A new glide cancels the running one, which goes on from the arrow's current spot.
            if (moving != null) moving.cancel();
            moving = ValueAnimator.ofFloat(0f, 1f).setDuration(ms);
            moving.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                x = fx + (tx - fx) * f;
                y = fy + (ty - fy) * f;
                invalidate();
            });
            moving.start();
        }
        /**
         * ring runs from 0 to 1. At 1 the ring is not drawn, so it starts hidden.
         */
        void press(float rx, float ry) {
            ringX = rx; ringY = ry;
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(380);
            a.addUpdateListener(an -> { ring = (float) an.getAnimatedValue(); invalidate(); });
            a.start();
        }
        @Override protected void onDraw(Canvas cv) {
            if (area == null) return;   // no agent app window to draw in
            getLocationOnScreen(at);
            cv.translate(-at[0], -at[1]);
            // Drawing is clipped to the agent's app window, so the pointer never covers other apps
            // or system panels.
            cv.clipRect(area);
            if (ring < 1f) {
                ringPaint.setAlpha(Math.round(255 * (1f - ring)));
                // The ring grows from 8 to 24 dp while its alpha fades from 255 to 0.
                cv.drawCircle(ringX, ringY, dp * (8 + 16f * ring), ringPaint);
            }
            if (x < 0) return;
            cv.save();
            // The shift by 1.6 dp puts the arrow's tip at (s, s) exactly on the point.
            cv.translate(x - 1.6f * dp, y - 1.6f * dp);
            cv.drawPath(arrow, fill);
            cv.drawPath(arrow, edge);
            cv.restore();
        }
    }
}
