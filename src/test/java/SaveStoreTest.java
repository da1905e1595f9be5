/*
 * Tests SaveStore against the emulator's record store, which Phone.start brings up. Pairs written
 * through one instance are read back by another, so they reach the store, and -3 shows that
 * negative ints come back intact. A store opened afterwards must read sound (10) and difficulty
 * (11) as 1 and act (9) as 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveStoreTest {
    @Test
    public void whatOneStoreWritesAnotherReadsBack() {
        Phone.start();
        SaveStore writer = new SaveStore();
        writer.open();
        writer.seekWrite(4);
        writer.writePair(37, 120);
        writer.seekWrite(20);
        writer.writePair(51, -3);

        SaveStore reader = new SaveStore();
        reader.open();
        reader.seekRead(20);
        assertEquals(51, reader.readFirst());
        assertEquals(-3, reader.readSecond());
        reader.seekRead(4);
        assertEquals(37, reader.readFirst());
        assertEquals(120, reader.readSecond());
    }

    @Test
    public void aFreshStoreHasSoundOnDifficultyOneAndZeroElsewhere() {
        Phone.start();
        SaveStore store = new SaveStore();
        store.open();
        assertEquals(true, store.size() > 0);
        store.seekRead(10);
        assertEquals(1, store.readFirst());
        store.seekRead(11);
        assertEquals(1, store.readFirst());
        store.seekRead(9);
        assertEquals(0, store.readFirst());
        assertEquals(0, store.readSecond());
    }
}
