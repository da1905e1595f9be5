/*
 * Tests game rules in play by setting a unit's items, health, mana or experience directly,
 * pressing a key and waiting for the effect: a potion's heal, a shot's damage and a level-up
 * choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aHealthPotionHealsUpToTheMaximumAndSpendsACharge() {
        Phone.toPlay();
        GameParams player = Phone.player();
        Phone.moveTo(player, 5, 16);
        // Item 40 with 2 charges goes in slot 0 with 3 health missing; '*' uses it, and health
        // must end at maxHealth, not above.
        player.items[0][0] = 40;
        player.items[0][1] = 2;
        player.health = player.maxHealth - 3;
        Phone.press('*');
        Phone.check(() -> player.items[0][1] == 1, "a charge spent");
        assertEquals(player.maxHealth, player.health);
    }

    @Test
    public void aShotDealsItsDamageOnceToTheHostileItHits() {
        Phone.toPlay();
        GameParams player = Phone.player();
        GameParams hostile = Phone.hostile();
        /* spell 53 holds every other unit still */
        player.activeSpell = 53;
        player.spellTimer = 150;
        Phone.hold(Phone.RIGHT, 150);
        // Column 5 and column 7 on row 14 put the player and the hostile 32 pixels apart, at x 88
        // and x 120.
        Phone.moveTo(player, 5, 14);
        Phone.moveTo(hostile, 7, 14);
        hostile.health = 100;
        player.items[0][0] = 51;
        player.items[0][1] = 5;
        player.mana = 20;
        Phone.press('*');
        Phone.check(() -> hostile.health < 100, "the shot to hit");
        // After 300 ms more the loss must stay within 5 + strength, so the shot hit only once.
        Phone.sleep(300);
        assertTrue(100 - hostile.health <= 5 + player.strength);
    }

    @Test
    public void killingEnoughGivesALevelUpWhoseChoiceRaisesAStat() {
        Phone.toPlay();
        GameParams player = Phone.player();
        // Experience 7 is one short of 8; after a kill, experience / 8 above 0 shows a level up
        // was earned.
        player.experience = 7;
        player.health = player.maxHealth = 100;
        int maxHealth = player.maxHealth;
        Phone.check(() -> {
            GameParams unit = Phone.hostile();
            if (unit != null) {
                unit.health = 1;
                player.posX = unit.posX;
                player.posY = unit.posY;
                ww_Main.gameScreen.keyPressed('*');
            }
            return player.experience > 7;
        }, "a kill");
        ww_Main.gameScreen.keyReleased('*');
        assertTrue(player.experience / 8 > 0);
        Phone.moveTo(player, 5, 16);
        // '5' takes the level-up choice that adds 10 to maxHealth.
        Phone.press('5');
        Phone.check(() -> player.maxHealth == maxHealth + 10, "ten more health");
    }
}
