final class GameParams {
   protected byte startByte;
   protected byte currentByte;
   protected int startIndex;
   protected int endIndex;
   protected int bufferSize;
   protected int currentIndex;
   protected byte speed;
   protected byte velocityX;
   protected byte velocityY;
   protected byte velocityZ;
   protected int offset;
   protected byte direction;
   protected byte directionStep;
   protected byte moving;
   protected byte acceleration;
   protected byte friction;
   protected byte gravity;
   protected byte maxSpeed;
   protected byte frameCount;
   protected byte frameStep;
   protected byte attackTimer;
   protected byte attacking;
   protected byte activeSpell;
   protected byte aggression;
   protected byte canMoveX;
   protected int rangeStart;
   protected int rangeEnd;
   protected int posY;
   protected int height;
   protected int width;
   protected int totalCount;
   protected byte canMoveY;
   protected byte projectileBonus;
   protected byte defense;
   protected byte heroClass;
   protected int limit;
   protected byte[][] soundData;
   protected int[][] tableData;

   GameParams(byte initial) {
      this.startByte = initial;
      this.currentByte = initial;
      this.startIndex = 0;
      this.speed = 1;
      this.offset = 0;
   }
}
