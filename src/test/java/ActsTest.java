/*
 * Plays whole acts on the emulated phone. Each test reaches play through Phone.toPlay, moves units
 * by setting their tile positions, holds keys while the canvas's timer runs frames, and waits on
 * conditions with Phone.check, which polls every 20 ms for up to 15 seconds. Saved results are
 * read through Phone.record, which opens a new SaveStore, so they show what reached the record
 * store rather than what sits in memory. completeAct walks the player onto the first tile of value
 * 127; the act tests chain it with SELECT presses through briefings, the ending and the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActsTest {
    /* In play: the player walks onto the exit; the stats screen follows. */
    private static void completeAct(GameCanvas canvas) {
        // find scans columns, then rows, and fails the test if no tile matches, so each act this
        // is called in needs such a tile.
        int[] exit = Phone.find(127);
        Phone.moveTo(Phone.player(), exit[0], exit[1]);
        Phone.check(() -> canvas.screenState == 11, "the act complete screen");
    }

    @Test
    public void newGameBriefsActOneThenPlaysItWithTheHud() {
        GameCanvas canvas = Phone.toPlay();
        // Level 0 is act I; the resume and six-act tests show it rising by one per act.
        assertEquals(0, GameWorld.level);
        assertTrue(Phone.player().health > 0);
        // Half a second of frames lets the HUD draw in play; paint only has to finish without
        // throwing.
        Phone.sleep(500);
        Phone.paint();
    }

    @Test
    public void arrowsAndNumberKeysMoveThePlayer() {
        Phone.toPlay();
        GameParams player = Phone.player();
        // moveTo puts the centre at tile * 16 + 8, so column 5, row 14 gives x 88 and y 232.
        Phone.moveTo(player, 5, 14);
        int x = player.posX;
        // hold presses, sleeps and releases, so the canvas timer moves the player during the
        // sleep; the number keys 4, 8 and 9 move left, down and down-right like the arrows.
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(player.posX > x);
        int y = player.posY;
        Phone.hold(Phone.UP, 400);
        assertTrue(player.posY < y);
        x = player.posX;
        Phone.hold('4', 400);
        assertTrue(player.posX < x);
        y = player.posY;
        Phone.hold('8', 400);
        assertTrue(player.posY > y);
        x = player.posX;
        y = player.posY;
        Phone.hold('9', 400);
        assertTrue(player.posX > x && player.posY > y);

        /* At the bottom of the map the wall keeps the player above the HUD's 34 pixels. */
        Phone.moveTo(player, 5, 17);
        Phone.hold(Phone.DOWN, 600);
        // posY minus cameraY is the player's y on screen; it must stay under viewHeight - 34
        // however long DOWN is held.
        assertTrue(player.posY - (Integer) Phone.field(Phone.world(), "cameraY") < GameWorld.viewHeight - 34);
    }

    @Test
    public void jumpAttackItemAndPlayerKeys() {
        Phone.toPlay();
        GameParams player = Phone.player();
        Phone.press('5');
        Phone.check(() -> player.height > 0, "a jump");

        // keyPressed alone keeps '*' down until the attack shows; the release follows so the key
        // is not left down for the steps after.
        ww_Main.gameScreen.keyPressed('*');
        Phone.check(() -> player.attacking == 1, "an attack");
        ww_Main.gameScreen.keyReleased('*');

        Phone.press('0');
        // selectedSlot is a static byte of GameWorld, read by reflection; one press of '0' must
        // leave it at 1.
        Phone.check(() -> ((Byte) Phone.field(GameWorld.class, "selectedSlot")).byteValue() == 1, "the next item slot");

        int before = GameWorld.playerIndex;
        // Holding '#' hands control to another unit, and that unit must be on side 0, the side
        // Phone.hostile does not pick.
        Phone.hold('#', 300);
        Phone.check(() -> GameWorld.playerIndex != before, "another player");
        assertEquals(0, Phone.player().side);
    }

    @Test
    public void hostilesMoveAndAnItemPickedUpLandsInASlot() {
        Phone.toPlay();
        GameParams goblin = Phone.hostile();
        int x = goblin.posX;
        int y = goblin.posY;
        // posX >> 4 is the goblin's column, so a goblin at x 120 puts the player in column 7, two
        // rows below it.
        Phone.moveTo(Phone.player(), goblin.posX >> 4, (goblin.posY >> 4) + 2);
        Phone.check(() -> goblin.posX != x || goblin.posY != y, "the hostile goblin to move");

        Phone.moveTo(Phone.player(), 3, 5);
        // Slot 0 holds an item id in its first byte and a count in its second.
        Phone.check(() -> Phone.player().items[0][0] == 51, "item 51 in the first slot");
        assertTrue(Phone.player().items[0][1] > 0);
    }

    @Test
    public void actCompleteSavesTheHeroAndTheActAndResumeRestoresThem() {
        GameCanvas canvas = Phone.toPlay();
        GameParams hero = Phone.player();
        Phone.moveTo(hero, 3, 5);
        // The pickup comes first so that slot record 12 has something to save.
        Phone.check(() -> hero.items[0][0] == 51, "item 51 picked up");
        completeAct(canvas);
        // Stats are taken on the act complete screen, before SELECT moves on, and then compared
        // with what the store holds.
        int health = hero.health;
        int maxHealth = hero.maxHealth;
        int mana = hero.mana;
        int xp = hero.experience;
        byte charges = hero.items[0][1];
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> canvas.screenState == 5, "the act II briefing");
        assertEquals(1, GameWorld.level);
        // Following SaveStore's layout, record 9 holds the act, 4 health and maxHealth, 5 mana, 8
        // experience as its second int, and 12 the first item slot.
        assertEquals(1, Phone.record(9)[0]);
        assertEquals(health, Phone.record(4)[0]);
        assertEquals(maxHealth, Phone.record(4)[1]);
        assertEquals(mana, Phone.record(5)[0]);
        assertEquals(xp, Phone.record(8)[1]);
        assertEquals(51, Phone.record(12)[0]);
        assertEquals(charges, Phone.record(12)[1]);

        // toMainMenu restarts the game here, because the canvas is off the legal screen, so
        // everything below comes back from the store.
        GameCanvas again = Phone.toMainMenu();
        assertEquals(1, GameWorld.resumeLevel);
        // DOWN then SELECT picks the main menu's second row, which resumes at the act II briefing.
        Phone.pressWhenReady(Phone.DOWN);
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> again.screenState == 5, "the act II briefing");
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> again.menuActive == 0, "play");
        assertEquals(1, GameWorld.level);
        GameParams resumed = Phone.player();
        assertEquals(maxHealth, resumed.maxHealth);
        assertEquals(xp, resumed.experience);
        assertEquals(51, resumed.items[0][0]);
        assertEquals(charges, resumed.items[0][1]);
    }

    @Test
    public void afterActSixTheVictoryScreenThenTheMainMenu() {
        GameCanvas canvas = Phone.toPlay();
        // act runs 0 to 5; after each of the first five the SELECT leads to a briefing and play,
        // after the sixth to the ending with level 6.
        for (int act = 0; act < 6; act++) {
            completeAct(canvas);
            Phone.pressWhenReady(Phone.SELECT);
            if (act < 5) {
                Phone.check(() -> canvas.screenState == 5, "the next briefing");
                Phone.pressWhenReady(Phone.SELECT);
                Phone.check(() -> canvas.menuActive == 0, "play");
            }
        }
        Phone.check(() -> canvas.screenState == 2, "the ending");
        assertEquals(6, GameWorld.level);
        Phone.pressWhenReady(Phone.SELECT);
        Phone.check(() -> canvas.screenState == 4, "the main menu");
    }

    @Test
    public void whenTheHeroDiesAFriendlyGoblinInViewTakesOverAndPlayGoesOn() {
        GameCanvas canvas = Phone.toPlay();
        GameParams hero = Phone.player();
        int heroIndex = GameWorld.playerIndex;
        // check reruns this each poll: it puts living friendly units of kind 2 24 pixels right of
        // the first hostile and drops the hero onto that hostile with 1 health, until playerIndex
        // moves off the hero; with no hostile it just rechecks.
        Phone.check(() -> {
            GameParams unit = Phone.hostile();
            if (GameWorld.playerIndex != heroIndex || unit == null) {
                return GameWorld.playerIndex != heroIndex;
            }
            for (GameParams ally : Phone.world().units) {
                if (ally != hero && ally.health > 0 && ally.side == 0 && ally.kind == 2) {
                    ally.posX = unit.posX + 24;
                    ally.posY = unit.posY;
                }
            }
            hero.health = 1;
            hero.posX = unit.posX;
            hero.posY = unit.posY;
            return false;
        }, "an ally to take over");
        // 300 ms later the game must still be in play with no menu open, so the hero's death did
        // not end it.
        Phone.sleep(300);
        assertEquals(ww_Main.playScreen, canvas.screenState);
        assertEquals(0, canvas.menuActive);
    }

    @Test
    public void deathEndsTheGameAndKeepsTheBestScoreOfTheDifficulty() {
        // Two games, scoring 77 then 5: the record numbered by difficulty holds that difficulty's
        // best score, so 77 must still be there after the lower 5.
        for (int score : new int[] {77, 5}) {
            GameCanvas canvas = Phone.toPlay();
            GameWorld.score = score;
            // Each poll puts the player, at 1 health, on the first hostile until the ending shows.
            Phone.check(() -> {
                GameParams unit = Phone.hostile();
                if (unit != null) {
                    Phone.player().health = 1;
                    Phone.player().posX = unit.posX;
                    Phone.player().posY = unit.posY;
                }
                return canvas.screenState == 2;
            }, "the ending");
            // A level below 6 tells this ending apart from the victory after act six.
            assertNotEquals(6, GameWorld.level);
            Phone.pressWhenReady(Phone.SELECT);
            Phone.check(() -> canvas.screenState == 4, "the main menu");
            assertEquals(77, Phone.record(GameCanvas.difficulty)[0]);
        }
    }
}
