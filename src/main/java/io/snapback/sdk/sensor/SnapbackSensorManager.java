package io.snapback.sdk.sensor;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.wearable.Node;
import com.squareup.otto.Subscribe;

import io.snapback.sdk.sensor.wear.WearSensorManager;
import io.snapback.sdk.sensor.wear.data.WearSensor;
import io.snapback.sdk.sensor.wear.event.BusProvider;
import io.snapback.sdk.sensor.wear.event.WearSensorEvent;
import io.snapback.sdk.sensor.wear.event.WearTriggerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fans platform sensor callbacks and wear bus events out to listener/sensor pairs. The manager
 * instance itself is the only platform listener and bus subscriber.
 */
public class SnapbackSensorManager implements SensorEventListener {

	private static final String TAG = SnapbackSensorManager.class.getSimpleName();

	/** The default delay for sensor requests on a Wear device. */
	public static final long DEFAULT_WEAR_SENSOR_REQUEST_DELAY = 1000;
	/** The default {@link Sensor} location. */
	public static final SensorLocation DEFAULT_SENSOR_LOCATION = SensorLocation.ANDROID_LOCAL;

	private static Map<SensorLocation, SnapbackSensorManager> managers =
			new HashMap<SnapbackSensorManager.SensorLocation, SnapbackSensorManager>();
	public enum SensorLocation {
		/** The sensor is available locally on the Android SmartPhone/Tablet or smartwatch. */
		ANDROID_LOCAL,
		/** The sensor is available remotely on the nearest Android SmartWatch. */
		ANDROID_WEAR,
	}
	public enum SensorState {
		UNKNOWN,
		AVAILABLE,
		NOT_AVAILABLE,
	}

	public static SnapbackSensorManager getLocalSensorManager(Context context) {
		return getManager(context, SensorLocation.ANDROID_LOCAL);
	}

	public static SnapbackSensorManager getWearSensorManager(Context context) {
		return getManager(context, SensorLocation.ANDROID_WEAR);
	}

	/**
	 * The first call for a location creates the manager with that call's context. Later calls
	 * return the same instance and ignore their context.
	 */
	private static SnapbackSensorManager getManager(Context context, SensorLocation location) {
		SnapbackSensorManager manager = managers.get(location);
		if (manager == null) {
			manager = new SnapbackSensorManager(context, location);
			managers.put(location, manager);
		}
		return manager;
	}

	private SensorManager sensorManager;
	private WearSensorManager wearSensorManager;
	private LocalTriggerListener triggerListener;

	/**
	 * These sets are static, so the local and wear managers share them. Pair compares both members
	 * with equals, so registering the same listener and sensor twice keeps one entry. Iteration
	 * runs over a snapshot, so listeners may be added or removed from inside a callback.
	 */
	private static CopyOnWriteArraySet<Pair<SnapbackSensorEventListener, Sensor>> localListeners =
			new CopyOnWriteArraySet<Pair<SnapbackSensorEventListener, Sensor>>();
	private static CopyOnWriteArraySet<Pair<SnapbackTriggerEventListener, Sensor>> localTriggerListeners =
			new CopyOnWriteArraySet<Pair<SnapbackTriggerEventListener, Sensor>>();
	private static CopyOnWriteArraySet<Pair<SnapbackSensorEventListener, WearSensor>> wearListeners =
			new CopyOnWriteArraySet<Pair<SnapbackSensorEventListener, WearSensor>>();
	private static CopyOnWriteArraySet<Pair<SnapbackTriggerEventListener, WearSensor>> wearTriggerListeners =
			new CopyOnWriteArraySet<Pair<SnapbackTriggerEventListener, WearSensor>>();

	/**
	 * Only the field for the given location is set and the other stays null. That is why every
	 * public method first checks its own manager and returns early or returns null.
	 */
	private SnapbackSensorManager(Context context, SensorLocation location) {
		switch (location) {
			case ANDROID_LOCAL:
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Trigger sensors need API 18. On older devices triggerListener stays null and
					// the trigger methods skip the platform call.
					triggerListener = new LocalTriggerListener();
				}
				break;
			case ANDROID_WEAR:
				wearSensorManager = WearSensorManager.getInstance(context);
				break;
		}
	}

	public boolean isLocalSensorManagerReady() {
		if (sensorManager != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isWearSensorManagerReady() {
		if (wearSensorManager != null) {
			return wearSensorManager.isReady();
		} else {
			return false;
		}
	}

	public List<Node> getConnectedWearNodes() {
		if (wearSensorManager != null) {
			return wearSensorManager.getConnectedNodes();
		} else {
			return null;
		}
	}

	/*
	 * Local methods
	 */

	public Sensor getLocalSensor(int type) {
		if (sensorManager == null) {
			return null;
		}
		return sensorManager.getDefaultSensor(type);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Sensor getLocalSensor(int type, boolean wakeUp) {
		if (sensorManager == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return sensorManager.getDefaultSensor(type);
		} else {
			return sensorManager.getDefaultSensor(type, wakeUp);
		}
	}

	public List<Sensor> getLocalSensorList() {
		List<Sensor> fullSensorList = new ArrayList<Sensor>();
		// Keeps every sensor whose type has a default sensor, so several sensors of one type can
		// all be listed.
		List<Sensor> allSensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : allSensorList) {
			Sensor defaultSensor = sensorManager.getDefaultSensor(sensor.getType());
			if (defaultSensor != null) {
				fullSensorList.add(sensor);
			}
		}
		return fullSensorList;
	}

	public void registerLocalListener(SnapbackSensorEventListener listener, Sensor sensor, int rate) {
		if (sensorManager == null || sensor == null) {
			return;
		}
		// Android calls back this manager, not the listener; onSensorChanged then routes each
		// event by sensor.
		localListeners.add(Pair.create(listener, sensor));
		sensorManager.registerListener(this, sensor, rate);
	}

	public void unregisterLocalListener(SnapbackSensorEventListener listener, Sensor sensor) {
		if (sensorManager == null || sensor == null) {
			return;
		}
		localListeners.remove(Pair.create(listener, sensor));
		// The manager is the one platform listener for every pair, so it stays registered while
		// another pair still uses the sensor.
		if (!inUse(localListeners, sensor)) {
			sensorManager.unregisterListener(this, sensor);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void requestLocalTriggerSensor(SnapbackTriggerEventListener listener, Sensor sensor) {
		if (sensorManager == null || sensor == null) {
			return;
		}
		localTriggerListeners.add(Pair.create(listener, sensor));
		// The pair is stored even below API 18, where no trigger is ever requested for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			sensorManager.requestTriggerSensor(triggerListener, sensor);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void cancelLocalTriggerSensor(SnapbackTriggerEventListener listener, Sensor sensor) {
		if (sensorManager == null || sensor == null) {
			return;
		}
		localTriggerListeners.remove(Pair.create(listener, sensor));
		// As for listeners, the platform request stays while another pair still waits on the sensor.
		if (!inUse(localTriggerListeners, sensor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			sensorManager.cancelTriggerSensor(triggerListener, sensor);
		}
	}

	/**
	 * Whether a pair still uses the sensor. Sensor does not override equals, so local sensors
	 * match by reference and wear sensors by value, as in the callbacks.
	 */
	private static boolean inUse(Set<? extends Pair<?, ?>> pairs, Object sensor) {
		for (Pair<?, ?> pair : pairs) {
			if (pair.second.equals(sensor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		SnapbackSensorEvent event = new SnapbackSensorEvent(sensorEvent);
		for (Pair<SnapbackSensorEventListener, Sensor> pair : localListeners) {
			// Sensors are matched by reference, unlike wear sensors, which are matched with
			// equals.
			if (sensorEvent.sensor == pair.second) {
				pair.first.onSensorEvent(event);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are not forwarded to listeners
	}

	/**
	 * Android trigger sensors are one-shot: the platform cancels the request after it fires.
	 * Matched pairs are dropped to mirror that, before the listeners are called, so a listener
	 * may request the next trigger from its callback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private final class LocalTriggerListener extends TriggerEventListener {
		@Override
		public final void onTrigger(TriggerEvent triggerEvent) {
			SnapbackTriggerEvent event = new SnapbackTriggerEvent(triggerEvent);
			List<Pair<SnapbackTriggerEventListener, Sensor>> matchedListeners =
					new ArrayList<Pair<SnapbackTriggerEventListener, Sensor>>();
			for (Pair<SnapbackTriggerEventListener, Sensor> pair : localTriggerListeners) {
				if (triggerEvent.sensor == pair.second) {
					matchedListeners.add(pair);
				}
			}
			localTriggerListeners.removeAll(matchedListeners);
			for (Pair<SnapbackTriggerEventListener, Sensor> pair : matchedListeners) {
				pair.first.onTriggerEvent(event);
			}
		}
	};

	/**
	 * Must run before a pair is added. It registers only while both wear sets are empty, so only
	 * the first wear listener or trigger subscribes this manager to the bus.
	 */
	private void registerBus() {
		if (wearListeners.isEmpty() && wearTriggerListeners.isEmpty()) {
			BusProvider.getInstance().register(this);
		}
	}

	/**
	 * Must run after a pair is removed, so the bus subscription ends with the last wear listener
	 * or trigger.
	 */
	private void unregisterBus() {
		if (wearListeners.isEmpty() && wearTriggerListeners.isEmpty()) {
			try {
				// Otto throws IllegalArgumentException when unregistering an object that is not
				// registered; here that case is only logged.
				BusProvider.getInstance().unregister(this);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "unregistering bus without registering it before?");
			}
		}
	}

	/*
	 * Wear methods
	 */

	public Pair<SensorState, WearSensor> getWearSensor(int type) {
		if (wearSensorManager == null) {
			return null;
		}
		return wearSensorManager.getSensor(type);
	}

	public Pair<SensorState, WearSensor> getWearSensor(int type, boolean wakeUp) {
		if (wearSensorManager == null) {
			return null;
		}
		return wearSensorManager.getSensor(type, wakeUp);
	}

	public Pair<SensorState, List<WearSensor>> getWearSensorList() {
		if (wearSensorManager == null) {
			return null;
		}
		return wearSensorManager.getSensorList();
	}

	public String getWearDeviceName() {
		if (wearSensorManager == null) {
			return null;
		}
		return wearSensorManager.getDeviceName();
	}

	public void registerWearListener(final SnapbackSensorEventListener listener,
			WearSensor wearSensor, int rate) {
		if (wearSensorManager == null || wearSensor == null) {
			return;
		}
		// Running registerBus after the add would find the set non-empty and skip registration.
		registerBus();
		wearListeners.add(Pair.create(listener, wearSensor));
		wearSensorManager.startSensorMeasurement(wearSensor, rate);
	}

	public void unregisterWearListener(final SnapbackSensorEventListener listener,
			WearSensor wearSensor) {
		if (wearSensorManager == null || wearSensor == null) {
			return;
		}
		wearListeners.remove(Pair.create(listener, wearSensor));
		// As for local sensors, the watch keeps measuring while another pair still uses the sensor.
		if (!inUse(wearListeners, wearSensor)) {
			wearSensorManager.stopSensorMeasurement(wearSensor);
		}
		// The remove comes first so that unregisterBus sees empty sets when the last pair goes.
		unregisterBus();
	}

	public void requestWearTriggerSensor(final SnapbackTriggerEventListener listener,
			final WearSensor wearSensor) {
		if (wearSensorManager == null || wearSensor == null) {
			return;
		}
		registerBus();
		wearTriggerListeners.add(Pair.create(listener, wearSensor));
		wearSensorManager.startTriggerMeasurement(wearSensor);
	}

	public void cancelWearTriggerSensor(final SnapbackTriggerEventListener listener,
			WearSensor wearSensor) {
		if (wearSensorManager == null || wearSensor == null) {
			return;
		}
		wearTriggerListeners.remove(Pair.create(listener, wearSensor));
		// The watch keeps its trigger while another pair still waits on the sensor.
		if (!inUse(wearTriggerListeners, wearSensor)) {
			wearSensorManager.stopTriggerMeasurement(wearSensor);
		}
		unregisterBus();
	}

	/**
	 * Receives wear sensor events posted on the bus and forwards them to the matching listeners.
	 * @param event the raw event received from the bus.
	 */
	@Subscribe
	public void onSensorUpdatedEvent(WearSensorEvent event) {
		SnapbackSensorEvent snapbackEvent = new SnapbackSensorEvent(event);
		for (Pair<SnapbackSensorEventListener, WearSensor> pair : wearListeners) {
			// Each event goes to every listener paired with an equal WearSensor.
			if (event.getWearSensor().equals(pair.second)) {
				pair.first.onSensorEvent(snapbackEvent);
			}
		}
	}

	/**
	 * Receives wear trigger events posted on the bus, removes the matching listeners and then
	 * forwards the event to them, so a listener may request the next trigger from its callback.
	 * @param event the raw event received from the bus.
	 */
	@Subscribe
	public void onTriggerUpdatedEvent(WearTriggerEvent event) {
		SnapbackTriggerEvent snapbackEvent = new SnapbackTriggerEvent(event);
		List<Pair<SnapbackTriggerEventListener, WearSensor>> matchedListeners =
				new ArrayList<Pair<SnapbackTriggerEventListener, WearSensor>>();
		for (Pair<SnapbackTriggerEventListener, WearSensor> pair : wearTriggerListeners) {
			if (event.getWearSensor().equals(pair.second)) {
				matchedListeners.add(pair);
			}
		}
		wearTriggerListeners.removeAll(matchedListeners);
		// Wear triggers are one-shot as well. Once the last wear pair is gone, the bus
		// subscription ends here, before a listener's new request subscribes again.
		unregisterBus();
		for (Pair<SnapbackTriggerEventListener, WearSensor> pair : matchedListeners) {
			pair.first.onTriggerEvent(snapbackEvent);
		}
	}

}
