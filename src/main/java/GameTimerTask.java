/*
 * Timer tick that animates GameCanvas menu panels: while a menu is active it cycles the hint
 * counter, slides the panel in or out, moves the vertical offset and repaints; otherwise it
 * reopens the menu if the canvas is hidden, or just repaints.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask {
   private GameCanvas game;

   GameTimerTask(GameCanvas game) {
      this.game = game;
   }

   public final void run() {
      if (this.game.menuActive != 0) {
         // Runs 1 to 40, then wraps to 0 on the next tick.
         if (++GameCanvas.hintTimer > 40) {
            GameCanvas.hintTimer = 0;
         }

         // Slide the panel in, or out while an action is pending.
         if (this.game.actionPending != 1) {
            // Steps by 56 then clamps, so with centerX 120 the offset goes 0, 56, 112, then 118.
            if (this.game.slideOffset < this.game.centerX - 2) {
               this.game.slideOffset += 56;
            }

            if (this.game.slideOffset >= this.game.centerX - 2) {
               this.game.slideOffset = (byte)(this.game.centerX - 2);
            }
         } else if (this.game.slideOffset < -this.game.centerX + 3) {
            if (this.game.screenState == ww_Main.playScreen) {
               this.game.menuActive = 0;
            }

            this.game.actionPending = 0;
         } else {
            this.game.slideOffset -= 46;
         }

         if (this.game.screenState == 0 && this.game.actionPending != 1) {
            // Grows by 6 until it reaches 64 or comes within 64 of screenHeight, then snaps to 64.
            if (this.game.shakeOffset < 64 && this.game.shakeOffset < this.game.screenHeight - 64) {
               this.game.shakeOffset += 6;
            } else {
               this.game.shakeOffset = 64;
            }
         }

         // Pulls back by 30 per tick while an action is pending, until at most -40.
         if (this.game.shakeOffset > -40 && this.game.actionPending == 1) {
            this.game.shakeOffset -= 30;
         }

         this.game.repaint();
      } else if (!this.game.isShown()) {
         this.game.menuActive = 1;
         this.game.screenState = 1;
      } else {
         this.game.repaint();
      }
   }
}
