package ai.truce.remote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;

/**
 * A status pill drawn around the display cutout. Tapping it opens a panel that
 * shows the streamed thinking text, or a question with tappable options.
 */
final class Island {
    interface Answer {
        void answer(String formId, String optionOrNull); // null = the free-text row was tapped
    }

    private final Context c;
    private final WindowManager wm;
    private final Runnable onStop;
    private final Answer onAnswer;
    private final float dp;
    private Shape view;            // drawing window; NOT_TOUCHABLE, so taps pass through
    private View touch;            // touchable window over the pill/panel; forwards taps to Shape
    private WindowManager.LayoutParams lp;
    private WindowManager.LayoutParams touchLp;
    private final RectF hole = new RectF();
    private int screenW, screenH;
    private String text = "";
    private String thought = "";
    private String askId = "";
    private String askText = "";
    private String[] askOptions = new String[0];

    Island(Context c, WindowManager wm, Runnable onStop, Answer onAnswer) {
        this.c = c;
        this.wm = wm;
        this.onStop = onStop;
        this.onAnswer = onAnswer;
        dp = c.getResources().getDisplayMetrics().density;
        regular = font(c, 420);
        medium = font(c, 560);
    }

    // The bundled variable font at two weights; the default face if loading fails.
    private final Typeface regular, medium;

    static Typeface font(Context c, int weight) {
        try {
            // Before API 26, no weight is applied, so both faces come out the same.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Typeface.Builder(c.getAssets(), "fonts/TruceAI.ttf")
                            .setFontVariationSettings("'wght' " + weight).build()
                    : Typeface.createFromAsset(c.getAssets(), "fonts/TruceAI.ttf");
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    private static final int TEXT = 0xffecebe6, MUTED = 0xff8f8d86,
            BODY = 0xffc9c8c2;
    private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);

    boolean shown() {
        return view != null;
    }

    void show() {
        if (view != null) return;
        findHole();
        view = new Shape(c);
        // Window = the panel at its largest size, top-left; the pill grows out of
        // the hole inside it.
        lp = new WindowManager.LayoutParams(
                Math.round(view.panelW()), Math.round(view.panelH()),
                // An accessibility overlay: from Android 12 taps pass through a not-touchable
                // window over other apps only when it is a trusted one.
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                // NOT_TOUCHABLE: taps are handled by the separate touch window.
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The window is centred horizontally and starts at the pill's top, so Shape's screen
        // geometry is offset by winX/winY.
        view.winX = Math.round((screenW - view.panelW()) / 2f);
        view.winY = Math.round(view.top);
        lp.x = view.winX;
        lp.y = view.winY;
        // The drawing window must be attached before growIn and retext can animate, because retext
        // checks isAttachedToWindow.
        wm.addView(view, lp);
        view.growIn();
        // The touch sheet: sized by fitTouch to the pill while closed and to the
        // panel while open. It catches the tap, the drag and the option picks;
        // Shape keeps drawing and animating.
        touch = new View(c) {
            @Override public boolean onTouchEvent(MotionEvent e) {
                // View-local event coordinates are turned into screen space by adding the sheet's
                // window origin.
                return view != null && view.tapped(e,
                        touchLp.x + e.getX(), touchLp.y + e.getY());
            }
        };
        touchLp = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        touchLp.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            touchLp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // fitTouch sets the sheet's geometry before it is added. The 1x1 size is only a
        // placeholder.
        view.fitTouch();
        wm.addView(touch, touchLp);
    }

    void hide() {
        // The touch window is removed at once so no more taps arrive. The drawing window stays
        // until the shrink animation ends.
        final Shape v = view;
        if (touch != null) try { wm.removeView(touch); } catch (Exception ignored) {}
        view = null;
        touch = null;
        text = "";
        thought = "";
        askId = "";
        askText = "";
        askOptions = new String[0];
        // Fields are cleared first, so a later show() creates a fresh Shape while the old one
        // finishes shrinking.
        if (v != null)
            v.shrinkOut(() -> {
                v.stop();
                try { wm.removeView(v); } catch (Exception ignored) {}
            });
    }

    // A prompt: the panel opens itself showing the question and its options.
    // The chosen option goes back through onAnswer.
    void ask(String formId, String question, String[] options) {
        askId = formId != null ? formId : "";
        askText = question != null ? question.trim() : "";
        askOptions = options != null ? options : new String[0];
        if (view != null) view.asked(true);
    }

    // Clears the pending prompt (any prompt when formId is null) and closes the panel.
    void unask(String formId) {
        // A non-null formId that differs from the pending one leaves the prompt untouched. An
        // empty askId means nothing is pending.
        if (askId.isEmpty() || (formId != null && !formId.equals(askId))) return;
        askId = "";
        askText = "";
        askOptions = new String[0];
        if (view != null) view.asked(false);
    }

    // The status line shown in the pill; the pill resizes to fit it.
    void setText(String line) {
        text = line != null ? line : "";
        if (view != null) view.retext();
    }

    // The thinking text shown in the open panel, revealed as it streams in.
    void setThought(String t) {
        String v = t == null ? "" : t.trim();
        // rethink is handed the previous text; thought is already the new one, which its
        // re-measure of the panel reads.
        String old = thought;
        thought = v;
        if (view != null) view.rethink(old, v);
    }

    void setInvisible(boolean inv) {
        if (view != null) view.setVisibility(inv ? View.INVISIBLE : View.VISIBLE);
        if (touch != null) touch.setVisibility(inv ? View.INVISIBLE : View.VISIBLE);
    }

    private void findHole() {
        hole.setEmpty();
        screenW = c.getResources().getDisplayMetrics().widthPixels;
        screenH = c.getResources().getDisplayMetrics().heightPixels;
        DisplayCutout cut = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+, the window metrics give the screen size instead of the display metrics,
            // and the cutout comes from the window insets.
            WindowMetrics wmm = wm.getCurrentWindowMetrics();
            screenW = wmm.getBounds().width();
            screenH = wmm.getBounds().height();
            cut = wmm.getWindowInsets().getDisplayCutout();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cut = wm.getDefaultDisplay().getCutout();
        }
        if (cut == null) return;
        // The precise path is preferred when available (API 31+). The bounding rects are the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cut.getCutoutPath() != null) {
            Path p = cut.getCutoutPath();
            RectF r = new RectF();
            p.computeBounds(r, true);
            if (middle(r)) {
                hole.set(lens(p, r));
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            for (Rect r : cut.getBoundingRects()) {
                RectF rr = new RectF(r);
                if (middle(rr)) {
                    hole.set(lens(null, rr));
                    return;
                }
            }
    }

    private boolean middle(RectF r) {
        // A cutout counts only if it sits within the top 200dp, is narrower than a third of the
        // screen, and has its centre in the middle 40%.
        return r.width() > 0 && r.top < 200 * dp
                && r.width() < screenW / 3f
                && r.centerX() > screenW * 0.3f && r.centerX() < screenW * 0.7f;
    }

    // Reduces a cutout's bounds to the camera lens. The fill ratio of the path
    // within its bounds decides: a near-square, partly filled shape is kept as
    // is; a mostly filled one becomes a centred square half its short side;
    // anything else becomes a square of the short side at its bottom edge.
    static RectF lens(Path p, RectF bbox) {
        // Without a path, fill stays 1. A bounding rect is then treated as fully filled and
        // reduced to a centred square.
        float fill = 1f;
        if (p != null) {
            int w = Math.max(1, Math.round(bbox.width())),
                h = Math.max(1, Math.round(bbox.height()));
            Bitmap bm = Bitmap.createBitmap(
                    w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bm);
            cv.translate(-bbox.left, -bbox.top);
            Paint pp = new Paint();
            pp.setColor(Color.BLACK);
            cv.drawPath(p, pp);
            int[] px = new int[w * h];
            bm.getPixels(px, 0, w, 0, 0, w, h);
            int on = 0;
            // Pixels with alpha above 127 count as covered by the cutout path.
            for (int k : px) if ((k >>> 24) > 127) on++;
            fill = on / (float) px.length;
        }
        float mx = Math.max(bbox.width(), bbox.height());
        // A near-square shape is kept as is when its width and height differ by at most 15% of the
        // larger side. For example, 100x90 with fill 0.8 is returned unchanged.
        if (Math.abs(bbox.width() - bbox.height()) <= mx * 0.15f && fill < 0.9f)
            return bbox;
        if (fill >= 0.9f) {
            // h here is half of s. For example, a 40x40 fully filled bbox gives a 20x20 square at
            // its centre.
            float s = Math.min(bbox.width(), bbox.height()) * 0.5f, h = s / 2;
            return new RectF(bbox.centerX() - h, bbox.centerY() - h,
                    bbox.centerX() + h, bbox.centerY() + h);
        }
        float s = Math.min(bbox.width(), bbox.height()), half = s / 2;
        return new RectF(bbox.centerX() - half, bbox.bottom - s,
                bbox.centerX() + half, bbox.bottom);
    }

    private final class Shape extends View {
        // grow 0..1: hole -> pill. open 0..1: pill -> panel. The panel is
        // clipped to the window; its body text scrolls inside it.
        private float grow, open;
        private final float h, gap, cx, top;
        private float side, pillW;
        int winX, winY; // window origin on screen (set by Island)
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint left = new Paint(Paint.ANTI_ALIAS_FLAG),
                right = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fade = new Paint();
        private final TextPaint body = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint qPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint rowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint();
        private final Paint pressPaint =
                new Paint(Paint.ANTI_ALIAS_FLAG);
        private int pressed = -1;   // option row under the finger; ==length is "type your own"
        private final float rowH = 48 * dp;
        private float shown = 0f, back = 0f, lastLayH = 0f;
        private boolean dragging, opened;
        private float bodyH;
        private float downY, lastY;
        private final float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private VelocityTracker vt;
        private ValueAnimator widthAnim, openAnim, shine, reveal, bodyAnim, fling, growAnim;

        Shape(Context c) {
            super(c);
            setLayerType(LAYER_TYPE_HARDWARE, null);
            // With no hole found, the pill uses fixed sizes centred on the screen. Otherwise it is
            // 12dp taller than the hole and wraps its width with 16dp to spare.
            h = hole.isEmpty() ? 34 * dp : Math.max(30 * dp, hole.height() + 12 * dp);
            gap = hole.isEmpty() ? 10 * dp : hole.width() + 16 * dp;
            cx = hole.isEmpty() ? screenW / 2f : hole.centerX();
            top = hole.isEmpty() ? 6 * dp : Math.max(3 * dp, hole.centerY() - h / 2f);
            fill.setColor(Color.BLACK);
            for (Paint pnt : new Paint[] { left, right }) {
                pnt.setTextSize(13.5f * dp);
                pnt.setTypeface(medium);
            }
            left.setColor(TEXT);
            right.setColor(MUTED);
            body.setTypeface(regular);
            body.setTextSize(14.5f * dp);
            body.setColor(BODY);
            qPaint.setTypeface(medium);
            qPaint.setTextSize(15.5f * dp);
            qPaint.setColor(TEXT);
            rowPaint.setTypeface(regular);
            rowPaint.setTextSize(15f * dp);
            rowPaint.setColor(TEXT);
            line.setColor(0xff262624);
            line.setStrokeWidth(Math.max(1f, 0.7f * dp));
            pressPaint.setColor(0xff1c1c1a);
            side = target();
            pillW = side * 2 + gap;
            retext();
        }

        // Width of each half of the pill: fits the status text (at least 70dp),
        // capped by a fixed sample width and by the screen.
        private float target() {
            // The half width is the larger of the text width, the "Stop" width plus 30dp, or 70dp.
            // It is then capped by the sample width and by half the screen minus 14dp.
            return Math.min(Math.min((screenW - gap) / 2f - 14 * dp,
                    left.measureText("Reading the s…") + 30 * dp),
                    Math.max(Math.max(left.measureText(text), right.measureText("Stop")) + 30 * dp,
                    70 * dp));
        }

        // Panel width: the screen less a 10dp margin on each side.
        private float panelW() { return screenW - 20 * dp; }

        private float panelH() {
            // The body gets 42% of the screen height, but at most 380dp. The window is sized once
            // in show() from this value.
            return h + Math.min(screenH * 0.42f, 380 * dp);
        }

        private String clip(String s) {
            // The text is clipped to the half width minus 22dp of padding.
            TextPaint tp = new TextPaint(left);
            return TextUtils.ellipsize(s, tp, side - 22 * dp,
                    TextUtils.TruncateAt.END).toString();
        }

        private StaticLayout questionLayout() {
            int w = Math.max(1, Math.round(panelW() - 40 * dp));
            return StaticLayout.Builder.obtain(
                            askText, 0, askText.length(), qPaint, w)
                    .setLineSpacing(3 * dp, 1.05f)
                    .setMaxLines(5)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .build();
        }

        // Body height target: ask -> question + option rows; a thinking stream ->
        // the laid-out text; otherwise a fixed 30dp.
        private float wantBody() {
            float room = panelH() - h - 28 * dp;
            if (!askId.isEmpty())
                return Math.min(room, questionLayout().getHeight()
                        + 12 * dp + rowH * (askOptions.length + 1));
            if (thought.isEmpty()) return 30 * dp;
            int w = Math.max(1, Math.round(panelW() - 40 * dp));
            return Math.min(room,
                    StaticLayout.Builder.obtain(thought, 0, thought.length(), body, w)
                            .setLineSpacing(3 * dp, 1.05f).build().getHeight());
        }

        private void growBody() { // the bubble grows down as the text grows, animated
            float t = wantBody();
            if (bodyAnim != null) bodyAnim.cancel();
            // A change under 1px is skipped. Any running body animation has already been cancelled
            // above, so bodyH stays at its current value.
            if (Math.abs(t - bodyH) < 1f) return;
            final float from = bodyH;
            bodyAnim = ValueAnimator.ofFloat(0, 1).setDuration(320);
            bodyAnim.setInterpolator(EASE);
            bodyAnim.addUpdateListener(a -> {
                bodyH = from + (t - from) * (float) a.getAnimatedValue();
                invalidate();
            });
            bodyAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator anim) { fitTouch(); }
            });
            bodyAnim.start();
        }

        // Touch sheet geometry: pill-sized while closed, the panel rectangle
        // while open. Open/close/resize paths land here through
        // retext()/growBody()/setOpen.
        void fitTouch() {
            if (touch == null) return;
            if (opened) {
                touchLp.x = winX;
                touchLp.y = winY;
                touchLp.width = Math.round(panelW());
                // The open sheet covers only the drawn panel height, the same formula onDraw uses
                // for ch, capped by panelH.
                touchLp.height = Math.round(Math.min(panelH(),
                        h + 10 * dp + bodyH + 18 * dp));
            } else {
                // While closed, the sheet covers just the resting pill. Taps outside it fall
                // through to the apps below.
                touchLp.x = Math.round(cx - pillW / 2f);
                touchLp.y = Math.round(top);
                touchLp.width = Math.round(pillW);
                touchLp.height = Math.round(h);
            }
            if (touch.isAttachedToWindow()) try { wm.updateViewLayout(touch, touchLp); }
                catch (Exception ignored) {}
        }

        // The status text changed: the pill animates to the new width, or
        // snaps to it when not attached yet.
        void retext() {
            float t = target();
            if (widthAnim != null) widthAnim.cancel();
            // The width only animates while attached. Before attachment, side is set at once so
            // show() can size the window and the touch sheet.
            if (Math.abs(t - side) > 0.5f && isAttachedToWindow()) {
                final float from = side;
                widthAnim = ValueAnimator.ofFloat(0, 1).setDuration(340);
                widthAnim.setInterpolator(EASE);
                widthAnim.addUpdateListener(a -> {
                    side = from + (t - from) * (float) a.getAnimatedValue();
                    pillW = side * 2 + gap;
                    invalidate();
                });
                widthAnim.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator anim) { fitTouch(); }
                });
                widthAnim.start();
            } else {
                side = t;
                pillW = side * 2 + gap;
                fitTouch();
            }
            invalidate();
        }

        // The thinking text changed. Appends extend the revealed count, which
        // types out at a steady speed; the body is re-laid-out each frame.
        void rethink(String old, String nu) {
            if (!nu.startsWith(old)) {
                // Not an append: find the tail of the old text in the new one.
                // If found, the front was cut, so the revealed count shifts back
                // by the cut length; otherwise the reveal restarts.
                String anchor = old.length() > 60 ? old.substring(old.length() - 60) : old;
                // An empty old text gives no anchor, so the reveal restarts from zero.
                int cut = anchor.isEmpty() ? -1 : nu.indexOf(anchor);
                if (cut < 0) { // anchor gone: snap back to the very start
                    shown = 0;
                    back = 0;
                } else shown = Math.max(0, shown - (old.length() - (cut + anchor.length())));
            }
            // Clamped so substring in onDraw never reads past the new text.
            shown = Math.min(shown, nu.length());
            if (reveal != null) reveal.cancel();
            float from = shown, t = nu.length();
            if (t <= from) { invalidate(); return; }
            // 14ms per character, clamped to 260..1400ms.
            reveal = ValueAnimator.ofFloat(from, t)
                    .setDuration(Math.min(1400, Math.max(260, Math.round((t - from) * 14))));
            reveal.setInterpolator(null);
            reveal.addUpdateListener(a -> {
                shown = (float) a.getAnimatedValue();
                if (open > 0) invalidate();
            });
            reveal.start();
            if (opened) growBody();
        }

        void toggle() { setOpen(!opened); }

        // Appear: the pill grows out of the hole. Disappear: the panel closes
        // first and the pill shrinks back onto the hole, then gone runs.
        void growIn() { animateGrow(1f, 520, null); }

        void shrinkOut(Runnable gone) {
            // An open panel is closed first, so both animations run together while the pill
            // shrinks.
            if (opened) { setOpen(false); }
            animateGrow(0f, 380, gone);
        }

        private void animateGrow(float to, int dur, Runnable end) {
            if (growAnim != null) growAnim.cancel();
            final float from = grow;
            growAnim = ValueAnimator.ofFloat(0, 1).setDuration(dur);
            growAnim.setInterpolator(EASE);
            growAnim.addUpdateListener(a -> {
                grow = from + (to - from) * (float) a.getAnimatedValue();
                invalidate();
            });
            if (end != null) growAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator anim) { end.run(); }
            });
            growAnim.start();
        }

        // Ask opens the panel onto the question; resolution closes an open
        // panel, otherwise it only redraws.
        void asked(boolean asking) {
            pressed = -1;
            if (asking) {
                if (opened) { growBody(); invalidate(); }  // already open: the bubble settles to fit
                else setOpen(true);
            } else if (opened) setOpen(false); else invalidate();
        }

        // The option under a screen y coordinate, -1 for none, options.length
        // for "type your own".
        private int rowAt(float y) {
            // This mirrors drawQuestion's row origin in screen space: bodyT is base + h + 10dp
            // view-local, and base = top - winY. If either layout changes, the other must change
            // with it.
            float start = top + h + 10 * dp + questionLayout().getHeight() + 12 * dp;
            if (y < start) return -1;
            int i = (int) ((y - start) / rowH);
            // Index options.length is the free-text row. Anything below it returns -1, even when
            // it is still inside the panel.
            return i <= askOptions.length ? i : -1;
        }

        // Animates open toward 1 or 0 from its current value; the touch sheet
        // is resized right away and again when the animation ends.
        private void setOpen(boolean on) {
            // A change in the same direction is ignored only when no open animation is running. A
            // mid-flight call still restarts the animation toward its target.
            if (on == opened && openAnim == null) return;
            opened = on;
            // A running width change jumps to its end, so the pill keeps the new text's width.
            if (widthAnim != null && widthAnim.isRunning()) widthAnim.end();
            if (openAnim != null) openAnim.cancel();
            if (fling != null) fling.cancel();
            back = 0;
            lastLayH = 0;
            if (on) {
                if (bodyAnim != null) bodyAnim.cancel();
                // The body height is set directly on opening instead of animated. Only later
                // streamed growth animates through growBody.
                bodyH = wantBody(); // open AT the laid-out height; streamed growth animates it
            }
            // The touch sheet is resized before the animation so taps land on the new layout
            // immediately. onAnimationEnd runs fitTouch again.
            fitTouch();             // resize the touch sheet to the new layout NOW
            openAnim = ValueAnimator.ofFloat(open, on ? 1f : 0f)
                    .setDuration(on ? 460 : 340);
            openAnim.setInterpolator(EASE);
            openAnim.addUpdateListener(a -> {
                open = (float) a.getAnimatedValue();
                invalidate();
            });
            openAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator anim) {
                    openAnim = null;
                    fitTouch();
                }
            });
            openAnim.start();
        }

        void stop() {
            for (ValueAnimator a : new ValueAnimator[] { widthAnim, openAnim, shine, reveal, bodyAnim, fling, growAnim })
                if (a != null) a.cancel();
        }

        // Geometry is worked out in screen space and shifted into the window by
        // winX/winY: the pill grows out of the hole (grow) and widens into the
        // panel (open).
        @Override
        protected void onDraw(Canvas canvas) {
            float base = top - winY; // the pill's resting top, view-local
            float holeMin = hole.isEmpty() ? h * 0.5f : Math.min(hole.width(), hole.height());
            float hcy = (hole.isEmpty() ? top + h / 2f : hole.centerY()) - winY;
            float bw = lerp(holeMin, pillW, grow);
            float bh = lerp(holeMin, h, grow);
            float bx = cx - winX - bw / 2f, by = lerp(hcy - holeMin / 2f, base, grow);
            // The panel's drawn bottom follows bodyH but never passes the window height. fitTouch
            // sizes the open touch sheet with the same expression, so the two stay aligned.
            float ch = Math.min(getHeight(), h + base + 10 * dp + bodyH + 18 * dp);
            float L = lerp(bx, 0, open), T = lerp(by, 0, open);
            float R = lerp(bx + bw, getWidth(), open), B = lerp(by + bh, ch, open);
            float rad = lerp(bh / 2f, 30 * dp, open);
            canvas.drawRoundRect(L, T, R, B, rad, rad, fill);
            // Text fades in only over the last 45% of grow. Below grow 0.55 the alpha is 0 and
            // drawing stops after the black shape.
            int aI = Math.round(Math.max(0f, Math.min(1f, (grow - 0.55f) / 0.45f)) * 255);
            if (aI == 0) return;
            left.setAlpha(aI);
            right.setAlpha(aI);
            float mx = cx - winX;
            float ty = h / 2f + base - (left.descent() + left.ascent()) / 2f; // view-local
            String t = clip(text);
            float txt = left.measureText(t);
            canvas.drawText(t, mx - gap / 2f - side / 2f - txt / 2f, ty, left);
            canvas.drawText("Stop", mx + gap / 2f + side / 2f - right.measureText("Stop") / 2f, ty, right);

            // The panel body: question+options (ask) or the thinking text
            float qa = Math.max(0f, Math.min(1f, (open - 0.45f) / 0.55f));
            float margin = 20 * dp;
            float bodyT = base + h + 10 * dp, bodyB = ch - 18 * dp;
            if (qa > 0f && !askId.isEmpty()) {
                drawQuestion(canvas, margin, bodyT, bodyB, qa);   // ask: question + tappable options
            } else if (qa <= 0f || thought.isEmpty()) return;
            else {
                // The revealed prefix is laid out whole and scrolled within the
                // clipped body frame.
                int w = Math.max(1, Math.round(getWidth() - 2 * margin));
                String revealed = thought.substring(0,
                        Math.max(0, Math.min(thought.length(), Math.round(shown))));
                StaticLayout sl =
                        StaticLayout.Builder.obtain(revealed, 0, revealed.length(), body, w)
                                .setLineSpacing(3 * dp, 1.05f)
                                .build();
                float frameH = bodyB - bodyT;
                float maxSc = Math.max(0f, sl.getHeight() - frameH);
                // When more text is laid out while the user is scrolled back, back is raised by the
                // added height so the visible lines stay put. For example, with back at 40 and a
                // layout growing from 300 to 320, back becomes 60.
                if (back > 0f && lastLayH > 0f && sl.getHeight() > lastLayH)
                    back += sl.getHeight() - lastLayH; // text grew while scrolled back: keep the view anchored
                lastLayH = sl.getHeight();
                back = Math.max(0f, Math.min(maxSc, back));
                // sc is zero at the end of the text and negative when scrolled back. back counts the
                // distance from the bottom, clamped to 0..maxSc.
                float sc = back - maxSc;
                body.setAlpha(Math.round(255 * qa));
                canvas.save();
                canvas.clipRect(margin, bodyT, getWidth() - margin, bodyB);
                canvas.translate(margin, bodyT + sc + (1f - qa) * 10 * dp);
                sl.draw(canvas);
                canvas.restore();
                if (sc < 0) { // top of the text is clipped: fade it
                    fade.setShader(new LinearGradient(0, bodyT, 0, bodyT + 26 * dp,
                            Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                    canvas.drawRect(margin, bodyT, getWidth() - margin, bodyT + 26 * dp, fade);
                }
                if (back > 0f) { // not at the end of the text: fade where it continues
                    fade.setShader(new LinearGradient(0, bodyB - 26 * dp, 0, bodyB,
                            Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
                    canvas.drawRect(margin, bodyB - 26 * dp, getWidth() - margin, bodyB, fade);
                }
            }

        }

        // Question text + one tappable row per option, then the free-text
        // fallback.
        private void drawQuestion(Canvas canvas, float margin, float bodyT, float bodyB, float qa) {
            canvas.save();
            canvas.clipRect(0, bodyT, getWidth(), bodyB);
            canvas.translate(0, (1f - qa) * 10 * dp);
            qPaint.setAlpha(Math.round(255 * qa));
            StaticLayout ql = questionLayout();
            canvas.save();
            canvas.translate(margin, bodyT);
            ql.draw(canvas);
            canvas.restore();
            float y = bodyT + ql.getHeight() + 12 * dp;
            for (int i = 0; i <= askOptions.length; i++) {
                boolean own = i == askOptions.length;
                if (i == pressed)
                    canvas.drawRoundRect(margin / 2, y + 2 * dp, getWidth() - margin / 2,
                            y + rowH - 2 * dp, 14 * dp, 14 * dp, pressPaint);
                line.setAlpha(Math.round(255 * qa));
                if (i > 0) canvas.drawLine(margin, y, getWidth() - margin, y, line);
                rowPaint.setColor(own ? MUTED : TEXT);
                rowPaint.setAlpha(Math.round(255 * qa));
                String label = own ? "Type your own answer" : askOptions[i];
                canvas.drawText(TextUtils.ellipsize(label, rowPaint,
                        getWidth() - margin * 2, TextUtils.TruncateAt.END).toString(),
                        margin, y + rowH / 2f - (rowPaint.descent() + rowPaint.ascent()) / 2f, rowPaint);
                y += rowH;
            }
            canvas.restore();
        }

        // The touch sheet's listener (called from the touch window's
        // onTouchEvent, coordinates in screen space). Taps on the pill stop or
        // toggle; taps on the question's rows answer; dragging scrolls the
        // thinking text; other taps on the body toggle the panel.
        boolean tapped(MotionEvent e, float sx, float sy) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancelling a running fling lets a new touch take over the scroll.
                    if (fling != null) fling.cancel(); // grabbing the sheet mid-flight stops it
                    lastY = sy;
                    downY = sy;
                    dragging = false;
                    if (opened && !askId.isEmpty()) { pressed = rowAt(sy); invalidate(); }
                    if (vt != null) vt.recycle();
                    vt = VelocityTracker.obtain();
                    vt.addMovement(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (vt != null) vt.addMovement(e);
                    // Dragging is possible only in an open panel without a question, and only
                    // after the finger passes the touch slop.
                    if (opened && askId.isEmpty() && !dragging
                            && Math.abs(sy - downY) > slop) dragging = true;
                    if (dragging) {
                        back += sy - lastY;
                        invalidate();
                    }
                    lastY = sy;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        float v = 0f;
                        if (vt != null) {
                            vt.addMovement(e);
                            vt.computeCurrentVelocity(1000);
                            v = vt.getYVelocity();
                        }
                        if (Math.abs(v) > 300) {   // toss: the scroll keeps going and slows
                            // The fling carries on for 0.3s worth of the release velocity. For
                            // example, 1000px/s moves back by 300px over 700ms, and the range is
                            // clamped in onDraw.
                            final float from = back, to = from + v * 0.3f;
                            fling = ValueAnimator.ofFloat(0, 1).setDuration(700);
                            fling.setInterpolator(new DecelerateInterpolator(1.6f));
                            fling.addUpdateListener(a -> {
                                back = from + (to - from) * (float) a.getAnimatedValue();
                                invalidate();
                            });
                            fling.start();
                        }
                    } else if (opened && !askId.isEmpty() && rowAt(sy) >= 0) {
                        int row = rowAt(sy);
                        // The free-text row answers with null and leaves the prompt pending.
                        onAnswer.answer(askId, row < askOptions.length ? askOptions[row] : null);
                        if (row < askOptions.length) { // option chosen: the panel closes
                            askId = "";
                            askText = "";
                            askOptions = new String[0];
                            asked(false);
                        } else {                       // free text: the panel stays open
                            pressed = -1;
                            invalidate();
                        }
                    } else if (sy < top + h) {          // tap on the pill: Stop half stops, the rest toggles
                        // The Stop half is the right-hand side region from the gap's edge to gap/2
                        // + side. Everything else on the pill toggles the panel.
                        if (sx > cx + gap / 2f && sx < cx + gap / 2f + side) {
                            // Stop turns to full text colour as a visual response to the tap.
                            right.setColor(TEXT);
                            invalidate();
                            onStop.run();
                        } else toggle();
                    } else toggle();                    // tap on the body closes the panel
                    dragging = false;
                    if (vt != null) { vt.recycle(); vt = null; }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    if (vt != null) { vt.recycle(); vt = null; }
                    return true;
                default:
                    return true;
            }
        }

        private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    }
}
