import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/*
 * The game's record store: records 1 to 20, two ints each (best scores 1-3, hero 4-8, act 9,
 * sound 10, difficulty 11, item slots 12-20). seekRead reads a record into the pair that
 * readFirst and readSecond give; seekWrite picks the record that writePair replaces. A fresh store
 * is laid out with every record at 0 but sound on and difficulty 1.
 */
final class SaveStore {
    private static final int RECORDS = 20;
    private RecordStore store;
    private int writeRecord;
    private int first;
    private int second;

    final void open() {
        try {
            store = RecordStore.openRecordStore("ww", true);
            if (store.getNumRecords() == 0) {
                for (int record = 1; record <= RECORDS; record++) {
                    store.addRecord(new byte[8], 0, 8);
                }
                seekWrite(10);
                writePair(1, 0);
                seekWrite(11);
                writePair(1, 0);
            }
        } catch (Exception e) {
        }
    }

    final int size() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    final void seekRead(int record) {
        first = 0;
        second = 0;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
            first = in.readInt();
            second = in.readInt();
        } catch (Exception e) {
        }
    }

    final int readFirst() {
        return first;
    }

    final int readSecond() {
        return second;
    }

    final void seekWrite(int record) {
        writeRecord = record;
    }

    final void writePair(int a, int b) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(a);
            out.writeInt(b);
            store.setRecord(writeRecord, bytes.toByteArray(), 0, 8);
        } catch (Exception e) {
        }
    }
}
