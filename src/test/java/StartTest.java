/*
 * Tests the start: the canvas opens on the legal screen, reaches the main menu as the same canvas,
 * has its texts loaded and paints the menu cursor. loadTexts is called by reflection on a resource
 * whose last line has no newline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void legalCreditsLoadingAndTitleLeadToTheMainMenu() {
        GameCanvas canvas = Phone.start();
        assertEquals(13, canvas.screenState);
        // toMainMenu reuses this canvas because it is still on the legal screen, state 13.
        assertEquals(canvas, Phone.toMainMenu());
        assertEquals("new game", canvas.texts[13]);
        assertEquals("Loading...", canvas.texts[106]);
        Phone.check(() -> canvas.slideOffset > canvas.centerX - 5, "the menu slid in");
        Image menu = Phone.paint();
        int[] pixel = new int[1];
        // the menu cursor, a pak image, stands left of the first row
        menu.getRGB(pixel, 0, 1, canvas.centerX - 36, cursorY(canvas), 1, 1);
        // Any non-black colour in the low 24 bits at that point shows the cursor image was drawn.
        assertNotEquals(0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theTextsKeepALastLineThatHasNoNewline() throws Exception {
        Method load = GameCanvas.class.getDeclaredMethod("loadTexts", String.class, int.class);
        load.setAccessible(true);
        String[] texts = (String[]) load.invoke(Phone.start(), "/unterminated.txt", 0xC1);
        assertEquals("first", texts[0]);
        assertEquals("last", texts[1]);
    }

    private static int cursorY(GameCanvas canvas) {
        int lineHeight = ((Integer) Phone.field(canvas, "lineHeight")).intValue();
        // This is centerY - 2 * lineHeight + 8; with centerY 104 and lineHeight 12 it is 88.
        return 2 + canvas.centerY - lineHeight * 3 + lineHeight + 6;
    }
}
