/*
 * Keeps one link between the phone and the connected Wear watches, and holds what it has learned
 * about them in two fields that Wearable API callbacks replace. requestSensorList runs a node
 * lookup on every query and asks the watches for their sensor list whenever that list is missing.
 * The start and stop methods serialize their arguments and send them to every known node.
 * onMessageReceived deserializes each reply. It stores a sensor list, or posts a sample or trigger
 * to the BusProvider bus for subscribers. Queries answer from the last lookup, so the first calls
 * report no nodes and an UNKNOWN list until the callbacks arrive.
 */
package io.snapback.sdk.sensor.wear;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import io.snapback.sdk.sensor.SnapbackSensorManager.SensorState;
import io.snapback.sdk.sensor.wear.data.WearSensor;
import io.snapback.sdk.sensor.wear.event.BusProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the sensors of the connected Wear watch through the Wearable API. It asks the watch
 * for its sensor list, asks it to start and stop measurements, and posts each sample or trigger
 * that the watch sends on the bus. Every message body is a Java-serialized object of the wear
 * packages.
 */
public class WearSensorManager implements MessageClient.OnMessageReceivedListener {

	private static final String TAG = WearSensorManager.class.getSimpleName();

	/** Phone to watch: send your sensor list. Watch to phone: the list (an ArrayList of WearSensor). */
	public static final String PATH_SENSOR_LIST = "/snapback/sensor/list";
	/** Phone to watch, with {WearSensor, rate}: start sending that sensor's samples. */
	public static final String PATH_START_SENSOR = "/snapback/sensor/start";
	/** Phone to watch, with the WearSensor: stop sending its samples. */
	public static final String PATH_STOP_SENSOR = "/snapback/sensor/stop";
	/** Phone to watch, with the WearSensor: send its next trigger. */
	public static final String PATH_START_TRIGGER = "/snapback/trigger/start";
	/** Phone to watch, with the WearSensor: send no trigger of it. */
	public static final String PATH_STOP_TRIGGER = "/snapback/trigger/stop";
	/** Watch to phone: a WearSensorEvent or a WearTriggerEvent. */
	public static final String PATH_EVENT = "/snapback/event";

	/**
	 * Created once by getInstance and kept for the life of the process.
	 */
	private static WearSensorManager instance;

	private NodeClient nodeClient;
	private MessageClient messageClient;
	/**
	 * Starts empty and is replaced whole by the node lookup callback. A send made before the first
	 * lookup completes reaches no node.
	 */
	private volatile List<Node> connectedNodes = new ArrayList<Node>();
	/**
	 * Null means not yet received from the current nodes. The node lookup clears it when the node
	 * set changes, and onMessageReceived fills it.
	 */
	private volatile List<WearSensor> sensorList;

	public static synchronized WearSensorManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so the singleton does not
			// hold on to an activity.
			instance = new WearSensorManager(context.getApplicationContext());
		}
		return instance;
	}

	private WearSensorManager(Context context) {
		nodeClient = Wearable.getNodeClient(context);
		messageClient = Wearable.getMessageClient(context);
		// The listener is registered before the first request, so the watch's reply to it has a
		// receiver.
		messageClient.addListener(this);
		// connectedNodes is still empty here, so a lookup that finds any watch sees a change and
		// sends the list request.
		requestSensorList();
	}

	/**
	 * Looks up the connected watches again. When they are not the ones that sent the sensor list,
	 * that list is dropped; while there is none, the watches are asked for it.
	 */
	private void requestSensorList() {
		nodeClient.getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
			@Override
			public void onSuccess(List<Node> nodes) {
				// List.equals compares order and each Node. For example, a lookup that returns [A]
				// against the initial empty list clears sensorList and stores [A]. A repeat of [A]
				// with a list already received sends nothing.
				if (!nodes.equals(connectedNodes)) {
					sensorList = null;
					connectedNodes = nodes;
				}
				if (sensorList == null) {
					// A null body sends a message with no data, which the watch takes as the list
					// request.
					send(PATH_SENSOR_LIST, null);
				}
			}
		});
	}

	public boolean isReady() {
		// Both parts rest on earlier callbacks: the lookup started by getConnectedNodes only
		// affects later calls.
		return !getConnectedNodes().isEmpty() && sensorList != null;
	}

	public List<Node> getConnectedNodes() {
		// Only starts the lookup; the list returned is the one from before its result.
		requestSensorList();
		return connectedNodes;
	}

	public String getDeviceName() {
		List<Node> nodes = getConnectedNodes();
		// When several watches are connected, only the first one's name is reported.
		return nodes.isEmpty() ? null : nodes.get(0).getDisplayName();
	}

	public Pair<SensorState, WearSensor> getSensor(int type) {
		return findSensor(type, null);
	}

	public Pair<SensorState, WearSensor> getSensor(int type, boolean wakeUp) {
		return findSensor(type, wakeUp);
	}

	/**
	 * The first listed sensor of the type, and of the wake-up kind when one is given.
	 */
	private Pair<SensorState, WearSensor> findSensor(int type, Boolean wakeUp) {
		Pair<SensorState, List<WearSensor>> list = getSensorList();
		// Passes UNKNOWN through, so a caller can tell a list not yet received from a sensor that
		// is absent.
		if (list.first != SensorState.AVAILABLE) {
			return Pair.create(list.first, null);
		}
		for (WearSensor sensor : list.second) {
			// With wakeUp null, any sensor of the type matches. Otherwise the Boolean is unboxed
			// and must equal the sensor's own flag.
			if (sensor.getType() == type && (wakeUp == null || wakeUp == sensor.isWakeUpSensor())) {
				return Pair.create(SensorState.AVAILABLE, sensor);
			}
		}
		// Also the result for a received but empty list.
		return Pair.create(SensorState.NOT_AVAILABLE, null);
	}

	/**
	 * UNKNOWN until the connected watch has sent its list.
	 */
	public Pair<SensorState, List<WearSensor>> getSensorList() {
		requestSensorList();
		// Read once, so the null check and the returned list are the same even if
		// onMessageReceived replaces the field meanwhile.
		List<WearSensor> sensors = sensorList;
		if (sensors == null) {
			return Pair.create(SensorState.UNKNOWN, null);
		}
		return Pair.create(SensorState.AVAILABLE, sensors);
	}

	public void startSensorMeasurement(WearSensor sensor, int rate) {
		// The rate is boxed to an Integer. The watch receives a Serializable[] of length 2 with
		// the sensor first.
		send(PATH_START_SENSOR, new Serializable[] {sensor, rate});
	}

	public void stopSensorMeasurement(WearSensor sensor) {
		send(PATH_STOP_SENSOR, sensor);
	}

	public void startTriggerMeasurement(WearSensor sensor) {
		send(PATH_START_TRIGGER, sensor);
	}

	public void stopTriggerMeasurement(WearSensor sensor) {
		send(PATH_STOP_TRIGGER, sensor);
	}

	private void send(String path, Serializable body) {
		try {
			byte[] data = null;
			if (body != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(body);
				// Closing flushes the object stream into the byte buffer; toByteArray before that
				// could miss buffered bytes.
				out.close();
				data = bytes.toByteArray();
			}
			// Every connected node gets the same message. With no nodes known, nothing is sent and
			// nothing is reported.
			for (Node node : connectedNodes) {
				messageClient.sendMessage(node.getId(), path, data);
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot send " + path + ": " + e.getMessage());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onMessageReceived(MessageEvent messageEvent) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(messageEvent.getData()));
			// The body is read before the path is checked, so a message on any other path is read
			// and then dropped.
			Object body = in.readObject();
			if (PATH_SENSOR_LIST.equals(messageEvent.getPath())) {
				sensorList = (List<WearSensor>) body;
			} else if (PATH_EVENT.equals(messageEvent.getPath())) {
				// Posted as received. The bus delivers it by runtime type to subscribers of
				// WearSensorEvent or WearTriggerEvent.
				BusProvider.getInstance().post(body);
			}
		} catch (IOException | ClassNotFoundException e) {
			Log.e(TAG, "cannot read " + messageEvent.getPath() + ": " + e.getMessage());
		}
	}
}
