final class GameParams {
   protected byte startByte;
   protected byte currentByte;
   protected int startIndex;
   protected int endIndex;
   protected int bufferSize;
   protected int currentIndex;
   protected byte speed;
   protected byte flagK;
   protected byte flagL;
   protected byte flagM;
   protected int offset;
   protected byte flagO;
   protected byte flagP;
   protected byte flagQ;
   protected byte flagR;
   protected byte flagS;
   protected byte flagT;
   protected byte flagU;
   protected byte flagV;
   protected byte flagW;
   protected byte flagX;
   protected byte flagY;
   protected byte flagZ;
   protected byte flagCa;
   protected byte flagCb;
   protected int rangeStart;
   protected int rangeEnd;
   protected int countD;
   protected int countE;
   protected int countF;
   protected int totalCount;
   protected byte modeG;
   protected byte modeH;
   protected byte modeI;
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
