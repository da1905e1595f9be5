import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitGameSavesTheSettingsAndEndsTheMidlet() {
        GameCanvas canvas = Phone.toMainMenu();
        while ((Integer) Phone.field(canvas, "menuIndex") != 5) {
            Phone.pressWhenReady(Phone.DOWN);
        }
        Phone.pressWhenReady(Phone.SELECT);
        assertEquals(0, GameCanvas.soundOn);
        Phone.pressWhenReady(Phone.DOWN);
        Phone.pressWhenReady(Phone.DOWN);
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> MIDletBridge.getMIDletContext(canvas.midlet) == null, "the MIDlet to end");

        SaveStore store = new SaveStore();
        store.open();
        store.seekRead(10);
        assertEquals(0, store.readFirst());
    }
}
