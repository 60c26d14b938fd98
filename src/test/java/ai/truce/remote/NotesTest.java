/*
 * Checks the notifications behind the notes bridge: the working list's foreground service, wake
 * lock and per-agent notes, the buttons and reply boxes each note kind gets, and how pressing them
 * reaches the page through NoteActions and MainActivity.fromNote. Notes are found through
 * Notes.idFor(key) in the shadow notification manager, and buttons are pressed by sending their
 * PendingIntents with a filled-in intent, the way the system does.
 */
package ai.truce.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager nm = shadowOf(c.getSystemService(NotificationManager.class));

	/**
	 * Returns null once the note with that key has been cancelled or was never posted.
	 */
	private Notification note(String key) { return nm.getNotification(Notes.idFor(key)); }

	private static String[] labels(Notification n) {
		String[] l = new String[n.actions == null ? 0 : n.actions.length];
		// A title ending in [] marks an action with a reply box; a note without actions gives an
		// empty array.
		for (int i = 0; i < l.length; i++) l[i] = n.actions[i].title + (n.actions[i].getRemoteInputs() == null ? "" : "[]");
		return l;
	}

	/** Presses a note's button as the user does, typing into its reply box when there is one. */
	private static void press(Notification n, int i, String typed) throws Exception {
		Notification.Action a = n.actions[i];
		Intent fill = new Intent();
		if (typed != null) {
			Bundle b = new Bundle();
			b.putCharSequence(Notes.TYPED, typed);
			// The typed text goes under Notes.TYPED, the key NoteActions reads back through
			// RemoteInput.getResultsFromIntent.
			RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, b);
		}
		a.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fill);
		// Idling lets the broadcast and the page script it posts run before the test checks
		// heard().
		ShadowLooper.idleMainLooper();
	}

	@Test public void theWorkingListIsCarriedByTheServiceAndEnds() throws Exception {
		Page p = new Page();
		p.call("notes", "working", "{\"list\":[{\"key\":\"a\",\"title\":\"Agent A\"},{\"key\":\"b\",\"title\":\"Agent B\"}]}");
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// A non-empty working list starts the Working service.
		assertEquals(Working.class.getName(), start.getComponent().getClassName());
		ServiceController<Working> w = Robolectric.buildService(Working.class, start).create().startCommand(0, 1);
		Notification carried = shadowOf(w.get()).getLastForegroundNotification();
		assertEquals("Agent A", carried.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((carried.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The first agent is carried by the service's ongoing foreground note, with a reply box
		// and a Stop button.
		assertArrayEquals(new String[]{ "Reply[]", "Stop" }, labels(carried));
		// Agents after the first get notes of their own.
		assertEquals("Agent B", note("b").extras.getString(Notification.EXTRA_TITLE));
		PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
		assertTrue(awake.isHeld());
		// B is dropped from the list: its note goes, A stays carried.
		p.call("notes", "working", "{\"list\":[{\"key\":\"a\",\"title\":\"Agent A\"}]}");
		// Dropping an agent from the list cancels its note, while A stays with the service.
		assertNull(note("b"));
		// An empty list ends the service and its locks.
		p.call("notes", "working", "{\"list\":[]}");
		// An empty list makes the service stop itself.
		assertTrue(shadowOf(w.get()).isStoppedBySelf());
		// A new list before the system has destroyed the stopped service starts a new one.
		p.call("notes", "working", "{\"list\":[{\"key\":\"a2\",\"title\":\"Agent A\"}]}");
		// The stopped service has not been destroyed yet, and a new list still starts the service
		// again.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		w.destroy();
		// The wake lock taken at start is released by the time the service is destroyed.
		assertFalse(awake.isHeld());
		// A list that ends before its service has started: the service still goes to the front, then stops.
		p.call("notes", "working", "{\"list\":[{\"key\":\"c\",\"title\":\"Agent C\"}]}");
		p.call("notes", "working", "{\"list\":[]}");
		// Here the empty list arrives before onStartCommand runs, and the service still posts a
		// foreground note before stopping itself.
		w = Robolectric.buildService(Working.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		assertNotNull(shadowOf(w.get()).getLastForegroundNotification());
		assertTrue(shadowOf(w.get()).isStoppedBySelf());
		w.destroy();
	}

	@Test public void askingNotesCarryTheirButtons() throws Exception {
		Notes.show(c, new JSONObject("{\"key\":\"d\",\"kind\":\"done\",\"title\":\"Done\",\"text\":\"All booked\"}"));
		assertArrayEquals(new String[]{ "Reply[]" }, labels(note("d")));
		assertEquals("All booked", note("d").extras.getString(Notification.EXTRA_TEXT));
		Notes.show(c, new JSONObject("{\"key\":\"q\",\"kind\":\"question\",\"options\":[\"Red\",\"Blue\",\"Green\"]}"));
		// Of three options, only the first two become buttons, followed by an Answer box.
		assertArrayEquals(new String[]{ "Red", "Blue", "Answer[]" }, labels(note("q")));
		Notes.show(c, new JSONObject("{\"key\":\"p\",\"kind\":\"permission\"}"));
		assertArrayEquals(new String[]{ "Allow", "Deny" }, labels(note("p")));
		Notes.show(c, new JSONObject("{\"key\":\"s\",\"kind\":\"screen\"}"));
		assertArrayEquals(new String[]{ "Let it use the screen", "Not now" }, labels(note("s")));
		Notes.cancel(c, "q");
		assertNull(note("q"));
	}

	@Test public void noteActionsReachThePage() throws Exception {
		Page p = new Page();
		p.loaded();
		Notes.show(c, new JSONObject("{\"key\":\"q1\",\"kind\":\"question\",\"chat\":\"c9\",\"request\":\"r1\",\"options\":[\"Yes\",\"No\"]}"));
		Notes.show(c, new JSONObject("{\"key\":\"q2\",\"kind\":\"question\",\"options\":[\"Left\",\"Right\"]}"));
		Notes.show(c, new JSONObject("{\"key\":\"p1\",\"kind\":\"permission\",\"request\":\"r2\"}"));
		// Each note's buttons keep their own extras, though the notes share a layout.
		press(note("q1"), 1, null);
		// The value is the pressed option's label; a note shown without chat or request sends them
		// as empty strings, as the q2 press shows.
		assertEquals("window.truceNote && window.truceNote({\"kind\":\"answer\",\"key\":\"q1\",\"chat\":\"c9\",\"request\":\"r1\",\"value\":\"No\"})", p.heard());
		press(note("q2"), 0, null);
		assertTrue(p.heard().contains("\"key\":\"q2\",\"chat\":\"\",\"request\":\"\",\"value\":\"Left\""));
		// Index 2 is the Answer box; a typed answer comes as kind answer-typed, and Notes.replied
		// adds it to the note's reply history.
		press(note("q1"), 2, "Maybe later");
		assertTrue(p.heard().contains("\"kind\":\"answer-typed\",\"key\":\"q1\""));
		assertTrue(p.heard().contains("\"value\":\"Maybe later\""));
		assertEquals("Maybe later", note("q1").extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)[0].toString());
		press(note("p1"), 0, null);
		assertTrue(p.heard().contains("\"kind\":\"allow\",\"key\":\"p1\""));
		press(note("p1"), 1, null);
		assertTrue(p.heard().contains("\"kind\":\"deny\""));
		// An empty reply is dropped.
		String before = p.heard();
		// NoteActions drops whitespace-only text before fromNote, so the page hears nothing new.
		press(note("q2"), 2, "  ");
		assertEquals(before, p.heard());
	}

	@Test public void repliesRedrawTheirNotes() throws Exception {
		Page p = new Page();
		p.loaded();
		p.call("notes", "working", "{\"list\":[{\"key\":\"w1\",\"title\":\"A\"},{\"key\":\"w2\",\"title\":\"B\"}]}");
		press(note("w2"), 0, "Use the blue one");
		// On a working note the reply box is the first action, and its text arrives as kind reply.
		assertTrue(p.heard().contains("\"kind\":\"reply\",\"key\":\"w2\",\"chat\":\"\",\"request\":\"\",\"value\":\"Use the blue one\""));
		assertEquals("Use the blue one", note("w2").extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)[0].toString());
		press(note("w2"), 1, null);
		assertTrue(p.heard().contains("\"kind\":\"stop\",\"key\":\"w2\""));
		// A reply to a done note takes it down.
		Notes.show(c, new JSONObject("{\"key\":\"d1\",\"kind\":\"done\"}"));
		press(note("d1"), 0, "thanks");
		// A reply to a done note removes the note.
		assertNull(note("d1"));
	}
}
