import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void legalCreditsLoadingAndTitleLeadToTheMainMenu() {
        GameCanvas canvas = Phone.start();
        assertEquals(13, canvas.screenState);
        assertEquals(canvas, Phone.toMainMenu());
        assertEquals("new game", canvas.texts[13]);
        assertEquals("Loading...", canvas.texts[106]);
        Phone.check(() -> canvas.slideOffset > canvas.centerX - 5, "the menu slid in");
        Image menu = Phone.paint();
        int[] pixel = new int[1];
        // the menu cursor, a pak image, stands left of the first row
        menu.getRGB(pixel, 0, 1, canvas.centerX - 36, cursorY(canvas), 1, 1);
        assertNotEquals(0, pixel[0] & 0xFFFFFF);
    }

    private static int cursorY(GameCanvas canvas) {
        int lineHeight = ((Integer) Phone.field(canvas, "lineHeight")).intValue();
        return 2 + canvas.centerY - lineHeight * 3 + lineHeight + 6;
    }
}
