/*
 * Timer task that advances GameCanvas animation once per tick by changing its slideOffset and
 * shakeOffset fields in place and then repainting; with menuActive 0 it only repaints.
 */
import java.util.TimerTask;

final class AnimationTask extends TimerTask {
    GameCanvas game;

    AnimationTask(GameCanvas game) {
        this.game = game;
    }

    public final void run() {
        if (game.menuActive == 0) {
            // A hidden canvas ends the repaint-only mode by switching to menuActive 1 and
            // screenState 1.
            if (!game.isShown()) {
                game.menuActive = 1;
                game.screenState = 1;
                return;
            }
            game.repaint();
            return;
        }
        // Flag 1 slides left by 46 per tick until below -centerX + 3, then clears the flag;
        // the play screen also returns to menuActive 0.
        if (game.actionPending == 1) {
            if (game.slideOffset >= -game.centerX + 3) {
                game.slideOffset -= 46;
            } else {
                if (game.screenState == ww_Main.playScreen) {
                    game.menuActive = 0;
                }
                game.actionPending = 0;
            }
        } else {
            // Otherwise it slides right by 56, clamped to centerX - 2.
            if (game.slideOffset < game.centerX - 2) {
                game.slideOffset += 56;
            }
            if (game.slideOffset >= game.centerX - 2) {
                game.slideOffset = (byte)(game.centerX - 2);
            }
        }
        if (game.screenState == 0 && game.actionPending != 1) {
            // shakeOffset rises by 6 and is set to 64 once it reaches 64 or screenHeight - 64.
            if (game.shakeOffset >= 64 || game.shakeOffset >= game.screenHeight - 64) {
                game.shakeOffset = 64;
            } else {
                game.shakeOffset += 6;
            }
        }
        if (game.shakeOffset > -40 && game.actionPending == 1) {
            game.shakeOffset -= 30;
        }
        game.repaint();
    }
}
