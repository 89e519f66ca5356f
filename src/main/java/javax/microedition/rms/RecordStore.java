package javax.microedition.rms;

import java.util.ArrayList;

import x.X;

/**
 * Records kept in one app file named after the store, written through on every change: the
 * byte count that follows as an int, then each record as its length and bytes. Ints are
 * big-endian. Record ids count from 1.
 */
public class RecordStore {
	String m_name;
	ArrayList<byte[]> m_records = new ArrayList<byte[]>();

	public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		RecordStore rs = new RecordStore();
		rs.m_name = name;
		byte[] head = new byte[4];
		if (X.m_sys.xFileRead(name, head)) {
			byte[] data = new byte[4 + getInt(head, 0)];
			X.m_sys.xFileRead(name, data);
			for (int i = 4; i < data.length;) {
				byte[] r = new byte[getInt(data, i)];
				System.arraycopy(data, i + 4, r, 0, r.length);
				rs.m_records.add(r);
				i += 4 + r.length;
			}
		} else if (createIfNecessary)
			rs.write();
		else
			throw new RecordStoreException("no record store " + name);
		return rs;
	}

	public int getNumRecords() {
		return m_records.size();
	}

	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		m_records.add(copy(data, offset, length));
		write();
		return m_records.size();
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
		record(id);
		m_records.set(id - 1, copy(data, offset, length));
		write();
	}

	/** Copies what fits of the record into buffer and returns the record's whole length. */
	public int getRecord(int id, byte[] buffer, int offset) throws RecordStoreException {
		byte[] r = record(id);
		System.arraycopy(r, 0, buffer, offset, Math.min(r.length, buffer.length - offset));
		return r.length;
	}

	// every change is already written
	public void closeRecordStore() {
	}

	private byte[] record(int id) throws RecordStoreException {
		if (id < 1 || id > m_records.size())
			throw new RecordStoreException("no record " + id);
		return m_records.get(id - 1);
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] r = new byte[length];
		System.arraycopy(data, offset, r, 0, length);
		return r;
	}

	private void write() throws RecordStoreException {
		int n = 0;
		for (byte[] r : m_records)
			n += 4 + r.length;
		byte[] data = new byte[4 + n];
		putInt(data, 0, n);
		int i = 4;
		for (byte[] r : m_records) {
			putInt(data, i, r.length);
			System.arraycopy(r, 0, data, i + 4, r.length);
			i += 4 + r.length;
		}
		if (!X.m_sys.xFileWrite(m_name, data))
			throw new RecordStoreException("cannot write " + m_name);
	}

	private static int getInt(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}

	private static void putInt(byte[] b, int i, int n) {
		b[i] = (byte) (n >> 24);
		b[i + 1] = (byte) (n >> 16);
		b[i + 2] = (byte) (n >> 8);
		b[i + 3] = (byte) n;
	}
}
