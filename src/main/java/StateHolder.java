final class StateHolder {
   protected int currentIndex;
   protected int limit;
   protected int offset;
   protected int mode;
}
