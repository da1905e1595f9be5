/*
 * Runs one level of a tile-based action game on the MIDP lcdui API: images are unpacked in a fixed
 * order from a packed resource, a map file fills a byte grid, and marker tiles in that grid become
 * actors and pickups. Fixed pools of actors and projectiles are reused, and a slot counts as free
 * whenever its health is zero; the spawn methods scan for such a slot and return the pool size
 * when none is left, which callers test before indexing. Each frame, input handling, movement with
 * tile collision, AI, contact and projectile combat, and several draw passes all read and write
 * shared fields such as playerIndex, cameraTarget, level, the key flags and the static loopIndex
 * counter. Most draw methods widen viewWidth and viewHeight by one tile on entry and restore them
 * on exit.
 */
package ixrelio;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameLevel
{

	/**
	 * Frame clock read through modulo tests to pace friction, flicker, mana regeneration, melee
	 * hit rate and menu stepping; startLevel resets it to zero and this class never advances it.
	 */
	int frameCounter;

	/**
	 * Map grid indexed [x][y] holding one tile code per cell. During buildMap, codes 70–99 are
	 * spawn markers and 100–125 pickup markers, and both are replaced by ordinary floor codes.
	 * checkTileCollision treats 44–79 (except 53, 54 and 55) and 24 as blocking.
	 */
	private byte[][] tiles;
	/**
	 * Indexed directly by tile code; 128 slots cover every non-negative byte, so any code stored
	 * in tiles, including goldTile 127, has a slot.
	 */
	public Image tileImages[];
	/**
	 * Indexed [actor type][frame]. Each type has 16 frames, four per facing quadrant, and
	 * drawActorSprites picks one as facing/4*4 plus the animation step.
	 */
	public Image creatureFrames[][];
	/**
	 * Indexed [projectile, effect or item type][frame]; 60 rows reach item code 58, and each
	 * effect's frame count must stay inside the loaded columns.
	 */
	public Image objectFrames[][];
	public Image bannerImage;
	public Image panelImage;
	public Image barbarianIcon;
	public Image goblinIcon;
	public Image trollIcon;
	public Image fairyIcon;
	public Image titleImage;
	public Image logoImage;
	public Image levelUpImage;
	public Image hudBar;

	/**
	 * Used to play sounds, change game state and shut the application down if an image fails to
	 * decode.
	 */
	private IxrelioCanvas midlet;

	/**
	 * Map dimensions in tiles; loadMapFile overwrites all three from the map header. Being bytes
	 * they cannot exceed 127, and mapMaxSize ends as the larger of width and height.
	 */
	static byte mapMaxSize = 120;
	static byte mapHeight = 120;
	static byte mapWidth = 120;
	/**
	 * Tile code that ends the level: updateActor adds goldPending to score and calls setState(11)
	 * while the player stands on it.
	 */
	static byte goldTile = 127;

	static int tileImageCount = 128;

	/**
	 * Number of remembered points per actor for ghost trails; drawTrails draws one line segment
	 * per point.
	 */
	static byte trailLength = 4;
	static byte projectileTrailLength = 3;
	/**
	 * Size of the actor pool. spawnActor returns this value as its "no free slot" result, and
	 * damage from tiles passes it as the attacker index so that no actor gets kill credit.
	 */
	static byte maxActors = 90;

	//Actor types
	static byte trollType = 0;
	/**
	 * The numeric order of these codes matters, because the code compares types with <, <= and >=
	 * (for example, type <= goblinType selects the three walking races). The first two codes also
	 * act as side values: actors on side trollType (0) are the player's party, and side
	 * barbarianType (1) is the opposing party.
	 */
	static byte barbarianType = 1;
	static byte goblinType = 2;
	static byte fairyType = 3;
	static byte ghostType = 4;
	static byte knightType = 5;
	static byte healerType = 6;
	static byte mageType = 7;

	/**
	 * Value castCooldown is reset to when an actor of that type fires. updateActorEffects shoots
	 * only on the tick when the decremented cooldown equals this value minus one, so each reset
	 * yields at most one shot.
	 */
	static byte trollCooldown = 20;
	static byte barbarianCooldown = 1;
	static byte goblinCooldown = 8;
	static byte fairyCooldown = 12;

	/**
	 * Row counts for creatureFrames and objectFrames; type codes used as row indexes must stay
	 * below them.
	 */
	static byte creatureFrameTypes = 12;
	static byte objectTypeCount = 60;

	/**
	 * Size of the projectile and effect pool; spawnProjectile returns it when every slot is busy,
	 * and it fits in a byte, so callers can cast the index to byte and still compare with this
	 * value.
	 */
	static byte projectileCap = 120;
	/**
	 * fireProjectile builds its type as projectileTypeBase plus 0 for fire or 1 for frost, so
	 * codes 10 and 11 are the two bolt kinds. drawProjectiles gives 10 a trail of effect 7 and 11
	 * a trail of ghostSprite.
	 */
	static byte projectileTypeBase = 10;
	static byte projectileTypeB = 11;
	static byte projectileTypeC = 12;
	static byte projectileTypeD = 13;

	static byte sparkleEffect = 35;
	static byte sparkleEffectB = 36;

	/**
	 * Codes 20–23 share images with 10–13, and the bolt collision rules in drawProjectiles and
	 * checkProjectileHit accept them alongside the base codes.
	 */
	static byte projectileTypeE = 20;
	static byte projectileTypeF = 21;
	static byte projectileTypeG = 22;
	static byte projectileTypeH = 23;
	static byte ghostSprite = 30;
	static byte ghostSpriteB = 31;
	static byte creatureSpriteSet = 32;

	/**
	 * Highest type drawn in the first sprite pass. A projectile of this type is drawn as its
	 * strength value in text rather than as an image.
	 */
	static byte damageTextType = 39;

	/**
	 * Item codes 40–58. A pickup marker tile maps to its item by subtracting 60 (tile 100 gives
	 * 40, tile 118 gives 58). Projectiles with a type of 40 or more are pickups that do not decay
	 * over time, and their health holds the stack count.
	 */
	static byte healthPotion = 40;
	static byte manaPotion = 41;
	static byte invulnerablePotion = 42;
	static byte invisibilityRing = 43;
	static byte protectionRing = 44;
	static byte fireflySummon = 45;
	static byte wispSummon = 46;
	static byte spiderSummon = 47;
	static byte bloodLustSpell = 48;
	static byte lifeDrainSpell = 49;
	static byte manaBurnSpell = 50;
	static byte fireWand = 51;
	static byte frostWand = 52;
	static byte freezeLifeSpell = 53;
	static byte levelUpSpell = 54;
	static byte foodItem = 55;
	static byte mapItem = 56;
	static byte trapItem = 57;
	static byte heavyAttack = 58;

	/**
	 * Per-actor trail points [actor][point][x or y]. Point 0 is the newest, and drawTrails shifts
	 * older points toward higher indexes.
	 */
	public int actorTrail[][][];
	public int projectileTrail[][][];

	/**
	 * Number of opposing-side actors drawn in the last drawActorSprites call; updateActorAi reads
	 * it in the following frame to decide whether allies idle and whether enemies start firing.
	 */
	byte visibleEnemies = 0;

	/**
	 * Pixel size of one square tile; every conversion between world pixels and grid cells divides
	 * or multiplies by it.
	 */
	static byte tileSize = 16;

	/**
	 * Zero when idle. Values 1–4 select which stat the action key raises (1 health, 2 mana, 3
	 * strength, 4 speed); a level-up sets it to 1, and the up and down keys cycle it.
	 */
	static byte attackState;
	/**
	 * Selected inventory slot, 0–8, used for using, dropping and labelling items.
	 */
	static byte hotbarIndex;
	/**
	 * Slot of the actor that input controls. It starts at the first spawned actor, and
	 * selectNearbyActor can move it to another live ally.
	 */
	static byte playerIndex = 0;
	/**
	 * Actor the camera centers on. It is always assigned together with playerIndex, but drawing,
	 * AI targeting and clamping read it separately.
	 */
	static byte cameraTarget;
	/**
	 * Permutation of actor slots kept sorted by screen depth. It persists between frames, so the
	 * bubble sort in drawActorSprites usually finds it nearly sorted.
	 */
	byte drawOrder[];

	/**
	 * Actor pool. A slot is live while its health is above zero, and the constructor fills every
	 * slot so no element is ever null.
	 */
	Actor actors[] = new Actor[maxActors];

	/**
	 * Shared pool for bolts, visual effects, floating damage numbers and pickups, told apart only
	 * by type. health is the remaining lifetime for types below 40 and the stack count for items.
	 */
	Actor projectiles[] = new Actor[projectileCap];

	static int unusedCounterA;

	static int level;

	/**
	 * goldPending grows by 2 each time the controlled actor dies, and it is added to score when
	 * the player reaches the gold tile.
	 */
	static int score;
	static int goldPending;
	static int attackCount;
	static int killCount;
	
	static int pendingPowerup = 0;
	static int pendingHits;
	
	/**
	 * Stats copied from the player at the end of a level. A savedMaxHealth of zero means nothing
	 * was saved, and buildMap then keeps the freshly rolled stats.
	 */
	static int savedMaxHealth;
	static int savedMaxMana;
	static int savedSpeed;
	static int savedStrength = 0;
	/**
	 * Nine inventory slots of [item code, count], stored as int so they can be copied back into
	 * the actors' byte arrays.
	 */
	static int savedInventory[][] = new int[9][2];
	
	/**
	 * Key flags are set outside this class and read by updatePlayerInput. The A–D groups of
	 * direction flags are ORed, so any of several key layouts moves the player. Groups C and D and
	 * several action flags are cleared at the end of every updatePlayerInput, so they act for one
	 * frame only; the rest stay set until cleared here or by startLevel.
	 */
	static boolean moveUpA;
	static boolean moveDownA;
	static boolean moveLeftA;
	static boolean moveRightA;

	static boolean chargeKey;
	static boolean specialKeyA;

	static boolean moveUpB;
	static boolean moveRightE;

	static boolean moveLeftB;
	static boolean actionKey;
	static boolean moveRightB;
	static boolean specialKeyB;
	static boolean moveDownB;
	static boolean attackKey;
	static boolean spellKey;
	static boolean fireKey;

	static boolean mapJustLoaded = false;

	static boolean moveUpC;
	static boolean moveDownC;
	static boolean moveLeftC;
	static boolean moveRightC;
	static boolean pauseKey;
	static boolean itemUseKey;

	static boolean moveUpD;
	static boolean dropKey;
	static boolean moveLeftD;
	static boolean actionKeyB;
	static boolean moveRightD;
	static boolean healthKey;
	static boolean moveDownD;
	static boolean castTriggered;
	static boolean jumpFlag;
	static boolean lastJumpFlag;
	static boolean hasSpellOverride = false;

	/**
	 * Shared static loop counter used by many methods. spawnActor both iterates with it and sets
	 * it to 0 before returning, so a loop running on loopIndex must not call spawnActor in its
	 * body.
	 */
	static int loopIndex;
	/**
	 * Screen size in pixels, set outside this class. The draw methods add tileSize on entry and
	 * subtract it before returning, so other methods see the plain size.
	 */
	static int viewWidth;
	static int viewHeight;

	/**
	 * Pixel shift within a tile that drawMap applies so the map scrolls smoothly rather than a
	 * whole tile at a time.
	 */
	public byte cameraOffsetX;
	public byte cameraOffsetY;

	/**
	 * Speech-bubble text shown by drawHud while speechTimer is above zero; showActorSpeech fills
	 * these, and drawHud counts the timer down once per draw.
	 */
	public String speechTitle;
	public String speechText;
	public String speakerName;
	public int speechTimer;
	public int speakerType;
	/**
	 * World pixel of the corner that last hit a blocking tile in checkTileCollision;
	 * checkProjectileHit uses it to change that tile.
	 */
	int collisionX;
	int collisionY;

	// image loading stuff
	boolean usingSpakFile;
	/**
	 * Holds one packed image at a time, so no entry may exceed 1024 bytes. A larger entry makes
	 * readImage throw, which ends the application.
	 */
	byte readBuffer[];
	DataInputStream pakStream;
	/**
	 * Byte length of each packed image, read from the pack header in entry order.
	 */
	short imageSizes[] ;
	/**
	 * Index of the next pack entry readImage will decode. It advances by one per call, so images
	 * must be requested in exactly the order they were packed.
	 */
	short imageIndex;
	short imageCount;
	short spareCounter;
	/**
	 * Single generator for all randomness here, read through nextRandom.
	 */
	Random random;

	/**
	 * Allocates every pool up front so no allocation happens per frame. Each actor gets a 9x2
	 * inventory, drawOrder starts as the identity order, and every projectile slot is created with
	 * the base bolt type.
	 */
	GameLevel(IxrelioCanvas midlet)
	{
		random = new Random();
		usingSpakFile = false;
		imageIndex = 0;
		imageCount = 0;
		spareCounter = 0;

		this.midlet = midlet;
		actorTrail = new int[maxActors][trailLength][2];
		projectileTrail = new int[projectileCap][projectileTrailLength][2];
		tiles = new byte[mapMaxSize][mapMaxSize];
		drawOrder = new byte[maxActors];
		for(loopIndex = 0; loopIndex < maxActors; loopIndex++)
		{
			actors[loopIndex] = new Actor((byte)0);
			drawOrder[loopIndex] = (byte)loopIndex;
			actors[loopIndex].inventory = new byte[9][2];
		}

		for(loopIndex = 0; loopIndex < projectileCap; loopIndex++)
			projectiles[loopIndex] = new Actor(projectileTypeBase);

		tileImages =  new Image[tileImageCount];
		creatureFrames = new Image[creatureFrameTypes][16];
		objectFrames = new Image[objectTypeCount][12];
	}

	/**
	 * Math.abs folds the signed nextInt into a non-negative value (Integer.MIN_VALUE is the one
	 * input Math.abs returns unchanged), and callers reduce it with % n to pick a value from 0 to
	 * n-1.
	 */
	public int nextRandom()
	{
		return Math.abs(random.nextInt());
	}

	/**
	 * Releases the pack stream and its buffer once the last image has been read. After this,
	 * readImage cannot run without another openPakFile. Any exception, including one from an
	 * already-null stream, is swallowed.
	 */
	public void closeStream()
	{
		try
		{
			pakStream.close();
			pakStream = null;
			readBuffer = null;
			System.gc();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Opens the image pack and reads its header: a two-byte little-endian entry count, then one
	 * header per entry ending in a two-byte little-endian size. The compact /spakdata form has
	 * only the size; the /pakdata form has 26 more bytes per header. Image data follows the
	 * headers in entry order. Any exception is swallowed, leaving imageSizes as far as it was
	 * filled.
	 */
	public void openPakFile()
	{
		byte lowByte;
		byte highByte;
		int a = 0;
		int b = 0;

		// One kilobyte is the largest single image the loader can hold.
		readBuffer = new byte[1024];
		try 
	    {
	    	// Prefers the compact pack and falls back to the plain one only when /spakdata is not
	    	// present as a resource.
	    	InputStream pakFile = getClass().getResourceAsStream("/spakdata");
	    	if (pakFile == null) {
		    	usingSpakFile = false;
		    	pakStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
	    	}
	    	else {
		    	pakStream = new DataInputStream(pakFile);
		    	usingSpakFile = true;
	    	}

	    	pakStream.read(readBuffer, 0, 1);
	    	lowByte = readBuffer[0];
	    	pakStream.read(readBuffer, 0, 1);
	    	highByte = readBuffer[0];
	    	// Masking each byte with 0xff stops sign extension. For example, low 0x05 and high
	    	// 0x01 give (1 << 8) | 5 = 261 entries, and a low byte of 0x80 adds 128 instead of
	    	// filling the high bits with ones.
	    	imageCount = (short)(((highByte&0xff) << 8) | (lowByte&0xff)); 
	    	imageSizes = new short[imageCount];

			/* Read headers */
			while (imageIndex < imageCount) {

				/* A plain pakdata file has 26 extra header bytes per entry */
				if (! usingSpakFile) {
					// Skips 24 bytes, then reads two more whose values are overwritten before use,
					// for the 26 extra bytes per plain header.
					for (loopIndex = 0; loopIndex < 24; loopIndex++)
				    	pakStream.readByte();
				    pakStream.read(readBuffer, 0, 1);
				    lowByte = readBuffer[0];
				    pakStream.read(readBuffer, 0, 1);
				    highByte = readBuffer[0];
				}

				/* Store data size */
		    	pakStream.read(readBuffer, 0, 1);
		    	lowByte = readBuffer[0];
		    	pakStream.read(readBuffer, 0, 1);
		    	highByte = readBuffer[0];
		    	// Same little-endian combination as the count. The result is a short, so an entry
		    	// above 32767 bytes would read as negative.
		    	imageSizes[imageIndex] = (short)(((highByte&0xff) << 8) | (lowByte&0xff)); 
		    	imageIndex++;
			}

		    // Rewinds the entry counter so the first readImage call decodes entry 0, whose bytes
		    // follow directly after the headers.
		    imageIndex = 0;
		}    
	    catch (Exception e) 
	    {
	    }
	  
	}
	
	/**
	 * Decodes the next pack entry, whatever the argument, by copying its imageSizes bytes into
	 * readBuffer and passing them to Image.createImage. On any failure it prints the trace, asks
	 * the application to shut down with destroyApp(false), and returns null.
	 */
	public Image readImage(String name)
	{
		short imageId;
		try {
			
			// Reads byte by byte from the stream position left by the previous entry; skipping or
			// reordering a call would shift every later image.
			for (int i = 0; i < imageSizes[imageIndex]; i++)
	    		readBuffer[i] = pakStream.readByte();

			// The index is saved before advancing so the decode below uses this entry's size.
			imageId = imageIndex;
	    	imageIndex++;
	    	
	    	return Image.createImage(readBuffer, 0, imageSizes[imageId]);
		}
		catch (Exception e) {
	    	e.printStackTrace();
	    	midlet.app.destroyApp(false);
		}
		return null;
	}


	 /**
	  * Reads the first six pack entries, so it must run after openPakFile and before
	  * loadSpriteImages. The last entry is shared by logoImage and levelUpImage.
	  */
	 public void loadHudImages()
	 {
		  try
		  {
			  titleImage = readImage("");
			  barbarianIcon = readImage("");
			  goblinIcon = readImage("");
			  trollIcon = readImage("");
			  fairyIcon = readImage("");
			  levelUpImage = logoImage = readImage("");
		  } catch(Exception e)
		  {
		  }
	  }

	  /**
	   * Reads the remaining pack entries in a fixed order and assigns them to tile, creature and
	   * object slots, often sharing one image among several slots. It then closes the pack. The
	   * return value is objectFrames[0][0], which is null if the catch below ran, so callers can
	   * test it for success. readImage handles its own decode failures, so this catch only sees
	   * exceptions raised outside it.
	   */
	  public Image loadSpriteImages()
	 {
		  try {
			  // Tile codes 0 and 1 share one image. drawMap also draws image 1 under tiles 40–46
			  // in the ground pass.
			  tileImages[0] = tileImages[1] = readImage("");
			  tileImages[2] = readImage("");
			  tileImages[3] = readImage("");
			  tileImages[4] = readImage("");
			  tileImages[5] = readImage("");
			  tileImages[6] = readImage("");
			  tileImages[7] = readImage("");
			  tileImages[8] = readImage("");
			  tileImages[9] = readImage("");
			  tileImages[10] = readImage("");
			  tileImages[11] = readImage("");
			  tileImages[12] = readImage("");
			  tileImages[13] = readImage("");
			  tileImages[14] = readImage("");
			  tileImages[15] = readImage("");
			  tileImages[16] = readImage("");
			  tileImages[17] = readImage("");
			  tileImages[18] = readImage("");
			  tileImages[19] = readImage("");
			  tileImages[20] = readImage("");
			  tileImages[21] = readImage("");
			  tileImages[22] = readImage("");
			  tileImages[23] = readImage("");
			  tileImages[24] = readImage("");
			  tileImages[25] = readImage("");
			  tileImages[26] = readImage("");
			  tileImages[27] = readImage("");
			  tileImages[28] = readImage("");
			  tileImages[29] = readImage("");
			  
			  // Tile codes 30–39 get no image here.
			  tileImages[40] = readImage("");
			  tileImages[41] = readImage("");
			  tileImages[42] = readImage("");
			  tileImages[43] = readImage("");
			  tileImages[44] = readImage("");
			  tileImages[45] = readImage("");
			  tileImages[46] = readImage("");
			  tileImages[47] = readImage("");
			  tileImages[48] = readImage("");
			  tileImages[49] = readImage("");
			  tileImages[50] = readImage("");
			  tileImages[51] = readImage("");
			  tileImages[52] = readImage("");
			  tileImages[53] = readImage("");
  
			  // Codes 54 and 59 share an image. 54 and 59 are among the codes the ground pass of
			  // drawMap skips and the overlay pass draws.
			  tileImages[59] = tileImages[54] = readImage("");
			  tileImages[55] = readImage("");
			  tileImages[56] = readImage("");
			  tileImages[57] = readImage("");
			  tileImages[58] = readImage("");
			  // Slot 127 is the level-exit tile; slot 102 holds the hotbar cursor that drawHud
			  // draws over the selected slot.
			  tileImages[goldTile] = readImage("");
			  tileImages[102] = readImage("");
			  //Troll images
			  creatureFrames[trollType][0] = readImage("");
			  // Frames 1 and 3 of each four-frame facing group share an image, so a walk cycle
			  // shows a, b, c, b. The same pattern repeats for facings 4–7, 8–11 and 12–15, and
			  // again for the barbarian and goblin rows below.
			  creatureFrames[trollType][1] = creatureFrames[trollType][3] = readImage("");
			  creatureFrames[trollType][2] = readImage("");
			  creatureFrames[trollType][4] = readImage("");
			  creatureFrames[trollType][5] = creatureFrames[trollType][7] = readImage("");
			  creatureFrames[trollType][6] = readImage("");
			  creatureFrames[trollType][8] = readImage("");
			  creatureFrames[trollType][9] = creatureFrames[trollType][11] = readImage("");
			  creatureFrames[trollType][10] = readImage("");
			  creatureFrames[trollType][12] = readImage("");
			  creatureFrames[trollType][13] = creatureFrames[trollType][15] = readImage("");
			  creatureFrames[trollType][14] = readImage("");
			  
			  //Barbarian images
			  creatureFrames[barbarianType][0] = readImage("");
			  creatureFrames[barbarianType][1] = creatureFrames[barbarianType][3] = readImage("");
			  creatureFrames[barbarianType][2] = readImage("");
			  creatureFrames[barbarianType][4] = readImage("");
			  creatureFrames[barbarianType][5] = creatureFrames[barbarianType][7] = readImage("");
			  creatureFrames[barbarianType][6] = readImage("");
			  creatureFrames[barbarianType][8] = readImage("");
			  creatureFrames[barbarianType][9] = creatureFrames[barbarianType][11] = readImage("");
			  creatureFrames[barbarianType][10] = readImage("");
			  creatureFrames[barbarianType][12] = readImage("");
			  creatureFrames[barbarianType][13] = creatureFrames[barbarianType][15] = readImage("");
			  creatureFrames[barbarianType][14] = readImage("");
		  
			  
			  //Goblin images
			  creatureFrames[goblinType][0] = readImage("");
			  creatureFrames[goblinType][1] = creatureFrames[goblinType][3] = readImage("");
			  creatureFrames[goblinType][2] = readImage("");
			  creatureFrames[goblinType][4] = readImage("");
			  creatureFrames[goblinType][5] = creatureFrames[goblinType][7] = readImage("");
			  creatureFrames[goblinType][6] = readImage("");
			  creatureFrames[goblinType][8] = readImage("");
			  creatureFrames[goblinType][9] = creatureFrames[goblinType][11] = readImage("");
			  creatureFrames[goblinType][10] = readImage("");
			  creatureFrames[goblinType][12] = readImage("");
			  creatureFrames[goblinType][13] = creatureFrames[goblinType][15] = readImage("");
			  creatureFrames[goblinType][14] = readImage("");
			  
			  // The fairy's two frames double as the sparkle effect images (codes 35 and 36), each
			  // filling two effect frames.
			  objectFrames[sparkleEffect][0] = objectFrames[sparkleEffect][1] = creatureFrames[fairyType][0] = readImage("");
			  objectFrames[sparkleEffectB][0] = objectFrames[sparkleEffectB][1] = creatureFrames[fairyType][1]= readImage("");
			  
			  // Knight, healer-free and mage rows: the knight gets two frames and the mage one
			  // image in both frames, matching the animFrame/2%2 two-frame choice in
			  // drawActorSprites.
			  creatureFrames[knightType][0] = readImage("");
			  creatureFrames[knightType][1] = readImage("");
			  creatureFrames[mageType][0] = creatureFrames[mageType][1] = readImage("");
			  
			  // Row 2: drawHud draws frame 1 at the left of the panel.
			  objectFrames[2][0] = readImage("");
			  objectFrames[2][1] = readImage("");
			  
			  // Row 4 has three frames, used by the hit and death sparks that damageActor spawns
			  // with a frame count of 3.
			  objectFrames[4][0] = readImage("");
			  objectFrames[4][1] = readImage("");
			  objectFrames[4][2] = readImage("");
			  
			  // Bolt images shared by matching codes: 10 with 20, 11 with 21, and 12, 13, 22 and
			  // 23 on the next line.
			  objectFrames[projectileTypeBase][0] = objectFrames[projectileTypeE][0] = readImage("");
			  objectFrames[projectileTypeB][0] = objectFrames[projectileTypeF][0] = readImage("");

			  objectFrames[projectileTypeH][0] = objectFrames[projectileTypeG][0] = objectFrames[projectileTypeD][0] = objectFrames[projectileTypeC][0] = readImage("");
			  
			  // Row 5 holds the off-screen markers: drawOffscreenMarkers uses frame 0 for side
			  // barbarianType and frame 1 for the other side.
			  objectFrames[5][0] = readImage("");
			  objectFrames[5][1] = readImage("");
			  
			  // Three images fill nine frames of row 0 and seven of row 6 in a there-and-back
			  // order. Effect 0 is spawned with a frame count of 9, effect 6 with up to 7, and
			  // drawActorSprites also uses frames 0 and 2 of row 6 as fairy and ghost shadows.
			  objectFrames[0][1] = objectFrames[0][7] = objectFrames[0][0] = objectFrames[0][8] = objectFrames[6][0] = objectFrames[6][6] = objectFrames[6][1] = objectFrames[6][5] = readImage("");
			  objectFrames[0][6] = objectFrames[0][2] = objectFrames[6][4] = objectFrames[6][2] = readImage("");
			  objectFrames[0][3] = objectFrames[0][5] = objectFrames[0][4] = objectFrames[6][3] = readImage("");
			  
			  // Four images make a seven-frame ping-pong (0,1,2,3,2,1,0) for effect 7, and frame 3
			  // is the healer's under-sprite for side barbarianType.
			  objectFrames[7][0] = objectFrames[7][6] = readImage("");
			  objectFrames[7][1] = objectFrames[7][5] = readImage("");
			  objectFrames[7][2] = objectFrames[7][4] = readImage("");
			  objectFrames[7][3] = readImage("");
			  
			  // Same ping-pong layout for ghostSprite effects; frame 3 is the healer's
			  // under-sprite for the player's side.
			  objectFrames[ghostSprite][0] = objectFrames[ghostSprite][6] = readImage("");
			  objectFrames[ghostSprite][1] = objectFrames[ghostSprite][5] = readImage("");
			  objectFrames[ghostSprite][2] = objectFrames[ghostSprite][4] = readImage("");
			  objectFrames[ghostSprite][3] = readImage("");
			  
			  objectFrames[8][0] = readImage("");
		  
			  //Speech balloon pieces
			  objectFrames[9][0] = readImage("");
			  // Speech balloon pieces 1–4 are chosen in drawHud by speaker type.
			  objectFrames[9][1] = readImage("");
			  objectFrames[9][2] = readImage("");
			  objectFrames[9][3] = readImage("");
			  objectFrames[9][4] = readImage("");
			  
			  // Row 32 holds shadows and bases: frame 0 under trolls and barbarians, frame 1 under
			  // goblins, and frame 2 under knights and potion pickups.
			  objectFrames[creatureSpriteSet][0] = readImage("");
			  objectFrames[creatureSpriteSet][1] = readImage("");
			  objectFrames[creatureSpriteSet][2] = readImage("");
			  
			  //Item icons
			  objectFrames[healthPotion][0] = objectFrames[manaPotion][0] = objectFrames[invulnerablePotion][0] = readImage("");
			  // Item icons are shared across groups of item codes. Every code from 40 to 58 except
			  // 57 gets a row-0 frame across these lines, and 57 is loaded separately below.
			  objectFrames[invisibilityRing][0] = objectFrames[protectionRing][0] = readImage("");
			  objectFrames[fireflySummon][0] = objectFrames[wispSummon][0] = objectFrames[spiderSummon][0] = 
			  objectFrames[freezeLifeSpell][0] = objectFrames[levelUpSpell][0] = objectFrames[manaBurnSpell][0] = objectFrames[bloodLustSpell][0] = 
			  readImage("");
			  objectFrames[lifeDrainSpell][0] = objectFrames[fireWand][0] = objectFrames[frostWand][0] = readImage("");
			  
			  objectFrames[foodItem][0] = readImage("");
			  objectFrames[mapItem][0] = readImage("");
			  objectFrames[trapItem][0] = readImage("");
			  objectFrames[heavyAttack][0] = readImage("");
			  hudBar= readImage("");
			  // The stream is closed only on this path; if an exception skips it, the stream stays
			  // open.
			  closeStream();
		  }catch(Exception e)
		  {
			  // Marks failure, because the returned frame is how callers learn the outcome.
			  objectFrames[0][0] = null;
		  }
		  return objectFrames[0][0];
	 }
	 
	 
	 /**
	  * Clears the level-up menu, hotbar selection and speech, then seeds every actor's trail with
	  * its current position offset by (+20, +32). Without this seeding, the first trail lines of a
	  * level would be drawn from stale points.
	  */
	 void resetHudState()
	 {
		  hotbarIndex = 0;
		  attackState = 0;

		  speakerType = 0;
		  speechTimer = 0;
		  speakerName = "";
		  speechText = "";
		  speechTitle = "";

		  for(int actorIdx = 0; actorIdx < maxActors; actorIdx++)
			{
				for(byte trailIdx = (byte)(trailLength - 1); trailIdx >= 0; trailIdx--)
				{
					// All four points get the same value, so the first drawn segments have zero
					// length until the actor moves.
					actorTrail[actorIdx][trailIdx][0] = actors[actorIdx].posX + 20;
					actorTrail[actorIdx][trailIdx][1] = actors[actorIdx].posY + 32;
				}
			}
	 }

	 /**
	  * Full new-game reset. Clearing savedMaxHealth to zero makes the next buildMap keep rolled
	  * stats instead of carried-over ones.
	  */
	 public void resetCounters()
	 {
		 attackCount = 0;
		 killCount = 0;
		 
		 pendingPowerup = 0;
		 goldPending = 0;
		 score = 0;
		 
		 savedStrength = 0;
		 savedSpeed = 0;
		 savedMaxMana = 0;
		 savedMaxHealth = 0;
		 pendingHits = 0;
		 for(loopIndex = 0; loopIndex < 9; loopIndex++)
		 {
			  savedInventory[loopIndex][0] = 0;
			  savedInventory[loopIndex][1] = 0;
		 }
	 }
	 
	 //Keep the current player's stats for the next level
	 public void savePlayerState()
	 {
		 // Snapshot taken from whichever actor is currently controlled. buildMap applies it to the
		 // next level's player because savedMaxHealth is then nonzero.
		 savedMaxHealth = actors[playerIndex].maxHealth;
		 savedMaxMana = actors[playerIndex].maxMana;
		 savedSpeed = actors[playerIndex].speed;
		 savedStrength = actors[playerIndex].strength;
		 for(loopIndex = 0; loopIndex < 9; loopIndex++)
		 {
			  savedInventory[loopIndex][0] = actors[playerIndex].inventory[loopIndex][0];
			  savedInventory[loopIndex][1] = actors[playerIndex].inventory[loopIndex][1];
		 }
	 }
	 
	 /**
	  * Loads a map resource laid out as a width byte, a height byte, then height rows of width
	  * tile bytes, stored as tiles[x][y]. For example, header bytes 32 and 24 are followed by 768
	  * tile bytes, row by row. Any exception is swallowed, leaving whatever was assigned before
	  * it.
	  */
	 public void loadMapFile(String filename)
	 {
		  try 
		  {
		      byte b[] = new byte[4];
		      DataInputStream istr = new DataInputStream(getClass().getResourceAsStream(filename));  
		      	      
		      istr.read(b,0, 1);
		      
		      // The header bytes are signed, so a map dimension above 127 would read as negative.
		      mapMaxSize = mapWidth = b[0];
		      
		      istr.read(b,0, 1);
		     	
		      mapHeight = b[0];
		      
		      if(mapHeight > mapMaxSize)
		    	  mapMaxSize = mapHeight;
		      
		      // The grid is reallocated to the exact map size, so later indexing must stay within
		      // mapWidth and mapHeight rather than the former 120 default.
		      tiles = new byte[mapWidth][mapHeight];
		      
		      // The outer loop walks rows (y) and the inner loop columns (x), matching the file's
		      // row-major order even though the array is indexed x first.
		      for(int yIndex = 0; yIndex < mapHeight; yIndex++)  
		      {
		        	for(int xIndex = 0; xIndex < mapWidth; xIndex++) 
		        	{
			            istr.read(b,0, 1);
			            tiles[xIndex][yIndex] = b[0];
		        	} 
		      }
		      istr.close();
		      istr = null;
		      b = null;
		   } catch (Exception e) 
		   {
			   
		   }
	 }
	 
	 /**
	  * Starts the current level: clears every key flag so no press carries over, loads the map,
	  * frees every projectile slot, and then spawns actors and resets the HUD.
	  */
	 public void startLevel()
	 {
		 frameCounter = 0;
		 mapJustLoaded = false;
		 fireKey = false;
		 spellKey = false;
		 attackKey = false;
		 moveDownB = false;
		 specialKeyB = false;
		 moveRightB = false;
		 actionKey = false;
		 moveLeftB = false;
		 moveRightE = false;
		 moveUpB = false;
		 specialKeyA = false;
		 chargeKey = false;
		 moveRightA = false;
		 moveLeftA = false;
		 moveDownA = false;
		 moveUpA = false;
		 hasSpellOverride = false;
		 lastJumpFlag = false;
		 jumpFlag = false;
		 castTriggered = false;
		 moveDownD = false;
		 healthKey = false;
		 moveRightD = false;
		 actionKeyB = false;
		 moveLeftD = false;
		 dropKey = false;
		 moveUpD = false;
		 itemUseKey = false;
		 pauseKey = false;
		 moveRightC = false;
		 moveLeftC = false;
		 moveDownC = false;
		 moveUpC = false;
	 
		 	// Map files are numbered from 1, so level 0 loads /maps/1.MAP.
		 	loadMapFile("/maps/" + (level + 1) + ".MAP");
		    for(int projectileIdx = 0; projectileIdx < projectileCap; projectileIdx++)
		        projectiles[projectileIdx].health = 0;
		   
		    goldPending = 0;
		    attackCount = 0;
			hotbarIndex = 0;
		    // buildMap needs the freshly loaded tiles, and resetHudState needs the spawned
		    // positions to seed trails, so these two calls must stay after loadMapFile and in this
		    // order.
		    buildMap();
		    resetHudState();
	 }
	 
	 /**
	  * Frees every actor and spawns the player first; with all slots free, that lands in slot 0,
	  * which becomes playerIndex and cameraTarget. It then scans the grid left to right within
	  * each row, turning marker codes into actors and pickups and overwriting each marker with a
	  * floor code.
	  */
	 void buildMap()
	 {
		  int unusedIndex = 0;
		  byte spawned = 0;
		  
		  // Zero health marks a slot free, so spawnActor will reuse it.
		  for(int actorIdx = 0; actorIdx < maxActors; actorIdx++)
			  actors[actorIdx].health = 0;
		  
		  // The player is a goblin on side trollType, the player's own party.
		  playerIndex = cameraTarget = spawnActor(goblinType, trollType);
		  
		  //Taken from original player before coming to this level (if any)
		  if(savedMaxHealth != 0)
		  {
			  // Carries over the stats saved from the previous level. Health and mana start full
			  // at the saved maxima, and inventory bytes are narrowed back from the int copies.
			  actors[playerIndex].health = actors[playerIndex].maxHealth = savedMaxHealth;
			  actors[playerIndex].mana = actors[playerIndex].maxMana = savedMaxMana;
			  actors[playerIndex].speed = (byte)savedSpeed;
			  actors[playerIndex].strength = (byte)savedStrength;
			  for(loopIndex = 0; loopIndex < 9; loopIndex++)
			  {
				 actors[playerIndex].inventory[loopIndex][0] = (byte)savedInventory[loopIndex][0];
				 actors[playerIndex].inventory[loopIndex][1] = (byte)savedInventory[loopIndex][1];	  
			  }
		  }
		  
		  // Scanning left to right within each row means a marker's left neighbour has already
		  // been resolved into a floor code before the marker copies it.
		  for(int yIndex = 0; yIndex < mapHeight; yIndex++) 
	      {
	        	for(int xIndex = 0; xIndex < mapWidth; xIndex++) 
	        	{
	        		 switch(tiles[xIndex][yIndex])
			         {
	        		 	case 70:
			            	// Code 70 moves the existing player instead of spawning, and sets
			            	// spawned so the shared positioning step below also places the player
			            	// here.
			            	spawned = cameraTarget;
			            	actors[cameraTarget].posX = xIndex * tileSize;
				            actors[cameraTarget].posY = yIndex * tileSize;
				            
				            // Starting mana from 15 to 24.
				            actors[cameraTarget].mana = (byte)(15 + nextRandom()%10);
			            	
			            	break;
	        		 	//Goblins and trolls
			            case 71:
			            	// Codes 71–88 come in triples per (type, side) pair: the first is
			            	// plain, the second doubles strength and health, and the third gives
			            	// mana 20 + 10*level (40 at level 2), which enables spellcasting and
			            	// firing in updateActorAi.
			            	spawned = spawnActor(goblinType, barbarianType);
			            	break;
			            case 72:
			            	spawned = spawnActor(goblinType, barbarianType);
			            	
			            	// Only health is doubled here, not maxHealth.
			            	actors[spawned].strength *= 2;
			            	actors[spawned].health *= 2;
			            	break;
			            case 73:
			            	spawned = spawnActor(goblinType, barbarianType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 74:
			            	spawned = spawnActor(goblinType, trollType);
			            	break;
			            case 75:
			            	spawned = spawnActor(goblinType, trollType);
			            	actors[spawned].strength *= 2;
			            	actors[spawned].health *= 2;
			            	break;
			            case 76:
			            	spawned = spawnActor(goblinType, trollType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 77:
			            	spawned = spawnActor(trollType, barbarianType);
			            	break;
			            case 78:
			            	spawned = spawnActor(trollType, barbarianType);
			            	actors[spawned].strength *= 2;
			            	actors[spawned].health *= 2;
			            	break;
			            case 79:
			            	spawned = spawnActor(trollType, barbarianType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 80:
			            	spawned = spawnActor(trollType, trollType);
			            	break;
			            case 81:
			            	spawned = spawnActor(trollType, trollType);
			            	actors[spawned].strength *= 2;
			            	actors[spawned].health *= 2;
			            	break;
			            case 82:
			            	spawned = spawnActor(trollType, trollType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 83:
			            	spawned = spawnActor(barbarianType, barbarianType);
			            	break;
			            case 84:
			            	spawned = spawnActor(barbarianType, barbarianType);
			            	actors[spawned].strength *= 2;
			            	actors[spawned].health *= 2;
			            	break;
			            case 85:
			            	spawned = spawnActor(barbarianType, barbarianType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 86:
			            	spawned = spawnActor(barbarianType, trollType);
			            	break;
			            case 87:
			            	spawned = spawnActor(barbarianType, trollType);
			            	actors[spawned].strength *= 2;
			            	actors[spawned].health *= 2;
			            	break;
			            case 88:
			            	spawned = spawnActor(barbarianType, trollType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 90:
			            	spawned = spawnActor(fairyType, barbarianType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 91:
			            	spawned = spawnActor(fairyType, trollType);
			            	actors[spawned].mana = 20 + level * 10;
			            	break;
			            case 92:
			            	spawned = spawnActor(ghostType, barbarianType);
			            	// Ghosts get their trail seeded at spawn so their first trail frame
			            	// does not start from stale points.
			            	for(byte trailIdx = (byte)(trailLength - 1); trailIdx >= 0; trailIdx--)
			  			  	{
			  					actorTrail[spawned][trailIdx][0] = actors[spawned].posX;
			  					actorTrail[spawned][trailIdx][1] = actors[spawned].posY;
			  			  	}
			            	break;
			            case 93:
			            	spawned = spawnActor(ghostType, trollType);
			            	for(byte trailIdx = (byte)(trailLength - 1); trailIdx >= 0; trailIdx--)
			  			  	{
			  					actorTrail[spawned][trailIdx][0] = actors[spawned].posX;
			  					actorTrail[spawned][trailIdx][1] = actors[spawned].posY;
			  			  	}
			            	break;
			            case 94:
			            	spawned = spawnActor(healerType, barbarianType);
			            	break;
			            case 95:
			            	spawned = spawnActor(healerType, trollType);
			            	break;
			            case 96:
			            	spawned = spawnActor(knightType, barbarianType);
			            	break;
			            case 97:
			            	spawned = spawnActor(mageType, barbarianType);
			            	break;
			            case 98:
			            	spawned = spawnActor(mageType, trollType);
			            	break;
				            	
	    				// Codes 100–118 spawn the matching item 60 lower as a pickup with accel 0,
	    				// so it does not drift.
	    				case 100: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, healthPotion, (byte)0);
				    		break;
				    	case 101: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, manaPotion, (byte)0);
				    		break;
				    	case 102: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, invulnerablePotion, (byte)0);
				    	    break;
				    	case 103: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, invisibilityRing, (byte)0);
				    		break;
				    	case 104: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, protectionRing, (byte)0);
				    		break;
				    	case 105: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, fireflySummon, (byte)0);
				    		break;
				    	case 106: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, wispSummon, (byte)0);
				    		break;
				    	case 107: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, spiderSummon, (byte)0);
				    		break;
				    	case 108: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, bloodLustSpell, (byte)0);
				    		break;
				    	case 109: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, lifeDrainSpell, (byte)0);
				    		break;
				    	case 110: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, manaBurnSpell, (byte)0);
				    		break;
				    	case 111: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, fireWand, (byte)0);
				    		break;
				    	case 112: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, frostWand, (byte)0);
				    		break;
				    	case 113: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, freezeLifeSpell, (byte)0);
				    		break;
				    	case 114: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, levelUpSpell, (byte)0);
				    		break;
				    	case 115: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, foodItem, (byte)0);
				    		break;
				    	case 116: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, mapItem, (byte)0);
				    		break;
				    	case 117: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, trapItem, (byte)0);
				    		break;
				    	case 118: 
				    		spawned = (byte)spawnProjectile(xIndex, yIndex, 0, heavyAttack, (byte)0);
				    		break;
			         }
	        		 
	        		 // Actor markers are positioned at the top-left pixel of their cell, then
	        		 // replaced by the left neighbour's code so the floor continues; a left
	        		 // neighbour of 41 becomes 42 instead. A marker in column 0 would index column
	        		 // -1 and throw.
	        		 if(tiles[xIndex][yIndex] >= 70 && tiles[xIndex][yIndex] <= 99)
			           {
			        	 actors[spawned].posX = xIndex * tileSize;
			             actors[spawned].posY = yIndex * tileSize;
			             //Replace the spawn marker with the tile to its left (41 becomes 42)
			             if(tiles[xIndex - 1][yIndex] == 41)
			            	tiles[xIndex][yIndex] = 42;
			             else
			            	tiles[xIndex][yIndex] = tiles[xIndex - 1][yIndex];
			           }
	        		 
	        		 // Because the actor branch above has already replaced its marker with a floor
	        		 // code, this pickup branch only sees cells that were pickup markers.
	        		 if(tiles[xIndex][yIndex] >= 100 && tiles[xIndex][yIndex] <= 125)
			         {
	        			 
	        			// Sets the stack count. spawnProjectile starts health at 5–9, codes above
	        			// 103 add 5, and codes 112 and 113 add another 5; for example, tile 112
	        			// yields 15–19 charges.
	        			if(tiles[xIndex][yIndex] > 103)
	        				projectiles[spawned].health += 5;
	        			
	        			if(tiles[xIndex][yIndex] == 112 || tiles[xIndex][yIndex] == 113)
	        				projectiles[spawned].health += 5;
	        				
		        		projectiles[spawned].posX = xIndex * tileSize;
		        		projectiles[spawned].posY = yIndex * tileSize;
		        		// Unlike the actor branch, a pickup marker always copies its left
		        		// neighbour, including code 41.
		        		tiles[xIndex][yIndex] = tiles[xIndex - 1][yIndex];
			         } 
	        	} 
	      }
	 }
	 
	 /**
	  * Claims the first free actor slot, resets its movement and animation state, and rolls
	  * type-specific stats that grow with level. It returns the slot index, or maxActors when the
	  * pool is full, and callers check `spawned < maxActors` before indexing. The spawn position
	  * is tile (10, 10), pixel (160, 160), which callers normally overwrite.
	  */
	 byte spawnActor(byte type, int side)
	 {
		int unusedCount = 0;
		Bounds box = new Bounds();
		byte index = 0;
		
		// Health 0 means free. Slots are taken lowest first, which is why the player, spawned
		// first into an empty pool, gets slot 0.
		while(index < maxActors)
		{
			if(actors[index].health != 0)
				index++;
			else
				break;
		}
		// Returning before touching any slot keeps a full pool unchanged.
		if(index == maxActors)
			return (byte)index;
		
		actors[index].posX = 10;
		actors[index].posY = 10;
		actors[index].posX *= tileSize;
		actors[index].posY *= tileSize;
		
		// Default collision box; types from goblin onward shrink it to 10x10 below.
		actors[index].width = 24;
		actors[index].height = 33;
		actors[index].airHeight = 0;
		
		box.width = actors[index].width;
		box.height = actors[index].height;
		box.x = actors[index].posX;
		box.y = actors[index].posY;
		
		actors[index].velX = 0;
		actors[index].velY = 0;
		actors[index].moving = 0;
		actors[index].animFrame = 0;
		actors[index].type = type;
		actors[index].side = (byte)side;
		actors[index].scale = 1;
		actors[index].xp = 0;
		
		// Troll at level 1: health is 10 plus 0–9, so 10–19, and strength is 2 plus 0–1. Health is
		// cast to byte, so at high levels the roll can wrap.
		if(type == trollType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 3;
			actors[index].health = actors[index].maxHealth = (byte)(5 + level*5 + nextRandom()%(5 + level*5));
			actors[index].maxMana = 10;
			actors[index].mana = 0;
			actors[index].friction = 1;
			actors[index].accel= 2;
			actors[index].speed = 3;
			actors[index].strength = (byte)(1 + level + nextRandom()%(1 + level));
			actors[index].scale = 2;

			// Trolls and barbarians attack more often as level rises, since aggression is compared
			// with random rolls in updateActorAi.
			actors[index].aggression = (byte)(level + 1);
		}
		else if(type == barbarianType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			actors[index].health = actors[index].maxHealth = (byte)(10 + level*10 + nextRandom()%(5 + level*5));
			actors[index].maxMana = 10;
			actors[index].mana = 0;
			actors[index].friction = 2;
			actors[index].accel= 3;
			actors[index].speed = 5;
			actors[index].strength = (byte)(2 + level + nextRandom()%(1 + level));
			actors[index].scale = 2;

			actors[index].aggression = (byte)(level + 1);
		}
		else if(type == goblinType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			// Goblins are the only walking race whose strength does not scale with level.
			actors[index].health = actors[index].maxHealth = (byte)(10 + level*10 + nextRandom()%10);
			
			actors[index].maxMana = 20;
			actors[index].mana = 0;
			actors[index].friction = 2;
			actors[index].accel= 3;
			actors[index].speed = 3;
			actors[index].strength = 3;
			actors[index].scale = 2;
			// The goblin's 10x10 box, rather than the 24x33 default, is what tile and actor
			// collisions use.
			actors[index].width = 10;
			
			actors[index].height = 10;
			// Aggression from 4 to 11.
			actors[index].aggression = (byte)(4 + nextRandom()%8);
		}
	
		else if(type == fairyType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			// Fairies start at full health and mana; their xp from 0 to level feeds the damage
			// bonus in fireProjectile.
			actors[index].maxHealth = 20;
			actors[index].health = 20;
			actors[index].maxMana = 20;
			actors[index].mana = 20;
			actors[index].friction = 1;
			actors[index].accel = 2;
			actors[index].speed = 3;
			actors[index].strength = (byte)(1 + level + nextRandom()%(1 + level));
			actors[index].aggression = (byte)(4 + level + nextRandom()%3);
			actors[index].scale = 2;
			actors[index].width = 10;
			actors[index].height = 10;
			actors[index].xp = (byte)(nextRandom()%(1 + level));
		}
		else if(type == ghostType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			// Ghosts start at health 20 against a maxHealth of 10.
			actors[index].maxHealth = 10;
			actors[index].health = 20;
			actors[index].maxMana = 20;
			actors[index].mana = 0;
			actors[index].friction = 1;
			actors[index].accel = 2;
			actors[index].speed = 5;
			actors[index].strength = (byte)(1 + level);
			actors[index].aggression = (byte)(5 + level + nextRandom()%3);
			actors[index].scale = 2;
			actors[index].width = 10;
			actors[index].height = 10;
			actors[index].xp = (byte)(nextRandom()%(1 + level));
		}
		else if(type == knightType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			actors[index].maxHealth = 100; 
			actors[index].health = 10;
			actors[index].maxMana = 100;
			actors[index].mana = 0;
			actors[index].friction = 1;
			actors[index].accel = 2;
			actors[index].speed = 3;
			actors[index].strength = 1;
			actors[index].aggression = (byte)(2 + level + nextRandom()%3);
			actors[index].strength = 5;
			actors[index].scale = 2;
			actors[index].width = 10;
			actors[index].height = 10;
			actors[index].xp = (byte)(nextRandom()%(1 + level));
		}
		else if(type == healerType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			actors[index].maxHealth = 100; 
			actors[index].health = 5 + level*2;
			actors[index].maxMana = 100;
			actors[index].mana = 0;
			actors[index].friction = 1;
			actors[index].accel = 2;
			actors[index].speed = 3;
			actors[index].strength = (byte)(3 + level + nextRandom()%(1 + level));
			actors[index].aggression = (byte)(2 + level + nextRandom()%3);
			actors[index].strength = 5;
			actors[index].scale = 2;
			actors[index].width = 10;
			actors[index].height = 10;
			actors[index].xp = (byte)(nextRandom()%(1 + level));
		}
		else if(type == mageType)
		{
			actors[index].frameCount = 4;
			actors[index].frameDelay = 2;
			actors[index].maxHealth = 100; 
			actors[index].health = 10 + level*2;
			actors[index].maxMana = 100;
			actors[index].mana = 0;
			actors[index].friction = 1;
			actors[index].accel = 2;
			actors[index].speed = 3;
			actors[index].strength = (byte)(1 + level);
			actors[index].aggression = (byte)(2 + level + nextRandom()%3);
			actors[index].strength = 1;
			actors[index].scale = 2;
			actors[index].width = 10;
			actors[index].height = 10;
			actors[index].xp = (byte)(nextRandom()%(1 + level));
		}
		
		// Allies on the player's side get +5 aggression, so they steer toward the camera target
		// more often.
		if(side == trollType)
			actors[index].aggression += 5;
		
		// Clearing the spell and timer keeps a reused slot from inheriting the previous occupant's
		// active spell.
		actors[index].activeSpell = 0;
		actors[index].spellTimer = 0;
		// Random initial facing from 0 to 14.
		actors[index].facing = (byte)(nextRandom()%(15));
		actors[index].gravity = 0;
		
		// baseDamage feeds the lifetime of fired projectiles: 8 + baseDamage + 2*(xp/8).
		actors[index].baseDamage = 8;
		
		//Clear inventory
		for(loopIndex = 0; loopIndex < 9; loopIndex++)
		{
			actors[index].inventory[loopIndex][0] = 0;
			actors[index].inventory[loopIndex][1] = 0;
		}
		
		// Difficulty multiplies strength after every other stat is set, so a level-1 troll rolled
		// at strength 3 hits with strength 9 on difficulty 3.
		if(IxrelioCanvas.difficulty == 2)
		{
			actors[index].strength *= 2;
		}
		else if(IxrelioCanvas.difficulty == 3)
		{
			actors[index].strength *= 3;
		}
		
		// Leaves the shared counter at 0 for any caller that reads it next.
		loopIndex = 0;
		
		return index;
	 }
	 
	 /**
	  * Keeps the camera center at least half a view from the left edge and no further right than
	  * the map width plus one tile minus half a view. With a 176-pixel view on a 32-tile map, the
	  * range is 88 to 440, so a position of 20 returns 88.
	  */
	 int clampCameraX(int pos)
	 {
		 if(pos<viewWidth / 2)
			  return viewWidth / 2;
		 if(pos > mapWidth * tileSize - viewWidth / 2 + tileSize)
			  return mapWidth * tileSize - viewWidth / 2 + tileSize;
		 return pos;
	 }
	 
	 /**
	  * Same as the horizontal clamp, but allows two extra tiles at the bottom.
	  */
	 int clampCameraY(int pos)
	 {
		 if(pos < viewHeight / 2)
				  return viewHeight / 2;
			 // With a 208-pixel view on a 24-tile map, the upper bound is 384 - 104 + 32 = 312.
			 if(pos > mapHeight * tileSize - viewHeight / 2 + tileSize * 2)
				 return mapHeight * tileSize - viewHeight / 2 + tileSize * 2;
		 
		 return pos;
	 }
	 
	 /**
	  * Draws the visible part of the map. With drawCollision 0 it draws ground tiles, drawing tile
	  * 1's image under codes 40–46 and skipping 52–55 and 59. With any other value it draws those
	  * tiles and spawns flame effects on code 24. The two passes let a caller draw ground under
	  * sprites and the taller tiles over them.
	  */
	 void drawMap(Object graphicsObject, int drawCollision)
	 {
		Graphics g = (Graphics)graphicsObject;
		byte startX; //first tile x
		byte startY; //first tile y
		int endX; //last tile x
		int endY; //last tile y
		int camX;
		int camY;
		
		// Widening the view by one tile covers the partly shown tiles at the edges; the matching
		// subtraction is at the end of the method.
		viewWidth += tileSize;
		viewHeight += tileSize;
		
		 // Camera tile from the target's pixel position, clamped in whole tiles so the drawn
		 // window stays inside the map.
		 byte tileX = (byte)(actors[cameraTarget].posX / tileSize);
		 byte tileY = (byte)(actors[cameraTarget].posY / tileSize);
		 
		 if(tileX >=  mapWidth  - viewWidth/tileSize/2)  
			tileX =  (byte)(mapWidth - viewWidth/tileSize/2);
		 
		 if(tileX <=  viewWidth/tileSize/2) 
			tileX = (byte)(viewWidth/tileSize/2);
		  
		 if(tileY >=  mapHeight - viewHeight/tileSize/2)  
			tileY =  (byte)(mapHeight - viewHeight/tileSize/2);
		  
		 if(tileY <=  viewHeight/tileSize/2)  
			tileY = (byte)(viewHeight/tileSize/2);
		  
		 // The pixel camera is clamped separately with the pixel rules, and the offset below
		 // reconciles the two.
		 camX = clampCameraX(actors[cameraTarget].posX);
		 camY = clampCameraY(actors[cameraTarget].posY);
		 
		 // Sub-tile scroll: with camX 200 and tileX 12, the offset is 16 - (200 - 192) = 8 pixels.
		 cameraOffsetX = (byte)(tileSize - (camX  - tileX * tileSize));
		 cameraOffsetY = (byte)(tileSize - (camY  - tileY * tileSize));
		 
		 // The first visible tile is half a view in tiles left or above the camera tile.
		 startX = (byte)(tileX - viewWidth / tileSize / 2);
		 startY = (byte)(tileY - viewHeight / tileSize / 2);
		 
		 // Two extra columns and rows cover the partial tiles at both ends, clipped to the map
		 // size.
		 endX = startX + (viewWidth / tileSize + 2);
		 if(endX > mapWidth)
			 endX = mapWidth;
		 endY = startY + (viewHeight / tileSize + 2);
		 if(endY > mapHeight)
			 endY = mapHeight;
		 
		 // Negative starts are clipped only after the ends are computed, so near the top-left edge
		 // the window is shortened rather than shifted.
		 if(startY < 0)
			 startY = 0;
		 if(startX < 0)
			 startX = 0;
		 byte drawIdx = 0;
		 
		 for(byte y = startY; y < endY; y++)
		 {
			for(byte x = startX; x < endX; x++)
			{    
				// Tile codes index tileImages directly, so every code that reaches this pass must
				// have an image loaded.
				drawIdx = tiles[x][y];
				if(drawCollision == 0)
				{
					// Codes 40–46 get the plain floor image in the ground pass; their own images
					// are drawn in the second pass over the sprites.
					if(drawIdx >= 40 && drawIdx <= 46)
						paintImage(g, tileImages[1], (x - startX) * tileSize - tileSize + cameraOffsetX, (y - startY) * tileSize - tileSize + cameraOffsetY, Graphics.TOP | Graphics.LEFT);
					
					else if(drawIdx >= 52 && drawIdx <= 55 || drawIdx == 59)
						continue;
					else
						paintImage(g, tileImages[drawIdx], (x - startX) * tileSize - tileSize + cameraOffsetX, (y - startY ) * tileSize - tileSize + cameraOffsetY, Graphics.TOP | Graphics.LEFT);
		 		}
				else 
				{
					// These are the same code ranges the ground pass skipped or replaced, drawn
					// here with their real images.
					if(drawIdx >= 40 && drawIdx <= 46 || drawIdx >= 52 && drawIdx <= 55 || drawIdx == 59)
						paintImage(g, tileImages[drawIdx], (x - startX) * tileSize - tileSize + cameraOffsetX, (y - startY ) * tileSize - tileSize + cameraOffsetY, Graphics.TOP | Graphics.LEFT);
					
					if(drawIdx  == 24)
					{
						// Flames flare 34 frames out of every 50 (remainders 16–49), and the phase
						// is offset by (x + y)*10 so neighbouring tiles flare at different times.
						if(Math.abs(frameCounter + y * 10 + x * 10)%50 > 15)
						{
							// Two rising particles per flaring tile per frame: effect 6 with 12
							// ticks of life and effect 7 with 4, both drifting up with velY -1 and
							// gravity -1.
							spawnEffect(6, x*tileSize + 4 + nextRandom()%8, y*tileSize + nextRandom()%8, 0, -1, -1, 12, 1, 2, 6, 2);
							spawnEffect(7, x*tileSize + 6 + nextRandom()%4, y*tileSize + 6 + nextRandom()%4, 0, -1, -1, 4, 1, 2, 4, 1);
						}
					}
				}
			}
		}
		
		// Restores the view size widened at the start.
		viewWidth -= tileSize;
		viewHeight -= tileSize;
	 }

	/**
	 * Passes control to another live actor on the player's side whose type is troll, barbarian or
	 * goblin and that stands within half a view of the current player. It searches slots after
	 * playerIndex first, then wraps to slot 0, and the wrap can land on the current player itself.
	 * It returns 1 after switching (with a sound) and 0 when no candidate is found.
	 */
	int selectNearbyActor()
	{
		byte actorIdx;
		
		for(actorIdx = (byte)(playerIndex + 1); actorIdx < maxActors; actorIdx++)
		{
			// Distances use each candidate's position shifted by half its box, compared against
			// half the view in each axis.
			if(actors[actorIdx].health > 0 && actors[actorIdx].side == trollType && actors[actorIdx].type <= goblinType)
				if(Math.abs((actors[playerIndex].posX) - (actors[actorIdx].posX - actors[actorIdx].width / 2)) < viewWidth / 2)
					if(Math.abs((actors[playerIndex].posY) - (actors[actorIdx].posY - actors[actorIdx].height / 2)) < viewHeight / 2)
					{
						// Both the camera and the input move to the new actor.
						cameraTarget = actorIdx;
						playerIndex = actorIdx;
						midlet.sfx.play(11);
						return 1;
					}
		}
		// Second pass from slot 0 so candidates below the current player are also found.
		for(actorIdx = 0; actorIdx < maxActors; actorIdx++)
		{
			if(actors[actorIdx].health > 0 && actors[actorIdx].side == trollType && actors[actorIdx].type <= goblinType)
				if(Math.abs((actors[playerIndex].posX) - (actors[actorIdx].posX - actors[actorIdx].width / 2)) < viewWidth / 2)
					if(Math.abs((actors[playerIndex].posY) - (actors[actorIdx].posY - actors[actorIdx].height / 2)) < viewHeight / 2)
					{
						cameraTarget = actorIdx;
						playerIndex = actorIdx;
						midlet.sfx.play(11);
						return 1;
					}	
		}
		
		return 0;
	}
	 
	/**
	 * Casts to lcdui types so callers can pass untyped objects.
	 */
	public void paintImage(Object g, Object img, int x, int y, int anchor)
	 {
		  ((Graphics)g).drawImage((Image)img, x, y, anchor);
	 }

	/**
	 * Handles one frame of input for the controlled actor: hotbar cycling, actor switching, the
	 * action key (level-up choice, jump or drop), directional facing, and the attack or use key
	 * (melee, potions, spells, summons). At the end it clears the flags that act once per frame.
	 */
	protected void updatePlayerInput(Object target)
	 {
		 // moving is cleared first so that only held direction keys set it again this frame.
		 actors[playerIndex].moving = 0;
		 
		 //Cycle the hotbar
		 if(pauseKey)
		 {
			 // pauseKey is cleared at the end of this method, so each press moves one slot, and
			 // slot 8 wraps to 0.
			 hotbarIndex++;
			 if(hotbarIndex > 8)
				 hotbarIndex = 0;
		 }
		 
		  // Switching is blocked while the stat menu is open, and the flag is consumed either way.
		  if(fireKey)
		  {
			  if(attackState == 0)
				  selectNearbyActor();
			  
			  fireKey = false;
		  }
		  
		  if(attackKey)
		  {
			  
		  }
		  
		  // The action key has three roles, in priority order: apply the stat menu choice, jump
		  // when the selected slot is empty, or drop the selected item.
		  if(actionKey || actionKeyB)
		  {
			  if(attackState > 0)
			  {
				  if(attackState == 1)
				  {
					  // Each stat has a cap checked before raising it: health and mana stop at 120
					  // or below, strength above 18 and speed above 9 block the raise. These
					  // returns also skip every later step of this method, including the flag
					  // clearing at its end.
					  if(actors[playerIndex].maxHealth > 110)
						  return;
					  actors[playerIndex].maxHealth += 10;
				  }
				  if(attackState == 2)
				  {
					  if(actors[playerIndex].maxMana > 110)
						  return;
					  actors[playerIndex].maxMana += 10;
				  }
				  if(attackState == 3)
				  {
					  if(actors[playerIndex].strength > 18)
						  return;
					  actors[playerIndex].strength += 2;
				  }
				  if(attackState == 4)
				  {
					  if(actors[playerIndex].speed > 9)
						  return;
					  actors[playerIndex].speed++;
				  }
				  // Applying a choice closes the menu and consumes actionKey; actionKeyB is
				  // cleared with the other one-frame flags at the end.
				  attackState = 0;
				  midlet.sfx.play(8);
				  actionKey = false;
			  }
			  else if(actors[playerIndex].inventory[hotbarIndex][0] == 0)
			  {
			    // Jumps only from the ground. Launch speed is 2 + speed/2 (3 for speed 3), and the
			    // animation steps forward one frame, wrapping past the cycle length.
			    if(actors[playerIndex].airHeight == 0)
			    {
			    	midlet.sfx.play(15);
			    	actors[playerIndex].airVelocity = (byte)(2 + actors[playerIndex].speed/2);
			    	actors[playerIndex].animFrame += actors[playerIndex].frameDelay;
			    	if(actors[playerIndex].animFrame >= actors[playerIndex].frameCount * actors[playerIndex].frameDelay  - 1)
			    		actors[playerIndex].animFrame -= actors[playerIndex].frameCount * actors[playerIndex].frameDelay;
			    }
			  }
			  else if(tiles[(actors[playerIndex].posX + 4) / tileSize][(actors[playerIndex].posY + 16) / tileSize] < 40)
			  {
				  //Drop the selected item
				  byte spawned = (byte)spawnProjectile(actors[playerIndex].posX, actors[playerIndex].posY + 16, 0, actors[playerIndex].inventory[hotbarIndex][0], (byte)0);
				  // An item can be dropped only onto a cell whose code is below 40, sampled at the
				  // actor's position offset by (+4, +16). The dropped pickup keeps the stack
				  // count, and the slot is emptied only if a pool slot was found, so a full pool
				  // leaves the item in hand.
				  if(spawned < projectileCap)
				  {
					  projectiles[spawned].health = actors[playerIndex].inventory[hotbarIndex][1];
					  actors[playerIndex].inventory[hotbarIndex][0] = 0;
					  midlet.sfx.play(12);
				  }
			  }
		  }
		  
		 // Up steps the stat menu backward every fourth frame, and selection 1 wraps to 4.
		 if(moveUpA || moveUpB || moveUpC || moveUpD)
		 {
			 if(attackState > 0 && frameCounter % 4 == 0)
			 {
				 attackState--;
				 //Cycle around
				 if(attackState == 0)
					 attackState = 4;
				 midlet.sfx.play(11);
			 }
			 // Facing codes run 0–15 clockwise from up: 0 up, 4 right, 8 down, 12 left, with
			 // diagonals at 2, 6, 10 and 14. moveActor divides by scale to get one of eight
			 // directions.
			 actors[playerIndex].facing = 0;
			 actors[playerIndex].moving = 1;
		 }
		 
		 if(moveRightA || moveRightB || moveRightC || moveRightD)
		 {
			 // Right has no menu handling; only up and down cycle the stat menu.
			 actors[playerIndex].facing = 4;
			 actors[playerIndex].moving = 1;
		 }
		 		 
		 if(moveDownA || moveDownB || moveDownC || moveDownD)
		 {
			 // Down steps the menu forward, with 4 wrapping to 1. The sound plays every frame the
			 // key is held, while the selection only moves every fourth frame.
			 if(attackState > 0)
			 {
				 if(frameCounter % 4 == 0)
				 {
					 attackState++;
					 //Cycle around
					 if(attackState == 5)
						 attackState = 1;
				 }
				 midlet.sfx.play(11);
			 }
			 actors[playerIndex].facing = 8;
			 actors[playerIndex].moving = 1;
		 }
		 
		 if(moveLeftA || moveLeftB || moveLeftC || moveLeftD)
		 {
			 actors[playerIndex].facing = 12;
			 actors[playerIndex].moving = 1;
		 }

		 //Diagonals
		 if(actors[playerIndex].type == goblinType || actors[playerIndex].type == fairyType)
		 {
			 // Diagonals are available only to goblin and fairy types, either through dedicated
			 // flags or through two direction flags of the same group. Each later test overwrites
			 // facing, so simultaneous diagonals resolve in the order 2, 6, 10, 14.
			 if(moveRightE || moveUpB && moveRightB || moveUpA && moveRightA || dropKey || moveUpD && moveRightD || moveUpC && moveRightC)
			 {
				 actors[playerIndex].facing = 2;
				 actors[playerIndex].moving = 1;
			 }
			 if(attackKey || (moveDownB || actionKey) && moveRightB || moveDownA && moveRightA || castTriggered || (moveDownD || actionKeyB) && moveRightD || moveDownC && moveRightC)
			 {
				 actors[playerIndex].facing = 6;
				 actors[playerIndex].moving = 1;
			 }
			 if(specialKeyB || (moveDownB || actionKey) && moveLeftB || moveDownA && moveLeftA || healthKey || (moveDownD || actionKeyB) && moveLeftD || moveDownC && moveLeftC)
			 {
				 actors[playerIndex].facing = 10;
				 actors[playerIndex].moving = 1;
			 }
			 if(specialKeyA || moveUpB && moveLeftB || moveUpA && moveLeftA || itemUseKey || moveUpD && moveLeftD || moveUpC && moveLeftC)
			 {
				 actors[playerIndex].facing = 14;
				 actors[playerIndex].moving = 1;
			 }
		 }
		 
		 if(spellKey || jumpFlag)
		 {
			 // An empty slot or a heavyAttack item means melee. Every second frame the animation
			 // jumps 1–3 steps at random and wraps, and attacking is set for the contact-damage
			 // code in checkActorCollision.
			 if(actors[playerIndex].inventory[hotbarIndex][0] == 0 || actors[playerIndex].inventory[hotbarIndex][0] == heavyAttack)
			 {
				 if(frameCounter % 2 == 0)
				 {
					 actors[playerIndex].animFrame += actors[playerIndex].frameDelay * (1 + nextRandom()%3);
					 if(actors[playerIndex].animFrame > actors[playerIndex].frameDelay * actors[playerIndex].frameCount - 1)
						 actors[playerIndex].animFrame -= actors[playerIndex].frameDelay * actors[playerIndex].frameCount;
				 }
				 actors[playerIndex].attacking = 1;
			 }
			 else if(actors[playerIndex].castCooldown == 0)
			 {
				 //Restore cooldown for current playertype.
				 if(actors[playerIndex].type == goblinType)
					 actors[playerIndex].castCooldown = goblinCooldown; 
				 // Setting castCooldown before the item checks is what lets a wand shoot: on the
				 // next tick, updateActorEffects decrements it to cooldown - 1 and fires from the
				 // selected wand.
				 if(actors[playerIndex].type == barbarianType)
					 actors[playerIndex].castCooldown = barbarianCooldown; 
				 if(actors[playerIndex].type == trollType)
					 actors[playerIndex].castCooldown = trollCooldown; 
				 
				 if(actors[playerIndex].inventory[hotbarIndex][0] == healthPotion)
				 {
					 // A health potion heals 25, capped at maxHealth, and uses one charge; the
					 // slot is emptied at zero charges.
					 actors[playerIndex].health += 25;
					 actors[playerIndex].inventory[hotbarIndex][1] -= 1;
					 midlet.sfx.play(8);
					 if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
						 actors[playerIndex].inventory[hotbarIndex][0] = 0;
					 if(actors[playerIndex].health > actors[playerIndex].maxHealth)
						 actors[playerIndex].health = actors[playerIndex].maxHealth;
					 
					 // Potions and the level-up spell decrement the fresh cooldown, so the next
					 // tick in updateActorEffects lands on cooldown - 2 and its fire check does
					 // not match.
					 actors[playerIndex].castCooldown--;
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == manaPotion)
				{
					actors[playerIndex].mana += 25;
					actors[playerIndex].inventory[hotbarIndex][1] -= 1;
					midlet.sfx.play(8);
					if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
						 actors[playerIndex].inventory[hotbarIndex][0] = 0;
					if(actors[playerIndex].mana > actors[playerIndex].maxMana)
						actors[playerIndex].mana = actors[playerIndex].maxMana;
					
					actors[playerIndex].castCooldown--;
				}
				// The level-up spell is consumed whole and opens the stat menu at health.
				if(actors[playerIndex].inventory[hotbarIndex][0] == levelUpSpell)
				{
					actors[playerIndex].inventory[hotbarIndex][0] = 0;
					attackState = 1;
					
					actors[playerIndex].castCooldown--;
				}
				// Spells start a timed effect on the player, and each one costs mana. Blood lust
				// needs at least 4 and runs 200 frames; updateAll counts spellTimer down.
				if(actors[playerIndex].inventory[hotbarIndex][0] == bloodLustSpell)
				{
					// The mana check happens before the charge is spent, so a spell with too
					// little mana keeps its charge.
					if(actors[playerIndex].mana >= 4)
					{
						actors[playerIndex].activeSpell = bloodLustSpell;
						actors[playerIndex].spellTimer = 200;
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
						
						midlet.sfx.play(5);
						actors[playerIndex].mana -= 4;
					}
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == lifeDrainSpell)
				{
					if(actors[playerIndex].mana >= 8)
					{
						actors[playerIndex].activeSpell = lifeDrainSpell;
						actors[playerIndex].spellTimer = 200;
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
							
						actors[playerIndex].mana -= 8;
					}
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == freezeLifeSpell)
				{
					if(actors[playerIndex].mana >= 20)
					{
						actors[playerIndex].activeSpell = freezeLifeSpell;
						actors[playerIndex].spellTimer = 150;
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
							
						actors[playerIndex].mana -= 20;
					}
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == manaBurnSpell)
				{
					// Mana burn needs strictly more than 15 and costs 15; freeze life (above)
					// needs 20 and lasts only 150 frames.
					if(actors[playerIndex].mana > 15)
					{
						actors[playerIndex].activeSpell = manaBurnSpell;
						actors[playerIndex].spellTimer = 200;
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
							
						actors[playerIndex].mana -= 15;
					}
				}
				// The invulnerability potion needs no mana; damageActor zeroes incoming damage
				// while its timer runs.
				if(actors[playerIndex].inventory[hotbarIndex][0] == invulnerablePotion)
				{
					actors[playerIndex].activeSpell = invulnerablePotion;
					actors[playerIndex].spellTimer = 200;
					actors[playerIndex].inventory[hotbarIndex][1] -= 1;
					midlet.sfx.play(8);
					if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
						 actors[playerIndex].inventory[hotbarIndex][0] = 0;
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == mapItem)
				{
					// The map item needs more than 5 mana and turns on the off-screen markers
					// drawn by drawOffscreenMarkers.
					if(actors[playerIndex].mana > 5)
					{
						actors[playerIndex].activeSpell = mapItem;
						actors[playerIndex].spellTimer = 200;
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
							
						actors[playerIndex].mana -= 5;
						midlet.sfx.play(16);
					}
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == fireflySummon)
				{
					if(actors[playerIndex].mana > 5)
					{
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;

						// Summons spawn an ally on the player's side just above the player:
						// fireflies as healerType, wisps as ghostType and spiders as knightType. A
						// full pool still costs the charge and the mana.
						byte spawned = spawnActor(healerType, trollType);
						if(spawned < maxActors)
						{
							actors[spawned].posX = actors[playerIndex].posX;
							actors[spawned].posY = actors[playerIndex].posY - 2;
						}
						actors[playerIndex].mana -= 5;
					}
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == wispSummon)
				{
					if(actors[playerIndex].mana > 10)
					{
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
						
						byte spawned = spawnActor(ghostType, trollType);
						if(spawned < maxActors)
						{
							actors[spawned].posX = actors[playerIndex].posX;
							actors[spawned].posY = actors[playerIndex].posY - 2;
							
							// Seeds the wisp's trail at its new position (+16, +32), using the
							// shared loopIndex; spawnActor has already returned, so the counter is
							// free here.
							for(loopIndex = (byte)(trailLength - 1); loopIndex >= 0; loopIndex--)
				  			  {
				  				  actorTrail[spawned][loopIndex][0] = actors[spawned].posX + 16;
				  				  actorTrail[spawned][loopIndex][1] = actors[spawned].posY + 32;
				  			  } 
						}
						actors[playerIndex].mana -= 10;
					}
				}
				if(actors[playerIndex].inventory[hotbarIndex][0] == spiderSummon)
				{
					if(actors[playerIndex].mana > 8)
					{
						actors[playerIndex].inventory[hotbarIndex][1] -= 1;
						if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
							 actors[playerIndex].inventory[hotbarIndex][0] = 0;
						
						byte spawned = spawnActor(knightType, trollType);
						if(spawned < maxActors)
						{
							actors[spawned].posX = actors[playerIndex].posX;
							actors[spawned].posY = actors[playerIndex].posY - 2;
						}
						actors[playerIndex].mana -= 8;
					}
				}
				
			 }
		 }
		 else
		 {
			 // Releasing both attack keys stops contact attacks by the player.
			 actors[playerIndex].attacking = 0;
		 }

		// Flags cleared here act for one frame per press; the A and B direction flags and several
		// others stay set until cleared outside this method.
		hasSpellOverride = false;
		lastJumpFlag = false;
		jumpFlag = false;
		castTriggered = false;
		moveDownD = false;
		healthKey = false;
		moveRightD = false;
		actionKeyB = false;
		moveLeftD = false;
		dropKey = false;
		moveUpD = false;
		itemUseKey = false;
		pauseKey = false;
		moveRightC = false;
		moveLeftC = false;
		moveDownC = false;
		moveUpC = false;
	}

	/**
	 * Advances one actor or projectile by a frame. If moving, it steps the animation and
	 * accelerates along one of eight directions, clamping each velocity axis to speed. Every
	 * second frame friction pulls velocity toward zero. It then applies gravity, the hop height,
	 * and the position change, and clamps the result to the map. checkCollisionX and
	 * checkCollisionY gate acceleration per axis so updateActor can retry with one axis turned
	 * off. actorIdx is not read.
	 */
	protected void moveActor(Actor player, byte checkCollisionX, byte checkCollisionY, int actorIdx)
	{
		
		// Only moving bodies accelerate; idle ones still coast, slow down and fall below.
		if(player.moving != 0)
		{
			player.animFrame++;
			if(player.animFrame >= player.frameCount * player.frameDelay)
				player.animFrame = 0;
	
			// Dividing by scale maps facing into a direction index 0–7. Actors have scale 2 and
			// facings 0–15, so facing 6 gives case 3 (down-right). Projectiles have scale 1 and
			// are created with facing already halved, so they land on the same index.
			switch(player.facing / player.scale)
			 {
				  case 0:
					  if(checkCollisionY == 1)
					  	player.velY -= player.accel * (player.moving);
					  break;
					  
				  case 1:
					  if(checkCollisionX == 1)
					  	player.velX += player.accel * (player.moving);
					  if(checkCollisionY == 1)
					  	player.velY -= player.accel * (player.moving);
					  break;
					  		
			      case 2:
			    	  if(checkCollisionX == 1)
			    	  	player.velX += player.accel * (player.moving);
			    	  break;
			    	  
				  case 3:
					  if(checkCollisionX == 1)
					  	player.velX += player.accel * (player.moving);
					  if(checkCollisionY == 1)
					  	player.velY += player.accel * (player.moving);
					  break;
					  
				  case 4:
					  if(checkCollisionY == 1)
					  	player.velY += player.accel * (player.moving);
					  break;
					  
				  case 5:
					  if(checkCollisionX == 1)
					  	player.velX -= player.accel * (player.moving);
					  if(checkCollisionY == 1)
					  	player.velY += player.accel * (player.moving);
					  break; 
					  
			      case 6:
			    	  if(checkCollisionX == 1)
			    	  	player.velX -= player.accel * (player.moving);
			    	  break;
				
			    	 
				  case 7:
					  if(checkCollisionX == 1)
					  	player.velX -= player.accel * (player.moving);
					  if(checkCollisionY == 1)
					  	player.velY -= player.accel * (player.moving);
					  break;
			 }
			 
			 //Speed limit
			 byte maxSpeed = player.speed;
			 // Each axis is clamped on its own, so diagonal movement can reach speed on both axes
			 // at once.
			 if(player.velX > maxSpeed)
				player.velX = maxSpeed;
			 if(player.velY > maxSpeed)
				player.velY = maxSpeed;
			 if(player.velX < -maxSpeed)
				 player.velX = (byte)-maxSpeed; 
			 if(player.velY < -maxSpeed)
				 player.velY = (byte)-maxSpeed; 
			}
		 
		 //Slow player down
		 if(frameCounter % 2 == 0)
		 {
			 	  // Friction moves each axis toward zero without crossing it; with friction 2, a
			 	  // velX of 1 stops at 0 rather than becoming -1.
			 	  if(player.velX > 0)
			 	  {
			 		  player.velX -= player.friction;
			 		  if(player.velX < 0)
			 			  player.velX = 0;
			 	  }
			 	  if(player.velX < 0)
			 	  {
			 		  player.velX += player.friction;
			 		  if(player.velX > 0)
			 			  player.velX = 0;
			 	  }
		 
			 	  if(player.velY > 0)
			 	  {
			 		  player.velY -= player.friction;
			 		  if(player.velY < 0)
			 			  player.velY = 0;
			 	  }
			 	  if(player.velY < 0)
			 	  {
			 		  player.velY += player.friction;
			 		  if(player.velY > 0)
			 			  player.velY = 0;
			 	  }
		 }
		 //Player jump or gravity
		 player.velY += player.gravity;
		 // Hop height follows a falling vertical speed. From height 0 with airVelocity 3, height
		 // goes 2, 3, 3, 2, 0, then -3, which the check at the end resets to 0, ending the hop.
		 player.airVelocity--;
		 
		 // Velocity is in pixels per frame.
		 player.posX += player.velX;
		 player.posY += player.velY;
		 player.airHeight += player.airVelocity;
		
		//Don't allow player out of bounds
		if(player.type < goblinType)
		{
			// Trolls and barbarians (types below goblin) are kept two tiles from the right and
			// bottom edges, other types one tile; everything stays at least 1 pixel from the left
			// and one tile from the top. Hitting an edge zeroes that axis.
			if(player.posX > (mapWidth - 2) * tileSize) 
			{ 
				player.posX = (mapWidth - 2) * tileSize;
				player.velX = 0; 
			} 
			else if(player.posX <= 1) 
			{ 
				player.posX = 1; 
				player.velX = 0; 
			} 
			if(player.posY > (mapHeight - 2) * tileSize) 
			{ 
				player.posY = (mapHeight - 2) * tileSize;
				player.velY = 0; 
			} 
			else if(player.posY <= tileSize) 
			{ 
				player.posY = tileSize; 
				player.velY = 0; 
			} 
		}
		else
		{
			if(player.posX > (mapWidth - 1) * tileSize) 
			{ 
				player.posX = (mapWidth - 1) * tileSize;
				player.velX = 0; 
			} 
			else if(player.posX <= 1) 
			{ 
				player.posX = 1; 
				player.velX = 0; 
			} 
			if(player.posY > (mapHeight - 1) * tileSize) 
			{ 
				player.posY = (mapHeight - 1) * tileSize;
				player.velY = 0; 
			} 
			else if(player.posY <= tileSize) 
			{ 
				player.posY = tileSize; 
				player.velY = 0; 
			} 
		}
		 // Landing resets both the hop height and its speed, so the actor stays on the ground
		 // until a new launch.
		 if(player.airHeight < 0)
		 {
			 player.airVelocity = 0;
			 player.airHeight = 0;
		 }
	}
	
	/**
	 * Runs only while castCooldown is above zero (updateAll checks this), decrementing it each
	 * tick. On the tick it reaches cooldown - 1, it fires once: the player fires from a wand in
	 * the selected slot, and other actors with mana fire by type.
	 */
	void updateActorEffects(byte actorIdx)
	{
		actors[actorIdx].castCooldown--;
		
		// Each type compares with its own reset value, so a cooldown set by a different type's
		// rule never matches.
		if((actors[actorIdx].type == goblinType && actors[actorIdx].castCooldown == goblinCooldown - 1) || 
				(actors[actorIdx].type == barbarianType && actors[actorIdx].castCooldown == barbarianCooldown - 1) ||
				(actors[actorIdx].type == trollType && actors[actorIdx].castCooldown == trollCooldown - 1) ||
				(actors[actorIdx].type == fairyType && actors[actorIdx].castCooldown == fairyCooldown - 1))
		{
			// The player shoots only with a wand selected (fire is kind 0, frost kind 1), and the
			// sound plays only if a projectile was actually spawned.
			if(actorIdx == playerIndex)
			{
				attackCount++;
				
				if(actors[actorIdx].inventory[hotbarIndex][0] == fireWand)
				{
					if(fireProjectile(actorIdx, 0) == 1)
						midlet.sfx.play(2);
				}
				if(actors[actorIdx].inventory[hotbarIndex][0] == frostWand)
				{
					if(fireProjectile(actorIdx, 1) == 1)
						midlet.sfx.play(14);
				}
			}
			else
			{
				// Fairies and goblins throw frost bolts, trolls and barbarians fire bolts; other
				// types never shoot here.
				if(actors[actorIdx].mana > 0)
				{
					
					if(actors[actorIdx].type == fairyType || actors[actorIdx].type == goblinType)
					{
						if(fireProjectile(actorIdx, 1) == 1)
							midlet.sfx.play(2);
					}
					else if(actors[actorIdx].type == trollType || actors[actorIdx].type == barbarianType)
					{
						if(fireProjectile(actorIdx, 0) == 1)
							midlet.sfx.play(2);
					}
				}
			}		
		}
	}
	
	/**
	 * Spawns a bolt of kind projectileTypeBase + type from the actor, heading in its facing, if
	 * the actor has more than 5 mana. On success it sets the bolt's owner, damage and lifetime,
	 * charges 5 mana, and returns 1; otherwise it returns 0.
	 */
	int fireProjectile(byte actorIdx, int type)
	{
		int spawned;
		byte unusedType = projectileCap;
		
		// The mana test is strict, so an actor needs at least 6 mana, and a successful shot costs
		// 5.
		if(actors[actorIdx].mana > 5)
		{
			//Fire projectile
			if(actors[actorIdx].type <= barbarianType)
				spawned = spawnProjectile(actors[actorIdx].posX + nextRandom()%2, actors[actorIdx].posY - 10 - nextRandom()%2, actors[actorIdx].facing / 2, (byte)(projectileTypeBase + type), (byte)7);
			else
				spawned = spawnProjectile(actors[actorIdx].posX + nextRandom()%2, actors[actorIdx].posY - 1 - nextRandom()%2, actors[actorIdx].facing / 2, (byte)(projectileTypeBase + type), (byte)7);
			
			// A player shot spends one wand charge before the pool is checked.
			if(actorIdx == playerIndex)
			{
				actors[playerIndex].inventory[hotbarIndex][1] -= 1;
				if(actors[playerIndex].inventory[hotbarIndex][1] == 0)
					 actors[playerIndex].inventory[hotbarIndex][0] = 0;
			}
			
			if(spawned < projectileCap)
			{
				projectiles[spawned].side = actors[actorIdx].side;
				// xp is borrowed to hold the shooter's slot, which checkProjectileHit passes to
				// damageActor as the attacker for kill credit.
				projectiles[spawned].xp = actorIdx;
				
				// Each 8 xp is one experience level, and each level adds 2 frames of range.
				int xpLevel = actors[actorIdx].xp / 8;
			
				projectiles[spawned].accel = 2;
				projectiles[spawned].speed = 6;
				projectiles[spawned].friction = 0;
				// Hit damage is 2–5 plus the shooter's strength; a strength-3 goblin hits for 5–8.
				projectiles[spawned].strength = (byte)(2 + nextRandom()%4 + actors[actorIdx].strength);
				
				// health is the bolt's lifetime in ticks: 8 + baseDamage 8 = 16 at xp below 8, 20
				// at xp 16.
				projectiles[spawned].health = 8 + actors[actorIdx].baseDamage + xpLevel * 2;
				
				projectiles[spawned].airHeight = 6;
					
				projectiles[spawned].gravity = 1;
				projectiles[spawned].width = 6;
				projectiles[spawned].height = 6;
				projectiles[spawned].frameCount = 0;
				projectiles[spawned].frameDelay = 1;
				projectiles[spawned].gravity = 0;
				actors[actorIdx].mana -= 5;
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Drives one non-player actor for a frame. With probability aggression/40 it steers toward a
	 * point beside the camera target, unless the target carries an invisibility ring. Random
	 * wandering, idling, hops, timed spells, summons and cooldown triggers that start firing
	 * follow, each by its own random roll.
	 */
	void updateActorAi(byte actorIdx)
	{
		int unusedA = 0;
		int unusedB = 0;
		int targetInvisible = 0;
		byte savedFacing;
		
		// The saved facing is not restored later in this method.
		savedFacing = actors[actorIdx].facing;
		
		// An aggression of 8 gives a 20% chance per frame of steering toward the target.
		if(nextRandom()%40 < actors[actorIdx].aggression)
		{
			// Any invisibility ring in the target's inventory hides it from steering, whether or
			// not that slot is selected.
			for(int slot = 0; slot < 9; slot++)
			{
				if(actors[cameraTarget].inventory[slot][0] == invisibilityRing)
					targetInvisible = 1;
			}
			
			// The facing is first worked out as a direction index 0–7 and doubled at the end into
			// the 0–15 facing scale.
			if(targetInvisible == 0)
			{
				actors[actorIdx].facing = 0;
				int actorPosX = actors[cameraTarget].posX;
				int actorPosY = actors[cameraTarget].posY;
				
				int targetY;
				// The vertical aim point lies height + 4 pixels past the target on the far side
				// from this actor.
				if(actors[cameraTarget].posY > actors[actorIdx].posY)
					targetY = actorPosY + (actors[cameraTarget].height + 4);
				else 
					targetY = actorPosY - (actors[cameraTarget].height + 4);
				// The horizontal aim point lies width + 4 pixels to the target's right when its
				// facing is below 8, otherwise to its left.
				int targetX;
				if(actors[cameraTarget].facing < 8)
					targetX = actorPosX + (actors[cameraTarget].width + 4);
				else
					targetX = actorPosX - (actors[cameraTarget].width + 4);
						
						
				// Diagonal choice when both axes differ: 3 down-right, 5 down-left, 1 up-right, 7
				// up-left.
				if(actors[actorIdx].posX < targetX && actors[actorIdx].posY < targetY)
					actors[actorIdx].facing = 3;
				if(actors[actorIdx].posX > targetX && actors[actorIdx].posY < targetY)
					actors[actorIdx].facing = 5;
				if(actors[actorIdx].posX < targetX && actors[actorIdx].posY > targetY)
					actors[actorIdx].facing = 1;
				if(actors[actorIdx].posX > targetX && actors[actorIdx].posY > targetY)
					actors[actorIdx].facing = 7;
				 
				 // When an axis matches exactly, a single axis is used. Later tests override
				 // earlier ones, so vertical wins: an actor left of and above the aim point ends
				 // at 4 (down) if none of the diagonal tests fired.
				 if(actors[actorIdx].facing == 0)
				 {
					 if(actors[actorIdx].posX < targetX)
						actors[actorIdx].facing = 2;
					 if(actors[actorIdx].posX > targetX)
						actors[actorIdx].facing = 6;
					 if(actors[actorIdx].posY < targetY)
						actors[actorIdx].facing = 4;
					 if(actors[actorIdx].posY > targetY)
						actors[actorIdx].facing = 0;
				 }
				 //Badly hurt non-allies run away
				 if(actors[actorIdx].health < (actors[actorIdx].maxHealth / 6) && actors[actorIdx].side != trollType)
				 {
					 // Adding 4 modulo 8 reverses the direction, so a badly hurt enemy flees;
					 // allies on the player's side never flee.
					 actors[actorIdx].facing = (byte)((4 + actors[actorIdx].facing)%8);
				 }
				 	 
				 // Doubling turns direction 3 into facing 6, and the clamps keep the result inside
				 // 0–15.
				 actors[actorIdx].facing *= 2;	  
				
				if(actors[actorIdx].facing > 15)
					actors[actorIdx].facing = 15;
					
				if(actors[actorIdx].facing < 0)
					actors[actorIdx].facing = 0;
				 
				actors[actorIdx].moving = 1;
			}
		}
		
		// Random wandering: types from goblin onward get a 1-in-20 roll, and when that fails,
		// every type gets a separate 1-in-10 roll; either one picks a random even facing.
		if(nextRandom()%20 == 1 && actors[actorIdx].type >= goblinType) 
		{
			actors[actorIdx].facing = (byte)((nextRandom()%8) * 2);
			actors[actorIdx].moving = 1;
		}
		else if(nextRandom()%10 == 1) 
		{
			actors[actorIdx].facing = (byte)((nextRandom()%8) * 2);
			actors[actorIdx].moving = 1;
		}
		
		// Allies (except ghosts) sometimes stop when the player stands still and no enemies were
		// drawn last frame, so the party does not drift away.
		if(actors[actorIdx].side == trollType && actors[playerIndex].moving == 0 && visibleEnemies == 0) 
		{
			if(actors[actorIdx].type != ghostType) 
			{
				if(nextRandom()%5 == 1)
					actors[actorIdx].moving = 0;
			}
		}
		// A 1-in-50 chance per frame of a small random hop, with launch speed 2–5.
		if(nextRandom()%50 == 1)
			actors[actorIdx].airVelocity = (byte)(2 + nextRandom()%4);
		
		// Only actors with mana cast spells, summon, or get firing cooldowns here, and fairies are
		// excluded from this block.
		if(actors[actorIdx].mana > 0)
		{
			if(actors[actorIdx].type != fairyType)
			{
				if(nextRandom()%180 == 1)
				{
					// bloodLustSpell plus 0–2 picks blood lust, life drain or mana burn. Duration
					// is 50 + 20*level + 0–59 frames, so 70–129 at level 1.
					actors[actorIdx].activeSpell = (byte)(bloodLustSpell + nextRandom()%3);
					actors[actorIdx].spellTimer = 50 + level * 20 + nextRandom()%60;
				}
				if(nextRandom()%180 == 1)
				{
					actors[actorIdx].activeSpell = invulnerablePotion;
					actors[actorIdx].spellTimer = 50 + level * 20 + nextRandom()%60;
				}
				
				if(nextRandom()%180 == 1)
				{
					actors[actorIdx].activeSpell = manaBurnSpell;
					actors[actorIdx].spellTimer = 50 + level * 20 + nextRandom()%60;
				}
				
				if(nextRandom()%180 == 1)
				{
					actors[actorIdx].activeSpell = lifeDrainSpell;
					actors[actorIdx].spellTimer = 50 + level * 20 + nextRandom()%60;
				}
				
				// A troll, on either side, summons level + 1 mages on the opposing side at a
				// 1-in-460 chance per frame.
				if(actors[actorIdx].type == trollType && nextRandom()%460 == 1)
				{
					for(int slot = 0; slot < level + 1; slot++)
					{
						byte spawned = spawnActor(mageType, barbarianType);
						if(spawned < maxActors)
						{
							actors[spawned].posX = actors[actorIdx].posX;
							actors[spawned].posY = actors[actorIdx].posY - 2;
						}
					}
				}
				
				// Barbarians separately roll to summon level + 1 actors of type fairy through
				// healer (codes 3–6), and below, healers, all on side barbarianType.
				if(actors[actorIdx].type == barbarianType && nextRandom()%260 == 1)
				{
					for(int slot = 0; slot < level + 1; slot++)
					{
						// fairyType plus 0–3 covers fairy, ghost, knight and healer.
						byte spawned = spawnActor((byte)(fairyType + nextRandom()%4), barbarianType);
						if(spawned < maxActors)
						{
							actors[spawned].posX = actors[actorIdx].posX;
							actors[spawned].posY = actors[actorIdx].posY - 2;
						}
					}
				}
				
				if(actors[actorIdx].type == barbarianType && nextRandom()%260 == 1)
				{
					for(int slot = 0; slot < level + 1; slot++)
					{
						byte spawned = spawnActor(healerType, barbarianType);
						if(spawned < maxActors)
						{
							actors[spawned].posX = actors[actorIdx].posX;
							actors[spawned].posY = actors[actorIdx].posY - 2;
						}
					}
				}

				// Setting castCooldown to a type's reset value makes updateActorEffects fire once
				// on the next tick, provided the actor still has mana.
				if(nextRandom()%100 == 1 && visibleEnemies > 0) 
				{
					if(actors[actorIdx].type == fairyType)
						actors[actorIdx].castCooldown = fairyCooldown;
					if(actors[actorIdx].type == goblinType)
						actors[actorIdx].castCooldown = goblinCooldown;
					if(actors[actorIdx].type == barbarianType)
						actors[actorIdx].castCooldown = barbarianCooldown;
					if(actors[actorIdx].type == trollType)
						actors[actorIdx].castCooldown = trollCooldown;
				}
			} 
		} 
		
		// AI actors are always marked attacking, so they deal contact damage whenever
		// checkActorCollision finds them touching an enemy.
		actors[actorIdx].attacking = 1;
		
		if(nextRandom()%40 == 1) 
			actors[actorIdx].moving = 0;
		
		// A second firing trigger scales with aggression out of 280 and applies only while the
		// player has no cast cooldown and enemies were drawn last frame; fairies use it only from
		// level 1 onward.
		if(nextRandom()%280 < actors[actorIdx].aggression && actors[playerIndex].castCooldown == 0 && visibleEnemies > 0)
		{
			if(actors[actorIdx].type == fairyType && level > 0)
				actors[actorIdx].castCooldown = fairyCooldown;
			if(actors[actorIdx].type == goblinType)
				actors[actorIdx].castCooldown = goblinCooldown;
			if(actors[actorIdx].type == barbarianType)
				actors[actorIdx].castCooldown = barbarianCooldown;
			if(actors[actorIdx].type == trollType)
				actors[actorIdx].castCooldown = trollCooldown;
		}
	}

	/**
	 * Spawns a pooled effect and overrides its motion and animation fields. life becomes health,
	 * which drawProjectiles decrements every tick for types below 40, so it is the effect's
	 * lifetime in ticks. It returns the pool index, or projectileCap if the pool is full.
	 */
	int spawnEffect(int type, int atX, int atY, int velX, int velY, int gravity, int life, int accel, int speed, int frameCount, int frameDelay)
	{
		// spawnProjectile sets speed and accel from the same argument; speed is overwritten just
		// below.
		int spawned = spawnProjectile(atX, atY, 0, (byte)type, (byte)accel);
		if(spawned < projectileCap)
		{
			projectiles[spawned].type = (byte)type;
			projectiles[spawned].velX = (byte)velX;
			projectiles[spawned].velY = (byte)velY;
			projectiles[spawned].gravity = (byte)gravity;
			// Values are cast to byte, so a lifetime above 127 would wrap.
			projectiles[spawned].health = (byte)life;
			projectiles[spawned].accel = (byte)accel;
			projectiles[spawned].speed = (byte)speed;
			projectiles[spawned].frameCount = (byte)frameCount;
			projectiles[spawned].frameDelay = (byte)frameDelay;
		}
		return spawned;
	}
	
	/**
	 * Moves one actor with axis-separated tile collision. A trial move with both axes is tested
	 * first; on a blocking hit, the state is restored and the move is retried without X, then if
	 * needed without Y, to find which axes are blocked. The state is then restored and the real
	 * move made with the blocked axes gated off. Blocked actors bounce with a small hop, and the
	 * method also handles the gold exit, contact combat, aura and dust effects, and damage from
	 * tile 24.
	 */
	void updateActor(byte actorIdx)
	{
		Bounds box = new Bounds();
		
		// Snapshot used to undo each trial move; any field that moveActor changes has to be saved
		// here and restored before the real move.
		int savedX = actors[actorIdx].posX;
		int savedY = actors[actorIdx].posY;
		int savedAirHeight = actors[actorIdx].airHeight;
		byte savedVelX = actors[actorIdx].velX;
		byte savedVelY = actors[actorIdx].velY;
		byte savedAirVelocity = actors[actorIdx].airVelocity;
		int savedAnimFrame = actors[actorIdx].animFrame;
		
		// Both axes start free and are cleared only when a retry proves them blocked.
		actors[actorIdx].canMoveX = 1;
		actors[actorIdx].canMoveY = 1;
		
		int unusedA = 0;
		int unusedB = 0;
		
		//Player standing on gold
		if(actorIdx == playerIndex && tiles[actors[actorIdx].posX / tileSize][actors[actorIdx].posY / tileSize] == goldTile)
		{
			// The pending gold is added to score every frame the player stands on the exit tile.
			int goldGain =  goldPending;
			score += goldGain;
			midlet.setState(11);
		}
		// The trial move uses both axes.
		moveActor(actors[actorIdx],(byte) 1, (byte) 1, actorIdx);
		
		byte velocityX = actors[actorIdx].velX;
		byte velocityY = actors[actorIdx].velY;
		
		byte hitA = 0;
		
		box.width = actors[actorIdx].width;
		box.height = actors[actorIdx].height;
		box.x = actors[actorIdx].posX;
		box.y = actors[actorIdx].posY;
		
		// Code 24 is passable even though checkTileCollision reports it, so moving onto it never
		// triggers the retries.
		if((hitA = checkTileCollision(box, actorIdx)) != 0 && hitA != 24)
		{	 
			  actors[actorIdx].airHeight = savedAirHeight;
			  actors[actorIdx].posX = savedX;
			  actors[actorIdx].posY = savedY;
			  actors[actorIdx].velX = 0;
			  actors[actorIdx].velY = savedVelY;
			  actors[actorIdx].airVelocity = savedAirVelocity;
			  actors[actorIdx].animFrame = savedAnimFrame;
		  
			  // The first retry turns off X acceleration and zeroes velX; if the actor is still
			  // blocked, the vertical movement is itself blocked.
			  moveActor(actors[actorIdx], (byte)0, (byte) 1, actorIdx);
			  
			  box.width = actors[actorIdx].width;
			  box.height = actors[actorIdx].height;
			  box.x = actors[actorIdx].posX;
			  box.y = actors[actorIdx].posY;
			  

			  byte hitB = 0;
			  
			  if((hitB = checkTileCollision(box, actorIdx)) != 0 && hitB != 24)
			  {
				  // Vertical motion is blocked, so a final retry turns off Y to test whether
				  // horizontal motion is blocked as well.
				  actors[actorIdx].canMoveY = 0;
				  
				  actors[actorIdx].airHeight = savedAirHeight;
				  actors[actorIdx].posX = savedX;
				  actors[actorIdx].posY = savedY;
				  actors[actorIdx].velX = savedVelX;
				  actors[actorIdx].velY = 0;
				  actors[actorIdx].airVelocity = savedAirVelocity;
				  actors[actorIdx].animFrame = savedAnimFrame;
				  
				  moveActor(actors[actorIdx], (byte)1, (byte) 0, actorIdx);
				  
				  box.width = actors[actorIdx].width;
				  box.height = actors[actorIdx].height;
				  box.x = actors[actorIdx].posX;
				  box.y = actors[actorIdx].posY;
				  
				  byte hitC = 0;
				     						  
				  // If the X-only retry is still blocked, both axes are blocked. If the X-off
				  // retry cleared the hit, the else below marks only X as blocked.
				  if((hitC = checkTileCollision(box, actorIdx)) != 0 && hitC != 24) 
					  actors[actorIdx].canMoveX = 0;
			  }
			  else
				  actors[actorIdx].canMoveX = 0;
		}
		
		// Every trial change is undone before the real move, so only the gated move below affects
		// the actor.
		actors[actorIdx].airHeight = savedAirHeight;
		actors[actorIdx].posX = savedX;
		actors[actorIdx].posY = savedY;
		actors[actorIdx].velX = savedVelX;
		actors[actorIdx].velY = savedVelY;
		actors[actorIdx].airVelocity = savedAirVelocity;
		actors[actorIdx].animFrame = savedAnimFrame;
		
		 // Bumping into a wall on the ground starts a hop.
		 if(actors[actorIdx].canMoveX == 0)
		 {
			  actors[actorIdx].velX = 0;
			  // Addition binds tighter than >> in Java, so the hop speed is (2 + |v|) >> 2: a
			  // velocity of 6 gives 8 >> 2 = 2.
			  if(actors[actorIdx].airHeight == 0) 
					if(Math.abs(savedVelX) > Math.abs(savedVelY))
						  actors[actorIdx].airVelocity = (byte)(2 + Math.abs(velocityX) >> 2);
					else
					  actors[actorIdx].airVelocity = (byte)(2 + Math.abs(velocityY) >> 2);
	     }
		 
		 if(actors[actorIdx].canMoveY == 0) 
		 {
			  actors[actorIdx].velY = 0;
			  if(actors[actorIdx].airHeight == 0) 
			  {
					if(Math.abs(savedVelX) > Math.abs(savedVelY))
						  actors[actorIdx].airVelocity = (byte)(2 + Math.abs(velocityX) >> 2);
					else
					  actors[actorIdx].airVelocity = (byte)(2 + Math.abs(velocityY) >> 2);
	     	  }
		}
		
		 // The real move, with the blocked axes denied acceleration.
		 moveActor(actors[actorIdx], actors[actorIdx].canMoveX, actors[actorIdx].canMoveY, actorIdx);
		 
		 // Only actors on the player's side run contact checks. Each check deals damage in both
		 // directions, so every ally-enemy contact is still resolved, while enemy-to-enemy
		 // contacts are never checked.
		 if(actors[actorIdx].side == trollType)
			 checkActorCollision(box, actorIdx);
		 if(actorIdx == playerIndex && actors[actorIdx].type >= goblinType)
			 checkTileTrigger(box, actorIdx);
		 
		 // Healers trail a small aura each frame: a ghostSprite effect for allies and effect 7 for
		 // enemies.
		 if(actors[actorIdx].type == healerType)
		 {
			 if(actors[actorIdx].side == trollType)
				 spawnEffect(ghostSprite, actors[actorIdx].posX - 4 - nextRandom()%2, actors[actorIdx].posY - 16 - nextRandom()%2, 0, 0, 0, 4, 0, 0, 4, 1);
			 else
				 spawnEffect(7, actors[actorIdx].posX - 4 - nextRandom()%2, actors[actorIdx].posY - 16 - nextRandom()%2, 0, 0, 0, 4, 0, 0, 4, 1);
		 }
		 // Walking dust is spawned with a 1-in-4 chance when a troll, barbarian or goblin moved
		 // this frame while on the ground.
		 if((actors[actorIdx].posX != savedX || actors[actorIdx].posY != savedY) && actors[actorIdx].airHeight == 0 && (nextRandom()%4 == 0)) 
		 {
			  if(actors[actorIdx].type <= goblinType)
				   spawnEffect(6, actors[actorIdx].posX + 2 + nextRandom()%10, actors[actorIdx].posY + 4 + nextRandom()%6, 0, 0,0,6,0,2,7,2);
		 }
		 //counter switch play anim
		  if(actors[actorIdx].moving != 0 && actors[actorIdx].airHeight > 0)
		 	actors[actorIdx].animFrame--;
		 
		  //Landing dust
		  if(savedAirHeight > 0 && actors[actorIdx].airHeight == 0)
		  {
			  // Four dust puffs scatter with random velocity from -3 to 3 on landing, for walking
			  // races only.
			  if(actors[actorIdx].type <= goblinType)
				{
				  spawnEffect(6, actors[actorIdx].posX + 2 + nextRandom()%10, actors[actorIdx].posY + 4 + nextRandom()%6, nextRandom()%7 - 3, nextRandom()%7 - 3,0,6,0,5,3,2);
				  spawnEffect(6, actors[actorIdx].posX + 2 + nextRandom()%10, actors[actorIdx].posY + 4 + nextRandom()%6, nextRandom()%7 - 3, nextRandom()%7 - 3,0,6,0,5,3,2);
				  spawnEffect(6, actors[actorIdx].posX + 2 + nextRandom()%10, actors[actorIdx].posY + 4 + nextRandom()%6, nextRandom()%7 - 3, nextRandom()%7 - 3,0,6,0,5,3,2);
				  spawnEffect(6, actors[actorIdx].posX + 2 + nextRandom()%10, actors[actorIdx].posY + 4 + nextRandom()%6, nextRandom()%7 - 3, nextRandom()%7 - 3,0,6,0,5,3,2);
				}
		  }
		  
		// Standing on code 24 while on the ground hurts the walking races and knights. Damage is 1
		// to 3 + level, at a 1-in-6 chance on frames that pass the phase test, and it is credited
		// to no attacker.
		if(tiles[actors[actorIdx].posX / tileSize][actors[actorIdx].posY / tileSize] == 24 && (actors[actorIdx].type <= goblinType || actors[actorIdx].type == knightType) && actors[actorIdx].airHeight == 0)
		{
			if(nextRandom()%6 == 1)
		 	{
				if(Math.abs(frameCounter + savedY * 10 + savedX * 10)%50 > 15)
		 		{
					// Passing maxActors as the attacker means no actor gets kill credit.
					damageActor(actorIdx, 1 + nextRandom()%(4 + level), 0, maxActors);
					if(actorIdx != playerIndex)
					{
						// Non-player victims are tossed upward by 4–5.
						actors[actorIdx].airVelocity = (byte)(4 + nextRandom()%2);
					}
		 		}
		 	}
		}
	}

	/**
	 * Runs one frame of game logic. Player input is handled first, then every actor within the
	 * view plus a three-tile margin of the player is updated. While the player's freeze-life spell
	 * runs, only the player is processed. Projectiles are not advanced here.
	 */
	void updateAll(Object graphicsObject)
	{
		updatePlayerInput(graphicsObject);
		
		// Actors outside the margin keep their state unchanged until the player comes near. With a
		// 176-pixel view the horizontal window is the player's x ± 136, both ends exclusive.
		for(byte actorIdx = 0; actorIdx < maxActors; actorIdx++)
		{  
			//Don't process actors that are too far away from player
			if(actors[actorIdx].posX > actors[playerIndex].posX - viewWidth / 2 - tileSize * 3 && actors[actorIdx].posX < actors[playerIndex].posX + viewWidth / 2 + tileSize * 3 
			&& actors[actorIdx].posY > actors[playerIndex].posY - viewHeight / 2 - tileSize * 3 && actors[actorIdx].posY < actors[playerIndex].posY + viewHeight / 2 + tileSize * 3)
			{
				// Freeze life halts every other actor, including allies.
				if(!(actors[playerIndex].activeSpell == freezeLifeSpell && actors[playerIndex].spellTimer > 0) || actorIdx == playerIndex)
				{
					if(actors[actorIdx].health > 0)
					{
						// Only the player regenerates mana, 1 point every 120 frames, up to
						// maxMana.
						if(frameCounter % 120 == 0)
						{
							if(actors[actorIdx].mana < actors[actorIdx].maxMana && actorIdx == playerIndex)
								actors[actorIdx].mana++;
						}
						
						if(actors[actorIdx].hitCooldown > 0) 
							actors[actorIdx].hitCooldown--;
						
						 // Cooldown effects run before movement, so a shot uses the actor's
						 // position from the previous frame.
						 if(actors[actorIdx].castCooldown > 0) 
							updateActorEffects(actorIdx);
						
						 // Movement runs for every live nearby actor, but AI only for actors other
						 // than the controlled one.
						 updateActor(actorIdx);
						 
						 if(actorIdx != playerIndex)
							 updateActorAi(actorIdx);
						 
						 // Every active spell ends when its timer reaches zero; the aura checks
						 // below test it too.
						 if(actors[actorIdx].spellTimer > 0)
							 actors[actorIdx].spellTimer--;
		
						 //auras
						 if(attackState > 0 && actorIdx == playerIndex)
							 spawnEffect(sparkleEffect, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 2 + nextRandom()%4, 1, 2, 0, 12);
						   
						 // Each active spell shows its own particle aura every frame: effect 7 for
						 // blood lust, effects 6 and 7 for life drain, effect 6 and ghostSprite
						 // for mana burn, and ghostSprite for invulnerability.
						 if(actors[actorIdx].activeSpell == bloodLustSpell && actors[actorIdx].spellTimer > 0)
							 spawnEffect(7, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 4 + nextRandom()%4, 1, 2, 3, 2);
		
						 if(actors[actorIdx].activeSpell == lifeDrainSpell && actors[actorIdx].spellTimer > 0)
			             {
			               	spawnEffect(6, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 2 + nextRandom()%4, 1, 2, 2, 2);
			      			spawnEffect(7, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 4 + nextRandom()%8, 1, 2, 0, 12);
			             }
						 
						 if(actors[actorIdx].activeSpell == manaBurnSpell && actors[actorIdx].spellTimer > 0)
			             {
			               	spawnEffect(6, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 2 + nextRandom()%4, 1, 2, 2, 2);
			      			spawnEffect(ghostSprite, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 4 + nextRandom()%8, 1, 2, 0, 12);
			             }
		
						 if(actors[actorIdx].activeSpell == invulnerablePotion && actors[actorIdx].spellTimer > 0)
			             {
							 spawnEffect(ghostSprite, actors[actorIdx].posX + nextRandom()%12, actors[actorIdx].posY - 4 + nextRandom()%8, 0, -1, -1, 2 + nextRandom()%4, 1, 2, 2, 2);
			             }
					}
				}
			}
		}
	}

	/**
	 * Applies damage to an actor. Invulnerability zeroes it, each protection ring anywhere in the
	 * inventory takes one point off, and the result is floored at 0. A floating number shows the
	 * final amount. On death it drops loot, grants xp to a player killer, plays effects and frees
	 * the slot. If the controlled actor dies, it tries to pass control to an ally or ends the game
	 * state.
	 */
	void damageActor(byte actorIdx, int damage, int damageType, int attackerIdx) 
	{
		int unusedA = 0;
		
		// Invulnerability applies only while the spell timer runs.
		if(actors[actorIdx].activeSpell == invulnerablePotion && actors[actorIdx].spellTimer > 0)
			damage = 0;
		
		// Two protection rings reduce a 5-point hit to 3.
		for(int slot = 0; slot < 9; slot++)
		{
			if(actors[actorIdx].inventory[slot][0] == protectionRing)
				damage--;
		}
		if(damage < 0)
			damage = 0;
		
		// Knockback is not applied; velocity is simply stopped.
		actors[actorIdx].health -= damage;
		actors[actorIdx].velX = 0;
		actors[actorIdx].velY = 0;
		
		//Floating damage number
		byte spawned = (byte)spawnProjectile(actors[actorIdx].posX - 2 + nextRandom()%5, actors[actorIdx].posY, 0, damageTextType, (byte)0);
		// The number rises as its 15-tick lifetime counts down, and its colour is chosen in
		// drawSprites by the victim's side.
		if(spawned < projectileCap)
		{
			projectiles[spawned].side = actors[actorIdx].side;
			projectiles[spawned].strength = (byte)damage;
			projectiles[spawned].health = 15;
		}
		
		if(actors[actorIdx].health <= 0)
		{
			//Drop loot
			if(actors[actorIdx].type <= fairyType)
			{
				// Loot for types up to fairy: a 1-in-3 chance of a health potion, otherwise 1-in-3
				// of a mana potion, otherwise 1-in-10 of item 41 + 0–16 (41–57). The stack is 1–5.
				// Starting from projectileCap means "no drop" unless a spawn succeeded.
				spawned = projectileCap;
				if(nextRandom()%3 == 1)
					spawned = (byte)spawnProjectile(actors[actorIdx].posX, actors[actorIdx].posY, 0, healthPotion, (byte)0);
				else if(nextRandom()%3 == 1)
					spawned = (byte)spawnProjectile(actors[actorIdx].posX, actors[actorIdx].posY, 0, manaPotion, (byte)0);
				else if(nextRandom()%10 == 1)
					spawned = (byte)spawnProjectile(actors[actorIdx].posX, actors[actorIdx].posY, 0, (byte)(manaPotion + nextRandom()%17), (byte)0);
				
				if(spawned < projectileCap)
					projectiles[spawned].health = 1 + nextRandom()%5;
			}
			
			//Experience for the player
			if(attackerIdx == playerIndex)
			{
				// Experience level is xp/8. Walking races and fairies give 2 xp and others give 1,
				// and gains stop once xp reaches 120.
				int oldLevel = actors[attackerIdx].xp / 8;
				if(actors[attackerIdx].xp < 120)
				{
					if(actors[actorIdx].type <= fairyType)
						actors[attackerIdx].xp += 2;
					else
						actors[attackerIdx].xp++;
				}
				// Crossing a multiple of 8 counts as a level-up: going from 7 to 9 takes 7/8 = 0
				// to 9/8 = 1. This shows a speech line and opens the stat menu at health.
				if(actors[attackerIdx].xp / 8 > oldLevel)
				{
					speechTitle = "I have gained an";
					speechText = "experience level!";
					speechTimer = 150;
					speakerType = goblinType;
					midlet.sfx.stop();
					midlet.sfx.play(0);
					attackState = 1;
				}
			}
			
			// Each death of the controlled actor adds 2 to goldPending.
			if(actorIdx == playerIndex)
				goldPending += 2;
			
			// Six death sparks fly out with upward velocity and gravity 2.
			for(loopIndex = 0; loopIndex < 6; loopIndex++)
				spawnEffect(4, actors[actorIdx].posX, actors[actorIdx].posY, nextRandom()%8 - 4, -4 - nextRandom()%4, 2, 6 + nextRandom()%6, 1, 14, 3, 3);
			
			midlet.sfx.stop();
			if(actorIdx == playerIndex)
				midlet.sfx.play(4);
			else
				midlet.sfx.play(3);
			
			// Zero health frees the slot for reuse by spawnActor.
			actors[actorIdx].health = 0;
		}
		
		// Runs once per hit, whether or not the victim died.
		for(loopIndex = 0; loopIndex < 1; loopIndex++)
			spawnEffect(4, actors[actorIdx].posX, actors[actorIdx].posY, nextRandom()%8 - 4, -4 - nextRandom()%4, 2, 6 + nextRandom()%6, 1, 14, 3, 3);
		
		midlet.sfx.play(9);
		
		//Player died: switch to another nearby actor or end the game
		if(actorIdx == playerIndex && actors[actorIdx].health <= 0)
		{
			// The controlled actor died, so control passes to a nearby ally if one exists; with
			// none, state 2 is set.
			midlet.sfx.stop();
			midlet.sfx.play(13);
			int selected = selectNearbyActor();
			if(selected == 0)
				midlet.setState(2);
			
			// After a successful switch, state 2 is still set when no live troll or goblin type
			// actor remains anywhere in the pool.
			int hasGoblin = 1;
			if(selected == 1)
			{
				hasGoblin = 0;
				for(byte actorCheck = 0; actorCheck < maxActors; actorCheck++)
				{
					if(actors[actorCheck].health > 0 && (actors[actorCheck].type == trollType || actors[actorCheck].type == goblinType))
						hasGoblin = 1;
				}
			}
			if(hasGoblin == 0)
				midlet.setState(2);
		}
	}
	
	/**
	 * Draws the projectile pool. With drawCollision 0 it draws types up to 39: the floating damage
	 * numbers and the animated bolts and effects. With any other value it draws item pickups
	 * (types 40 and above), bobbing on a small pulse. Positions use the same camera transform as
	 * the map.
	 */
	void drawSprites(Object graphicsObject,int drawCollision)
	{
		Graphics g = (Graphics)graphicsObject;
		// Widened by a tile like the other draw passes; restored at the end.
		viewHeight += tileSize;
		viewWidth += tileSize;
		// pulse is a triangle wave 0–6–0 over 12 frames; frameCounter 9 gives 12 - 9 = 3.
		int pulse = frameCounter %12;
		if(pulse > 6) 
			pulse = 12 - pulse;
		for(byte projectileIdx = 0; projectileIdx < projectileCap; projectileIdx++)  
		{
			if(projectiles[projectileIdx].health > 0)
			{
				int px = projectiles[projectileIdx].posX;
				int py = projectiles[projectileIdx].posY;
				
				int camX = clampCameraX(actors[cameraTarget].posX);
				int camY = clampCameraY(actors[cameraTarget].posY);
		    	
				// Screen x is world x minus the clamped camera plus half the view in whole tiles:
				// a pickup at 300 with camX 200 and a 192-pixel widened view draws at 300 - 200 +
				// 96 = 196.
				int x = px - camX + (viewWidth / tileSize / 2) * tileSize;
				int y = py - camY + (viewHeight / tileSize / 2) * tileSize ;
					  
				// Bodies up to three tiles off the top-left are still drawn so partly visible
				// sprites are not cut off.
				if(x > -3 * 16 && y > -3 * 18 && x < viewWidth && y < viewHeight)
				{
					if(drawCollision == 0)
					{
						// Type codes index objectFrames, and the frame is animFrame / frameDelay,
						// so each effect's frames must stay within the images loaded for its row.
						if(projectiles[projectileIdx].type <= damageTextType)
						{
							if(projectiles[projectileIdx].type == damageTextType)
							{
								g.setColor(0x00000000);
						    	// The number is drawn twice, a black copy offset by one pixel and
						    	// then the coloured copy. Its y rises 2 pixels per tick as health
						    	// counts down from 15.
						    	g.drawString("" + projectiles[projectileIdx].strength, x + 1, 1 + y - 48 + projectiles[projectileIdx].health * 2, Graphics.TOP | Graphics.LEFT);
						    	
						    	// Red when the victim is on the player's side, yellow otherwise.
						    	if(projectiles[projectileIdx].side == trollType)
						    		g.setColor(0x00FF6666);
						    	else
						    		g.setColor(0x00FFFF44);
						    	g.drawString("" + projectiles[projectileIdx].strength, x, y - 48 + projectiles[projectileIdx].health * 2, Graphics.TOP | Graphics.LEFT);
							}
							else
								paintImage(g, objectFrames[projectiles[projectileIdx].type][projectiles[projectileIdx].animFrame / projectiles[projectileIdx].frameDelay], 
							  		x, y, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					else if(projectiles[projectileIdx].type >= 40)
					{
						// Items above 54, other than the map and heavy attack items, draw as a
						// still icon; all others get a base sprite, a liquid level and a bobbing
						// icon.
						if(projectiles[projectileIdx].type > 54 && projectiles[projectileIdx].type != mapItem && projectiles[projectileIdx].type != heavyAttack)
							paintImage(g, objectFrames[projectiles[projectileIdx].type][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
						else
						{
							paintImage(g, objectFrames[creatureSpriteSet][2], x, y + 7, Graphics.HCENTER | Graphics.VCENTER);
							if(projectiles[projectileIdx].type == healthPotion)
							{
								g.setColor(0x00FF2020);
								// The liquid column is as many pixels tall as the stack count,
								// with a distinct colour for health (40), mana (41) and
								// invulnerability (42) potions.
								g.fillRect(x - 4, 6 + y - projectiles[projectileIdx].health - pulse, 8, projectiles[projectileIdx].health);
							}
							if(projectiles[projectileIdx].type == healthPotion + 1)
							{
								g.setColor(0x002020FF);
								g.fillRect(x - 4, 6 + y - projectiles[projectileIdx].health - pulse, 8, projectiles[projectileIdx].health);
							}
							if(projectiles[projectileIdx].type == healthPotion + 2)
							{
								g.setColor(0x00FF20FF);
								g.fillRect(x - 4, 6 + y - projectiles[projectileIdx].health - pulse, 8, projectiles[projectileIdx].health);
							}
							paintImage(g, objectFrames[projectiles[projectileIdx].type][0], x, y -pulse, Graphics.HCENTER | Graphics.VCENTER);

						}
					}
				}
			}
		}
	
		viewHeight -= tileSize;
		viewWidth -= tileSize;
	}
	
	/**
	 * While the player's map item is active, marks every live actor outside the screen with a
	 * side-coloured marker clamped to the nearest screen edge. It iterates with the shared
	 * loopIndex.
	 */
	void drawOffscreenMarkers(Object graphicsObject)
	{
		Graphics g = (Graphics)graphicsObject;
		int identifyX = 0;
		int identifyY = 0;
		
		  
	   //Edge markers for actors outside the view while the map is active
    	 for(loopIndex = maxActors - 1; loopIndex >= 0; loopIndex--)
         {  
    	   if(actors[loopIndex].health > 0)
    	   {
    	
			   int px = actors[loopIndex].posX;
			   int py = actors[loopIndex].posY;

		       int camX = clampCameraX(actors[cameraTarget].posX);
			   int camY = clampCameraY(actors[cameraTarget].posY);
			
			   int x = px - camX + (viewWidth / tileSize / 2) * tileSize;
			   int y = py - camY + (viewHeight / tileSize / 2) * tileSize;
			   
			   // The bottom limit is 12 pixels above the screen edge, so actors behind the HUD
			   // panel also count as off-screen.
			   if(x < 0 || y < 0 || x > viewWidth || y > viewHeight - 12)
			   {
				   if(actors[playerIndex].activeSpell == mapItem && actors[playerIndex].spellTimer > 0)
				   {
			    		identifyX = x; 
			    		identifyY = y;
			    		int offset = 0;
			    		// Clamping keeps each marker 4 pixels inside the edge, and at the bottom
			    		// 22 pixels up, clear of the HUD.
			    		if(identifyX < 0)
			    			identifyX = 4;
			    		if(identifyX > viewWidth)
			    			identifyX = viewWidth - 4;
			    		if(identifyY < 0)
			    			identifyY = 4;
			    		if(identifyY > viewHeight)
			    			identifyY = viewHeight - 14  -8;
			    		// Side barbarianType uses marker frame 0; every other side uses frame 1.
			    		if(actors[loopIndex].side == barbarianType)
							paintImage(g, objectFrames[5][0], identifyX + offset, identifyY, Graphics.HCENTER | Graphics.VCENTER);
						else
							paintImage(g, objectFrames[5][1], identifyX + offset, identifyY, Graphics.HCENTER | Graphics.VCENTER);
			    	}
				}
    	   }
         }
	}
	
	/**
	 * Sorts actors by depth, then draws each live on-screen one with its shadow or base sprite and
	 * its animation frame, so nearer bodies overlap farther ones. It also recounts visibleEnemies,
	 * which the AI reads next frame.
	 */
	void drawActorSprites(Object graphicsObject)
	{
		Graphics g = (Graphics)graphicsObject;
		
		boolean sorted = true;
		byte sortStart = 0;
		
		viewWidth += tileSize;
		viewHeight += tileSize;
		// Reset before counting so the value reflects only this frame's drawn enemies.
		visibleEnemies = 0;
		//sort list of actors by Y position
		while(sorted == true)
		{
			sorted = false;
			for(byte sortIdx = sortStart; sortIdx < maxActors - 1; sortIdx++)  
			{   
			   // The sort key is feet position minus hop height, so an actor in the air sorts as
			   // if it stood higher on screen.
			   if((actors[drawOrder[sortIdx]].posY - actors[drawOrder[sortIdx]].airHeight) > (actors[drawOrder[sortIdx + 1]].posY - actors[drawOrder[sortIdx + 1]].airHeight)) 
		       { 
		    	  byte holder = drawOrder[sortIdx];
		    	  drawOrder[sortIdx] = drawOrder[sortIdx + 1]; 
		    	  drawOrder[sortIdx + 1] = holder; 
		    	  // the next pass starts just before the first swap of this one
		    	  if(sorted == false && sortIdx > 0)
		    		  sortStart = (byte)(sortIdx - 1);
		    	  // The next pass starts one before the first swap of this pass, since the order
		    	  // up to there did not change.
		    	  sorted = true;
		       } 
			} 
		}
		int px;
		int py;
		int x;
		int y;
		int camX;
		int camY;
		int animState;
		int frameIndex;
		
		// Dead slots stay in drawOrder and are skipped here.
		for(byte sortIdx = 0; sortIdx < maxActors; sortIdx++)
		{	
			if(actors[drawOrder[sortIdx]].health > 0)
		    { 
			    px = actors[drawOrder[sortIdx]].posX;
			    py = actors[drawOrder[sortIdx]].posY;

			    camX = clampCameraX(actors[cameraTarget].posX);
			    camY = clampCameraY(actors[cameraTarget].posY);
					
				// posX is the horizontal center and posY the feet, so the sprite is shifted left
				// by half its width and up by its height.
				x = px - camX + (viewWidth / tileSize / 2) * tileSize - (actors[drawOrder[sortIdx]].width / 2);
				y = py - camY + (viewHeight / tileSize / 2) * tileSize - actors[drawOrder[sortIdx]].height;
				    
				int hx = x;
			
				if(x > -3 * 16 && y > -3 * 18 && x < viewWidth && y < viewHeight)
				{
			        if(actors[drawOrder[sortIdx]].castCooldown > 0)
			        	animState = 1;
			        else if(actors[drawOrder[sortIdx]].attacking > 0 && actors[drawOrder[sortIdx]].animFrame / actors[drawOrder[sortIdx]].frameDelay != 0)
			        	animState = 2;
			        else
			        	animState = 0;
			         
					int selected = 1;
					int isVisible = 1;
				
					//Invisible?
					for(int slot = 0; slot < 9; slot++)
					{
						// An actor holding an invisibility ring is skipped on even frames, so it
						// flickers.
						if(actors[drawOrder[sortIdx]].inventory[slot][0] == invisibilityRing && frameCounter % 2 == 0)
							isVisible = 0;
					}
					if(isVisible == 1)
					{
				    	// frameIndex picks the facing quadrant's group of four plus the animation
				    	// step: facing 6 with animFrame 5 and frameDelay 2 gives 4 + 2 = 6.
				    	frameIndex = actors[drawOrder[sortIdx]].facing / 4 * 4 + actors[drawOrder[sortIdx]].animFrame / actors[drawOrder[sortIdx]].frameDelay;
					   
				    	//Extra offset for trolls
				    	if(actors[drawOrder[sortIdx]].type == trollType)
				    	{
				    		// Each race adds its own offset and draws its shadow before its body,
				    		// so the shadow sits under the sprite.
				    		y += 24;
				    		x += 8;
				    		paintImage(g, objectFrames[creatureSpriteSet][0], x + 4, 22 + y, Graphics.TOP | Graphics.LEFT);
				    	}

				    	if(actors[drawOrder[sortIdx]].type == barbarianType)
				    	{
				    		y += 20;
				    		x += 6;
				    		paintImage(g, objectFrames[creatureSpriteSet][0], x, 14 + y, Graphics.TOP | Graphics.LEFT);
				    	}
				    	if(actors[drawOrder[sortIdx]].type == goblinType)
				    	{
				    		y -= 2;
				    		paintImage(g, objectFrames[creatureSpriteSet][1], x + 2, 10 + y, Graphics.TOP | Graphics.LEFT);
				    	}
					    
						if(actors[drawOrder[sortIdx]].type == fairyType)
				    		paintImage(g, objectFrames[6][0], x - 3 , 4 + y, Graphics.TOP | Graphics.LEFT);
				    	
						if(actors[drawOrder[sortIdx]].type == ghostType)
				    		paintImage(g, objectFrames[6][2], x - 2 , 6 + y, Graphics.TOP | Graphics.LEFT);
				    	
						if(actors[drawOrder[sortIdx]].type == knightType)
				    		paintImage(g, objectFrames[creatureSpriteSet][2], x + 1 , 5 + y, Graphics.TOP | Graphics.LEFT);
						
						if(actors[drawOrder[sortIdx]].type == healerType)
						{
							if(actors[drawOrder[sortIdx]].side == barbarianType)
				    			paintImage(g, objectFrames[7][3], x - 2 , 6 + y, Graphics.TOP | Graphics.LEFT);
							else
				    			paintImage(g, objectFrames[ghostSprite][3], x - 2 , 6 + y, Graphics.TOP | Graphics.LEFT);
						}
						
						// Trolls and barbarians use the full 16-frame rows; goblins are drawn by
						// the next test with the same rule.
						if(actors[drawOrder[sortIdx]].type <= barbarianType)
				   		 	paintImage(g, creatureFrames[actors[drawOrder[sortIdx]].type][frameIndex], x, y - actors[drawOrder[sortIdx]].airHeight, Graphics.TOP | Graphics.LEFT);
						
						if(actors[drawOrder[sortIdx]].type == goblinType)
				   		 	paintImage(g, creatureFrames[actors[drawOrder[sortIdx]].type][frameIndex], x, y - actors[drawOrder[sortIdx]].airHeight, Graphics.TOP | Graphics.LEFT);
						
						if(actors[drawOrder[sortIdx]].type == fairyType)
						{
							// Fairies bob 5 to 8 pixels up at random each frame and use two frames
							// from animFrame/2%2.
							y -= 8 - nextRandom()%4;
							frameIndex = actors[drawOrder[sortIdx]].animFrame / 2 % 2;
				   		 	paintImage(g, creatureFrames[actors[drawOrder[sortIdx]].type][frameIndex], x, y - actors[drawOrder[sortIdx]].airHeight, Graphics.TOP | Graphics.LEFT);
						}
						
						if(actors[drawOrder[sortIdx]].type == knightType)
						{
							frameIndex = actors[drawOrder[sortIdx]].animFrame / 2 % 2;
				   		 	paintImage(g, creatureFrames[actors[drawOrder[sortIdx]].type][frameIndex], x, y - actors[drawOrder[sortIdx]].airHeight, Graphics.TOP | Graphics.LEFT);
						}
						
						if(actors[drawOrder[sortIdx]].type == mageType)
						{
							frameIndex = actors[drawOrder[sortIdx]].animFrame / 2 % 2;
							
							// Mages jitter by -1 to 2 pixels on each axis every frame.
							int jitterY = y - (2 - nextRandom()%4);
							int jitterX = x + (2 - nextRandom()%4);
				   		 	paintImage(g, creatureFrames[actors[drawOrder[sortIdx]].type][frameIndex], jitterX, jitterY - actors[drawOrder[sortIdx]].airHeight, Graphics.TOP | Graphics.LEFT);
						}
						  
						// Only actors actually drawn this frame count, so off-screen enemies and
						// flickered-out invisible ones do not.
						if(actors[drawOrder[sortIdx]].side != trollType)
							visibleEnemies++;
					}
				}
		    }
		}
		viewWidth -= tileSize;
		viewHeight -= tileSize;
	}
		
	/**
	 * Advances every live projectile by one tick. Trails are spawned for the two bolt kinds,
	 * lifetime counts down for types below 40, and the projectile is moved. Pickups test for actor
	 * contact. Bolts (types 10–22) that hit something or run out burst into particles and are
	 * freed.
	 */
	void drawProjectiles(Object targetObject)
	{
		Bounds box = new Bounds();
		int loopHit = 0;
		byte hitResult;
		
		for(byte projectileIdx = 0; projectileIdx < projectileCap; projectileIdx++)  
		  {
			// Non-zero health means live. A negative value would also count as live and keep being
			// decremented.
			if(projectiles[projectileIdx].health != 0)
		    {  
				// Fire bolts leave effect 7 behind, and frost bolts (the next test) leave
				// ghostSprite.
				if(projectiles[projectileIdx].type == projectileTypeBase)
				{ 
				   spawnEffect(7, projectiles[projectileIdx].posX + nextRandom()%2, projectiles[projectileIdx].posY + nextRandom()%2, 0, 0, 0, 4, 0, 0, 4, 1);
				}
				if(projectiles[projectileIdx].type == projectileTypeBase + 1)
				{ 
				   spawnEffect(ghostSprite, projectiles[projectileIdx].posX + nextRandom()%2, projectiles[projectileIdx].posY + nextRandom()%2, 0, 0, 0, 4, 0, 0, 4, 1);
				}
				// Items (40 and above) never decay, because their health is a stack count.
				if(projectiles[projectileIdx].type < 40)
					projectiles[projectileIdx].health--;
				
				int startX = projectiles[projectileIdx].posX;
				int startY = projectiles[projectileIdx].posY;
				
				// Projectiles use the same motion routine as actors, with both axes free.
				moveActor(projectiles[projectileIdx], (byte)1, (byte)1, projectileIdx);
			
				// With a frame count of 0 the product is 0, so single-image projectiles stay on
				// frame 0.
				if(projectiles[projectileIdx].animFrame >= projectiles[projectileIdx].frameCount * projectiles[projectileIdx].frameDelay)
			       projectiles[projectileIdx].animFrame = 0; 

				box.width = projectiles[projectileIdx].width;
				box.height = projectiles[projectileIdx].height;
				
				// The hit box is taken from the position before this tick's move, offset by half
				// the size.
				box.x = startX + projectiles[projectileIdx].width/2;
				box.y = startY + projectiles[projectileIdx].height/2;

			  	//Pickups
				if(projectiles[projectileIdx].type >= healthPotion)
					checkProjectileHit(box, projectileIdx);
				
				//Projectile type
				if(projectiles[projectileIdx].type >= projectileTypeBase && projectiles[projectileIdx].type <= projectileTypeE  + goblinType)
				{
					// A hit or an expired lifetime triggers the burst. health is set to 1 first so
					// the bolt stays live while its burst spawns, then it is zeroed at the end.
					if(checkProjectileHit(box, projectileIdx) != 0 || projectiles[projectileIdx].health == 0) 
					{ 
					   projectiles[projectileIdx].health = 1;
					   
					   // Fire bolts (10 and 20) burst into three type-0 sparks and nine type-7
					   // flames; a heavy sound plays only when combined speed exceeds 8.
					   if(projectiles[projectileIdx].type == projectileTypeBase + trollType || projectiles[projectileIdx].type == projectileTypeE + trollType) 
					   { 
						   for (loopHit = 0; loopHit < 3; loopHit++)
							   spawnEffect(0, projectiles[projectileIdx].posX + nextRandom()%4 - 2, projectiles[projectileIdx].posY + 4 + nextRandom()%4, nextRandom()%4 - 3, -6 - nextRandom()%6, 2, 6 + nextRandom()%4, 1, 16, 9, 1);
					     for (loopHit = 0; loopHit < 6; loopHit++) 
						   spawnEffect(7, projectiles[projectileIdx].posX + nextRandom()%4 - 2, projectiles[projectileIdx].posY + 4 + nextRandom()%4, nextRandom()%4 - 3, -6 - nextRandom()%6, 2, 10 + nextRandom()%4, 1, 16, 4, 3);
					
					     for (loopHit = 0; loopHit < 3; loopHit++)
						   spawnEffect(7, projectiles[projectileIdx].posX, projectiles[projectileIdx].posY, nextRandom()%8 - 4, -4 - nextRandom()%4, 2, 6 + nextRandom()%6, 1, 16, 0, 30);
					      // spawnProjectile starts velocity at zero and nothing here changes it
					      // for bolts, so this sum depends on what moveActor has accelerated.
					      if(Math.abs(projectiles[projectileIdx].velX) + Math.abs(projectiles[projectileIdx].velY) > 8)
					    	  midlet.sfx.play(7);
					   }
					   
					   // Frost bolts (11 and 21) burst with the same shape as fire bolts, using
					   // ghostSprite particles.
					   if(projectiles[projectileIdx].type == projectileTypeBase + barbarianType || projectiles[projectileIdx].type == projectileTypeE + barbarianType) 
					   { 
						   for (loopHit = 0; loopHit < 3; loopHit++)
							   spawnEffect(0, projectiles[projectileIdx].posX + nextRandom()%4 - 2, projectiles[projectileIdx].posY + 4 + nextRandom()%4, nextRandom()%4 - 3, -6 - nextRandom()%6, 2, 6 + nextRandom()%4, 1, 16, 9, 1);
					     for (loopHit = 0; loopHit < 6; loopHit++) 
						   spawnEffect(ghostSprite, projectiles[projectileIdx].posX + nextRandom()%4 - 2, projectiles[projectileIdx].posY + 4 + nextRandom()%4, nextRandom()%4 - 3, -6 - nextRandom()%6, 2, 10 + nextRandom()%4, 1, 16, 4, 3);
					     
					     for (loopHit = 0; loopHit < 3; loopHit++)  
						   spawnEffect(ghostSprite, projectiles[projectileIdx].posX, projectiles[projectileIdx].posY, nextRandom()%8 - 4, -4 - nextRandom()%4, 2, 6 + nextRandom()%6, 1, 16, 0, 30);
					     if(Math.abs(projectiles[projectileIdx].velX) + Math.abs(projectiles[projectileIdx].velY) > 8)
					    	 midlet.sfx.play(7);
					    
					   }
					   
					   // Codes 12 and 22 get a small three-particle burst and one rising spark.
					   if(projectiles[projectileIdx].type == projectileTypeBase + goblinType || projectiles[projectileIdx].type == projectileTypeE + goblinType) 
					   { 
						   for (loopHit = 0; loopHit < 3; loopHit++)  
							   spawnEffect(7, projectiles[projectileIdx].posX, projectiles[projectileIdx].posY, nextRandom()%8 - 4, -4 - nextRandom()%4, 2, 6 + nextRandom()%6, 1, 16, 0, 30);
					 	 spawnEffect(0, projectiles[projectileIdx].posX + nextRandom()%4 - 2, projectiles[projectileIdx].posY + nextRandom()%4 - 2, 0, -1, -1, 6 + nextRandom()%4, 1, 3, 9, 1);
					   }
					   
					   // Freeing the slot here ends the bolt in the same tick as its burst.
					   projectiles[projectileIdx].health = 0;
					} 
					
					// A bolt that survived the first test is tested again, and a result of 2
					// (actor hit or any tile hit) frees it.
					hitResult = projectiles[projectileIdx].health != 0 ? checkProjectileHit(box, projectileIdx) : 0;
					if(hitResult == 2) 
					     projectiles[projectileIdx].health = 0;
				}
		    } 
		  } 
	}
	
	/**
	 * Draws ghost trails as lines through each ghost's remembered points, brightening toward the
	 * newest. Every second frame, while the ghost moves faster than 1 on either axis, it shifts
	 * the points so the newest follows the ghost.
	 */
	void drawTrails(Object graphicsObject)
	{
		Graphics g = (Graphics)graphicsObject;
		
		int baseColor;
		int colorStep;
		
		//trails
		viewHeight += tileSize;
		// Widened by a tile like the other draw passes.
		viewWidth += tileSize;
		// Each segment adds 0x20 to every colour channel.
		colorStep = 0x202020;
		int camX = clampCameraX(actors[cameraTarget].posX);
		int camY = clampCameraY(actors[cameraTarget].posY);
		for(int actorIdx = 0; actorIdx < maxActors; actorIdx++)
		{
			if(actors[actorIdx].type == ghostType && actors[actorIdx].health > 0)
			{
				// Allied ghosts use a bluish base and enemy ghosts a yellowish one.
				if(actors[actorIdx].side == trollType) 
					baseColor = 0x404060;
				else 
					baseColor = 0x606020;
				
				// Segments run from the oldest point toward the newest; point 0 connects to the
				// ghost's current position offset by (+22, +34).
				for(byte trailIdx = (byte)(trailLength - 1); trailIdx >= 0; trailIdx--)
				{
					int px = actorTrail[actorIdx][trailIdx][0];
					int py = actorTrail[actorIdx][trailIdx][1];
		    	  
					  // Each endpoint goes through the same camera transform as the sprites.
					  int x = px - camX + (viewWidth / tileSize / 2) * tileSize - actors[actorIdx].width / 2;
					  int y = py - camY + (viewHeight / tileSize / 2) * tileSize - actors[actorIdx].height;
					  
					  px = x;
					  py = y;
					  
					  if(trailIdx == 0)
					  {
						  x = actors[actorIdx].posX;
						  y = actors[actorIdx].posY;
						  x += 22;
						  y += 34;
					  }
					  else
					  {
						  x = actorTrail[actorIdx][trailIdx - 1][0];
						  y = actorTrail[actorIdx][trailIdx - 1][1];	  
					  }
					  
					   x = x - camX + (viewWidth / tileSize / 2) * tileSize - actors[actorIdx].width / 2;
					   y = y - camY + (viewHeight / tileSize / 2) * tileSize - actors[actorIdx].height;
					   
					  // Allied colours step 0x606080, 0x8080A0, 0xA0A0C0, 0xC0C0E0, and with four
					  // points no channel passes 0xFF.
					  g.setColor(baseColor += colorStep);
		    	  
					  // Segments whose newer end lies more than 20 pixels off screen are skipped.
					  if(x > -20 && x < viewWidth + 20)
						  if(y > -20 && y < viewHeight  + 20)
						  	   g.drawLine(x - 18, y - 40, px - 18, py - 40);
				}
				
				// Shifting from the oldest index down to 0 lets each point take its newer
				// neighbour's value before that neighbour is overwritten; iterating upward would
				// copy one value into every point.
				for(byte trailIdx = (byte)(trailLength - 1); trailIdx >= 0; trailIdx--)
				{
					// Recording only every second frame spaces the points out, and a slow ghost
					// keeps its trail still.
					if((Math.abs(actors[actorIdx].velX) > 1 || Math.abs(actors[actorIdx].velY) > 1) && frameCounter % 2 == 0)
					{
						if(trailIdx == 0)
						{
							int savedX = actors[actorIdx].posX;
							int savedY = actors[actorIdx].posY;
							savedX += 22;
							savedY += 34;
							actorTrail[actorIdx][trailIdx][0] = savedX;
							actorTrail[actorIdx][trailIdx][1] = savedY;
						}
						else
						{
							actorTrail[actorIdx][trailIdx][0] = actorTrail[actorIdx][trailIdx - 1][0];
							actorTrail[actorIdx][trailIdx][1] = actorTrail[actorIdx][trailIdx - 1][1];
						}
					}
				}
			}
		}
		
		viewHeight -= tileSize; 
		viewWidth -= tileSize;
	}
	
	byte checkTileTrigger(Bounds box, byte actorIdx)
	{
		if(actorIdx == playerIndex)
		{
		    int tileXCenter = ((box.x + box.width / 2) / tileSize);
			int tileYCenter = ((box.y + box.height / 2) / tileSize);
			int tileXLeft = box.x / tileSize;
			int tileYTop = box.y / tileSize;
			int tileXRight = (box.x + box.width) / tileSize;
			int tileYBottom = (box.y + box.height) / tileSize;
		}
		
		return 0;
		
	}
	
	/**
	 * Resolves what a projectile's box touches. First it checks live actors: bolts (types 10–20)
	 * damage the first actor on the other side and return 2, and the player touching food, a trap
	 * or another item triggers the pickup effect. Then it checks tiles: no blocking tile gives 0,
	 * some bolt and tile pairs change the tile, and any other tile hit returns 2.
	 */
	byte checkProjectileHit(Bounds box, byte projectileIdx)
	{
	  byte result = 0;
	  int loopIndex = 0;

	  for(loopIndex = 0; loopIndex < maxActors; loopIndex++) 
	  { 
		   	if(actors[loopIndex].health > 0) 
		   	{ 
		   		// Overlap means at least one corner of the box lies strictly inside the actor's
		   		// rectangle; touching edges do not count.
		   		if (box.x < actors[loopIndex].posX + actors[loopIndex].width  && box.y < actors[loopIndex].posY + actors[loopIndex].height && (box.y > actors[loopIndex].posY && box.x > actors[loopIndex].posX) 
		            || ( (box.x + box.width) < actors[loopIndex].posX + actors[loopIndex].width && box.y < actors[loopIndex].posY + actors[loopIndex].height && (box.y > actors[loopIndex].posY && (box.x + box.width) > actors[loopIndex].posX))
		            || (box.x < actors[loopIndex].posX + actors[loopIndex].width && (box.y + box.height) < actors[loopIndex].posY + actors[loopIndex].height && ((box.y + box.height) > actors[loopIndex].posY && box.x > actors[loopIndex].posX))
		            || ( (box.x + box.width) < actors[loopIndex].posX + actors[loopIndex].width && (box.y + box.height) < actors[loopIndex].posY + actors[loopIndex].height && ((box.y + box.height) > actors[loopIndex].posY && (box.x + box.width) > actors[loopIndex].posX)))  
		        {  
		            // The bolt range here ends at projectileTypeE, so codes 21 and 22 never damage
		            // actors through this test.
		            if(projectiles[projectileIdx].type >= projectileTypeBase && projectiles[projectileIdx].type <= projectileTypeE)
		            {
		            	// A bolt does not damage actors on its own side. Enemies that are hit gain
		            	// 0–1 aggression.
		            	if(actors[loopIndex].side == barbarianType && projectiles[projectileIdx].side != barbarianType)
			            {
			               // The bolt's xp holds the shooter's slot, so kills by the player's
			               // shots earn experience.
			               damageActor((byte)loopIndex, projectiles[projectileIdx].strength, 1, projectiles[projectileIdx].xp);
			               actors[loopIndex].aggression += (byte)(nextRandom()%2);
			               result = 2;
			               return result;
			            }
		            	else if(actors[loopIndex].side == trollType && projectiles[projectileIdx].side != trollType)
		                {
			               damageActor((byte)loopIndex, projectiles[projectileIdx].strength, 1, projectiles[projectileIdx].xp);
			               result = 2;
			               return result;
		           	   }	
		            }
		             // Food restores full health and mana at once and is used up.
		             if(loopIndex == playerIndex && projectiles[projectileIdx].type == foodItem) 
			         {
			            actors[loopIndex].health = actors[loopIndex].maxHealth;
			            actors[loopIndex].mana = actors[loopIndex].maxMana;
			            projectiles[projectileIdx].health = 0;
			         }
		             else if(loopIndex == playerIndex && projectiles[projectileIdx].type == trapItem) 
		             {
		            	 // A trap hurts for 5–14 one time in five; otherwise it scatters up to six
		            	 // items, each with a 1-in-3 chance, around its position. The trap is
		            	 // consumed either way.
		            	 if(nextRandom()%5 == 2)
		            	 {
		            		 damageActor((byte)loopIndex, 5 + nextRandom()%10, 0, maxActors);
		            	 }
		            	 else
		            	 {
		            		 byte spawned = maxActors;
		            		 if(nextRandom()%3 == 1)
		            		 {
		            			// Scattered items are 40 + 0–16 (healthPotion through mapItem),
		            			// with 1–7 charges each.
		            			spawned = (byte)spawnProjectile(projectiles[projectileIdx].posX - 4, projectiles[projectileIdx].posY - 4, 0, (byte)(healthPotion + nextRandom()%17), (byte)0);
				            	if(spawned < projectileCap)
				            	 	projectiles[spawned].health = 1 + nextRandom()%7;
		            		 }
		            		 if(nextRandom()%3 == 1)
		            		 {
		            			 spawned = (byte)spawnProjectile(projectiles[projectileIdx].posX + 4, projectiles[projectileIdx].posY - 4, 0, (byte)(healthPotion + nextRandom()%17), (byte)0);
				            	 if(spawned < projectileCap)
				            	   projectiles[spawned].health = 1 + nextRandom()%7;
		            		 }
			            	 
		            		 if(nextRandom()%3 == 1)
		            		 {
		            			 spawned = (byte)spawnProjectile(projectiles[projectileIdx].posX + 4, projectiles[projectileIdx].posY, 0, (byte)(healthPotion + nextRandom()%17), (byte)0);
				            	 if(spawned < projectileCap)
				            	  projectiles[spawned].health = 1 + nextRandom()%7;
		            		 }
			            	 
		            		 if(nextRandom()%3 == 1)
		            		 {
		            			 spawned = (byte)spawnProjectile(projectiles[projectileIdx].posX - 4, projectiles[projectileIdx].posY, 0, (byte)(healthPotion + nextRandom()%17), (byte)0);
				            	 if(spawned < projectileCap)
				            	  projectiles[spawned].health = 1 + nextRandom()%7;
		            		 }
			            	 
		            		 if(nextRandom()%3 == 1)
		            		 {
		            			 spawned = (byte)spawnProjectile(projectiles[projectileIdx].posX + 4, projectiles[projectileIdx].posY + 4, 0, (byte)(healthPotion + nextRandom()%17), (byte)0);
				            	 if(spawned < projectileCap)
				            	  projectiles[spawned].health = 1 + nextRandom()%7;
		            		 }
			            	 
		            		 if(nextRandom()%3 == 1)
		            		 {
		            			 spawned = (byte)spawnProjectile(projectiles[projectileIdx].posX - 4, projectiles[projectileIdx].posY + 4, 0, (byte)(healthPotion + nextRandom()%17), (byte)0);
				            	 if(spawned < projectileCap)
				            	  projectiles[spawned].health = 1 + nextRandom()%7;
		            		 }
		            	 }
		            	 
		            	 projectiles[projectileIdx].health = 0;
		             }
		             else if(loopIndex == playerIndex && projectiles[projectileIdx].type >= healthPotion)
		             {
		            	 //Pick up into the first free slot
		            	 for(byte slot = 0; slot < 9; slot++)
		 				{
		 				  // A slot with item code 0 is free. If all nine are taken, no branch runs
		 				  // and the item stays on the ground.
		 				  if(actors[loopIndex].inventory[slot][0] == 0) 
		 				  {
		 					midlet.sfx.play(10);
		 					actors[loopIndex].inventory[slot][0] = projectiles[projectileIdx].type;
		 					// The stack count moves from the pickup's health into the slot and is
		 					// narrowed to byte.
		 					actors[loopIndex].inventory[slot][1] = (byte)projectiles[projectileIdx].health;
		 					projectiles[projectileIdx].health = 0;
		 					break;
		 				  } 
		 				}
		             }
		        }  
		   	}
		 }
		 
		 // Tile testing runs for every projectile, including pickups, whose callers ignore the
		 // result.
		 result = checkTileCollision(box, projectileIdx);
		
		  // No blocking tile means nothing more to resolve.
		  if(result == 0)
			return 0;
		  
		 // Special tiles 
		if((projectiles[projectileIdx].type == projectileTypeBase + trollType || projectiles[projectileIdx].type == projectileTypeE + 0) && result == 50)
		{
			// Tile code 50 struck by type 10 or 20 becomes code 1, at the corner recorded by
			// checkTileCollision.
			tiles[collisionX / tileSize][collisionY / tileSize] = 1;
			result = 2;
			return result;
		}
		if((projectiles[projectileIdx].type == projectileTypeBase + trollType || projectiles[projectileIdx].type == projectileTypeE + 1) && result == 56)
		{
			// Tile code 56 struck by type 10 or 21 becomes code 16.
			tiles[collisionX / tileSize][collisionY / tileSize] = 16;
			result = 2;
			return result;
		}
		
		if((projectiles[projectileIdx].type == projectileTypeBase + barbarianType || projectiles[projectileIdx].type == projectileTypeE + 1) && result == 24)
		{
			// Tile code 24 struck by type 11 or 21 becomes code 19, which is not in the blocking
			// set.
			tiles[collisionX / tileSize][collisionY / tileSize] = 19;
			result = 2;
			return result;
		}
		
		// Any other blocking tile just stops the projectile.
		result = 2;
			
		return result;
	}
	
	/**
	 * Tests the box's four corners against the map, with the right and bottom edges pulled in by
	 * margin. It returns 40 when the box leaves the grid, otherwise the tile code at the last
	 * corner that hit a blocking code (44–79 except 53–55, or 24), and records that corner in the
	 * collisionX and collisionY fields. The actorIdx parameter is not read.
	 */
	byte checkTileCollision(Bounds box,  byte actorIdx) 
	{
		 // The 4-pixel inset lets a box overlap walls slightly on its right and bottom; a 10-pixel
		 // box at x=30 samples columns 30/16 = 1 and 36/16 = 2.
		 int margin = 4;
		 int collisionX = 0;
		 int collisionY = 0;
		 int tileXCenter = ((box.x + tileSize/2) / tileSize);
		 int tileYCenter = ((box.y + tileSize/2) / tileSize);
		  
		 // Boxes reaching beyond the last row or column get a fixed blocking code, so callers
		 // treat the map edge as a wall.
		 if(box.x / tileSize < 0 || box.y / tileSize < 0 || (box.y + (box.height - margin)) / tileSize > mapHeight - 1|| (box.x + (box.width - margin)) / tileSize > mapWidth  - 1) 
		 {
			 return 40;  
		 }
		  
		  // Corners are tested top-left, top-right, bottom-left, bottom-right, and each match
		  // overwrites the previous one, so the bottom-right corner wins when several hit.
		  if(((tiles[(box.x) / tileSize][(box.y) / tileSize] >= 44 && tiles[(box.x) / tileSize][(box.y) / tileSize] < 80 && tiles[(box.x) / tileSize][(box.y) / tileSize] != 53 && tiles[(box.x) / tileSize][(box.y) / tileSize] != 54 && tiles[(box.x) / tileSize][(box.y) / tileSize] != 55)
			 || tiles[(box.x) / tileSize][(box.y) / tileSize] == 24))
		  {
		     collisionX = box.x; 
		     collisionY = box.y; 
		  } 
		  if(((tiles[(box.x + (box.width - margin)) / tileSize][(box.y) / tileSize] >= 44 && tiles[(box.x + (box.width - margin)) / tileSize][(box.y) / tileSize] < 80 
		    && tiles[(box.x + (box.width - margin)) / tileSize][(box.y) / tileSize] != 53 && tiles[(box.x + (box.width - margin)) / tileSize][(box.y) / tileSize] != 54 && tiles[(box.x + (box.width - margin)) / tileSize][(box.y) / tileSize] != 55)
			|| tiles[(box.x + (box.width - margin)) / tileSize][(box.y) / tileSize] == 24)) 
		  {  
			  
		     collisionX = box.x + (box.width - margin); 
		     collisionY = box.y; 
		  } 
		  if(((tiles[(box.x) / tileSize][(box.y + (box.height - margin)) / tileSize] >= 44 && tiles[(box.x) / tileSize][(box.y + (box.height - margin)) / tileSize] < 80 && tiles[(box.x) / tileSize][(box.y + (box.height - margin)) / tileSize] != 53 &&
		  	tiles[(box.x) / tileSize][(box.y + (box.height - margin)) / tileSize] != 54 && tiles[(box.x) / tileSize][(box.y + (box.height - margin)) / tileSize] != 55) || 
		  	tiles[(box.x) / tileSize][(box.y + (box.height - margin)) / tileSize] == 24)) 
		  {  
		     collisionX = box.x; 
		     collisionY = box.y + (box.height - margin); 
		  } 
		  if(((tiles[(box.x + (box.width - margin)) / tileSize][(box.y + (box.height - margin)) / tileSize] >= 44 && tiles[(box.x + (box.width - margin)) / tileSize][(box.y + (box.height - margin)) / tileSize] < 80 &&
			tiles[(box.x + (box.width - margin)) / tileSize][(box.y + (box.height - margin)) / tileSize] != 53 && tiles[(box.x + (box.width - margin)) / tileSize][(box.y + (box.height - margin)) / tileSize] != 54 && tiles[(box.x + (box.width - margin)) / tileSize][(box.y + (box.height - margin)) / tileSize] != 55
			|| tiles[(box.x + (box.width - margin)) / tileSize][(box.y + (box.height - margin)) / tileSize] == 24))) 
		  {  
		     collisionX = box.x + (box.width - margin); 
		     collisionY = box.y + (box.height - margin); 
		  } 
		  
		//hit something
		if(collisionX == 0 && collisionY == 0 && loopIndex != 24) 
		  return 0; //didn't hit anything, return false
		
		// The field copies are what checkProjectileHit reads to know which tile to change.
		this.collisionX = collisionX;
		this.collisionY = collisionY;
		  
		// The return value is the tile code itself, so a caller can tell code 24 from a wall.
		return tiles[collisionX / tileSize][collisionY / tileSize];
	}
	
	/**
	 * Finds the first other live actor overlapping the box, shrunk by margin, and returns its slot
	 * plus one, or 0 if none. If the caller is the player, the other actor may speak. If the two
	 * are on opposite sides and the other has strength, each may hit the other once this frame, at
	 * a rate set by speed, with heavy-attack, blood-lust, life-drain and mana-burn bonuses
	 * applied.
	 */
	byte checkActorCollision(Bounds box,  byte actorIdx) 
	{
		// The 5-pixel margin shrinks the other actor's rectangle, so bodies must overlap a little
		// before they count as touching.
		int margin = 5;
		int loopIndex = 0;
		
		for(loopIndex = 0; loopIndex < maxActors; loopIndex++) 
		{ 
		  // An actor never matches itself; the player-specific clause selects no extra cases.
		  if(actors[loopIndex].health > 0 && ((loopIndex != actorIdx || (actorIdx == playerIndex && loopIndex != actorIdx)) && 
		    (((box.x <= actors[loopIndex].posX  + actors[loopIndex].width - margin) && (box.y <= actors[loopIndex].posY + actors[loopIndex].height  - margin)) && (box.y >= actors[loopIndex].posY - margin && box.x >= actors[loopIndex].posX - margin) ||
		     ((box.x + box.width) <= actors[loopIndex].posX + actors[loopIndex].width - margin && (box.y <= actors[loopIndex].posY + actors[loopIndex].height - margin) && (box.y >= actors[loopIndex].posY - margin && (box.x + box.width) >= actors[loopIndex].posX - margin)) ||
		     ((box.x <= actors[loopIndex].posX + actors[loopIndex].width - margin) && ((box.y + box.height) <= actors[loopIndex].posY + actors[loopIndex].height - margin) && ((box.y + box.height) >= actors[loopIndex].posY - margin && box.x >= actors[loopIndex].posX - margin)) ||
		     ((box.x + box.width) <= actors[loopIndex].posX + actors[loopIndex].width - margin && ((box.y + box.height) <= actors[loopIndex].posY + actors[loopIndex].height - margin) && ((box.y + box.height) >= actors[loopIndex].posY - margin && (box.x + box.width) >= actors[loopIndex].posX - margin))))) 
			  {
			  	// Speech is attempted on every overlap with the player, and showActorSpeech itself
			  	// refuses while a line is still showing.
			  	if(actorIdx == playerIndex)
			  		showActorSpeech(loopIndex);
			  	if(actors[loopIndex].side != actors[actorIdx].side && actors[loopIndex].strength != 0)
			  	{
			  		// The player's freeze-life spell blocks only incoming hits from the other
			  		// actor; the caller can still strike back below.
			  		if(actors[playerIndex].activeSpell != freezeLifeSpell || actors[playerIndex].spellTimer <= 0)
			  		{
			  			// Hit rate depends on the attacker's speed: speed 5 means one hit every 10
			  			// frames. A speed of 15 would make this modulo divide by zero.
			  			if(frameCounter % (15 - actors[loopIndex].speed) == 0)
			  			{
		            		// Base hit is 1 + strength/2 + 0 to strength-1: strength 6 gives 4–9.
		            		// Each heavyAttack item adds 2–6 more, and blood lust then doubles the
		            		// total.
		            		int hitDmg = 1 + actors[loopIndex].strength/2 + nextRandom()%actors[loopIndex].strength;
		            		
		            		for(int slot = 0; slot < 9; slot++)
		            		{
		            			if(actors[loopIndex].inventory[slot][0] == heavyAttack)
		            				hitDmg += 2+ nextRandom()%5;
		            		}
		            		 
		            		if(actors[loopIndex].activeSpell == bloodLustSpell && actors[loopIndex].spellTimer > 0)
		            			hitDmg *= 2;
			  				damageActor((byte)actorIdx, hitDmg, 0, loopIndex);
		           
			  				// Life drain heals the attacker by the rolled hit, before the victim's
			  				// rings or invulnerability reduce it, capped at maxHealth.
			  				if(actors[loopIndex].activeSpell == lifeDrainSpell && actors[loopIndex].spellTimer > 0)
			  				{
			  					actors[loopIndex].health += hitDmg;
			  					if(actors[loopIndex].health > actors[loopIndex].maxHealth)
			  						actors[loopIndex].health = actors[loopIndex].maxHealth;
			  				}
			  				// Mana burn moves the hit amount from the victim's mana to the
			  				// attacker's, with each side clamped to its range.
			  				if(actors[loopIndex].activeSpell == manaBurnSpell && actors[loopIndex].spellTimer > 0)
			  				{
			  					actors[actorIdx].mana -= hitDmg;
			  					if(actors[actorIdx].mana < 0)
			  						actors[actorIdx].mana = 0;
			  					actors[loopIndex].mana += hitDmg;
			  					
			  					 if(actors[loopIndex].mana > actors[loopIndex].maxMana)
						            	actors[loopIndex].mana = actors[loopIndex].maxMana;
			  				}
			  				
			  			}
			  		}
			  		// The caller strikes back only while attacking, which AI actors always are.
			  		// The modulo by strength needs the caller's strength to be nonzero.
			  		if(frameCounter % (15 - actors[actorIdx].speed) == 0 && actors[actorIdx].attacking != 0)
		  			{ 
		  				int hitDmg = 1 + actors[actorIdx].strength/2 + nextRandom()%actors[actorIdx].strength;
		  				for(int slot = 0; slot < 9; slot++)
		  				{
		  					if(actors[actorIdx].inventory[slot][0] == heavyAttack)
		  						hitDmg += nextRandom()%4;
		  				}
		  				
		  				if(actors[actorIdx].activeSpell == bloodLustSpell && actors[actorIdx].spellTimer > 0)
		  					hitDmg *= 2;
		  				damageActor((byte)loopIndex, hitDmg, 0, actorIdx);
		  				
		  				if(actors[actorIdx].activeSpell == lifeDrainSpell && actors[actorIdx].spellTimer > 0)
		  				{
		  					actors[actorIdx].health += hitDmg;
		  					if(actors[actorIdx].health > actors[actorIdx].maxHealth)
		  						actors[actorIdx].health = actors[actorIdx].maxHealth;
		  				}
		  				if(actors[actorIdx].activeSpell == manaBurnSpell && actors[actorIdx].spellTimer > 0)
		  				{
		  					actors[loopIndex].mana -= hitDmg;
		  					if(actors[loopIndex].mana < 0)
		  						actors[loopIndex].mana = 0;
		  					
		  					actors[actorIdx].mana += hitDmg;
		  					if(actors[actorIdx].mana > actors[actorIdx].maxMana)
			  					actors[actorIdx].mana = actors[actorIdx].maxMana;
		  				}
		  	            
		  				// Being hit makes the victim 0–1 more aggressive.
		  				actors[loopIndex].aggression += (byte)(nextRandom()%2);
		  			}
			  	}
			  // Only the first overlapping actor is handled per call.
			  return (byte) (loopIndex + 1);  
			  
		  }
	  }
		return 0;
	}	
	
	/**
	 * Chooses a name and a quip for the touched actor and shows them in the HUD speech box for 50
	 * HUD draws. Nothing new is chosen while a line is still showing. Only troll, barbarian,
	 * goblin and fairy types get a name, so touching other types shows nothing, and a line is
	 * committed only when a name was set.
	 */
	void showActorSpeech(int target)
	{
		String speechTitle = "";
		String speechText = "";
		String extraLine = "";
		String speakerName = "";
		
		// Uses the field timer, not a local; a running line is not interrupted.
		if(this.speechTimer == 0)
		{
			// The name is picked from the slot index modulo 10 (modulo 5 for fairies), so the same
			// slot always gets the same name; remainders without a case keep the generic label.
			switch(actors[target].type)
			{
				case 0:
					speakerName = "Troll:";
					switch(target%10)
					{
						case 0:
							speakerName = "Gnosh:";
						break;
						case 1:
							speakerName = "Brrkelp:";
						break;
						case 2:
							speakerName = "Ranash:";
						break;
						case 3:
							speakerName = "Ogbot:";
						break;
						case 4:
							speakerName = "Grumpstag:";
						break;
						case 5:
							speakerName = "Mishrot:";
						break;
					}
					
					//Random quips
					speechTitle = "Grrr, Gobn Meat!";
					// One of ten random rolls; rolls without a case keep the default line set just
					// above.
					switch(nextRandom()%10)
					{
						case 0:
							speechTitle = "Snort, I smash Gobn's!";
							break;
						case 1:
							speechTitle = "Ug! Eat 'em all to pieces!";
							break;
						case 2:
							speechTitle = "Nuff, Gobm's r Dasgustn!";
							break;
						case 3:
							speechTitle = "Snort, mm Bronkle Shmrf!";
							break;
						case 4:	
							speechTitle = "Ha! Looks like me hav'n";
							speechText = "gob'n flesh for dinnr!";
							break;
						case 5:
							speechTitle = "Come 'ere lil' gobn!";
							break;
					}
					
				
				break;
				case 1:
					speakerName = "Barbarian:";
					switch(target%10)
					{
						case 0:
							speakerName = "Sir Aldric:";
						break;
						case 1:
							speakerName = "Gazolia:";
						break;
						case 2:
							speakerName = "Varneus:";
						break;
						case 3:
							speakerName = "Spriggans:";
						break;
						case 4:
							speakerName = "Brenna:";
						break;
						case 5:
							speakerName = "Torvald III:";
						break;
						case 6:
							speakerName = "Halbrek:";
						break;
						case 7:
							speakerName = "Oswin KR:";
						break;
					}
					
					//Random quips
					speechTitle = "You are not welcome, goblin!";
					switch(nextRandom()%10)
					{
						case 0:
							speechTitle = "How dare you enter here!";
							break;
						case 1:
							speechTitle = "I will learn you a lesson!";
							break;
						case 2:
							speechTitle = "Death to the foul goblin!";
							break;
						case 3:
							speechTitle = "Die by my sword, swine!";
							break;
						case 4:	
							speechTitle = "Never have I seen goblins";
							speechText = "in these parts...die!!";
							break;
						case 5:
							speechTitle = "I despise goblin stench!";
							break;
					}
				
				break;
				
				case 2:
					speakerName = "Goblin:";
					switch(target%10)
					{
						case 0:
							speakerName = "Sheeknil:";
						break;
						case 1:
							speakerName = "Beezle:";
						break;
						case 2:
							speakerName = "Slaaag:";
						break;
						case 3:
							speakerName = "Smiggle:";
						break;
						case 4:
							speakerName = "Leeksi:";
						break;
						case 5:
							speakerName = "Mootsli:";
						break;
					}
					
					//Random quips
					speechTitle = "Hi...we's is so lost!";
					switch(nextRandom()%10)
					{
						case 0:
							speechTitle = "We's will be your friends!";
							break;
						case 1:
							speechTitle = "Lead the ways, shall follows!";
							break;
						case 2:
							speechTitle = "I's can carry things!";
							break;
						case 3:
							speechTitle = "Tell us what to do's!";
							break;
						case 4:	
							speechTitle = "You's need to gain";
							speechText = "much experience!";
							break;
						case 5:
							speechTitle = "Glads to sees you....";
							break;
					}
				
				break;
				
				
				case 3:
					speakerName = "Fairy:";
					switch(target%5)
					{
						case 0:
							speakerName = "Wizzle:";
						break;
						case 1:
							speakerName = "Zeet:";
						break;
						case 2:
							speakerName = "TinkBal:";
						break;
						case 3:
							speakerName = "Dizzle:";
						break;
						case 4:
							speakerName = "Fiis:";
						break;
						case 5:
							speakerName = "Aiee:";
						break;
					}
					
					//Random quips
					speechTitle = "wizzz xxiiskie milli pip!";
					switch(nextRandom()%10)
					{
						case 0:
							speechTitle = "zzz bid trolls bid! zzzz!";
							break;
						case 1:
							speechTitle = "pip zip tip kliip!";
							break;
						case 2:
							speechTitle = "eie! ieeee! iiie!";
							break;
					}
				
				break;
			}
		}
		
		//Story links
		switch(level)
		{
			// A scripted line for actor slot 32 on level 0 replaces any quip. It is assigned even
			// when the timer blocked a new speaker, but it is then not committed, because the name
			// stays empty.
			case 0:
				switch(target)
				{
					case 32:
						speechTitle = "I's found the exit hole!";
						speechText = "Only ones can enter!";
						break;
				}
			break;
		}
		
		// Reference comparison: the local still holds the same interned empty literal it started
		// with unless a case assigned a name, so this works as an emptiness test here.
		if(speakerName != "")
		{	
			this.speakerName  = speakerName;
			this.speakerType = actors[target].type;
			this.speechTitle = speechTitle;
			this.speechText = speechText;
			this.speechTimer = 50;
		}
	}

	/**
	 * Claims the first projectile slot with health 0 and resets it to a moving 8x8 body of the
	 * given type and facing, with speed and accel both set to accel. It returns the slot index, or
	 * projectileCap if the pool is full, and callers compare against projectileCap before
	 * indexing.
	 */
	int spawnProjectile(int atX, int atY, int facing, byte type, byte accel)
	{
		int index = 0;
		for(index = 0; index < projectileCap; index++)
		{
			if(projectiles[index].health == 0)
			{
				// Default lifetime 5–9 ticks; bolts, effects, pickups and damage numbers overwrite
				// this with their own lifetime or count.
				projectiles[index].health = 5 + nextRandom()%5;
				projectiles[index].width = 8;
			    projectiles[index].height = 8;
				projectiles[index].posX = atX;
				projectiles[index].posY = atY;
				projectiles[index].animFrame = 0;
				projectiles[index].velX = 0;
				projectiles[index].velY = 0;
				projectiles[index].type = type;
				projectiles[index].facing = (byte)facing;
				projectiles[index].scale= 1;
				projectiles[index].speed = projectiles[index].accel = accel;
				projectiles[index].moving = 1;
				projectiles[index].strength = 1;
				projectiles[index].friction = 0;
				projectiles[index].gravity = 0;
				projectiles[index].frameCount = 0;
				projectiles[index].frameDelay = 1;
				projectiles[index].active = 1;
				projectiles[index].castCooldown = 0;
				projectiles[index].attacking = 0;
				
				// The trail points are seeded at the spawn position so no trail starts from a
				// previous occupant's points.
				for(int trailIdx = (byte)(projectileTrailLength - 1); trailIdx >= 0; trailIdx--)
				  {
					projectileTrail[index][trailIdx][0] = projectiles[index].posX;
					projectileTrail[index][trailIdx][1] = projectiles[index].posY;
				  } 
				
				return index;
			}
		}
		// After a full scan, index equals projectileCap, the "no slot" result.
		return index;
	}

	/**
	 * Draws the bottom panel: background, hotbar cursor, four stat bars, inventory icons with
	 * potion levels, and a label for the stat menu or the selected item. Above it, it draws the
	 * speech box while speechTimer runs and counts that timer down once per call, so speech lasts
	 * a number of HUD draws.
	 */
	void drawHud(Object graphicsObject)
	{
		int indexOffset = 0;
		Graphics g = (Graphics)graphicsObject;

		//Icons for panel
		g.setColor(0x007D4229);
		// A 20-pixel panel is drawn along the bottom of the screen.
		g.fillRect(0,  viewHeight - 20, viewWidth , 20);
		paintImage(g, hudBar, viewWidth / 2, viewHeight - 22, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(0x006D2209);
		g.fillRect(0, viewHeight - 2, viewWidth, 2);
		// Hotbar slots sit 14 pixels apart starting at x 46, and the cursor image comes from tile
		// slot 102.
		paintImage(g, tileImages[102], 46 + hotbarIndex * 14, viewHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
		paintImage(g, objectFrames[2][1], 7, viewHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
		
		
		//Health
		int maxBarWidth = 20;
		
		g.setColor(0x00400000);
		// Each bar has a 3-pixel dark track one pixel to the right of its 2-pixel fill.
		g.fillRect(15, viewHeight - 19, maxBarWidth, 3);
		g.setColor(0x00FF2020);
		// Health and mana bars grow in 2-pixel steps per tenth: 37 of 50 health gives 37*10/50 = 7
		// tenths, so 14 pixels.
		g.fillRect(14, viewHeight - 19, (actors[playerIndex].health*10/actors[playerIndex].maxHealth) * (maxBarWidth/10) , 2);
		
		//Mana
		g.setColor(0x00000040);
		g.fillRect(15, viewHeight - 15, maxBarWidth, 3);
		g.setColor(0x002020FF);
		g.fillRect(14, viewHeight - 15, (actors[playerIndex].mana*10/actors[playerIndex].maxMana) * (maxBarWidth/10), 2);
		
		//Strength
		g.setColor(0X00101010);
		g.fillRect(15, viewHeight - 11, maxBarWidth, 3);
		g.setColor(0X0040BB40);
		// Strength is drawn at 1 pixel per point and speed at 2 pixels per point, so these bars
		// are not scaled to the 20-pixel track.
		g.fillRect(14, viewHeight - 11, actors[playerIndex].strength*1, 2);

		//Speed
		g.setColor(0X00202000);
		g.fillRect(15, viewHeight - 7, maxBarWidth, 3);
		g.setColor(0X00FFFF20);
		g.fillRect(14, viewHeight - 7, actors[playerIndex].speed*2, 2);

		// Uses the shared loopIndex for the nine slots.
		for(loopIndex = 0; loopIndex < 9; loopIndex++) 
			{
				if(actors[playerIndex].inventory[loopIndex][0] != 0) 
				{
					if(actors[playerIndex].inventory[loopIndex][0] == healthPotion)
					{
						g.setColor(0x00FF2020);
						// Potion slots show a column as tall as the charge count beneath the icon,
						// in the potion's colour.
						g.fillRect(42 + loopIndex*14, viewHeight - 6 - actors[playerIndex].inventory[loopIndex][1], 8, actors[playerIndex].inventory[loopIndex][1]);
					}
					if(actors[playerIndex].inventory[loopIndex][0] == healthPotion + 1)
					{
						g.setColor(0x002020FF);
						g.fillRect(42 + loopIndex*14, viewHeight - 6 - actors[playerIndex].inventory[loopIndex][1], 8, actors[playerIndex].inventory[loopIndex][1]);
					}
					if(actors[playerIndex].inventory[loopIndex][0] == healthPotion + 2)
					{
						g.setColor(0x00FF20FF);
						g.fillRect(42 + loopIndex*14, viewHeight - 6 - actors[playerIndex].inventory[loopIndex][1], 8, actors[playerIndex].inventory[loopIndex][1]);
					}
					paintImage(g, objectFrames[actors[playerIndex].inventory[loopIndex][0]][0], 46 + loopIndex * 14, viewHeight - 12, Graphics.HCENTER | Graphics.VCENTER);
				}
				
			}
		
		String inventoryName = "";
		// While the stat menu is open, the label names the chosen stat and the menu image
		// flickers, hidden every third frame and stepping 4 pixels per choice.
		if(attackState != 0)
		{
			if(frameCounter % 3 != 0)
				paintImage(g, levelUpImage, 36, viewHeight - 22 + attackState * 4, Graphics.HCENTER | Graphics.VCENTER);
			
			inventoryName = "5 = Health Level Up";
			if(attackState == 2)
				inventoryName = "5 = Mana Level Up";
			if(attackState == 3)
				inventoryName = "5 = Strength Level Up";
			if(attackState == 4)
				inventoryName = "5 = Speed Level Up"; 
		}
		else
		{
			// Labels are keyed by raw item codes 40–58, and code 57 has no case. Any code without
			// a case, including an empty slot, shows the control hint.
			switch(actors[playerIndex].inventory[hotbarIndex][0])
			{
				case 40:
					inventoryName = "Health Potion (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 41:
					inventoryName = "Mana Potion (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 42:
					inventoryName = "Invunerable Potion (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 43:
					inventoryName = "Invisibility Ring";
					break;
				case 44:
					inventoryName = "Protection Ring";
					break;
				case 45:
					inventoryName = "Summon FireFlies (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 46:
					inventoryName = "Summon Wisps (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 47:
					inventoryName = "Summon Spiders (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 48:
					inventoryName = "Blood Lust (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 49:
					inventoryName = "Life Drain (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 50:
					inventoryName = "Mana Burn (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 51:
					inventoryName = "Wand of Fire (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 52:
					inventoryName = "Wand of Frost (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 53:
					inventoryName = "Freeze Life (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";
					break;
				case 54:
					inventoryName = "Level up spell";         
					break;
				case 55:
					inventoryName = "Some food (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";         
					break;
				case 56:
					inventoryName = "A Map (" + actors[playerIndex].inventory[hotbarIndex][1] + ")";         
					break;
				case 58:
					inventoryName = "Heavy Attack ";         
					break;
						
				default:
					inventoryName = "* = Melee Attack, 5 = Jump";
						break;
						
			}
		}
		
		
		// The label is drawn in black, then in grey shifted one pixel up and right, for a drop
		// shadow.
		g.setColor(0);
		g.drawString("" + inventoryName, 0, viewHeight - 32, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00BBBBBB);
		g.drawString("" + inventoryName, 0 + 1, viewHeight - 32 - 1, Graphics.TOP | Graphics.LEFT);
		
		if(speechTimer > 0)
		{
			int speechColor = 0x00FFFFFF;
			
			// The speaker type picks the text colour, portrait and balloon piece; any other type
			// keeps white text and no portrait.
			if(speakerType == trollType)
			{
				speechColor = 0x0040FF40;
				paintImage(g, trollIcon, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
				// The balloon piece shows on a random subset of frames, giving a talking flicker.
				if(this.frameCounter % 4 < 1 + nextRandom()%3)
					paintImage(g, objectFrames[9][3], 15, 27, Graphics.HCENTER | Graphics.VCENTER);
			}
			
			if(speakerType == barbarianType)
			{
				speechColor = 0x00FF8040;
				paintImage(g, barbarianIcon, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
				if(this.frameCounter % 4 < 1 + nextRandom()%3)
					paintImage(g, objectFrames[9][1], 26, 24, Graphics.HCENTER | Graphics.VCENTER);
			}
			if(speakerType == goblinType)
			{
				speechColor = 0x00FFFF40;
				paintImage(g, goblinIcon, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
				if(this.frameCounter % 4 < 1 + nextRandom()%3)
					paintImage(g, objectFrames[9][2], 23, 26, Graphics.HCENTER | Graphics.VCENTER);
			}
			if(speakerType == fairyType)
			{
				speechColor = 0x00FFBBFF;
				paintImage(g, fairyIcon, 16, 16, Graphics.HCENTER | Graphics.VCENTER);
				if(this.frameCounter % 4 < 1 + nextRandom()%3)
					paintImage(g, objectFrames[9][4], 23, 27, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.setColor(0x00000000);
			// The title is drawn with a black shadow one pixel down and right of the coloured
			// copy.
			g.drawString("\'" + speechTitle + "", 35, 5, Graphics.TOP | Graphics.LEFT);
			g.setColor(speechColor);
			g.drawString("\'" + speechTitle + "", 34, 4, Graphics.TOP | Graphics.LEFT);
		
			// The second line is skipped when it is still the same empty literal it was set to;
			// this is a reference comparison.
			if(speechText != "")
			{
				g.setColor(0x00000000);
				g.drawString("" + speechText + "\'", 35, 17, Graphics.TOP | Graphics.LEFT);
				g.setColor(speechColor);
				g.drawString("" + speechText + "\'", 34, 16, Graphics.TOP | Graphics.LEFT);
			} 

			
			g.setColor(0x00000000);
			g.drawString("" + this.speakerName, 3, 33, Graphics.TOP | Graphics.LEFT);
			g.setColor(speechColor);
			g.drawString("" + this.speakerName, 2, 32, Graphics.TOP | Graphics.LEFT);
			
			// The timer counts HUD draws, so a timer of 50 shows a line for 50 calls of this
			// method.
			speechTimer--;
		}
	}
}
