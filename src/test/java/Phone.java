import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/*
 * Test helper: runs ww_Main in MicroEmulator headless (records in memory) and drives the canvas
 * through its own key handling and timer.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = 35;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /* Starts the MIDlet once in this JVM and returns its canvas on the legal screen. */
    static GameCanvas start() {
        if (ww_Main.gameScreen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "ww_Main"});
        }
        check(() -> ww_Main.gameScreen != null && ww_Main.gameScreen.isShown(), "the canvas is shown");
        return ww_Main.gameScreen;
    }

    /* Starts the game again as after a restart: a new canvas over the same record store. */
    static GameCanvas restart() {
        ww_Main midlet = start().midlet;
        ww_Main.gameScreen.stopTimer();
        GameWorld.clearSavedState();
        midlet.initGame();
        Display.getDisplay(midlet).setCurrent(ww_Main.gameScreen);
        return start();
    }

    /* From the legal screen of a start, through credits, loading and the title to the main menu. */
    static GameCanvas toMainMenu() {
        GameCanvas canvas = start().screenState == 13 ? start() : restart();
        pressWhenReady(SELECT);
        check(() -> canvas.screenState == 12, "credits");
        pressWhenReady(SELECT);
        check(() -> canvas.screenState == 0, "the title after loading");
        pressWhenReady(SELECT);
        check(() -> canvas.screenState == 4, "the main menu");
        return canvas;
    }

    /* From the main menu: new game, act I briefing, play. */
    static GameCanvas toPlay() {
        GameCanvas canvas = toMainMenu();
        pressWhenReady(SELECT);
        check(() -> canvas.screenState == 5, "the act I briefing");
        pressWhenReady(SELECT);
        check(() -> canvas.screenState == ww_Main.playScreen && canvas.menuActive == 0, "play");
        return canvas;
    }

    /* Moves the main menu's cursor down to a row and selects it. */
    static void choose(int row) {
        while ((Integer) field(ww_Main.gameScreen, "menuIndex") != row) {
            pressWhenReady(DOWN);
        }
        pressWhenReady(SELECT);
    }

    /* A record's pair, read through a new SaveStore as the game reads it after a start. */
    static int[] record(int number) {
        SaveStore store = new SaveStore();
        store.open();
        store.seekRead(number);
        return new int[] {store.readFirst(), store.readSecond()};
    }

    /* Presses a key once the screen has slid in and its two seconds have passed. */
    static void pressWhenReady(int keyCode) {
        GameCanvas canvas = ww_Main.gameScreen;
        check(() -> canvas.slideOffset > canvas.centerX - 5
                && System.currentTimeMillis() - canvas.lastInputTime > 2100, "ready for a key");
        press(keyCode);
    }

    static void press(int keyCode) {
        ww_Main.gameScreen.keyPressed(keyCode);
        ww_Main.gameScreen.keyReleased(keyCode);
    }

    /* Holds a key down for some frames of play. */
    static void hold(int keyCode, long millis) {
        ww_Main.gameScreen.keyPressed(keyCode);
        sleep(millis);
        ww_Main.gameScreen.keyReleased(keyCode);
    }

    /* Puts a unit's centre on a tile, as if it had walked there. */
    static void moveTo(GameParams unit, int col, int row) {
        unit.posX = (col << 4) + 8;
        unit.posY = (row << 4) + 8;
    }

    /* The column and row of the first tile that holds the given value. */
    static int[] find(int tile) {
        byte[][] tiles = (byte[][]) field(world(), "tiles");
        for (int col = 0; col < tiles.length; col++) {
            for (int row = 0; row < tiles[col].length; row++) {
                if (tiles[col][row] == tile) {
                    return new int[] {col, row};
                }
            }
        }
        throw new AssertionError("no tile " + tile);
    }

    /* The first hostile unit still alive, or null. */
    static GameParams hostile() {
        for (GameParams unit : world().units) {
            if (unit.health > 0 && unit.side == 1) {
                return unit;
            }
        }
        return null;
    }

    static GameWorld world() {
        return (GameWorld) field(ww_Main.gameScreen, "world");
    }

    static GameParams player() {
        return world().units[GameWorld.playerIndex];
    }

    static Object field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /* Paints the canvas once into an image of the screen's size, as the display does. */
    static Image paint() {
        GameCanvas canvas = ww_Main.gameScreen;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    static void check(Condition condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
