import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Record stores and jar resources. Each call opens the store, does one thing and closes it;
// a failure answers null, 0 or false.
public final class Prefs {

	/**
	 * listRecordStores answers null when this suite owns no store at all, which counts as not
	 * found.
	 */
	public static boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Opening with create true makes an empty store if none exists; it is closed again at once.
	 */
	public static void create(String name) {
		close(open(name, true));
	}

	public static int recordCount(String name) {
		RecordStore rs = open(name, false);
		try {
			return rs == null ? 0 : rs.getNumRecords();
		} catch (RecordStoreException e) {
			return 0;
		} finally {
			close(rs);
		}
	}

	// 1 when the store holds a saved game (record 1), 0 otherwise.
	public static int savedGameCount(String name) {
		return recordCount(name) > 0 ? 1 : 0;
	}

	public static byte[] get(String name, int id) {
		RecordStore rs = open(name, false);
		try {
			return rs == null ? null : rs.getRecord(id);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/**
	 * A failed open or write is dropped without a sign. data must not be null, since its length is
	 * read.
	 */
	public static void add(String name, byte[] data) {
		RecordStore rs = open(name, false);
		try {
			if (rs != null) {
				rs.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		} finally {
			close(rs);
		}
	}

	/**
	 * id must name an existing record; record ids start at 1.
	 */
	public static void set(String name, int id, byte[] data) {
		RecordStore rs = open(name, false);
		try {
			if (rs != null) {
				rs.setRecord(id, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		} finally {
			close(rs);
		}
	}

	// null when the jar has no such resource, so the caller's read fails into its catch.
	public static DataInputStream openResource(String name) {
		InputStream in = Prefs.class.getResourceAsStream(name);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * With create false a missing store answers null, which every caller reads as empty.
	 */
	private static RecordStore open(String name, boolean create) {
		try {
			return RecordStore.openRecordStore(name, create);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}
}
