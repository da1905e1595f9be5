/*
 * Result handler that adds one fixed command to the owning screen when work starts and shows any
 * error on that screen, while completion does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandHandler implements ResultHandler {
   private final BaseScreen owner;
   private final Command command;

   public CommandHandler(BaseScreen owner, Command command) {
      this.owner = owner;
      this.command = command;
   }

   public final void onStart() {
      this.owner.addCommand(this.command);
   }

   public final void onComplete() {
   }

   public final void onError(Exception e) {
      this.owner.showError(e);
   }
}
