/*
 * Turns sound off at main menu row 5, exits by row 7, then checks the ended MIDlet left record 10
 * holding sound off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitGameSavesTheSettingsAndEndsTheMidlet() {
        GameCanvas canvas = Phone.toMainMenu();
        Phone.choose(5);
        assertEquals(0, GameCanvas.soundOn);
        Phone.choose(7);
        Phone.check(() -> MIDletBridge.getMIDletContext(canvas.midlet) == null, "the MIDlet to end");
        assertEquals(0, Phone.record(10)[0]);
    }
}
