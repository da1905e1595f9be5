/*
 * Runs a tile-map level for a MIDP game. It reads images from a packed resource, builds the map,
 * spawns units and ground items from marker codes in it, advances input, movement, combat and AI
 * each tick, and draws tiles, units, effects and the HUD. Units live in a fixed pool of 90.
 * Effects (particles, shots, damage numbers and ground items) live in a pool of 120. In both pools
 * health 0 marks a free slot that spawnUnit or allocateEffect reuses, and those methods return 90
 * or 120 when the pool is full. loadPakData must run before loadImages, which reads entries
 * strictly in order, and startLevel loads the map, spawns from it and seeds trails before play.
 * During play updateUnits (which calls handleInput first) and updateEffects change state and the
 * draw methods read it, except that drawUnits recounts visibleEnemies for the AI and
 * drawUnitTrails shifts trail points.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor builds the unit and effect pools once; startLevel reuses them for every level by
 * zeroing health rather than reallocating, so references to units or effects stay valid across
 * levels.
 */
final class GameWorld {

    /**
     * Tick counter reset to 0 by startLevel; its remainders pace friction (even ticks), mana
     * regeneration (every 120th), level-up cursor moves (every 4th), contact hits (every 15 -
     * maxSpeed), hazard phases and blinking.
     */
    int frameTick;
    /**
     * Tile codes indexed [column][row], that is x then y, filled by loadMap. spawnFromMap replaces
     * unit and item marker codes with floor codes, and checkProjectileHit rewrites some tiles when
     * shots strike them.
     */
    private byte[][] tiles;
    /**
     * Indexed directly by tile code; loadImages fills only codes 0-29, 40-59, 102 and 127, and
     * drawTiles draws whatever image the code selects.
     */
    private Image[] tileImages;
    /**
     * Indexed [unit kind][frame]. Kinds 0-2 have 24 frames: 16 walking frames, four per facing
     * quarter, then 8 attack frames, two per quarter. Kinds 3, 5 and 7 have two frames each. Kinds
     * 4 and 6 have none, since drawUnits draws them from spriteImages only.
     */
    private Image[][] unitImages;
    /**
     * Indexed [effect or item kind][frame]. Effect kinds below 39 animate through several frames,
     * and item kinds 40-58 use frame 0 as their icon. Rows 2, 5, 9 and 32 also hold HUD, marker,
     * message and shadow pieces.
     */
    public Image[][] spriteImages;
    public Image picture;
    public Image heading;
    /**
     * The four portraits are drawn at (16, 16) by drawHud, one for each messageType value from 0
     * to 3.
     */
    public Image iconOrange;
    public Image iconYellow;
    public Image iconRed;
    public Image iconBlue;
    public Image titleImage;
    /**
     * Pointer drawn beside the level-up options in drawHud, blinking while levelUpChoice is
     * non-zero.
     */
    private Image actionCursor;
    /**
     * Last pak entry, centred over the HUD strip at the bottom of the view.
     */
    private Image hudBackground;
    private GameCanvas game;
    /**
     * Map size in tiles. The 120 defaults hold until loadMap replaces them with the map header.
     * Every tile is 16 pixels square, so the pixel size is size << 4: 120 tiles are 1920 pixels.
     */
    private static byte mapHeight = 120;
    private static byte mapWidth = 120;
    /**
     * Number of unit kinds; it sizes the first dimension of unitImages, and kinds 0-7 index it.
     */
    private static byte unitTypeCount = 8;
    /**
     * Count of units not on side 0 that the most recent drawUnits call actually drew. The AI in
     * updateUnits reads it to decide whether to idle or attack, so it depends on drawing.
     */
    private byte visibleEnemies = 0;
    /**
     * 0 when no level-up is pending. Values 1-4 select which stat an action press raises: max
     * health, max mana, strength, then max speed. While it is non-zero, up and down move the
     * choice and select is ignored.
     */
    private static byte levelUpChoice;
    /**
     * Inventory slot 0-8 that the use, drop and fire actions work on, and that drawHud highlights
     * and labels.
     */
    private static byte selectedSlot;
    /**
     * Index into units of the unit the keys control. spawnFromMap sets it to the hero's slot, and
     * selectNearbyUnit can move it to another ally.
     */
    static byte playerIndex = 0;
    /**
     * Unit the camera follows and the AI chases. Every assignment here sets it together with
     * playerIndex, so the two normally name the same unit.
     */
    private static byte focusUnit;
    /**
     * Loop counter shared by several methods, so a method looping on it must not call another that
     * reassigns it before the loop ends. spawnUnit and damageUnit reset it to 0, and probeTerrain
     * reads it.
     */
    private static int scratchIndex;
    /**
     * Visible area in pixels. Camera clamping, the tile range, culling, the HUD layout and the
     * offscreen markers all measure against it.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * World pixel shown at the view's top-left corner; every draw method converts world to screen
     * by subtracting it.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Draw order of unit indexes, a permutation of 0-89. It is kept between frames, so the bubble
     * sort in drawUnits usually starts from a nearly sorted list.
     */
    private byte[] unitOrder;
    /**
     * Fixed pool of units. A health of 0 marks a free slot for spawnUnit, and loops treat health >
     * 0 as alive.
     */
    GameParams[] units = new GameParams[90];
    /**
     * Pool of particles, shots, damage numbers and ground items, where health 0 marks a free slot.
     * For kinds below 40, health is the remaining life in ticks. For item kinds 40 and up, it is
     * the charge count that goes into the inventory on pickup.
     */
    private GameParams[] effects = new GameParams[120];
    static int resumeLevel = 0;
    /**
     * Zero-based level number. It picks the map file, scales enemy stats, drops and summons, and
     * sets spell durations.
     */
    static int level = 0;
    /**
     * Raised at the exit tile by bonusTimer plus twice the controlled unit's experience, and
     * cleared by clearSavedState.
     */
    static int score;
    /**
     * Reset by startLevel and clearSavedState, raised by 2 whenever the controlled unit is killed,
     * and added to score at the exit tile.
     */
    private static int bonusTimer;
    /**
     * Hero stats kept across levels by saveHeroState. A savedMaxHealth of 0 means nothing is
     * saved, and spawnFromMap then leaves the freshly rolled stats.
     */
    private static int savedMaxHealth;
    private static int savedMaxMana;
    private static int savedMaxSpeed;
    private static int savedStrength = 0;
    /**
     * Nine [item kind, count] pairs, mirroring the layout of a unit's items array.
     */
    private static int[][] savedInventory = new int[9][2];
    // keys held: arrows as Pressed, the number pad as Alt; a Tapped key stays set until handleInput has seen it
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upLeftAlt;
    static boolean upAlt;
    static boolean upRightAlt;
    static boolean leftAlt;
    static boolean actionPressed;
    static boolean rightAlt;
    static boolean downLeftAlt;
    static boolean downAlt;
    static boolean downRightAlt;
    static boolean usePressed;
    static boolean selectPressed;
    static boolean upTapped;
    static boolean downTapped;
    static boolean leftTapped;
    static boolean rightTapped;
    static boolean cycleSlotPressed;
    static boolean upLeftAltTapped;
    static boolean upAltTapped;
    static boolean upRightAltTapped;
    static boolean leftAltTapped;
    static boolean actionTapped;
    static boolean rightAltTapped;
    static boolean downLeftAltTapped;
    static boolean downAltTapped;
    static boolean downRightAltTapped;
    static boolean useTapped;
    /**
     * Message shown by drawHud while messageTimer is above 0. The timer falls by one per drawHud
     * call, so a value of 50 lasts 50 draws.
     */
    private String messageTitle;
    private String messageDetail;
    private String messageBody;
    private int messageTimer;
    /**
     * 0-3 picks the message colour, portrait and overlay. Contact messages copy the other unit's
     * kind here, and a level-up sets it to 2.
     */
    private int messageType;
    /**
     * World pixel of the corner that probeTerrain last found solid. checkProjectileHit shifts it
     * by 4 to find and rewrite the tile a shot struck.
     */
    private int hitX;
    private int hitY;
    /**
     * True when /spakdata was found. That file has no per-entry header apart from the size, while
     * /pakdata has 26 extra bytes per entry.
     */
    private boolean usingSplitPak = false;
    /**
     * Buffer reused for every image, so no pak entry may exceed its 1024 bytes; a larger size
     * throws inside readImage. loadImages drops it after the last entry.
     */
    private byte[] readBuffer;
    private DataInputStream pakStream;
    /**
     * Byte length of each pak entry, in file order, read from the header before any image data.
     */
    private short[] imageSizes;
    /**
     * Next entry readImage will decode. loadPakData also uses it as its loop counter, then resets
     * it to 0.
     */
    private short imageIndex = 0;
    private short imageCount = 0;
    private Random random = new Random();

    GameWorld(GameCanvas game) {
        this.game = game;
        unitOrder = new byte[90];
        // scratchIndex doubles as the loop counter here, so after construction it is left at 120.
        for (scratchIndex = 0; scratchIndex < 90; scratchIndex++) {
            units[scratchIndex] =
                    new GameParams((byte) 0);
            // Each unit gets four trail points of (x, y), which drawUnitTrails shifts and draws
            // for kind 4.
            units[scratchIndex].trail = new int[4][2];
            unitOrder[scratchIndex] = (byte) scratchIndex;
            // Nine inventory slots of [item kind, count]; kind 0 means the slot is empty.
            units[scratchIndex].items = new byte[9][2];
        }

        for (scratchIndex = 0; scratchIndex < 120; scratchIndex++) {
            effects[scratchIndex] =
                    new GameParams((byte) 10);
        }

        // 128 entries, so any non-negative byte tile code can index it without a bounds check.
        tileImages = new Image[128];
        unitImages =
                new Image[unitTypeCount][24];
        spriteImages = new Image[60][12];
    }

    /**
     * Absolute value of a random int, so callers can reduce it with % n to pick from 0 to n - 1;
     * for example, nextRandom() % 10 == 1 is a one-in-ten roll.
     */
    private int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Reads the pak header and every entry size, leaving the stream at the first image's data so
     * that loadImages can read entries in order. It must run before loadImages. Any exception is
     * swallowed here, so a missing or short resource only shows up later when readImage fails.
     */
    public final void loadPakData() {
        readBuffer = new byte[1024];
        try {
            InputStream resourceAsStream;
            // getResourceAsStream returns null when a resource is absent, so a null result selects
            // the full /pakdata instead of /spakdata.
            if ((resourceAsStream = getClass().getResourceAsStream(
                    "/spakdata")) == null) {
                usingSplitPak = false;
                pakStream =
                        new DataInputStream(getClass()
                                .getResourceAsStream(
                                        "/pakdata"));
            } else {
                pakStream = new DataInputStream(resourceAsStream);
                usingSplitPak = true;
            }
            // entry count and entry sizes are little-endian shorts
            pakStream.read(readBuffer, 0, 1);
            byte first = readBuffer[0];
            pakStream.read(readBuffer, 0, 1);
            // The second byte is the high half: bytes 0x2C then 0x01 give 0x012C, which is 300
            // entries.
            imageCount =
                    (short) ((readBuffer[0] & 0xff) << 8 | (first & 0xff));
            // One size per entry. The loop reads all sizes before any image data, because the
            // header lists them together.
            imageSizes = new short[imageCount];
            while (imageIndex < imageCount) {
                // Only the full pak carries the extra per-entry bytes, so the split pak goes
                // straight to the size.
                if (!usingSplitPak) {
                    // the full pak has 26 more header bytes per entry
                    for (scratchIndex = 0; scratchIndex < 24; scratchIndex++) {
                        pakStream.readByte();
                    }
                    // The last two of the 26 skipped bytes are read into the buffer and dropped.
                    pakStream.read(readBuffer, 0, 1);
                    pakStream.read(readBuffer, 0, 1);
                }
                // Entry size, little-endian like the count: 0x10 then 0x02 give 0x0210, which is
                // 528 bytes.
                pakStream.read(readBuffer, 0, 1);
                byte low = readBuffer[0];
                pakStream.read(readBuffer, 0, 1);
                byte high = readBuffer[0];
                imageSizes[imageIndex] =
                        (short) ((high & 0xff) << 8 | (low & 0xff));
                imageIndex++;
            }
            // Restarts the counter so the first readImage call decodes entry 0.
            imageIndex = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Decodes the next pak entry. It copies exactly imageSizes[imageIndex] bytes into the shared
     * buffer, advances imageIndex, and builds an Image from those bytes. Reads are strictly
     * sequential, so calls must come in pak order. On any failure it asks the MIDlet to destroy
     * the app and returns null.
     */
    private Image readImage() {
        try {
            for (int byteIndex = 0; byteIndex < imageSizes[imageIndex]; byteIndex++) {
                readBuffer[byteIndex] = pakStream.readByte();
            }
            // Keeps the index of the entry just read, because imageIndex moves on before the image
            // is decoded.
            short index = imageIndex;
            imageIndex++;
            // The image is decoded from the buffer before the next call overwrites it, so reusing
            // one buffer is enough.
            return Image.createImage(readBuffer, 0,
                    imageSizes[index]);
        } catch (Exception e) {
            game.midlet.destroyApp(false);
            return null;
        }
    }

    /**
     * Assigns every pak entry, in file order, to its slot; moving or removing one assignment
     * shifts every later image into the wrong slot. Where one read feeds several slots, they share
     * a single Image. The method returns spriteImages[0][0], and the outer catch sets it to null,
     * so callers can treat null as failure.
     */
    public final Image loadImages() {
        try {
            titleImage = readImage();
            iconOrange = readImage();
            iconYellow = readImage();
            iconRed = readImage();
            iconBlue = readImage();
            actionCursor = readImage();
            // Tile codes 0 and 1 share one image. drawTiles also draws tile 1 as the floor under
            // codes 40-46.
            tileImages[1] = tileImages[0] = readImage();
            tileImages[2] = readImage();
            tileImages[3] = readImage();
            tileImages[4] = readImage();
            tileImages[5] = readImage();
            tileImages[6] = readImage();
            tileImages[7] = readImage();
            tileImages[8] = readImage();
            tileImages[9] = readImage();
            tileImages[10] = readImage();
            tileImages[11] = readImage();
            tileImages[12] = readImage();
            tileImages[13] = readImage();
            tileImages[14] = readImage();
            tileImages[15] = readImage();
            tileImages[16] = readImage();
            tileImages[17] = readImage();
            tileImages[18] = readImage();
            tileImages[19] = readImage();
            tileImages[20] = readImage();
            tileImages[21] = readImage();
            tileImages[22] = readImage();
            tileImages[23] = readImage();
            tileImages[24] = readImage();
            tileImages[25] = readImage();
            tileImages[26] = readImage();
            tileImages[27] = readImage();
            tileImages[28] = readImage();
            tileImages[29] = readImage();
            // Codes 30-39 get no image; this block fills 40-58.
            tileImages[40] = readImage();
            tileImages[41] = readImage();
            tileImages[42] = readImage();
            tileImages[43] = readImage();
            tileImages[44] = readImage();
            tileImages[45] = readImage();
            tileImages[46] = readImage();
            tileImages[47] = readImage();
            tileImages[48] = readImage();
            tileImages[49] = readImage();
            tileImages[50] = readImage();
            tileImages[51] = readImage();
            tileImages[52] = readImage();
            tileImages[53] = readImage();
            // Codes 54 and 59 share one image.
            tileImages[59] = tileImages[54] = readImage();
            tileImages[55] = readImage();
            tileImages[56] = readImage();
            tileImages[57] = readImage();
            tileImages[58] = readImage();
            // Tile 127 ends the level when the controlled unit stands on it, and entry 102 is the
            // slot cursor that drawHud draws.
            tileImages[127] = readImage();
            tileImages[102] = readImage();
            // Kind 0 frames 0-15 are walking, four per facing quarter, with frames 1 and 3 of each
            // quarter sharing an image. Frames 16-23 are attacking, two per quarter, matching the
            // indexes drawUnits computes.
            unitImages[0][0] = readImage();
            unitImages[0][1] =
                    unitImages[0][3] =
                    readImage();
            unitImages[0][2] = readImage();
            unitImages[0][4] = readImage();
            unitImages[0][5] =
                    unitImages[0][7] =
                    readImage();
            unitImages[0][6] = readImage();
            unitImages[0][8] = readImage();
            unitImages[0][9] =
                    unitImages[0][11] =
                    readImage();
            unitImages[0][10] = readImage();
            unitImages[0][12] = readImage();
            unitImages[0][13] =
                    unitImages[0][15] =
                    readImage();
            unitImages[0][14] = readImage();
            unitImages[0][16] = readImage();
            unitImages[0][17] = readImage();
            unitImages[0][18] = readImage();
            unitImages[0][19] = readImage();
            unitImages[0][20] = readImage();
            unitImages[0][21] = readImage();
            unitImages[0][22] = readImage();
            unitImages[0][23] = readImage();
            // Kind 1 uses the same 24-frame layout as kind 0.
            unitImages[1][0] = readImage();
            unitImages[1][1] =
                    unitImages[1][3] =
                    readImage();
            unitImages[1][2] = readImage();
            unitImages[1][4] = readImage();
            unitImages[1][5] =
                    unitImages[1][7] =
                    readImage();
            unitImages[1][6] = readImage();
            unitImages[1][8] = readImage();
            unitImages[1][9] =
                    unitImages[1][11] =
                    readImage();
            unitImages[1][10] = readImage();
            unitImages[1][12] = readImage();
            unitImages[1][13] =
                    unitImages[1][15] =
                    readImage();
            unitImages[1][14] = readImage();
            unitImages[1][16] = readImage();
            unitImages[1][17] = readImage();
            unitImages[1][18] = readImage();
            unitImages[1][19] = readImage();
            unitImages[1][20] = readImage();
            unitImages[1][21] = readImage();
            unitImages[1][22] = readImage();
            unitImages[1][23] = readImage();
            // Kind 2, the hero's kind, uses the same 24-frame layout as kinds 0 and 1.
            unitImages[2][0] = readImage();
            unitImages[2][1] =
                    unitImages[2][3] =
                    readImage();
            unitImages[2][2] = readImage();
            unitImages[2][4] = readImage();
            unitImages[2][5] =
                    unitImages[2][7] =
                    readImage();
            unitImages[2][6] = readImage();
            unitImages[2][8] = readImage();
            unitImages[2][9] =
                    unitImages[2][11] =
                    readImage();
            unitImages[2][10] = readImage();
            unitImages[2][12] = readImage();
            unitImages[2][13] =
                    unitImages[2][15] =
                    readImage();
            unitImages[2][14] = readImage();
            unitImages[2][16] = readImage();
            unitImages[2][17] = readImage();
            unitImages[2][18] = readImage();
            unitImages[2][19] = readImage();
            unitImages[2][20] = readImage();
            unitImages[2][21] = readImage();
            unitImages[2][22] = readImage();
            unitImages[2][23] = readImage();
            // Rows 35 and 36 hold one image for both frames; kind 35 is the level-up sparkle
            // spawned in updateUnits.
            spriteImages[35][0] = spriteImages[35][1] = readImage();
            spriteImages[36][0] = spriteImages[36][1] = readImage();
            // Kinds 3 and 5 get two frames each, which drawUnits alternates with animTick / 2 % 2.
            unitImages[3][0] = readImage();
            unitImages[3][1] = readImage();
            unitImages[5][0] = readImage();
            unitImages[5][1] = readImage();
            // Kind 7's two frames share one image.
            unitImages[7][0] =
                    unitImages[7][1] =
                    readImage();
            // Row 2 frame 1 is drawn at the HUD's left edge. Row 4 has three frames for the burst
            // particles damageUnit spawns with frameCount 3.
            spriteImages[2][0] = readImage();
            spriteImages[2][1] = readImage();
            spriteImages[4][0] = readImage();
            spriteImages[4][1] = readImage();
            spriteImages[4][2] = readImage();
            // Projectile kinds 10-13 share images with 20-23, and kinds 12, 13, 22 and 23 all
            // share a single image.
            spriteImages[10][0] = spriteImages[20][0] = readImage();
            spriteImages[11][0] =
                    spriteImages[21][0] =
                    readImage();
            spriteImages[12][0] =
                    spriteImages[22][0] =
                    spriteImages[13][0] =
                    spriteImages[23][0] = readImage();
            // Row 5 holds the two offscreen markers, which drawOffscreenMarkers picks by side.
            spriteImages[5][0] = readImage();
            spriteImages[5][1] = readImage();
            // Rows 0 and 6 reuse three images across their frames. Row 0's nine frames serve kind
            // 0 smoke, which is spawned with frameCount 9. Frames 0 and 2 of row 6 also serve as
            // shadows for kinds 3 and 4.
            spriteImages[0][8] =
                    spriteImages[0][0] =
                    spriteImages[0][7] =
                    spriteImages[0][1] =
                    spriteImages[6][0] =
                    spriteImages[6][6] =
                    spriteImages[6][1] =
                    spriteImages[6][5] = readImage();
            spriteImages[0][6] =
                    spriteImages[0][2] =
                    spriteImages[6][2] =
                    spriteImages[6][4] = readImage();
            spriteImages[0][4] =
                    spriteImages[0][5] =
                    spriteImages[0][3] =
                    spriteImages[6][3] = readImage();
            // Rows 7 and 30 are symmetric seven-frame strips, where frame k shares an image with
            // frame 6 - k. Frame 3 of each strip also draws kind 6 units, chosen by side.
            spriteImages[7][0] = spriteImages[7][6] = readImage();
            spriteImages[7][1] = spriteImages[7][5] = readImage();
            spriteImages[7][2] = spriteImages[7][4] = readImage();
            spriteImages[7][3] = readImage();
            spriteImages[30][0] = spriteImages[30][6] = readImage();
            spriteImages[30][1] = spriteImages[30][5] = readImage();
            spriteImages[30][2] = spriteImages[30][4] = readImage();
            spriteImages[30][3] = readImage();
            // Row 9 frames 1-4 flicker beside the message portraits in drawHud.
            spriteImages[8][0] = readImage();
            spriteImages[9][0] = readImage();
            spriteImages[9][1] = readImage();
            spriteImages[9][2] = readImage();
            spriteImages[9][3] = readImage();
            spriteImages[9][4] = readImage();
            // Row 32 holds shadows: frames 0 and 1 go under kinds 0-2, and frame 2 goes under kind
            // 5 and under ground items.
            spriteImages[32][0] = readImage();
            spriteImages[32][1] = readImage();
            spriteImages[32][2] = readImage();
            // Item icons for kinds 40-58 use frame 0. Several items share an icon; for example,
            // kinds 45-48, 50 and 53-54 all use one image.
            spriteImages[40][0] =
                    spriteImages[41][0] =
                    spriteImages[42][0] = readImage();
            spriteImages[43][0] = spriteImages[44][0] = readImage();
            spriteImages[45][0] =
                    spriteImages[46][0] =
                    spriteImages[47][0] =
                    spriteImages[53][0] =
                    spriteImages[54][0] =
                    spriteImages[50][0] =
                    spriteImages[48][0] = readImage();
            spriteImages[49][0] = spriteImages[51][0] =
                    spriteImages[52][0] = readImage();
            spriteImages[55][0] = readImage();
            spriteImages[56][0] = readImage();
            spriteImages[57][0] = readImage();
            spriteImages[58][0] = readImage();
            // Last entry; once it is read, the stream and the buffer are released.
            hudBackground = readImage();

            try {
                // Frees the stream and the 1024-byte buffer, after which readImage can no longer
                // be used.
                pakStream.close();
                pakStream = null;
                readBuffer = null;
                System.gc();
            } catch (Exception e) {
            }

        } catch (Exception e) {
            // Clearing this slot makes the return value null, which reports the failure to the
            // caller.
            spriteImages[0][0] = null;
        }
        return spriteImages[0][0];
    }

    private void resetTurn() {
        // Clears the slot selection, any pending level-up and the current message, then seeds
        // trails.
        selectedSlot = 0;
        levelUpChoice = 0;
        messageType = 0;
        messageTimer = 0;
        messageBody = "";
        messageDetail = "";
        messageTitle = "";
        // Seeds all four trail points of every unit, dead or alive, at (posX + 20, posY + 32). It
        // runs after spawnFromMap, so the seeds come from final spawn positions.
        for (int unit = 0; unit < 90; unit++) {
            for (byte slot = 3; slot >= 0; slot--) {
                units[unit].trail[slot][0] =
                        units[unit].posX + 20;
                units[unit].trail[slot][1] =
                        units[unit].posY + 32;
            }
        }
    }

    public static void clearSavedState() {
        // Wipes score, bonusTimer and the saved hero. spawnFromMap restores the hero only when
        // savedMaxHealth is non-zero, so after this call the next level starts with a freshly
        // rolled hero.
        bonusTimer = 0;
        score = 0;
        savedStrength = 0;
        savedMaxSpeed = 0;
        savedMaxMana = 0;
        savedMaxHealth = 0;

        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
            savedInventory[scratchIndex][0] = 0;
            savedInventory[scratchIndex][1] = 0;
        }
    }

    public final void saveHeroState() {
        // Copies the controlled unit's max health, max mana, max speed, strength and all nine
        // inventory pairs into the static fields, for spawnFromMap to restore. Current health and
        // mana are not kept, because the restore refills both to their maxima.
        savedMaxHealth = units[playerIndex].maxHealth;
        savedMaxMana = units[playerIndex].maxMana;
        savedMaxSpeed = units[playerIndex].maxSpeed;
        savedStrength = units[playerIndex].strength;
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
            savedInventory[scratchIndex][0] =
                    units[playerIndex].items[scratchIndex][0];
            savedInventory[scratchIndex][1] =
                    units[playerIndex].items[scratchIndex][1];
        }

    }

    private void loadMap(String path) {
        try {
            // Reads a map made of one width byte, one height byte, then width * height tile codes,
            // row by row. For a 3 x 2 map, the bytes 3, 2, a, b, c, d, e, f give tiles[0][0] = a,
            // tiles[2][0] = c and tiles[0][1] = d. Errors are swallowed, so a short file leaves
            // the remaining tiles at 0.
            byte[] buffer = new byte[4];
            DataInputStream stream;
            (stream = new DataInputStream(getClass()
                    .getResourceAsStream(path))).read(buffer, 0, 1);
            mapWidth = buffer[0];
            stream.read(buffer, 0, 1);
            mapHeight = buffer[0];
            // The width comes first, so the array is indexed [column][row].
            tiles = new byte[mapWidth][mapHeight];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    stream.read(buffer, 0, 1);
                    tiles[col][row] = buffer[0];
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    public final void startLevel() {
        // Prepares the current level. It clears every held and tapped key so input from before the
        // level cannot act, loads the map, frees every effect slot, spawns units and items from
        // the map, and seeds trails. The order matters: spawnFromMap reads the new tiles, and
        // resetTurn uses the spawned positions.
        frameTick = 0;
        selectPressed = false;
        usePressed = false;
        downRightAlt = false;
        downAlt = false;
        downLeftAlt = false;
        rightAlt = false;
        actionPressed = false;
        leftAlt = false;
        upRightAlt = false;
        upAlt = false;
        upLeftAlt = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        useTapped = false;
        downRightAltTapped = false;
        downAltTapped = false;
        downLeftAltTapped = false;
        rightAltTapped = false;
        actionTapped = false;
        leftAltTapped = false;
        upRightAltTapped = false;
        upAltTapped = false;
        upLeftAltTapped = false;
        cycleSlotPressed = false;
        rightTapped = false;
        leftTapped = false;
        downTapped = false;
        upTapped = false;

        // Map files are numbered from 1, so level 0 reads /maps/1.MAP and level 2 reads
        // /maps/3.MAP.
        loadMap("/maps/" + (level + 1) + ".MAP");
        // Health 0 frees each effect slot for allocateEffect, which drops the previous level's
        // particles and ground items.
        for (int i = 0; i < 120; i++) {
            effects[i].health = 0;
        }

        bonusTimer = 0;
        selectedSlot = 0;
        // Must follow loadMap, because it scans the new tiles and resizes nothing itself.
        spawnFromMap();
        resetTurn();
    }

    private void spawnFromMap() {
        // Holds the slot of the unit or effect that the current marker created, so the code after
        // the switch can position it.
        byte lastUnit = 0;
        // Freeing every unit first means the hero takes slot 0, so playerIndex and focusUnit both
        // become 0.
        for (int unit = 0; unit < 90; unit++) {
            units[unit].health = 0;
        }

        playerIndex = focusUnit = spawnUnit((byte) 2, 0);
        // Restores a hero saved at the end of the previous level; health and mana are refilled to
        // the saved maxima.
        if (savedMaxHealth != 0) {
            units[playerIndex].health =
                    units[playerIndex].maxHealth = savedMaxHealth;
            units[playerIndex].mana =
                    units[playerIndex].maxMana = savedMaxMana;
            units[playerIndex].maxSpeed =
                    (byte) savedMaxSpeed;
            units[playerIndex].strength =
                    (byte) savedStrength;
            for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
                units[playerIndex].items[scratchIndex][0] =
                        (byte) savedInventory[scratchIndex][0];
                units[playerIndex].items[scratchIndex][1] =
                        (byte) savedInventory[scratchIndex][1];
            }

        }

        // map codes 70-99 place units and 100-125 place items;
        // the tile under them is taken from the left neighbour
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                switch (tiles[col][row]) {
                // Code 70 moves the hero spawned above instead of spawning a new unit, and sets
                // its mana to 15-24. The position set here is replaced below by the tile centre.
                case 70:
                    lastUnit = focusUnit;
                    units[focusUnit].posX =
                            col << 4;
                    units[focusUnit].posY =
                            row << 4;
                    units[focusUnit].mana =
                            (byte) (15 + nextRandom() % 10);
                    break;
                // Codes 71-88 come in triples per kind and side: plain, doubled strength and
                // health, or mana 20 + 10 * level. Codes 71-73 are kind 2 on side 1, 74-76 kind 2
                // on side 0, then kind 0 (77-82) and kind 1 (83-88) follow the same pattern.
                case 71:
                    lastUnit = spawnUnit((byte) 2, 1);
                    break;
                case 72:
                    lastUnit = spawnUnit((byte) 2, 1);
                    // A shift of one doubles the value: strength 3 becomes 6, and health 15
                    // becomes 30.
                    units[lastUnit].strength <<= 1;
                    units[lastUnit].health <<= 1;
                    break;
                case 73:
                    lastUnit = spawnUnit((byte) 2, 1);
                    // On level 2 this gives mana 40, which lets the unit shoot and cast in
                    // updateUnits.
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                case 74:
                    lastUnit = spawnUnit((byte) 2, 0);
                    break;
                case 75:
                    lastUnit = spawnUnit((byte) 2, 0);
                    units[lastUnit].strength <<= 1;
                    units[lastUnit].health <<= 1;
                    break;
                case 76:
                    lastUnit = spawnUnit((byte) 2, 0);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                case 77:
                    lastUnit = spawnUnit((byte) 0, 1);
                    break;
                case 78:
                    lastUnit = spawnUnit((byte) 0, 1);
                    units[lastUnit].strength <<= 1;
                    units[lastUnit].health <<= 1;
                    break;
                case 79:
                    lastUnit = spawnUnit((byte) 0, 1);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                case 80:
                    lastUnit = spawnUnit((byte) 0, 0);
                    break;
                case 81:
                    lastUnit = spawnUnit((byte) 0, 0);
                    units[lastUnit].strength <<= 1;
                    units[lastUnit].health <<= 1;
                    break;
                case 82:
                    lastUnit = spawnUnit((byte) 0, 0);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                case 83:
                    lastUnit = spawnUnit((byte) 1, 1);
                    break;
                case 84:
                    lastUnit = spawnUnit((byte) 1, 1);
                    units[lastUnit].strength <<= 1;
                    units[lastUnit].health <<= 1;
                    break;
                case 85:
                    lastUnit = spawnUnit((byte) 1, 1);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                case 86:
                    lastUnit = spawnUnit((byte) 1, 0);
                    break;
                case 87:
                    lastUnit = spawnUnit((byte) 1, 0);
                    units[lastUnit].strength <<= 1;
                    units[lastUnit].health <<= 1;
                    break;
                case 88:
                    lastUnit = spawnUnit((byte) 1, 0);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                // Codes 90 and 91 are kind 3 on sides 1 and 0, both with mana set.
                case 90:
                    lastUnit = spawnUnit((byte) 3, 1);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                case 91:
                    lastUnit = spawnUnit((byte) 3, 0);
                    units[lastUnit].mana = 20 + level * 10;
                    break;
                // Codes 92 and 93 are kind 4 on sides 1 and 0, with their trail points set to the
                // unit's current position.
                case 92:
                    lastUnit = spawnUnit((byte) 4, 1);
                    for (byte slot = 3; slot >= 0; slot--) {
                        units[lastUnit].trail[slot][0] =
                                units[lastUnit].posX;
                        units[lastUnit].trail[slot][1] =
                                units[lastUnit].posY;
                    }

                    break;
                case 93:
                    lastUnit = spawnUnit((byte) 4, 0);
                    for (byte slot = 3; slot >= 0; slot--) {
                        units[lastUnit].trail[slot][0] =
                                units[lastUnit].posX;
                        units[lastUnit].trail[slot][1] =
                                units[lastUnit].posY;
                    }

                    break;
                // Codes 94 and 95 are kind 6, 96 is kind 5 on side 1, and 97 and 98 are kind 7 on
                // sides 1 and 0.
                case 94:
                    lastUnit = spawnUnit((byte) 6, 1);
                    break;
                case 95:
                    lastUnit = spawnUnit((byte) 6, 0);
                    break;
                case 96:
                    lastUnit = spawnUnit((byte) 5, 1);
                    break;
                case 97:
                    lastUnit = spawnUnit((byte) 7, 1);
                    break;
                case 98:
                    lastUnit = spawnUnit((byte) 7, 0);
                    break;
                // Codes 100-118 become ground items of kind 40-58 (the code minus 60). The
                // position passed here is in tiles and is replaced by pixels below. lastUnit now
                // holds an effect index, with a starting count of 5-9.
                case 100:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 40, (byte) 0);
                    break;
                case 101:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 41, (byte) 0);
                    break;
                case 102:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 42, (byte) 0);
                    break;
                case 103:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 43, (byte) 0);
                    break;
                case 104:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 44, (byte) 0);
                    break;
                case 105:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 45, (byte) 0);
                    break;
                case 106:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 46, (byte) 0);
                    break;
                case 107:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 47, (byte) 0);
                    break;
                case 108:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 48, (byte) 0);
                    break;
                case 109:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 49, (byte) 0);
                    break;
                case 110:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 50, (byte) 0);
                    break;
                case 111:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 51, (byte) 0);
                    break;
                case 112:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 52, (byte) 0);
                    break;
                case 113:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 53, (byte) 0);
                    break;
                case 114:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 54, (byte) 0);
                    break;
                case 115:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 55, (byte) 0);
                    break;
                case 116:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 56, (byte) 0);
                    break;
                case 117:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 57, (byte) 0);
                    break;
                case 118:
                    lastUnit = (byte) allocateEffect(col, row, 0, (byte) 58, (byte) 0);
                    break;
                default:
                    break;
                }
                // A unit marker centres its unit in the tile: column 5, row 3 gives (88, 56).
                if (tiles[col][row] >= 70
                        && tiles[col][row] <= 99) {
                    units[lastUnit].posX =
                            (col << 4) + 8;
                    units[lastUnit].posY =
                            (row << 4) + 8;
                    // The marker becomes the tile to its left, except that a left neighbour of 41
                    // yields 42. Because column col - 1 is read, markers must not sit in column 0.
                    if (tiles[col - 1][row] == 41) {
                        tiles[col][row] = 42;
                    } else {
                        tiles[col][row] = tiles[col - 1][row];
                    }
                }
                // Items use lastUnit as an effect index. Codes above 103 add 5 to the count and
                // codes 112 and 113 add 5 more, so code 112 gives 15-19 charges.
                if (tiles[col][row] >= 100 && tiles[col][row] <= 125) {
                    if (tiles[col][row] > 103) {
                        effects[lastUnit].health += 5;
                    }
                    if (tiles[col][row] == 112
                            || tiles[col][row] == 113) {
                        effects[lastUnit].health += 5;
                    }
                    effects[lastUnit].posX =
                            (col << 4) + 8;
                    effects[lastUnit].posY =
                            (row << 4) + 8;
                    // Same left-neighbour replacement as for units, without the special case for
                    // 41.
                    tiles[col][row] = tiles[col - 1][row];
                }
            }
        }
    }

    private byte spawnUnit(byte kind, int owner) {
        // Takes the first unit slot with health 0 and fills it with default size and motion, the
        // kind's stats for the current level, a random facing and an empty inventory. It returns
        // the slot, or 90 with nothing changed when all 90 slots are in use, so callers test the
        // result against 90 before indexing. The unit starts at pixel (160, 160), and callers move
        // it.
        StateHolder state = new StateHolder();
        byte slot;
        // Negative health also counts as occupied, which is why damageUnit sets a killed unit's
        // health to exactly 0.
        for (slot = 0;
                slot < 90 && units[slot].health != 0;
                slot++) {
        }

        if (slot == 90) {
            return slot;
        }
        units[slot].posX = 10;
        units[slot].posY = 10;
        // Shifting 10 by 4 gives pixel 160, the corner of tile 10.
        units[slot].posX <<= 4;
        units[slot].posY <<= 4;
        // Default box of 24 x 16, used by kinds 0 and 1; the other kinds narrow it to 10 x 10
        // below.
        units[slot].width = 24;
        units[slot].depth = 16;
        units[slot].height = 0;
        state.width = units[slot].width;
        state.height = units[slot].depth;
        state.centerX = units[slot].posX;
        state.centerY = units[slot].posY;
        units[slot].velocityX = 0;
        units[slot].velocityY = 0;
        units[slot].moving = 0;
        units[slot].animTick = 0;
        units[slot].kind = kind;
        units[slot].side = (byte) owner;
        units[slot].directionStep = 1;
        units[slot].experience = 0;
        if (kind == 0) {
            // Kind 0 on level 2 gets health 15 plus 0-14, strength 3 plus 0-2, and aggression 3
            // before the side bonus.
            units[slot].frameCount = 4;
            units[slot].frameStep = 3;
            units[slot].health =
            units[slot].maxHealth =
            (byte) (5 + level * 5 + nextRandom() % (5 + level * 5));
            units[slot].maxMana = 10;
            units[slot].mana = 0;
            units[slot].friction = 1;
            units[slot].acceleration = 3;
            units[slot].maxSpeed = 5;
            units[slot].strength =
            (byte) (1 + level + nextRandom() % (1 + level));
            units[slot].directionStep = 2;
            units[slot].aggression = (byte) (level + 1);
        } else if (kind == 1) {
            // Kind 1 on level 0 gets health 10-14, strength 2, friction 2 and a top speed of 6.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].health =
            units[slot].maxHealth =
            (byte) (10 + level * 10 + nextRandom() % (5 + level * 5));
            units[slot].maxMana = 10;
            units[slot].mana = 0;
            units[slot].friction = 2;
            units[slot].acceleration = 3;
            units[slot].maxSpeed = 6;
            units[slot].strength =
            (byte) (2 + level + nextRandom() % (1 + level));
            units[slot].directionStep = 2;
            units[slot].aggression = (byte) (level + 1);
        } else if (kind == 2) {
            // Kind 2 gets health 10 + 10 * level plus 0-9, a fixed strength of 3, a 10 x 10 box
            // and a random aggression of 4-11.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].health =
            units[slot].maxHealth =
            (byte) (10 + level * 10 + nextRandom() % 10);
            units[slot].maxMana = 20;
            units[slot].mana = 0;
            units[slot].friction = 2;
            units[slot].acceleration = 4;
            units[slot].maxSpeed = 5;
            units[slot].strength = 3;
            units[slot].directionStep = 2;
            units[slot].width = 10;
            units[slot].depth = 10;
            units[slot].aggression =
            (byte) (4 + nextRandom() % 8);
        } else if (kind == 3) {
            // Kind 3 starts with health and mana at 20 of 20; its experience is 0 to level.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].maxHealth = 20;
            units[slot].health = 20;
            units[slot].maxMana = 20;
            units[slot].mana = 20;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 4;
            units[slot].strength =
            (byte) (1 + level + nextRandom() % (1 + level));
            units[slot].aggression =
            (byte) (4 + level + nextRandom() % 3);
            units[slot].directionStep = 2;
            units[slot].width = 10;
            units[slot].depth = 10;
            units[slot].experience =
            (byte) (nextRandom() % (1 + level));
        } else if (kind == 4) {
            // Kind 4 starts at health 20 against a maxHealth of 10, with strength 1 + level.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].maxHealth = 10;
            units[slot].health = 20;
            units[slot].maxMana = 20;
            units[slot].mana = 0;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 6;
            units[slot].strength = (byte) (1 + level);
            units[slot].aggression = (byte) (5 + level + nextRandom() % 3);
            units[slot].directionStep = 2;
            units[slot].width = 10;
            units[slot].depth = 10;
            units[slot].experience = (byte) (nextRandom() % (1 + level));
        } else if (kind == 5) {
            // Kind 5 starts at health 10 of 100 and ends with strength 5.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].maxHealth = 100;
            units[slot].health = 10;
            units[slot].maxMana = 100;
            units[slot].mana = 0;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 4;
            units[slot].strength = 1;
            units[slot].aggression = (byte) (2 + level + nextRandom() % 3);
            units[slot].strength = 5;
            units[slot].directionStep = 2;
            units[slot].width = 10;
            units[slot].depth = 10;
            units[slot].experience = (byte) (nextRandom() % (1 + level));
        } else if (kind == 6) {
            // Kind 6 health is 5 + 2 * level, and its strength ends at 5 whatever the roll above.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].maxHealth = 100;
            units[slot].health = 5 + (level << 1);
            units[slot].maxMana = 100;
            units[slot].mana = 0;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 4;
            units[slot].strength = (byte) (3 + level + nextRandom() % (1 + level));
            units[slot].aggression = (byte) (2 + level + nextRandom() % 3);
            units[slot].strength = 5;
            units[slot].directionStep = 2;
            units[slot].width = 10;
            units[slot].depth = 10;
            units[slot].experience = (byte) (nextRandom() % (1 + level));
        } else if (kind == 7) {
            // Kind 7 health is 10 + 2 * level, and its strength ends at 1.
            units[slot].frameCount = 4;
            units[slot].frameStep = 2;
            units[slot].maxHealth = 100;
            units[slot].health = 10 + (level << 1);
            units[slot].maxMana = 100;
            units[slot].mana = 0;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 4;
            units[slot].strength = (byte) (1 + level);
            units[slot].aggression = (byte) (2 + level + nextRandom() % 3);
            units[slot].strength = 1;
            units[slot].directionStep = 2;
            units[slot].width = 10;
            units[slot].depth = 10;
            units[slot].experience = (byte) (nextRandom() % (1 + level));
        }

        // Side-0 units get 5 more aggression, so their chase and attack rolls in updateUnits
        // succeed more often.
        if (owner == 0) {
            units[slot].aggression += 5;
        }
        // No spell is running at spawn, so spell checks that also test spellTimer > 0 stay false.
        units[slot].activeSpell = 0;
        units[slot].spellTimer = 0;
        // Random facing 0-14 on the 16-step scale; handleInput and the AI later set even values.
        units[slot].direction = (byte) (nextRandom() % 15);
        units[slot].gravity = 0;
        // Added to the lifetime of this unit's shots in fireProjectile, giving 16 ticks before
        // experience.
        units[slot].projectileBonus = 8;
        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
            units[slot].items[scratchIndex][0] = 0;
            units[slot].items[scratchIndex][1] = 0;
        }

        // Difficulty scales every unit's strength, the player's side included: difficulty 2
        // doubles it and 3 triples it, so a base of 5 becomes 10 or 15.
        if (GameCanvas.difficulty == 2) {
            units[slot].strength <<= 1;
        } else if (GameCanvas.difficulty == 3) {
            units[slot].strength *= 3;
        }
        // Left at 0 for callers that use scratchIndex in a loop after spawning.
        scratchIndex = 0;
        return slot;
    }

    final void updateCamera(int smooth) {
        // Centres the focus unit on the canvas. With smooth 0 the camera moves halfway each call,
        // so from 0 toward 100 it takes 50, 75, 87 and so on; any other value snaps straight to
        // the target.
        if (smooth == 0) {
            cameraX =
                    (cameraX + units[focusUnit].posX
                            - game.centerX) / 2;
            cameraY =
                    (cameraY + units[focusUnit].posY
                            - game.centerY) / 2;
        } else {
            cameraX =
                    units[focusUnit].posX
                            - game.centerX;
            cameraY =
                    units[focusUnit].posY
                            - game.centerY;
        }
        // Clamps to the map: with 120 tiles (1920 pixels) and a 176-pixel view, cameraX stays
        // within 0-1744.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > (mapWidth << 4) - viewWidth) {
            cameraX = (mapWidth << 4) - viewWidth;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > (mapHeight << 4) - viewHeight) {
            cameraY = (mapHeight << 4) - viewHeight;
        }
    }

    final void drawTiles(Graphics graphics, int layer) {
        // Draws the tiles under the view in two layers. Layer 0 is the ground: codes 40-46 draw
        // tile 1 as floor, codes 52-55 and 59 are skipped, and every other code draws its own
        // image. Any other layer draws only codes 40-46, 52-55 and 59, and makes visible tile-24
        // cells emit particles.
        int startCol = cameraX >> 4;
        int startRow = cameraY >> 4;
        // Columns run to one more than fits, plus one more when the width is not a multiple of 16.
        // With cameraX 37 and viewWidth 176, columns 2-13 are drawn starting at x = -5.
        int endCol = startCol + (viewWidth >> 4) + 1;
        // Rows stop at startRow + viewHeight / 16, plus one when the height is not a multiple of
        // 16.
        int endRow =
                (startRow + (viewHeight >> 4) + 1) - 1;
        if (viewWidth % 16 != 0) {
            endCol++;
        }
        if (viewHeight % 16 != 0) {
            endRow++;
        }
        // Pixel offset of the camera inside its first tile, subtracted from every tile's screen
        // position.
        int offsetX = cameraX - (startCol << 4);
        int offsetY = cameraY - (startRow << 4);
        // Clamping to the map size keeps the loops from indexing past tiles near the right or
        // bottom edge.
        if (endCol > mapWidth) {
            endCol = mapWidth;
        }
        if (endRow > mapHeight) {
            endRow = mapHeight;
        }
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                byte tile = tiles[col][row];
                if (layer == 0) {
                    // Codes 40-46 get floor under them here and their own image in the other
                    // layer.
                    if (tile >= 40
                            && tile <= 46) {
                        // Anchor 20 is TOP | LEFT, so tiles are placed by their top-left corner.
                        drawSprite(graphics, tileImages[1], ((col - startCol) << 4) - offsetX, ((row - startRow) << 4) - offsetY, 20);
                    } else if ((tile < 52 || tile > 55) && tile != 59) {
                        drawSprite(graphics, tileImages[tile],
                                ((col - startCol) << 4) - offsetX,
                                ((row - startRow) << 4) - offsetY, 20);
                    }
                } else if (tile >= 40 && tile <= 46
                        || tile >= 52
                        && tile <= 55
                        || tile == 59) {
                    // Layered codes are drawn in the second pass, after whatever the caller draws
                    // between the passes.
                    drawSprite(graphics, tileImages[tile],
                            ((col - startCol) << 4) - offsetX,
                            ((row - startRow) << 4) - offsetY, 20);
                } else if (tile == 24
                        && Math.abs(frameTick + row * 10 + col * 10) % 50 > 15) {
                    // Tile 24 is active on 34 of every 50 ticks, phased by position. At column 3,
                    // row 2 the phase term is 50, so it emits on ticks 16-49 of each cycle. Each
                    // active call adds two rising particles, kinds 6 and 7.
                    spawnEffect(6, (col << 4) + 4 + nextRandom() % 8,
                            (row << 4) + nextRandom() % 8, 0, -1, -1, 12,
                            1, 2, 6, 2);
                    spawnEffect(7,
                            (col << 4) + 6 + nextRandom() % 4,
                            (row << 4) + 6 + nextRandom() % 4, 0, -1, -1,
                            4, 1, 2, 4, 1);
                }
            }

        }

    }

    private int selectNearbyUnit() {
        // Passes control to another living side-0 unit of kind 0-2 that lies within centerX
        // horizontally and centerY vertically of the current one, measured from posX - width / 2.
        // Slots after playerIndex are searched first, then from 0, so repeated presses cycle
        // through allies in index order.
        for (byte unit = (byte) (playerIndex + 1); unit < 90; unit++) {
            if (units[unit].health > 0
                    && units[unit].side == 0
                    && units[unit].kind <= 2
                    && Math.abs(units[playerIndex].posX - (units[unit].posX - units[unit].width / 2)) < game.centerX
                    && Math.abs(units[playerIndex].posY - (units[unit].posY - units[unit].depth / 2)) < game.centerY) {
                focusUnit = unit;
                playerIndex = unit;
                game.sounds.playSound(11);
                return 1;
            }
        }
        // The wrap-around search can return to the current unit itself if it is still alive.
        for (byte unit = 0; unit < 90; unit++) {
            if (units[unit].health > 0
                    && units[unit].side == 0
                    && units[unit].kind <= 2
                    && Math.abs(units[playerIndex].posX - (units[unit].posX - units[unit].width / 2)) < game.centerX
                    && Math.abs(units[playerIndex].posY - (units[unit].posY - units[unit].depth / 2)) < game.centerY) {
                focusUnit = unit;
                playerIndex = unit;
                game.sounds.playSound(11);
                return 1;
            }
        }

        // 0 means no unit qualified and control did not change, which damageUnit uses to end the
        // game.
        return 0;
    }

    private static void drawSprite(Graphics graphics, Image image, int posX, int posY, int anchor) {
        // Anchors are MIDP Graphics sums: 20 is TOP | LEFT, 3 is HCENTER | VCENTER, 17 is HCENTER
        // | TOP and 33 is HCENTER | BOTTOM.
        graphics.drawImage(image, posX, posY, anchor);
    }

    protected final void handleInput() {
        // Turns the key flags into actions for the controlled unit: slot cycling, unit switching,
        // level-up choices, jumping or dropping, movement and item use. moving stays 0 unless a
        // direction key sets it, so releasing the keys stops acceleration, and friction then slows
        // the unit.
        units[playerIndex].moving = 0;
        // Slot 8 plus one wraps to 0.
        if (cycleSlotPressed && ++selectedSlot >= 9) {
            selectedSlot = 0;
        }
        // A switch is blocked while a level-up choice is pending, and the flag is cleared so one
        // press switches once.
        if (selectPressed) {
            if (levelUpChoice == 0) {
                selectNearbyUnit();
            }
            selectPressed = false;
        }
        // Action acts on every frame it is held: it raises a stat during a level-up, jumps when
        // the slot is empty, or drops the selected item.
        if (actionPressed || actionTapped) {
            if (levelUpChoice > 0) {
                // Each raise has a cap. Max health or mana rises only from 110 or less (110
                // becomes 120, 115 is refused), strength from 18 or less (up to 20), and max speed
                // from 9 or less (up to 10). A refusal returns before the tapped flags are cleared
                // and leaves the choice open.
                if (levelUpChoice == 1) {
                    if (units[playerIndex].maxHealth > 110) {
                        return;
                    }
                    units[playerIndex].maxHealth += 10;
                }
                if (levelUpChoice == 2) {
                    if (units[playerIndex].maxMana > 110) {
                        return;
                    }
                    units[playerIndex].maxMana += 10;
                }
                if (levelUpChoice == 3) {
                    if (units[playerIndex].strength > 18) {
                        return;
                    }
                    units[playerIndex].strength += 2;
                }
                if (levelUpChoice == 4) {
                    if (units[playerIndex].maxSpeed > 9) {
                        return;
                    }
                    units[playerIndex].maxSpeed++;
                }
                // Closes the choice, and clearing actionPressed keeps the same press from also
                // jumping or dropping on a later frame.
                levelUpChoice = 0;
                game.sounds.playSound(8);
                actionPressed = false;
            } else if (units[playerIndex].items[selectedSlot][0] == 0) {
                // Jumps only from the ground. maxSpeed 5 gives velocityZ 2 + 2 = 4, which
                // applyPhysics turns into a seven-tick arc peaking at height 6. The animation then
                // steps one frame and wraps: with 4 frames of step 2 the cycle is 8, and a tick of
                // 7 or more drops by 8.
                if (units[playerIndex].height == 0) {
                    game.sounds.playSound(15);
                    units[playerIndex].velocityZ =
                            (byte) (2 + units[playerIndex].maxSpeed / 2);
                    units[playerIndex].animTick += units[playerIndex].frameStep;
                    if (units[playerIndex].animTick >=
                            (units[playerIndex].frameCount * units[playerIndex].frameStep) - 1) {
                        units[playerIndex].animTick -= (units[playerIndex].frameCount * units[playerIndex].frameStep);
                    }
                }
            } else {
                // drop the selected item on the ground
                byte spawned;
                // Drops only onto a tile below code 40 under the unit's feet at (posX + 4, posY +
                // 16), and only when an effect slot is free. allocateEffect's 120 still fits a
                // byte, so the test works after the cast. The dropped item keeps its count as the
                // effect's health.
                if (tiles[(units[playerIndex].posX + 4) >> 4][(units[playerIndex].posY + 16) >> 4] < 40
                        && (spawned = (byte) allocateEffect(units[playerIndex].posX, units[playerIndex].posY + 16, 0,
                            units[playerIndex].items[selectedSlot][0],
                                (byte) 0)) < 120) {
                    effects[spawned].health =
                            units[playerIndex].items[selectedSlot][1];
                    units[playerIndex].items[selectedSlot][0] = 0;
                    game.sounds.playSound(12);
                }
            }
        }
        // While a level-up is pending, up moves the choice up on every 4th tick, wrapping from 1
        // to 4, and the unit still turns and moves.
        if (upPressed || upAlt || upTapped || upAltTapped) {
            if (levelUpChoice > 0 && frameTick % 4 == 0) {
                if (--levelUpChoice == 0) {
                    levelUpChoice = 4;
                }
                game.sounds.playSound(11);
            }
            // Facings use 16 steps: 0 is up (-y), 4 right, 8 down and 12 left. A key tested later
            // overrides an earlier one when several are held.
            units[playerIndex].direction = 0;
            units[playerIndex].moving = 1;
        }
        if (rightPressed || rightAlt || rightTapped || rightAltTapped) {
            units[playerIndex].direction = 4;
            units[playerIndex].moving = 1;
        }
        // Down moves the choice the other way on every 4th tick, wrapping from 4 to 1.
        if (downPressed || downAlt || downTapped || downAltTapped) {
            if (levelUpChoice > 0) {
                if (frameTick % 4 == 0 && ++levelUpChoice == 5) {
                    levelUpChoice = 1;
                }
                game.sounds.playSound(11);
            }
            units[playerIndex].direction = 8;
            units[playerIndex].moving = 1;
        }
        if (leftPressed || leftAlt || leftTapped || leftAltTapped) {
            units[playerIndex].direction = 12;
            units[playerIndex].moving = 1;
        }
        // Only kinds 2 and 3 get the diagonals 2, 6, 10 and 14. A diagonal key or a pair of
        // straight keys overrides the straight facing set above, and the action key paired with a
        // side key counts as a down diagonal.
        if (units[playerIndex].kind == 2
                || units[playerIndex].kind == 3) {
            if (upRightAlt || upAlt && rightAlt
                    || upPressed && rightPressed || upRightAltTapped
                    || upAltTapped && rightAltTapped || upTapped
                    && rightTapped) {
                units[playerIndex].direction = 2;
                units[playerIndex].moving = 1;
            }
            if (downRightAlt
                    || (downAlt || actionPressed) && rightAlt
                    || downPressed && rightPressed || downRightAltTapped
                    || (downAltTapped || actionTapped) && rightAltTapped
                    || downTapped && rightTapped) {
                units[playerIndex].direction = 6;
                units[playerIndex].moving = 1;
            }
            if (downLeftAlt
                    || (downAlt || actionPressed) && leftAlt
                    || downPressed && leftPressed || downLeftAltTapped
                    || (downAltTapped || actionTapped) && leftAltTapped
                    || downTapped && leftTapped) {
                units[playerIndex].direction = 10;
                units[playerIndex].moving = 1;
            }
            if (upLeftAlt || upAlt && leftAlt || upPressed
                    && leftPressed || upLeftAltTapped || upAltTapped
                    && leftAltTapped || upTapped && leftTapped) {
                units[playerIndex].direction = 14;
                units[playerIndex].moving = 1;
            }
        }
        // Releasing use ends the melee pose. With an empty slot or item 58 held, use means a melee
        // attack; any other item is used only once the attack timer has run out.
        if (!usePressed && !useTapped) {
            units[playerIndex].attacking = 0;
        } else if (units[playerIndex].items[selectedSlot][0] != 0
                && units[playerIndex].items[selectedSlot][0] != 58) {
            // Starting the timer also schedules the shot in updateUnits, which fires items 51 and
            // 52 when the timer first counts down: 8 to 7 for kind 2, 1 to 0 for kind 1, 20 to 19
            // for kind 0. Kind 3 gets no timer here.
            if (units[playerIndex].attackTimer == 0) {
                if (units[playerIndex].kind == 2) {
                    units[playerIndex].attackTimer = 8;
                } else if (units[playerIndex].kind == 1) {
                    units[playerIndex].attackTimer = 1;
                } else if (units[playerIndex].kind == 0) {
                    units[playerIndex].attackTimer = 20;
                }
                // Item 40 restores 25 health, capped at the maximum, and spends one charge; the
                // slot empties when the count reaches 0.
                if (units[playerIndex].items[selectedSlot][0] == 40) {
                    units[playerIndex].health += 25;
                    units[playerIndex].items[selectedSlot][1]--;
                    game.sounds.playSound(8);
                    if (units[playerIndex].items[selectedSlot][1] == 0) {
                        units[playerIndex].items[selectedSlot][0] = 0;
                    }
                    if (units[playerIndex].health > units[playerIndex].maxHealth) {
                        units[playerIndex].health = units[playerIndex].maxHealth;
                    }
                    // Consumables trim the timer just set by one tick. For kind 1 that leaves 0,
                    // so updateUnits neither counts it down nor checks the shot trigger.
                    units[playerIndex].attackTimer--;
                } else if (units[playerIndex].items[selectedSlot][0] == 41) {
                    // Item 41 works like item 40 but restores mana.
                    units[playerIndex].mana += 25;
                    units[playerIndex].items[selectedSlot][1]--;
                    game.sounds.playSound(8);
                    if (units[playerIndex].items[selectedSlot][1] == 0) {
                        units[playerIndex].items[selectedSlot][0] = 0;
                    }
                    if (units[playerIndex].mana > units[playerIndex].maxMana) {
                        units[playerIndex].mana = units[playerIndex].maxMana;
                    }
                    units[playerIndex].attackTimer--;
                } else if (units[playerIndex].items[selectedSlot][0] == 54) {
                    // Item 54 is used up whole and opens the level-up choice at max health.
                    units[playerIndex].items[selectedSlot][0] = 0;
                    levelUpChoice = 1;
                    units[playerIndex].attackTimer--;
                } else if (units[playerIndex].items[selectedSlot][0] == 48) {
                    // Item 48 costs 4 mana and runs for 200 ticks; while it runs, the holder's
                    // contact damage doubles in updateUnits.
                    if (units[playerIndex].mana >= 4) {
                        units[playerIndex].activeSpell = 48;
                        units[playerIndex].spellTimer = 200;
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        game.sounds.playSound(5);
                        units[playerIndex].mana -= 4;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 49) {
                    // Item 49 costs 8 mana for 200 ticks; contact damage the holder deals also
                    // heals it by the same amount.
                    if (units[playerIndex].mana >= 8) {
                        units[playerIndex].activeSpell = 49;
                        units[playerIndex].spellTimer = 200;
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        units[playerIndex].mana -= 8;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 53) {
                    // Item 53 costs 20 mana for 150 ticks. While the controlled unit holds it,
                    // updateUnits skips every other unit and their contact hits stop.
                    if (units[playerIndex].mana >= 20) {
                        units[playerIndex].activeSpell = 53;
                        units[playerIndex].spellTimer = 150;
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        units[playerIndex].mana -= 20;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 50) {
                    // Item 50 needs more than 15 mana and costs 15; for 200 ticks the holder's
                    // contact hits move mana from the target to itself.
                    if (units[playerIndex].mana > 15) {
                        units[playerIndex].activeSpell = 50;
                        units[playerIndex].spellTimer = 200;
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        units[playerIndex].mana -= 15;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 42) {
                    // Item 42 costs no mana; for 200 ticks damageUnit reduces all damage to its
                    // holder to 0.
                    units[playerIndex].activeSpell = 42;
                    units[playerIndex].spellTimer = 200;
                    units[playerIndex].items[selectedSlot][1]--;
                    game.sounds.playSound(8);
                    if (units[playerIndex].items[selectedSlot][1] == 0) {
                        units[playerIndex].items[selectedSlot][0] = 0;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 56) {
                    // Item 56 needs more than 5 mana and costs 5; for 200 ticks
                    // drawOffscreenMarkers shows units outside the view.
                    if (units[playerIndex].mana > 5) {
                        units[playerIndex].activeSpell = 56;
                        units[playerIndex].spellTimer = 200;
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        units[playerIndex].mana -= 5;
                        game.sounds.playSound(16);
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 45) {
                    // Items 45, 46 and 47 summon a side-0 unit of kind 6, 4 or 5 just above the
                    // user. The charge and mana are spent even when spawnUnit finds no free slot.
                    if (units[playerIndex].mana > 5) {
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        byte spawned;
                        if ((spawned = spawnUnit(
                                (byte) 6, 0)) < 90) {
                            units[spawned].posX =
                                    units[playerIndex].posX;
                            units[spawned].posY =
                                    units[playerIndex].posY - 2;
                        }
                        units[playerIndex].mana -= 5;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 46) {
                    if (units[playerIndex].mana > 10) {
                        units[playerIndex].items[selectedSlot][1]--;
                        if (units[playerIndex].items[selectedSlot][1] == 0) {
                            units[playerIndex].items[selectedSlot][0] = 0;
                        }
                        byte spawned;
                        if ((spawned = spawnUnit(
                                (byte) 4, 0)) < 90) {
                            units[spawned].posX =
                                    units[playerIndex].posX;
                            units[spawned].posY =
                                    units[playerIndex].posY - 2;
                            // Kind 4 draws its trail from these points, so they start at the
                            // summon point offset by (16, 32).
                            for (scratchIndex = 3;
                                    scratchIndex >= 0; scratchIndex--) {
                                units[spawned].trail[scratchIndex][0] =
                                        units[spawned].posX + 16;
                                units[spawned].trail[scratchIndex][1] =
                                        units[spawned].posY + 32;
                            }

                        }
                        units[playerIndex].mana -= 10;
                    }
                } else if (units[playerIndex].items[selectedSlot][0] == 47 && units[playerIndex].mana > 8) {
                    // Item 47's mana test is part of the branch condition, so with 8 mana or less
                    // the use does nothing.
                    units[playerIndex].items[selectedSlot][1]--;
                    if (units[playerIndex].items[selectedSlot][1] == 0) {
                        units[playerIndex].items[selectedSlot][0] = 0;
                    }
                    byte spawned;
                    if ((spawned = spawnUnit(
                            (byte) 5, 0)) < 90) {
                        units[spawned].posX =
                                units[playerIndex].posX;
                        units[spawned].posY =
                                units[playerIndex].posY - 2;
                    }
                    units[playerIndex].mana -= 8;
                }
            }
        } else {
            // Melee pose: updateUnits then steps the attack animation and lets this unit hit what
            // it touches.
            units[playerIndex].attacking = 1;
        }
        // Tapped flags last one frame, so a short tap acts exactly once; held flags are left as
        // they are.
        useTapped = false;
        downRightAltTapped = false;
        downAltTapped = false;
        downLeftAltTapped = false;
        rightAltTapped = false;
        actionTapped = false;
        leftAltTapped = false;
        upRightAltTapped = false;
        upAltTapped = false;
        upLeftAltTapped = false;
        cycleSlotPressed = false;
        rightTapped = false;
        leftTapped = false;
        downTapped = false;
        upTapped = false;
    }

    private void applyPhysics(GameParams unit, byte moveX, byte moveY) {
        // Advances one body by a tick. When moving, it steps the animation, accelerates along its
        // facing on the axes that moveX and moveY allow, and clamps speed to plus or minus
        // maxSpeed. It then applies friction, gravity, the bounce and the position update, and
        // keeps the body inside the map. updateUnits calls it with axes switched off to test which
        // directions are free.
        if (unit.moving != 0) {
            unit.animTick++;
            if (unit.animTick >= unit.frameCount * unit.frameStep) {
                unit.animTick = 0;
            }
            // Facing divided by directionStep gives one of 8 compass steps: 0 is -y, 2 is +x, 4 is
            // +y and 6 is -x, with odd values diagonal. Units use step 2 on the 16-step scale, and
            // effects use step 1 on 0-7.
            switch (unit.direction / unit.directionStep) {
            case 0:
                if (moveY == 1) {
                    unit.velocityY -= unit.acceleration * unit.moving;
                }
                break;
            case 1:
                if (moveX == 1) {
                    unit.velocityX +=
                            unit.acceleration * unit.moving;
                }
                if (moveY == 1) {
                    unit.velocityY -= unit.acceleration * unit.moving;
                }
                break;
            case 2:
                if (moveX == 1) {
                    unit.velocityX +=
                            unit.acceleration * unit.moving;
                }
                break;
            case 3:
                if (moveX == 1) {
                    unit.velocityX +=
                            unit.acceleration * unit.moving;
                }
                if (moveY == 1) {
                    unit.velocityY += unit.acceleration * unit.moving;
                }
                break;
            case 4:
                if (moveY == 1) {
                    unit.velocityY +=
                            unit.acceleration * unit.moving;
                }
                break;
            case 5:
                if (moveX == 1) {
                    unit.velocityX -=
                            unit.acceleration * unit.moving;
                }
                if (moveY == 1) {
                    unit.velocityY +=
                            unit.acceleration * unit.moving;
                }
                break;
            case 6:
                if (moveX == 1) {
                    unit.velocityX -=
                            unit.acceleration * unit.moving;
                }
                break;
            case 7:
                if (moveX == 1) {
                    unit.velocityX -=
                            unit.acceleration * unit.moving;
                }
                if (moveY == 1) {
                    unit.velocityY -= unit.acceleration * unit.moving;
                }
                break;
            default:
                break;
            }
            // With acceleration 4 and maxSpeed 5, velocity goes 0, 4, then 8, which is clamped to
            // 5.
            byte maxSpeed = unit.maxSpeed;
            if (unit.velocityX > maxSpeed) {
                unit.velocityX = maxSpeed;
            }
            if (unit.velocityY > maxSpeed) {
                unit.velocityY = maxSpeed;
            }
            if (unit.velocityX < -maxSpeed) {
                unit.velocityX = (byte) (-maxSpeed);
            }
            if (unit.velocityY < -maxSpeed) {
                unit.velocityY = (byte) (-maxSpeed);
            }
        }
        // Friction runs on even ticks only and never crosses zero: velocity 5 with friction 2 goes
        // 3, 1, then -1, which is reset to 0.
        if (frameTick % 2 == 0) {
            if (unit.velocityX > 0
                    && (unit.velocityX -= unit.friction) < 0) {
                unit.velocityX = 0;
            }
            if (unit.velocityX < 0
                    && (unit.velocityX += unit.friction) > 0) {
                unit.velocityX = 0;
            }
            if (unit.velocityY > 0
                    && (unit.velocityY -= unit.friction) < 0) {
                unit.velocityY = 0;
            }
            if (unit.velocityY < 0
                    && (unit.velocityY += unit.friction) > 0) {
                unit.velocityY = 0;
            }
        }
        // Gravity pulls velocityY every tick, so particles with positive gravity drift down the
        // screen and negative gravity makes them rise; units have 0.
        unit.velocityY += unit.gravity;
        // velocityZ drops by one per tick. From 4 the height runs 3, 5, 6, 6, 5, 3, 0. On the
        // ground each tick drives both to -1, and the check below resets them to 0.
        unit.velocityZ--;
        unit.posX += unit.velocityX;
        unit.posY += unit.velocityY;
        unit.height += unit.velocityZ;
        // Bodies of kind 0 or 1 stop one tile further from the right and bottom edges than others.
        // On a 120-tile map, x is held within 1-1888 for them and 1-1904 for the rest, and y is
        // held at 16 or more for both.
        if (unit.kind < 2) {
            if (unit.posX > mapWidth - 2 << 4) {
                unit.posX = mapWidth - 2 << 4;
                unit.velocityX = 0;
            } else if (unit.posX <= 1) {
                unit.posX = 1;
                unit.velocityX = 0;
            }
            if (unit.posY > mapHeight - 2 << 4) {
                unit.posY = mapHeight - 2 << 4;
                unit.velocityY = 0;
            } else if (unit.posY <= 16) {
                unit.posY = 16;
                unit.velocityY = 0;
            }
        } else {
            if (unit.posX > mapWidth - 1 << 4) {
                unit.posX = mapWidth - 1 << 4;
                unit.velocityX = 0;
            } else if (unit.posX <= 1) {
                unit.posX = 1;
                unit.velocityX = 0;
            }
            if (unit.posY > mapHeight - 1 << 4) {
                unit.posY = mapHeight - 1 << 4;
                unit.velocityY = 0;
            } else if (unit.posY <= 16) {
                unit.posY = 16;
                unit.velocityY = 0;
            }
        }
        // Landing resets the bounce, which lets handleInput see height 0 and allow the next jump.
        if (unit.height < 0) {
            unit.velocityZ = 0;
            unit.height = 0;
        }
    }

    private int fireProjectile(byte shooter, int power) {
        // Launches a shot of kind 10 + power if the shooter has more than 5 mana; success costs 5
        // mana. It returns 1 on success, and 0 when mana is short or no effect slot is free.
        if (units[shooter].mana > 5) {
            int spawned;
            // Kinds 0 and 1 fire from 10 pixels above their position and others from 1 above, each
            // with 0-1 pixels of random jitter. Halving the 16-step facing gives the 8-step
            // direction that effects use.
            if (units[shooter].kind <= 1) {
                spawned =
                        allocateEffect(
                                units[shooter].posX
                                        + nextRandom() % 2,
                                (units[shooter].posY - 10)
                                        - nextRandom() % 2,
                                units[shooter].direction / 2,
                                (byte) (power + 10),
                                (byte) 7);
            } else {
                spawned =
                        allocateEffect(
                                units[shooter].posX
                                        + nextRandom() % 2,
                                (units[shooter].posY - 1)
                                        - nextRandom() % 2,
                                units[shooter].direction / 2,
                                (byte) (power + 10),
                                (byte) 7);
            }
            // The controlled unit's selected item loses a charge even when no effect slot was
            // free; mana is spent only on success.
            if (shooter == playerIndex) {
                units[playerIndex].items[selectedSlot][1]--;
                if (units[playerIndex].items[selectedSlot][1] == 0) {
                    units[playerIndex].items[selectedSlot][0] = 0;
                }
            }
            if (spawned < 120) {
                effects[spawned].side =
                        units[shooter].side;
                // a shot keeps its shooter in the experience field, to credit the kill
                effects[spawned].experience = shooter;
                // Every 8 experience adds 2 ticks of flight: with experience 20 and the default
                // bonus of 8, life is 8 + 8 + 4 = 20 ticks. Damage is the shooter's strength plus
                // 2-5.
                int xpLevel = units[shooter].experience / 8;
                // Acceleration 2 and maxSpeed 6 replace the 7 and 7 given to allocateEffect. With
                // no friction the shot reaches 6 pixels per tick along its direction.
                effects[spawned].acceleration = 2;
                effects[spawned].maxSpeed = 6;
                effects[spawned].friction = 0;
                effects[spawned].strength =
                        (byte) (2 + nextRandom() % 4 + units[shooter].strength);
                effects[spawned].health =
                        8 + units[shooter].projectileBonus + (xpLevel << 1);
                effects[spawned].height = 6;
                effects[spawned].gravity = 1;
                effects[spawned].width = 6;
                effects[spawned].depth = 6;
                effects[spawned].frameCount = 0;
                effects[spawned].frameStep = 1;
                effects[spawned].gravity = 0;
                units[shooter].mana -= 5;
                return 1;
            }
        }
        return 0;
    }

    private void spawnEffect(int type, int posX, int posY, int velX, int velY, int gravity, int life, int acceleration, int maxSpeed, int frameCount, int frameStep) {
        int index;
        // Allocates an effect and overrides allocateEffect's defaults with the given motion and
        // look. life becomes its health, counted down by one per tick in updateEffects for kinds
        // below 40. Nothing happens when all 120 slots are in use, and every value is cast to
        // byte.
        if ((index = allocateEffect(posX, posY, 0, (byte) type, (byte) acceleration)) < 120) {
            effects[index].kind = (byte) type;
            effects[index].velocityX = (byte) velX;
            effects[index].velocityY = (byte) velY;
            effects[index].gravity = (byte) gravity;
            effects[index].health = (byte) life;
            effects[index].acceleration = (byte) acceleration;
            effects[index].maxSpeed = (byte) maxSpeed;
            effects[index].frameCount = (byte) frameCount;
            effects[index].frameStep = (byte) frameStep;
        }
    }

    final void updateUnits(Object ignored) {
        // Runs one gameplay tick for units: input first, then for each live unit near the
        // controlled one the timers, shots, terrain collision, contact combat and messages,
        // particles, hazard damage and, for every other unit, the AI. The argument is not read.
        handleInput();
        for (byte unit = 0; unit < 90; unit++) {
            // Units farther than centerX + 48 horizontally or centerY + 48 vertically from the
            // controlled unit are skipped and keep their state. While the controlled unit's spell
            // 53 runs, only that unit is updated.
            if (units[unit].posX > units[playerIndex].posX - game.centerX - 48
                    && units[unit].posX < units[playerIndex].posX + game.centerX + 48
                    && units[unit].posY > units[playerIndex].posY - game.centerY - 48
                    && units[unit].posY < units[playerIndex].posY + game.centerY + 48
                    && (units[playerIndex].activeSpell != 53 || units[playerIndex].spellTimer <= 0
                            || unit == playerIndex)) {

                if (units[unit].health > 0) {
                    // Only the controlled unit regains mana: one point per 120 ticks, up to its
                    // maximum.
                    if (frameTick % 120 == 0
                            && units[unit].mana < units[unit].maxMana
                            && unit == playerIndex) {
                        units[unit].mana++;
                    }
                    // The timer counts down by one per tick, and the shot trigger is checked right
                    // after each decrement.
                    if (units[unit].attackTimer > 0) {
                        units[unit].attackTimer--;
                        // These values are the first tick after the timer is set to 8, 1, 20 or 12
                        // by kind, so a shot leaves one tick after the attack starts.
                        if (units[unit].kind == 2
                                && units[unit].attackTimer == 7
                                || units[unit].kind == 1
                                && units[unit].attackTimer == 0
                                || units[unit].kind == 0
                                && units[unit].attackTimer == 19
                                || units[unit].kind == 3
                                && units[unit].attackTimer == 11) {

                            // The controlled unit shoots only with item 51 (power 0) or 52 (power
                            // 1) selected, and the sound plays only if the shot launched.
                            if (unit == playerIndex) {
                                if (units[unit].items[selectedSlot][0] == 51) {
                                    if (fireProjectile(unit, 0) == 1) {
                                        game.sounds.playSound(2);
                                    }
                                } else if (units[unit].items[selectedSlot][0] == 52
                                        && fireProjectile(unit, 1) == 1) {
                                    game.sounds.playSound(14);
                                }
                            } else if (units[unit].mana > 0) {
                                // Other units need mana: kinds 0 and 1 fire power 0, and kinds 2
                                // and 3 fire power 1.
                                if (units[unit].kind != 3
                                        && units[unit].kind != 2) {
                                    if ((units[unit].kind == 0 || units[unit].kind == 1)
                                            && fireProjectile(unit, 0) == 1) {
                                        game.sounds.playSound(2);
                                    }
                                } else if (fireProjectile(unit, 1) == 1) {
                                    game.sounds.playSound(2);
                                }
                            }
                        }

                    }
                    // The attack animation is stepped here only when not walking, since
                    // applyPhysics steps it while moving. It ends at frameCount * frameStep - 1,
                    // which is 7 for 4 frames of step 2.
                    if (units[unit].attacking > 0) {
                        if (units[unit].moving == 0) {
                            units[unit].animTick++;
                        }
                        if (units[unit].animTick >= units[unit].frameCount * units[unit].frameStep - 1) {
                            units[unit].attacking = 0;
                            units[unit].animTick = 0;
                        }

                    }

                    // Saves the motion state so trial moves can be undone. StateHolder carries the
                    // collision box that probeTerrain tests.
                    StateHolder state = new StateHolder();
                    int savedX = units[unit].posX;
                    int savedY = units[unit].posY;
                    int savedHeight = units[unit].height;
                    byte savedVelocityX = units[unit].velocityX;
                    byte savedVelocityY = units[unit].velocityY;
                    byte savedVelocityZ = units[unit].velocityZ;
                    int savedAnimTick = units[unit].animTick;
                    // Both axes start free each tick; the trials below clear whichever is blocked.
                    units[unit].canMoveX = 1;
                    units[unit].canMoveY = 1;
                    // Reaching tile 127 adds bonusTimer + 2 * experience to the score (4 and 10
                    // give 24) and switches to screen 11.
                    if (unit == playerIndex
                            && tiles[units[unit].posX >> 4][units[unit].posY >> 4] == 127) {
                        int reward = bonusTimer + (units[playerIndex].experience << 1);

                        score += reward;
                        game.lastInputTime =
                                System.currentTimeMillis();
                        GameCanvas.setScreen(11);
                    }
                    // try the full move, then vertical only, then horizontal only
                    applyPhysics(units[unit], (byte) 1, (byte) 1);
                    // Trial velocities after the full move, used below to size the hop when a wall
                    // blocks.
                    byte physX = units[unit].velocityX;
                    byte physY = units[unit].velocityY;
                    state.width = units[unit].width;
                    state.height = units[unit].depth;
                    state.centerX = units[unit].posX;
                    state.centerY = units[unit].posY;
                    byte probe;
                    if ((probe = probeTerrain(state)) != 0
                            && probe != 24) {
                        // Full move blocked: the state is restored and the move retried with the
                        // horizontal push switched off and velocityX zeroed.
                        units[unit].height = savedHeight;
                        units[unit].posX = savedX;
                        units[unit].posY = savedY;
                        units[unit].velocityX = 0;
                        units[unit].velocityY = savedVelocityY;
                        units[unit].velocityZ = savedVelocityZ;
                        units[unit].animTick = savedAnimTick;
                        applyPhysics(units[unit], (byte) 0, (byte) 1);
                        state.width = units[unit].width;
                        state.height = units[unit].depth;
                        state.centerX = units[unit].posX;
                        state.centerY = units[unit].posY;
                        byte probe1;
                        if ((probe1 = probeTerrain(state)) != 0
                                && probe1 != 24) {
                            // Vertical-only was also blocked, so horizontal-only is tried next; if
                            // that fails too, both axes end blocked.
                            units[unit].canMoveY = 0;
                            units[unit].height = savedHeight;
                            units[unit].posX = savedX;
                            units[unit].posY = savedY;
                            units[unit].velocityX = savedVelocityX;
                            units[unit].velocityY = 0;
                            units[unit].velocityZ = savedVelocityZ;
                            units[unit].animTick = savedAnimTick;
                            applyPhysics(units[unit], (byte) 1, (byte) 0);
                            state.width = units[unit].width;
                            state.height = units[unit].depth;
                            state.centerX = units[unit].posX;
                            state.centerY = units[unit].posY;
                            byte probe2;
                            if ((probe2 = probeTerrain(state)) != 0
                                    && probe2 != 24) {
                                units[unit].canMoveX = 0;
                            }

                        } else {
                            // Vertical-only succeeded, so horizontal is the blocked axis.
                            units[unit].canMoveX = 0;
                        }
                    }
                    // Every trial is undone here; the real move happens once below with the axes
                    // found free.
                    units[unit].height = savedHeight;
                    units[unit].posX = savedX;
                    units[unit].posY = savedY;
                    units[unit].velocityX = savedVelocityX;
                    units[unit].velocityY = savedVelocityY;
                    units[unit].velocityZ = savedVelocityZ;
                    units[unit].animTick = savedAnimTick;
                    // A blocked unit on the ground hops with velocityZ = (2 + |v|) >> 2, taking v
                    // from the axis that was faster before the move: a speed of 6 gives 8 >> 2 =
                    // 2, and a speed of 1 gives 0.
                    if (units[unit].canMoveX == 0) {
                        units[unit].velocityX = 0;
                        if (units[unit].height == 0) {
                            if (Math.abs(savedVelocityX) > Math.abs(savedVelocityY)) {
                                units[unit].velocityZ =
                                    (byte) (2 + Math.abs(physX) >> 2);
                            } else {
                                units[unit].velocityZ =
                                    (byte) (2 + Math.abs(physY) >> 2);
                            }
                        }
                    }
                    if (units[unit].canMoveY == 0) {
                        units[unit].velocityY = 0;
                        if (units[unit].height == 0) {
                            if (Math.abs(savedVelocityX) > Math.abs(savedVelocityY)) {
                                units[unit].velocityZ =
                                    (byte) (2 + Math.abs(physX) >> 2);
                            } else {
                                units[unit].velocityZ =
                                    (byte) (2 + Math.abs(physY) >> 2);
                            }
                        }

                    }
                    // The state box still holds the last trial position, and the contact test
                    // below measures from it.
                    applyPhysics(units[unit], units[unit].canMoveX,
                            units[unit].canMoveY);
                    // Only side-0 units look for contact, and hits in both directions are resolved
                    // here, so units not on side 0 never fight each other by touch.
                    if (units[unit].side == 0) {
                        int targetX = state.centerX;
                        int targetY = state.centerY;
                        for (int other = 0; other < 90; other++) {
                            // Overlap uses the larger of the two widths and the two depths on each
                            // axis. The loop stops at the first overlapping unit, so a unit
                            // handles one contact per tick.
                            if (units[other].health > 0
                                    && other != unit
                                    && targetX < (units[other].posX + Math.max(units[other].width, state.width))
                                    && targetY < (units[other].posY + Math.max(units[other].depth, state.height))
                                    && targetY > (units[other].posY - Math.max(units[other].depth, state.height))
                                    && targetX > (units[other].posX - Math.max(units[other].width, state.width))) {

                                // The touched unit switches to its attack pose, which lets it
                                // strike back through the damage branch below.
                                units[other].attacking = 1;
                                if (unit == playerIndex) {
                                    String title = "";
                                    String detail = "";
                                    String body = "";
                                    // A new message is built only when none is showing. The body
                                    // comes from the other unit's kind and its index modulo 10, so
                                    // unit 23 of kind 1 gets text 113, and the title comes from a
                                    // random roll in which rolls 6-9 keep the default.
                                    if (messageTimer == 0) {
                                        switch (units[other].kind) {
                                        case 0:
                                            body = game.texts[126];
                                            switch (other % 10) {
                                            case 0:
                                                body = game.texts[127];
                                                break;
                                            case 1:
                                                body = game.texts[128];
                                                break;
                                            case 2:
                                                body = game.texts[129];
                                                break;
                                            case 3:
                                                body = game.texts[130];
                                                break;
                                            case 4:
                                                body = game.texts[131];
                                                break;
                                            case 5:
                                                body = game.texts[132];
                                                break;
                                            default:
                                                break;
                                            }

                                            // Kind 0 titles appear only on levels 0-2; on later
                                            // levels the title stays empty.
                                            if (level < 3) {
                                                title =
                                                        game.texts[133];
                                                switch (nextRandom() % 10) {
                                                case 0:
                                                    title = game.texts[134];
                                                    break;
                                                case 1:
                                                    title = game.texts[135];
                                                    break;
                                                case 2:
                                                    title = game.texts[136];
                                                    break;
                                                case 3:
                                                    title = game.texts[137];
                                                    break;
                                                case 4:
                                                    title = game.texts[138];
                                                    detail = game.texts[139];
                                                    break;
                                                case 5:
                                                    title = game.texts[140];
                                                    break;
                                                default:
                                                    break;
                                                }
                                            }
                                            break;
                                        case 1:
                                            body = game.texts[109];
                                            switch (other % 10) {
                                            case 0:
                                                body = game.texts[110];
                                                break;
                                            case 1:
                                                body = game.texts[111];
                                                break;
                                            case 2:
                                                body = game.texts[112];
                                                break;
                                            case 3:
                                                body = game.texts[113];
                                                break;
                                            case 4:
                                                body = game.texts[114];
                                                break;
                                            case 5:
                                                body = game.texts[115];
                                                break;
                                            case 6:
                                                body = game.texts[116];
                                                break;
                                            case 7:
                                                body = game.texts[117];
                                                break;
                                            default:
                                                break;
                                            }
                                            title = game.texts[118];
                                            switch (nextRandom() % 10) {
                                            case 0:
                                                title = game.texts[119];
                                                break;
                                            case 1:
                                                title = game.texts[120];
                                                break;
                                            case 2:
                                                title = game.texts[121];
                                                break;
                                            case 3:
                                                title = game.texts[122];
                                                break;
                                            case 4:
                                                title = game.texts[123];
                                                detail = game.texts[124];
                                                break;
                                            case 5:
                                                title = game.texts[125];
                                                break;
                                            default:
                                                break;
                                            }

                                            break;
                                        case 2:
                                            body = game.texts[141];
                                            switch (other % 10) {
                                            case 0:
                                                body = game.texts[142];
                                                break;
                                            case 1:
                                                body = game.texts[143];
                                                break;
                                            case 2:
                                                body = game.texts[144];
                                                break;
                                            case 3:
                                                body = game.texts[145];
                                                break;
                                            case 4:
                                                body = game.texts[146];
                                                break;
                                            case 5:
                                                body = game.texts[147];
                                                break;
                                            default:
                                                break;
                                            }

                                            title = game.texts[148];
                                            switch (nextRandom() % 10) {
                                            case 0:
                                                title = game.texts[149];
                                                break;
                                            case 1:
                                                title = game.texts[150];
                                                break;
                                            case 2:
                                                title = game.texts[151];
                                                break;
                                            case 3:
                                                title = game.texts[152];
                                                break;
                                            case 4:
                                                title = game.texts[153];
                                                detail = game.texts[154];
                                                break;
                                            case 5:
                                                title = game.texts[155];
                                                break;
                                            default:
                                                break;
                                            }

                                            break;
                                        case 3:
                                            body = game.texts[156];
                                            switch (other % 5) {
                                            case 0:
                                                body = game.texts[157];
                                                break;
                                            case 1:
                                                body = game.texts[158];
                                                break;
                                            case 2:
                                                body = game.texts[159];
                                                break;
                                            case 3:
                                                body = game.texts[160];
                                                break;
                                            case 4:
                                                body = game.texts[161];
                                                break;
                                            case 5:
                                                body = game.texts[162];
                                                break;
                                            default:
                                                break;
                                            }

                                            title = game.texts[163];
                                            switch (nextRandom() % 10) {
                                            case 0:
                                                title = game.texts[164];
                                                break;
                                            case 1:
                                                title = game.texts[165];
                                                break;
                                            case 2:
                                                title = game.texts[166];
                                                break;
                                            default:
                                                break;
                                            }
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                    // On level 0, touching unit 32 sets a fixed title and detail.
                                    switch (level) {
                                    case 0:
                                        switch (other) {
                                        case 32:
                                            title =
                                                    game.texts[167];
                                            detail =
                                                    game.texts[168];
                                            break;
                                        default:
                                            break;
                                        }

                                        break;
                                    default:
                                        break;
                                    }
                                    // Only a non-empty body posts the message, which then lasts 50
                                    // drawHud calls; the posted messageType is the other unit's
                                    // kind.
                                    if (body != "") {
                                        messageBody = body;
                                        messageType =
                                                units[other].kind;
                                        messageTitle = title;
                                        messageDetail = detail;
                                        messageTimer = 50;
                                    }

                                }
                                // Hits need opposite sides, and this branch needs a non-zero
                                // strength in the other unit.
                                if (units[other].side != units[unit].side && units[other].strength != 0) {
                                    // The other unit strikes every (15 - maxSpeed) ticks, so
                                    // maxSpeed 5 means every 10th tick. The controlled unit's
                                    // spell 53 blocks these hits.
                                    if ((units[playerIndex].activeSpell != 53 || units[playerIndex].spellTimer <= 0)
                                            && frameTick % (15 - units[other].maxSpeed) == 0) {
                                        // Damage is 1 + strength / 2 + 0 to strength - 1, so
                                        // strength 6 gives 4-9.
                                        int amount = 1 + units[other].strength / 2
                                                + nextRandom() % units[other].strength;
                                        // Each item 58 the striker carries adds 2-6 more.
                                        for (int slot = 0; slot < 9; slot++) {
                                            if (units[other].items[slot][0] == 58) {
                                                amount += 2
                                                        + nextRandom() % 5;
                                            }
                                        }

                                        // A running spell 48 doubles the total after the item
                                        // bonus: 7 becomes 14.
                                        if (units[other].activeSpell == 48 && units[other].spellTimer > 0) {
                                            amount <<= 1;
                                        }

                                        damageUnit(unit, amount, other);
                                        // The striker's running spell 49 heals it by the damage,
                                        // and spell 50 moves that much mana from the target,
                                        // clamped to 0 and to the maximum.
                                        if (units[other].spellTimer > 0) {
                                            if (units[other].activeSpell == 49) {
                                                units[other].health += amount;
                                                if (units[other].health > units[other].maxHealth) {
                                                    units[other].health = units[other].maxHealth;
                                                }
                                            } else if (units[other].activeSpell == 50) {
                                                units[unit].mana -= amount;
                                                if (units[unit].mana < 0) {
                                                    units[unit].mana = 0;
                                                }
                                                units[other].mana += amount;
                                                if (units[other].mana > units[other].maxMana) {
                                                    units[other].mana =
                                                            units[other].maxMana;
                                                }
                                            }
                                        }
                                    }
                                    // The side-0 unit hits back only while in attack pose, at its
                                    // own speed-based rate.
                                    if (units[unit].attacking == 1
                                            && frameTick % (15 - units[unit].maxSpeed) == 0) {
                                        int amount = 1 + units[unit].strength / 2
                                                + nextRandom() % units[unit].strength;
                                        // Here each item 58 adds only 0-3, less than the 2-6 the
                                        // other branch gives.
                                        for (int slot = 0; slot < 9; slot++) {
                                            if (units[unit].items[slot][0] == 58) {
                                                amount += nextRandom() % 4;
                                            }
                                        }
                                        if (units[unit].activeSpell == 48
                                                && units[unit].spellTimer > 0) {
                                            amount <<= 1;
                                        }

                                        damageUnit((byte) other, amount, unit);
                                        if (units[unit].activeSpell == 49 && units[unit].spellTimer > 0) {
                                            units[unit].health += amount;
                                            if (units[unit].health > units[unit].maxHealth) {
                                                units[unit].health = units[unit].maxHealth;
                                            }
                                        }
                                        if (units[unit].activeSpell == 50
                                                && units[unit].spellTimer > 0) {
                                            units[other].mana -= amount;
                                            if (units[other].mana < 0) {
                                                units[other].mana = 0;
                                            }
                                            units[unit].mana += amount;
                                            if (units[unit].mana > units[unit].maxMana) {
                                                units[unit].mana =
                                                        units[unit].maxMana;
                                            }
                                        }
                                        // Being hit makes the other unit 0 or 1 point more
                                        // aggressive.
                                        units[other].aggression +=
                                                (byte) (nextRandom() % 2);
                                    }

                                }

                                // Only the first overlapping unit is handled this tick.
                                break;

                            }
                        }

                    }
                    // Kind 6 emits a particle above itself every tick: kind 30 on side 0, kind 7
                    // otherwise.
                    if (units[unit].kind == 6) {
                        if (units[unit].side == 0) {
                            spawnEffect(30,
                                    units[unit].posX - 4
                                            - nextRandom() % 2, units[unit].posY - 16
                                            - nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
                        } else {
                            spawnEffect(7,
                                    units[unit].posX - 4
                                            - nextRandom() % 2, units[unit].posY - 16
                                            - nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
                        }
                    }
                    // Dust: one chance in four per tick for a unit of kind 0-2 that moved while on
                    // the ground.
                    if ((units[unit].posX != savedX || units[unit].posY != savedY)
                            && units[unit].height == 0 && nextRandom() % 4 == 0
                            && units[unit].kind <= 2) {
                        spawnEffect(6,
                                units[unit].posX - 5 + nextRandom() % 10,
                                units[unit].posY - 3 + nextRandom() % 6, 0, 0, 0, 6, 0, 2, 7, 2);
                    }
                    // In the air the walk animation is held, because this undoes the step
                    // applyPhysics added.
                    if (units[unit].moving != 0 && units[unit].height > 0) {
                        units[unit].animTick--;
                    }
                    // Landing from a jump throws four dust particles with random velocities from
                    // -3 to 3 on each axis.
                    if (savedHeight > 0 && units[unit].height == 0 && units[unit].kind <= 2) {
                        spawnEffect(6,
                                units[unit].posX - 5 + nextRandom() % 10,
                                units[unit].posY - 3 + nextRandom() % 6,
                                nextRandom() % 7 - 3, nextRandom() % 7 - 3, 0,
                                6, 0, 5, 3, 2);
                        spawnEffect(6,
                                units[unit].posX - 5 + nextRandom() % 10,
                                units[unit].posY - 3 + nextRandom() % 6,
                                nextRandom() % 7 - 3, nextRandom() % 7 - 3, 0,
                                6, 0, 5, 3, 2);
                        spawnEffect(6,
                                units[unit].posX - 5 + nextRandom() % 10,
                                units[unit].posY - 3 + nextRandom() % 6,
                                nextRandom() % 7 - 3, nextRandom() % 7 - 3, 0,
                                6, 0, 5, 3, 2);
                        spawnEffect(6,
                                units[unit].posX - 5 + nextRandom() % 10,
                                units[unit].posY - 3 + nextRandom() % 6,
                                nextRandom() % 7 - 3, nextRandom() % 7 - 3, 0,
                                6, 0, 5, 3, 2);
                    }
                    // Hazard tile 24 hurts units of kind 0-2 or 5 on the ground. There is one
                    // chance in six per tick during the active part of its 50-tick cycle, which
                    // here is phased from the pixel position before the move.
                    if (tiles[units[unit].posX >> 4][units[unit].posY >> 4] == 24
                            && (units[unit].kind <= 2 || units[unit].kind == 5)
                            && units[unit].height == 0 && nextRandom() % 6 == 1
                            && Math.abs(frameTick + savedY * 10 + savedX * 10) % 50 > 15) {
                        // Damage is 1 to 4 + level. Attacker 90 is no unit, so no experience is
                        // credited, and units other than the controlled one are tossed up by 4-5.
                        damageUnit(unit, 1 + nextRandom() % (4 + level), 90);
                        if (unit != playerIndex) {
                            units[unit].velocityZ = (byte) (4 + nextRandom() % 2);
                        }
                    }
                    // AI for every unit except the controlled one, allies on side 0 included.
                    if (unit != playerIndex) {
                        int targetInvisible = 0;
                        // The chase roll succeeds with probability aggression / 40, so aggression
                        // 6 gives 15%.
                        if (nextRandom() % 40 < units[unit].aggression) {

                            // If the focus unit carries item 43, chasers lose it and skip steering
                            // toward it this tick.
                            for (int slot = 0; slot < 9; slot++) {
                                if (units[focusUnit].items[slot][0] == 43) {
                                    targetInvisible = 1;
                                }
                            }

                            if (targetInvisible == 0) {
                                units[unit].direction = 0;
                                // The aim point lies depth + 4 past the focus vertically, on the
                                // far side from the chaser. Horizontally it lies width + 4 to the
                                // right when the focus's facing is below 8, and to the left
                                // otherwise.
                                int targetCenterX = units[focusUnit].posX;
                                int targetCenterY = units[focusUnit].posY;
                                int aimY;
                                if (units[focusUnit].posY > units[unit].posY) {
                                    aimY =
                                            targetCenterY + (units[focusUnit].depth + 4);
                                } else {
                                    aimY =
                                            targetCenterY - (units[focusUnit].depth + 4);
                                }
                                int aimX;
                                if (units[focusUnit].direction < 8) {
                                    aimX =
                                            targetCenterX + (units[focusUnit].width + 4);
                                } else {
                                    aimX =
                                            targetCenterX - (units[focusUnit].width + 4);
                                }
                                // Picks an 8-step direction toward the aim: 3 when the aim is
                                // right and below, 5 left and below, 1 right and above, 7 left and
                                // above.
                                if (units[unit].posX < aimX && units[unit].posY < aimY) {
                                    units[unit].direction = 3;
                                } else if (units[unit].posX > aimX
                                        && units[unit].posY < aimY) {
                                    units[unit].direction = 5;
                                } else if (units[unit].posX < aimX
                                        && units[unit].posY > aimY) {
                                    units[unit].direction = 1;
                                } else if (units[unit].posX > aimX
                                        && units[unit].posY > aimY) {
                                    units[unit].direction = 7;
                                }
                                // When one axis matches the aim, the other decides: 2 or 6
                                // horizontally, else 4 or 0 vertically.
                                if (units[unit].direction == 0) {
                                    if (units[unit].posX < aimX) {
                                        units[unit].direction = 2;
                                    } else if (units[unit].posX > aimX) {
                                        units[unit].direction = 6;
                                    } else if (units[unit].posY < aimY) {
                                        units[unit].direction = 4;
                                    } else if (units[unit].posY > aimY) {
                                        units[unit].direction = 0;
                                    }
                                }
                                // weak enemies turn away
                                if (units[unit].health < units[unit].maxHealth / 6
                                        && units[unit].side != 0) {
                                    units[unit].direction =
                                            (byte) ((4 + units[unit].direction) % 8);
                                }
                                // Doubling converts the 8-step value to the 16-step facing units
                                // use, and the clamps keep it within 0-15.
                                units[unit].direction <<= 1;
                                if (units[unit].direction > 15) {
                                    units[unit].direction = 15;
                                }
                                if (units[unit].direction < 0) {
                                    units[unit].direction = 0;
                                }
                                units[unit].moving = 1;
                            }
                        }

                        // Random wandering: kinds 2 and up first get a one-in-20 roll, then any
                        // unit a one-in-10 roll, each picking one of 8 even facings.
                        if (nextRandom() % 20 == 1 && units[unit].kind >= 2) {
                            units[unit].direction =
                                    (byte) (nextRandom() % 8 << 1);
                            units[unit].moving = 1;
                        } else if (nextRandom() % 10 == 1) {
                            units[unit].direction =
                                    (byte) (nextRandom() % 8 << 1);
                            units[unit].moving = 1;
                        }
                        // Allies idle, one chance in five per tick, while the controlled unit
                        // stands still and no unit of another side was drawn; kind 4 never idles
                        // this way.
                        if (units[unit].side == 0
                                && units[playerIndex].moving == 0 && visibleEnemies == 0
                                && units[unit].kind != 4 && nextRandom() % 5 == 1) {
                            units[unit].moving = 0;
                        }
                        // One chance in 50 per tick of a small hop, with velocityZ 2-5.
                        if (nextRandom() % 50 == 1) {
                            units[unit].velocityZ =
                                    (byte) (2 + nextRandom() % 4);
                        }
                        // Units with mana, except kind 3, may start spells without paying mana.
                        // Four independent one-in-180 rolls start spell 48-50, 42, 50 or 49, each
                        // lasting 50 + 20 * level plus 0-59 ticks, which is 70-129 on level 1.
                        if (units[unit].mana > 0 && units[unit].kind != 3) {
                            if (nextRandom() % 180 == 1) {
                                units[unit].activeSpell =
                                        (byte) (48 + nextRandom() % 3);
                                units[unit].spellTimer =
                                        50 + level * 20 + nextRandom() % 60;
                            }
                            if (nextRandom() % 180 == 1) {
                                units[unit].activeSpell = 42;
                                units[unit].spellTimer =
                                        50 + level * 20 + nextRandom() % 60;
                            }
                            if (nextRandom() % 180 == 1) {
                                units[unit].activeSpell = 50;
                                units[unit].spellTimer =
                                        50 + level * 20 + nextRandom() % 60;
                            }
                            if (nextRandom() % 180 == 1) {
                                units[unit].activeSpell = 49;
                                units[unit].spellTimer =
                                        50 + level * 20 + nextRandom() % 60;
                            }
                            // Kind 0 summons level + 1 units of kind 7 on side 1, one chance in
                            // 460 per tick, whatever its own side.
                            if (units[unit].kind == 0 && nextRandom() % 460 == 1) {
                                for (int slot = 0; slot < level + 1; slot++) {
                                    byte spawned;
                                    if ((spawned = spawnUnit(
                                            (byte) 7, 1)) < 90) {
                                        units[spawned].posX =
                                                units[unit].posX;
                                        units[spawned].posY =
                                                units[unit].posY - 2;
                                    }

                                }

                            }
                            // Kind 1 summons level + 1 units of kinds 3-6 on a one-in-260 roll,
                            // and separately level + 1 of kind 6 on another; all of them join side
                            // 1.
                            if (units[unit].kind == 1 && nextRandom() % 260 == 1) {
                                for (int slot = 0; slot < level + 1; slot++) {
                                    byte spawned;
                                    if ((spawned = spawnUnit(
                                            (byte) (3 + nextRandom() % 4), 1)) < 90) {
                                        units[spawned].posX =
                                                units[unit].posX;
                                        units[spawned].posY =
                                                units[unit].posY - 2;
                                    }

                                }

                            }
                            if (units[unit].kind == 1 && nextRandom() % 260 == 1) {
                                for (int slot = 0; slot < level + 1; slot++) {
                                    byte spawned;
                                    if ((spawned = spawnUnit(
                                            (byte) 6, 1)) < 90) {
                                        units[spawned].posX =
                                                units[unit].posX;
                                        units[spawned].posY =
                                                units[unit].posY - 2;
                                    }
                                }
                            }
                            // One chance in 100 to start a shot while a unit of another side is on
                            // screen; the shot itself still needs mana.
                            if (nextRandom() % 100 == 1 && visibleEnemies > 0) {
                                if (units[unit].kind == 3) {
                                    units[unit].attackTimer = 12;
                                } else if (units[unit].kind == 2) {
                                    units[unit].attackTimer = 8;
                                } else if (units[unit].kind == 1) {
                                    units[unit].attackTimer = 1;
                                } else if (units[unit].kind == 0) {
                                    units[unit].attackTimer = 20;
                                }
                            }
                        }

                        // A random melee pose one tick in ten, and a random stop one tick in 40.
                        if (nextRandom() % 10 == 1) {
                            units[unit].attacking = 1;
                        }
                        if (nextRandom() % 40 == 1) {
                            units[unit].moving = 0;
                        }
                        // A second attack roll at aggression / 280 per tick, made only while the
                        // controlled unit's own timer is idle and enemies are visible.
                        if (nextRandom() % 280 < units[unit].aggression
                                && units[playerIndex].attackTimer == 0 && visibleEnemies > 0) {
                            // Kind 3 joins this roll only from level 1 on.
                            if (units[unit].kind == 3) {
                                if (level > 0) {
                                    units[unit].attackTimer = 12;
                                }
                            } else if (units[unit].kind == 2) {
                                units[unit].attackTimer = 8;
                            } else if (units[unit].kind == 1) {
                                units[unit].attackTimer = 1;
                            } else if (units[unit].kind == 0) {
                                units[unit].attackTimer = 20;
                            }
                        }
                    }

                    // Spell timers count down for every updated unit, and a spell ends when its
                    // timer reaches 0.
                    if (units[unit].spellTimer > 0) {
                        units[unit].spellTimer--;
                    }
                    // Sparkles around the controlled unit while a level-up choice is open.
                    if (levelUpChoice > 0 && unit == playerIndex) {
                        spawnEffect(35, units[unit].posX + nextRandom() % 12, units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1, 2 + nextRandom() % 4, 1, 2, 0, 12);
                    }
                    // Each running spell shows its own particles around the unit.
                    if (units[unit].spellTimer > 0) {
                        if (units[unit].activeSpell == 48) {
                            spawnEffect(7, units[unit].posX + nextRandom() % 12,
                                    units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1,
                                    4 + nextRandom() % 4, 1, 2, 3, 2);
                        } else if (units[unit].activeSpell == 49) {
                            spawnEffect(6, units[unit].posX + nextRandom() % 12,
                                    units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1,
                                    2 + nextRandom() % 4, 1, 2, 2, 2);
                            spawnEffect(7, units[unit].posX + nextRandom() % 12,
                                    units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1,
                                    4 + nextRandom() % 8, 1, 2, 0, 12);
                        } else if (units[unit].activeSpell == 50) {
                            spawnEffect(6, units[unit].posX + nextRandom() % 12,
                                    units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1,
                                    2 + nextRandom() % 4, 1, 2, 2, 2);
                            spawnEffect(30, units[unit].posX + nextRandom() % 12,
                                    units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1,
                                    4 + nextRandom() % 8, 1, 2, 0, 12);
                        } else if (units[unit].activeSpell == 42) {
                            spawnEffect(30, units[unit].posX + nextRandom() % 12,
                                    units[unit].posY - 4 + nextRandom() % 8, 0, -1, -1,
                                    2 + nextRandom() % 4, 1, 2, 2, 2);
                        }
                    }
                }
            }
        }
    }

    private void damageUnit(byte unit, int amount, int attacker) {
        // Applies damage and handles death. The hit stops the unit and shows the number as a
        // kind-39 effect for 15 ticks. On death the unit may drop an item and the controlled unit
        // gains experience if it was the attacker. If the controlled unit died, control passes on
        // or the game ends. attacker is a unit index, or 90 for no unit.
        int slot = 0;
        // A running spell 42 cancels the damage entirely.
        if (units[unit].activeSpell == 42 && units[unit].spellTimer > 0) {
            amount = 0;
        }
        // Each carried item 44 removes one point, floored at 0, so 5 damage against two copies of
        // 44 leaves 3.
        for (int index = 0; index < 9; index++) {
            if (units[unit].items[index][0] == 44) {
                amount--;
            }
        }
        if (amount < 0) {
            amount = 0;
        }
        units[unit].health -= amount;
        // The hit cancels both horizontal velocities, so a struck unit must accelerate again.
        units[unit].velocityX = 0;
        units[unit].velocityY = 0;
        byte spawned;
        if ((spawned =
                (byte) allocateEffect(
                        units[unit].posX - 2
                                + nextRandom() % 5, units[unit].posY, 0,
                        (byte) 39, (byte) 0)) < 120) {
            // The target's side decides the number's colour in drawEffects, and its strength field
            // carries the number shown.
            effects[spawned].side =
                    units[unit].side;
            effects[spawned].strength = (byte) amount;
            effects[spawned].health = 15;
        }
        if (units[unit].health <= 0) {
            // Kinds 0-3 may drop an item: kind 40 with chance 1/3, else kind 41 with 1/3 (2/9
            // overall), else a random kind 41-57 with 1/10 (about 4%). The drop holds 1-5 charges.
            if (units[unit].kind <= 3) {
                spawned = (byte) 120;
                if (nextRandom() % 3 == 1) {
                    spawned =
                            (byte) allocateEffect(
                                    units[unit].posX,
                                    units[unit].posY, 0, (byte) 40,
                                    (byte) 0);
                } else if (nextRandom() % 3 == 1) {
                    spawned =
                            (byte) allocateEffect(
                                    units[unit].posX,
                                    units[unit].posY, 0, (byte) 41,
                                    (byte) 0);
                } else if (nextRandom() % 10 == 1) {
                    spawned = (byte) allocateEffect(units[unit].posX,
                                    units[unit].posY, 0,
                                    (byte) (41 + nextRandom() % 17),
                                    (byte) 0);
                }
                if (spawned < 120) {
                    effects[spawned].health =
                            1 + nextRandom() % 5;
                }
            }
            // Experience rises by 2 for a victim of kind 0-3 and by 1 otherwise, until it reaches
            // 120.
            if (attacker == playerIndex) {
                int xpLevel = units[attacker].experience / 8;
                if (units[attacker].experience < 120) {
                    if (units[unit].kind <= 3) {
                        units[attacker].experience += 2;
                    } else {
                        units[attacker].experience++;
                    }
                }
                // Every 8 points is a level. Going from 7 to 9 crosses from level 0 to 1, posts a
                // message for 150 draws and opens the level-up choice.
                if (units[attacker].experience / 8 > xpLevel) {
                    messageTitle = game.texts[107];
                    messageDetail = game.texts[108];
                    messageTimer = 150;
                    messageType = 2;
                    game.sounds.stopAll();
                    game.sounds.playSound(0);
                    levelUpChoice = 1;
                }
            }
            // bonusTimer grows only when the controlled unit itself is killed.
            if (unit == playerIndex) {
                bonusTimer += 2;
            }
            // Six burst particles fly up with random spread, reusing the shared counter.
            scratchIndex = 0;
            while (scratchIndex < 6) {
                spawnEffect(
                        4,
                        units[unit].posX,
                        units[unit].posY,
                        nextRandom() % 8 - 4, -4
                                - nextRandom() % 4, 2,
                        6 + nextRandom() % 6, 1, 14, 3, 3);
                scratchIndex++;
            }

            game.sounds.stopAll();
            if (unit == playerIndex) {
                game.sounds.playSound(4);
            } else {
                game.sounds.playSound(3);
            }
            // Exactly 0 frees the slot, because spawnUnit treats negative health as occupied.
            units[unit].health = 0;
        }
        // One burst particle and a hit sound follow every hit, fatal or not.
        scratchIndex = 0;
        while (scratchIndex < 1) {
            spawnEffect(
                    4,
                    units[unit].posX,
                    units[unit].posY,
                    nextRandom() % 8 - 4, -4
                            - nextRandom() % 4, 2,
                    6 + nextRandom() % 6, 1, 14, 3, 3);
            scratchIndex++;
        }
        game.sounds.playSound(9);
        // When the controlled unit dies, control passes to a nearby ally; with none, screen 2 is
        // shown.
        if (unit == playerIndex && units[unit].health <= 0) {
            game.sounds.stopAll();
            game.sounds.playSound(13);
            int nearby;
            if ((nearby = selectNearbyUnit()) == 0) {
                game.lastInputTime = System.currentTimeMillis();
                GameCanvas.setScreen(2);
            }
            // Even after a switch, screen 2 is shown when no living unit of kind 0 or 2 remains on
            // any side.
            int alive = 1;
            if (nearby == 1) {
                alive = 0;
                for (byte other = 0; other < 90; other++) {
                    if (units[other].health > 0
                            && (units[other].kind == 0
                            || units[other].kind == 2)) {
                        alive = 1;
                    }
                }
            }
            if (alive == 0) {
                game.lastInputTime = System.currentTimeMillis();
                GameCanvas.setScreen(2);
            }
        }
    }

    final void updateEffects() {
        // Advances each live effect one tick: trail particles behind shots, ageing, physics and
        // collision. Shots of kinds 10-22 burst into particles when they hit a unit or a wall or
        // run out of life.
        StateHolder state = new StateHolder();
        for (byte index = 0; index < 120; index++) {
            // Health 0 marks a free slot, so the loop skips those.
            if (effects[index].health != 0) {
                // Shots of kinds 10 and 11 leave a trail particle every tick, kind 7 or kind 30.
                if (effects[index].kind == 10) {
                    spawnEffect(7, effects[index].posX
                            + nextRandom() % 2,
                            effects[index].posY
                                    + nextRandom() % 2, 0, 0,
                            0, 4, 0, 0, 4, 1);
                }
                if (effects[index].kind == 11) {
                    spawnEffect(30, effects[index].posX
                            + nextRandom() % 2,
                            effects[index].posY
                                    + nextRandom() % 2, 0, 0,
                            0, 4, 0, 0, 4, 1);
                }
                // Ground items keep their count in health, so only kinds below 40 age.
                if (effects[index].kind < 40) {
                    effects[index].health--;
                }
                int oldX = effects[index].posX;
                int oldY = effects[index].posY;
                applyPhysics(effects[index], (byte) 1,
                        (byte) 1);
                // frameCount 0 makes the limit 0, which holds the effect on frame 0.
                if (effects[index].animTick >=
                                effects[index].frameCount *
                                effects[index].frameStep) {
                    effects[index].animTick = 0;
                }
                // The collision box sits at the position before the move, offset by half the size.
                state.width =
                        effects[index].width;
                state.height =
                        effects[index].depth;
                state.centerX =
                        oldX
                                + effects[index].width /
                                        2;
                state.centerY =
                        oldY
                                + effects[index].depth /
                                        2;
                // Item kinds only check for contact with the controlled unit, and the result is
                // not used.
                if (effects[index].kind >= 40) {
                    checkProjectileHit(state, index);
                }
                if (effects[index].kind >= 10
                        && effects[index].kind <= 22) {
                    // On a hit or on expiry, health is set to 1 so the slot stays taken while the
                    // burst below allocates particles; the slot is freed afterwards.
                    if (checkProjectileHit(state, index) != 0
                            || effects[index].health == 0) {
                        effects[index].health = 1;
                        // Kinds 10 and 20 burst into 3 smoke particles and 9 sparks of kind 7, all
                        // thrown upward with gravity 2.
                        if (effects[index].kind == 10
                                || effects[index].kind == 20) {
                            int i = 0;
                            while (i < 3) {
                                spawnEffect(
                                        0,
                                        effects[index].posX
                                                + nextRandom() % 4
                                                - 2,
                                        effects[index].posY
                                                + 4
                                                + nextRandom() % 4,
                                        nextRandom() % 4 - 3,
                                        -6
                                                - nextRandom() % 6, 2,
                                        6 + nextRandom() % 4, 1,
                                        16, 9, 1);
                                i++;
                            }
                            i = 0;
                            while (i < 6) {
                                spawnEffect(
                                        7,
                                        effects[index].posX
                                                + nextRandom() % 4
                                                - 2,
                                        effects[index].posY
                                                + 4
                                                + nextRandom() % 4,
                                        nextRandom() % 4 - 3,
                                        -6
                                                - nextRandom() % 6, 2,
                                        10 + nextRandom() % 4, 1,
                                        16, 4, 3);
                                i++;
                            }
                            i = 0;
                            while (i < 3) {
                                spawnEffect(
                                        7,
                                        effects[index].posX,
                                        effects[index].posY,
                                        nextRandom() % 8 - 4,
                                        -4
                                                - nextRandom() % 4, 2,
                                        6 + nextRandom() % 6, 1,
                                        16, 0, 30);
                                i++;
                            }
                            // A shot moving faster than 8 in |vx| + |vy| plays an impact sound.
                            if (Math.abs(effects[index].velocityX)
                                    + Math.abs(effects[index].velocityY) > 8) {
                                game.sounds.playSound(7);
                            }
                        }
                        // Kinds 11 and 21 burst the same way but with kind-30 sparks.
                        if (effects[index].kind == 11
                                || effects[index].kind == 21) {
                            int i = 0;
                            while (i < 3) {
                                spawnEffect(
                                        0,
                                        effects[index].posX
                                                + nextRandom() % 4
                                                - 2,
                                        effects[index].posY
                                                + 4
                                                + nextRandom() % 4,
                                        nextRandom() % 4 - 3,
                                        -6
                                                - nextRandom() % 6, 2,
                                        6 + nextRandom() % 4, 1,
                                        16, 9, 1);
                                i++;
                            }
                            i = 0;
                            while (i < 6) {
                                spawnEffect(
                                        30,
                                        effects[index].posX
                                                + nextRandom() % 4
                                                - 2,
                                        effects[index].posY
                                                + 4
                                                + nextRandom() % 4,
                                        nextRandom() % 4 - 3,
                                        -6
                                                - nextRandom() % 6, 2,
                                        10 + nextRandom() % 4, 1,
                                        16, 4, 3);
                                i++;
                            }
                            i = 0;
                            while (i < 3) {
                                spawnEffect(
                                        30,
                                        effects[index].posX,
                                        effects[index].posY,
                                        nextRandom() % 8 - 4,
                                        -4
                                                - nextRandom() % 4, 2,
                                        6 + nextRandom() % 6, 1,
                                        16, 0, 30);
                                i++;
                            }
                            if (Math.abs(effects[index].velocityX)
                                    + Math.abs(effects[index].velocityY) > 8) {
                                game.sounds.playSound(7);
                            }
                        }
                        // Kinds 12 and 22 burst into 3 sparks and a single rising smoke particle.
                        if (effects[index].kind == 12
                                || effects[index].kind == 22) {
                            int i = 0;
                            while (i < 3) {
                                spawnEffect(
                                        7,
                                        effects[index].posX,
                                        effects[index].posY,
                                        nextRandom() % 8 - 4,
                                        -4
                                                - nextRandom() % 4, 2,
                                        6 + nextRandom() % 6, 1,
                                        16, 0, 30);
                                i++;
                            }
                            spawnEffect(0, effects[index].posX
                                            + nextRandom() % 4 - 2,
                                    effects[index].posY
                                            + nextRandom() % 4 - 2, 0,
                                    -1, -1, 6 + nextRandom() % 4,
                                    1, 3, 9, 1);
                        }
                        // Frees the slot once its burst is spawned.
                        effects[index].health = 0;
                    }
                    // A shot still alive gets a second test, and a result of 2 ends it without a
                    // burst.
                    if (effects[index].health != 0
                            && checkProjectileHit(state, index) == 2) {
                        effects[index].health = 0;
                    }
                }
            }
        }
    }

    final void drawEffects(Graphics graphics, int pass) {
        int bob;
        // Draws live effects within the view: pass 0 draws particles and damage numbers, any other
        // pass draws ground items. bob is a 12-tick triangle wave from 0 up to 6 and back, so tick
        // 9 gives 3, and it lifts the item icons.
        if ((bob = frameTick % 12) > 6) {
            bob = 12 - bob;
        }
        for (byte index = 0; index < 120; index++) {
            if (effects[index].health > 0) {
                int screenX =
                        effects[index].posX - cameraX;
                int screenY =
                        effects[index].posY - cameraY;
                // The margin on the left and top allows for sprites that are centred on their
                // position.
                if (screenX <= -48 || screenY <= -54 || screenX >= viewWidth
                        || screenY >= viewHeight) {
                    continue;
                }
                if (pass == 0) {
                    // Damage numbers rise as they age: y is screenY - 48 + 2 * health, going from
                    // -18 at 15 ticks to -48 at 0. The colour depends on the target's side.
                    if (effects[index].kind == 39) {
                        GameCanvas.drawShadowedText(
                                graphics,
                                String.valueOf(effects[index].strength),
                                screenX,
                                (screenY - 48)
                                        + (effects[index].health << 1), 17,
                                1,
                                0,
                                (effects[index].side == 0 ? 16737894
                                        : 16777028));
                    } else if (effects[index].kind < 39) {
                        // The frame is animTick / frameStep, within the frames loadImages filled
                        // for that kind.
                        drawSprite(graphics, spriteImages[effects[index].kind][effects[index].animTick / effects[index].frameStep], screenX, screenY, 3);
                    }
                } else if (effects[index].kind >= 40) {
                    // Item kinds above 54 other than 56 and 58 draw flat. The rest draw a shadow 7
                    // pixels down and a bobbing icon, and items 40-42 also draw a bar as tall as
                    // their charge count.
                    if (effects[index].kind > 54
                            && effects[index].kind != 56 && effects[index].kind != 58) {
                        drawSprite(graphics, spriteImages[effects[index].kind][0],
                                screenX, screenY, 3);
                    } else {
                        drawSprite(graphics, spriteImages[32][2], screenX,
                                screenY + 7, 3);
                        if (effects[index].kind == 40) {
                            graphics.setColor(16719904);
                            graphics.fillRect(screenX - 4,
                                    ((screenY + 6)
                                            - effects[index].health)
                                            - bob, 8,
                                    effects[index].health);
                        } else if (effects[index].kind == 41) {
                            graphics.setColor(2105599);
                            graphics.fillRect(screenX - 4,
                                    ((screenY + 6)
                                            - effects[index].health)
                                            - bob, 8,
                                    effects[index].health);
                        } else if (effects[index].kind == 42) {
                            graphics.setColor(16720127);
                            graphics.fillRect(screenX - 4,
                                    ((screenY + 6)
                                            - effects[index].health)
                                            - bob, 8,
                                    effects[index].health);
                        }
                        drawSprite(graphics, spriteImages[effects[index].kind][0],
                                screenX, screenY - bob, 3);
                    }
                }

            }
        }
    }

    final void drawOffscreenMarkers(Graphics graphics) {
        // While the controlled unit's spell 56 runs, draws a marker for each live unit outside the
        // view or in its bottom 12 pixels, with the marker image chosen by side. Iterating from 89
        // down draws lower indexes last, so they land on top.
        for (scratchIndex = 89; scratchIndex >= 0; scratchIndex--) {
            if (units[scratchIndex].health > 0) {
                int unitX = units[scratchIndex].posX;
                int unitY = units[scratchIndex].posY;
                int markerX = unitX - cameraX;
                int markerY = unitY - cameraY;
                if ((markerX < 0 || markerY < 0 || markerX > viewWidth
                        || markerY > viewHeight - 12)
                        && units[playerIndex].activeSpell == 56 && units[playerIndex].spellTimer > 0) {
                    // Coordinates out of range are pinned 4 pixels inside the left, right or top
                    // edge, or 22 pixels above the bottom.
                    if (markerX < 0) {
                        markerX = 4;
                    }
                    if (markerX > viewWidth) {
                        markerX = viewWidth - 4;
                    }
                    if (markerY < 0) {
                        markerY = 4;
                    }
                    if (markerY > viewHeight) {
                        markerY = viewHeight - 14 - 8;
                    }
                    if (units[scratchIndex].side == 1) {
                        drawSprite(graphics, spriteImages[5][0], markerX,
                                markerY, 3);
                    } else {
                        drawSprite(graphics, spriteImages[5][1], markerX,
                                markerY, 3);
                    }
                }
            }
        }
    }

    final void drawUnitTrails(Graphics graphics) {
        // Draws each live kind-4 unit as a four-segment line from its position through its trail
        // points, 16 pixels above them. The trail shifts every other tick while the unit moves
        // faster than 1 on an axis, so it advances only as often as this draw runs.
        int color = 2105376;
        for (int unit = 0; unit < 90; unit++) {
            if (units[unit].kind == 4
                    && units[unit].health > 0) {
                int trailColor;
                if (units[unit].side == 0) {
                    trailColor = 4210784;
                } else {
                    trailColor = 6316064;
                }
                for (int slot = 3; slot >= 0; slot--) {
                    int tailX =
                            units[unit].trail[slot][0];
                    int tailY =
                            units[unit].trail[slot][1];
                    int tailScreenX = tailX - cameraX;
                    int tailScreenY = tailY - cameraY;
                    int prevX;
                    int prevY;
                    if (slot == 0) {
                        prevX =
                                units[unit].posX;
                        prevY =
                                units[unit].posY;
                    } else {
                        prevX =
                                units[unit].trail[slot - 1][0];
                        prevY =
                                units[unit].trail[slot - 1][1];
                    }
                    int prevScreenX = prevX - cameraX;
                    int prevScreenY = prevY - cameraY;
                    // The same constant is added to the packed RGB value before each segment, so
                    // each segment's colour differs from the last by that step.
                    graphics.setColor(trailColor += color);
                    // Skips a segment whose nearer end lies more than 20 pixels outside the view.
                    if (prevScreenX > -20 && prevScreenX < viewWidth + 20 && prevScreenY > -20 && prevScreenY < viewHeight + 20) {
                        graphics.drawLine(prevScreenX, prevScreenY - 16, tailScreenX, tailScreenY - 16);
                    }
                }

                // Shifts from slot 3 down so each slot copies its neighbour before that neighbour
                // is overwritten; slot 0 takes the current position.
                for (int slot = 3; slot >= 0; slot--) {
                    if ((Math.abs(units[unit].velocityX) > 1
                            || Math.abs(units[unit].velocityY) > 1) && frameTick % 2 == 0) {
                        if (slot == 0) {
                            int unitX =
                                    units[unit].posX;
                            int unitY =
                                    units[unit].posY;
                            units[unit].trail[slot][0] =
                                    unitX;
                            units[unit].trail[slot][1] =
                                    unitY;
                        } else {
                            units[unit].trail[slot][0] =
                                    units[unit].trail[slot - 1][0];
                            units[unit].trail[slot][1] =
                                    units[unit].trail[slot - 1][1];
                        }
                    }
                }

            }
        }

    }

    final void drawUnits(Graphics graphics) {
        // Sorts the draw order, then draws the live units within the view back to front, each as a
        // shadow plus a body frame. It also recounts visibleEnemies, the drawn units not on side
        // 0, for the AI.
        int swapped = 1;
        byte sortStart = 0;
        visibleEnemies = 0;
        // sort the draw order by ground position
        while (swapped == 1) {
            swapped = 0;
            for (byte pos = sortStart; pos < 89; pos++) {
                // Height is subtracted, so a jumping unit sorts as if it stood further up the
                // screen and is drawn earlier. Dead units are sorted too.
                if (units[unitOrder[pos]].posY - units[unitOrder[pos]].height >
                        units[unitOrder[pos + 1]].posY -
                            units[unitOrder[pos + 1]].height) {
                    byte temp = unitOrder[pos];
                    unitOrder[pos] = unitOrder[pos + 1];
                    unitOrder[pos + 1] = temp;
                    // the next pass starts just before the first swap of this one
                    if (swapped == 0 && pos > 0) {
                        sortStart = (byte) (pos - 1);
                    }
                    swapped = 1;
                }
            }

        }
        for (byte pos = 0; pos < 90; pos++) {
            if (units[unitOrder[pos]].health > 0) {
                int unitX = units[unitOrder[pos]].posX;
                int unitY = units[unitOrder[pos]].posY;
                int screenX = unitX - cameraX;
                int screenY = unitY - cameraY;
                // Same margins as drawEffects, since bodies are anchored at their bottom centre.
                if (screenX > -48 && screenY > -54 && screenX < viewWidth && screenY < viewHeight) {
                    int visible = 1;
                    // invisible units blink
                    for (int slot = 0; slot < 9; slot++) {
                        // A unit carrying item 43 is skipped on even ticks and then is not counted
                        // in visibleEnemies either.
                        if (units[unitOrder[pos]].items[slot][0] == 43 && frameTick % 2 == 0) {
                            visible = 0;
                        }
                    }
                    if (visible == 1) {
                        int attackPose = 0;
                        if (units[unitOrder[pos]].attacking == 1 && units[unitOrder[pos]].kind <= 2) {
                            attackPose = 1;
                        }
                        // facing / 4 picks one of four quarters. Walking uses 4 frames per quarter
                        // from 0, and attacking uses 2 per quarter from 16. Facing 6, walking,
                        // with animTick 5 and step 2 gives 4 + 2 = 6; attacking gives 16 + 2 + 1 =
                        // 19.
                        int frameBase = units[unitOrder[pos]].direction / 4 * (attackPose == 1 ? 2 : 4);
                        int frameIndex;
                        if (attackPose == 1) {
                            frameBase += 16;
                            frameIndex = frameBase + units[unitOrder[pos]].animTick / 2 / units[unitOrder[pos]].frameStep;
                        } else {
                            frameIndex = frameBase + units[unitOrder[pos]].animTick / units[unitOrder[pos]].frameStep;
                        }
                        // baseY is the unit's bottom edge, and shadows and bodies are anchored
                        // HCENTER | BOTTOM there.
                        int baseY = screenY + units[unitOrder[pos]].depth / 2;
                        if (units[unitOrder[pos]].kind == 0) {
                            drawSprite(graphics, spriteImages[32][0], screenX, baseY + 4, 33);
                        } else if (units[unitOrder[pos]].kind == 1) {
                            drawSprite(graphics, spriteImages[32][0], screenX, baseY + 4, 33);
                        } else if (units[unitOrder[pos]].kind == 2) {
                            drawSprite(graphics, spriteImages[32][1], screenX, baseY + 4, 33);
                        } else if (units[unitOrder[pos]].kind == 3) {
                            drawSprite(graphics, spriteImages[6][0], screenX, baseY, 33);
                        } else if (units[unitOrder[pos]].kind == 4) {
                            drawSprite(graphics, spriteImages[6][2], screenX, baseY, 33);
                        } else if (units[unitOrder[pos]].kind == 5) {
                            drawSprite(graphics, spriteImages[32][2], screenX, baseY, 33);
                        } else if (units[unitOrder[pos]].kind == 6) {
                            if (units[unitOrder[pos]].side == 1) {
                                drawSprite(graphics, spriteImages[7][3], screenX, baseY, 33);
                            } else {
                                drawSprite(graphics, spriteImages[30][3], screenX, baseY, 33);
                            }
                        }
                        // The body is lifted by height while jumping. Kinds 3 and 7 jitter
                        // randomly on each draw, which also consumes random numbers. Kinds 4 and 6
                        // have no body image.
                        if (units[unitOrder[pos]].kind <= 2) {
                            drawSprite(graphics, unitImages[units[unitOrder[pos]].kind][frameIndex], screenX, baseY - units[unitOrder[pos]].height, 33);
                        } else if (units[unitOrder[pos]].kind == 3) {
                            int bounce = -8 - nextRandom() % 4 - units[unitOrder[pos]].depth;
                            int frame = units[unitOrder[pos]].animTick / 2 % 2;
                            drawSprite(graphics, unitImages[units[unitOrder[pos]].kind][frame], screenX, bounce + baseY - units[unitOrder[pos]].height, 33);
                        } else if (units[unitOrder[pos]].kind == 5) {
                            int frame = units[unitOrder[pos]].animTick / 2 % 2;
                            drawSprite(graphics, unitImages[units[unitOrder[pos]].kind][frame], screenX, baseY - units[unitOrder[pos]].height, 33);
                        } else if (units[unitOrder[pos]].kind == 7) {
                            int frame = units[unitOrder[pos]].animTick / 2 % 2;
                            int bounce = -6 - nextRandom() % 4 - units[unitOrder[pos]].depth;
                            int shake = 2 - nextRandom() % 4;
                            drawSprite(graphics, unitImages[units[unitOrder[pos]].kind][frame], shake + screenX, bounce + baseY - units[unitOrder[pos]].height, 33);
                        }
                        if (units[unitOrder[pos]].side != 0) {
                            visibleEnemies++;
                        }
                    }
                }
            }
        }
    }

    private byte checkProjectileHit(StateHolder state, byte effect) {
        // Tests an effect's box against live units, then against terrain. Shots of kinds 10-20
        // damage the first opposing unit they touch and return 2. Items touching the controlled
        // unit are picked up or applied. A clear terrain probe then returns 0; otherwise some shot
        // kinds rewrite the hit tile, and the result is 2.
        for (int index = 0; index < 90; index++) {
            // The effect's centre must fall within (posX - w, posX + unit width + w), where w is
            // the effect's width, and likewise vertically using depth and the effect's height.
            if (units[index].health > 0 && state.centerX < units[index].posX + units[index].width + state.width
                     && state.centerY < units[index].posY + units[index].depth + state.height
                     && state.centerY > units[index].posY - state.height
                     && state.centerX > units[index].posX - state.width) {
                // Side 1 is hit by any shot not from side 1, and side 0 by any shot not from side
                // 0. The shot's experience field names the shooter, who gets the credit.
                if (effects[effect].kind >= 10 && effects[effect].kind <= 20) {
                    if (units[index].side == 1
                            && effects[effect].side != 1) {
                        damageUnit((byte) index, effects[effect].strength, effects[effect].experience);
                        units[index].aggression +=
                                (byte) (nextRandom() % 2);
                        return 2;
                    }
                    if (units[index].side == 0
                            && effects[effect].side != 0) {
                        damageUnit((byte) index, effects[effect].strength, effects[effect].experience);
                        return 2;
                    }
                }
                if (index == playerIndex) {
                    // Item 55 refills health and mana on contact and then vanishes.
                    if (effects[effect].kind == 55) {
                        units[index].health =
                                units[index].maxHealth;
                        units[index].mana =
                                units[index].maxMana;
                        effects[effect].health = 0;
                    } else if (effects[effect].kind == 57) {
                        // Item 57 on contact either hurts, one chance in five for 5-14 damage, or
                        // scatters items. In the scatter, six one-in-three rolls each drop an item
                        // of kind 40-56 with 1-7 charges, 4 pixels away at a corner or side.
                        if (nextRandom() % 5 == 2) {
                            damageUnit((byte) index, 5 + nextRandom() % 10, 90);
                        } else {
                            byte spawned;
                            if (nextRandom() % 3 == 1 && (spawned = (byte) allocateEffect(
                                            effects[effect].posX - 4,
                                            effects[effect].posY - 4,
                                            0, (byte) (40 + nextRandom() % 17),
                                            (byte) 0)) < 120) {
                                effects[spawned].health =
                                        1 + nextRandom() % 7;
                            }
                            byte spawned2;
                            if (nextRandom() % 3 == 1 && (spawned2 = (byte) allocateEffect(
                                            effects[effect].posX + 4,
                                            effects[effect].posY - 4, 0,
                                            (byte) (40 + nextRandom() % 17),
                                            (byte) 0)) < 120) {
                                effects[spawned2].health =
                                        1 + nextRandom() % 7;
                            }
                            byte spawned3;
                            if (nextRandom() % 3 == 1 && (spawned3 = (byte) allocateEffect(
                                            effects[effect].posX + 4,
                                            effects[effect].posY, 0,
                                            (byte) (40 + nextRandom() % 17),
                                            (byte) 0)) < 120) {
                                effects[spawned3].health =
                                        1 + nextRandom() % 7;
                            }
                            byte spawned4;
                            if (nextRandom() % 3 == 1 && (spawned4 = (byte) allocateEffect(
                                            effects[effect].posX - 4,
                                            effects[effect].posY, 0,
                                            (byte) (40 + nextRandom() % 17),
                                            (byte) 0)) < 120) {
                                effects[spawned4].health =
                                        1 + nextRandom() % 7;
                            }
                            byte spawned5;
                            if (nextRandom() % 3 == 1 && (spawned5 = (byte) allocateEffect(
                                            effects[effect].posX + 4,
                                            effects[effect].posY + 4, 0,
                                            (byte) (40 + nextRandom() % 17),
                                            (byte) 0)) < 120) {
                                effects[spawned5].health =
                                        1 + nextRandom() % 7;
                            }
                            byte spawned6;
                            if (nextRandom() % 3 == 1 && (spawned6 = (byte) allocateEffect(
                                            effects[effect].posX - 4,
                                            effects[effect].posY + 4, 0,
                                            (byte) (40 + nextRandom() % 17),
                                            (byte) 0)) < 120) {
                                effects[spawned6].health =
                                        1 + nextRandom() % 7;
                            }
                        }
                        effects[effect].health = 0;
                    } else if (effects[effect].kind >= 40) {
                        // Other items go into the first empty slot with their count; with all nine
                        // slots full, the item stays on the ground.
                        for (byte pickup = 0; pickup < 9; pickup++) {
                            if (units[index].items[pickup][0] == 0) {
                                game.sounds.playSound(10);
                                units[index].items[pickup][0] =
                                        effects[effect].kind;
                                units[index].items[pickup][1] =
                                        (byte) effects[effect].health;
                                effects[effect].health = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }

        byte probe;
        // No solid corner means no terrain hit, and only this path returns 0.
        if ((probe = probeTerrain(state)) == 0) {
            return 0;
        }
        // Shots change some tiles: kinds 10 and 20 turn 50 into 1, kinds 10 and 21 turn 56 into
        // 16, and kinds 11 and 21 turn 24 into 19. Every terrain hit returns 2, changed or not.
        if ((effects[effect].kind == 10
                || effects[effect].kind == 20)
                && probe == 50) {
            tiles[hitX >> 4][hitY >> 4] = 1;
            return 2;
        }
        if ((effects[effect].kind == 10
                || effects[effect].kind == 21)
                && probe == 56) {
            tiles[hitX >> 4][hitY >> 4] = 16;
            return 2;
        }
        if ((effects[effect].kind == 11
                || effects[effect].kind == 21)
                && probe == 24) {
            tiles[hitX >> 4][hitY >> 4] = 19;
            return 2;
        } else {
            return 2;
        }
    }

    private boolean isSolid(int posX, int posY) {
        byte tile;
        // True for codes 44-79 except 53, 54 and 55, and for 24. So 43 and 54 are passable, while
        // 44 and 60 are solid. The pixel is turned into a tile by >> 4.
        if ((tile = tiles[posX >> 4][posY >> 4]) >= 44
                && tile < 80 && tile != 53 && tile != 54 && tile != 55
                || tile == 24) {
            if (tile != 127) {
                return true;
            }
        }
        return false;
    }

    private byte probeTerrain(StateHolder state) {
        // Tests the four corners of a box for solid tiles. The last solid corner found wins,
        // bottom-right first in priority. Center (100, 50) with size 10 x 10 tests pixels (95,
        // 45), (105, 45), (95, 55) and (105, 55), which are tiles (5, 2) to (6, 3).
        int hitPointX = 0;
        int hitPointY = 0;
        // >> 4 is an arithmetic shift, so pixel -1 maps to tile -1 and fails this test instead of
        // rounding to tile 0.
        if ((state.centerX - (state.width >> 1)) >> 4 >= 0
                && (state.centerY - (state.height >> 1)) >> 4 >= 0
                && (state.centerY + (state.height >> 1)) >> 4 <=
                    mapHeight - 1
                && (state.centerX + (state.width >> 1)) >> 4 <=
                    mapWidth - 1) {
            int leftX = state.centerX - (state.width >> 1);
            int topY = state.centerY - (state.height >> 1);
            if (isSolid(leftX, topY)) {
                hitPointX = leftX;
                hitPointY = topY;
            }

            int rightX = state.centerX + (state.width >> 1);
            int rightTopY = state.centerY - (state.height >> 1);
            if (isSolid(rightX, rightTopY)) {
                hitPointX = rightX;
                hitPointY = rightTopY;
            }

            int leftBottomX = state.centerX - (state.width >> 1);
            int bottomY = state.centerY + (state.height >> 1);
            if (isSolid(leftBottomX, bottomY)) {
                hitPointX = leftBottomX;
                hitPointY = bottomY;
            }

            int rightBottomX = state.centerX + (state.width >> 1);
            int rightBottomY = state.centerY + (state.height >> 1);
            if (isSolid(rightBottomX, rightBottomY)) {
                hitPointX = rightBottomX;
                hitPointY = rightBottomY;
            }

            // A hit point left at (0, 0) means no corner was solid, and 0 is returned unless
            // scratchIndex holds 24.
            if (scratchIndex != 24 && hitPointX == 0 && hitPointY == 0) {
                return 0;
            }
            // Recorded for checkProjectileHit, which rewrites the tile at this point.
            hitX = hitPointX;
            hitY = hitPointY;
            return tiles[hitPointX >> 4][hitPointY >> 4];
        } else {
            // A box reaching outside the map returns 40, a non-zero code that callers treat as
            // blocked.
            return 40;
        }
    }

    private int allocateEffect(int posX, int posY, int direction, byte kind, byte acceleration) {
        int index;
        // Takes the first effect slot with health 0 and resets it with a life of 5-9 ticks, an 8 x
        // 8 box, and the given position, kind and direction. acceleration also sets maxSpeed, and
        // moving is 1, so applyPhysics pushes the effect along direction.
        for (index = 0; index < 120; index++) {
            if (effects[index].health == 0) {
                effects[index].health = 5 + nextRandom() % 5;
                effects[index].width = 8;
                effects[index].depth = 8;
                effects[index].posX = posX;
                effects[index].posY = posY;
                effects[index].animTick = 0;
                effects[index].velocityX = 0;
                effects[index].velocityY = 0;
                effects[index].kind = kind;
                effects[index].direction = (byte) direction;
                effects[index].directionStep = 1;
                                effects[index].acceleration = acceleration;
                effects[index].maxSpeed = acceleration;
                effects[index].moving = 1;
                effects[index].strength = 1;
                effects[index].friction = 0;
                effects[index].gravity = 0;
                effects[index].frameCount = 0;
                effects[index].frameStep = 1;
                effects[index].attackTimer = 0;
                effects[index].attacking = 0;
                return index;
            }
        }

        // Returns 120 when every slot is taken, which callers compare with 120 before indexing.
        return index;
    }

    final void drawHud(Graphics graphics) {
        // Draws the bottom status strip: stat bars, the inventory with the selected slot, and a
        // label for the level-up choice or the selected item, plus any message at the top left. It
        // also counts down messageTimer by one per call.
        graphics.setColor(8208937);
        graphics.fillRect(0, viewHeight - 20, viewWidth, 20);
        drawSprite(graphics, hudBackground, game.centerX, viewHeight - 22, 3);

        graphics.setColor(7152137);
        graphics.fillRect(0, viewHeight - 2, viewWidth, 2);

        // Slots sit 14 pixels apart from x = 46, so slot 3's cursor is at 88.
        drawSprite(graphics, tileImages[102], 46 + selectedSlot * 14, viewHeight - 12, 3);

        drawSprite(graphics, spriteImages[2][1], 7, viewHeight - 12, 3);

        graphics.setColor(4194304);
        graphics.fillRect(15, viewHeight - 19, 20, 3);
        graphics.setColor(16719904);
        // Bars are 20 pixels at full. Health 15 of 30 gives 15 * 10 / 30 = 5, doubled to 10
        // pixels, while 2 of 30 shows 0 because integer division drops the remainder.
        graphics.fillRect(14, viewHeight - 19, (units[playerIndex].health * 10 / units[playerIndex].maxHealth) << 1, 2);

        graphics.setColor(64);
        graphics.fillRect(15, viewHeight - 15, 20, 3);
        graphics.setColor(2105599);
        graphics.fillRect(14, viewHeight - 15, (units[playerIndex].mana * 10 / units[playerIndex].maxMana) << 1, 2);

        graphics.setColor(1052688);
        graphics.fillRect(15, viewHeight - 11, 20, 3);
        graphics.setColor(4242240);
        // Strength is drawn at one pixel per point and max speed at two, which the level-up caps
        // stop raising past 20 pixels.
        graphics.fillRect(14, viewHeight - 11, units[playerIndex].strength, 2);

        graphics.setColor(2105344);
        graphics.fillRect(15, viewHeight - 7, 20, 3);
        graphics.setColor(16776992);
        graphics.fillRect(14, viewHeight - 7, units[playerIndex].maxSpeed << 1, 2);

        for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
            if (units[playerIndex].items[scratchIndex][0] != 0) {
                // Items 40-42 show a bar as tall as their charge count behind the icon.
                if (units[playerIndex].items[scratchIndex][0] == 40) {
                    graphics.setColor(16719904);
                    graphics.fillRect(42 + scratchIndex * 14, (viewHeight - 6) - units[playerIndex].items[scratchIndex][1], 8, units[playerIndex].items[scratchIndex][1]);
                } else if (units[playerIndex].items[scratchIndex][0] == 41) {
                    graphics.setColor(2105599);
                    graphics.fillRect(42 + scratchIndex * 14, (viewHeight - 6) - units[playerIndex].items[scratchIndex][1], 8, units[playerIndex].items[scratchIndex][1]);
                } else if (units[playerIndex].items[scratchIndex][0] == 42) {
                    graphics.setColor(16720127);
                    graphics.fillRect(42 + scratchIndex * 14, (viewHeight - 6) - units[playerIndex].items[scratchIndex][1], 8, units[playerIndex].items[scratchIndex][1]);
                }
                drawSprite(graphics, spriteImages[units[playerIndex].items[scratchIndex][0]][0], 46 + scratchIndex * 14, viewHeight - 12, 3);
            }
        }
        String label;
        // The cursor sits 4 pixels lower per option and blinks, hidden on one tick in three.
        if (levelUpChoice != 0) {
            if (frameTick % 3 != 0) {
                drawSprite(graphics, actionCursor, 36, (viewHeight - 22) + (levelUpChoice << 2), 3);
            }
            label = game.texts[169];
            if (levelUpChoice == 2) {
                label = game.texts[170];
            } else if (levelUpChoice == 3) {
                label = game.texts[171];
            } else if (levelUpChoice == 4) {
                label = game.texts[172];
            }
        } else {
            // Items with charges append their count and a closing parenthesis; any other kind gets
            // the default text.
            switch (units[playerIndex].items[selectedSlot][0]) {
            case 40:
                label = game.texts[173] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 41:
                label = game.texts[174] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 42:
                label = game.texts[175] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 43:
                label = game.texts[176];
                break;
            case 44:
                label = game.texts[177];
                break;
            case 45:
                label = game.texts[178] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 46:
                label = game.texts[179] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 47:
                label = game.texts[180] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 48:
                label = game.texts[181] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 49:
                label = game.texts[182] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 50:
                label = game.texts[183] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 51:
                label = game.texts[184] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 52:
                label = game.texts[185] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 53:
                label = game.texts[186] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 54:
                label = game.texts[187];
                break;
            case 55:
                label = game.texts[188] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 56:
                label = game.texts[189] + units[playerIndex].items[selectedSlot][1] + ")";
                break;
            case 58:
                label = game.texts[190];
                break;
            default:
                label = game.texts[191];
                break;
            }
        }
        // The label sits just above the strip, anchored TOP | LEFT at the view's left edge.
        GameCanvas.drawShadowedText(graphics, String.valueOf(label), 0, viewHeight - 32, 20, 1, 0, 16777215);

        // messageType picks the colour, portrait and a flickering overlay. The title opens with an
        // apostrophe and the detail closes with one.
        if (messageTimer > 0) {
            int color = 12303291;
            if (messageType == 0) {
                color = 4259648;
                drawSprite(graphics, iconRed, 16, 16, 3);
                if (frameTick % 4 < 1 + nextRandom() % 3) {
                    drawSprite(graphics, spriteImages[9][3], 15, 27, 3);
                }
            } else if (messageType == 1) {
                color = 16744512;
                drawSprite(graphics, iconOrange, 16, 16, 3);
                if (frameTick % 4 < 1 + nextRandom() % 3) {
                    drawSprite(graphics, spriteImages[9][1], 26, 24, 3);
                }
            } else if (messageType == 2) {
                color = 16777024;
                drawSprite(graphics, iconYellow, 16, 16, 3);
                if (frameTick % 4 < 1 + nextRandom() % 3) {
                    drawSprite(graphics, spriteImages[9][2], 23, 26, 3);
                }
            } else if (messageType == 3) {
                color = 16759807;
                drawSprite(graphics, iconBlue, 16, 16, 3);
                if (frameTick % 4 < 1 + nextRandom() % 3) {
                    drawSprite(graphics, spriteImages[9][4], 23, 27, 3);
                }
            }
            GameCanvas.drawShadowedText(graphics, "'" + messageTitle, 34, 4, 20, 1, 0, color);
            if (messageDetail != "") {
                GameCanvas.drawShadowedText(graphics, messageDetail + "'", 34, 16, 20, 1, 0, color);
            }
            GameCanvas.drawShadowedText(graphics, String.valueOf(messageBody), 2, 32, 20, 1, 0, color);
            // One draw less remains; at 0 the message disappears, and updateUnits may post a new
            // one.
            messageTimer--;
        }
    }
}
