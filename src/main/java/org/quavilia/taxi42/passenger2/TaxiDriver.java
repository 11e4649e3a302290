/*
 * The Application object holding the driver app's shared state, kept in SharedPreferences under
 * PREF with in-memory caches for the state, lookup lists, taximeter params and the taximeter. A
 * polled State enters through setStateFromBackground, which picks a vibration and sound cue by
 * comparing it with the old state, then setState stores it, moves the taximeter through its order
 * phases and notifies the state listener. NMEA sentences from GPS become positions that feed the
 * taximeter and the position listener. start() and stop() turn on and off location updates, the
 * screen receiver and the alarm-driven poll, and sounds play one at a time from a queue.
 */
package org.quavilia.taxi42.passenger2;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.listeners.DistributedCallsListener;
import org.quavilia.taxi42.passenger2.listeners.NetworkListener;
import org.quavilia.taxi42.passenger2.listeners.PlacesListener;
import org.quavilia.taxi42.passenger2.listeners.PositionListener;
import org.quavilia.taxi42.passenger2.listeners.StateListener;
import org.quavilia.taxi42.passenger2.listeners.TaskListener;
import org.quavilia.taxi42.passenger2.listeners.TaximeterListener;
import org.quavilia.taxi42.passenger2.models.ConnectionInfo;
import org.quavilia.taxi42.passenger2.models.DriverInfo;
import org.quavilia.taxi42.passenger2.models.GeoPosition;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.models.TaximeterParams;
import org.quavilia.taxi42.passenger2.tasks.CommonTask;
import org.quavilia.taxi42.passenger2.ui.StarterActivity;
import org.quavilia.taxi42.passenger2.ui.Utils;
import org.quavilia.taxi42.passenger2.utils.NMEAParser;

/**
 * Each UI listener is held in a single slot, so setting a new one replaces the old and removing
 * clears it, and every fire method does nothing while its slot is empty.
 */
public class TaxiDriver extends Application implements LocationListener, GpsStatus.NmeaListener {

	public static final String		TAG							= "TaxiDriver2";

	public static final String		PREF						= "Taxi42Driver2";

	public static final String		PREF_DRIVER					= "driverL";
	public static final String		PREF_DRIVER_C				= "driverC";
	public static final String		PREF_VOLUME					= "volume";
	public static final String		PREF_USE_VIBRATION			= "vibration";
	public static final String		PREF_PLAY_GREETING			= "play-greeting";
	public static final String		PREF_SCREEN_ON				= "screen";
	public static final String		PREF_USE_AUTO_PLACE			= "auto-place";
	public static final String		PREF_AUTO_ASSIGN_DISTANCE	= "auto-assign-distance";
	public static final String		PREF_STATE					= "state";
	public static final String		PREF_ACTIVE					= "active";
	public static final String		PREF_POSITION				= "pos";
	public static final String		PREF_ADDONS					= "addons";
	public static final String		PREF_PLACES					= "places";
	public static final String		PREF_REQUESTS				= "requests";
	public static final String		PREF_CAR_TYPES				= "cartypes";
	public static final String		PREF_CARGO_TYPES			= "cargotypes";
	public static final String		PREF_CAR_CLASSES			= "carclasses";
	public static final String		PREF_TAXIMETER_PARAMS		= "taximeter-params";

	public static final String		PREF_TAXIMETER				= "taximeter";

	public static String				NO_TOWN		= "<НП НЕ ЗАДАН>";

	/**
	 * DriverInfo.version is left out of JSON in both directions. driver() fills it from version()
	 * on every read, so the stored record never carries an app version.
	 */
	protected static Gson		SERIALIZER					= new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {

																@Override
																public boolean shouldSkipField(FieldAttributes f) {
																	// The field is matched only when DriverInfo itself
																	// declares it, so a field named version on any other
																	// class is still written and read.
																	return f.getDeclaringClass() == DriverInfo.class && "version".equals(f.getName());
																}

																@Override
																public boolean shouldSkipClass(Class<?> clazz) {
																	// No class is skipped as a whole; the field rule
																	// above is the only exclusion.
																	return false;
																}
															}).create();

	/**
	 * Starts true and changes only when the receiver registered in start() gets a screen-on or
	 * screen-off broadcast; isScreen and screenWasOn both return it.
	 */
	private boolean							screen						= true;

	Vibrator								vibrator					= null;
	AudioManager							audioManager				= null;

	private BroadcastReceiver				screenOnOffReceiver			= null;
	private MediaPlayer						mediaPlayer					= null;

	/**
	 * Set by bringToForeground and sendToBackground and read only through foreground().
	 */
	private boolean							foreground					= false;

	/**
	 * One queued sound: the raw resource id to play and the volume applied to both channels.
	 */
	private class MediaDescriptor {
		public float	volume	= 1;
		public int		id		= -1;

		private MediaDescriptor(int id, float volume) {
			this.id = id;
			this.volume = volume;
		}

	}

	/**
	 * Sounds waiting for the current player, played first in first out; the completion listener
	 * takes them one at a time and stop() clears the list.
	 */
	private List<MediaDescriptor>			mediaPlayerQueue			= new ArrayList<MediaDescriptor>();

	private StateListener					stateListener				= null;
	private TaskListener					userTaskListener			= null;
	private NetworkListener					networkListener				= null;
	private PlacesListener					placesListener				= null;

	private DistributedCallsListener		allDistributedCallsListener			= null;
	private DistributedCallsListener		nearestDistributedCallsListener		= null;
	private DistributedCallsListener		advancedDistributedCallsListener	= null;
	private PositionListener				positionListener			= null;

	private LocationManager					locationManager				= null;
	private ConnectionInfo					connectionInfo				= null;
	private List<OrderPriceAddon>			priceAddons					= null;
	private Map<String, String>				places						= null;
	private Map<String, String>				requests					= null;

	private Map<String, String>				carTypes					= null;
	private Map<String, String>				cargoTypes					= null;
	private Map<String, String>				carClasses					= null;

	private TaximeterParams					taximeterParams				= null;
	private Taximeter						taximeter					= null;
	private TaximeterListener				taximeterListener			= null;

	/**
	 * At most one poll task and one user task are tracked; registering a user task cancels the
	 * poll task.
	 */
	private CommonTask						backgroundStateTask			= null;
	private CommonTask						userTask					= null;

	private State							state						= null;

	private Runnable						notificationRunner			= null;

	private Handler							handler						= null;

	/**
	 * Set when a poll finishes; at 0 the time test in canExecuteBackgroundPoll passes at once.
	 */
	private long							lastBackgroundStatePollTime	= 0;

	/**
	 * A poll may run only when more than 4500 ms have passed since the last one finished, no user
	 * task is set, a driver and a state are stored and no poll is in flight. For example, a poll
	 * that finished at 10 000 ms blocks until 14 500 ms: at 14 000 the gap is 4000 and the answer
	 * is false.
	 */
	public boolean canExecuteBackgroundPoll() {
		return System.currentTimeMillis() - lastBackgroundStatePollTime > 4500 && !inUserTask() && driver() != null && state() != null
				&& backgroundStateTask == null;
	}

	/**
	 * Starts playback at once, since MediaPlayer.create returns an already prepared player; only
	 * one player exists at a time, held in mediaPlayer.
	 */
	private void createMediaPlayer(MediaDescriptor md) {
		mediaPlayer = MediaPlayer.create(this, md.id);
		mediaPlayer.setVolume(md.volume, md.volume);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// The finished player is released and the field cleared before the next sound is
				// taken, so createMediaPlayer can store the new player in the same field.
				mp.stop();
				mp.reset();
				mp.release();
				mediaPlayer = null;
				// The head of the queue plays next, so sounds come out in the order they were
				// added, each started from the previous one's completion.
				if (mediaPlayerQueue.size() > 0) {
					MediaDescriptor md = mediaPlayerQueue.get(0);
					mediaPlayerQueue.remove(0);
					createMediaPlayer(md);
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Releasing here clears the field, so the next play call starts a fresh player
				// instead of queuing behind a dead one.
				mp.stop();
				mp.reset();
				mp.release();
				mediaPlayer = null;
				// Returning true marks the error as handled, so the completion listener is not
				// called and the queue is not advanced from this player.
				return true;
			}
		});
		mediaPlayer.start();
	}

	/**
	 * Plays at full volume whatever the stored volume setting, and waits in the queue when a sound
	 * is already playing.
	 */
	public void playLoudNotification(int id) {
		if (mediaPlayer == null) {
			createMediaPlayer(new MediaDescriptor(id, 1.0f));
		} else {
			mediaPlayerQueue.add(new MediaDescriptor(id, 1.0f));
		}
	}

	/**
	 * The stored volume is read when the sound is added, so a later change of the setting leaves
	 * queued sounds at their old volume.
	 */
	public void playNotification(int id) {
		if (mediaPlayer == null) {
			createMediaPlayer(new MediaDescriptor(id, volume()));
		} else {
			mediaPlayerQueue.add(new MediaDescriptor(id, volume()));
		}
	}

	/**
	 * Both branches give the same order, alert then your_order: when idle, your_order is queued
	 * first and alert starts at once.
	 */
	private void playNewOrderNotification() {
		if (mediaPlayer == null) {
			mediaPlayerQueue.add(new MediaDescriptor(R.raw.your_order, 1.0f));
			createMediaPlayer(new MediaDescriptor(R.raw.alert, 1.0f));
		} else {
			mediaPlayerQueue.add(new MediaDescriptor(R.raw.alert, 1.0f));
			mediaPlayerQueue.add(new MediaDescriptor(R.raw.your_order, 1.0f));
		}
	}

	private void setupSSLconnections() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created during Application.onCreate on the main thread, so runnables posted to it, such
		// as the notification runner, run there.
		handler = new Handler();

		setupSSLconnections();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Wraps the handler installed before it so every uncaught exception is logged first and
		// then passed on.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				Logger.log("Unhandled exception in thread: " + t.getName(), ex);
				// When no earlier handler exists the exception is only logged.
				if (systemHandler != null) {
					systemHandler.uncaughtException(t, ex);
				}
			}
		});
	}

	/**
	 * Fetched on every call; all settings and cached data of the app live in this one private
	 * file.
	 */
	public SharedPreferences prefs() {
		return getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	public boolean active() {
		return prefs().getBoolean(PREF_ACTIVE, false);
	}

	/**
	 * The in-memory state wins; otherwise the stored JSON is parsed on each call without being
	 * kept in the field, and null is returned when nothing is stored.
	 */
	public State state() {
		if (state != null) {
			return state;
		} else {
			String json = prefs().getString(PREF_STATE, null);
			State stored = null;
			if (json != null && !"".equals(json)) {
				stored = SERIALIZER.fromJson(json, State.class);
			}
			return stored;
		}
	}

	/**
	 * Null or empty states are ignored. The chain picks at most one cue, the first match winning:
	 * SOS newly raised, a change to CLIENT_HURRIED, a change to CLIENT_NOT_AVAILABLE, any other
	 * state change, changed order text while on order, then more distributed calls. The state is
	 * applied afterwards in every case.
	 */
	public void setStateFromBackground(State state) {
		if (state != null && !state.isEmpty()) {
			State oldState = state();
			// Only the change from unset to set counts, so a state that keeps the flag on later
			// polls does not alert again.
			boolean sos = !oldState.isHas99() && state.isHas99();
			if (sos) {
				Logger.log("setStateFromBackground. sos");
				if (useVibration()) {
					int dot = 200; // Length of a Morse Code "dot" in milliseconds
					int dash = 500; // Length of a Morse Code "dash" in milliseconds
					int short_gap = 200; // Length of Gap Between dots/dashes
					int medium_gap = 500; // Length of Gap Between Letters
					int long_gap = 1000; // Length of Gap Between Words
					// Even entries are pauses and odd entries vibrations; summing them gives 5900
					// ms, ending on the 1000 ms pause, and repeat -1 plays it once.
					long[] pattern = { 0, // Start immediately
							dot, short_gap, dot, short_gap, dot, // s
							medium_gap, dash, short_gap, dash, short_gap, dash, // o
							medium_gap, dot, short_gap, dot, short_gap, dot, // s
							long_gap };
					if (vibrator != null) {
						vibrator.vibrate(pattern, -1);
					}
				}

				playNotification(R.raw.sos);
			} else if (oldState.getState() != state.getState() && state.getState() == State.CLIENT_HURRIED) {
				Logger.log("setStateFromBackground. client hurried");
				if (useVibration()) {
					if (vibrator != null) {
						vibrator.vibrate(2000);
					}
				}
				playNotification(R.raw.potoropili);
			} else if (oldState.getState() != state.getState() && state.getState() == State.CLIENT_NOT_AVAILABLE) {
				Logger.log("setStateFromBackground. client not available");
				if (useVibration()) {
					if (vibrator != null) {
						vibrator.vibrate(2000);
					}
				}
				playNotification(R.raw.nedozvon);
			} else if (oldState.getState() != state.getState()) {
				Logger.log("setStateFromBackground. DIFF STATE. ALERT");
				if (useVibration()) {
					if (vibrator != null) {
						vibrator.vibrate(2000);
					}
				}
				// A change into an order-accepting state gets two sounds, alert followed by
				// your_order; any other change gets alert alone.
				if (state.isAcceptingOrder()) {
					playNewOrderNotification();
				} else {
					playNotification(R.raw.alert);
				}
			} else if (state.isOnOrder() && (!Utils.compareStr(oldState.getRemark(), state.getRemark()) || !Utils.compareStr(oldState.getPlace(), state.getPlace()) || !Utils.compareStr(oldState.getPlaceTo(), state.getPlaceTo()))) {
				// Reached when the state code is unchanged, the new state is on an order and
				// Utils.compareStr reports a difference in remark, pickup place or destination.
				Logger.log("setStateFromBackground. pager");
				playNotification(R.raw.pager);
			} else if (state.getDistributedCallsCount() > oldState.getDistributedCallsCount() && !state.isOnOrder() && !listenAdvancedDistributedCalls() && !listenAllDistributedCalls() && !listenNearestDistributedCalls()) {
				// Fires only when the count grows outside an order and no distributed-call list is
				// being watched, since an open list already shows the new calls.
				Logger.log("setStateFromBackground. new distributed calls");
				newDistributedCallsNotification();
			}
			Logger.log("setStateFromBackground. applying state");
			// Applied after the cue whether or not one fired, so the comparisons above always see
			// the previous state.
			setState(state);
		}
	}

	/**
	 * A null state is ignored. With nothing stored, the old state defaults to INIT, so the first
	 * real state counts as a change.
	 */
	public void setState(State state) {
		Logger.log("setState. state: " + state);
		if (state != null) {
			State oldState = state();
			if (oldState == null) {
				oldState = new State(State.INIT);
			}
			// Stored before the taximeter is touched because clientNotified reads state() and
			// needs the new work time.
			this.state = state;
			prefs().edit().putString(PREF_STATE, SERIALIZER.toJson(state)).apply();

			if (oldState.getState() != state.getState()) {
				Taximeter taximeter = taximeter();
				// The taximeter is cleared only on entering an order from outside one, not on
				// moves between order phases.
				if (!oldState.isOnOrder() && state.isOnOrder()) {
					taximeter.reset();
				}

				// The three order phases map to taximeter steps; other state codes leave it as it
				// is.
				if (state.getState() == State.ON_ORDER_READY) {
					taximeter.driverReady();
				} else if (state.getState() == State.ON_ORDER_STARTED) {
					taximeter.clientNotified();
				} else if (state.getState() == State.ON_ORDER_SIT) {
					taximeter.clientSit();
				}

			}

			Logger.log("setState. calling listener stateUpdated: " + stateListener);
			// The listener hears only about states that differ from the old one by State.equals,
			// so a repeated identical poll is silent.
			if (stateListener != null && !state.equals(oldState)) {
				stateListener.stateUpdated();
			}

		}
	}

	public void start() {
		Logger.log("start. application is active: " + active());

		if (!active()) {
			// Written before the poll is scheduled because scheduleNextBackgroundPoll does nothing
			// while the flag is false.
			prefs().edit().putBoolean(PREF_ACTIVE, true).apply();
		}

		// Clears the stored position and registers for GPS and NMEA data if not already
		// registered.
		startLocations();

		// The polls tell the server whether the screen is on.
		if (screenOnOffReceiver == null) {
			screenOnOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					screen = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
				}
			};
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// Registered once per start; screen keeps its last value, true by default, until the
			// first broadcast.
			registerReceiver(screenOnOffReceiver, filter);
		}

		// The argument is only logged; the first poll alarm fires about 5000 ms later.
		scheduleNextBackgroundPoll(0);
	}

	public void stop(boolean silent) {
		State state = state();
		Logger.log("stop. application is active: " + active() + ", current state: " + state);

		// Queued and playing sounds are dropped first so the shutdown sound can start straight
		// away instead of waiting.
		mediaPlayerQueue.clear();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (!silent && playGreeting()) {
			// Started directly at the stored volume; the player field was just cleared, so nothing
			// else plays over it.
			createMediaPlayer(new MediaDescriptor(R.raw.shutdown, volume()));
		}
		// Also cancels the pending poll alarm, so no new poll is fired after stop.
		killReceivers();
		clearNotification();

		if (userTask != null) {
			userTask.cancel();
			userTask = null;
		}

		if (backgroundStateTask != null) {
			backgroundStateTask.cancel();
			backgroundStateTask = null;
		}

		// With the flag false, scheduleNextBackgroundPoll, showNotification and onNmeaReceived do
		// nothing until start() runs again.
		prefs().edit().putBoolean(PREF_ACTIVE, false).apply();
		if (connectionInfo != null) {
			connectionInfo.close();
			connectionInfo = null;
		}
		stopLocations();
		// reset

		this.state = null;

		// With the field nulled and the stored state and position removed, state() and
		// getLastPosition() return null. The driver record, taximeter and its params stay stored,
		// and the in-memory caches of lists and addons keep their values.
		prefs().edit()
				.remove(PREF_STATE)
				.remove(PREF_POSITION)
			   	.remove(PREF_PLACES)
			   	.remove(PREF_ADDONS)
				.remove(PREF_REQUESTS)
				.remove(PREF_CAR_CLASSES)
				.remove(PREF_CAR_TYPES)
				.remove(PREF_CARGO_TYPES)
				.apply();
	}

	/**
	 * Parsed anew on each call and null when nothing is stored; the app version is filled in here
	 * because the serializer leaves it out.
	 */
	public DriverInfo driver() {
		DriverInfo driver = null;
		String json = prefs().getString(PREF_DRIVER, null);
		if (json != null && !"".equals(json)) {
			driver = SERIALIZER.fromJson(json, DriverInfo.class);
			driver.setVersion(version());
		}
		return driver;
	}

	/**
	 * Stored without the version field, which driver() fills in on every read.
	 */
	public void setDriver(DriverInfo driver) {
		prefs().edit().putString(PREF_DRIVER, SERIALIZER.toJson(driver)).apply();
	}

	public void startLocations() {
		Logger.log("startLocations");
		// Clearing the stored position makes hasPosition false until a fresh NMEA fix arrives.
		prefs().edit().remove(PREF_POSITION).apply();

		// Registration happens only when no manager is held, so a repeated start does not register
		// twice; stopLocations clears the field to allow it again.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				locationManager.removeUpdates(this);
				// Zero minimum time and distance ask for every GPS update; positions are read from
				// the NMEA listener, as onLocationChanged has an empty body.
				locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
				boolean added = locationManager.addNmeaListener( this );
				Logger.log("Nmea listener registered: " + added);
			}
		}

	}

	/**
	 * Removes both registrations and drops the manager so the next startLocations registers again.
	 */
	public void stopLocations() {
		Logger.log("stopLocations");
		prefs().edit().remove(PREF_POSITION).apply();

		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.removeNmeaListener(this);
			locationManager = null;
		}
	}

	public ConnectionInfo connectionInfo() {
		return connectionInfo;
	}

	/**
	 * The previous user task is cancelled and replaced, and any running poll is cancelled so the
	 * user's request runs alone; polls stay blocked until fireUserTaskFinished clears the task.
	 */
	public void userTask(CommonTask task) {
		Logger.log("userTask. previous task: " + userTask);
		if (userTask != null) {
			userTask.cancel();
			userTask = null;
		}
		userTask = task;
		
		if( backgroundStateTask != null ){
			Logger.log("userTask. cancelling background task");
			backgroundStateTask.cancel();
			backgroundStateTask = null;
		}
	}

	public CommonTask userTask() {
		return userTask;
	}

	/**
	 * Reads the last fix stored by onNmeaReceived; null when none has arrived since locations were
	 * last started or stopped.
	 */
	public GeoPosition getLastPosition() {
		GeoPosition pos = null;
		String loc = prefs().getString(PREF_POSITION, null);
		if (loc != null && !"".equals(loc)) {
			pos = SERIALIZER.fromJson(loc, GeoPosition.class);
		}
		return pos;
	}

	public void onLocationChanged(Location loc) {

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Falls back to "4" when the package lookup throws.
	 */
	public String version() {
		String s = "4";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			s = pInfo.versionName;
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Defaults to full volume; playNotification and the shutdown sound use it, while loud
	 * notifications ignore it.
	 */
	public float volume() {
		return prefs().getFloat(PREF_VOLUME, 1.0f);
	}

	public void volume(float volume) {
		prefs().edit().putFloat(PREF_VOLUME, volume).apply();
	}

	/**
	 * False when the device gave no vibrator service, whatever the stored setting.
	 */
	public boolean useVibration() {
		return prefs().getBoolean(PREF_USE_VIBRATION, true) && vibrator != null;
	}

	public void useVibration(boolean useVibration) {
		prefs().edit().putBoolean(PREF_USE_VIBRATION, useVibration).apply();
	}

	public boolean screenOn() {
		return prefs().getBoolean(PREF_SCREEN_ON, true);
	}

	public void screenOn(boolean screenOn) {
		prefs().edit().putBoolean(PREF_SCREEN_ON, screenOn).apply();
	}

	public boolean useAutoPlace() {
		return prefs().getBoolean(PREF_USE_AUTO_PLACE, true);
	}

	public void useAutoPlace(boolean autoPlace) {
		prefs().edit().putBoolean(PREF_USE_AUTO_PLACE, autoPlace).apply();
	}

	public float autoAssignDistance() {
		return prefs().getFloat(PREF_AUTO_ASSIGN_DISTANCE, 2.0f);
	}

	public void autoAssignDistance(float distance) {
		prefs().edit().putFloat(PREF_AUTO_ASSIGN_DISTANCE, distance).apply();
	}

	public boolean playGreeting() {
		return prefs().getBoolean(PREF_PLAY_GREETING, true);
	}

	public void playGreeting(boolean playGreeting) {
		prefs().edit().putBoolean(PREF_PLAY_GREETING, playGreeting).apply();
	}

	public Handler handler() {
		return handler;
	}

	/**
	 * Parsed from the stored source text on first use and then cached; null when nothing was
	 * stored, so callers must handle null.
	 */
	public List<OrderPriceAddon> getOrderPriceAddons() {
		if (priceAddons != null) {
			return priceAddons;
		} else {
			String s = prefs().getString(PREF_ADDONS, null);
			if (s != null) {
				priceAddons = new ArrayList<OrderPriceAddon>();
				Parser.parseOrderPriceAddons(s, priceAddons);
			}
			return priceAddons;
		}
	}

	/**
	 * The parsed list and its source text are kept together, so the caller must pass a matching
	 * pair for the cache and the stored text to agree.
	 */
	public void setOrderPriceAddons(List<OrderPriceAddon> priceAddons, String source) {
		this.priceAddons = priceAddons;
		prefs().edit().putString(PREF_ADDONS, source).apply();
	}

	/**
	 * Same lazy pattern as the addons; a LinkedHashMap keeps entries in the order Parser.parseList
	 * adds them.
	 */
	public Map<String, String> getPlaces() {
		if (places != null) {
			return places;
		} else {
			String s = prefs().getString(PREF_PLACES, null);
			if (s != null) {
				places = new LinkedHashMap<String, String>();
				Parser.parseList(s, places);
			}
			return places;
		}
	}

	/**
	 * As with addons, the map and its source text must describe the same entries.
	 */
	public void setPlaces(Map<String, String> places, String source) {
		this.places = places;
		prefs().edit().putString(PREF_PLACES, source).apply();
	}

	public Map<String, String> getRequests() {
		if (requests != null) {
			return requests;
		} else {
			String s = prefs().getString(PREF_REQUESTS, null);
			if (s != null) {
				requests = new LinkedHashMap<String, String>();
				Parser.parseList(s, requests);
			}
			return requests;
		}
	}

	public void setRequests(Map<String, String> requests, String source) {
		this.requests = requests;
		prefs().edit().putString(PREF_REQUESTS, source).apply();
	}

	public Map<String, String> getCarTypes() {
		if (carTypes != null) {
			return carTypes;
		} else {
			String s = prefs().getString(PREF_CAR_TYPES, null);
			if (s != null) {
				carTypes = new LinkedHashMap<String, String>();
				Parser.parseList(s, carTypes);
			}
			return carTypes;
		}
	}

	public void setCarTypes(Map<String, String> carTypes, String source) {
		this.carTypes = carTypes;
		prefs().edit().putString(PREF_CAR_TYPES, source).apply();
	}

	public Map<String, String> getCargoTypes() {
		if (cargoTypes != null) {
			return cargoTypes;
		} else {
			String s = prefs().getString(PREF_CARGO_TYPES, null);
			if (s != null) {
				cargoTypes = new LinkedHashMap<String, String>();
				Parser.parseList(s, cargoTypes);
			}
			return cargoTypes;
		}
	}

	public void setCargoTypes(Map<String, String> cargoTypes, String source) {
		this.cargoTypes = cargoTypes;
		prefs().edit().putString(PREF_CARGO_TYPES, source).apply();
	}

	public Map<String, String> getCarClasses() {
		if (carClasses != null) {
			return carClasses;
		} else {
			String s = prefs().getString(PREF_CAR_CLASSES, null);
			if (s != null) {
				carClasses = new LinkedHashMap<String, String>();
				Parser.parseList(s, carClasses);
			}
			return carClasses;
		}
	}

	public void setCarClasses(Map<String, String> carClasses, String source) {
		this.carClasses = carClasses;
		prefs().edit().putString(PREF_CAR_CLASSES, source).apply();
	}

	public void setStateListener(StateListener listener) {
		Logger.log("setStateListener: " + listener);
		this.stateListener = listener;
	}

	public void removeStateListener() {
		Logger.log("removeStateListener: " + stateListener);
		stateListener = null;
	}
	
	public void setUserTaskListener(TaskListener listener) {
		Logger.log("setUserTaskListener: " + listener);
		this.userTaskListener = listener;
	}

	public void removeUserTaskListener() {
		Logger.log("removeStateListener: " + userTaskListener);
		userTaskListener = null;
	}
	
	public void fireUserTaskStarted(){
		Logger.log("fireUserTaskStarted: " + userTaskListener);
		if (userTaskListener != null) {
			userTaskListener.taskStarted();
		}
	}
	
	/**
	 * Clearing the task after notifying lets canExecuteBackgroundPoll pass again.
	 */
	public void fireUserTaskFinished(){
		Logger.log("fireUserTaskFinished: " + userTaskListener);
		if (userTaskListener != null) {
			userTaskListener.taskFinished();
		}
		userTask = null;
	}
	
	public boolean inUserTask(){
		return userTask != null;
	}
	
	public void setNetworkListener(NetworkListener listener) {
		Logger.log("setNetworkListener: " + listener);
		this.networkListener = listener;
	}

	public void removeNetworkListener() {
		Logger.log("removeNetworkListener: " + networkListener);
		networkListener = null;
	}

	public void fireNetworkConnecting() {
		Logger.log("fireNetworkConnecting: " + networkListener);
		if (networkListener != null) {
			networkListener.networkConnecting();
		}
	}

	public void fireNetworkConnected() {
		Logger.log("fireNetworkConnected: " + networkListener);
		if (networkListener != null) {
			networkListener.networkConnected();
		}
	}

	/**
	 * A null connection is reported to the listener as connecting.
	 */
	public void networkConnected(ConnectionInfo ci) {
		this.connectionInfo = ci;
		fireNetworkState();
	}

	/**
	 * Lets a newly attached listener learn the current network state at once.
	 */
	public void fireNetworkState() {
		if (!hasNetwork()) {
			fireNetworkConnecting();
		} else {
			fireNetworkConnected();
		}
	}

	public boolean hasNetwork() {
		return connectionInfo != null;
	}

	/**
	 * Counts are passed straight on and dropped when no places listener is set.
	 */
	public void setDriverPlaceCounts(Map<String, String> counts) {
		if (placesListener != null) {
			placesListener.placesCountsUpdated(counts);
		}
	}

	public void setPlacesListener(PlacesListener listener) {
		this.placesListener = listener;
	}

	public void removePlacesListener() {
		this.placesListener = null;
	}

	public boolean listenPlaces() {
		return placesListener != null;
	}

	/**
	 * Calls are passed straight on and dropped when no listener is set; the same holds for the
	 * nearest and advanced lists below.
	 */
	public void setAllDistributedCalls(List<DistributedCall> calls) {
		if (allDistributedCallsListener != null) {
			allDistributedCallsListener.distributedCallsUpdated(calls);
		}
	}

	public void setAllDistributedCallsListener(DistributedCallsListener listener) {
		Logger.log("setAllDistributedCallsListener: " + listener);
		this.allDistributedCallsListener = listener;
	}

	public void removeAllDistributedCallsListener() {
		Logger.log("removeAllDistributedCallsListener: " + allDistributedCallsListener);
		this.allDistributedCallsListener = null;
	}

	public boolean listenAllDistributedCalls() {
		return allDistributedCallsListener != null;
	}

	public void setNearestDistributedCalls(List<DistributedCall> calls) {
		if (nearestDistributedCallsListener != null) {
			nearestDistributedCallsListener.distributedCallsUpdated(calls);
		}
	}

	public void setNearestDistributedCallsListener(DistributedCallsListener listener) {
		this.nearestDistributedCallsListener = listener;
	}

	public void removeNearestDistributedCallsListener() {
		this.nearestDistributedCallsListener = null;
	}

	public boolean listenNearestDistributedCalls() {
		return nearestDistributedCallsListener != null;
	}
	
	public void setAdvancedDistributedCalls(List<DistributedCall> calls) {
		if (advancedDistributedCallsListener != null) {
			advancedDistributedCallsListener.distributedCallsUpdated(calls);
		}
	}

	public void setAdvancedDistributedCallsListener(DistributedCallsListener listener) {
		Logger.log("setAdvancedDistributedCallsListener: " + listener);
		this.advancedDistributedCallsListener = listener;
	}

	public void removeAdvancedDistributedCallsListener() {
		Logger.log("removeAdvancedDistributedCallsListener: " + advancedDistributedCallsListener);
		this.advancedDistributedCallsListener = null;
	}

	public boolean listenAdvancedDistributedCalls() {
		return advancedDistributedCallsListener != null;
	}
	
	public void setPositionListener(PositionListener listener) {
		this.positionListener = listener;
	}

	public void removePositionListener() {
		this.positionListener = null;
	}

	public boolean listenPosition() {
		return positionListener != null;
	}
	
	public void fireSearchingPosition(){
		if (positionListener != null) {
			positionListener.searchingPosition();
		}
	}
	
	public void firePositionFound(){
		if (positionListener != null) {
			positionListener.positionFound();
		}
	}
	
	/**
	 * Lets a newly attached listener learn at once whether a usable fix is stored.
	 */
	public void firePositionState(){
		if( !hasPosition()){
			fireSearchingPosition();
		}else{
			firePositionFound();
		}
			
	}
	
	/**
	 * True only for a stored fix that GeoPosition.isRotten does not reject.
	 */
	public boolean hasPosition(){
		GeoPosition pos = getLastPosition();
		return (pos != null) && !pos.isRotten();
	}

	public String serialize(Object o) {
		return SERIALIZER.toJson(o);
	}

	public <T> T deserialize(String data, Class<T> clazz) {
		return SERIALIZER.fromJson(data, clazz);
	}

	public void setTaximeterParams(TaximeterParams taximeterParams) {
		this.taximeterParams = taximeterParams;
		prefs().edit().putString(PREF_TAXIMETER_PARAMS, SERIALIZER.toJson(taximeterParams)).apply();
	}

	/**
	 * Loaded lazily from storage; when nothing is stored a default is created and saved, so the
	 * method never returns null.
	 */
	public TaximeterParams taximeterParams() {
		if (taximeterParams == null) {
			String tp = prefs().getString(PREF_TAXIMETER_PARAMS, null);
			if (tp != null && !"".equals(tp)) {
				taximeterParams = SERIALIZER.fromJson(tp, TaximeterParams.class);
			}
		}

		if (taximeterParams == null) {
			taximeterParams = new TaximeterParams();
			setTaximeterParams(taximeterParams);
		}
		return taximeterParams;
	}

	public void connectionLostNotification() {
		if (useVibration()) {
			if (vibrator != null) {
				// The pattern starts with a 100 ms pause and gives two 100 ms pulses separated and
				// followed by 100 ms pauses.
				vibrator.vibrate(new long[] { 100, 100, 100, 100, 100 }, -1);
			}
		}
		playNotification(R.raw.noconn);
	}

	public void newDistributedCallsNotification() {
		if (useVibration()) {
			if (vibrator != null) {
				vibrator.vibrate(200);
			}
		}
		playNotification(R.raw.dc);
	}

	/**
	 * Taximeter is an inner class, so Gson's copy has no link to this Application; its fields are
	 * copied into an instance built here so update() can reach prefs(). The result is saved at
	 * once and cached.
	 */
	public Taximeter taximeter() {
		if (taximeter != null) {
			return taximeter;
		} else {
			taximeter = new Taximeter();
			String tax = prefs().getString(PREF_TAXIMETER, null);
			if (tax != null && !"".equals(tax)) {
				Taximeter t = SERIALIZER.fromJson(tax, Taximeter.class);

				taximeter.lastManualStandTime = t.lastManualStandTime;
				taximeter.manualStandTime = t.manualStandTime;
				taximeter.standTime = t.standTime;
				taximeter.lastStandTime = t.lastStandTime;
				taximeter.distance = t.distance;
				taximeter.lastPosition = t.lastPosition;
				taximeter.manualStanding = t.manualStanding;
				taximeter.paused = t.paused;
				taximeter.standing = t.standing;
			}

			prefs().edit().putString(PREF_TAXIMETER, SERIALIZER.toJson(taximeter)).apply();
			return taximeter;
		}
	}

	public void setTaximeterListener(TaximeterListener taximeterListener) {
		this.taximeterListener = taximeterListener;
	}

	public void removeTaximeterListener() {
		taximeterListener = null;
	}

	public void fireTaximeterUpdated() {
		if (taximeterListener != null) {
			taximeterListener.taximeterUpdated();
		}
	}

	public void vibrate(long[] pattern, int repeat) {
		if (useVibration()) {
			if (vibrator != null) {
				vibrator.vibrate(pattern, repeat);
			}
		}
	}

	public boolean isScreen() {
		return screen;
	}

	/**
	 * The music stream's volume and its maximum, as further pairs of the state poll.
	 */
	public String volumeParams() {
		return "|vol=" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				+ "|maxvol=" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Measures distance and standing time for the current order from GPS positions and manual
	 * standing, and stores itself in PREF_TAXIMETER after each change through update().
	 */
	public class Taximeter {
		/**
		 * Sum of the steps between positions, added only while the client is seated.
		 */
		private double	distance		= 0;
		private long	standTime		= 0;
		/**
		 * Start of the open automatic stand interval in ms since the epoch, 0 when none is open.
		 */
		private long	lastStandTime	= 0;

		private long	manualStandTime		= 0;
		/**
		 * Start of the open manual stand interval, which clientNotified can set in the future.
		 */
		private long	lastManualStandTime = 0;

		private GeoPosition	lastPosition	= null;

		private boolean	standing		= false;
		private boolean manualStanding	= false;

		private boolean paused			= false;

		/**
		 * Keeps lastPosition, so the next step is measured from the last fix, and does not save;
		 * callers call update() themselves.
		 */
		private void internalReset() {
			distance		= 0;
			standTime		= 0;
			lastStandTime	= 0;
			manualStandTime		= 0;
			lastManualStandTime = 0;
			standing		= false;
			manualStanding 	= false;
			paused			= false;
		}

		public void reset() {
			internalReset();

			update();
		}

		private void update() {
			prefs().edit().putString(PREF_TAXIMETER, SERIALIZER.toJson(Taximeter.this)).apply();
		}

		/**
		 * Accrues only when not paused, a state exists, the app is active, the client is seated
		 * and a previous position exists. A step over 0.03 or a speed over the stand border counts
		 * as movement; otherwise the car is standing.
		 */
		public void newPosition(GeoPosition position) {
			if (position != null) {
				State state = state();
				if (!paused && state != null && active()) {
					TaximeterParams params = taximeterParams();
					if (state.isSit() && lastPosition != null) {
						double step = position.getDistance(lastPosition);
						double speed = position.getSpeed();
						if (step > 0.03 || speed > params.getStandSpeedBorder()) {
							// On moving again the open interval is added only if it is longer than
							// the border; after the folding below the remainder is always shorter,
							// so it is dropped.
							if (standing) {
								long dt = System.currentTimeMillis() - lastStandTime;
								if (dt > params.getStandBorderSec() * 1000) {
									standTime += dt;
								}
								standing = false;
								lastStandTime = 0;
							}
							distance += step;
						} else {
							// The first slow fix opens an interval; later slow fixes fold whole
							// multiples of the border into standTime.
							if (!standing) {
								standing = true;
								lastStandTime = System.currentTimeMillis();
							} else {
								long delta = System.currentTimeMillis() - lastStandTime;
								// With a 60 s border and a delta of 150 000 ms, 120 000 ms are
								// added and lastStandTime moves to now − 30 000, keeping the
								// remainder running.
								if (lastStandTime > 0 && delta > params.getStandBorderSec() * 1000) {
									// count whole stand intervals, keep the remainder running
									standTime += delta - delta % (params.getStandBorderSec() * 1000);
									lastStandTime = System.currentTimeMillis() - delta % (params.getStandBorderSec() * 1000);
								}
							}
						}
					}
				}
				// Updated even when paused or not seated, so the first counted step is not
				// measured from a stale fix.
				lastPosition = position;
				update();
			}
		}

		/**
		 * Adds the open automatic and manual intervals to the closed totals. For example, 60 000
		 * closed plus a stand opened 20 000 ms ago gives 80 000 ms.
		 */
		public long getStandTime() {
			return standTime 
					+ manualStandTime
					+ (standing ? System.currentTimeMillis() - lastStandTime : 0)
					+ (manualStanding ? System.currentTimeMillis() - lastManualStandTime : 0);
		}

		public double getDistance() {
			return distance;
		}

		/**
		 * Only the field changes; the stored copy picks it up on the next update().
		 */
		public void pause() {
			paused = true;
		}

		public void unPause() {
			paused = false;
		}

		public boolean paused() {
			return paused;
		}

		public boolean standing() {
			return standing;
		}

		public boolean manualStanding() {
			return manualStanding;
		}

		public long getManualStandTime() {
			return manualStandTime;
		}

		/**
		 * A start still in the future gives a negative dt and adds nothing.
		 */
		public void stopManualStanding() {
			if (manualStanding) {
				manualStanding = false;
				long dt = System.currentTimeMillis() - lastManualStandTime;
				if (lastManualStandTime > 0 && dt > 0) {
					manualStandTime += dt;
				}
				lastManualStandTime = 0;
			}
		}

		public void startManualStanding() {
			startManualStanding(0);
		}

		/**
		 * futureDelta puts the start that many ms ahead of now; a second call while already
		 * standing is ignored.
		 */
		private void startManualStanding(long futureDelta) {
			if (!manualStanding) {
				manualStanding = true;
				lastManualStandTime = System.currentTimeMillis() + futureDelta;
			}
		}

		public int getPrice() {
			State state = state();
			TaximeterParams params = taximeterParams();
			// A positive recommended price replaces the tariff calculation, and only a manual
			// stand price (closed and running manual stand time) is added to it.
			if (state.getRecommendedPrice() > 0) {
				// on manual stand
				long manualStand = manualStandTime + (manualStanding ? System.currentTimeMillis() - lastManualStandTime : 0);
				return (int) Math.round(state.getRecommendedPrice() + (manualStand > 0 ? params.getStandPrice(manualStand) : 0));
			} else {
				// regular calculation
				int[] addonIds = state.getPriceAddons();
				List<OrderPriceAddon> addons = new ArrayList<>();
				if (addonIds != null && addonIds.length > 0) {
					List<OrderPriceAddon> addonsRef = getOrderPriceAddons();
					if (addonsRef != null && addonsRef.size() > 0) {
						for (OrderPriceAddon addon : addonsRef) {
							for (int addonId : addonIds) {
								if (addonId == addon.getId()) {
									addons.add(addon);
									break;
								}
							}
						}
					}
				}
				return (int) Math.round(params.calculatePrice(distance, standTime, addons));
			}
		}

		/**
		 * Outside ON_ORDER the result is 0. With a work time, it is that time minus the shifted
		 * now; otherwise the order time plus 10 minutes minus the shifted now. An order time 120
		 * 000 ms before the shifted now leaves 480 000 ms.
		 */
		public long getArriveTime() {
			State state = state();
			TaximeterParams params = taximeterParams();
			return state.getState() == State.ON_ORDER ? 
					state.getWorkTime() > 0 ? state.getWorkTime()
							- (System.currentTimeMillis() - params.getTimeShift()) : 
					state.getTime() + 10 * 60 * 1000 - (System.currentTimeMillis() - params.getTimeShift()) : 0;
		}

		public double getSpeed() {
			return lastPosition != null ? lastPosition.getSpeed() : 0;
		}

		public void driverReady() {
			// on state change
		}

		public void clientNotified() {
			// Clears all counters, then starts manual standing at the work time, at once if that
			// time has passed, or 10 minutes ahead when no work time is set.
			internalReset();
			State state = state();
			// The current time is shifted by the params' time shift so it can be compared with the
			// state's work time. For example, a work time 300 000 ms past now starts manual
			// standing 5 minutes from now.
			long now = System.currentTimeMillis() - taximeterParams().getTimeShift();
			long workTime = state.getWorkTime();
			if (workTime > 0) {
				if (workTime - now > 0) {
					startManualStanding(workTime - now);
				} else {
					startManualStanding(0);
				}
			} else {
				startManualStanding(10 * 60 * 1000);
			}

			update();

		}

		/**
		 * The total stand so far, including open and manual intervals, is kept as closed automatic
		 * stand time so getPrice counts it. For example, 60 000 automatic plus 120 000 manual
		 * become a standTime of 180 000.
		 */
		public void clientSit() {
			long standTotal = getStandTime();
			internalReset();

			if (standTotal > 0) {
				standTime = standTotal;
				manualStandTime = 0;
				lastManualStandTime = 0;
			}

			update();
		}

	}

	/**
	 * Errors from unregistering and cancelling are swallowed so stop() always completes; the
	 * receiver field is cleared either way.
	 */
	private void killReceivers() {
		if (screenOnOffReceiver != null) {
			try {
				unregisterReceiver(screenOnOffReceiver);
			} catch (Exception e) {
			}
			screenOnOffReceiver = null;
		}

		try {
			cancelBackgroundPoll();
		} catch (Exception e) {

		}

	}

	/**
	 * Only while active. The runner is built once and posted 500 ms later, so clearNotification
	 * can withdraw it when the app returns to the foreground quickly; id 1 ties the notification
	 * to clearNotification.
	 */
	public void showNotification() {
		if (active()) {
			if (notificationRunner == null) {
				notificationRunner = new Runnable() {

					@Override
					public void run() {
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent contentIntent = PendingIntent.getActivity(TaxiDriver.this, 0, new Intent(TaxiDriver.this, StarterActivity.class), 0);
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TaxiDriver.this).setSmallIcon(R.drawable.notify).setContentTitle("Водитель Taxi-42").setAutoCancel(true).setOngoing(true).setContentText("Нажмите для перехода к программе");
						mBuilder.setContentIntent(contentIntent);
						notificationManager.notify(1, mBuilder.build());

					}
				};
			}
			handler().postDelayed(notificationRunner, 500);
		}
	}

	/**
	 * Removes a pending post before cancelling, so a notification scheduled moments earlier does
	 * not show after this call.
	 */
	public void clearNotification() {
		if (notificationRunner != null) {
			handler().removeCallbacks(notificationRunner);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}

	public void bringToForeground() {
		foreground = true;
		clearNotification();
	}

	public void sendToBackground() {
		foreground = false;
		showNotification();
	}

	public boolean foreground() {

		return foreground;
	}

	public boolean screenWasOn() {
		return screen;
	}

	public void backgroundStateTaskStarted(CommonTask backgroundStateTask) {
		this.backgroundStateTask = backgroundStateTask;
		Logger.log("Backgroundpoll started: " + backgroundStateTask);
	}

	/**
	 * The finish time feeds the 4500 ms gap in canExecuteBackgroundPoll; nothing is recorded when
	 * no task was registered.
	 */
	public void backgroundStateTaskFinished(boolean withCancel) {
		Logger.log("Backgroundpoll finished: " + backgroundStateTask);
		if (backgroundStateTask != null) {
			if (withCancel) {
				backgroundStateTask.cancel(true);
			}
			lastBackgroundStatePollTime = System.currentTimeMillis();
			backgroundStateTask = null;
		}
	}

	/**
	 * Only while active. The existing alarm is cancelled first, then a one-shot wake-up alarm is
	 * set about 5000 ms ahead; the argument is only logged.
	 */
	public void scheduleNextBackgroundPoll(int source) {
		if (active()) {
			Logger.log("Schdeule next backgroundpoll: " + source);
			cancelBackgroundPoll();
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(BackgroundReceiver.MESSAGE_BACKGROUND_POLL);
			// The same action and request code are used in cancelBackgroundPoll, so both address
			// the same PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1980, intent, 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pendingIntent);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pendingIntent);
		}
	}

	public void cancelBackgroundPoll() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(BackgroundReceiver.MESSAGE_BACKGROUND_POLL);
		alarmManager.cancel(PendingIntent.getBroadcast(this, 1980, intent, 0));
	}

	@Override
	public void onNmeaReceived( long timestamp, String nmeaData ){
		if (nmeaData != null) {
			
			// Line breaks are removed so each sentence logs and parses as one line.
			String nmea = nmeaData.replace("\r", "").replace("\n", "");
				
			Logger.log(nmea);

			if (active()) {
				State state = state();
				if (state != null) {
					GeoPosition lastPosition = getLastPosition();
					// Searching is reported before parsing whenever the stored fix is missing,
					// rotten or invalid, so one sentence can yield searching and then found.
					if (lastPosition == null || lastPosition.isRotten() || lastPosition.isInvalid()) {
						fireSearchingPosition();
					}
					
					Logger.log("NMEA Data: " + timestamp +", " + new Date(timestamp) + ", nmea: " + nmea);

					GeoPosition position = NMEAParser.extractPosition(timestamp, nmea);
					// A null result means the sentence gave no position; the stored fix and the
					// taximeter are then left as they are.
					if (position != null) {
						
						// Only light states feed the taximeter; the position is stored for
						// hasPosition in every state.
						if (state.isLight()) {
							Taximeter taximeter = taximeter();
							if (taximeter != null) {
								taximeter.newPosition(position);
							}
						}
						
						prefs().edit().putString(PREF_POSITION, SERIALIZER.toJson(position)).apply();
						
						firePositionFound();
					
					}
				}
			}
		}
	}
	
}
