/*
 * Loads PNG images by numeric id and keeps them in a static cache until freeImages(), and reads
 * image sizes from a packed table so a size can be known without decoding the image. Sizes missing
 * from the table fall back to loading the image itself. The RMS helpers keep exactly one record
 * per named store: saveRecord writes it and loadRecord reads it back as a stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Images by id (read from /id.png and cached), their sizes from bbox.bin, resource streams and
 * the RMS records.
 */
public final class Resources {

	/**
	 * Integer(id) -> Image; every entry stays until freeImages(), including the blank image cached
	 * for an id that failed to load.
	 */
	private static Hashtable images = new Hashtable();
	// id -> (width << 16) | height
	private static Hashtable boxes = new Hashtable();

	static DataInputStream openResource(String name) {
		// The absolute path "/" + name is looked up from the classpath root; null comes back when
		// there is no such resource.
		InputStream is = name.getClass().getResourceAsStream("/" + name);
		return (is == null) ? null : new DataInputStream(is);
	}

	static void loadBoxes(String name) {
		DataInputStream dis = openResource(name);
		try {
			// Layout: a short count, then for each entry three shorts: id, width, height.
			int n = dis.readShort();
			for (int i = 0; i < n; i++) {
				short id = dis.readShort();
				int w = dis.readShort();
				// Width 120 and height 80 pack to 0x00780050, which getWidth and getHeight unpack
				// again.
				boxes.put(new Integer(id), new Integer((w << 16) | dis.readShort()));
			}
			dis.close();
		} catch (IOException e) {
		}
	}

	static Image getImage(short id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				// Ids become file names, so id 42 loads "/42.png".
				image = Image.createImage("/" + id + ".png");
			} catch (IOException e) {
				// The blank image is cached too, so a missing file is tried only once per cache
				// lifetime.
				image = Image.createImage(1, 1);
			}
			images.put(key, image);
		}
		return image;
	}

	/**
	 * Also true for an id whose load failed.
	 */
	static boolean isLoaded(short id) {
		return images.containsKey(new Integer(id));
	}

	static void preloadImages(short[] ids) {
		for (int i = 0; i < ids.length; i++) {
			getImage(ids[i]);
		}
	}

	static void freeImages() {
		images.clear();
	}

	private static int getBox(short id) {
		Integer box = (Integer) boxes.get(new Integer(id));
		if (box == null) {
			// Loads and caches the image as a side effect.
			Image image = getImage(id);
			return (image.getWidth() << 16) | image.getHeight();
		}
		return box.intValue();
	}

	static int getWidth(short id) {
		return getBox(id) >>> 16;
	}

	static int getHeight(short id) {
		return getBox(id) & 0xffff;
	}

	/**
	 * The first save adds the record, which RMS numbers 1; later saves overwrite record 1.
	 */
	static void saveRecord(String name, ByteArrayOutputStream bos) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			byte[] data = bos.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	static DataInputStream loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// getRecord returns a copy of the bytes, so the stream stays readable after the
				// store is closed.
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// Also reached when the store or its record does not exist yet.
			return null;
		}
	}
}
