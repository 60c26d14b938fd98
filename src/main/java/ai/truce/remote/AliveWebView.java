package ai.truce.remote;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/** A WebView that, while alive, keeps telling its page it is visible when
	its window is hidden (the app behind another), so the agent's page and
	the background tabs keep running. */
class AliveWebView extends WebView {
	private boolean alive;

	AliveWebView(Context c) { super(c); }

	void setAlive(boolean on) { alive = on; }

	@Override protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(alive ? View.VISIBLE : visibility);
	}
}
