/*
 * Stores one object with Java serialization in a private file in the app's internal storage and
 * reads it back. Serialize replaces the file's contents, and deserialize returns the stored object
 * for the caller to cast.
 */
package io.snapback.sdk.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {

	public static Object deserialize (Context context, String filename) throws IOException, ClassNotFoundException {

		FileInputStream    fis = context.openFileInput (filename);
		// The file is closed on every path, corrupt data and unknown classes included.
		try {
			ObjectInputStream  ois = new ObjectInputStream (fis);
			// Only the first object in the file is read.
			return ois.readObject();
		} finally {
			fis.close();
		}
	}
	
	public static void serialize (Context context, Object o, String filename) throws IOException {

		FileOutputStream    fos = context.openFileOutput (filename, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream  oos = new ObjectOutputStream (fos);
			
			oos.writeObject (o);
			
			// Closing the object stream flushes its buffered bytes into the file before the file
			// itself is closed.
			oos.close();
		} finally {
			fos.close();
		}
	}	
}
