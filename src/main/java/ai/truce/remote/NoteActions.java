package ai.truce.remote;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/** Receives the notes' buttons and reply boxes: the screen note's answer
	goes to TruceAccess, everything else to the page. */
public class NoteActions extends BroadcastReceiver {
	@Override public void onReceive(Context c, Intent i) {
		String kind = i.getStringExtra("kind"), key = i.getStringExtra("key"), value = i.getStringExtra("value");
		if ("screen".equals(kind)) {
			TruceAccess s = TruceAccess.me;
			if (s != null) s.screenAnswer("yes".equals(value));
			return;
		}
		Bundle in = RemoteInput.getResultsFromIntent(i);
		CharSequence typed = in == null ? null : in.getCharSequence(Notes.TYPED);
		if (typed != null) {
			// An empty reply is dropped.
			if (typed.toString().trim().isEmpty()) return;
			value = typed.toString();
		}
		try {
			MainActivity.fromNote(new JSONObject().put("kind", kind).put("key", key)
				.put("chat", i.getStringExtra("chat")).put("request", i.getStringExtra("request")).put("value", value));
		} catch (Exception e) { return; }
		if (typed != null) Notes.replied(c, key, typed);
	}
}
