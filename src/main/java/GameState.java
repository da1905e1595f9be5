/**
 * Plain holder of game session values with no behaviour of its own; every field is protected and
 * is read or written by code outside the class. The constructor copies its one argument into both
 * initialState and initialMode. It starts score and counter at 0 and lives at 1. All other fields,
 * including the levelData grid, keep the Java defaults of 0 or null.
 */
final class GameState {
    protected byte initialState;
    protected byte initialMode;
    protected short score;
    protected short timerTicks;
    protected short speedLimit;
    protected short screenHeight;
    protected byte lives;
    protected byte level;
    protected byte phase;
    protected byte rowCount;
    protected short counter;
    protected byte yOffset;
    protected byte stage;
    protected byte direction;
    protected byte pauseFlag;
    protected byte running;
    protected byte lastKey;
    protected byte frameIndex;
    protected byte hitCount;
    protected byte mode;
    protected byte groundLevel;
    protected byte jumpHeight;
    protected byte xOffset;
    protected byte tileSize;
    protected byte chunkSize;
    protected int elapsedTime;
    protected int startTime;
    protected int endTime;
    protected int tickCount;
    protected int pointsTotal;
    protected int totalScore;
    protected byte spriteIndex;
    protected byte maxY;
    protected byte minY;
    protected short highScore;
    protected byte[][] levelData;

    GameState(byte initial) {
        this.initialState = initial;
        this.initialMode = initial;
        this.score = 0;
        this.lives = 1;
        this.counter = 0;
    }
}
