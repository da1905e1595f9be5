/*
 * LCDUI Command that also carries a key, a hint, a tag and a Runnable action. Both public
 * constructors pass a null action, and the shorter one also leaves key and hint null.
 */
import javax.microedition.lcdui.Command;

final class NamedCommand extends Command {
   private final String key;
   private final String hint;
   private final String tag;
   private final Runnable action;

   private NamedCommand(String key, int type, int priority, String tag, String hint, String label, Runnable action) {
      super(label, type, priority);
      this.key = key;
      this.tag = tag;
      this.hint = hint;
      this.action = action;
   }

   public NamedCommand(String key, int type, int priority, String tag, String hint, String label) {
      this(key, type, priority, tag, hint, label, null);
   }

   /**
    * Unlike the other constructor, tag and label come first here, before type and priority.
    */
   public NamedCommand(String tag, String label, int type, int priority) {
      this(null, type, priority, tag, null, label, null);
   }

   public final String getKey() {
      return this.key;
   }

   public final String getHint() {
      return this.hint;
   }

   public final String getTag() {
      return this.tag;
   }

   public final Runnable getAction() {
      return this.action;
   }
}
