/**
 * Callbacks for the start, completion and failure of some work.
 */
interface ResultHandler {
   void onComplete();

   void onStart();

   void onError(Exception e);
}
