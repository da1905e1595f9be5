import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aHealthPotionHealsUpToTheMaximumAndSpendsACharge() {
        Phone.toPlay();
        GameParams player = Phone.player();
        Phone.moveTo(player, 5, 16);
        player.soundData[0][0] = 40;
        player.soundData[0][1] = 2;
        player.startIndex = player.endIndex - 3;
        Phone.press('*');
        Phone.check(() -> player.soundData[0][1] == 1, "a charge spent");
        assertEquals(player.endIndex, player.startIndex);
    }

    @Test
    public void aShotDealsItsDamageOnceToTheHostileItHits() {
        Phone.toPlay();
        GameParams player = Phone.player();
        GameParams hostile = Phone.hostile();
        /* spell 53 holds every other unit still */
        player.activeSpell = 53;
        player.limit = 150;
        Phone.hold(Phone.RIGHT, 150);
        Phone.moveTo(player, 5, 14);
        Phone.moveTo(hostile, 7, 14);
        hostile.startIndex = 100;
        player.soundData[0][0] = 51;
        player.soundData[0][1] = 5;
        player.bufferSize = 20;
        Phone.press('*');
        Phone.check(() -> hostile.startIndex < 100, "the shot to hit");
        Phone.sleep(300);
        assertTrue(100 - hostile.startIndex <= 5 + player.speed);
    }

    @Test
    public void killingEnoughGivesALevelUpWhoseChoiceRaisesAStat() {
        Phone.toPlay();
        GameParams player = Phone.player();
        player.offset = 7;
        player.startIndex = player.endIndex = 100;
        int maxHealth = player.endIndex;
        Phone.check(() -> {
            GameParams unit = Phone.hostile();
            if (unit != null) {
                unit.startIndex = 1;
                player.rangeEnd = unit.rangeEnd;
                player.posY = unit.posY;
                ww_Main.gameScreen.keyPressed('*');
            }
            return player.offset > 7;
        }, "a kill");
        ww_Main.gameScreen.keyReleased('*');
        assertTrue(player.offset / 8 > 0);
        Phone.moveTo(player, 5, 16);
        Phone.press('5');
        Phone.check(() -> player.endIndex == maxHealth + 10, "ten more health");
    }
}
