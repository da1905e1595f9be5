/**
 * Wraps an optional next ResultHandler so that every event first notifies the owning screen and
 * then passes on to next when one exists.
 */
final class ChainedHandler implements ResultHandler {
   private final BaseScreen owner;
   private final ResultHandler next;

   public ChainedHandler(BaseScreen owner, ResultHandler next) {
      this.owner = owner;
      this.next = next;
   }

   public final void onStart() {
      this.owner.startWork();
      if (this.next != null) {
         this.next.onStart();
      }
   }

   public final void onError(Exception e) {
      this.owner.startWork();
      if (this.next != null) {
         this.next.onError(e);
      } else {
         // With no next handler the error stops here and the owner deals with it.
         this.owner.handleError(e);
      }
   }

   public final void onComplete() {
      this.owner.finishWork();
      if (this.next != null) {
         this.next.onComplete();
      }
   }
}
