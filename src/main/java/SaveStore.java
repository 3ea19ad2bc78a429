import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record store and jar resource access. Each record id lives in a record store of its own, named
 * storeName + id, so a record can be deleted and written again.
 */
public class SaveStore {

    /**
     * Stem of the record store names. loadSettings appends "demo" in the demo edition.
     */
    public static String storeName = "BonksReturn";

    /**
     * Returns the record's bytes, or null when it was never written or was deleted.
     */
    public byte[] readRecord(int id) {
        RecordStore records = null;

        try {
            records = RecordStore.openRecordStore(storeName + id, false);
            return records.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(records);
        }
    }

    /**
     * Creates the record or replaces its bytes.
     */
    public void writeRecord(byte id, byte[] data) {
        RecordStore records = null;

        try {
            records = RecordStore.openRecordStore(storeName + id, true);
            if (records.getNumRecords() == 0) {
                records.addRecord(data, 0, data.length);
            } else {
                records.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            close(records);
        }
    }

    /**
     * Deletes the record. A missing record does nothing.
     */
    public void deleteRecord(int id) {
        try {
            RecordStore.deleteRecordStore(storeName + id);
        } catch (Exception ignored) {
        }
    }

    private static void close(RecordStore records) {
        try {
            if (records != null) {
                records.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a jar resource. A leading "/" is added where missing, so names are taken from the jar
     * root.
     */
    public InputStream openResource(String name) throws IOException {
        InputStream stream = this.getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (stream == null) {
            throw new IOException(name);
        }

        return stream;
    }

    /**
     * Big-endian, like DataInputStream.
     */
    public int readInt(InputStream stream) throws IOException {
        return new DataInputStream(stream).readInt();
    }

    public short readShort(InputStream stream) throws IOException {
        return new DataInputStream(stream).readShort();
    }

    /**
     * Little-endian: the low byte comes first. Example: 0x2C, 0x01, 0, 0 gives 300.
     */
    public int bytesToInt(byte[] bytes, int offset) {
        return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16 | bytes[offset + 3] << 24;
    }

    public byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
