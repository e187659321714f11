/*
 * Robolectric tests of the util helpers. SharedPrefsHandler must round-trip values by type and
 * forget them once the app's version name changes. SerializationUtil must read back what it wrote
 * and throw IOException for a missing or corrupt file without leaking a descriptor.
 * AssetsPropertyReader must read an asset property or give null, and
 * Util.getCurrentLightSensorValue must wait for a light reading or give -1.
 */
package io.snapback.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.snapback.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context context = TestSupport.context();

	@Test
	public void sharedPrefsKeepEachSupportedTypeUntilTheAppVersionChanges() {
		SharedPrefsHandler writer = new SharedPrefsHandler(context, "prefs");
		writer.write("long", 5L);
		writer.write("int", 7);
		writer.write("double", 1.5);
		writer.write("float", 2.5f);
		writer.write("string", "text");
		writer.write("boolean", true);
		writer.write("set", new HashSet<String>(Arrays.asList("a", "b")));
		writer.write("char", 'c');

		SharedPrefsHandler reader = new SharedPrefsHandler(context, "prefs");
		assertEquals(Long.valueOf(5L), reader.readLong("long"));
		assertEquals(Integer.valueOf(7), reader.readInteger("int"));
		// A double is read back through readFloat, as 1.5f.
		assertEquals(Float.valueOf(1.5f), reader.readFloat("double"));
		assertEquals(Float.valueOf(2.5f), reader.readFloat("float"));
		assertEquals("text", reader.readString("string"));
		assertEquals(Boolean.TRUE, reader.readBoolean("boolean"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), reader.readStringSet("set"));
		// The char written above cannot be read back as a string.
		assertNull(reader.readString("char"));

		// After the installed version name changes, a new handler reads nothing, so stored values
		// are tied to the app version.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = info.versionName + ".1";
		assertNull(new SharedPrefsHandler(context, "prefs").readString("string"));
	}

	@Test
	public void serializedObjectIsReadBackAndAMissingFileThrows() throws Exception {
		List<String> list = new ArrayList<String>(Arrays.asList("x", "y"));
		SerializationUtil.serialize(context, list, "list");
		assertEquals(list, SerializationUtil.deserialize(context, "list"));
		try {
			SerializationUtil.deserialize(context, "missing");
			throw new AssertionError("read a missing file");
		} catch (IOException expected) {
		}

		FileOutputStream corrupt = context.openFileOutput("corrupt", Context.MODE_PRIVATE);
		corrupt.write(new byte[] {1, 2, 3});
		corrupt.close();
		// Counts this process's open descriptors after the writer has closed, so a stream left
		// open by the failed read would raise the count; /proc/self/fd exists only on Linux.
		int openFiles = new File("/proc/self/fd").list().length;
		try {
			SerializationUtil.deserialize(context, "corrupt");
			throw new AssertionError("read a corrupt file");
		} catch (IOException expected) {
		}
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
	}

	private static class SdkProperties extends AssetsPropertyReader {
		SdkProperties(Context context, String fileName) {
			super(context, fileName);
		}

		/**
		 * Reads the greeting key through getValue; the test asset sdk.properties must map it to
		 * hello.
		 */
		String greeting() {
			return getValue("greeting");
		}
	}

	@Test
	public void assetPropertiesAreReadAndAMissingFileGivesNull() {
		assertEquals("hello", new SdkProperties(context, "sdk.properties").greeting());
		// A missing asset file gives null for a key rather than an exception.
		assertNull(new SdkProperties(context, "missing.properties").greeting());
	}

	@Test
	public void lightSensorValueIsTheReadingOrMinusOneWithoutASensor() throws Exception {
		assertEquals(-1f, Util.getCurrentLightSensorValue(context, 1), 0f);

		Sensor light = TestSupport.addSensor(Sensor.TYPE_LIGHT);
		final AtomicReference<Float> value = new AtomicReference<Float>();
		// The call blocks until a reading arrives, so it runs on its own thread while this thread
		// sends the reading.
		Thread app = new Thread() {
			@Override
			public void run() {
				value.set(Util.getCurrentLightSensorValue(context, 1));
			}
		};
		app.start();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Waits until the caller is parked and its listener is registered; otherwise the reading
		// could be sent before anyone listens and be lost.
		while (app.getState() != Thread.State.WAITING || shadowOf(sensorManager).getListeners().isEmpty()) {
			Thread.sleep(10);
		}
		TestSupport.send(light, 120f);
		app.join(5000);
		assertEquals(Float.valueOf(120f), value.get());

		// With the interrupt flag set, the call gives -1 even though a sensor now exists, and it
		// leaves the flag set; Thread.interrupted both checks it and clears it, so later tests run
		// uninterrupted.
		Thread.currentThread().interrupt();
		assertEquals(-1f, Util.getCurrentLightSensorValue(context, 1), 0f);
		assertTrue(Thread.interrupted());
	}
}
