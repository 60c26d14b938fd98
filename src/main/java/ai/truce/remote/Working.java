package ai.truce.remote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service that carries the first working note and holds a wake
	lock and a wifi lock while agents are at work. */
public class Working extends Service {
	private static Working me;
	private PowerManager.WakeLock awake;
	private WifiManager.WifiLock wifi;
	/** The working note the service is carried by, cancelled on its id
		when the carry ends. */
	private static Notification note;
	private static int id;

	static void carry(Context c, int noteId, Notification n) {
		// The old id is kept so the note it carried can be taken down after the switch.
		int old = id;
		id = noteId; note = n;
		if (me != null) {
			me.front();
			// The previous carried note is not replaced by startForeground
			// when the id changes, so it is cancelled here.
			if (old != 0 && old != noteId)
				c.getSystemService(NotificationManager.class).cancel(old);
			return;
		}
		try {
			Intent i = new Intent(c, Working.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
			else c.startService(i);
		} catch (Exception e) {
			// When the service cannot start, the note is still posted as a plain notification.
			c.getSystemService(NotificationManager.class).notify(noteId, n);
		}
	}

	static void end(Context c) {
		// The stopped service is let go at once, so a list that comes before its onDestroy starts a new one.
		if (me != null) { me.stopSelf(); me = null; }
		// The carried note is cancelled by id since stopping the service may leave it shown.
		if (id != 0) c.getSystemService(NotificationManager.class).cancel(id);
		id = 0;
		note = null;
	}

	private void front() {
		if (note == null) return;
		// From API 34 a foreground service type must be given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(id, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else startForeground(id, note);
	}

	@Override public void onCreate() {
		super.onCreate();
		me = this;
		awake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "truceai:working");
		// Held for four hours at most, so a missed end cannot keep the device awake forever.
		awake.acquire(4 * 60 * 60 * 1000L);
		try {
			// Keeps wifi up while the screen is off.
			wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
				.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "truceai:working");
			// Not counted, so the single release in onDestroy frees it however often it was
			// acquired.
			wifi.setReferenceCounted(false);
			wifi.acquire();
		} catch (Exception e) { }
	}

	@Override public int onStartCommand(Intent i, int f, int s) {
		// Without a note there is nothing to carry: stop. A start through startForegroundService
		// must still go to the front first, so a bare working note stands in until it stops.
		if (note == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForeground(1, new Notification.Builder(this, Notes.WORK).setSmallIcon(R.drawable.ic_note).build());
			stopSelf(); return START_NOT_STICKY;
		}
		front();
		return START_NOT_STICKY;
	}

	@Override public void onDestroy() {
		if (awake != null && awake.isHeld()) awake.release();
		if (wifi != null && wifi.isHeld()) wifi.release();
		// Only clears the reference if a newer instance has not already replaced it.
		if (me == this) me = null;
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent i) { return null; }
}
