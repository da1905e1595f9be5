/*
 * Drives the pause menu, the main menu's settings and screens, and SoundPlayer on the emulated
 * phone. The pause tests open the menu with the left soft key or by hiding the canvas; the
 * settings test reads records 10 and 11 to see when sound and difficulty reach the store, then
 * restarts to see them read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenusTest {
    @Test
    public void pauseResumesWhereItWasTogglesSoundAndQuits() {
        GameCanvas canvas = Phone.toPlay();
        // -6 is the left soft key; it opens the pause menu at once, without waiting for the screen
        // to be ready.
        Phone.press(-6);
        assertEquals(1, canvas.screenState);
        assertEquals(1, canvas.menuActive);
        GameParams player = Phone.player();
        int x = player.posX;
        int y = player.posY;
        // Half a second of frames leaves posX unchanged, so the pause stops play.
        Phone.sleep(500);
        assertEquals(x, player.posX);
        // The first pause row resumes, with the player where the pause left it.
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> canvas.screenState == ww_Main.playScreen && canvas.menuActive == 0, "play again");
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);

        int sound = GameCanvas.soundOn;
        Phone.press(-6);
        // The second row flips sound between 0 and 1; the third row then returns to the main menu.
        Phone.pressWhenReady(Phone.DOWN);
        Phone.pressWhenReady(Phone.SELECT);
        assertEquals(1 - sound, GameCanvas.soundOn);
        Phone.pressWhenReady(Phone.DOWN);
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> canvas.screenState == 4, "the main menu");
    }

    @Test
    public void aHiddenCanvasPausesItself() {
        GameCanvas canvas = Phone.toPlay();
        Display display = Display.getDisplay(canvas.midlet);
        // A Form made current hides the canvas, which must pause itself; putting the canvas back
        // keeps Phone.start, which waits for a shown canvas, working for later tests.
        display.setCurrent(new Form("call"));
        Phone.check(() -> canvas.screenState == 1 && canvas.menuActive == 1, "the pause menu");
        display.setCurrent(canvas);
    }

    @Test
    public void difficultyCyclesAndWithSoundIsSavedAndReadBackAtTheNextStart() {
        GameCanvas canvas = Phone.toMainMenu();
        // Sound turned off at row 5 changes soundOn but not yet record 10; choosing difficulty at
        // row 4 then writes both records.
        Phone.choose(5);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(1, Phone.record(10)[0]);
        Phone.choose(4);
        assertEquals(0, Phone.record(10)[0]);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(2, Phone.record(11)[0]);
        // The cursor stays on row 4: two more selects bring difficulty back to 1, and after a
        // third record 11 reads 2.
        Phone.pressWhenReady(Phone.SELECT);
        Phone.pressWhenReady(Phone.SELECT);
        assertEquals(1, GameCanvas.difficulty);
        Phone.pressWhenReady(Phone.SELECT);
        assertEquals(2, Phone.record(11)[0]);

        // Overwriting the statics in memory first shows that the restart takes difficulty 2 and
        // sound off from the store.
        GameCanvas.difficulty = 1;
        GameCanvas.soundOn = 1;
        Phone.restart();
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(0, GameCanvas.soundOn);
    }

    @Test
    public void instructionsAndHallOfLegendsReturnToTheMainMenu() {
        GameCanvas canvas = Phone.toMainMenu();
        Phone.choose(3);
        Phone.check(() -> canvas.screenState == 8, "the instructions");
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> canvas.screenState == 4, "the main menu");
        Phone.choose(6);
        // slideOffset past centerX - 5 means the hall has slid in before it is painted.
        Phone.check(() -> canvas.screenState == 9 && canvas.slideOffset > canvas.centerX - 5, "the hall of legends");
        Phone.paint();
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> canvas.screenState == 4, "the main menu");
    }

    @Test
    public void soundEffectsPlayOnlyWhileSoundIsOn() {
        GameCanvas canvas = Phone.start();
        // Clips 0 to 16: with sound on, playSound loads the clip into sounds and makes it current;
        // with sound off a new player loads nothing and currentSound stays -1.
        for (int clip = 0; clip < 17; clip++) {
            GameCanvas.soundOn = 1;
            SoundPlayer on = new SoundPlayer(canvas);
            on.playSound(clip);
            assertNotNull(on.sounds[clip]);
            assertEquals(clip, on.currentSound);
            /* a clip asked for right after stopAll still plays */
            on.stopAll();
            on.playSound(16 - clip);
            assertEquals(16 - clip, on.currentSound);

            GameCanvas.soundOn = 0;
            SoundPlayer off = new SoundPlayer(canvas);
            off.playSound(clip);
            assertNull(off.sounds[clip]);
            assertEquals(-1, off.currentSound);
        }
    }
}
