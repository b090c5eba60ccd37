/*
 * Keeps integers as decimal text in a record store that each call opens, creating it if absent,
 * and closes again, so values outlive the MIDlet. Any Exception on a read or write is swallowed,
 * and a failed read returns 0.
 */
import javax.microedition.rms.RecordStore;

// Saved values, such as the best score, kept in a record store: value i is record i + 1
public final class SaveData {

    private static final String STORE_NAME = "save";

    final int getValue(int index) {
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record ids start at 1, so value i exists only when the store holds more than i
            // records.
            if (store.getNumRecords() > index) {
                value = Integer.parseInt(new String(store.getRecord(index + 1)));
            }
            store.closeRecordStore();
        } catch (Exception error) {
        }
        return value;
    }

    final void setValue(int value) {
        saveScore(value, 0);
    }

    final void saveScore(int value, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] data = Integer.toString(value).getBytes();
            // Pads with empty records until id index + 1 exists; on an empty store, index 2 adds
            // three records before writing the third.
            while (store.getNumRecords() <= index) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception error) {
        }
    }
}
