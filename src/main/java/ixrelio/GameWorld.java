/*
 * Runs one level of a tile-based game built on a byte tile grid, a fixed actor pool and a fixed
 * projectile pool. The projectile pool also holds particles, damage numbers and ground items.
 * Images come from a packed resource stream in a fixed order, so loadResourceIndex must come
 * before loadHudImages and loadSprites, and loadSprites also builds the pools that startLevel
 * fills. startLevel reads a map, and spawnFromMap turns marker tiles into actors and items. Each
 * frame updateLevel runs input, movement, collision, AI and status effects, updateBullets moves
 * the pool, and the draw methods render around the focused actor.
 */
package ixrelio;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameWorld {
	/**
	 * Frame counter, reset to 0 by startLevel. Timing rules take it modulo a period, such as
	 * friction on even ticks and player mana regeneration every 120 ticks.
	 */
	int tick;
	/**
	 * Tile grid indexed [x][y], which loadMap replaces with one sized to the map. Values 70 to 99
	 * and 100 to 125 are spawn markers that spawnFromMap overwrites. tileBlocked treats 24 and 44
	 * to 79, except 53 to 55, as solid.
	 */
	private byte[][] tiles;
	/**
	 * Indexed directly by tile value, so its 128 entries cover every non-negative byte. Several
	 * values share one Image object, as assigned in loadSprites.
	 */
	public Image[] tileImages;
	/**
	 * For each actor kind, 16 frames indexed by facing/4*4 plus the animation frame, as computed
	 * in drawActors.
	 */
	public Image[][] spriteFrames;
	/**
	 * Indexed by pool entry kind (effect, projectile or item) and then by animation frame or
	 * variant. Item icons use column 0.
	 */
	public Image[][] objectImages;
	public Image extraImage;
	public Image titleImage;
	public Image bannerImage;
	public Image levelUpImage;
	public Image topbarImage;
	private GameCanvas owner;
	/**
	 * Starting size of the tile array. loadMap resets it to the larger of the map's width and
	 * height.
	 */
	static byte mapCapacity = 40;
	/**
	 * Map dimensions in tiles, read by loadMap as signed bytes, so a map can be at most 127 tiles
	 * on a side.
	 */
	static byte mapHeight = 120;
	static byte mapWidth = 120;
	/**
	 * Tile value that ends the level when the player's position falls on it, checked at the start
	 * of updateActor.
	 */
	static byte exitTile = 127;
	static int tileImageCount = 128;
	static byte animFrameCount = 4;
	static byte fixedFrameCount = 3;
	/**
	 * Size of the actor pool. spawnActor returns this value when no slot is free, and callers test
	 * the result against it.
	 */
	static byte maxActors = 55;
	/**
	 * Actor kinds. TYPE_TROLL and TYPE_BARBARIAN are also compared against Actor.team, where
	 * TYPE_TROLL marks the player's side: spawnFromMap creates the player as a goblin on that
	 * team.
	 */
	static byte TYPE_TROLL = 0;
	static byte TYPE_BARBARIAN = 1;
	static byte TYPE_GOBLIN = 2;
	static byte TYPE_FAIRY = 3;
	static byte TYPE_ARCHER = 4;
	static byte TYPE_OGRE = 5;
	static byte TYPE_WIZARD = 6;
	static byte TYPE_SPRITE = 7;
	/**
	 * Cooldown values that start an attack. updateAttackTimer triggers on the first decrement
	 * after one is set, when cooldown equals the delay minus one.
	 */
	static byte trollAttackDelay = 20;
	static byte barbarianAttackDelay = 1;
	static byte goblinAttackDelay = 8;
	static byte fairyAttackDelay = 12;
	static byte spriteFrameSets = 12;
	static byte objectImageKinds = 60;
	/**
	 * Size of the projectile pool. spawnProjectile returns it when every entry is live.
	 */
	static byte maxProjectiles = 30;
	/**
	 * Projectile kinds. fireProjectile spawns PROJ_ARROW plus its kind argument, so 0 gives 10 and
	 * 1 gives 11. updateBullets also matches PROJ_ARROW plus an actor type to pick a burst.
	 */
	static byte PROJ_ARROW = 10;
	static byte PROJ_BOLT = 11;
	static byte PROJ_ROCK = 12;
	static byte PROJ_FIREBALL = 13;
	/**
	 * Effect kinds spawned through spawnProjectileEx; their images are set up in loadSprites.
	 */
	static byte EFFECT_SPARK = 35;
	static byte EFFECT_SMOKE = 36;
	/**
	 * Base of a second projectile range. updateBullets and checkActorHit treat PROJ_CAST_BASE plus
	 * an actor type like PROJ_ARROW plus that type.
	 */
	static byte PROJ_CAST_BASE = 20;
	static byte PROJ_CAST_ARROW = 21;
	static byte PROJ_CAST_BOLT = 22;
	static byte PROJ_CAST_ROCK = 23;
	static byte EFFECT_GLOW = 30;
	static byte EFFECT_RESERVED = 31;
	/**
	 * Row of objectImages whose entries are drawn beneath actors and under bobbing ground items.
	 */
	static byte SPRITE_BLOOD = 32;
	/**
	 * Pool entry kind drawn as a floating number: strength holds the damage and health counts the
	 * frames left.
	 */
	static byte TYPE_DAMAGE = 39;
	/**
	 * Item kinds, all 40 or more. An item in the pool keeps its count in health, and the same kind
	 * and count move into a row of the actor's slots on pickup.
	 */
	static byte ITEM_HEALTH = 40;
	static byte ITEM_MANA = 41;
	static byte ITEM_INVUN = 42;
	static byte ITEM_INVIS = 43;
	static byte ITEM_PROT = 44;
	static byte ITEM_FLIES = 45;
	static byte ITEM_WISPS = 46;
	static byte ITEM_SPIDER = 47;
	static byte ITEM_BLUST = 48;
	static byte ITEM_DRAIN = 49;
	static byte ITEM_BURN = 50;
	static byte ITEM_FIRE = 51;
	static byte ITEM_FROST = 52;
	static byte ITEM_FREEZE = 53;
	static byte ITEM_LEVELUP = 54;
	static byte ITEM_FOOD = 55;
	static byte ITEM_MAP = 56;
	static byte ITEM_CHEST = 57;
	static byte ITEM_FIST = 58;
	/**
	 * Number of enemies drawn in the last drawActors pass. The AI reads it to decide whether to
	 * attack and whether allies idle.
	 */
	byte visibleEnemies = 0;
	static byte tileSize = 16;
	/**
	 * 0 when no upgrade is pending, otherwise 1 to 4 for health, mana, strength or speed, as
	 * applied in updatePlayerInput and labelled in drawHud.
	 */
	static byte upgradeSelection;
	/**
	 * Index 0 to 5 into the player's slots. cycleSlot advances it and wraps back to 0.
	 */
	static byte selectedSlot;
	/**
	 * Actor under player control. spawnFromMap and findNearbyTarget set it together with
	 * focusIndex, the actor the camera and the chasing AI follow.
	 */
	static byte playerIndex = 0;
	static byte focusIndex;
	/**
	 * Permutation of actor indices. It starts as the identity after initActors and is re-sorted by
	 * depth in each drawActors call.
	 */
	byte[] actorOrder;
	/**
	 * Pools created by initActors. An entry whose health is exactly 0 is free for the next spawn.
	 */
	Actor[] actors;
	Actor[] projectiles;
	static int storedValue;
	/**
	 * Zero-based level number. startLevel loads map file levelIndex plus 1, and spawn stats grow
	 * with it.
	 */
	static int levelIndex;
	/**
	 * Score accumulates across levels. experience and attackCount are per level and combine in the
	 * exit formula in updateActor.
	 */
	static int score;
	static int experience;
	static int attackCount;
	static int restCounter;
	static int resetCounter = 0;
	static int idleCounter;
	/**
	 * Player stats carried to the next level by savePlayerStats and restored by spawnFromMap. A
	 * savedHealthMax of 0 means there is nothing to restore. Only the first 6 rows of
	 * savedInventory are used.
	 */
	static int savedHealthMax;
	static int savedManaMax;
	static int savedSpeed;
	static int savedStrength = 0;
	static int[][] savedInventory = new int[9][2];
	/**
	 * Input flags set outside these methods. The plain, Alt, Second and Third groups are
	 * alternative keys ORed together. The flags cleared at the end of updatePlayerInput act for
	 * one frame each time they are set; the rest stay set until cleared, for instance by
	 * startLevel.
	 */
	static boolean heldUp;
	static boolean heldDown;
	static boolean heldLeft;
	static boolean heldRight;
	static boolean rangeHeld;
	static boolean heldUpLeft;
	static boolean heldUpAlt;
	static boolean heldUpRight;
	static boolean heldLeftAlt;
	static boolean fireHeld;
	static boolean heldRightAlt;
	static boolean heldDownLeft;
	static boolean heldDownAlt;
	static boolean heldDownRight;
	/**
	 * When either flag is set, the player walk-attacks or uses the selected item. When both are
	 * clear, walking is 0.
	 */
	static boolean moveActive;
	/**
	 * One-shot request to switch control to another ally, cleared after use in updatePlayerInput.
	 */
	static boolean actionPressed;
	static boolean levelLoaded = false;
	static boolean heldUpSecond;
	static boolean heldDownSecond;
	static boolean heldLeftSecond;
	static boolean heldRightSecond;
	/**
	 * Advances selectedSlot once each time it is set, and is cleared every frame.
	 */
	static boolean cycleSlot;
	static boolean heldUpLeftAlt;
	static boolean heldUpThird;
	static boolean heldUpRightAlt;
	static boolean heldLeftThird;
	static boolean fireHeldAlt;
	static boolean heldRightThird;
	static boolean heldDownLeftAlt;
	static boolean heldDownThird;
	static boolean heldDownRightAlt;
	static boolean moveActiveAlt;
	static boolean keyActionA;
	static boolean guardHeld = false;
	/**
	 * Shared static loop counter used by many methods. spawnActor resets it to 0 and tileBlocked
	 * reads it, so a loop that runs on it must not call a method that writes it.
	 */
	static int loopIndex;
	/**
	 * Screen size in pixels. drawTiles, drawBullets and drawActors add 16 on entry and subtract it
	 * on exit, so those methods must not return in between.
	 */
	static int viewWidth;
	static int viewHeight;
	/**
	 * Sub-tile scroll shift, set by drawTiles from the focus position; see the worked example
	 * there.
	 */
	public byte cameraOffsetX;
	public byte cameraOffsetY;
	/**
	 * Speech box text, shown while messageTimer is non-zero. showSpeech and hitActor set it, and
	 * clearMessage empties it.
	 */
	public String messageLine1;
	public String messageLine2;
	public String speakerName;
	public int messageTimer;
	public int speakerType;
	/**
	 * Pixel of the corner that caused the last non-zero result from tileBlocked, used by
	 * checkActorHit to change that tile.
	 */
	int collisionX;
	int collisionY;
	/**
	 * True when the pack comes from the /spakdata family, whose index has 2 bytes per entry
	 * instead of 28.
	 */
	boolean splitResources = false;
	/**
	 * Holds one resource entry at a time, so each entry must be at most 1024 bytes for loadImage
	 * to decode it.
	 */
	byte[] readBuffer;
	DataInputStream resourceStream;
	/**
	 * Byte size of each pack entry, in the order loadImage consumes them. resourceIndex is the
	 * next entry, and chunkIndex is the suffix of the last chunk file opened after the first.
	 */
	short[] resourceSizes;
	short resourceIndex = 0;
	short resourceCount = 0;
	short chunkIndex = 0;
	Random rng = new Random();

	/**
	 * Allocates the image tables and a placeholder tile grid. Actors are only created later by
	 * initActors, so no update or draw method may run before that.
	 */
	GameWorld(GameCanvas owner) {
		this.owner = owner;
		tiles = new byte[mapCapacity][mapCapacity];

		actorOrder = new byte[maxActors];

		tileImages	= new Image[tileImageCount];
		spriteFrames = new Image[spriteFrameSets][16];
		objectImages = new Image[objectImageKinds][6*2];
	}

	/**
	 * Creates every actor and projectile entry with health 0, which marks a free slot for
	 * spawnActor and spawnProjectile. Only actors get a 6 by 2 slots table holding an item kind
	 * and a count.
	 */
	public void initActors() {
		actors = new Actor[maxActors];
		projectiles = new Actor[maxProjectiles];
		for (loopIndex=0; loopIndex < maxActors; loopIndex++) {
			actors[loopIndex] = new Actor();
			actorOrder[loopIndex] = (byte)loopIndex;
			actors[loopIndex].slots = new byte[6][2];
		}
		for (loopIndex=0; loopIndex < maxProjectiles; loopIndex++) {
			projectiles[loopIndex] = new Actor();
			}
	}
	/**
	 * Callers reduce the result with % n to pick one of n outcomes.
	 */
	public int nextRandom() {
		return Math.abs(rng.nextInt());
	}
	
	/**
	 * Drops the pack stream and its buffers once all images are read. Exceptions are swallowed, so
	 * if close fails, the fields after it keep their values.
	 */
	public void releaseStreams() {
		try {
			// Release the resource file
			this.resourceStream.close();
			this.resourceStream = null;
			this.readBuffer = null;
			this.resourceSizes = null;
			System.gc();
			} catch(Exception e) {}
	}
	
	/**
	 * Opens the pack and reads its index into resourceSizes, leaving the stream at the start of
	 * entry 0's data. The header is a 2-byte little-endian count. Each entry then has its size as
	 * 2 little-endian bytes, preceded in the /pakdata layout by 26 bytes that are not used. Any
	 * exception is swallowed, which leaves the index partly filled.
	 */
	public void loadResourceIndex() {
		int bytesRead = 0;
		this.readBuffer = new byte[1024];
		try {
			// Attempt to load data chunks 
			InputStream test = null;
			// A /spakdata resource is preferred; without it, the /pakdata layout is used.
			test = getClass().getResourceAsStream("/spakdata");
			if (test == null) {
				splitResources = false;
				this.resourceStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
				} else {
				this.resourceStream = new DataInputStream(test);
				splitResources = true;
				}
			bytesRead = this.resourceStream.read(this.readBuffer, 0, 1);
			byte low = this.readBuffer[0];
			bytesRead = this.resourceStream.read(this.readBuffer, 0, 1);

			// Little-endian, with the second byte high: bytes 0x2C then 0x01 give 0x012C, which is
			// 300.
			this.resourceCount = (short)((0xFF & this.readBuffer[0]) <<8 | (0xFF & low));
			this.resourceSizes = new short[this.resourceCount];
			
		       // In the /pakdata layout each record is 28 bytes, so three entries take 84 bytes
		       // after the 2-byte count.
		       while (this.resourceIndex < this.resourceCount) {
					if (!splitResources) {
				           // Skips 24 bytes, then reads two more bytes that are discarded, before
				           // the size field.
				           for (loopIndex=0; loopIndex<24; loopIndex++) {
				        	   this.resourceStream.readByte();
				           		}
						   bytesRead = this.resourceStream.read(this.readBuffer, 0, 1);
						   byte sizelow = this.readBuffer[0];
						   bytesRead = this.resourceStream.read(this.readBuffer, 0, 1);
						   byte sizehigh = this.readBuffer[0]; // dummy byte
							}
					bytesRead = this.resourceStream.read(this.readBuffer, 0, 1);
					low = this.readBuffer[0];
					bytesRead = this.resourceStream.read(this.readBuffer, 0, 1);
	
					this.resourceSizes[this.resourceIndex] = (short)((0xFF & this.readBuffer[0]) <<8 | (0xFF & low));
	
					this.resourceIndex++;
		       		}
				// Rewinds the entry counter so the first loadImage call decodes entry 0.
				this.resourceIndex = 0;
			} catch ( Exception e ) {}
		}
	
	
	/**
	 * Decodes the next pack entry in index order, so images come out in the order the calls are
	 * made, and the sequence in loadHudImages and loadSprites must match the pack. On any
	 * exception it returns null and leaves resourceIndex unchanged.
	 */
	public Image loadImage(String resourceName) {
		int bytesRead = 0;
		Image image = null;
		try {
			// attempt to read the whole resource
			bytesRead = this.resourceStream.read(this.readBuffer, 0, this.resourceSizes[this.resourceIndex]);
			// A read of -1 means the current chunk is exhausted. The next chunk file, named by the
			// base name plus chunkIndex, is opened; the first rollover opens suffix 1. The entry
			// is then read from the new chunk's start, so an entry must lie wholly in one chunk.
			if (bytesRead == -1) {
				System.gc();
				this.resourceStream.close();
				this.resourceStream = null;
				System.gc();
				// If the data isn't here, perhaps it was split into smaller chunks
				this.chunkIndex += 1;
				if (splitResources)
				{
					this.resourceStream = new DataInputStream(getClass().getResourceAsStream("/spakdata"+chunkIndex));
				} else {
					this.resourceStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"+chunkIndex));
				}
				bytesRead = this.resourceStream.read(this.readBuffer, 0, this.resourceSizes[this.resourceIndex]);
			}
			// A read may return fewer bytes than asked for; the rest of the entry is read in full.
			this.resourceStream.readFully(this.readBuffer, bytesRead, this.resourceSizes[this.resourceIndex] - bytesRead);
			// Channel the bytes into an image and return it
			image = Image.createImage(this.readBuffer, 0, this.resourceSizes[this.resourceIndex]);
			// Advanced only after a successful decode.
			this.resourceIndex += 1;
			return image;
			} catch ( Exception e ) { }
		return null;
	}	

	/**
	 * Reads the first two pack entries. The level-up image is the same object as the banner.
	 */
	public void loadHudImages() {
		try {
			titleImage = loadImage("");
			bannerImage = loadImage("");
			levelUpImage = bannerImage;
		} catch ( Exception e ) { }
	}
	/**
	 * Fills the image tables from the pack in a fixed order, releases the stream, loads the top
	 * bar image from its own file and creates the actor pools. Returns objectImages[0][0], which
	 * is null if any step threw or that entry did not decode, so the caller can test for success.
	 */
	public Image loadSprites() {
		System.gc();
		try {
			// Tile values assigned in one chain share one Image. Values never assigned here stay
			// null.
			tileImages[0] = tileImages[1] = loadImage("");
			tileImages[2] = tileImages[3] = loadImage("");
			tileImages[4] = loadImage("");
			tileImages[5] = loadImage("");
			tileImages[6] = loadImage("");
			tileImages[7] = loadImage("");
			tileImages[8] = loadImage("");	
			tileImages[9]= tileImages[10] = loadImage("");
			tileImages[11] = loadImage("");
			tileImages[12] = loadImage("");
			tileImages[13] = loadImage("");
			tileImages[14] = loadImage("");
			tileImages[15] = loadImage("");
			tileImages[16] = tileImages[17] = loadImage("");
			tileImages[18] =  loadImage("");	
			tileImages[19] = tileImages[20] =  loadImage("");
			tileImages[21] = loadImage("");	
			tileImages[22] = loadImage("");	
			tileImages[23] = loadImage("");	
			tileImages[24] = loadImage("");	
			tileImages[25] = tileImages[26] = loadImage("");	
			tileImages[27] = tileImages[28] = loadImage("");
			tileImages[29] =  loadImage("");	

			tileImages[40] =  loadImage("");
			tileImages[41] = loadImage("");	
			tileImages[42] = loadImage("");	
			tileImages[43] = loadImage("");	
			tileImages[44] = loadImage("");	
			tileImages[45] = loadImage("");	
			tileImages[46] =  loadImage("");	
			tileImages[47] =  loadImage("");	
			tileImages[48] = loadImage("");	
			tileImages[49] = loadImage("");	
			tileImages[50] = loadImage("");	
			tileImages[51] = loadImage("");	
			tileImages[52] =  loadImage("");	
			tileImages[53] =  loadImage("");
			
			tileImages[54] = loadImage("");	
			// Tile 59 reuses the image of tile 54 without reading an entry.
			tileImages[59] =  tileImages[54];
			tileImages[55] = loadImage("");	
			tileImages[56] =  loadImage("");	
			tileImages[57] =  loadImage("");	
			tileImages[58] =  loadImage("");			
			// exitTile is 127, the last index of tileImages.
			tileImages[exitTile] =  loadImage("");

			tileImages[102] = loadImage("");
			// Four images cover the 16 troll frames. With frame = facing/4*4 + animation frame,
			// facings below 8 use the first pair and facings 8 and above the second, each image
			// lasting two animation frames.
			spriteFrames[TYPE_TROLL][0] = spriteFrames[TYPE_TROLL][1] = spriteFrames[TYPE_TROLL][5] = spriteFrames[TYPE_TROLL][4] =  loadImage("");
			spriteFrames[TYPE_TROLL][2] = spriteFrames[TYPE_TROLL][3] = spriteFrames[TYPE_TROLL][6] = spriteFrames[TYPE_TROLL][7] =  loadImage("");
			spriteFrames[TYPE_TROLL][9] = spriteFrames[TYPE_TROLL][8] = spriteFrames[TYPE_TROLL][13] = spriteFrames[TYPE_TROLL][12] =  loadImage("");
			spriteFrames[TYPE_TROLL][10] = spriteFrames[TYPE_TROLL][11] = spriteFrames[TYPE_TROLL][14] = spriteFrames[TYPE_TROLL][15] =  loadImage("");
			spriteFrames[TYPE_BARBARIAN][0] = spriteFrames[TYPE_BARBARIAN][1] = spriteFrames[TYPE_BARBARIAN][5] = spriteFrames[TYPE_BARBARIAN][4] =  loadImage("");
			spriteFrames[TYPE_BARBARIAN][2] = spriteFrames[TYPE_BARBARIAN][3] = spriteFrames[TYPE_BARBARIAN][6] = spriteFrames[TYPE_BARBARIAN][7] =  loadImage("");
			spriteFrames[TYPE_BARBARIAN][9] = spriteFrames[TYPE_BARBARIAN][8] = spriteFrames[TYPE_BARBARIAN][13] = spriteFrames[TYPE_BARBARIAN][12] =  loadImage("");
			spriteFrames[TYPE_BARBARIAN][10] = spriteFrames[TYPE_BARBARIAN][11] = spriteFrames[TYPE_BARBARIAN][14] = spriteFrames[TYPE_BARBARIAN][15] =  loadImage("");
			// Goblins get eight images, one for each half of each facing group: frames 0 and 1, 2
			// and 3, and so on, each share one image.
			spriteFrames[TYPE_GOBLIN][0] = spriteFrames[TYPE_GOBLIN][1] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][3] = spriteFrames[TYPE_GOBLIN][2] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][4] = spriteFrames[TYPE_GOBLIN][5] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][7] = spriteFrames[TYPE_GOBLIN][6] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][8] = spriteFrames[TYPE_GOBLIN][9] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][11] = spriteFrames[TYPE_GOBLIN][10] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][12] = spriteFrames[TYPE_GOBLIN][13] =  loadImage("");
			spriteFrames[TYPE_GOBLIN][15] = spriteFrames[TYPE_GOBLIN][14] =  loadImage("");
			// One entry feeds both fairy frames and frames 0 and 1 of the spark and smoke effects.
			objectImages[EFFECT_SPARK][0] = objectImages[EFFECT_SPARK][1] = spriteFrames[TYPE_FAIRY][0] =
				objectImages[EFFECT_SMOKE][0] = objectImages[EFFECT_SMOKE][1] = spriteFrames[TYPE_FAIRY][1] =  loadImage("");
			spriteFrames[TYPE_OGRE][0] = spriteFrames[TYPE_OGRE][1] =  loadImage("");
			spriteFrames[TYPE_SPRITE][0] = spriteFrames[TYPE_SPRITE][1] =  loadImage("");
			objectImages[2][0] =  loadImage("");
			objectImages[2][1] =  loadImage("");

			objectImages[4][0] = objectImages[4][1] = objectImages[4][2] =  loadImage("");
			// Arrows, bolts, the cast base and cast arrows share frame 0. Rocks, fireballs, cast
			// bolts and cast rocks share the next entry.
			objectImages[PROJ_ARROW][0] = objectImages[PROJ_CAST_BASE][0] = objectImages[PROJ_BOLT][0] = objectImages[PROJ_CAST_ARROW][0] =  loadImage("");
			objectImages[PROJ_ROCK][0] = objectImages[PROJ_CAST_BOLT][0] = objectImages[PROJ_FIREBALL][0] = objectImages[PROJ_CAST_ROCK][0] =  loadImage("");

			objectImages[5][0] =  loadImage("");
			objectImages[5][1] =  loadImage("");

			// Rows 0 and 6 share two images as animation frames. Row 0 uses the first image for
			// frames 0, 1, 7 and 8 and the second for 2 to 6. Row 6 uses the first for 0, 1, 5 and
			// 6 and the second for 2 to 4.
			objectImages[0][8] = objectImages[0][0] = objectImages[0][7] = objectImages[0][1] =  
			objectImages[6][0] = objectImages[6][6] = objectImages[6][1] = objectImages[6][5] = loadImage("");
			objectImages[0][6] = objectImages[0][2] = objectImages[6][2] = objectImages[6][4] = objectImages[0][4] = 
				objectImages[0][5] = objectImages[0][3] = objectImages[6][3] = loadImage("");
			objectImages[7][0] = objectImages[7][6] = objectImages[7][1] = objectImages[7][5] = loadImage("");
			objectImages[7][2] = objectImages[7][4] = objectImages[7][3] = loadImage("");

			objectImages[EFFECT_GLOW][0] = objectImages[EFFECT_GLOW][6] = objectImages[EFFECT_GLOW][1] = objectImages[EFFECT_GLOW][5] = loadImage(""); 
			objectImages[EFFECT_GLOW][2] = objectImages[EFFECT_GLOW][4] = objectImages[EFFECT_GLOW][3] = loadImage("");
			objectImages[8][0] = loadImage("");

			objectImages[SPRITE_BLOOD][0] = loadImage("");
			objectImages[SPRITE_BLOOD][1] = loadImage("");
			objectImages[SPRITE_BLOOD][2] = loadImage("");
			
			// Item icons are grouped so several kinds share one image. Only column 0 is used for
			// items.
			objectImages[ITEM_HEALTH][0] = objectImages[ITEM_MANA][0] = objectImages[ITEM_INVUN][0] =  loadImage("");
			objectImages[ITEM_INVIS][0] = objectImages[ITEM_PROT][0] =  loadImage("");
			objectImages[ITEM_FLIES][0] = objectImages[ITEM_WISPS][0] = objectImages[ITEM_SPIDER][0] = objectImages[ITEM_FREEZE][0] = 
				objectImages[ITEM_LEVELUP][0] = objectImages[ITEM_BURN][0] = objectImages[ITEM_BLUST][0] =loadImage("");
			objectImages[ITEM_DRAIN][0] = objectImages[ITEM_FIRE][0] = objectImages[ITEM_FROST][0] =  loadImage("");
			objectImages[ITEM_FOOD][0] =  loadImage("");
			objectImages[ITEM_MAP][0] =  loadImage("");
			objectImages[ITEM_CHEST][0] = loadImage("");
			objectImages[ITEM_FIST][0] = loadImage("");

			// The pack stream is released before the separate top bar image and the pools are
			// created.
			releaseStreams();
			topbarImage = Image.createImage("/topbar_128.png");

			System.gc();
			// The actor and projectile pools exist only from this point.
			initActors();
			} catch (Exception e) { objectImages[0][0] = null; }
			
			return objectImages[0][0];
	}
	/**
	 * Closes any speech box and upgrade offer and resets the slot cursor to 0.
	 */
	void clearMessage() {
		selectedSlot = 0;
		upgradeSelection = 0;
		speakerType = 0;
		messageTimer = 0;
		messageLine2 = messageLine1 = speakerName = "";
	}
	
	/**
	 * Clears the score, counters and carried stats for a new game. With savedHealthMax back at 0,
	 * spawnFromMap keeps the player's default spawn stats.
	 */
	public void resetStats() {
		attackCount = 0;
		restCounter = 0;
		resetCounter = 0;
		experience = 0;
		score = savedStrength = savedSpeed = savedManaMax = savedHealthMax = idleCounter = 0;
		for (loopIndex=0; loopIndex < 6; loopIndex++) {
			savedInventory[loopIndex][0] = 0;
			savedInventory[loopIndex][1] = 0;
		}

	}
	/**
	 * Copies the current player's stats and six slots into the static carry-over fields.
	 * spawnFromMap restores them on the next level when savedHealthMax is non-zero.
	 */
	public void savePlayerStats() {
		savedHealthMax = actors[playerIndex].maxHealth;
		savedManaMax = actors[playerIndex].maxMana;
		savedSpeed = actors[playerIndex].speed;
		savedStrength = actors[playerIndex].strength;
		for (loopIndex=0; loopIndex < 6; loopIndex++) {
			savedInventory[loopIndex][0] = actors[playerIndex].slots[loopIndex][0];
			savedInventory[loopIndex][1] = actors[playerIndex].slots[loopIndex][1];
			}
		}
	/**
	 * Reads a map resource: a width byte, a height byte, then width times height tile bytes, row
	 * by row. A 32 by 24 map has 768 tile bytes after its 2-byte header. Exceptions are swallowed,
	 * leaving whatever grid was built.
	 */
	public void loadMap(String charmap) {
		try {
			byte[] data = new byte[4];
			InputStream file;
			DataInputStream ds = new DataInputStream(file = getClass()
					.getResourceAsStream(charmap));
			ds.read(data, 0, 1);
			mapCapacity = mapWidth = data[0];
			ds.read(data, 0, 1);
			mapHeight = data[0];
			if (mapHeight > mapCapacity) {
				mapCapacity = mapHeight;
			}
			// Sized exactly to the map, so every index must stay below mapWidth and mapHeight.
			tiles = new byte[mapWidth][mapHeight];

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					ds.read(data, 0, 1);
					tiles[x][y] = data[0];
				}
			}
			ds.close();
			ds = null;
			file = null;
		} catch (Exception e) {
		}
	}
	/**
	 * Clears all input flags, loads the map for levelIndex and repopulates it. Requires initActors
	 * to have run, since it writes to the projectile pool.
	 */
	public void startLevel() {
		tick = 0;
		levelLoaded = actionPressed = moveActive = heldDownRight = heldDownAlt = heldDownLeft = heldRightAlt = fireHeld =
		heldLeftAlt = heldUpRight = heldUpAlt = heldUpLeft = rangeHeld = heldRight = heldLeft = heldDown = heldUp =
		guardHeld = keyActionA = moveActiveAlt = heldDownRightAlt = heldDownThird = heldDownLeftAlt = heldRightThird =
		fireHeldAlt = heldLeftThird = heldUpRightAlt = heldUpThird = heldUpLeftAlt = cycleSlot = heldRightSecond =
		heldLeftSecond = heldDownSecond = heldUpSecond = false;
		
		// levelIndex 0 loads /maps/1.MAP.
		loadMap("/maps/" + (levelIndex + 1) + ".MAP");
		// The pool must be emptied before spawnFromMap, whose items take the first entries with
		// health 0.
		for (int idx = 0; idx < maxProjectiles; idx++) {
			projectiles[idx].health = 0;
		}
		experience = 0;
		attackCount = 0;
		selectedSlot = 0;	
		spawnFromMap();

		clearMessage();
	}
	/**
	 * Frees every actor and spawns the player first, so it takes slot 0. It then restores carried
	 * stats and scans the grid for marker tiles, replacing each with floor.
	 */
	void spawnFromMap() {
			byte spawnedActor = 0;
			for (int idx = 0; idx < maxActors; idx++) {
				actors[idx].health = 0;
				}
			// With all slots free, spawnActor returns 0, so the player and the camera start on
			// actor 0.
			playerIndex = focusIndex = spawnActor(TYPE_GOBLIN, TYPE_TROLL);
			// A non-zero savedHealthMax means a previous level saved stats. Health and mana are
			// refilled to the saved maximums.
			if (savedHealthMax != 0) {
				actors[playerIndex].health = actors[playerIndex].maxHealth = savedHealthMax;
				actors[playerIndex].mana = actors[playerIndex].maxMana = savedManaMax;
				actors[playerIndex].speed = (byte)savedSpeed;
				actors[playerIndex].strength = (byte)savedStrength;
				
				for (loopIndex=0; loopIndex < 6; loopIndex++) {
					actors[playerIndex].slots[loopIndex][0] = (byte)savedInventory[loopIndex][0];
					actors[playerIndex].slots[loopIndex][1] = (byte)savedInventory[loopIndex][1];
					}
				}

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					switch (tiles[x][y]) {
					// Tile 70 places the player and gives it 15 to 24 mana, replacing any restored
					// value.
					case 70:
						  spawnedActor = focusIndex;
						  actors[spawnedActor].posX = x * tileSize;
						  actors[spawnedActor].posY = y * tileSize;
						  actors[spawnedActor].mana = (byte)(15 + nextRandom() % 10);
						  break;
					// Markers 71 to 88 come in triples per kind and team: plain, doubled strength
					// and health, or mana of 20 plus 10 per level.
					case 71:
						  spawnedActor = spawnActor(TYPE_GOBLIN, TYPE_BARBARIAN);
						  break;
					case 72:
						spawnedActor = spawnActor(TYPE_GOBLIN, TYPE_BARBARIAN);
						actors[spawnedActor].strength *= 2;
						actors[spawnedActor].health  *= 2; 
						break;
					// At levelIndex 2 this mana is 40.
					case 73:
						spawnedActor = spawnActor(TYPE_GOBLIN, TYPE_BARBARIAN);
						actors[spawnedActor].mana = (20 + levelIndex * 10); 
						break;
					case 74:
						spawnedActor = spawnActor(TYPE_GOBLIN, TYPE_TROLL);
						break;
					case 75:
						spawnedActor = spawnActor(TYPE_GOBLIN, TYPE_TROLL);
						actors[spawnedActor].strength *= 2;
						actors[spawnedActor].health  *= 2; 
						break;
					case 76:
						spawnedActor = spawnActor(TYPE_GOBLIN, TYPE_TROLL);
						actors[spawnedActor].mana = (20 + levelIndex * 10); 
						break;
					case 77:
						spawnedActor = spawnActor(TYPE_TROLL, TYPE_BARBARIAN);
						break;
					case 78:
						spawnedActor = spawnActor(TYPE_TROLL, TYPE_BARBARIAN);
						actors[spawnedActor].strength *= 2;
						actors[spawnedActor].health  *= 2; 
						break;
					case 79:
						spawnedActor = spawnActor(TYPE_TROLL, TYPE_BARBARIAN);
						actors[spawnedActor].mana = (20 + levelIndex * 10); 
						break;
					case 80:
						spawnedActor = spawnActor(TYPE_TROLL, TYPE_TROLL);
						break;
					case 81:
						spawnedActor = spawnActor(TYPE_TROLL, TYPE_TROLL);
						actors[spawnedActor].strength *= 2;
						actors[spawnedActor].health  *= 2; 
						break;
					case 82:
						spawnedActor = spawnActor(TYPE_TROLL, TYPE_TROLL);
						actors[spawnedActor].mana = (20 + levelIndex * 10); 
						break;
					case 83:
						spawnedActor = spawnActor(TYPE_BARBARIAN, TYPE_BARBARIAN);
						break;
					case 84:
						spawnedActor = spawnActor(TYPE_BARBARIAN, TYPE_BARBARIAN);
						actors[spawnedActor].strength *= 2;
						actors[spawnedActor].health  *= 2; 
						break;
					case 85:
						spawnedActor = spawnActor(TYPE_BARBARIAN, TYPE_BARBARIAN);
						actors[spawnedActor].mana = (20 + levelIndex * 10); 
						break;
					case 86:
						spawnedActor = spawnActor(TYPE_BARBARIAN, TYPE_TROLL);
						break;
					case 87:
						spawnedActor = spawnActor(TYPE_BARBARIAN, TYPE_TROLL);
						actors[spawnedActor].strength *= 2;
						actors[spawnedActor].health  *= 2; 
						break;
					case 88:
						spawnedActor = spawnActor(TYPE_BARBARIAN, TYPE_TROLL);
						actors[spawnedActor].mana = (20 + levelIndex * 10); 
						break;
					// Markers 90 to 98 spawn the other kinds; fairies also get level-scaled mana.
					case 90:
						spawnedActor = spawnActor(TYPE_FAIRY, TYPE_BARBARIAN) ;
						actors[spawnedActor].mana = (20 + levelIndex * 10);
						break;
					case 91:
						spawnedActor = spawnActor(TYPE_FAIRY, TYPE_TROLL) ;
						actors[spawnedActor].mana = (20 + levelIndex * 10);
						break;
					case 92:
						spawnedActor = spawnActor(TYPE_ARCHER, TYPE_BARBARIAN);
						break;
					case 93:
						spawnedActor = spawnActor(TYPE_ARCHER, TYPE_TROLL);
						break;
					case 94:
						spawnedActor = spawnActor(TYPE_WIZARD, TYPE_BARBARIAN); 
						break;
					case 95:
						spawnedActor = spawnActor(TYPE_WIZARD, TYPE_TROLL); 
						break;
					case 96:
						spawnedActor = spawnActor(TYPE_OGRE, TYPE_BARBARIAN); 
						break;
					case 97:
						spawnedActor = spawnActor(TYPE_SPRITE, TYPE_BARBARIAN); 
						break;
					case 98:
						spawnedActor = spawnActor(TYPE_SPRITE, TYPE_TROLL); 
						break;
					// Markers 100 to 118 place items with a count of 5 to 9 from spawnProjectile,
					// raised further below.
					case 100:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_HEALTH, (byte)0);
						break;
					case 101:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_MANA, (byte)0);
						break;
					case 102:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_INVUN, (byte)0);
						break;
					case 103:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_INVIS, (byte)0);
						break;
					case 104:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_PROT, (byte)0);
						break;
					case 105:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_FLIES, (byte)0);
						break;
					case 106:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_WISPS, (byte)0);
						break;
					case 107:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_SPIDER, (byte)0);
						break;
					case 108:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_BLUST, (byte)0);
						break;
					case 109:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_DRAIN, (byte)0);
						break;
					case 110:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_BURN, (byte)0);
						break;
					case 111:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_FIRE, (byte)0);
						break;
					case 112:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_FROST, (byte)0);
						break;
					case 113:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_FREEZE, (byte)0);
						break;
					case 114:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_LEVELUP, (byte)0);
						break;
					case 115:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_FOOD, (byte)0);
						break;
					case 116:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_MAP, (byte)0);
						break;
					case 117:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_CHEST, (byte)0);
						break;
					case 118:
						spawnedActor = (byte)spawnProjectile(x, y, 0, ITEM_FIST, (byte)0);
						break;
					default:
						break;
					}
					// Actor markers set the actor's position in pixels: tile (3, 5) puts the actor
					// at (48, 80).
					if (tiles[x][y] >= 70 && tiles[x][y] <= 99) {
						actors[spawnedActor].posX=x * tileSize;
						actors[spawnedActor].posY=y * tileSize;
						// replace the spawn marker with the floor to its left
						if (tiles[x - 1][y] == 41) {
							tiles[x][y] = 42;
						} else {
							tiles[x][y] = tiles[x - 1][y];
						}
					}
					if (tiles[x][y] >= 100 && tiles[x][y] <= 125) {
				        		  // Counts grow with the marker value. Markers 100 to 103 keep 5
				        		  // to 9, higher markers add 5, and 112 and 113 add 5 more, so a
				        		  // frost marker yields 15 to 19.
				        		  if (tiles[x][y] > 103) projectiles[spawnedActor].health+=5;
				        		  if (tiles[x][y] == 112 || tiles[x][y] == 113)  projectiles[spawnedActor].health+=5;
				        		  projectiles[spawnedActor].posX=x * tileSize;
				        		  projectiles[spawnedActor].posY=y * tileSize;
					          tiles[x][y] = tiles[x - 1][y];
					}
				}
			}
	}
	
	/**
	 * Takes the first actor with health 0, resets its motion and slots, and sets stats by kind.
	 * Returns maxActors without changing anything when the pool is full. The team argument is
	 * stored as given.
	 */
	byte spawnActor(byte type, int team) {
		int randTry = 0;
		byte actorIndex;
		// A dead actor must have health exactly 0 to be reused; hitActor sets it to 0 on death.
		for (actorIndex = 0; actorIndex < maxActors; actorIndex++) {
			if (actors[actorIndex].health == 0) {
				break;
			}
		}
		if (actorIndex == maxActors) {
			return actorIndex;
		}
		// The default position is tile (10, 10), which is 160 pixels on each axis; callers move
		// the actor afterwards.
		actors[actorIndex].posX = 10;
		actors[actorIndex].posY = 10;
		actors[actorIndex].posX *= 16;
		actors[actorIndex].posY *= 16;
		actors[actorIndex].width=24;
		actors[actorIndex].height=33;
		actors[actorIndex].zHeight=0;
		actors[actorIndex].velX=0;
		actors[actorIndex].velY=0;
		actors[actorIndex].moving = 0;
		actors[actorIndex].animTick = 0;
		actors[actorIndex].kind = type;
		actors[actorIndex].team = (byte)team;
		actors[actorIndex].facingScale = 1;
		actors[actorIndex].xp = 0;
		// Stats scale with levelIndex. A troll at level 1 gets maxHealth 10 plus 0 to 9 and a
		// strength of 2 or 3.
		if (type == TYPE_TROLL) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 3;
			actors[actorIndex].health= (actors[actorIndex].maxHealth= (byte)(5 + levelIndex * 5 +  nextRandom() % (5 + levelIndex * 5)));
			actors[actorIndex].maxMana = 10; 
			actors[actorIndex].mana = 0;
			actors[actorIndex].friction = 1;
			actors[actorIndex].accel = 2;
			actors[actorIndex].speed = 3;
			actors[actorIndex].strength = (byte)(1 + levelIndex +  nextRandom() % (1 + levelIndex));
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].aggression = (byte)(levelIndex + 1);
			} else if (type == TYPE_BARBARIAN) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].health = (actors[actorIndex].maxHealth = (byte)(10 + levelIndex * 10 +  nextRandom() % (5 + levelIndex * 5)));
			actors[actorIndex].maxMana = 10; 
			actors[actorIndex].mana = 0; 
			actors[actorIndex].friction = 2;
			actors[actorIndex].accel = 3;
			actors[actorIndex].speed = 5;
			actors[actorIndex].strength = (byte)(2 + levelIndex +  nextRandom() % (1 + levelIndex));
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].aggression = (byte)(levelIndex + 1);
			} else if (type == TYPE_GOBLIN) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].health= (actors[actorIndex].maxHealth= (byte)(10 + levelIndex * 10 +  nextRandom() % (10)));
			actors[actorIndex].maxMana = 20; 
			actors[actorIndex].mana = 0;
			actors[actorIndex].friction = 2;
			actors[actorIndex].accel = 4;
			actors[actorIndex].speed = 4;
			actors[actorIndex].strength = 3;
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].width=10;
			actors[actorIndex].height=10;
			actors[actorIndex].aggression = (byte)(4 +  nextRandom() % (8));
		} else if (type == TYPE_FAIRY) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].maxHealth = 20;
			actors[actorIndex].health=  20;
			actors[actorIndex].maxMana = 20; 
			actors[actorIndex].mana = 20;
			actors[actorIndex].friction = 1;
			actors[actorIndex].accel = 2;
			actors[actorIndex].speed = 3;
			actors[actorIndex].strength = (byte)(1 + levelIndex +  nextRandom() % (1 + levelIndex));
			actors[actorIndex].aggression = (byte)(4 + levelIndex +  nextRandom() % (3));
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].width=10;
			actors[actorIndex].height=10;
			actors[actorIndex].xp = (byte)( nextRandom() % (1+levelIndex));
			} else if (type == TYPE_ARCHER) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].maxHealth = 10;
			actors[actorIndex].health=  20;
			actors[actorIndex].maxMana = 20; 
			actors[actorIndex].mana = 0;
			actors[actorIndex].friction = 1;
			actors[actorIndex].accel = 2;
			actors[actorIndex].speed = 5;
			actors[actorIndex].strength = (byte)(1 + levelIndex);
			actors[actorIndex].aggression = (byte)(5 + levelIndex +  nextRandom() % (3));
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].width=10;
			actors[actorIndex].height=10;
			actors[actorIndex].xp = (byte)( nextRandom() % (1+levelIndex));
			} else if (type == TYPE_OGRE) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].maxHealth = 100;
			actors[actorIndex].health=  10;
			actors[actorIndex].maxMana = 100; 
			actors[actorIndex].mana = 0;
			actors[actorIndex].friction = 1;
			actors[actorIndex].accel = 2;
			actors[actorIndex].speed = 3;
			actors[actorIndex].strength = 1;
			actors[actorIndex].aggression = (byte)(2 + levelIndex +  nextRandom() % (3));
			actors[actorIndex].strength = 5;
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].width=10;
			actors[actorIndex].height=10;
			actors[actorIndex].xp = (byte)( nextRandom() % (1+levelIndex));
		} else if (type == TYPE_WIZARD) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].maxHealth = 100;
			actors[actorIndex].health=  5 + levelIndex*2;
			actors[actorIndex].maxMana = 100;
			actors[actorIndex].mana = 0;
			actors[actorIndex].friction = 1;
			actors[actorIndex].accel = 2;
			actors[actorIndex].speed = 3;
			actors[actorIndex].strength = (byte)(3 + levelIndex +  nextRandom() % (1 + levelIndex));
			actors[actorIndex].aggression = (byte)(2 + levelIndex +  nextRandom() % (3));
			actors[actorIndex].strength = 5;
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].width=10;
			actors[actorIndex].height=10;
			actors[actorIndex].xp = (byte)( nextRandom() % (1+levelIndex));
		} else if (type == TYPE_SPRITE) {
			actors[actorIndex].frameCount = 4;
			actors[actorIndex].frameDelay = 2;
			actors[actorIndex].maxHealth = 100;
			actors[actorIndex].health=  10 + levelIndex*2;
			actors[actorIndex].maxMana = 100; 
			actors[actorIndex].mana = 0;
			actors[actorIndex].friction = 1;
			actors[actorIndex].accel = 2;
			actors[actorIndex].speed = 3;
			actors[actorIndex].strength = (byte)(1 + levelIndex);
			actors[actorIndex].aggression = (byte)(2 + levelIndex +  nextRandom() % (3));
			actors[actorIndex].strength = 1;
			actors[actorIndex].facingScale = 2;
			actors[actorIndex].width=10;
			actors[actorIndex].height=10;
			actors[actorIndex].xp = (byte)( nextRandom() % (1+levelIndex));
		}

		// The player's side gains 5 aggression, which raises the per-frame chance of heading for
		// the focus actor in updateMonsterAI by 5 in 40.
		if (team == TYPE_TROLL) {
			actors[actorIndex].aggression += 5;
			}

		actors[actorIndex].statusType = 0;
		actors[actorIndex].statusTimer = 0;
		// Random facing from 0 to 14.
		actors[actorIndex].facing = (byte) (nextRandom() % 15);
		actors[actorIndex].gravity = 0;
		actors[actorIndex].baseDamage = 8;

		for (loopIndex=0; loopIndex < (6); loopIndex++) {
			actors[actorIndex].slots[loopIndex][0] = 0;
			actors[actorIndex].slots[loopIndex][1] = 0;
		}
		// Difficulty 2 doubles strength and difficulty 3 triples it; other values leave it as set.
		if (owner.difficulty == 2) {
			actors[actorIndex].strength *= 2;
			}
		else if (owner.difficulty == 3) {
			actors[actorIndex].strength *= 3;
			}

		// Leaves loopIndex at 0 after the slot loop above.
		loopIndex=0;
		return actorIndex;
	}

	/**
	 * Keeps the camera centre inside the map: never below half the view, and never above the map
	 * width minus half the view plus 16. With a 144-pixel view and a 40-tile map, the range is 72
	 * to 584.
	 */
	int clampCameraX(int x) {
		if (x < viewWidth / 2) return viewWidth / 2;
		else if (x > mapWidth * tileSize - viewWidth / 2 + 16) return mapWidth * tileSize - viewWidth / 2 + 16;
		else return x;
	}

	/**
	 * Same clamp vertically, with a 32-pixel margin at the bottom: a 160-pixel view on a 30-tile
	 * map allows 80 to 432.
	 */
	int clampCameraY(int y) {
		if (y < viewHeight / 2) return viewHeight / 2;
		else if (y > mapHeight * tileSize - viewHeight / 2 + 32) return mapHeight * tileSize - viewHeight / 2 + 32;
		else return y;
	}

	/**
	 * Draws the visible window of tiles. Phase 0 draws the ground, using tile 1's image under
	 * values 40 to 46 and skipping 52 to 55 and 59. Phase 1 draws only those overlay values, so it
	 * can paint them over whatever is drawn between the two calls.
	 */
	void drawTiles(Object gfx, int phase) {
		// Widening by one tile covers the partial tile at each edge; the matching subtraction at
		// the end restores the field.
		viewWidth += 16;
		viewHeight += 16;
		byte tileRow, tileColumn;
		// The focus actor's tile column and row, clamped so the window stays inside the map. With
		// a 144-pixel view the half-width is 4 tiles, so on a 40-tile map the column stays between
		// 4 and 36.
		tileRow = (byte)(actors[focusIndex].posX / tileSize);
		tileColumn = (byte)(actors[focusIndex].posY / tileSize);

		if (tileRow >= mapWidth - viewWidth / tileSize / 2) {
			tileRow = (byte)(mapWidth - viewWidth / tileSize / 2);
		}
		if (tileRow <= viewWidth / tileSize / 2) {
			tileRow = (byte)(viewWidth / tileSize / 2);
		}
		if (tileColumn >= mapHeight - viewHeight / tileSize / 2) {
			tileColumn = (byte)(mapHeight - viewHeight / tileSize / 2);
		}
		if (tileColumn <= viewHeight / tileSize / 2) {
			tileColumn = (byte)(viewHeight / tileSize / 2);
		}
		int centerX, centerY;
		centerX = clampCameraX(actors[focusIndex].posX);
		centerY = clampCameraY(actors[focusIndex].posY);
		// Pixel shift inside the tile. Focus at x 200 gives column 12 and 16 - (200 - 192) = 8.
		// Tile 12 is then drawn at 56, so world x 200 lands at screen 64, matching drawActors.
		cameraOffsetX = (byte)(tileSize - (centerX - (tileRow * tileSize)));
		cameraOffsetY = (byte)(tileSize - (centerY - (tileColumn * tileSize)));
		
		byte startX = (byte)(tileRow - viewWidth / tileSize / 2);
		byte startY = (byte)(tileColumn - viewHeight / tileSize / 2);
		// Two extra columns and rows beyond the view, cut to the map size.
		int endX = startX + (viewWidth / tileSize) + 2;
		if (endX > mapWidth) endX = mapWidth;
		int endY = startY + (viewHeight / tileSize) + 2;
		if (endY > mapHeight) endY = mapHeight;

		// Negative starts are raised only after the ends are computed.
		if (startY < 0) startY = 0;
		if (startX < 0) startX = 0;
		for (byte y = startY; y < endY; y++) {
			for (byte x = startX; x < endX; x++) {
					byte t = (byte)tiles[x][y];
					if (phase == 0) {
						// Tiles 40 to 46 get the floor image in phase 0, so the ground under them
						// is filled.
						if (t >= 40 && t <= 46) {drawImage2(gfx, tileImages[1], (x - (startX)) * tileSize - tileSize + cameraOffsetX, (y - (startY)) * tileSize - tileSize + cameraOffsetY,	Graphics.TOP | Graphics.LEFT);
						} else if ((t < 52 || t > 55) && t != 59) { 
							drawImage2(gfx, tileImages[t], (x - (startX)) * tileSize - tileSize + cameraOffsetX, (y - (startY)) * tileSize - tileSize + cameraOffsetY, Graphics.TOP | Graphics.LEFT);
							}
					} else {
						// Phase 1 draws the tiles that phase 0 skipped or covered with floor.
						if (t >= 40 && t <= 46 || t >= 52 && t <= 55 || t == 59) { 
							drawImage2(gfx, tileImages[t], (x - (startX)) * tileSize - tileSize + cameraOffsetX, (y - (startY)) * tileSize - tileSize + cameraOffsetY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				
				}
			// Restores the view size widened on entry.
			viewWidth -= 16;
			viewHeight -= 16;
		}

	// switch control to the next living allied actor within view
	int findNearbyTarget() {
		
		// The first pass scans indices after the current player, so repeated presses cycle
		// forward. A candidate must be alive, on the player's team, of kind 0 to 2, and within
		// half the view of the player on both axes.
		for (byte index = (byte) (playerIndex + 1); index < maxActors; index++) {
			if (actors[index].health > 0 && actors[index].team == TYPE_TROLL && actors[index].kind <= TYPE_GOBLIN) {
				// Distance is measured to the candidate's x minus half its width.
				if (Math.abs(actors[playerIndex].posX - (actors[index].posX - actors[index].width / 2)) < viewWidth / 2 &&
					Math.abs(actors[playerIndex].posY - (actors[index].posY - actors[index].height / 2)) < viewHeight / 2) {
					focusIndex = index;
					playerIndex = index;
					owner.sound.play(11);
					return 1;
					}
				}
			}
		// The second pass wraps around from 0 and can land back on the current actor if it is
		// still alive. Returns 0 when nobody qualifies, leaving control unchanged.
		for (byte index = 0; index < maxActors; index++) {
			if (actors[index].health > 0 && actors[index].team == TYPE_TROLL && actors[index].kind <= TYPE_GOBLIN) {
				if (Math.abs(actors[playerIndex].posX - (actors[index].posX - actors[index].width / 2)) < viewWidth / 2 &&
					Math.abs(actors[playerIndex].posY - (actors[index].posY - actors[index].height / 2)) < viewHeight / 2) {
					focusIndex = index;
					playerIndex = index;
					owner.sound.play(11);
					return 1;
					}
				}
			}
		return 0;
	}

	
	/**
	 * Casts the untyped graphics and image arguments for a single drawImage call.
	 */
	public void drawImage2(Object gfx, Object img, int x, int y, int anchor) {
		((Graphics)gfx).drawImage((Image) img, x, y, anchor);
		}
	/**
	 * Applies one frame of player input: slot cycling, control swap, the upgrade menu, jumping or
	 * dropping, facing from direction keys, and using the selected item. It ends by clearing the
	 * one-shot flags.
	 */
	protected void updatePlayerInput(Object gfx) {
		// Reset each frame; the direction keys below set it back to 1.
		actors[playerIndex].moving = 0;	
		
		// The slot cursor wraps from 5 back to 0.
		if (cycleSlot) {
			selectedSlot++;
			if (selectedSlot > 5) {selectedSlot = 0;}
		}
		// Control switches only when no upgrade offer is open.
		if (actionPressed) {
			if (upgradeSelection == 0) {findNearbyTarget();}
			actionPressed = false;
			}
		if (heldDownRight) {
			
			}
		if (fireHeld || fireHeldAlt) {
			// With an offer open, the fire key applies the chosen upgrade. The caps are maxHealth
			// and maxMana 120, strength 20 and speed 10. Speed 10 keeps 15 - speed at 5 in
			// checkMeleeHit.
			if (upgradeSelection > 0) {// Use selected upgrade offer
				if (upgradeSelection == 1) {
					// At a cap the method returns at once, leaving the offer open for another
					// choice and skipping the flag clearing at the end.
					if (actors[playerIndex].maxHealth > 110) {return;}
					actors[playerIndex].maxHealth += 10; 
					}
				if (upgradeSelection == 2) {
					if (actors[playerIndex].maxMana > 110) {return;}
					actors[playerIndex].maxMana += 10;
					}
				if (upgradeSelection == 3) {
					if (actors[playerIndex].strength > 18) {return;}
					actors[playerIndex].strength += 2; 
					}
				if (upgradeSelection == 4) {
					if (actors[playerIndex].speed > 9) {return;}
					actors[playerIndex].speed += 1; 
					}
					
				upgradeSelection = 0; 
				owner.sound.play(8);
				fireHeld = false;
			} else {
			// With an empty slot, fire is a jump, allowed only on the ground.
			if (actors[playerIndex].slots[selectedSlot][0] == 0) {
				if (actors[playerIndex].zHeight == 0) { // jump
					owner.sound.play(15);
					// applyPhysics decrements zVelocity before adding it. Speed 4 gives 4, then
					// heights 3, 5, 6, 6, 5, 3, and finally 0 when the height would go negative.
					actors[playerIndex].zVelocity = (byte) (2 + actors[playerIndex].speed / 2);
					// Advances one animation frame, wrapping by the full cycle length.
					actors[playerIndex].animTick += actors[playerIndex].frameDelay;
					if (actors[playerIndex].animTick >= actors[playerIndex].frameCount * actors[playerIndex].frameDelay - 1)
						actors[playerIndex].animTick -= actors[playerIndex].frameCount * actors[playerIndex].frameDelay;
					}
				}else {
				// Drop the item of the selected slot on the ground
				if (tiles[(actors[playerIndex].posX + 4) / tileSize][(actors[playerIndex].posY + 16) / tileSize] < 40) {
					// Drops only onto a tile value below 40 under the player's feet, sampled at x
					// + 4 and y + 16.
					byte slot;
					slot = (byte)spawnProjectile(actors[playerIndex].posX, actors[playerIndex].posY + 16, 0,  actors[playerIndex].slots[selectedSlot][0], (byte)0);
					// A full pool returns maxProjectiles, and the item stays in the slot.
					// Otherwise its count moves to the ground entry's health, where items do not
					// age.
					if (slot < maxProjectiles) {
						projectiles[slot].health = actors[playerIndex].slots[selectedSlot][1];
						actors[playerIndex].slots[selectedSlot][0] = 0;
						owner.sound.play(12);
					}
				}
			}
		}
	}
			// Up and down move the upgrade cursor through 1 to 4 with wrap, one step every fourth
			// tick, and also set facing.
			if (heldUp || heldUpAlt || heldUpSecond || heldUpThird) {
				if (upgradeSelection > 0 && tick % 4 == 0) {
					upgradeSelection -= 1; if (upgradeSelection == 0) upgradeSelection = 4;
					owner.sound.play(11);
				}
				// Four-way facings on the 0 to 15 scale: 0 up, 4 right, 8 down, 12 left. Later
				// keys override earlier ones.
				actors[playerIndex].facing = 0;
				actors[playerIndex].moving = 1;
			}
			if (heldRight || heldRightAlt || heldRightSecond
			|| heldRightThird) {
			actors[playerIndex].facing = 4;
			actors[playerIndex].moving = 1;
			}
			if (heldDown || heldDownAlt || heldDownSecond
			|| heldDownThird) {
				if (upgradeSelection > 0) {
					if (tick % 4 == 0) {
						upgradeSelection += 1; if (upgradeSelection == 5) upgradeSelection = 1;
					}
					owner.sound.play(11);
				}
				actors[playerIndex].facing = 8;
				actors[playerIndex].moving = 1;
			}
			if (heldLeft || heldLeftAlt
			|| heldLeftSecond || heldLeftThird) {
			actors[playerIndex].facing = 12;
			actors[playerIndex].moving = 1;
			}
			// goblins and fairies can move diagonally
			if (actors[playerIndex].kind == TYPE_GOBLIN 
			|| actors[playerIndex].kind == TYPE_FAIRY) {
				// Diagonals 2, 6, 10 and 14 come from a dedicated key or from a pair of keys in
				// the same group. They are checked last, so they win.
				if (heldUpRight
				|| (heldUpAlt && heldRightAlt)
				|| (heldUp && heldRight)
				|| heldUpRightAlt
				|| (heldUpThird && heldRightThird)
				|| (heldUpSecond && heldRightSecond)) {
				actors[playerIndex].facing = 2;
				actors[playerIndex].moving = 1;
				}
				if (heldDownRight
				|| ((heldDownAlt || fireHeld) && heldRightAlt)
				|| (heldDown && heldRight)
				|| heldDownRightAlt
				|| ((heldDownThird || fireHeldAlt) && heldRightThird)
				|| (heldDownSecond && heldRightSecond)) {
				actors[playerIndex].facing = 6;
				actors[playerIndex].moving = 1;
				}
				if (heldDownLeft
				|| ((heldDownAlt || fireHeld) && heldLeftAlt)
				|| (heldDown && heldLeft)
				|| heldDownLeftAlt
				|| ((heldDownThird || fireHeldAlt) && heldLeftThird)
				|| (heldDownSecond && heldLeftSecond)) {
				actors[playerIndex].facing = 10;
				actors[playerIndex].moving = 1;
				}
				if (heldUpLeft
				|| (heldUpAlt && heldLeftAlt)
				|| (heldUp && heldLeft)
				|| heldUpLeftAlt
				|| (heldUpThird && heldLeftThird)
				|| (heldUpSecond && heldLeftSecond)) {
				actors[playerIndex].facing = 14;
				actors[playerIndex].moving = 1;
				}
		}
			// Without the use key the player stops walking. With it, an empty or fist slot means
			// walk-attack with a faster animation, and any other slot is used once the cooldown is
			// 0.
			if (!moveActive && !moveActiveAlt) {
				actors[playerIndex].walking = 0;
				} else {
					if (actors[playerIndex].slots[selectedSlot][0] == 0 ||
							actors[playerIndex].slots[selectedSlot][0] == (ITEM_FIST)) { 
						if (tick % 2 == 0) {
							// Every second tick the animation jumps one to three frames, wrapping
							// by frameDelay times frameCount.
							actors[playerIndex].animTick += actors[playerIndex].frameDelay* (1 + nextRandom() % 3);
							if (actors[playerIndex].animTick > actors[playerIndex].frameDelay * actors[playerIndex].frameCount - 1) {
								actors[playerIndex].animTick -= actors[playerIndex].frameDelay * actors[playerIndex].frameCount;
								}
							}
						actors[playerIndex].walking = 1;
						} else {
						// Setting cooldown here starts an attack cycle in updateAttackTimer, which
						// is what fires from fire and frost slots.
						if (actors[playerIndex].cooldown == 0 ) {
							if (actors[playerIndex].kind == TYPE_GOBLIN) 
								actors[playerIndex].cooldown = goblinAttackDelay;
							if (actors[playerIndex].kind == TYPE_BARBARIAN) 
								actors[playerIndex].cooldown = barbarianAttackDelay;
							if (actors[playerIndex].kind == TYPE_TROLL) 
								actors[playerIndex].cooldown = trollAttackDelay;
							// Each use spends one count and empties the slot when the count
							// reaches 0.
							if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_HEALTH)) {  // health
								actors[playerIndex].health  += 25 ;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								owner.sound.play(8);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								if (actors[playerIndex].health > actors[playerIndex].maxHealth) {
									actors[playerIndex].health = actors[playerIndex].maxHealth;}
								// Taking one off the fresh cooldown makes the first decrement in
								// updateAttackTimer land on the delay minus 2. Drinking therefore
								// neither counts as an attack nor fires.
								actors[playerIndex].cooldown -= 1;
								} 
							// Same for mana, capped at maxMana.
							if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_HEALTH + 1)) {  // mana
								actors[playerIndex].mana  += 25;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								owner.sound.play(8);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								if (actors[playerIndex].mana > actors[playerIndex].maxMana) 
									{actors[playerIndex].mana = actors[playerIndex].maxMana;}
								actors[playerIndex].cooldown -= 1;
								} 
							// Consumes the item and opens the upgrade offer on health.
							if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_LEVELUP)) {
								actors[playerIndex].slots[selectedSlot][0] = 0;
								upgradeSelection = 1;

								actors[playerIndex].cooldown -= 1;
								} 
						// Status items set a single statusType with a timer, replacing any active
						// status. Mana costs: blust 4, drain 8, freeze 20, burn needs more than 15
						// and spends 15, invun nothing.
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_BLUST)) {  
							if (actors[playerIndex].mana >= 4) { 
								actors[playerIndex].statusType = ITEM_BLUST;
								actors[playerIndex].statusTimer = 200;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								owner.sound.play(5);
								actors[playerIndex].mana -= 4; 
							}
						}  
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_DRAIN)) {  
							if (actors[playerIndex].mana >= 8) { 
								actors[playerIndex].statusType = ITEM_DRAIN;
								actors[playerIndex].statusTimer = 200;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								actors[playerIndex].mana -= 8; 
							} 
						}  
						// Freeze lasts 150 ticks. While it runs, updateLevel updates only the
						// player, and checkMeleeHit stops enemy strikes.
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_FREEZE)) {  
							if (actors[playerIndex].mana >= 20) {
								actors[playerIndex].statusType = ITEM_FREEZE;
								actors[playerIndex].statusTimer = 150;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								actors[playerIndex].mana -= 20;  
							} 
						}  
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_BURN)) {  
							if (actors[playerIndex].mana > 15) {
							
								actors[playerIndex].statusType = ITEM_BURN;
								actors[playerIndex].statusTimer = 200;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								actors[playerIndex].mana -= 15; 
							} 
						}  
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_INVUN)) {  
							actors[playerIndex].statusType = ITEM_INVUN;
							actors[playerIndex].statusTimer = 200;
							actors[playerIndex].slots[selectedSlot][1] = 
								(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
							owner.sound.play(8);
							if (actors[playerIndex].slots[selectedSlot][1] == 0) {
								actors[playerIndex].slots[selectedSlot][0] = 0;
							}
						}  
						// The map status makes drawOffscreenIndicators show offscreen actors for
						// 200 ticks. It needs more than 5 mana.
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_MAP)) {  
							if (actors[playerIndex].mana > 5) { 
								actors[playerIndex].statusType = ITEM_MAP;
								actors[playerIndex].statusTimer = 200;
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								actors[playerIndex].mana -= 5; 
								owner.sound.play(16);
							} 
						}  
						// Summon items spawn an ally on the player's team just above the player:
						// flies spawn a wizard, wisps an archer and spider an ogre.
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_FLIES)) {  
							if (actors[playerIndex].mana > 5) {
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								int newEnemy = spawnActor(TYPE_WIZARD, TYPE_TROLL);
								if (newEnemy < maxActors) {
									actors[newEnemy].posX = actors[playerIndex].posX;
									actors[newEnemy].posY = actors[playerIndex].posY - 2;
									}
								actors[playerIndex].mana -= 5;  
							} 
						}  
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_WISPS)) {  
							if (actors[playerIndex].mana > 10) {
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								int newEnemy = spawnActor(TYPE_ARCHER, TYPE_TROLL);
								if (newEnemy < maxActors) {
									actors[newEnemy].posX = actors[playerIndex].posX;
									actors[newEnemy].posY = actors[playerIndex].posY - 2;
									}
								actors[playerIndex].mana -= 10;  
							} 
						}  
						if (actors[playerIndex].slots[selectedSlot][0] == (ITEM_SPIDER)) {  
							if (actors[playerIndex].mana > 8) {
								actors[playerIndex].slots[selectedSlot][1] = 
									(byte)(actors[playerIndex].slots[selectedSlot][1] - 1);
								if (actors[playerIndex].slots[selectedSlot][1] == 0) {
									actors[playerIndex].slots[selectedSlot][0] = 0;
								}
								int newEnemy = spawnActor(TYPE_OGRE, TYPE_TROLL);
								if (newEnemy < maxActors) {
									actors[newEnemy].posX = actors[playerIndex].posX;
									actors[newEnemy].posY = actors[playerIndex].posY - 2;
									}
								actors[playerIndex].mana -= 8; 
							} 
						}  
					}
					}
					}
					// Remove all combination inputs
					guardHeld = false;		
					// Clears the one-shot inputs; the plain direction and fire flags are not
					// cleared here.
					keyActionA = false;		
					moveActiveAlt = false;		
					heldDownRightAlt = false;		
					heldDownThird = false;		
					heldDownLeftAlt = false;		
					heldRightThird = false;		
					fireHeldAlt = false;		
					heldLeftThird = false;		
					heldUpRightAlt = false;		
					heldUpThird = false;		
					heldUpLeftAlt = false;		
					cycleSlot = false;		
					heldRightSecond = false;		
					heldLeftSecond = false;		
					heldDownSecond = false;		
					heldUpSecond = false;		
	}

	/**
	 * Advances any Actor, including pool entries, by one frame. Facing sets acceleration, speed
	 * caps velocity, friction applies on even ticks, then position and height integrate. snapX and
	 * snapY switch acceleration per axis for the retries in updateActor.
	 */
	protected void applyPhysics(Actor player, byte snapX, byte snapY, int actorIndex) {
		if (player.moving != 0) {
			player.animTick++;
			// The walking animation wraps after frameCount times frameDelay ticks.
			if (player.animTick >= player.frameCount * player.frameDelay) {
				player.animTick = 0;
			}
			// Direction 0 to 7, clockwise from up. Actors use facingScale 2, so facing 6 gives 3,
			// down-right. Pool entries use 1, with facing already in 0 to 7.
			switch (((player.facing) /  player.facingScale)) {
			case 0:
				if (snapY == 1) player.velY -= player.accel * player.moving;
				break;
			case 1:
				if (snapX == 1) player.velX += player.accel * player.moving;
				if (snapY == 1) player.velY -= player.accel * player.moving;
				break;
			case 2:
				if (snapX == 1) player.velX += player.accel * player.moving;
				break;
			case 3:
				if (snapX == 1) player.velX += player.accel * player.moving;
				if (snapY == 1) player.velY += player.accel * player.moving;
				break;
			case 4:
				if (snapY == 1) player.velY += player.accel * player.moving;
				break;
			case 5:
				if (snapX == 1) player.velX -= player.accel * player.moving;
				if (snapY == 1) player.velY += player.accel * player.moving;
				break;
			case 6:
				if (snapX == 1) player.velX -= player.accel * player.moving;
				break;
			case 7:
				if (snapX == 1) player.velX -= player.accel * player.moving;
				if (snapY == 1) player.velY -= player.accel * player.moving;
				break;
			default:
				break;
			}
			// Velocity is held within plus or minus speed.
			byte maxValue =player.speed;
			if (player.velX > maxValue) player.velX = maxValue;
			if (player.velY > maxValue) player.velY = maxValue;
			if (player.velX < -maxValue) player.velX = (byte) -maxValue;
			if (player.velY < -maxValue) player.velY = (byte) -maxValue;
		}
		
		// friction every other tick
		if (tick % 2 == 0) {
			// Friction pulls each axis toward 0 without crossing it: velX 3 with friction 2
			// becomes 1, then 0.
			if (player.velX > 0) {
				player.velX -= player.friction;
				if (player.velX < 0) player.velX = 0;
			}
			if (player.velX < 0) {
				player.velX += player.friction;
				if (player.velX > 0) player.velX = 0;
			}
			if (player.velY > 0) {
				player.velY -= player.friction;
				if (player.velY < 0) player.velY = 0;
			}
			if (player.velY < 0) {
				player.velY += player.friction;
				if (player.velY > 0) player.velY = 0;
			}
		}

		// Gravity
		player.velY += player.gravity;
		// zVelocity drops by one on every call, acting as jump gravity; a negative height is
		// clamped below.
		player.zVelocity--;
		// movement
		player.posX += player.velX;
		player.posY += player.velY;
		player.zHeight += player.zVelocity;
		// Trolls and barbarians, and pool entries whose kind is 0 or 1, stay two tiles from the
		// right and bottom edges; everything else stays one tile away. Every kind stays at least 1
		// pixel from the left and one tile from the top.
		if (player.kind < TYPE_GOBLIN) {
		if (player.posX > (mapWidth - 2) * tileSize) {
			player.posX = (mapWidth - 2) * tileSize;
			player.velX = 0;
		} else if (player.posX <= 1) {
			player.posX = 1;
			player.velX = 0;
		}
		if (player.posY > (mapHeight - 2) * tileSize) {
			player.posY = (mapHeight - 2) * tileSize;
			player.velY = 0;
		} else if (player.posY <= 1 * tileSize) {
			player.posY = 1 * tileSize;
			player.velY = 0;
		}
		} else {
			if (player.posX > (mapWidth - 1) * tileSize) {
				player.posX = (mapWidth - 1) * tileSize;
				player.velX = 0;
			} else if (player.posX <= 1) {
				player.posX = 1;
				player.velX = 0;
			}
			if (player.posY > (mapHeight - 1) * tileSize) {
				player.posY = (mapHeight - 1) * tileSize;
				player.velY = 0;
			} else if (player.posY <= 1 * tileSize) {
				player.posY = 1 * tileSize;
				player.velY = 0;
			}
		}
		if (player.zHeight < 0) {
			player.zVelocity = 0;
			player.zHeight = 0;
		}
		}
	 
	/**
	 * Counts the cooldown down and performs the attack on the first tick after it was set to a
	 * full delay: a troll's 20 becomes 19, which equals 20 - 1. It is only called while cooldown
	 * is positive.
	 */
	void updateAttackTimer(byte actorIndex) { // update attack : time/delay
		actors[actorIndex].cooldown--;
		if ((actors[actorIndex].kind == TYPE_GOBLIN && actors[actorIndex].cooldown == (goblinAttackDelay - 1))
				|| (actors[actorIndex].kind == TYPE_BARBARIAN && actors[actorIndex].cooldown == (barbarianAttackDelay - 1))
				|| (actors[actorIndex].kind == TYPE_TROLL && actors[actorIndex].cooldown == (trollAttackDelay - 1))
				|| (actors[actorIndex].kind == TYPE_FAIRY && actors[actorIndex].cooldown == (fairyAttackDelay - 1))) {
			// The player counts the attack and fires only from a fire slot (kind 0) or a frost
			// slot (kind 1).
			if (actorIndex == playerIndex) {
				attackCount++;
				if (actors[actorIndex].slots[selectedSlot][0] == (ITEM_FIRE) && fireProjectile(actorIndex, 0) == 1)
				owner.sound.play(2);
				if (actors[actorIndex].slots[selectedSlot][0] == (ITEM_FROST) && fireProjectile(actorIndex, 1) == 1)
				owner.sound.play(14);
			} else if (actors[actorIndex].mana > 0) {
				// Non-player shooters need mana: trolls and barbarians fire kind 0, goblins and
				// fairies kind 1.
				if (actors[actorIndex].kind != TYPE_FAIRY && actors[actorIndex].kind != TYPE_GOBLIN) {
					if ((actors[actorIndex].kind == TYPE_TROLL || actors[actorIndex].kind == TYPE_BARBARIAN)
							&& fireProjectile(actorIndex, 0) == 1) owner.sound.play(2);
				} else if (fireProjectile(actorIndex, 1) == 1) owner.sound.play(2);
			}
		}
	}
	/**
	 * Spawns a projectile from an actor in its facing direction. It needs more than 5 mana and
	 * spends 5 when an entry is found. Returns 1 on a spawn and 0 otherwise.
	 */
	int fireProjectile(byte actorIndex, int kind) {
		byte slot;
		slot = maxProjectiles;
		if (actors[actorIndex].mana > 5) {
			// Trolls and barbarians launch from 10 pixels above their position, other kinds from
			// 1, each with 0 or 1 pixel of jitter.
			if (actors[actorIndex].kind <= TYPE_BARBARIAN) {
				slot = (byte) spawnProjectile(actors[actorIndex].posX + (nextRandom() % 2), actors[actorIndex].posY - 10 - (nextRandom() % 2), actors[actorIndex].facing / 2, (byte)(PROJ_ARROW + kind), (byte)7);
			} else {	
				slot = (byte) spawnProjectile(actors[actorIndex].posX  + (nextRandom() % 2), actors[actorIndex].posY - 1 - (nextRandom() % 2), actors[actorIndex].facing / 2, (byte)(PROJ_ARROW + kind), (byte)7);
			}
			// The player's slot count drops here whether or not a pool entry is found.
			if (actorIndex == playerIndex) { 
				actors[playerIndex].slots[selectedSlot][1] -= 1;
				if (actors[playerIndex].slots[selectedSlot][1] == 0) actors[playerIndex].slots[selectedSlot][0] = 0;
			}//players slot uses count down, too
			if (slot < maxProjectiles) {
					projectiles[slot].team = actors[actorIndex].team;
					// The projectile's xp holds the shooter's index, which is passed to hitActor
					// as the attacker.
					projectiles[slot].xp = actorIndex;
					int baseDamage = 0;
					baseDamage = actors[actorIndex].xp  / 8;
					projectiles[slot].accel = 2;
					projectiles[slot].speed = 6;
					projectiles[slot].friction = 0;
					// Damage is 2 to 5 plus the shooter's strength.
					projectiles[slot].strength = (byte)(2 + nextRandom() % 4 + actors[actorIndex].strength);
					// Lifetime in frames is 8 plus baseDamage (8 from spawnActor) plus twice xp/8,
					// so a shooter with 16 xp gives 20.
					projectiles[slot].health = 8 + actors[actorIndex].baseDamage + baseDamage * 2;
					projectiles[slot].zHeight = 6;
					projectiles[slot].gravity = 1;
					projectiles[slot].width = 6;
					projectiles[slot].height = 6;
					projectiles[slot].frameCount = 0;
					projectiles[slot].frameDelay = 1;
					projectiles[slot].gravity = 0;
					actors[actorIndex].mana -= 5;
				return 1;
				}
			}
		return 0;
	}

	/**
	 * Chooses facing and movement for a non-player actor each frame, and may start attacks,
	 * statuses and summons. Random rolls drive it, and aggression sets the chance of heading for
	 * the focus actor.
	 */
	void updateMonsterAI(byte actorIndex) {
		int distanceX, distanceY;
		distanceX = distanceY=0;
		int found = 0;
		byte saveFacing = actors[actorIndex].facing;
		// The chance is aggression in 40 per frame, so an aggression of 10 gives one frame in
		// four.
		if ((nextRandom() % 40) < (actors[actorIndex].aggression)) {
			for (int k=0; k < 6; k ++) {
				// An invisibility item in any of the focus actor's slots hides it from every
				// chaser.
				if (actors[focusIndex].slots[k][0] == ITEM_INVIS) found = 1;
				}
			if (found == 0) {
				// head for a spot next to the focused actor
				actors[actorIndex].facing = 0;
				// The target point sits beside the focus actor. It is height + 4 above or below,
				// on the side facing this actor, and width + 4 to the right if the focus faces
				// below 8, otherwise to the left.
				distanceX = actors[focusIndex].posX; distanceY = actors[focusIndex].posY;
				if (actors[focusIndex].posY > actors[actorIndex].posY) distanceY += actors[focusIndex].height+4;
				else distanceY -= actors[focusIndex].height+4;
				if (actors[focusIndex].facing  < 8) distanceX  += actors[focusIndex].width+4;
				else distanceX -= actors[focusIndex].width+4;
				// When offset on both axes, a diagonal is chosen: left of and above the target
				// gives 3, down-right.
				if (actors[actorIndex].posX < distanceX && actors[actorIndex].posY < distanceY) 
					actors[actorIndex].facing = 3;
				if (actors[actorIndex].posX > distanceX && actors[actorIndex].posY < distanceY) 
					actors[actorIndex].facing = 5;
				if (actors[actorIndex].posX < distanceX && actors[actorIndex].posY > distanceY) 
					actors[actorIndex].facing = 1;
				if (actors[actorIndex].posX > distanceX && actors[actorIndex].posY > distanceY) 
					actors[actorIndex].facing = 7;
				// Direction 0 remains only when one axis matches. Straight moves are then tested,
				// with the vertical ones last.
				if (actors[actorIndex].facing  == 0) {
					if (actors[actorIndex].posX < distanceX) 
						actors[actorIndex].facing = 2;
					if (actors[actorIndex].posX > distanceX) 
						actors[actorIndex].facing = 6;
					if (actors[actorIndex].posY < distanceY) 
						actors[actorIndex].facing = 4;
					if (actors[actorIndex].posY > distanceY) 
						actors[actorIndex].facing = 0;
					}
				// badly hurt enemies run away
				if (actors[actorIndex].health < actors[actorIndex].maxHealth / 6 && actors[actorIndex].team != TYPE_TROLL) {
					// Reverses the direction, so 3 becomes 7.
					actors[actorIndex].facing = (byte)((4 + actors[actorIndex].facing)  % 8);
					}
				// Doubles to the 0 to 15 facing scale that applyPhysics expects with facingScale
				// 2.
				actors[actorIndex].facing *= 2;
				if (actors[actorIndex].facing > 15) actors[actorIndex].facing = 15;
				if (actors[actorIndex].facing < 0) actors[actorIndex].facing = 0;
				actors[actorIndex].moving = 1;
				}
		}
		// random facing change
		if ((nextRandom()  % 20) == 1 && actors[actorIndex].kind >= TYPE_GOBLIN) {
			actors[actorIndex].facing = (byte)( (nextRandom()  % 8) * 2);
			actors[actorIndex].moving = 1;
		} else if ((nextRandom()  % 10) == 1) {
			actors[actorIndex].facing = (byte) ((nextRandom() % 8) * 2);
			actors[actorIndex].moving = 1;
		}
		// Allies other than archers pause in 1 frame of 5 while the player stands still and no
		// enemy is drawn.
		if (actors[actorIndex].team == TYPE_TROLL && actors[playerIndex].moving == 0 && visibleEnemies == 0 && 
			actors[actorIndex].kind != TYPE_ARCHER && (nextRandom() % 5) == 1) {
					actors[actorIndex].moving = 0;
					}
		
		// A 1 in 50 hop with zVelocity 2 to 5.
		if ((nextRandom() % 50) == 1) {
		    actors[actorIndex].zVelocity = (byte)(2 + nextRandom() % 4);
		    }

		// Actors with mana, except fairies, may gain a status each frame (1 in 180 per roll, each
		// success replacing the last), summon help, or start an attack.
		if (actors[actorIndex].mana > 0 && actors[actorIndex].kind != TYPE_FAIRY) {
			if ((nextRandom() % 180) == 1) {
    		    // ITEM_BLUST plus 0 to 2 picks blust, drain or burn. The duration is 50 plus 20
    		    // per level plus 0 to 59.
    		    actors[actorIndex].statusType = (byte)(ITEM_BLUST + (nextRandom() % 3));
    		    actors[actorIndex].statusTimer = 50 + levelIndex * 20 + nextRandom() % 60;
    		    }
			if ((nextRandom() % 180) == 1) {
    		    actors[actorIndex].statusType = ITEM_INVUN;
    		    actors[actorIndex].statusTimer = 50 + levelIndex * 20 + nextRandom() % 60;
    		    }
			if ((nextRandom() % 180) == 1) {
    		    actors[actorIndex].statusType = ITEM_BURN;
    		    actors[actorIndex].statusTimer = 50 + levelIndex * 20 + nextRandom() % 60;
    		    }
			if ((nextRandom() % 180) == 1) {
    		    actors[actorIndex].statusType = ITEM_DRAIN;
    		    actors[actorIndex].statusTimer = 50 + levelIndex * 20 + nextRandom() % 60;
    		    }
			// A troll summons levelIndex + 1 sprites on the barbarian team, whichever team the
			// troll is on.
			if (actors[actorIndex].kind == TYPE_TROLL && (nextRandom() % 460) == 1) {
				for (int k=0; k < (levelIndex + 1); k ++) {
					int newEnemy = spawnActor(TYPE_SPRITE, TYPE_BARBARIAN);
					if (newEnemy < maxActors) {
						actors[newEnemy].posX = actors[actorIndex].posX;
						actors[newEnemy].posY = actors[actorIndex].posY - 2;
						}
				}
			}
			if (actors[actorIndex].kind == TYPE_BARBARIAN && (nextRandom() % 260) == 1) {
				for (int k=0; k < (levelIndex + 1); k ++) {
					// TYPE_FAIRY plus 0 to 3 picks a fairy, archer, ogre or wizard.
					int newEnemy = spawnActor((byte)(TYPE_FAIRY + nextRandom() % 4), TYPE_BARBARIAN);
					if (newEnemy < maxActors) {
						actors[newEnemy].posX = actors[actorIndex].posX;
						actors[newEnemy].posY = actors[actorIndex].posY - 2;
						}
				}
			}
			if (actors[actorIndex].kind == TYPE_BARBARIAN && (nextRandom() % 260) == 1) {
				for (int k=0; k < (levelIndex + 1); k ++) {
					int newEnemy = spawnActor(TYPE_WIZARD, TYPE_BARBARIAN);
					if (newEnemy < maxActors) {
						actors[newEnemy].posX = actors[actorIndex].posX;
						actors[newEnemy].posY = actors[actorIndex].posY - 2;
						}
				}
			}
			
			// While enemies are drawn, a 1 in 100 chance sets cooldown to the kind's delay, which
			// updateAttackTimer turns into a shot when mana allows.
			if ((nextRandom() % 100) == 1 && visibleEnemies > 0) {
				if (actors[actorIndex].kind == TYPE_FAIRY) actors[actorIndex].cooldown = fairyAttackDelay;
				if (actors[actorIndex].kind == TYPE_GOBLIN) actors[actorIndex].cooldown = goblinAttackDelay;
				if (actors[actorIndex].kind == TYPE_BARBARIAN) actors[actorIndex].cooldown = barbarianAttackDelay;
				if (actors[actorIndex].kind == TYPE_TROLL) actors[actorIndex].cooldown = trollAttackDelay;
				}
			}
		actors[actorIndex].walking = 1;
		// A 1 in 40 chance of stopping each frame.
		if ((nextRandom() % 40) == 1) actors[actorIndex].moving = 0;
		// The attack chance is aggression in 280, only while the player's cooldown is 0 and some
		// enemy is drawn. Fairies attack this way only after level 0.
		if ((nextRandom() % 280) < (actors[actorIndex].aggression) && actors[playerIndex].cooldown == 0 && visibleEnemies > 0) {
			if (actors[actorIndex].kind == TYPE_FAIRY && levelIndex > 0) 
				actors[actorIndex].cooldown = fairyAttackDelay;
			if (actors[actorIndex].kind == TYPE_GOBLIN) 
				actors[actorIndex].cooldown = goblinAttackDelay;
			if (actors[actorIndex].kind == TYPE_BARBARIAN) 
				actors[actorIndex].cooldown = barbarianAttackDelay;
			if (actors[actorIndex].kind == TYPE_TROLL) 
				actors[actorIndex].cooldown = trollAttackDelay;
		}
	}
	/**
	 * Spawns a pool entry and overrides its motion. time becomes its lifetime in health, bounce
	 * goes to accel, and speed, frames and frameTime set the speed cap and the animation. Returns
	 * the entry index, or maxProjectiles when the pool is full.
	 */
	int spawnProjectileEx(int animKind, int posX, int posY, int velX, int velY, int gravity, int time, int bounce, int speed, int frames, int frameTime) {
		byte slot;
		slot = (byte)spawnProjectile(posX, posY, 0, (byte)animKind, (byte)bounce);
		if (slot < maxProjectiles) {
			projectiles[slot].kind = (byte)(animKind);
			projectiles[slot].velX = (byte)(velX);
			projectiles[slot].velY = (byte)(velY);
			projectiles[slot].gravity = (byte)gravity;
			// Lifetime counts down only for kinds below 40, in updateBullets.
			projectiles[slot].health = (byte)(time);
			projectiles[slot].accel = (byte)bounce;
			projectiles[slot].speed = (byte)(speed);
			projectiles[slot].frameCount = (byte)frames;
			projectiles[slot].frameDelay = (byte)frameTime;
		}
		return slot;
	}

	/**
	 * Moves one actor a frame with tile collision. The state is saved, and applyPhysics is tried
	 * with both axes, then Y only, then X only. The state is then restored and one final step runs
	 * with the axes that worked. Also handles level exit, melee, particle trails, landing dust and
	 * pitfall damage.
	 */
	void updateActor(byte actorIndex) {
		int oldX = actors[actorIndex].posX;
		int oldY = actors[actorIndex].posY;
		// oldFacing holds the height, used to restore after the trials and to detect landing.
		int oldFacing = actors[actorIndex].zHeight;
		byte oldVelX = actors[actorIndex].velX;
		byte oldVelY = actors[actorIndex].velY;
		byte oldFauxX = actors[actorIndex].zVelocity;
		int saveAnim = actors[actorIndex].animTick;
		actors[actorIndex].canMoveX = 1;
		actors[actorIndex].canMoveY = 1;
		byte distX, distY;
		distX = 0;
		distY = 0;
		
		// Reaching exitTile scores the level and switches the owner to screen 11; the rest of the
		// update still runs this frame.
		if (actorIndex == playerIndex && tiles[actors[actorIndex].posX / tileSize][actors[actorIndex].posY / tileSize] == exitTile) {
			int levelScore = 0;
			// Integer steps: experience 6 with 9 attacks gives 60 / 3 = 20, and 20 times 100 is
			// 2000.
			levelScore = experience * 10 / (attackCount / 4 + 1) * 100;
			score += levelScore;
			owner.switchScreen(11);
			}
		applyPhysics(actors[actorIndex], (byte) 1, (byte) 1, actorIndex);
		// A tileBlocked result of 24 counts as passable, so pitfall tiles never stop movement.
		byte isBlockedXY = 0;
		byte hitOffsetX = actors[actorIndex].velX;
		byte hitOffsetY = actors[actorIndex].velY;
		// on a collision retry moving along each axis alone
		if ((isBlockedXY = tileBlocked(actors[actorIndex].posX, actors[actorIndex].posY, actors[actorIndex].width, actors[actorIndex].height, actorIndex)) != 0 && isBlockedXY != 24) {
				// Restores the saved state and retries with X acceleration off and velX at 0.
				actors[actorIndex].zHeight = oldFacing;
				actors[actorIndex].posX = oldX;
				actors[actorIndex].posY = oldY;
				actors[actorIndex].velX = 0;
				actors[actorIndex].velY = oldVelY;
				actors[actorIndex].zVelocity = oldFauxX;
				actors[actorIndex].animTick = saveAnim;
				applyPhysics(actors[actorIndex], (byte) 0, (byte) 1, actorIndex);
				// If Y alone is blocked too, the state is restored with velY at 0 and X alone is
				// tried. If that also fails, both axes are marked blocked.
				if ((isBlockedXY = tileBlocked(actors[actorIndex].posX, actors[actorIndex].posY, actors[actorIndex].width, actors[actorIndex].height, actorIndex)) != 0 && (isBlockedXY != 24)) {
					actors[actorIndex].canMoveY = 0;
					actors[actorIndex].zHeight = oldFacing;
					actors[actorIndex].posX = oldX;
					actors[actorIndex].posY = oldY;
					actors[actorIndex].velX = oldVelX;
					actors[actorIndex].velY = 0;
					actors[actorIndex].zVelocity = oldFauxX;
					actors[actorIndex].animTick = saveAnim;
					applyPhysics(actors[actorIndex], (byte) 1, (byte) 0, actorIndex);
					if ((isBlockedXY = tileBlocked(actors[actorIndex].posX, actors[actorIndex].posY, actors[actorIndex].width, actors[actorIndex].height, actorIndex)) != 0 && isBlockedXY != 24) {
						actors[actorIndex].canMoveX = 0;
						}
				} else actors[actorIndex].canMoveX = 0; 
		}
		// Every trial is undone here; only canMoveX and canMoveY carry over to the final step.
		actors[actorIndex].zHeight = oldFacing;
		actors[actorIndex].posX = oldX;
		actors[actorIndex].posY = oldY;
		actors[actorIndex].velX = oldVelX;
		actors[actorIndex].velY = oldVelY;
		actors[actorIndex].zVelocity = oldFauxX;
		actors[actorIndex].animTick = saveAnim; 

		// bounce off walls
		if (actors[actorIndex].canMoveX == 0) {
			actors[actorIndex].velX = 0;
			if (actors[actorIndex].zHeight == 0) {
				// A wall hit on the ground gives a small hop of (2 + |velocity|) >> 2 along the
				// faster axis: 6 gives 2, 5 gives 1.
				if (Math.abs(oldVelX) > Math.abs(oldVelY)) actors[actorIndex].zVelocity = (byte)(2 + (Math.abs(hitOffsetX)) >> 2);
				else actors[actorIndex].zVelocity = (byte)(2 + (Math.abs(hitOffsetY)) >> 2);
			}
		}
		if (actors[actorIndex].canMoveY == 0) {
			actors[actorIndex].velY = 0;
			if (actors[actorIndex].zHeight == 0) {
				if (Math.abs(oldVelX) > Math.abs(oldVelY)) actors[actorIndex].zVelocity = (byte)(2 + (Math.abs(hitOffsetX)) >> 2);
				else actors[actorIndex].zVelocity = (byte)(2 + (Math.abs(hitOffsetY)) >> 2);
			}
		}
		// The real move for this frame, limited to the axes found free.
		applyPhysics(actors[actorIndex], (byte) actors[actorIndex].canMoveX, (byte) actors[actorIndex].canMoveY, actorIndex);

		// Only actors on the player's team test melee; checkMeleeHit deals damage in both
		// directions.
		if (actors[actorIndex].team == TYPE_TROLL) {
			checkMeleeHit(actors[actorIndex].posX, actors[actorIndex].posY, actors[actorIndex].width, actors[actorIndex].height, actorIndex);
			}
		if (actorIndex == playerIndex && actors[actorIndex].kind >= TYPE_GOBLIN) {
		currentTileFor(actors[actorIndex].posX, actors[actorIndex].posY, actors[actorIndex].width, actors[actorIndex].height, actorIndex); 
		}
		// Wizards leave a trail each frame: a glow on the player's team and kind 7 otherwise.
		if (actors[actorIndex].kind == TYPE_WIZARD) {
			if (actors[actorIndex].team == TYPE_TROLL) {
				spawnProjectileEx(EFFECT_GLOW, actors[actorIndex].posX - 4 - (nextRandom() % 2), actors[actorIndex].posY - 16 - (nextRandom() % 2),	 0,0,0, 4, 0, 0 , 4, 1);
				
			} else
				spawnProjectileEx(7, actors[actorIndex].posX - 4 - (nextRandom() % 2), actors[actorIndex].posY - 16 - (nextRandom() % 2),	 0,0,0, 4, 0, 0 , 4, 1);
		}
		// Trolls, barbarians and goblins moving on the ground kick up dust one frame in four.
		if ((actors[actorIndex].posX != oldX || actors[actorIndex].posY != oldY) && actors[actorIndex].zHeight == 0) {
		if ((nextRandom() % 4) == 0 && actors[actorIndex].kind <= TYPE_GOBLIN) {
			spawnProjectileEx(6, actors[actorIndex].posX + 2 + (nextRandom() % 10), actors[actorIndex].posY + 4 + (nextRandom() % 6),
				0,0,0, 6, 0, 2, 7, 2);
			}
		}

		if (actors[actorIndex].moving != 0) {
			// In the air the walking frame is held, undoing the increment made by applyPhysics.
			if (actors[actorIndex].zHeight > 0) actors[actorIndex].animTick--;
			}
		// landing dust
		if (oldFacing > 0 && actors[actorIndex].zHeight == 0) {
		// Landing, when the height goes from positive to 0, throws four dust particles for trolls,
		// barbarians and goblins.
		if (actors[actorIndex].kind <= TYPE_GOBLIN) {
			spawnProjectileEx(6, actors[actorIndex].posX + 2 + (nextRandom() % 10), actors[actorIndex].posY + 4 + (nextRandom() % 6),
				(nextRandom() % 7) -3, (nextRandom() % 7)-3, 0, 6, 0, 5, 3, 2);
			spawnProjectileEx(6, actors[actorIndex].posX + 2 + (nextRandom() % 10), actors[actorIndex].posY + 4 + (nextRandom() % 6),
				(nextRandom() % 7)-3, (nextRandom() % 7)-3, 0, 6, 0, 5, 3, 2);
			spawnProjectileEx(6, actors[actorIndex].posX + 2 + (nextRandom() % 10), actors[actorIndex].posY + 4 + (nextRandom() % 6),
				(nextRandom() % 7)-3, (nextRandom() % 7)-3, 0, 6, 0, 5, 3, 2);
			spawnProjectileEx(6, actors[actorIndex].posX + 2 + (nextRandom() % 10), actors[actorIndex].posY + 4 + (nextRandom() % 6),
				(nextRandom() % 7)-3, (nextRandom() % 7)-3, 0, 6, 0, 5, 3, 2);
		}
		}
		// pitfall tile damages grounded walkers
		if (tiles[actors[actorIndex].posX / tileSize][actors[actorIndex].posY / tileSize] == 24 
		&& (actors[actorIndex].kind <= TYPE_GOBLIN || actors[actorIndex].kind == TYPE_OGRE) 
		&& actors[actorIndex].zHeight == 0 && (nextRandom() % 6) == 1
		 && Math.abs(tick + oldY * 10 + oldX * 10) % 50 > 15 ) {
			// Tile 24 hurts grounded trolls, barbarians, goblins and ogres one frame in six, and
			// only in 34 of every 50 phases of the tick and position sum. Damage is 1 to 4 +
			// levelIndex with no attacker, and non-players also bounce.
			hitActor(actorIndex, 1 + nextRandom() % (4 + levelIndex), 0, maxActors);
			if (actorIndex != playerIndex) actors[actorIndex].zVelocity = (byte)(4 + nextRandom() % 2);
			}
	}

	/**
	 * Runs one game frame for actors: player input, then every live actor near the player. The
	 * test uses the player's position with a margin of three tiles beyond half the view, so with a
	 * 128-pixel view, actors within 112 pixels horizontally update.
	 */
	void updateLevel(Object gfx) {
		updatePlayerInput(gfx);
		for (byte a = 0; a < maxActors; a++) {
			// While the player's freeze status runs, only the player passes this test.
			if (actors[a].posX > actors[playerIndex].posX - viewWidth / 2 - tileSize * 3 && 
			actors[a].posX < actors[playerIndex].posX + viewWidth / 2 + tileSize * 3 && 
				actors[a].posY > actors[playerIndex].posY - viewHeight / 2 - tileSize * 3 && 
				actors[a].posY < actors[playerIndex].posY + viewHeight / 2 + tileSize * 3 && 
				(actors[playerIndex].statusType != ITEM_FREEZE || actors[playerIndex].statusTimer <= 0 || a == playerIndex)
				&& actors[a].health > 0) {
				// Player mana regenerates by 1 every 120 ticks, up to maxMana.
				if (tick % 120 == 0 && actors[a].mana < actors[a].maxMana && a == playerIndex) {actors[a].mana++;}
				
				if (actors[a].flashTimer > 0) actors[a].flashTimer--; 
				// Attack timing runs before movement, so a shot launches from the position before
				// this frame's move.
				if (actors[a].cooldown > 0) updateAttackTimer(a);
				updateActor(a);
				if (a != playerIndex) {
					// The AI sets facing and movement for the next frame, after this frame's move.
					updateMonsterAI(a);
					}
				if (actors[a].statusTimer > 0) actors[a].statusTimer--;
				// Status visuals: sparks while an upgrade is offered, and particles for blust,
				// drain, burn and invun while their timer runs.
				if (upgradeSelection > 0 && a == playerIndex) 
					spawnProjectileEx(EFFECT_SPARK, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
						0,-1,-1, 2 + (nextRandom() % 4), 1, 2 , 0,12);
				if (actors[a].statusType == ITEM_BLUST && actors[a].statusTimer > 0)  
				spawnProjectileEx(7, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
				0,-1,-1, 4 + (nextRandom() % 4), 1, 2 , 3, 2);
				if (actors[a].statusType == ITEM_DRAIN && actors[a].statusTimer > 0) {
				spawnProjectileEx(6, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
				0,-1,-1, 2 + (nextRandom() % 4), 1, 2 , 2,2);
				spawnProjectileEx(7, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
				0,-1,-1, 4 + (nextRandom() % 8), 1, 2 , 0,12);
				}
				if (actors[a].statusType == ITEM_BURN && actors[a].statusTimer > 0) {
				spawnProjectileEx(6, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
				0,-1,-1, 2 + (nextRandom() % 4), 1, 2 , 2,2);
				spawnProjectileEx(EFFECT_GLOW, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
				0,-1,-1, 4 + (nextRandom() % 8), 1, 2 , 0,12);
				}
				if (actors[a].statusType == ITEM_INVUN && actors[a].statusTimer > 0) {
				spawnProjectileEx(EFFECT_GLOW, actors[a].posX + (nextRandom() % 12), actors[a].posY - 4 + (nextRandom() % 8),
				0,-1,-1, 2 + (nextRandom() % 4), 1, 2 , 2,2);
				}
				}
			}
	}

	/**
	 * Applies damage to an actor and spawns a damage number. On death it handles drops,
	 * experience, sounds and player loss. from is the attacker's index, or maxActors for none.
	 */
	void hitActor(byte index, int damage, int type, int from) {
		int actorIndex = 0;
		// Active invun cancels damage. Each protection item in the slots then takes 1 off, so 3
		// damage against two such items deals 1, and never less than 0.
		if (actors[index].statusType == ITEM_INVUN && actors[index].statusTimer > 0) {
			damage = 0;
		}
		for (int k = 0; k < 6; k++) {
			if (actors[index].slots[k][0] == ITEM_PROT) {
				damage--;
			}
		}
		if (damage < 0) {
			damage = 0;
		}
		actors[index].health -= damage;
		actors[index].velX = 0;
		actors[index].velY = 0;
		// The damage number rises for 15 frames in the victim's team colour.
		byte slot = (byte) spawnProjectile(actors[index].posX - 2 + (nextRandom() % 5), actors[index].posY, 0, TYPE_DAMAGE, (byte)0);
		if (slot< maxProjectiles) {
			projectiles[slot].team = actors[index].team;
			projectiles[slot].strength = (byte)damage;
			projectiles[slot].health = 15;
		}
		// A troll, barbarian, goblin or fairy may drop an item on death: health 1 time in 3, else
		// mana 1 in 3, else 1 in 10 for a random kind from 41 to 57. The count is 1 to 5.
		if (actors[index].health <= 0) { // chance to drop a potion
			if (actors[index].kind <= TYPE_FAIRY) {
				slot = maxProjectiles;
				if ((nextRandom() % 3) == 1) {
					slot = (byte)spawnProjectile(actors[index].posX, actors[index].posY, 0, ITEM_HEALTH, (byte)0);
				} else if ((nextRandom() % 3) == 1) {
					slot = (byte)spawnProjectile(actors[index].posX, actors[index].posY, 0, ITEM_MANA, (byte)0);
				} else {
					if ((nextRandom() % 10) == 1) {
						slot = (byte)spawnProjectile(actors[index].posX, actors[index].posY, 0, 
							(byte)(ITEM_MANA + nextRandom() % 17), (byte)0);
					}
				}
				if (slot < maxProjectiles) {
					projectiles[slot].health = 1 + (nextRandom() % 5);
				}
			}
			
			// A kill by the player adds 2 xp for kinds 0 to 3 and 1 otherwise, while xp is below
			// 120. Crossing a multiple of 8, such as going from 7 to 9, shows the level-up message
			// and opens the upgrade offer.
			if (from == playerIndex) {
				int baseDamage = 0;
				baseDamage = actors[from].xp  / 8;
				if (actors[from].xp < 120) {
					if (actors[index].kind <= TYPE_FAIRY) {
						actors[from].xp += 2;
					} else actors[from].xp += 1;
					}
				if (actors[from].xp / 8 > baseDamage) {
					messageLine1 = "I have gained an";
					messageLine2 = "experience level!";
					messageTimer = 150;
					speakerType = TYPE_GOBLIN;
					owner.sound.stop();
					owner.sound.play(0);
					upgradeSelection = 1;
				}
			}
			// Adds 2 to experience, used in the exit score, when the dead actor is the player.
			if (index == playerIndex) (experience) += 2;
				// Six blood particles on death.
				for (loopIndex=0; loopIndex<6; loopIndex++) {
						spawnProjectileEx(4, actors[index].posX, actors[index].posY, 
							(nextRandom() % 8)-4, -4-(nextRandom() % 4), 2, 6 + nextRandom() % 6, 1, 14, 3,3);
				}
			
			owner.sound.stop();

			if (index == (playerIndex)) {
                owner.sound.play(4);
				} else {
                owner.sound.play(3); 
				}
			// Health is set to exactly 0 so spawnActor can reuse the slot; negative health would
			// keep it taken.
			actors[index].health = 0;
		}    
		// One particle and sound 9 on every hit, lethal or not.
		for (loopIndex=0; loopIndex < 1; loopIndex++) {
				spawnProjectileEx(4, actors[index]
					.posX, actors[index].posY, (nextRandom() % 8)-4, -4-(nextRandom() % 4), 2, 6 + nextRandom() % 6, 1, 14, 3,3);
		} 
		owner.sound.play(9);
		
		// When the player dies, control moves to another ally in view if one exists. The owner
		// switches to screen 2 when there is none, or when no live troll or goblin of any team
		// remains.
		if ((index) == (playerIndex) && actors[index].health <= 0) {
			owner.sound.stop();
			owner.sound.play(13);
			int nextTarget = findNearbyTarget();
			if (nextTarget == 0) 
				owner.switchScreen(2);
			boolean stillAvaliable = true;
			if (nextTarget == 1) {
				stillAvaliable = false;
				for (byte s = 0; s < maxActors; s++) {
					if (actors[s].health > 0 &&
						(actors[s].kind == TYPE_TROLL || actors[s].kind == TYPE_GOBLIN)) {
						stillAvaliable = true;
						}
					}
				}
			if (stillAvaliable == false) owner.switchScreen(2);
		}
	}
	
	/**
	 * Advances every live pool entry: trails for arrows and bolts, aging for kinds below 40,
	 * physics, then hit handling. Items, kinds 40 and up, never age and wait for pickup.
	 */
	void updateBullets(Object gfx) {
		for (byte a = 0; a < maxProjectiles; a++) {
			if (projectiles[a].health != 0) {
				// PROJ_ARROW entries leave kind 7 particles, and PROJ_BOLT entries leave glow
				// particles.
				if (projectiles[a].kind == PROJ_ARROW) {
					spawnProjectileEx(7, projectiles[a].posX + (nextRandom() % 2),
						projectiles[a].posY + (nextRandom() % 2),	 0,0,0, 4, 0, 0 , 4, 1);
					}
				if (projectiles[a].kind == PROJ_ARROW + 1) {
					spawnProjectileEx(EFFECT_GLOW, projectiles[a].posX + (nextRandom() % 2),
						projectiles[a].posY + (nextRandom() % 2),	 0,0,0, 4, 0, 0 , 4, 1);
					}
				if (projectiles[a].kind < 40) {
					projectiles[a].health--;
				}
				int oldX = projectiles[a].posX;
				int oldY = projectiles[a].posY;
				applyPhysics(projectiles[a], (byte) 1, (byte) 1, a);
				if (projectiles[a].animTick >= projectiles[a].frameCount * projectiles[a].frameDelay) projectiles[a].animTick = 0;
				// Items test against actors from their centre, for pickup, food and chests.
				if (projectiles[a].kind >= ITEM_HEALTH) {
					checkActorHit(oldX + projectiles[a].width / 2, oldY + projectiles[a].height / 2, projectiles[a].width, 
					projectiles[a].height, a);
				} 
				// Kinds 10 to 22 end when they hit an actor or a tile or when their lifetime
				// reaches 0. Each then bursts according to the actor type added to its base.
				if (projectiles[a].kind >= PROJ_ARROW && projectiles[a].kind <= PROJ_CAST_BASE + TYPE_GOBLIN) {
				if (checkActorHit(oldX + projectiles[a].width / 2, oldY + projectiles[a].height / 2, projectiles[a].width, 
				projectiles[a].height, a) != 0 || projectiles[a].health == 0) { // still expire
					// Health is held at 1 while the burst spawns, so spawnProjectileEx cannot take
					// this entry before its position is read; it is freed just after.
					projectiles[a].health = 1;
					if (projectiles[a].kind == PROJ_ARROW + TYPE_TROLL || projectiles[a].kind == PROJ_CAST_BASE + TYPE_TROLL) {
					for (int b = 0; b < 3; b++)	spawnProjectileEx(0, projectiles[a].posX  + (nextRandom() % 4)-2, projectiles[a].posY + 4 + (nextRandom() % 4),
						(nextRandom() % 4)-3 ,-6 -(nextRandom() % 6), 2, 6 + nextRandom() % 4, 1, 16 , 9,1);					
					for (int b = 0; b < 6; b++)	spawnProjectileEx(7, projectiles[a].posX  + (nextRandom() % 4)-2,
						projectiles[a].posY + 4 + (nextRandom() % 4),(nextRandom() % 4)-3 ,
						-6 -(nextRandom() % 6), 2, 10 + nextRandom() % 4, 1, 16 , 4,3);					
					for (int b = 0; b < 3; b++)	spawnProjectileEx(7, projectiles[a].posX , 
						projectiles[a].posY , (nextRandom() % 8)-4, -4-(nextRandom() % 4), 2, 6 + nextRandom() % 6, 1, 16 , 0,30);	
					// Sound 7 plays only for a fast projectile whose velocity magnitudes sum to
					// more than 8.
					if (Math.abs(projectiles[a].velX) + Math.abs(projectiles[a].velY) > 8)		
						owner.sound.play(7);
						
					}
					if (projectiles[a].kind == PROJ_ARROW + TYPE_BARBARIAN || projectiles[a].kind == PROJ_CAST_BASE + TYPE_BARBARIAN) {
					for (int b = 0; b < 3; b++)	spawnProjectileEx(0, projectiles[a].posX  + (nextRandom() % 4)-2, projectiles[a].posY + 4 + 
					(nextRandom() % 4),(nextRandom() % 4)-3 , -6 -(nextRandom() % 6), 2, 6 + nextRandom() % 4, 1, 16 , 9,1);	
					for (int b = 0; b < 6; b++)	spawnProjectileEx(EFFECT_GLOW, projectiles[a].posX  + (nextRandom() % 4)-2, projectiles[a].posY + 4 + 
					(nextRandom() % 4),(nextRandom() % 4)-3 , -6 -(nextRandom() % 6), 2, 10 + nextRandom() % 4, 1, 16 , 4,3);					
					for (int b = 0; b < 3; b++)	spawnProjectileEx(EFFECT_GLOW, projectiles[a].posX , projectiles[a].posY , 
						(nextRandom() % 8)-4, -4-(nextRandom() % 4), 2, 6 + nextRandom() % 6, 1, 16 , 0,30);	
					if (Math.abs(projectiles[a].velX) + Math.abs(projectiles[a].velY) > 8)	
						owner.sound.play(7);
					}
					if (projectiles[a].kind == PROJ_ARROW + TYPE_GOBLIN || projectiles[a].kind == PROJ_CAST_BASE + TYPE_GOBLIN) {
					for (int b = 0; b < 3; b++)	spawnProjectileEx(7, projectiles[a].posX, projectiles[a].posY,
						(nextRandom() % 8)-4, -4-(nextRandom() % 4), 2, 6 + nextRandom() % 6, 1, 16 , 0,30);	
					spawnProjectileEx(0, projectiles[a].posX  + (nextRandom() % 4)-2, projectiles[a].posY + 
						(nextRandom() % 4)-2, 0, -1, -1, 6 + (nextRandom() % 4), 1, 3, 9, 1);
					}
					projectiles[a].health = 0;
				}
				// For the kinds still alive here, a result of 2 comes from the tile test, so
				// particles and items vanish on solid tiles.
				if (projectiles[a].health != 0 && checkActorHit(oldX + projectiles[a].width / 2, oldY + projectiles[a].height / 2, projectiles[a].width, 
				projectiles[a].height, a) == 2)
					projectiles[a].health = 0;
				}
			}
		}
		int slot = 0; 
	}

	/**
	 * Draws pool entries around the focus actor. Layer 0 draws kinds up to 39, with damage numbers
	 * as text and effects and projectiles as images. Any other layer draws items, kinds 40 and up.
	 */
	void drawBullets(Object gfx, int layer) {
		viewHeight += 16;
		viewWidth += 16;
		// bobbing offset for items lying on the ground
		int bob = tick % 12;
		// The bob follows a triangle wave: tick % 12 of 9 gives 3, so items rise and fall between
		// 0 and 6 pixels every 12 ticks.
		if (bob > 6) {
			bob = 12 - bob;
		}
		for (byte a = 0; a < maxProjectiles; a++) {
			if (projectiles[a].health > 0) {
				int posX = projectiles[a].posX;
				int posY = projectiles[a].posY;
				int centerX = clampCameraX(actors[focusIndex].posX);
				int centerY = clampCameraY(actors[focusIndex].posY);
				// World to screen: subtract the camera centre and add half the widened view in
				// whole tiles, which is 64 for a 144-pixel view.
				int screenX = posX - centerX + viewWidth / tileSize / 2 * tileSize;
				int screenY = posY - centerY + viewHeight / tileSize / 2 * tileSize;
				if (layer == 0) {
					if (projectiles[a].kind <= TYPE_DAMAGE) {
						// The number is drawn twice, with a black copy 1 pixel down and right as a
						// shadow. Its y is screenY - 48 + health * 2, so it rises 2 pixels a frame
						// from 18 pixels above the entry.
						if (projectiles[a].kind == TYPE_DAMAGE) {
							((Graphics) gfx).setColor(0x000000);
							((Graphics) gfx).drawString(new StringBuffer().append("").append(projectiles[a].strength).toString(),
									screenX + 1, 1 + screenY - 48 + projectiles[a].health * 2, Graphics.TOP | Graphics.LEFT);
							// Red for the player's team, yellow for the other.
							if (projectiles[a].team == TYPE_TROLL) {
								((Graphics) gfx).setColor(0xFF6666);
							} else {
								((Graphics) gfx).setColor(0xFFFF44);
							}
							((Graphics) gfx).drawString(new StringBuffer().append("").append(projectiles[a].strength).toString(),
									screenX, screenY - 48 + projectiles[a].health * 2, Graphics.TOP | Graphics.LEFT);
						} else {
							// The frame is animTick / frameDelay.
							drawImage2(gfx, objectImages[projectiles[a].kind][projectiles[a].animTick / projectiles[a].frameDelay],
									screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				} else if (projectiles[a].kind >= 40) {
					int itemX = projectiles[a].posX;
					int itemY = projectiles[a].posY;
					int itemCenterX = clampCameraX(actors[focusIndex].posX);
					int itemCenterY = clampCameraY(actors[focusIndex].posY);
					int itemScreenX = itemX - itemCenterX + viewWidth / tileSize / 2 * tileSize;
					int itemScreenY = itemY - itemCenterY + viewHeight / tileSize / 2 * tileSize;
					// Kinds above 54, other than map and fist, draw flat. All others sit on a
					// shadow and bob, and potions get a bar above them as tall as their count.
					if (projectiles[a].kind > 54 && projectiles[a].kind != ITEM_MAP && projectiles[a].kind != ITEM_FIST) {
						drawImage2(gfx, objectImages[projectiles[a].kind][0], itemScreenX, itemScreenY, Graphics.VCENTER | Graphics.HCENTER);
					} else {
						drawImage2(gfx, objectImages[SPRITE_BLOOD][2], itemScreenX, itemScreenY + 7, Graphics.VCENTER | Graphics.HCENTER);
						if (projectiles[a].kind == ITEM_HEALTH) {
							((Graphics) gfx).setColor(0xFF2020);
							((Graphics) gfx).fillRect(itemScreenX - 4, 6 + itemScreenY - projectiles[a].health - bob, 8, projectiles[a].health);
						}
						if (projectiles[a].kind == ITEM_HEALTH + 1) {
							((Graphics) gfx).setColor(0x2020FF);
							((Graphics) gfx).fillRect(itemScreenX - 4, 6 + itemScreenY - projectiles[a].health - bob, 8, projectiles[a].health);
						}
						if (projectiles[a].kind == ITEM_HEALTH + 2) {
							((Graphics) gfx).setColor(0xFF20FF);
							((Graphics) gfx).fillRect(itemScreenX - 4, 6 + itemScreenY - projectiles[a].health - bob, 8, projectiles[a].health);
						}
						drawImage2(gfx, objectImages[projectiles[a].kind][0], itemScreenX, itemScreenY - bob, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
		viewHeight -= 16;
		viewWidth -= 16;
	}

	/**
	 * Sorts actors by ground depth, then draws each live one on screen with its shadow and body.
	 * Enemies drawn are counted into visibleEnemies.
	 */
	void drawActors(Object gfx) {
		int swapped = 1;
		byte sortStart = 0;
		viewWidth += 16;
		viewHeight += 16;
		// Recounted from 0 on each call.
		visibleEnemies = 0;
		// sort the draw order by ground position
		while (swapped == 1) {
			// Bubble sort on posY - zHeight, ascending, so actors lower on screen draw later and
			// cover those behind. A jumping actor sorts as if it stood higher up the screen.
			swapped = 0;
			for (byte i = sortStart; i < maxActors - 1; i++) {
				if (actors[actorOrder[i]].posY - actors[actorOrder[i]].zHeight > actors[actorOrder[i + 1]].posY - actors[actorOrder[i + 1]].zHeight) {
					byte temp = actorOrder[i];
					actorOrder[i] = actorOrder[i + 1];
					actorOrder[i + 1] = temp;
					// the next pass starts just before the first swap of this one
					if (swapped == 0 && i > 0) sortStart = (byte) (i - 1);
					swapped = 1;
				}
			}
		}
		for (byte i = 0; i < maxActors; i++) {
			if (actors[actorOrder[i]].health > 0) {
				int posX = actors[actorOrder[i]].posX;
				int posY = actors[actorOrder[i]].posY;
				int centerX = clampCameraX(actors[focusIndex].posX);
				int centerY = clampCameraY(actors[focusIndex].posY);
				// An actor's position is its bottom centre, so the box starts half its width to
				// the left and its full height up.
				int screenX = posX - centerX + viewWidth / tileSize / 2 * tileSize - actors[actorOrder[i]].width / 2;
				int screenY = posY - centerY + viewHeight / tileSize / 2 * tileSize - actors[actorOrder[i]].height;
				int baseX = screenX;
				// Skips actors outside the view, allowing up to 48 pixels to the left and 54 above
				// for sprite overhang.
				if (screenX > -48 && screenY > -54 && screenX < viewWidth && screenY < viewHeight) {
					int pose;
					if (actors[actorOrder[i]].cooldown > 0) {
						pose = 1;
					} else if (actors[actorOrder[i]].walking > 0 && actors[actorOrder[i]].animTick / actors[actorOrder[i]].frameDelay != 0) {
						pose = 2;
					} else {
						pose = 0;
					}
					pose = 1;
					int visible = 1;
					// invisible actors flicker
					for (int k = 0; k < 6; k++) {
						// An invisibility item hides the actor on even ticks, and a hidden frame
						// is also not counted in visibleEnemies.
						if (actors[actorOrder[i]].slots[k][0] == ITEM_INVIS && tick % 2 == 0) {
							visible = 0;
						}
					}
					if (visible == 1) {
						// The facing group times 4 plus the animation frame, 0 to 15: facing 9
						// with animTick 4 and frameDelay 2 gives 8 + 2 = 10.
						int frame = actors[actorOrder[i]].facing / 4 * 4 + actors[actorOrder[i]].animTick / actors[actorOrder[i]].frameDelay;
						// Per-kind shifts align each sprite, and the shadow is drawn first so the
						// body covers it.
						if (actors[actorOrder[i]].kind == TYPE_TROLL) {
							screenY += 24;
							screenX += 8;
							drawImage2(gfx, objectImages[SPRITE_BLOOD][0], screenX + 4, 22 + screenY, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_BARBARIAN) {
							screenY += 20;
							screenX += 6;
							drawImage2(gfx, objectImages[SPRITE_BLOOD][0], screenX, 14 + screenY, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_GOBLIN) {
							screenY -= 2;
							drawImage2(gfx, objectImages[SPRITE_BLOOD][1], screenX + 2, 10 + screenY, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_FAIRY) {
							drawImage2(gfx, objectImages[6][0], screenX - 3, 4 + screenY, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_ARCHER) {
							drawImage2(gfx, objectImages[6][0], screenX - 2, 6 + screenY, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_OGRE) {
							drawImage2(gfx, objectImages[SPRITE_BLOOD][2], screenX + 1, 5 + screenY, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_WIZARD) {
							if (actors[actorOrder[i]].team == TYPE_BARBARIAN) {
								drawImage2(gfx, objectImages[7][3], screenX - 2, 6 + screenY, Graphics.TOP | Graphics.LEFT);
							} else {
								drawImage2(gfx, objectImages[EFFECT_GLOW][3], screenX - 2, 6 + screenY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (actors[actorOrder[i]].kind <= TYPE_BARBARIAN) {
							drawImage2(gfx, spriteFrames[actors[actorOrder[i]].kind][frame], screenX, screenY - actors[actorOrder[i]].zHeight, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_GOBLIN) {
							drawImage2(gfx, spriteFrames[actors[actorOrder[i]].kind][frame], screenX, screenY - actors[actorOrder[i]].zHeight, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_FAIRY) {
							screenY -= 8 - nextRandom() % 4;
							// Fairies, ogres and sprites alternate two frames every 2 animation
							// ticks. Fairies also drift 5 to 8 pixels up at random, and sprites
							// jitter by up to 2 pixels.
							int wingFrame = actors[actorOrder[i]].animTick / 2 % 2;
							drawImage2(gfx, spriteFrames[actors[actorOrder[i]].kind][wingFrame], screenX, screenY - actors[actorOrder[i]].zHeight, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_ARCHER) {
							// Archers are drawn as a 2 by 2 dot, lighter on even ticks, with a
							// different colour for the barbarian team.
							int color = 0x4060A0;
							if (actors[actorOrder[i]].team == TYPE_BARBARIAN) {
								color = 0xA06040;
							}
							if (tick % 2 == 0) {
								color += 0x404040;
							}
							((Graphics) gfx).setColor(color);
							((Graphics) gfx).fillRect(screenX + 2, screenY - 2 - actors[actorOrder[i]].zHeight, 2, 2);
						}
						if (actors[actorOrder[i]].kind == TYPE_OGRE) {
							int walkFrame = actors[actorOrder[i]].animTick / 2 % 2;
							drawImage2(gfx, spriteFrames[actors[actorOrder[i]].kind][walkFrame], screenX, screenY - actors[actorOrder[i]].zHeight, Graphics.TOP | Graphics.LEFT);
						}
						if (actors[actorOrder[i]].kind == TYPE_SPRITE) {
							int walkFrame = actors[actorOrder[i]].animTick / 2 % 2;
							int jitterY = screenY - (2 - nextRandom() % 4);
							int jitterX = screenX + (2 - nextRandom() % 4);
							drawImage2(gfx, spriteFrames[actors[actorOrder[i]].kind][walkFrame], jitterX, jitterY - actors[actorOrder[i]].zHeight, Graphics.TOP | Graphics.LEFT);
						}
						// Only actors not on the player's team count as enemies.
						if (actors[actorOrder[i]].team != TYPE_TROLL) {
							visibleEnemies++;
						}
					}
				}
			}
		}
		viewWidth -= 16;
		viewHeight -= 16;
	}

	void drawOffscreenIndicators(Object gfx) {
		// while the map is active, mark actors outside the view at the screen edge
		loopIndex = maxActors - 1;
		// Unlike the other draw methods, this uses the unwidened view size and walks the pool from
		// the last actor down.
		while (loopIndex >= 0) {
			if (actors[loopIndex].health > 0) {
				int posX = actors[loopIndex].posX;
				int posY = actors[loopIndex].posY;
				int centerX = clampCameraX(actors[focusIndex].posX);
				int centerY = clampCameraY(actors[focusIndex].posY);
				int screenX = posX - centerX + viewWidth / tileSize / 2 * tileSize;
				int screenY = posY - centerY + viewHeight / tileSize / 2 * tileSize;
				// Offscreen means left of the view, above it, right of it, or within 12 pixels of
				// the bottom.
				if ((screenX < 0 || screenY < 0 || screenX > viewWidth || screenY > viewHeight - 12)
						&& actors[playerIndex].statusType == ITEM_MAP && actors[playerIndex].statusTimer > 0) {
					// Markers are pulled 4 pixels inside the edge they crossed; past the bottom
					// they go to viewHeight - 22.
					if (screenX < 0) {
						screenX = 4;
					}
					if (screenX > viewWidth) {
						screenX = viewWidth - 4;
					}
					if (screenY < 0) {
						screenY = 4;
					}
					if (screenY > viewHeight) {
						screenY = viewHeight - 14 - 8;
					}
					// Barbarian-team actors get one marker image and all others the second.
					if (actors[loopIndex].team == TYPE_BARBARIAN) {
						drawImage2(gfx, objectImages[5][0], screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
					} else {
						drawImage2(gfx, objectImages[5][1], screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
			loopIndex--;
		}
	}

	byte currentTileFor(int posX, int posY, int width, int height, byte actorIndex) {
		int tileX = 0;
		int tileY = 0;
		if (actorIndex == playerIndex) {
			tileX = (posX + width / 2) / tileSize;
			tileY = (posY + height / 2) / tileSize;
			tileX = posX / tileSize;
			tileY = posY / tileSize;
			tileX = (posX + (width)) / tileSize;
			tileY = (posY + (height)) / tileSize;
			}
		return 0;  // no effect
		}
	/**
	 * Handles a pool entry touching actors and tiles. A projectile of kind 10 to 20 damages an
	 * actor not on its team and returns 2. Items react only to the player: food restores health
	 * and mana, a chest bites or spills items, and anything else goes into the first empty slot.
	 * The tile test then returns 0 when free and 2 when blocked, changing some tiles.
	 */
	byte checkActorHit(int offsetX, int offsetY, int width, int height, byte parentIndex) {
			for (int a = 0; a < maxActors; a++) {
				// Overlap means one of the box's four corners lies strictly inside the actor
				// rectangle from posX, posY by width and height.
				if (actors[a].health > 0 && 
				((offsetX < actors[a].posX + actors[a].width && 
					offsetY < actors[a].posY + actors[a].height && 
					offsetY > actors[a].posY && offsetX > actors[a].posX) 
					|| (offsetX + width < actors[a].posX + actors[a].width && 
					offsetY < actors[a].posY + actors[a].height && 
					offsetY > actors[a].posY && offsetX + width > actors[a].posX) 
					|| (offsetX < actors[a].posX + actors[a].width && 
					offsetY + height < actors[a].posY + actors[a].height && 
					offsetY + height > actors[a].posY && offsetX > actors[a].posX) 
					|| (offsetX + width < actors[a].posX + actors[a].width && 
					offsetY + height < actors[a].posY + actors[a].height && 
					offsetY + height > actors[a].posY && 
					offsetX + width > actors[a].posX))) {
					if (projectiles[parentIndex].kind >= PROJ_ARROW && projectiles[parentIndex].kind <= PROJ_CAST_BASE) {
					if (actors[a].team == TYPE_BARBARIAN && projectiles[parentIndex].team != TYPE_BARBARIAN) {
							hitActor((byte)a, projectiles[parentIndex].strength,1, projectiles[parentIndex].xp);
							// A barbarian-team target gains 0 or 1 aggression from the hit.
							actors[a].aggression += (byte) (nextRandom() % 2);
					return 2;} if (actors[a].team == TYPE_TROLL && projectiles[parentIndex].team != TYPE_TROLL) {
							hitActor((byte)a, projectiles[parentIndex].strength,1, projectiles[parentIndex].xp);
					return 2;}
					}
					// Food fills health and mana to their maximums and is used up; the loop then
					// continues to the next actor.
					if (a == playerIndex && projectiles[parentIndex].kind == ITEM_FOOD) {
							actors[a].health = actors[a].maxHealth;
							actors[a].mana = actors[a].maxMana;
							projectiles[parentIndex].health = 0;
					} else if (a == playerIndex && projectiles[parentIndex].kind == ITEM_CHEST) {
						// a chest either bites or spills random items
						if ((nextRandom() % 5) == 2)
						{ hitActor((byte)a, 5 + (nextRandom() % 10), 0, maxActors); 
						} else {
							// Unless the chest bites, six spots around it each have a 1 in 3
							// chance to get an item of kind 40 to 56 with a count of 1 to 7. The
							// chest is removed either way.
							byte slot = maxActors;
							if ((nextRandom() % 3) == 1) {
								slot = (byte)spawnProjectile(projectiles[parentIndex].posX - 4, projectiles[parentIndex].posY - 4
									, 0, (byte)(ITEM_HEALTH + nextRandom() % 17), (byte)0);
								if (slot < maxProjectiles) projectiles[slot].health = 1 + (nextRandom() % 7);
							}
							if ((nextRandom() % 3) == 1) {
								slot = (byte)spawnProjectile(projectiles[parentIndex].posX + 4, projectiles[parentIndex].posY - 4
									, 0, (byte)(ITEM_HEALTH + nextRandom() % 17), (byte)0);
								if (slot < maxProjectiles) projectiles[slot].health = 1 + (nextRandom() % 7);
							}
							if ((nextRandom() % 3) == 1) {
								slot = (byte)spawnProjectile(projectiles[parentIndex].posX + 4, projectiles[parentIndex].posY
									, 0, (byte)(ITEM_HEALTH + nextRandom() % 17), (byte)0);
								if (slot < maxProjectiles) projectiles[slot].health = 1 + (nextRandom() % 7);
							}
							if ((nextRandom() % 3) == 1) {
								slot = (byte)spawnProjectile(projectiles[parentIndex].posX - 4, projectiles[parentIndex].posY
									, 0, (byte)(ITEM_HEALTH + nextRandom() % 17), (byte)0);
								if (slot < maxProjectiles) projectiles[slot].health = 1 + (nextRandom() % 7);
							}
							if ((nextRandom() % 3) == 1) {
								slot = (byte)spawnProjectile(projectiles[parentIndex].posX + 4, projectiles[parentIndex].posY + 4
									, 0, (byte)(ITEM_HEALTH + nextRandom() % 17), (byte)0);
								if (slot < maxProjectiles) projectiles[slot].health = 1 + (nextRandom() % 7);
							}
							if ((nextRandom() % 3) == 1) {
								slot = (byte)spawnProjectile(projectiles[parentIndex].posX - 4, projectiles[parentIndex].posY + 4
									, 0, (byte)(ITEM_HEALTH + nextRandom() % 17), (byte)0);
								if (slot < maxProjectiles) projectiles[slot].health = 1 + (nextRandom() % 7);
							}
						}
						projectiles[parentIndex].health = 0;
						} else
							if (a == playerIndex && projectiles[parentIndex].kind >= 40) {
							// pick the item up into the first free slot
							for (byte b = 0; b < 6; b ++) {
								// With all six slots full the item stays on the ground. Otherwise
								// its count moves from health into the slot.
								if (actors[a].slots[b][0] == 0) {
									owner.sound.play(10);
									actors[a].slots[b][0] =  projectiles[parentIndex].kind;
									actors[a].slots[b][1] = (byte)projectiles[parentIndex].health;
									projectiles[parentIndex].health = 0;
									break;
									}
							}
						} 
				}
				}
			// Tile test on the entry's box, which also sets collisionX and collisionY.
			byte tileType = tileBlocked(offsetX, offsetY, width, height, parentIndex);
			if (tileType == 0) return 0;
			else if ((((projectiles[parentIndex].kind == PROJ_ARROW  + TYPE_TROLL || 
				projectiles[parentIndex].kind == PROJ_CAST_BASE + TYPE_TROLL)) && tileType == 50)) { 
				// Certain projectile kinds rewrite the tile they hit at collisionX, collisionY
				// before ending: 50 becomes 1, 56 becomes 16 and 24 becomes 19.
				tiles[collisionX / tileSize][collisionY / tileSize] = 1;return 2; 
			}
			else if ((((projectiles[parentIndex].kind == PROJ_ARROW  + TYPE_TROLL ||
				projectiles[parentIndex].kind == PROJ_CAST_BASE + TYPE_BARBARIAN)) && tileType == 56)) {
			tiles[collisionX / tileSize][collisionY / tileSize] = 16;
			return 2; 
			} else if ((((projectiles[parentIndex].kind == PROJ_ARROW  + TYPE_BARBARIAN || 
				projectiles[parentIndex].kind == PROJ_CAST_BASE + TYPE_BARBARIAN)) && tileType == 24)) {
			tiles[collisionX / tileSize][collisionY / tileSize] = 19;
			return 2; 
			}
			// Any other solid tile, or the map edge value 40, ends the entry.
			return 2;
			}

	/**
	 * Resolves touch between a player-team actor and the first other live actor it overlaps.
	 * Returns that actor's index plus 1, or 0 for none. Opposing actors trade blows on rhythms set
	 * by speed, and touching anyone as the player shows speech.
	 */
	byte checkMeleeHit(int offsetX, int offsetY, int width, int height, byte parentIndex) {
			// The overlap window for each corner is the other actor's box shifted 5 pixels up and
			// left: an actor at x 100 with width 10 accepts corner x from 95 to 105.
			int bufferSize = 5;
			for (int a = 0; a < maxActors; a++) {
				if ((actors[a].health > 0) && 
					((a != parentIndex) || (parentIndex == playerIndex && a != parentIndex)) && 
				((offsetX <= (actors[a].posX + actors[a].width - bufferSize) && 
					offsetY <= (actors[a].posY + actors[a].height - bufferSize) && offsetY >= (actors[a].posY - bufferSize) && offsetX >= (actors[a].posX - bufferSize)) 
					|| (offsetX + width <= (actors[a].posX + actors[a].width - bufferSize) && 
					offsetY <= (actors[a].posY + actors[a].height - bufferSize) && 
					offsetY >= (actors[a].posY - bufferSize) && offsetX + width >= (actors[a].posX - bufferSize)) 
					|| (offsetX <= (actors[a].posX + actors[a].width - bufferSize) && 
					offsetY + height <= (actors[a].posY + actors[a].height - bufferSize) && offsetY + height >= (actors[a].posY - bufferSize) && offsetX >=  (actors[a].posX - bufferSize))
					|| (offsetX + width <= (actors[a].posX + actors[a].width  - bufferSize) && offsetY + height <= (actors[a].posY + actors[a].height - bufferSize) && offsetY + height >= (actors[a].posY - bufferSize) 
					&& offsetX + width >= (actors[a].posX - bufferSize)))) {
						if (parentIndex == playerIndex) showSpeech(a);
						// Blows are traded only across teams and with an opponent of non-zero
						// strength, which also keeps the % strength below from dividing by 0.
						if (actors[a].team != actors[parentIndex].team && actors[a].strength != 0) {
							if ((actors[playerIndex].statusType != ITEM_FREEZE || actors[playerIndex].statusTimer <= 0) 
								&& tick % (15 - actors[a].speed) == 0) {
								// The opponent strikes when tick % (15 - speed) is 0, unless the
								// player's freeze is active; speed 5 strikes every 10 ticks.
								// Damage is 1 + strength/2 + 0 to strength - 1, so strength 4
								// gives 3 to 6.
								int tempDamage = 1 + actors[a].strength / 2 + nextRandom() % actors[a].strength;
								for (int k=0; k < 6; k ++) {
									// Each fist item adds 2 to 6, and blust then doubles the
									// total.
									if (actors[a].slots[k][0] == ITEM_FIST) tempDamage += 2 + nextRandom() % 5;
								}
								if (actors[a].statusType == ITEM_BLUST && actors[a].statusTimer > 0) tempDamage += tempDamage;
								
								hitActor((byte)parentIndex, tempDamage, 0, (byte)a);
								// Drain heals the striker by the damage, up to maxHealth. Burn
								// moves that much mana from the victim to the striker, clamped at
								// 0 and at maxMana.
								if (actors[a].statusType == ITEM_DRAIN && actors[a].statusTimer > 0) {
									actors[a].health += tempDamage;
								if (actors[a].health > actors[a].maxHealth) actors[a].health = actors[a].maxHealth;
								}
								
								if (actors[a].statusType == ITEM_BURN && actors[a].statusTimer > 0) {
									actors[parentIndex].mana -= tempDamage;
									if (actors[parentIndex].mana < 0) actors[parentIndex].mana = 0;
									actors[a].mana += tempDamage;
									if (actors[a].mana > actors[a].maxMana) actors[a].mana = actors[a].maxMana;
								}
								
								}
							// The player-side actor strikes back only while walking, on its own
							// speed rhythm; each fist item adds 0 to 3.
							if (tick % (15 - actors[parentIndex].speed) == 0 && actors[parentIndex].walking != 0) {
								int tempDamage = 1 + actors[parentIndex].strength / 2 + nextRandom() % actors[parentIndex].strength;
								for (int k=0; k < 6; k ++) {
									if (actors[parentIndex].slots[k][0] == ITEM_FIST) tempDamage += nextRandom() % 4;
								}
								if (actors[parentIndex].statusType == ITEM_BLUST && actors[parentIndex].statusTimer > 0) tempDamage += tempDamage;
								hitActor((byte)a, tempDamage, 0, parentIndex);
								if (actors[parentIndex].statusType == ITEM_DRAIN && actors[parentIndex].statusTimer > 0) {
									actors[parentIndex].health += tempDamage;
								if (actors[parentIndex].health > actors[parentIndex].maxHealth) actors[parentIndex].health = actors[parentIndex].maxHealth;
								}
								
								if (actors[parentIndex].statusType == ITEM_BURN && actors[parentIndex].statusTimer > 0) {
									actors[a].mana -= tempDamage;
									if (actors[a].mana < 0) actors[a].mana = 0;
									actors[parentIndex].mana += tempDamage;
									if (actors[parentIndex].mana > actors[parentIndex].maxMana) actors[parentIndex].mana = actors[parentIndex].maxMana;
								}
								
								// Each strike raises the victim's aggression by 0 or 1.
								actors[a].aggression += (byte) (nextRandom() % 2);
								}
							}
				// Only the first overlapping actor is handled per call.
				return (byte)(a + 1);
				}
			}
		return 0;
	}
	
	/**
	 * Fills the speech box for an actor the player touches, only when no message is showing. The
	 * speaker name comes from the actor index (modulo 10, or modulo 5 for fairies) and the line
	 * from a random roll. Unmatched cases keep the defaults set before each switch.
	 */
	void showSpeech(int actorIndex) {
		String message1 = "";
		String message2 = "";
		String tempMessage = "";
		String msgSpeaker = "";
		if (messageTimer == 0) {
		// Only kinds 0 to 3 speak; any other kind leaves the speaker empty, and nothing is shown.
		switch (actors[actorIndex].kind) {
		case 0:
			msgSpeaker = "Troll:";
			switch (actorIndex % 10) {
			case 0:
				msgSpeaker = "Gnosh:";
				break;
			case 1:
				msgSpeaker = "Brrkelp:";
				break;
			case 2:
				msgSpeaker = "Ranash:";
				break;
			case 3:
				msgSpeaker = "Ogbot:";
				break;
			case 4:
				msgSpeaker = "Grumpstag:";
				break;
			case 5:
				msgSpeaker = "Mishrot:";
				break;
			default:
				break;
			}
					message1 = "Grrr, Gobn Meat!";
					switch (nextRandom() % 10) {
					case 0:
						message1 = "Snort, I smash Gobn's!";
						break;
					case 1:
						message1 = "Ug! Eat 'em all to pieces!";
						break;
					case 2:
						message1 = "Nuff, Gobm's r Dasgustn!";
						break;
					case 3:
						message1 = "Snort, mm Bronkle Shmrf!";
						break;
					case 4:
						message1 = "Ha! Looks like me hav'n";
						message2 = "gob'n flesh for dinnr!";
						break;
					case 5:
						message1 = "Come 'ere lil' gobn!";
						break;
					default:
						break;
					}
			break;
		case 1:
			msgSpeaker = "Barbarian:";
			switch (actorIndex % 10) {
			case 0:
				msgSpeaker = "Sir Bramwick:";
				break;
			case 1:
				msgSpeaker = "Gazolia:";
				break;
			case 2:
				msgSpeaker = "Brennox:";
				break;
			case 3:
				msgSpeaker = "Spriggans:";
				break;
			case 4:
				msgSpeaker = "Thessaly:";
				break;
			case 5:
				msgSpeaker = "Halvard:";
				break;
			case 6:
				msgSpeaker = "Aldric:";
				break;
			case 7:
				msgSpeaker = "Torvin:";
				break;
			default:
				break;
				}
					message1 = "You are not welcome, goblin!";
					switch (nextRandom() % 10) {
					case 0:
					message1 = "How dare you enter here!";
					break;
					case 1:
					message1 = "I will learn you a lesson!";
					break;
					case 2:
					message1 = "Death to the foul goblin!";
					break;
					case 3:
					message1 = "Die by my sword, swine!";
					break;
					case 4:
					message1 = "Never have I seen goblins";
					message2 = "in these parts...die!!";
					break;
					case 5:
					message1 = "I despise goblin stench!";
					break;
					default:
					break;
					}
			break;
		case 2:
				msgSpeaker = "Goblin:";
				switch(actorIndex % 10) {
				case 0:
					msgSpeaker = "Sheeknil:";
					break;
				case 1:
					msgSpeaker = "Beezle:";
					break;
				case 2:
					msgSpeaker = "Slaaag:";
					break;
				case 3:
					msgSpeaker = "Smiggle:";
					break;
				case 4:
					msgSpeaker = "Leeksi:";
					break;
				case 5:
					msgSpeaker = "Mootsli:";
					break;
				default:
					break;
				}
				message1 = "Hi...we's is so lost!";
				switch (nextRandom() % 10) {
				case 0:
					message1 = "We's will be your friends!";
					break;
				case 1:
					message1 = "Lead the ways, shall follows!";
					break;
				case 2:
					message1 = "I's can carry things!";
					break;
				case 3:
					message1 = "Tell us what to do's!";
					break;
				case 4:
					message1 = "You's need to gain";
					message2 = "much experience!";
					break;
				case 5:
					message1 = "Glads to sees you....";
					break;
				default:
					break;
				}
				break;
		case 3:
				msgSpeaker = "Fairy:";
				switch(actorIndex % 5) {
				case 0:
					msgSpeaker = "Wizzle:";
					break;
				case 1:
					msgSpeaker = "Zeet:";
					break;
				case 2:
					msgSpeaker = "TinkBal:";
					break;
				case 3:
					msgSpeaker = "Dizzle:";
					break;
				case 4:
					msgSpeaker = "Fiis:";
					break;
				case 5:
					msgSpeaker = "Aiee:";
					break;
				default:
					break;
				}
				message1 = "wizzz xxiiskie milli pip!";
				switch (nextRandom() % 10) {
				case 0:
					message1 = "zzz bid trolls bid! zzzz!";
					break;
				case 1:
					message1 = "pip zip tip kliip!";
					break;
				case 2:
					message1 = "eie! ieeee! iiie!";
					break;
				default:
					break;
					}
						break;
		default:
			break;
		}
	}
	// On level 0, actor 32 always gets the fixed lines, but they appear only if a speaker was
	// chosen above.
	switch (levelIndex) {
		case 0:
			switch (actorIndex) {
			case 32:
				message1 = "I's found the exit hole!";
				message2 = "Only ones can enter!";
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// msgSpeaker still refers to the initial literal only when no kind case ran, so the
		// reference comparison detects a missing speaker.
		if (msgSpeaker != "") {
			speakerName = msgSpeaker;
			speakerType = actors[actorIndex].kind;
			messageLine1 = message1;
			messageLine2 = message2;
			// New speech waits until messageTimer is back at 0.
			messageTimer = 50;
			}
			
		}
		// returns the blocking tile under any corner of the box, 0 if free, 40 if off the map
		byte tileBlocked(int offsetX, int offsetY, int width, int height, byte boundIndex) {
			int bufferSize = 4; 
			int hitX = 0;
			int hitY = 0;
			int temptileX = (offsetX + tileSize / 2) / tileSize;
			int temptileY = (offsetY + tileSize / 2) / tileSize;
			if (offsetX / tileSize >= 0 && offsetY / tileSize >= 0 && (offsetY + (height - bufferSize)) / tileSize <= mapHeight - 1 
			&& (offsetX + (width - bufferSize)) / tileSize <= mapWidth - 1) {
				if (((tiles[offsetX / tileSize][offsetY / tileSize] >= 44 && tiles[offsetX / tileSize][offsetY / tileSize] < 80 
				&& tiles[offsetX / tileSize][offsetY / tileSize] != 53 && tiles[offsetX / tileSize][offsetY / tileSize] != 54 && 
				tiles[offsetX / tileSize][offsetY / tileSize] != 55) || tiles[offsetX / tileSize][offsetY / tileSize] == 24)) {
					hitX = offsetX;
					hitY = offsetY;
					}
				if (((tiles[(offsetX + (width - bufferSize)) / tileSize][offsetY / tileSize] >= 44 && tiles[(offsetX +
				(width - bufferSize)) / tileSize][offsetY / tileSize]  < 80 && tiles[(offsetX + (width - bufferSize)) / tileSize][offsetY / tileSize]  != 53 && tiles[(offsetX + (width - bufferSize)) / tileSize][offsetY / tileSize] != 54 && 
				tiles[(offsetX + (width - bufferSize)) / tileSize][offsetY / tileSize] != 55) || tiles[(offsetX + (width - bufferSize)) / tileSize][offsetY / tileSize] == 24)) {
					hitX = offsetX + (width - bufferSize);
					hitY = offsetY;
					}
				if (((tiles[offsetX / tileSize][(offsetY + (height - bufferSize)) / tileSize] >= 44 &&
				tiles[offsetX / tileSize][(offsetY + (height - bufferSize)) / tileSize] < 80 && 
				tiles[offsetX / tileSize][(offsetY + (height - bufferSize)) / tileSize] != 53 && 
				tiles[offsetX / tileSize][(offsetY + (height - bufferSize)) / tileSize] != 54 && 
				tiles[offsetX / tileSize][(offsetY + (height - bufferSize)) / tileSize] != 55) || 
				tiles[offsetX / tileSize][(offsetY + (height - bufferSize)) / tileSize] == 24)) {
					hitX = offsetX;
					hitY = offsetY + (height - bufferSize);
					}
				if (((tiles[(offsetX + (width - bufferSize)) / tileSize][(offsetY + (height - bufferSize)) / tileSize]
					>= 44 && tiles[(offsetX + (width - bufferSize)) / tileSize][(offsetY + (height - bufferSize)) / tileSize] < 80 
				&& tiles[(offsetX + (width - bufferSize)) / tileSize][(offsetY + (height - bufferSize)) / tileSize] != 53 && 
				tiles[(offsetX + (width - bufferSize)) / tileSize][(offsetY + (height - bufferSize)) / tileSize] != 54 && 
				tiles[(offsetX + (width - bufferSize)) / tileSize][(offsetY + (height - bufferSize)) / tileSize] != 55) || 
				tiles[(offsetX + (width - bufferSize)) / tileSize][(offsetY + (height - bufferSize)) / tileSize] == 24)) {
					
					hitX = offsetX + (width - bufferSize);
					hitY = offsetY + (height - bufferSize);
					}
				if (hitX == 0 && hitY == 0 && loopIndex != 24) {
				return 0;
				}
				// Kept for checkActorHit, which rewrites the hit tile.
				collisionX = hitX;
				collisionY = hitY;
			} else {
				return 40;
			}
			// Returns the value of the last corner that hit.
			return tiles[hitX / tileSize][hitY / tileSize];
		}

		/**
		 * Claims the first free pool entry and resets it: lifetime 5 to 9, size 8 by 8, no
		 * velocity, the given kind, and facing from the velX argument. The speed argument sets
		 * both accel and speed, and moving is 1, so applyPhysics accelerates the entry every
		 * frame; items pass 0 and stay put. Returns the index, or maxProjectiles when the pool is
		 * full.
		 */
		int spawnProjectile(int posX, int posY, int velX, byte animType, byte speed) {
	
			int slot = 0;
			for (slot = 0; slot < maxProjectiles; slot++) {
				if (projectiles[slot].health == 0) {
					projectiles[slot].health = 5 + nextRandom() % 5;
					projectiles[slot].width = 8;
					projectiles[slot].height = 8;
					projectiles[slot].posX = posX;
					projectiles[slot].posY = posY;
					projectiles[slot].animTick = 0;
					projectiles[slot].velX = 0;
					projectiles[slot].velY = 0;
					projectiles[slot].kind = animType;
					projectiles[slot].facing = (byte) velX;
					projectiles[slot].facingScale = 1;
					Actor proj = projectiles[slot];
					projectiles[slot].accel = speed;
					proj.speed = speed;
					projectiles[slot].moving = 1;
					projectiles[slot].strength = 1;
					projectiles[slot].friction = 0;
					projectiles[slot].gravity = 0;
					projectiles[slot].frameCount = 0;
					projectiles[slot].frameDelay = 1;
					projectiles[slot].cooldown = 0;
					projectiles[slot].walking = 0;
					return slot;
				}
			}
			return slot;
		}
	
		/**
		 * Draws the HUD over the view: the slot bar with its cursor, four stat bars, the slot
		 * icons and a status line.
		 */
		void drawHud(Object gfx) {
			int drawChain = 0;
			((Graphics) gfx).setColor(0x6D2209);
			((Graphics) gfx).fillRect(0, viewHeight - 2, viewWidth, 2);
			// Slot i is centred at 8 + 14i, 12 pixels above the bottom; the cursor uses tile image
			// 102.
			drawImage2(gfx, tileImages[102], ((8) + (selectedSlot) * 14)
					, viewHeight - 12, Graphics.VCENTER
							| Graphics.HCENTER);
			drawImage2(gfx, objectImages[2][1], 7, 12
					, Graphics.VCENTER
					| Graphics.HCENTER);
			// Health and mana bars fill in tenths, 2 pixels per tenth: health 37 of 50 gives 37 *
			// 10 / 50 = 7, so 14 pixels. Strength fills 1 pixel per point and speed 2 pixels per
			// point.
			int boxWidth = 20;
			((Graphics) gfx).setColor(0x400000);
			((Graphics) gfx).fillRect(15, 1, boxWidth, 3);
			((Graphics) gfx).setColor(0xFF2020);
			((Graphics) gfx).fillRect(14, 1, 
					(actors[playerIndex].health * 10 / actors[playerIndex].maxHealth
							) * (boxWidth / 10), 2);
			((Graphics) gfx).setColor(0x0040);
			((Graphics) gfx).fillRect(15, 6, boxWidth, 3);
			((Graphics) gfx).setColor(0x2020ff);
			((Graphics) gfx).fillRect(14, 6, 
					(actors[playerIndex].mana * 10 / actors[playerIndex].maxMana
							) * (boxWidth / 10), 2);
			((Graphics) gfx).setColor(0x101010);
			((Graphics) gfx).fillRect(15, 10, boxWidth, 3);
			((Graphics) gfx).setColor(0x40BB40);
			((Graphics) gfx).fillRect(14, 10, 
					actors[playerIndex].strength * 1, 2);
			((Graphics) gfx).setColor(0x202000);
			((Graphics) gfx).fillRect(15, 14, boxWidth, 3);
			((Graphics) gfx).setColor(0xfffF20);
			((Graphics) gfx).fillRect(14, 14, actors[playerIndex].speed * 2, 2);
			
						// Potion slots show a bar as tall as their count behind the icon.
						for (loopIndex=0; loopIndex < (6);
									loopIndex++) {
								if ((actors[playerIndex].slots[loopIndex][0]) != 0) {
								if (actors[playerIndex].slots[loopIndex][0] == ITEM_HEALTH) {
								((Graphics) gfx).setColor(0xFF2020);
								((Graphics) gfx).fillRect(4 + loopIndex * 14, viewHeight - 6 - actors[playerIndex].slots[loopIndex][1], 8, actors[playerIndex].slots[loopIndex][1]);
								}
								if (actors[playerIndex].slots[loopIndex][0] == ITEM_HEALTH + 1) {
								((Graphics) gfx).setColor(0x2020ff);
								((Graphics) gfx).fillRect(4 + loopIndex * 14, viewHeight - 6 - actors[playerIndex].slots[loopIndex][1], 8, actors[playerIndex].slots[loopIndex][1]);
								}
								if (actors[playerIndex].slots[loopIndex][0] == ITEM_HEALTH + 2) {
								((Graphics) gfx).setColor(0xFF20FF);
								((Graphics) gfx).fillRect(4 + loopIndex * 14, viewHeight - 6 - actors[playerIndex].slots[loopIndex][1], 8, actors[playerIndex].slots[loopIndex][1]);
								}
								drawImage2(gfx, objectImages[actors[playerIndex].slots[loopIndex][0]][(0)], 8 + loopIndex * 14, viewHeight - 12, Graphics.VCENTER | Graphics.HCENTER);
								} 
							}
			
			String statusInfo = "";
			// While an upgrade is offered, the level-up image blinks on two ticks in three and
			// moves 4 pixels down per choice, and the line names the choice. Otherwise the line
			// names the selected item, with its count for most kinds.
			if (upgradeSelection != 0) {
				if (tick % 3 != 0)
				drawImage2(gfx, levelUpImage, 36, 0 + upgradeSelection * 4, Graphics.VCENTER
						| Graphics.HCENTER);
				
				statusInfo = "5 = Health Level Up";
				if (upgradeSelection == 2)
				statusInfo = "5 = Mana Level Up"; 
				if (upgradeSelection == 3)
				statusInfo = "5 = Strength Level Up";
				if (upgradeSelection == 4)
				statusInfo = "5 = Speed Level Up";
			} else {
				switch (actors[playerIndex].slots[selectedSlot][0]) {
			case 58:
				statusInfo = "fist";
				break;
			case 40:
				statusInfo = new StringBuffer().append("health").append("(")
				.append(actors[playerIndex].slots[selectedSlot][1]).append(")")
				.toString();
				break;
			case 41:
				statusInfo = new StringBuffer().append("mana").append(
						"(").append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 43:
				statusInfo = "invis";
				break;
			case 44:
				statusInfo = "prot";
				break;
			case 42:
				statusInfo = new StringBuffer().append("invun").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 45:
				statusInfo = new StringBuffer().append("flies").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 46:
				statusInfo = new StringBuffer().append("wisps").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 47:
				statusInfo = new StringBuffer().append("spider").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 48:
				statusInfo = new StringBuffer().append("blust").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 49:
				statusInfo = new StringBuffer().append("drain").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 50:
				statusInfo = new StringBuffer().append("burn").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 51:
				statusInfo = new StringBuffer().append("fire").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 52:
				statusInfo = new StringBuffer().append("frost").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 54:
				statusInfo = "lvl up";
				break;
			case 53:
				statusInfo = new StringBuffer().append("freeze").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 55:
				statusInfo = new StringBuffer().append("food").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;
			case 56:
				statusInfo = new StringBuffer().append("map").append("(")
						.append(actors[playerIndex].slots[selectedSlot][1])
						.append(")").toString();
				break;

			default:
				statusInfo = "";
				break;
			}
			}
			((Graphics) gfx).setColor(0x0);
			((Graphics) gfx).drawString(new StringBuffer().append("").append(statusInfo)
					.toString(), 0, viewHeight - 32, Graphics.TOP
					| Graphics.LEFT);
			((Graphics) gfx).setColor(0xBBBBBB);
			((Graphics) gfx).drawString(new StringBuffer().append("").append(statusInfo).toString(), 1, 
			viewHeight - 32 - 1, Graphics.TOP
			| Graphics.LEFT);
		}
}
