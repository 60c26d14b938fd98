package ai.truce.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notifications for agents: a quiet ongoing note for each agent at work
	(the first one is carried by the Working service), and alerting notes
	for agents that have finished or are asking something, with buttons
	and reply boxes that are sent on to NoteActions. */
final class Notes {
	/** Two channels, so working notes and asking notes can be muted or
		allowed separately. */
	static final String WORK = "work", ASK = "ask";
	/** The RemoteInput key under which typed replies come back. */
	static final String TYPED = "typed";
	/** Ids of the working notes currently posted, so dropped ones can be
		cancelled when the list changes. */
	private static final Set<Integer> workingIds = new HashSet<>();
	/** The last working list handed in. */
	static JSONArray working = new JSONArray();
	/** Every note currently shown, by key. */
	private static final Map<String, JSONObject> shown = new HashMap<>();
	private Notes() {}
	/** Creates both channels; a no-op before Android O. */
	static void channels(Context c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = c.getSystemService(NotificationManager.class);
		NotificationChannel work = new NotificationChannel(WORK, "Agents at work", NotificationManager.IMPORTANCE_LOW);
		work.setShowBadge(false);
		nm.createNotificationChannel(work);
		NotificationChannel ask = new NotificationChannel(ASK, "Agents asking you", NotificationManager.IMPORTANCE_HIGH);
		nm.createNotificationChannel(ask);
	}
	/** A stable notification id per key; times eight it gives the request
		codes for that note's own intents. */
	static int idFor(String key) { return 100 + (key.hashCode() & 0x0fffffff); }
	private static PendingIntent act(Context c, String kind, JSONObject note, String value, int rc, boolean mutable) {
		// The action carries the request code so each note's intents differ; extras alone do not
		// make PendingIntents distinct, and FLAG_UPDATE_CURRENT would overwrite one note's extras
		// with another's.
		Intent i = new Intent(c, NoteActions.class).setAction("ai.truce.remote.NOTE." + rc)
			.putExtra("kind", kind).putExtra("key", note.optString("key"))
			.putExtra("chat", note.optString("chat")).putExtra("request", note.optString("request"))
			.putExtra("value", value);
		// From API 31 a PendingIntent must say mutable or immutable; a reply intent has to stay
		// mutable for RemoteInput to add the typed text.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT
			| (mutable ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) : PendingIntent.FLAG_IMMUTABLE);
		return PendingIntent.getBroadcast(c, rc, i, flags);
	}
	private static Notification.Action button(Context c, String label, String kind, JSONObject note, String value, int rc) {
		return new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_note), label, act(c, kind, note, value, rc, false)).build();
	}
	/** An action with a reply box; its intent is mutable so the typed text
		can be filled in. */
	private static Notification.Action reply(Context c, String label, String kind, JSONObject note, int rc) {
		RemoteInput in = new RemoteInput.Builder(TYPED).setLabel(label).build();
		return new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_note), label, act(c, kind, note, "", rc, true))
			.addRemoteInput(in).build();
	}
	private static PendingIntent openApp(Context c, int rc) {
		Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(c, rc, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/** Builds the notification for one row, with actions by its kind. */
	static Notification build(Context c, JSONObject note) {
		String kind = note.optString("kind"), text = note.optString("text", "");
		boolean live = kind.equals("working");
		// Request codes per note: base for the reply box, base+1 to base+3 for buttons, base+7 for
		// opening the app. Two keys with equal hashes share all of them.
		int base = idFor(note.optString("key")) * 8;
		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, live ? WORK : ASK) : new Notification.Builder(c);
		b.setSmallIcon(R.drawable.ic_note).setColor(0xff3d7bff)
			.setContentTitle(note.optString("title", "TruceAI")).setContentText(text)
			.setStyle(new Notification.BigTextStyle().bigText(text))
			.setContentIntent(openApp(c, base + 7)).setShowWhen(true);
		// Before O, priority and sound come from the builder; from O they come from the channel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(live ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH);
		if (!live && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setDefaults(Notification.DEFAULT_ALL);
		// The last reply typed into this note is shown under it.
		String hist = note.optString("history", "");
		if (!hist.isEmpty()) b.setRemoteInputHistory(new CharSequence[]{ hist });
		switch (kind) {
			case "working":
				b.setOngoing(true).setOnlyAlertOnce(true);
				b.addAction(reply(c, "Reply", "reply", note, base));
				b.addAction(button(c, "Stop", "stop", note, "", base + 1));
				break;
			case "done":
				b.setAutoCancel(true);
				b.addAction(reply(c, "Reply", "reply", note, base));
				break;
			case "question": {
				JSONArray opts = note.optJSONArray("options");
				// At most two option buttons, at base+1 and base+2, so the typed answer at base+3
				// never collides.
				for (int i = 0; opts != null && i < Math.min(2, opts.length()); i++)
					b.addAction(button(c, opts.optString(i), "answer", note, opts.optString(i), base + 1 + i));
				b.addAction(reply(c, "Answer", "answer-typed", note, base + 3));
				break;
			}
			case "permission":
				b.addAction(button(c, "Allow", "allow", note, "", base + 1));
				b.addAction(button(c, "Deny", "deny", note, "", base + 2));
				break;
			case "screen": {
				// Allowing screen use needs the device unlocked on Android 12+.
				Notification.Action.Builder ok =
					new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_note), "Let it use the screen",
						act(c, "screen", note, "yes", base + 1, false));
				// Requires unlock before the broadcast is sent; the "Not now" button needs no
				// unlock.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ok.setAuthenticationRequired(true);
				b.addAction(ok.build());
				b.addAction(button(c, "Not now", "screen", note, "no", base + 2));
				break;
			}
			// Unknown kinds get no actions and vanish when tapped.
			default: b.setAutoCancel(true);
		}
		return b.build();
	}
	static void show(Context c, JSONObject note) {
		channels(c);
		String key = note.optString("key");
		shown.put(key, note);
		// Failures to post are dropped; the note stays in shown, so replied can still find it.
		try { c.getSystemService(NotificationManager.class).notify(idFor(key), build(c, note)); }
		catch (Exception e) { }
	}
	static void cancel(Context c, String key) {
		shown.remove(key);
		c.getSystemService(NotificationManager.class).cancel(idFor(key));
	}
	/** After a reply was sent from a note: a working note is redrawn inside
		the working list with the reply as history, a done note is taken
		down, and anything else is shown again with the reply. */
	static void replied(Context c, String key, CharSequence words) {
		JSONObject note = shown.get(key);
		if (note == null) return;
		try {
			// A copy is changed, so the stored note and the working list entry are only replaced,
			// never edited in place.
			note = new JSONObject(note.toString()).put("history", words.toString());
			if (note.optString("kind").equals("working")) {
				for (int i = 0; i < working.length(); i++)
					if (working.getJSONObject(i).optString("key").equals(key)) working.put(i, note);
				setWorking(c, working);
			} else if (note.optString("kind").equals("done")) cancel(c, key);
			else show(c, note);
		} catch (Exception e) { }
	}
	/** Posts the list of agents at work: the first is carried by the Working
		service, the rest get a quiet note each, and notes no longer listed
		are cancelled. */
	static void setWorking(Context c, JSONArray list) {
		channels(c);
		working = list;
		NotificationManager nm = c.getSystemService(NotificationManager.class);
		Set<Integer> now = new HashSet<>();
		try {
			for (int i = 0; i < list.length(); i++) {
				JSONObject n = list.getJSONObject(i);
				// The list's own objects are marked working and kept in shown, so later replies
				// find them by key.
				n.put("kind", "working");
				shown.put(n.optString("key"), n);
				int id = idFor(n.optString("key"));
				now.add(id);
				// The first row goes to the service so the carried note and the foreground
				// notification are one and the same id.
				if (i == 0) Working.carry(c, id, build(c, n));
				else nm.notify(id, build(c, n));
			}
		} catch (Exception e) { }
		// Only ids from the previous call are cancelled; the carried id is ended by Working.end
		// when the list empties.
		for (int old : workingIds) if (!now.contains(old)) nm.cancel(old);
		workingIds.clear(); workingIds.addAll(now);
		// An empty list stops the service.
		if (list.length() == 0) Working.end(c);
	}
}
