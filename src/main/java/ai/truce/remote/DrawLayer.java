/*
 * Tracks regions of other apps' windows through the accessibility tree and tells an overlay
 * WebView page where to paint marks over them. The find, hit and on requests turn text, a point or
 * a control into Anchor records keyed by a numeric handle. The show and remove requests edit the
 * live mark map, which the page mirrors. Anchors are refreshed by tick, run either by a
 * Choreographer burst that kick starts after accessibility events or by a 500 ms idle loop; tick
 * sends only the anchor lines that changed, in one script call. settle links the two maps: it
 * drops anchors no live mark uses and, once no marks remain, releases the listener, the clear
 * button and the WebView.
 */
package ai.truce.remote;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draw-on layer — annotations pinned to AccessibilityNodeInfo objects
 * in the target app, so they follow scrolls and window moves.
 *
 * One overlay WebView (assets/www/screen-draw.html) paints the marks;
 * this class tracks the anchors and streams their CSS-pixel rectangles
 * to the page.
 *
 *  - tracking: stored node refreshed each tick; a window-pinned anchor
 *    is translated by its window's movement.
 *  - frame bursts follow accessibility events; a 500 ms tick runs
 *    otherwise while anchors exist.
 *  - the nearest scrollable ancestor's bounds are the clip.
 *  - hits return an anchor handle ("a").
 */
final class DrawLayer {

  /**
   * One tracked target and the state tick needs to follow it. For kind 1 the rect is rect0 moved
   * by however far its window has shifted from win0; for kinds 2 and 3 the rect is reread from
   * node on each tick. lost is 0 while tracking works and otherwise holds the uptime of the first
   * failure. sent is compared with each newly built line so that unchanged anchors are not resent.
   */
  static final class Anchor {
    AccessibilityNodeInfo node;   // node the mark follows
    int windowId = -1;
    /**
     * Assigned by add from nextId; it is the key in anchors, the "a" handle in hit replies, and
     * the value that live marks refer to.
     */
    int id;
    int kind;                     // 1 = window-pinned rect · 2 = element · 3 = nearest element (picture)
    final Rect rect = new Rect(); // live screen rect
    /**
     * Rect at creation; for window-pinned anchors it is the base to which the window's movement is
     * added.
     */
    final Rect rect0 = new Rect();
    /**
     * Window bounds at creation, subtracted from the window's current bounds to get the shift
     * applied to rect0.
     */
    final Rect win0 = new Rect();
    Rect clip;                    // currently enclosing scroller rect
    /**
     * Nearest scrollable ancestor found in node(); its bounds are copied into clip on every fourth
     * successful tick, and it is set to null once a refresh fails or throws.
     */
    AccessibilityNodeInfo scroller;
    boolean vis = true;
    int len = 0;                  // text-range marks: range length
    int start = -1;               // text-range marks: range start, -1 otherwise
    String q = null;              // re-measured glyph segments to send
    /**
     * Uptime of the first failed tracking attempt, 0 while tracked; removal thresholds are
     * measured from it (10 s for a dead node, 60 s for a missing window).
     */
    long lost;
    /**
     * Counts successful ticks so that the scroller is refreshed only on every fourth one.
     */
    int tick;
    /**
     * viewId and text are captured at creation so that refind can look up a replacement when the
     * node handle stops refreshing.
     */
    String viewId;
    String text;
    String sent = "";             // last payload we sent
  }

  private final TruceAccess svc;
  private final WindowManager wm;
  /**
   * Read once; every screen-pixel value is divided by it before reaching the page.
   */
  private final float dens;
  /**
   * Mark expiry, the delayed draw_show reply, the idle loop and the WebView teardown are all
   * posted here.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private WebView web;              // null until the first draw call
  private boolean loaded;           // page finished loading
  private final List<String> queued = new ArrayList<>();  // js run before page load
  private final List<String> errors = new ArrayList<>();  // sd-error console lines this batch
  private TextView clearBtn;        // floating "clear all" button
  private final Map<Integer, Anchor> anchors = new HashMap<>();
  /** Live marks by mark id (draw_remove filters it). */
  private final Map<String, JSONObject> live = new LinkedHashMap<>();
  /**
   * Only ever increases, so a handle is not reused while this object lives; add evicts the
   * smallest id, which is therefore the oldest.
   */
  private int nextId = 1;

  // Per-frame tracking burst, running until activeUntil while anchors exist.
  private long activeUntil = 0;
  /**
   * True while a frame callback is pending, so kick never posts a second one.
   */
  private boolean framing = false;
  /**
   * True while the 500 ms loop is scheduled; the loop resets it when it finds anchors empty, so
   * the next add can restart it.
   */
  private boolean idling = false;
  /**
   * Each frame runs tick and reposts itself until activeUntil has passed or no anchors remain; it
   * then clears framing so that a later kick can start a new burst.
   */
  private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
    @Override public void doFrame(long nanos) {
      tick();
      if (SystemClock.uptimeMillis() < activeUntil && !anchors.isEmpty())
        Choreographer.getInstance().postFrameCallback(this);
      else
        framing = false;
    }
  };

  DrawLayer(TruceAccess svc, WindowManager wm) {
    this.svc = svc;
    this.wm = wm;
    this.dens = svc.getResources().getDisplayMetrics().density;
  }

  // ── Draw actions ───────────────────────────────────────────────────

  /** Runs one draw action and replies through done. */
  void call(String action, JSONObject act, TruceAccess.Done done) throws Exception {

    // Every branch answers through done once; draw_show answers later from a posted task, and JSON
    // failures propagate to the caller as exceptions.
    switch (action) {
      case "draw_area": {    // → {w, h, d}
        // Real display size in physical pixels, plus density so the caller can convert to CSS
        // pixels.
        int[] s = screen();
        done.done(new JSONObject().put("w", s[0]).put("h", s[1]).put("d", dens).toString());
        break;
      }

      case "draw_find": {    // → {hits:[…]}
        // An nth below 1 is raised to 1; with all true every counted match is returned and nth
        // only affects counting.
        done.done(new JSONObject()
          .put("hits", find(act.optString("text", ""),
            Math.max(1, act.optInt("nth", 1)), act.optBoolean("all", false)))
          .toString());
        break;
      }

      case "draw_hit": {     // → {hit}
        // Missing edges default to 0 through optInt, so an empty request becomes a zero rect at
        // the origin.
        Rect r = new Rect(act.optInt("l"), act.optInt("t"), act.optInt("r"), act.optInt("b"));
        done.done(new JSONObject().put("hit", hit(r, act.optString("lock", "auto"))).toString());
        break;
      }

      case "draw_on": {      // → {hit} — re-resolve a control by node number or name
        JSONObject hit;
        // A numeric id takes precedence over name; an empty or unmatched name gives a null hit,
        // which is sent as JSON null.
        if (act.has("id")) hit = byNumber(act.optInt("id"));
        else hit = byName(act.optString("name", ""));
        done.done(new JSONObject().put("hit", hit == null ? JSONObject.NULL : hit).toString());
        break;
      }

      case "draw_show": {   // → {errors:[…sd-error console messages this batch…]}
        JSONArray marks = act.optJSONArray("marks");
        if (marks == null) marks = new JSONArray();
        // Cleared before the page receives this batch, so the reply holds only console lines that
        // arrive between here and the 220 ms reply.
        errors.clear();
        for (int i = 0; i < marks.length(); i++) {
          JSONObject m = marks.getJSONObject(i);
          String id = m.optString("id");
          // Showing an existing id replaces the stored object, and the expiry timer below checks
          // for that exact object.
          live.put(id, m);
          long fo = m.optLong("for", 0);
          // Expiry fires after for + delay + 400 ms; for example for=3000 and delay=500 give 3900
          // ms. The timer removes the mark only if the same object is still stored, so a re-show
          // under the same id outlives the old timer; settle runs in either case.
          if (fo > 0) main.postDelayed(() -> {
            if (live.get(id) == m) live.remove(id);
            settle();
          }, fo + m.optLong("delay", 0) + 400);
        }
        // If the page cannot be created, js becomes a no-op, but the reply still arrives with an
        // empty error list.
        ensureWeb();
        js("sd.add(" + marks + ")");
        for (Anchor an : anchors.values()) an.sent = "";  // force a full resend of anchor lines
        // Turning on content-change events first lets accessibility events drive kick; kick here
        // starts a burst only if anchors already exist.
        listen(true);
        showClear(true);
        kick();
        main.postDelayed(() -> {
          JSONArray errs = new JSONArray();
          for (String line : errors) errs.put(line);
          errors.clear();
          try { done.done(new JSONObject().put("errors", errs).toString()); }
          catch (Exception e) { done.done("{}"); }
        }, 220);  // let the page report console errors for this batch
        break;
      }

      case "draw_remove": {  // → {n:<removed>}
        JSONArray ids = act.optJSONArray("ids");
        String owner = act.optString("owner", "");
        JSONArray gone = new JSONArray();
        // Matching example: ids ["m1"] removes "m1" and "m1.2" but not "m10". With no ids, owner
        // "u" removes every key starting with "u:".
        for (Iterator<String> it = live.keySet().iterator(); it.hasNext(); ) {
          String k = it.next();
          boolean hit = false;
          if (ids == null) hit = k.startsWith(owner + ":");                       // no ids: everything the owner drew
          else for (int i = 0; i < ids.length(); i++)
            if (k.equals(ids.optString(i)) || k.startsWith(ids.optString(i) + ".")) hit = true;  // an id also takes its "." children
          if (hit) { gone.put(k); it.remove(); }
        }
        // Sent even when nothing matched; settle then drops anchors that no remaining mark
        // references.
        js("sd.remove(" + gone + ")");
        settle();
        done.done(new JSONObject().put("n", gone.length()).toString());
        break;
      }

      default:
        // Any other action name gets an error object as its reply.
        done.done("{\"error\":\"Unknown action " + action + "\"}");
    }
  }

  // ── Screen / window model ──────────────────────────────────────────

  private int[] screen() {
    // Real metrics cover the whole display including system bars, the same space that node and
    // window screen bounds use.
    DisplayMetrics m = new DisplayMetrics();
    wm.getDefaultDisplay().getRealMetrics(m);
    return new int[]{m.widthPixels, m.heightPixels};
  }

  /** Windows, topmost first, without accessibility overlays (ours included). */
  private List<AccessibilityWindowInfo> windows() {
    // A failure while listing windows yields an empty list, so callers find nothing rather than
    // throwing.
    List<AccessibilityWindowInfo> out = new ArrayList<>();
    try {
      for (AccessibilityWindowInfo w : svc.getWindows())
        if (w.getType() != AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) out.add(w);
    } catch (Exception ignored) {}
    // Sorted by layer, highest first, so callers that take the first matching window get the
    // topmost one; overlay windows, including this class's own, are never candidates.
    out.sort((a, b) -> Integer.compare(b.getLayer(), a.getLayer()));
    return out;
  }

  // ── draw_find: text → visible hit targets, word-level geometry ─────

  private static String norm(CharSequence s) {
    // Example: "Don’t  Stop—Now" becomes "don't stop-now". A null input gives "", which callers
    // treat as no target.
    return s == null ? "" : s.toString().toLowerCase(Locale.ROOT)
      .replace('’', '\'')     // curly quote → ASCII '
      .replace('‘', '\'')
      .replace('”', '"').replace('“', '"')
      .replace('−', '-').replace('–', '-').replace('—', '-')
      .replaceAll("\\s+", " ").trim();
  }

  /** Words must match in order; apostrophe, quote, and dash glyphs
   *  may differ; whitespace may break lines. */
  private static Pattern loose(String textRaw) {
    // Example: "don't go" compiles to quoted d, o, n, then the apostrophe class, then t, then \s+
    // between words, then g, o. Every character except the three glyph families is quoted, so
    // regex metacharacters in the search text match literally.
    StringBuilder g = new StringBuilder();
    for (String w : norm(textRaw).split(" ")) {
      if (w.isEmpty()) continue;
      if (g.length() > 0) g.append("\\s+");
      StringBuilder wg = new StringBuilder();
      for (char c : w.toCharArray()) {
        String q = Pattern.quote(String.valueOf(c));
        if (c == '\'') q = "['‘’]";
        else if (c == '"') q = "[\"“”]";
        else if (c == '-') q = "[-−–—]";
        wg.append(q);
      }
      g.append(wg);
    }
    return Pattern.compile(g.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  private JSONArray find(String text, int nth, boolean all) throws Exception {
    JSONArray out = new JSONArray();
    // Text that is blank after normalising returns no hits without walking any window.
    if (norm(text).isEmpty()) return out;
    Pattern pat = loose(text);
    // The counter is shared across windows, so nth counts matches topmost window first over the
    // whole screen.
    int[] seen = {0};
    for (AccessibilityWindowInfo w : windows()) {
      AccessibilityNodeInfo root = w.getRoot();
      if (root == null) continue;
      if (findIn(root, pat, nth, all, seen, out) && !all) break;  // nth target reached
    }
    return out;
  }

  /** Children-first walk; returns true once the nth target is found (non-all). */
  private boolean findIn(AccessibilityNodeInfo n, Pattern pat, int nth, boolean all,
                         int[] seen, JSONArray out) throws Exception {
    // An invisible node hides its whole subtree; nothing below it is matched or counted.
    if (n == null || !n.isVisibleToUser()) return false;
    int d0 = seen[0];
    // Children first: the deepest matching descendant is the real
    // target; an ancestor whose label lives further down must not
    // shadow it.
    for (int i = 0; i < n.getChildCount(); i++)
      if (findIn(n.getChild(i), pat, nth, all, seen, out)) return true;
    // If any descendant was counted, this node is not counted even when its own text matches, so a
    // container is never listed twice.
    if (seen[0] > d0) return false;  // a visible descendant label already owns this word
    CharSequence t = n.getText(), cd = n.getContentDescription();
    // Only a text match keeps the Matcher, and with it the range used for glyph rects; a match on
    // the content description alone falls back to the node bounds.
    Matcher m = (t != null) ? pat.matcher(t) : null;
    boolean hit = (m != null && m.find());
    if (!hit && (cd == null || !pat.matcher(cd).find())) return false;
    Rect mr = new Rect();
    n.getBoundsInScreen(mr);
    // Nodes under 2 px on either side are skipped and not counted.
    if (mr.width() < 2 || mr.height() < 2) return false;
    // Counted before the nth check, so skipped earlier matches still advance the index.
    int idx = ++seen[0];
    if (all || idx == nth) {
      // Kind 2 anchor on the matched node; creating it also registers it in anchors.
      Anchor an = node(AccessibilityNodeInfo.obtain(n), 2);
      // The match range lives in n's text; its glyph rects size the mark.
      List<Rect> qs = hit ? chars(n, m.start(), m.end() - m.start()) : null;
      // The range is stored only when glyph rects came back, so tick later re-measures only
      // anchors whose glyphs were measured once.
      if (qs != null && !qs.isEmpty()) { an.start = m.start(); an.len = m.end() - m.start(); }
      if (qs == null || qs.isEmpty()) {
        qs = new ArrayList<>();
        qs.add(new Rect(mr));
      }
      // The union of all segments becomes the hit's "r", and the segments themselves go out as
      // "q".
      Rect u = new Rect(qs.get(0));
      for (Rect q : qs) u.union(q);
      out.put(hitJson(an, u, qs, "text"));
    }
    // True only in nth mode once the count reaches nth; that stops the parent walks and the window
    // loop in find.
    return !all && seen[0] >= nth;
  }

  /** Per-glyph screen rects [start, start+len) in `n`'s text, grouped
   *  into line segments. Needs the extra-data character-location API
   *  (API 26+); returns null when unavailable or nothing usable comes
   *  back — the caller falls back to the node's bounds. */
  private List<Rect> chars(AccessibilityNodeInfo n, int start, int len) {
    // Below API 26, or for an empty range, there is nothing to query.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || len <= 0) return null;
    try {
      List<String> keys = n.getAvailableExtraData();
      // The node must advertise the character-location key, or the request is not made.
      if (keys == null || !keys.contains(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY))
        return null;
      Bundle b = new Bundle();
      b.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX, start);
      b.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH,
        Math.min(len, 2000));  // cap the arrayed-Rect Bundle marshal
      // A refresh that returns false means no data, and the caller falls back to the node bounds.
      if (!n.refreshWithExtraData(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY, b))
        return null;
      Parcelable[] arr = n.getExtras().getParcelableArray(
        AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY);
      if (arr == null) return null;
      List<Rect> segs = new ArrayList<>();
      Rect seg = null;
      for (Parcelable pa : arr) {
        if (!(pa instanceof RectF)) continue;  // invisible characters come as null
        RectF f = (RectF) pa;
        // Rects with no width and no height are skipped.
        if (f.width() <= 0f && f.height() <= 0f) continue;
        Rect r = new Rect(Math.round(f.left), Math.round(f.top),
          Math.round(f.right), Math.round(f.bottom));
        // Same line as the current segment → fold it in.
        if (seg != null && Math.abs(r.centerY() - seg.centerY()) <
            Math.max(4, seg.height() / 2) &&
            r.left >= seg.left - 4) seg.union(r);
        else { seg = r; segs.add(seg); }  // new line segment
      }
      // May be empty when every entry was skipped; the callers treat empty like null.
      return segs;
    } catch (Exception e) { return null; }
  }

  // ── draw_on: re-acquire a control by node handle or name ───────────

  private JSONObject byNumber(int num) throws Exception {
    AccessibilityNodeInfo n = svc.nodeAt(num);
    // A node that cannot be refreshed gives a null hit rather than a stale position.
    if (n == null || !n.refresh()) return null;
    Rect r = new Rect();
    n.getBoundsInScreen(r);
    return hitJson(node(AccessibilityNodeInfo.obtain(n), 2), r, null, "control");
  }

  private JSONObject byName(String name) throws Exception {
    String target = norm(name);
    if (target.isEmpty()) return null;
    // Slot 0 holds the smallest-area exact label match and slot 1 the smallest-area substring
    // match; bestA holds their areas.
    AccessibilityNodeInfo[] best = {null, null};   // [exact, substring]
    long[] bestA = {Long.MAX_VALUE, Long.MAX_VALUE};
    for (AccessibilityWindowInfo w : windows()) {
      named(w.getRoot(), target, best, bestA);
      // An exact match in a higher window ends the search. Substring matches are used only when no
      // window had an exact one, and a later window may replace them with a smaller one.
      if (best[0] != null) break;  // topmost window's exact match wins
    }
    AccessibilityNodeInfo n = best[0] != null ? best[0] : best[1];
    if (n == null) return null;
    Rect r = new Rect();
    n.getBoundsInScreen(r);
    // The node was already obtained in named, so it is handed to the anchor directly.
    return hitJson(node(n, 2), r, null, "control");
  }

  private void named(AccessibilityNodeInfo n, String target,
                     AccessibilityNodeInfo[] best, long[] bestA) {
    if (n == null || !n.isVisibleToUser()) return;
    String t = norm(n.getText()), cd = norm(n.getContentDescription());
    Rect r = new Rect();
    n.getBoundsInScreen(r);
    // Zero-area nodes are never candidates, but their children are still walked.
    long a = (long) r.width() * r.height();
    if (a > 0) {
      // An exact match that is not smaller than the current exact best falls to the substring
      // test, which it always passes, so it can still win slot 1.
      if ((t.equals(target) || cd.equals(target)) && a < bestA[0]) {
        best[0] = AccessibilityNodeInfo.obtain(n);
        bestA[0] = a;
      } else if ((t.contains(target) || cd.contains(target)) && a < bestA[1]) {
        best[1] = AccessibilityNodeInfo.obtain(n);
        bestA[1] = a;
      }
    }
    for (int i = 0; i < n.getChildCount(); i++) named(n.getChild(i), target, best, bestA);
  }

  // ── draw_hit: resolve a screen point to the hit target ─────────────

  private JSONObject hit(Rect tgt, String lock) throws Exception {
    // Only the centre of the target rect decides which window and element are hit.
    int cx = tgt.centerX(), cy = tgt.centerY();
    int[] s = screen();
    long screenArea = (long) s[0] * s[1];
    // The "screen" lock pins nothing: handle 0, with the rect returned as given.
    if (lock.equals("screen"))
      return new JSONObject().put("a", 0).put("ar", arr(tgt)).put("r", arr(tgt)).put("k", "screen");

    // Topmost non-overlay window with a root that contains the point.
    Rect wb = new Rect();
    AccessibilityWindowInfo win = null;
    for (AccessibilityWindowInfo w : windows()) {
      w.getBoundsInScreen(wb);
      // The window must contain the centre and expose a root, or the next window down is tried.
      if (wb.contains(cx, cy) && w.getRoot() != null) { win = w; break; }
    }
    if (win == null) return new JSONObject().put("a", 0).put("ar", arr(tgt)).put("r", arr(tgt)).put("k", "screen");
    // The "window" lock skips element lookup and pins the rect to the window's movement.
    if (lock.equals("window")) {
      Anchor an = new Anchor();
      an.kind = 1;
      an.windowId = win.getId();
      win.getBoundsInScreen(an.win0);
      an.rect.set(tgt);  an.rect0.set(tgt);
      add(an);
      return hitJson(an, tgt, null, "window");
    }

    // Deepest visible LEAF containing the point (bounded descent, ≤60 hops).
    AccessibilityNodeInfo root = win.getRoot();
    AccessibilityNodeInfo leaf = root;
    int hops = 0;
    // Children are checked last to first and the first visible one containing the point is
    // entered; the descent stops when no child contains it or after 60 steps.
    deep: while (leaf != null && hops < 60) {
      for (int i = leaf.getChildCount() - 1; i >= 0; i--) {
        AccessibilityNodeInfo c = leaf.getChild(i);
        if (c == null || !c.isVisibleToUser()) continue;
        Rect r = new Rect();
        c.getBoundsInScreen(r);
        if (r.contains(cx, cy)) { leaf = c; hops++; continue deep; }
      }
      break;
    }
    Rect lr = new Rect();
    if (leaf != null) leaf.getBoundsInScreen(lr);
    // The leaf must not be the root, must not be scrollable, must cover at most 40% of the screen
    // and must be at least 4 px wide. On a 1080×2400 screen the area limit is 1,036,800 px².
    boolean leafUseful = (leaf != null && leaf != root && !leaf.isScrollable()
      && (long) lr.width() * lr.height() <= screenArea * 0.4 && lr.width() >= 4);
    if (leafUseful) {
      Anchor an = node(AccessibilityNodeInfo.obtain(leaf), 2);
      return hitJson(an, tgt, null, "element");
    }
    // Leaf too broad, scrollable or the root itself: take the element
    // nearest the point instead.
    AccessibilityNodeInfo[] nearest = {null};
    // The start value is a squared distance, so only elements whose centres lie within 700 px of
    // the point (700² = 490000) can be chosen.
    long[] nd = {700 * 700};
    nearest(leaf != null ? leaf : root, cx, cy, screenArea, nearest, nd);
    // The leaf's subtree is searched first, and the whole window tree only if that found nothing.
    if (nearest[0] == null && leaf != root) nearest(root, cx, cy, screenArea, nearest, nd);
    if (nearest[0] != null) {
      Anchor an = node(nearest[0], 3);
      return hitJson(an, tgt, null, "picture");
    }
    // Nothing element-like near the point: pin the rect to the window.
    Anchor an = new Anchor();
    an.kind = 1;
    an.windowId = win.getId();
    win.getBoundsInScreen(an.win0);
    an.rect.set(tgt);  an.rect0.set(tgt);
    add(an);
    return hitJson(an, tgt, null, "window");
  }

  private void nearest(AccessibilityNodeInfo n, int cx, int cy, long screenArea,
                       AccessibilityNodeInfo[] best, long[] bestD) {
    if (n == null || !n.isVisibleToUser()) return;
    Rect r = new Rect();
    n.getBoundsInScreen(r);
    long a = (long) r.width() * r.height();
    // Candidates must exceed 16 px², stay under a quarter of the screen and not scroll. Squared
    // centre distance is compared, and only a strictly smaller one replaces the best, so the first
    // node found keeps a tie.
    if (a > 16 && a < screenArea * 0.25 && !n.isScrollable()) {
      long dx = r.centerX() - cx, dy = r.centerY() - cy;
      long d = dx * dx + dy * dy;
      if (d < bestD[0]) { bestD[0] = d; best[0] = AccessibilityNodeInfo.obtain(n); }
    }
    for (int i = 0; i < n.getChildCount(); i++) nearest(n.getChild(i), cx, cy, screenArea, best, bestD);
  }

  // ── Anchor table + wire format ─────────────────────────────────────

  private Anchor node(AccessibilityNodeInfo n, int kind) {
    // Captures window, bounds, view id and text at creation; rect0 mirrors the starting bounds.
    Anchor an = new Anchor();
    an.kind = kind;
    an.node = n;
    an.windowId = n.getWindowId();
    n.getBoundsInScreen(an.rect);
    an.rect0.set(an.rect);
    an.viewId = n.getViewIdResourceName();
    an.text = (n.getText() == null) ? null : n.getText().toString();
    // The first scrollable ancestor up the parent chain becomes the clip source; an anchor with
    // none is never clipped.
    for (AccessibilityNodeInfo p = n.getParent(); p != null; p = p.getParent())
      if (p.isScrollable()) { an.scroller = p; break; }
    add(an);
    return an;
  }

  private void add(Anchor an) {
    an.id = nextId++;
    anchors.put(an.id, an);
    // Past 120 entries the smallest id is evicted, which, because ids only increase, is the
    // oldest.
    if (anchors.size() > 120) {  // drop the oldest anchor
      int oldest = Integer.MAX_VALUE;
      for (Integer k : anchors.keySet()) oldest = Math.min(oldest, k);
      anchors.remove(oldest);
    }
    // Ensures the slow loop runs, so anchors are tracked even when no events arrive.
    idle();
  }

  private static JSONArray arr(Rect r) {
    return new JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom);
  }

  /**
   * "ar" is the anchor's stored rect and "r" the rect the caller passed; these and the optional
   * "q" segments are in screen pixels, unlike the CSS-pixel lines that tick sends.
   */
  private JSONObject hitJson(Anchor an, Rect rect, List<Rect> q, String kind) throws Exception {
    JSONObject h = new JSONObject()
      .put("a", an.id)
      .put("ar", arr(an.rect))   // anchor bounds
      .put("r", arr(rect))
      .put("k", kind);
    if (q != null) {
      JSONArray qa = new JSONArray();
      for (Rect g : q) qa.put(arr(g));
      h.put("q", qa);
    }
    return h;
  }

  /**
   * Each call pushes the burst's end to 650 ms from now, so a stream of events keeps per-frame
   * tracking running; a new callback is posted only when none is pending.
   */
  void kick() {
    if (anchors.isEmpty()) return;
    activeUntil = SystemClock.uptimeMillis() + 650;
    if (!framing) { framing = true; Choreographer.getInstance().postFrameCallback(frame); }
  }

  /** Ticks every 500 ms while anchors exist and no frame burst is running. */
  private void idle() {
    if (idling) return;
    idling = true;
    main.postDelayed(new Runnable() {
      @Override public void run() {
        if (anchors.isEmpty()) { idling = false; return; }
        // Skipped while a frame burst runs, because that burst already ticks every frame.
        if (!framing) tick();
        main.postDelayed(this, 500);
      }
    }, 500);
  }

  /** Accessibility-event listener tick (appears/disappears/scrolls). */
  void event(AccessibilityEvent e) {
    // Other event types are ignored; the idle loop still covers anchors between bursts.
    int t = e.getEventType();
    // Scroll, content, window-state and window-list changes start a frame burst.
    if (t == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ||
        t == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
        t == AccessibilityEvent.TYPE_WINDOWS_CHANGED ||
        t == AccessibilityEvent.TYPE_VIEW_SCROLLED) kick();
  }

  /** One tracking tick: recompute every live anchor and stream the
   *  changed ones to the page in a single evaluateJavascript call. */
  private void tick() {
    // Nothing is tracked before the page exists; anchors made by find or hit wait for a draw_show.
    if (anchors.isEmpty() || web == null) return;
    List<AccessibilityWindowInfo> wins = windows();
    StringBuilder patch = new StringBuilder();
    List<Integer> gone = new ArrayList<>();
    long now = SystemClock.uptimeMillis();
    for (Anchor an : anchors.values()) {
      AccessibilityWindowInfo w = null;
      // Anchors find their window by id in this tick's snapshot; an absent window counts as not
      // visible.
      for (AccessibilityWindowInfo wi : wins) if (wi.getId() == an.windowId) { w = wi; break; }
      Rect wr = new Rect();
      if (w != null) w.getBoundsInScreen(wr);
      boolean vis = (w != null);
      if (an.kind == 1) {
        // Example: rect0.left 100, win0.left 0, window now at left 50 gives rect.left 150; the
        // same shift applies to all four edges.
        // The window's return resets the loss clock, so a later gap gets its full minute.
        if (w != null) { an.rect.set(an.rect0.left + wr.left - an.win0.left,
                                   an.rect0.top + wr.top - an.win0.top,
                                   an.rect0.right + wr.left - an.win0.left,
                                   an.rect0.bottom + wr.top - an.win0.top); an.lost = 0; }
        else if (an.lost == 0) an.lost = now;
        else if (now - an.lost > 60000) gone.add(an.id);
      } else if (w != null) {
        boolean ok = false;
        // An exception from refresh counts as a failed refresh.
        try { ok = an.node.refresh(); } catch (Exception ignored) {}
        // On the first failure lost is 0, so refind runs at once and records lost; after that it
        // runs only once 300 ms have passed since the first loss.
        if (!ok && now - an.lost > 300) ok = refind(an, w);  // lazy re-find (self-heals)
        if (ok) {
          Rect nr = new Rect();
          an.node.getBoundsInScreen(nr);
          vis = an.node.isVisibleToUser() && nr.width() > 0 && nr.height() > 0;
          if (vis) {
            // Re-measure the glyphs only when both width and height changed.
            if (an.start >= 0 && Math.abs(nr.width() - an.rect.width()) > 2 &&
                Math.abs(nr.height() - an.rect.height()) > 2) {
              List<Rect> qs = chars(an.node, an.start, an.len);
              // Held until the next line() call includes and clears it, so the segments go out
              // once.
              if (qs != null && !qs.isEmpty()) an.q = rects(qs);
            }
            an.rect.set(nr);
          }
          // A successful refresh resets the loss clock even when the node is currently hidden.
          an.lost = 0;
          if (an.scroller != null && (an.tick++ % 4 == 0)) {
            try {
              if (an.scroller.refresh()) {
                Rect cr = new Rect();
                an.scroller.getBoundsInScreen(cr);
                an.clip = cr;
              } else an.scroller = null;
            } catch (Exception e) { an.scroller = null; }
          }
        } else {
          vis = false;
          if (an.lost == 0) an.lost = now;
          else if (now - an.lost > 10000) gone.add(an.id);  // ~10 s grace
        }
      } else {
        vis = false;
        if (an.lost == 0) an.lost = now;
        else if (now - an.lost > 60000) gone.add(an.id);   // 60 s if the window never returns
      }
      an.vis = vis;
      // Compared with the last sent line, so only anchors whose line changed go into the patch.
      String payload = line(an, w, wr, wins);
      if (!payload.equals(an.sent)) {
        an.sent = payload;
        patch.append(patch.length() > 0 ? "," : "")
          .append('"').append(an.id).append("\":").append(payload);
      }
    }
    // One script call carries every changed anchor, keyed by anchor id.
    if (patch.length() > 0) js("sd.anchors({" + patch + "})");
    // Removals run after the patch, so the page gets the last line and then the dead notice.
    for (int g : gone) markGone(g);
  }

  /** The node handle died (virtualized/recycled row): re-find a node
   *  with the same view id (or text) nearest the old position. */
  private boolean refind(Anchor an, AccessibilityWindowInfo w) {
    // Starts the loss clock if no earlier failure set it.
    an.lost = (an.lost == 0) ? SystemClock.uptimeMillis() : an.lost;
    AccessibilityNodeInfo root = w.getRoot();
    // Without a view id or text there is no key to search by.
    if (root == null || (an.viewId == null && an.text == null)) return false;
    // The view id is preferred; when text is also known, candidates must have exactly that text
    // even when found by id.
    List<AccessibilityNodeInfo> found = (an.viewId != null)
      ? root.findAccessibilityNodeInfosByViewId(an.viewId)
      : root.findAccessibilityNodeInfosByText(an.text);
    AccessibilityNodeInfo pick = null;
    long best = Long.MAX_VALUE;
    for (AccessibilityNodeInfo f : found) {
      if (an.text != null && (f.getText() == null || !an.text.contentEquals(f.getText()))) continue;
      Rect r = new Rect();
      f.getBoundsInScreen(r);
      // Squared distance between centres to the last known rect; the closest candidate becomes the
      // anchor's node.
      long d = (long) (r.centerX() - an.rect.centerX()) * (r.centerX() - an.rect.centerX())
        + (long) (r.centerY() - an.rect.centerY()) * (r.centerY() - an.rect.centerY());
      if (d < best) { best = d; pick = f; }
    }
    if (pick == null) return false;
    // viewId, text and scroller stay as captured; only the node handle changes.
    an.node = pick;
    return true;
  }

  /** Screen px → CSS px with one decimal. */
  private String cssPx(int v) {
    // Example: with density 2.625, 100 px becomes "38.1".
    return String.format(Locale.ROOT, "%.1f", v / dens);
  }

  /** Glyph rects as a JSON array of [l,t,w,h] in CSS px. */
  private String rects(List<Rect> qs) {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < qs.size(); i++)
      sb.append(i > 0 ? "," : "").append(css(qs.get(i)));
    return sb.append(']').toString();
  }

  /**
   * Four values: left, top, width, height, each in CSS pixels.
   */
  private String css(Rect r) {
    return "[" + cssPx(r.left) + "," + cssPx(r.top) + "," + cssPx(r.width()) + ","
      + cssPx(r.height()) + "]";
  }

  private String line(Anchor an, AccessibilityWindowInfo w, Rect wr,
                      List<AccessibilityWindowInfo> wins) {
    // Line layout: rect, visibility flag, then content rect, occluders and glyph segments; an
    // anchor with no window ends with three zeros.
    StringBuilder sb = new StringBuilder("[");
    // anchor rect and visibility
    sb.append(cssPx(an.rect.left)).append(',').append(cssPx(an.rect.top)).append(',')
      .append(cssPx(an.rect.width())).append(',').append(cssPx(an.rect.height())).append(',')
      .append(an.vis ? 1 : 0).append(',');
    if (w == null) return sb.append("0,0,0]").toString();
    // visible content = window rect ∩ scroller bounds
    Rect content = new Rect(wr);
    if (an.clip != null) {
      // A scroller that does not overlap the window leaves an empty content rect.
      if (!content.intersect(an.clip)) content.setEmpty();
    }
    sb.append(css(content)).append(',');
    // occluders: higher-layer windows intersecting the anchor's window
    StringBuilder occ = new StringBuilder();
    int layer = w.getLayer();
    for (AccessibilityWindowInfo o : wins) {
      // Occluders are higher-layer windows that overlap the anchor's window, not just the anchor's
      // rect.
      if (o.getLayer() <= layer) continue;
      Rect orr = new Rect();
      o.getBoundsInScreen(orr);
      if (Rect.intersects(orr, wr)) occ.append(occ.length() > 0 ? "," : "").append(css(orr));
    }
    sb.append(occ.length() > 0 ? "[" + occ + "]" : "0").append(',');
    // Because q is cleared here, the next line differs from this one and is sent again with 0.
    if (an.q != null) { sb.append(an.q); an.q = null; } else sb.append('0');
    return sb.append(']').toString();
  }

  private void markGone(int id) {
    // Removes the anchor and every live mark that references it, tells the page, and lets settle
    // decide whether to tear down.
    anchors.remove(id);
    for (Iterator<Map.Entry<String, JSONObject>> it = live.entrySet().iterator(); it.hasNext(); )
      if (it.next().getValue().optInt("a") == id) it.remove();
    js("sd.dead([" + id + "])");
    settle();
  }

  /** Drops anchors no live mark uses; once no marks remain, stops listening,
   *  hides the clear button and frees the WebView after a short delay. */
  private void settle() {
    Set<Integer> ids = new HashSet<>();
    // Marks without an "a" give 0, which never matches, since ids start at 1.
    for (JSONObject m : live.values()) ids.add(m.optInt("a"));
    anchors.keySet().retainAll(ids);
    if (!live.isEmpty()) return;
    showClear(false);
    listen(false);
    // Teardown waits 1500 ms and is skipped if marks have appeared again or the view is already
    // gone.
    main.postDelayed(() -> {  // a draw_show within the delay keeps the WebView
      if (live.isEmpty() && web != null) {
        try { wm.removeView(web); } catch (Exception ignored) {}
        web.destroy();
        web = null;
        loaded = false;
        queued.clear();
      }
    }, 1500);
  }

  /** Removes every mark (the ✕ button). */
  void clearAll() { live.clear(); js("sd.clear()"); settle(); }

  // ── Plumbing ───────────────────────────────────────────────────────

  /** Content-changed events are requested (40 ms timeout) only while
   *  marks are shown. */
  private void listen(boolean on) {
    // Works on the service's current info and ORs in or clears only the content-changed bit.
    try {
      AccessibilityServiceInfo info = svc.getServiceInfo();
      if (info == null) return;
      int before = info.eventTypes;
      info.eventTypes = on ? (info.eventTypes | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                           : (info.eventTypes & ~AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
      // When the bit is already in the wanted state the service info is not rewritten.
      if (info.eventTypes == before) return;
      // A 40 ms notification timeout while listening and 100 ms otherwise.
      info.notificationTimeout = on ? 40 : 100;
      svc.setServiceInfo(info);
    } catch (Exception ignored) {}
  }

  private void js(String code) {
    // Dropped while there is no page; queued while it loads.
    if (web == null) return;
    if (!loaded) { queued.add(code); return; }
    web.evaluateJavascript(code, null);
  }

  private void ensureWeb() {
    if (web != null) return;
    // A missing asset means no drawing.
    String html;
    try (InputStream in = svc.getAssets().open("www/screen-draw.html")) {
      // The buffer is sized by available(), and the loop reads until it is full or the stream
      // ends.
      byte[] buf = new byte[in.available()];
      int off = 0, r;
      while (off < buf.length && (r = in.read(buf, off, buf.length - off)) >= 0) off += r;
      // Decodes only the bytes actually read.
      html = new String(buf, 0, off, "UTF-8");
    } catch (Exception e) { return; }

    web = new WebView(svc);
    web.setBackgroundColor(Color.TRANSPARENT);
    web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    WebSettings st = web.getSettings();
    st.setJavaScriptEnabled(true);
    st.setTextZoom(100);                       // font scale must not bloat the marks
    st.setAllowFileAccess(false);
    st.setAllowContentAccess(false);
    // sd-error console lines are collected for the draw_show reply;
    // all other console output is swallowed.
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage m) {
        String msg = m.message();
        if (msg != null && msg.startsWith("sd-error ")) errors.add(msg.substring(9));
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) {
        // Only the first finish of the current WebView counts.
        if (!loaded && web == v) {
          loaded = true;
          int[] loc = new int[2];
          // The overlay's screen position becomes the page's origin, in CSS pixels, so screen
          // rects can be placed relative to it.
          v.getLocationOnScreen(loc);
          // The content offset and every live mark ride one call; the live
          // marks already cover anything queued before the load.
          JSONArray marks = new JSONArray();
          for (JSONObject m : live.values()) marks.put(m);
          v.evaluateJavascript("sd.origin(" + (loc[0] / dens) + "," + (loc[1] / dens) + ");sd.add(" + marks + ")", null);
          queued.clear();
          for (Anchor an : anchors.values()) an.sent = "";  // force full resend
          kick();
        }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        return true;  // no navigation may ever leave the page
      }
    });

    // Full screen, not focusable and not touchable, so every touch passes through to the app
    // underneath.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.START | Gravity.TOP;
    // On API 28+ the overlay may extend into short-edge cutouts, keeping its coordinates aligned
    // with screen bounds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lp.layoutInDisplayCutoutMode =
      WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    try {
      wm.addView(web, lp);
    } catch (Exception e) {
      // The overlay window was refused: no drawing.
      web.destroy();
      web = null;
      return;
    }
    // The page loads from the HTML string read above, under a fixed base URL.
    web.loadDataWithBaseURL("https://appassets.androidplatform.net/draw/", html, "text/html", "utf-8", null);
  }

  // Floating ✕ button below the status bar that clears all marks.
  private void showClear(boolean on) {
    if (!on) {
      if (clearBtn != null) { try { wm.removeView(clearBtn); } catch (Exception ignored) {} clearBtn = null; }
      return;
    }
    // Only one button exists at a time.
    if (clearBtn != null) return;
    TextView v = new TextView(svc);
    v.setText("✕");
    v.setTextColor(Color.WHITE);
    v.setTextSize(15);
    v.setGravity(Gravity.CENTER);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(0xAA141418);                   // translucent dark disc
    v.setBackground(bg);
    v.setOnClickListener(b -> clearAll());
    // A 34 dp disc.
    int px = Math.round(34 * dens);
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
      px, px, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT);
    // Top-right corner, inset 12 dp from the end edge.
    lp.gravity = Gravity.END | Gravity.TOP;
    lp.x = Math.round(12 * dens);
    // just under the status bar (measured status_bar_height, else 0)
    int sb = svc.getResources().getIdentifier("status_bar_height", "dimen", "android");
    // The status bar height resource is used when the platform defines it, plus a 10 dp gap.
    lp.y = (sb > 0 ? svc.getResources().getDimensionPixelSize(sb) : 0) + Math.round(10 * dens);
    // If the window is refused, clearBtn stays null and the next showClear(true) tries again.
    try { wm.addView(v, lp); clearBtn = v; } catch (Exception ignored) {}
  }

  void setVisible(boolean on) {
    // Hides without removing, so marks and tracking state survive being hidden.
    if (web != null) web.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    if (clearBtn != null) clearBtn.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
  }

  /** Tears down the overlay windows and forgets all marks. */
  void destroy() {
    // Clears both maps and removes both overlay windows at once, without the delay that settle
    // uses.
    live.clear();
    anchors.clear();
    showClear(false);
    if (web != null) {
      try { wm.removeView(web); } catch (Exception ignored) {}
      web.destroy();
      web = null;
    }
  }
}
