/*
 * Runs every non-game screen of a mobile game (credits, loading, intro, menus, story pages, score
 * and ending pages) and forwards in-game input and drawing to GameLevel. On its first call, paint
 * starts a repeating Timer with a RefreshTask. After that, each paint either runs GameLevel's
 * update and draw sequence (game mode) or calls drawFrame, which picks one page by screenState.
 * keyPressed is the other half of that state machine: outside game mode it acts only once
 * transitionProgress passes (screenWidth / 2) - 5, and each branch sets the next screenState and
 * lowers transitionProgress. In game mode, key presses become boolean flags on GameLevel, and
 * keyReleased clears part of them again. Scores, player stats and the reached act persist in
 * SaveStore records 1–15, and each record is chosen with selectForRead or selectForWrite before it
 * is read or written.
 */
package ixrelio;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas whose plain fields are shared both ways with GameLevel, which receives this
 * canvas in its constructor. setState writes through the static ww_Main.navigator rather than
 * through this instance, so the two must refer to the same canvas for the pause key to reach this
 * class's menus.
 */
class IxrelioCanvas extends FullCanvas {

	/**
	 * Set once in the constructor from getWidth and getHeight and copied into world.viewWidth and
	 * viewHeight; every layout on the menu pages is computed from these and lineHeight.
	 */
	public int screenWidth;
	public int screenHeight;

	/**
	 * One-based cursor over the current menu. The main menu wraps it within 1..7 and the pause
	 * menu within 1..2, and both menus place the cursor icon at a y offset of menuIndex *
	 * lineHeight, so changing a menu's item count means changing its wrap limits too.
	 */
	public int menuIndex = 1;
	/**
	 * Current page. In the code below: 0 intro, 1 pause, 2 ending, 4 main menu, 5 act start, 8
	 * instructions, 9 scores, 11 act complete, 12 credits, 13 logo. Starting at 12 makes the
	 * credits the first page, and the first key press there starts loading.
	 */
	public int screenState = 12;
	byte actionDone;
	/**
	 * Gates both key handling and page drawing, which wait until it exceeds (screenWidth / 2) - 5,
	 * for example 59 on a 128-pixel-wide screen. This class only lowers it, by 5, 15, 25 or 120
	 * per page change; the byte compound subtraction narrows silently, so a result below -128
	 * wraps around to a positive value.
	 */
	byte transitionProgress;
	byte transitionStart;
	byte fadeLevel;
	/**
	 * Drives the loading sequence in drawFrame: 0 means idle, key handling in state 12 sets 2, and
	 * each paint then increments it and shows "Loading..." until it passes 5.
	 */
	int loadingTicks = 0;

	/**
	 * Static so the values outlive a canvas instance. soundOn is toggled between 0 and 1 and
	 * difficulty cycles 1..3 from the main menu; difficulty also selects the high-score record
	 * (1..3). idleTicks is only read here: drawFrame shows the bottom prompt once it exceeds 20.
	 */
	public static int soundOn = 1;
	public static int hintLevel = 1;
	public static int difficulty = 1;
	public static int idleTicks;

	/**
	 * Set to 1 by the main menu's resume item and read by state 5, which then reloads saved stats;
	 * state 5 always resets it to 0, so it lasts for one act start only.
	 */
	int resumeFlag = 0;

	/**
	 * Scratch string and width shared by every draw method; each text block overwrites both before
	 * drawing, so no value carries from one row to the next.
	 */
	String text;
	/**
	 * Set to world.panelImage when the loading sequence finishes.
	 */
	Image titleImage;

	int textWidth;
	/**
	 * Animation state for the rising "your goblin awakens..." line: awakenTicks grows by 2 per
	 * paint, and awakenDone becomes 1 once the line has risen past 30 pixels; state 5 clears
	 * awakenDone at each act start.
	 */
	int awakenTicks = 0;
	int awakenDone = 0;

	/**
	 * Palette used by every page: each string is drawn first in a shadow colour 1 pixel right and
	 * down, then in dimColor or brightColor on top. accentColor serves as the shadow for the
	 * awakening line and the bottom prompts.
	 */
	int accentColor = 0x000000;
	int shadowColor = 0x444444;
	int dimColor = 0xbbbbbb;
	int brightColor = 0xffffff;

	/**
	 * Row pitch for all text layouts; the constructor replaces the default 12 with the small
	 * system font's height plus one pixel, so every row offset below scales with the device font.
	 */
	private int lineHeight = 12;


	/**
	 * Compared with ww_Main.MODE_GAME by paint and keyPressed to choose between game handling and
	 * menu handling; state 5 switches it to game mode.
	 */
	public int activeMode;
	public Font font;

	public ww_Main midlet;
	public SaveStore saveData;
	private Display display;

	/**
	 * Created lazily by paint and cancelled by stopAnimation, which also nulls it so that the next
	 * paint schedules a fresh timer and task.
	 */
	public Timer animTimer;
	private TimerTask animTask;

	public GameLevel world;
	public SoundPlayer sfx;

	/**
	 * Scratch int reused for menu labels and for the level number captured before the increment
	 * when an act completes.
	 */
	int tempValue;


	int scrollPos = 0;

	Random random = new Random();


	/**
	 * Construction order matters: world and sfx receive this canvas before saveData exists, and
	 * saveData.open must run before any record is selected.
	 */
	public IxrelioCanvas(ww_Main theMidlet) {

		midlet = theMidlet;

		world = new GameLevel(this);

		sfx = new SoundPlayer(this);

		saveData = new SaveStore();

		display = Display.getDisplay(midlet);

		saveData.open();

		saveData.selectForWrite(1);

		saveData.selectForRead(1);

		// Initial value of transitionStart; nothing else in this class reads it.
		transitionStart = -60;

		// Record 15 holds the last reached level (written by savePlayerStats). Anything above 5 is
		// reset to 0 so that the menu's "resume act" stays within acts 1..6; a finished game
		// stores 6 and is therefore offered again from act 1.
		saveData.selectForRead(15);
		world.unusedCounterA = saveData.readFirst();
		if (world.unusedCounterA > 5)
			world.unusedCounterA = 0;

		// bannerImage is the first image drawLogo and drawFrame show. A load failure is swallowed
		// here and the field keeps whatever GameLevel left in it; the loading sequence later
		// replaces it with the title image.
		try {
			world.bannerImage = Image.createImage("/legal.png");
		}
		catch (Exception e) {

		}

		font = Font.getDefaultFont();
		// The default font fetched on the line above is immediately replaced by the small plain
		// system font, and lineHeight is then derived from it.
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 1;

		// Chained assignment keeps the canvas size and the world's view size identical; both are
		// taken once, so a later size change is not picked up here.
		world.viewWidth  = screenWidth  = getWidth();
		world.viewHeight = screenHeight = getHeight();

	}

	/**
	 * Cancels the refresh timer; nulling the field matters because paint checks for null to decide
	 * whether to start a new timer.
	 */
	public void stopAnimation() {
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
	}

	/**
	 * Forces ww_Main.navigator into menu mode on the given page. The game-mode soft key uses it to
	 * open the pause page (state 1), and the next paint then goes through drawFrame instead of the
	 * game draw sequence.
	 */
	void setState(int theState) {

		ww_Main.navigator.activeMode = ww_Main.MODE_MENU;
		ww_Main.navigator.screenState = theState;
	}


	/**
	 * Clears only the held flags that setKeysDown raises (the A and B direction flags and the
	 * named key flags). The second flag each press also raises (the C and D directions, jumpFlag,
	 * dropKey and so on) is left set for GameLevel to consume. For example, pressing KEY_NUM2 sets
	 * moveUpB and moveUpD, and releasing it clears moveUpB only.
	 */
	protected void keyReleased(int keyCode) {

		int buttonCode = getGameAction(keyCode);

		switch(keyCode) { case -4: world.moveRightA = false; break;
											  case -3: world.moveLeftA  = false; break;
											  case -2: world.moveDownA  = false; break;
											  case -1: world.moveUpA    = false; break;
											  case Canvas.KEY_NUM2: world.moveUpB    = false; break;
											  case Canvas.KEY_NUM8: world.moveDownB  = false; break;
											  case Canvas.KEY_NUM4: world.moveLeftB  = false; break;
											  case Canvas.KEY_NUM6: world.moveRightB = false; break; }

		// The game-action switch runs in addition to the raw key-code switch, so a key that a
		// device maps to UP, DOWN, LEFT or RIGHT clears the A direction flags even if its raw code
		// is not one of -1..-4.
		switch(buttonCode) { case    Canvas.UP: world.moveUpA    = false; break;
										        case  Canvas.DOWN: world.moveDownA  = false; break;
											   case  Canvas.LEFT: world.moveLeftA  = false; break;
											   case Canvas.RIGHT: world.moveRightA = false; break; }

		switch(keyCode) { case     Canvas.KEY_POUND: world.fireKey        = false; break;
											  case       Canvas.KEY_NUM3: world.dropHeld       = false; break;
											  case Canvas.KEY_STAR: world.spellKey       = false; break;
											  case    Canvas.KEY_NUM9: world.attackKey      = false; break;
											  case    Canvas.KEY_NUM1: world.specialKeyA    = false; break;
											  case    Canvas.KEY_NUM7: world.specialKeyB    = false; break;
											  case    Canvas.KEY_NUM0: world.chargeKey      = false; break;
											  case    Canvas.KEY_NUM5: world.actionKey      = false; break; }

		// Releasing whatever key the device reports as the FIRE action clears mapJustLoaded, which
		// setKeysDown raised on press.
		switch(buttonCode) { case           Canvas.FIRE: world.mapJustLoaded = false; break; }
	}

	/**
	 * Repeats are routed through keyPressed, so holding a key keeps re-raising game flags in play
	 * and keeps moving the menu cursor on menu pages.
	 */
	protected void keyRepeated(int keyCode) {

		keyPressed(keyCode);

	}

	/**
	 * Each press raises two flags: a held flag that keyReleased clears and a second flag it never
	 * touches. The four switches are independent, so a key whose raw code matches one case and
	 * whose game action is FIRE raises both sets.
	 */
	protected void setKeysDown(int keyCode, int buttonCode) {


		switch(keyCode) { case -6: setState(1); menuIndex = 1; break; // soft key opens the pause menu
											  case     Canvas.KEY_NUM2: world.moveUpB    = true; world.moveUpD    = true; break;
											  case     Canvas.KEY_NUM8: world.moveDownB  = true; world.moveDownD  = true; break;
											  case     Canvas.KEY_NUM4: world.moveLeftB  = true; world.moveLeftD  = true; break;
											  case     Canvas.KEY_NUM6: world.moveRightB = true; world.moveRightD = true; break; }

		// Raw codes -1..-4 set the up, down, left and right A and C flags; keyReleased clears the
		// A flags for the same codes.
		switch(keyCode) { case        -1: world.moveUpA    = true; world.moveUpC    = true; break;
											  case      -2: world.moveDownA  = true; world.moveDownC  = true; break;
											  case      -3: world.moveLeftA  = true; world.moveLeftC  = true; break;
											  case      -4: world.moveRightA = true; world.moveRightC = true; break; }

		switch(keyCode) { case     Canvas.KEY_POUND: world.fireKey        = true; world.jumpFlag     = true; break;
											   case       Canvas.KEY_NUM3: world.dropHeld       = true; world.dropKey      = true; break;
											   case Canvas.KEY_STAR: world.spellKey       = true; world.hasSpellOverride      = true; break;
											   case                Canvas.KEY_NUM9: world.attackKey      = true; world.castTriggered       = true; break;
											   case Canvas.KEY_NUM1: world.specialKeyA    = true; world.itemUseKey   = true; break;
											   case Canvas.KEY_NUM7: world.specialKeyB    = true; world.healthKey    = true; break;
											   case Canvas.KEY_NUM0: world.chargeKey      = true; world.pauseKey     = true; break;
											   case Canvas.KEY_NUM5: world.actionKey      = true; world.actionKeyB    = true; break; }

		// The FIRE game action is tested separately from raw codes because devices map it to
		// different physical keys.
		switch(buttonCode) { case           Canvas.FIRE: world.mapJustLoaded = true; world.lastJumpFlag      = true; break; }
	}

	/**
	 * In game mode every press becomes flags through setKeysDown. Outside game mode a press does
	 * anything only once transitionProgress has passed (screenWidth / 2) - 5, so keys pressed
	 * during a page transition are dropped.
	 */
	protected void keyPressed(int keyCode) {

		// Resolve keys
		int buttonCode = getGameAction(keyCode);

		boolean actionKey = false;

		// Handle key
		if (activeMode == ww_Main.MODE_GAME) { ///////////////////////////////////////////////IS GAME MODE////////////////////
			setKeysDown(keyCode, buttonCode);
		} else if(transitionProgress > (screenWidth / 2) - 5) { ////////////////////IS NOT GAME MODE////////////////////////////

			// Each branch handling a page change sets the next screenState and actionDone and
			// lowers transitionProgress, which blocks further keys until the transition threshold
			// is crossed again.
			switch (screenState) { //////////////////////////////////////CHECK CURRENT MENU STATE:

				//------------------------------STATE INTRO------------------------------
				case 0:
					// From the intro page, any key leads to the main menu.
					screenState = 4;
					actionDone = 1;
					transitionProgress -= 25;
					break;

				//------------------------------STATE PAUSE------------------------------
				case 1:
					// Star, pound and the -6 soft key are treated as FIRE, so the menu can be
					// confirmed without a dedicated fire key.
					if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode == -6) {
						buttonCode = Canvas.FIRE;
					}
					switch (buttonCode) {
						// UP from item 1 wraps to item 2 and DOWN from item 2 wraps to item 1.
						case (Canvas.UP):
							sfx.play(0x0b);
							menuIndex--;
							if (menuIndex < 1)
								menuIndex = 2;
							break;
						case (Canvas.DOWN):
							sfx.play(0x0b);
							menuIndex++;
							if (menuIndex > 2)
								menuIndex = 1;
							break;
						case (Canvas.FIRE):
							sfx.play(0x0a);
							switch (menuIndex) {
								// Item 1 puts screenState back to ww_Main.STATE_GAME; item 2
								// leaves for the main menu and resets the cursor so that the main
								// menu opens on "new game".
								case (1):
									actionDone = 1;
									transitionProgress -= 25;
									screenState = ww_Main.STATE_GAME;
									break;
								case (2):
									screenState = 4;
									actionDone = 1;
									transitionProgress -= 25;
									menuIndex = 1;
									break;
							}
							break;
					}
					break;

				//------------------------------STATE GAME OVER------------------------------
				case 2:
					// Leaving the ending page records the score as this difficulty's best, if it
					// beats the stored one, before returning to the main menu.
					saveBestScore();
					actionDone = 1;
					transitionProgress -= 25;
					screenState = 4;
					break;

				//------------------------------STATE MENU------------------------------
				case 4:
					// The same FIRE aliasing as on the pause page, so "#" selects as the on-screen
					// hint says.
					if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode == -6) {
						buttonCode = Canvas.FIRE;
					}
					switch (buttonCode) {
						// Both directions wrap within the seven items: UP from 1 goes to 7, and
						// DOWN from 7 goes to 1.
						case (Canvas.UP):
							sfx.play(0x0b);
							menuIndex--;
							if (menuIndex < 1) {
								menuIndex = 7;
							}
							break;
						case (Canvas.DOWN):
							sfx.play(0x0b);
							menuIndex++;
							if (menuIndex > 7) {
								menuIndex = 1;
							}
							break;
						case (Canvas.FIRE):
							sfx.play(0x0a);
							switch (menuIndex) {
								case (1): /////////////////////////////////////////RESTART 1st LEVEL
									// A new game starts at level 0 with counters reset and
									// resumeFlag cleared, so state 5 will not reload saved stats.
									screenState = 5;
									resumeFlag = 0;
									world.level = 0;
									world.resetCounters();
									actionDone = 1;
									transitionProgress -= 25;
									break;
								case (2): /////////////////////////////////////////RESUME PLAYER
									// Resume uses unusedCounterA as the level; the constructor
									// limits it to 0..5. A stored 0 means nothing was reached yet,
									// so it is treated like a new game and the counters are reset.
									screenState = 5;
									resumeFlag = 1;
									world.level = world.unusedCounterA;
									if (world.level == 0)
										world.resetCounters();
									actionDone = 1;
									transitionProgress -= 25;
									break;
								case (3): /////////////////////////////////////////SHOW INSTRUCTIONS
									screenState = 8;
									actionDone = 1;
									transitionProgress -= 25;
									break;
								case (4): /////////////////////////////////////////CHANGE DIFFICULTY
									// Difficulty changes in place without a page transition: 1 to
									// 2 to 3 and back to 1. The label updates on the next paint,
									// and the value selects which score record saveBestScore uses.
									difficulty++;
									if (difficulty > 3) {
										difficulty = 1;
									}
									break;
								case (5): /////////////////////////////////////////TOGGLE SOUND
									if (soundOn == 0) {
										soundOn = 1;
									} else {
										soundOn = 0;
									}
									break;
								case (6): /////////////////////////////////////////SHOW HIGH SCORES
									screenState = 9;
									actionDone = 1;
									transitionProgress -= 25;
									break;
								case (7): /////////////////////////////////////////QUIT GAME
									// Ends the application through the midlet; no state is saved
									// on this path.
									midlet.destroyApp(false);
									break;
							}
							break;
					}
					break;

				//------------------------------STATE START------------------------------
				case 5:
					// An act-start page (state 5) turns the next key into the actual level start.
					// saveBestScore runs first, so any score reached so far is kept per
					// difficulty.
					actionDone = 0;

					saveBestScore();

					// Past the last act (level above 5) no level starts: the page switches
					// straight to the ending, and drawEnding then shows the completion text
					// because level is still above 5.
					if (world.level > 5) {
						saveBestScore();
						screenState = 2;
						return;
					}

					screenState = ww_Main.STATE_GAME;
					activeMode = ww_Main.MODE_GAME;

					sfx.play(0x01);

					// Reading record 15 here also leaves it selected, and loadPlayerStats relies
					// on that: its first readFirst calls check the stored level without selecting
					// a record of their own.
					if (resumeFlag == 1) { ////////////RELOAD CONTINUE COUNTER
						saveData.selectForRead(15);
						world.unusedCounterA = saveData.readFirst();
					}

					// startLevel runs once before the saved stats are loaded and once after.
					// loadPlayerStats writes into world.actors[world.playerIndex] and may
					// overwrite world.level, so the second call runs with the reloaded level and
					// stats in place.
					world.startLevel(); /////////////INIT LEVEL ENGINE

					if (resumeFlag == 1) { //////RELOAD ALL PLAYER STATS & PERSISTANT VARS
						loadPlayerStats();
					}

					resumeFlag = 0;

					world.startLevel();

					// Re-arms the rising "your goblin awakens..." line for each act start,
					// including resumes.
					awakenDone = 0;

					break;

				//------------------------------STATE INSTRUCTIONS------------------------------
				case 8:
					// Instructions and scores return to the main menu with a smaller transition
					// step (5) than the other pages.
					actionDone = 1;
					transitionProgress -= 5;
					screenState = 4;
					break;

				//------------------------------STATE SCORES------------------------------
				case 9:
					actionDone = 1;
					transitionProgress -= 5;
					screenState = 4;
					break;

				//------------------------------STATE ACT COMPLETE------------------------------
				case 11:
					// tempValue keeps the finished level before the increment. Example: finishing
					// level 4 gives tempValue 4, so the next page is the act intro (state 5).
					// level becomes 5, record 15 stores 5, and the menu then offers "resume
					// act:6". Finishing level 5 goes to the ending page with level 6, which
					// drawEnding treats as completion.
					actionDone = 1;
					transitionProgress -= 15;

					tempValue = world.level;
					if (tempValue < 5) {
						screenState = 5;
					} else {
						screenState = 2;
					}

					// GameLevel.loadPlayerState runs before savePlayerStats copies the player
					// actor's fields into records 4–14, and before the level number is advanced
					// and saved to record 15.
					world.loadPlayerState();

					world.level++;

					savePlayerStats();

					// Keeps the menu's resume entry in step with the act just unlocked, without
					// waiting for the next start.
					world.unusedCounterA = world.level;

					if (tempValue > 5) { ////////////genuine END GAME////////
						saveBestScore();
						screenState = 2; //////////////////CHANGE TO GAME OVER MODE
					}

					break;

				case 12:
					// From the credits page, any key starts the loading sequence: loadingTicks 2
					// makes drawFrame show "Loading..." for a few paints and then load the assets.
					// The large step of 120 relies on byte narrowing as described for
					// transitionProgress.
					loadingTicks = 2;
					actionDone = 1;
					transitionProgress -= 120;
					sfx.play(0x06);
					break;
				case 13:
					// The logo page (state 13) only leads back to the credits page.
					screenState = 12;
					break;
			} /////////////////////////////////////////////END SWITCH
		} ///////////////////////////////////////////////END TRANSITION
	}

	/**
	 * The first paint schedules RefreshTask every 100 ms after an initial 100 ms delay; later
	 * paints reuse that timer until stopAnimation clears it. frameCounter advances on every paint,
	 * in both modes, and drives the border pulse in drawFrame.
	 */
	protected void paint(Graphics graphics) {
		if (animTimer == null) {

			animTimer = new Timer();

			animTask = new RefreshTask(this);

			animTimer.schedule((TimerTask) animTask, 100L, 100L);
		}

		graphics.setFont(font);

		world.frameCounter++;

		if (activeMode == ww_Main.MODE_GAME) {
			// Game frames are layered by call order, each call painting over the previous ones:
			// world updates and input first, then map layer 0, sprite layer 1, actors, sprite
			// layer 0 and trails, then map layer 1 over them, then off-screen markers and the HUD
			// on top.
			world.updateAll(graphics);
			world.drawProjectiles(graphics);
			world.updatePlayerInput(graphics);
			world.drawMap(graphics, 0);
			world.drawSprites(graphics,1);
			world.drawActorSprites(graphics);
			world.drawSprites(graphics,0);
			world.drawTrails(graphics);
			world.drawMap(graphics, 1);
			world.drawOffscreenMarkers(graphics);
			world.drawHud(graphics);
			// The awakening line is drawn last so that it sits above the HUD, and it stops once
			// drawAwakeningText sets awakenDone.
			if (awakenDone != 1) {
				drawAwakeningText(graphics);
			}
		}
		else
			drawFrame(graphics);

	}

	/**
	 * Takes an Object and casts it to Graphics for each call. Anchor 24 is Graphics.TOP |
	 * Graphics.RIGHT, so putting x at the centre plus half the string width centres the text; for
	 * example, width 100 on a 128-pixel screen gives a right edge of 114 and a left edge of 14.
	 * The line starts 2 pixels above the centre and climbs 2 more per paint.
	 */
	void drawAwakeningText(Object graphics) {
		awakenTicks++;
		awakenTicks++;
		String message = "your goblin awakens...";
		int stringWidth = font.stringWidth(message);
		((Graphics) graphics).setColor(accentColor);
		((Graphics) graphics).drawString(message,screenWidth / 2 + stringWidth / 2 + 1,screenHeight / 2 - awakenTicks + 1,24);
		((Graphics) graphics).setColor(brightColor);
		((Graphics) graphics).drawString(message,screenWidth / 2 + stringWidth / 2,screenHeight / 2 - awakenTicks,24);

		// The count goes 2, 4, and so on, so the check first passes on the 16th paint (32); the
		// reset then leaves the field ready for the next act.
		if (awakenTicks > 30) {
			awakenDone = 1;
			awakenTicks = 0;
		}
	}

	/**
	 * Record number equals difficulty (1..3), the same records drawScores lists. The current score
	 * is written when it beats the stored one or when the stored value is 0, which also covers a
	 * first write; the second value of the pair is always 0.
	 */
	protected void saveBestScore() { /////saveBestScore()////////////////////////////////////////////
		saveData.selectForRead(difficulty);
		int bestScore = saveData.readFirst();
		if (bestScore < world.score || bestScore == 0) {
			saveData.selectForWrite(difficulty);
			saveData.writePair(world.score,0);
		}
	}
	/////////////////////////////////////////////////////////////////////savePlayerStats()/////
	protected void savePlayerStats() {
		///////////////////// STORE THE PLAYER STATS: for continue///////////////////////////////////////////////////
		saveData.selectForWrite(4); saveData.writePair(world.actors[world.playerIndex].health, world.actors[world.playerIndex].maxHealth);
		// With record 4 just above (health, max health), each record from 5 to 14 stores one pair
		// of player actor fields: mana and max mana, strength and its bonus, dexterity and speed,
		// armor and experience, then the six rows of stats[0..5]. loadPlayerStats reads them back
		// in the same order, so the two methods must change together.
		saveData.selectForWrite(5); saveData.writePair(world.actors[world.playerIndex].mana, world.actors[world.playerIndex].maxMana);
		saveData.selectForWrite(6); saveData.writePair(world.actors[world.playerIndex].strength, world.actors[world.playerIndex].strengthBonus);
		saveData.selectForWrite(7); saveData.writePair(world.actors[world.playerIndex].dexterity, world.actors[world.playerIndex].speed);
		saveData.selectForWrite(8); saveData.writePair(world.actors[world.playerIndex].armor, world.actors[world.playerIndex].experience);
		saveData.selectForWrite(9); saveData.writePair(world.actors[world.playerIndex].stats[0][0], world.actors[world.playerIndex].stats[0][1]);
		saveData.selectForWrite(10); saveData.writePair(world.actors[world.playerIndex].stats[1][0], world.actors[world.playerIndex].stats[1][1]);
		saveData.selectForWrite(11); saveData.writePair(world.actors[world.playerIndex].stats[2][0], world.actors[world.playerIndex].stats[2][1]);
		saveData.selectForWrite(12); saveData.writePair(world.actors[world.playerIndex].stats[3][0], world.actors[world.playerIndex].stats[3][1]);
		saveData.selectForWrite(13); saveData.writePair(world.actors[world.playerIndex].stats[4][0], world.actors[world.playerIndex].stats[4][1]);
		saveData.selectForWrite(14); saveData.writePair(world.actors[world.playerIndex].stats[5][0], world.actors[world.playerIndex].stats[5][1]);

		// Record 15 stores the level reached; the constructor and state 5 read it back as
		// unusedCounterA, and loadPlayerStats as world.level.
		saveData.selectForWrite(15); saveData.writePair(world.level,0);
	}
	/////////////////////////////////////////////////////////////////////loadPlayerStats()//////
	protected void loadPlayerStats() {
		System.out.println("hello");
		// No record is selected here, so the test reads whatever was selected last. On the resume
		// path that is record 15 (the stored level), so stats load only for a stored level 1..5; a
		// stored 0 keeps the fresh stats startLevel created.
		if (saveData.readFirst() > 0 && saveData.readFirst() < 6) { ///////////ONLY LOAD STATS IF 0 < MAP < 6
			///////////////////// RELOAD THE PLAYER STATS: for continue///////////////////////////////////////////////////
			saveData.selectForRead(4); world.actors[world.playerIndex].health = saveData.readFirst(); world.actors[world.playerIndex].maxHealth = saveData.readSecond();
			saveData.selectForRead(5); world.actors[world.playerIndex].mana = saveData.readFirst(); world.actors[world.playerIndex].maxMana = saveData.readSecond();
			// These fields are assigned through byte casts, so a stored value outside -128..127
			// wraps; for example, 200 becomes -56. health, mana and experience are assigned
			// without a cast.
			saveData.selectForRead(6); world.actors[world.playerIndex].strength = (byte) saveData.readFirst(); world.actors[world.playerIndex].strengthBonus = (byte) saveData.readSecond();
			saveData.selectForRead(7); world.actors[world.playerIndex].dexterity = (byte) saveData.readFirst(); world.actors[world.playerIndex].speed = (byte) saveData.readSecond();
			saveData.selectForRead(8); world.actors[world.playerIndex].armor = (byte) saveData.readFirst(); world.actors[world.playerIndex].experience = saveData.readSecond();
			saveData.selectForRead(9); world.actors[world.playerIndex].stats[0][0] = (byte) saveData.readFirst(); world.actors[world.playerIndex].stats[0][1] = (byte) saveData.readSecond();
			saveData.selectForRead(10); world.actors[world.playerIndex].stats[1][0] = (byte) saveData.readFirst(); world.actors[world.playerIndex].stats[1][1] = (byte) saveData.readSecond();
			saveData.selectForRead(11); world.actors[world.playerIndex].stats[2][0] = (byte) saveData.readFirst(); world.actors[world.playerIndex].stats[2][1] = (byte) saveData.readSecond();
			saveData.selectForRead(12); world.actors[world.playerIndex].stats[3][0] = (byte) saveData.readFirst(); world.actors[world.playerIndex].stats[3][1] = (byte) saveData.readSecond();
			saveData.selectForRead(13); world.actors[world.playerIndex].stats[4][0] = (byte) saveData.readFirst(); world.actors[world.playerIndex].stats[4][1] = (byte) saveData.readSecond();
			saveData.selectForRead(14); world.actors[world.playerIndex].stats[5][0] = (byte) saveData.readFirst(); world.actors[world.playerIndex].stats[5][1] = (byte) saveData.readSecond();
			// Restoring the level last means the second startLevel call in state 5 builds the
			// saved act rather than the one chosen from the menu.
			saveData.selectForRead(15); world.level = saveData.readFirst();
		}
	}
	/////////////////////////////////////////////////////////////////////drawInstructions()//
	void drawInstructions(Graphics graphics) {
		// Two columns per row: labels anchored TOP | LEFT (0x14) at x 7 and key names anchored TOP
		// | RIGHT (0x18) at screenWidth - 5, so the key names line up on the right edge whatever
		// their width. Rows run from one line above the centre to three lines below it.
		text = "INSTRUCTIONS :";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		// Titles sit four rows above the centre, plus 6 pixels, on every page that uses this
		// header position.
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 4) + 7,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 4) + 6,0x18);
		//------
		text = "Move Player";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 - (lineHeight * 1) + 1,0x14);
		graphics.setColor(dimColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 - (lineHeight * 1),0x14);

		text = "dpad";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 - (lineHeight * 1) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 - (lineHeight * 1),0x18);
		//------
		text = "Drop Item/Jump";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 - (lineHeight * 0) + 1,0x14);
		graphics.setColor(dimColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 - (lineHeight * 0),0x14);

		text = "5";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 - (lineHeight * 0) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 - (lineHeight * 0),0x18);
		//----
		text = "Use Item/Combat";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 + (lineHeight * 1) + 1,0x14);
		graphics.setColor(dimColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 + (lineHeight * 1),0x14);
		text = "*,fire";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 + (lineHeight * 1) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 + (lineHeight * 1),0x18);
		//----
		text = "Item Change";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 + (lineHeight * 2) + 1,0x14);
		graphics.setColor(dimColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 + (lineHeight * 2),0x14);
		text = "0";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 + (lineHeight * 2) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 + (lineHeight * 2),0x18);
		//----
		text = "Change Player";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 + (lineHeight * 3) + 1,0x14);
		graphics.setColor(dimColor);
		graphics.drawString(text,5 + 2,screenHeight / 2 + (lineHeight * 3),0x14);
		text = "#";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 + (lineHeight * 3) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth - 5),screenHeight / 2 + (lineHeight * 3),0x18);

	}
	/**
	 * Seven rows, with item k at the vertical centre plus (k - 3) * lineHeight, all anchored TOP |
	 * LEFT 20 pixels left of the centre. The selected row is drawn one pixel lower and in dimColor
	 * instead of brightColor, which gives it a pressed look.
	 */
	void drawMainMenu(Graphics graphics) {
		text = "MAIN MENU";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 4) + 7,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 4) + 6,0x18);

		text = "new game";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 1) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 - (lineHeight * 2) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 - (lineHeight * 2) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 - (lineHeight * 2) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 - (lineHeight * 2),0x14);
		}

		// The stored counter is zero-based, so a stored 0 reads as "resume act:1".
		text = "resume act:" + (world.unusedCounterA + 1);
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 2) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 - (lineHeight * 1) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 - (lineHeight * 1) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 - (lineHeight * 1) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 - (lineHeight * 1),0x14);
		}

		text = "instructions";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 3) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 - (lineHeight * 0) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 - (lineHeight * 0) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 - (lineHeight * 0) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 - (lineHeight * 0),0x14);
		}

		tempValue = difficulty;
		// Difficulty 1 and 2 have their own labels, and any other value shows as the third one.
		text = tempValue == 1 ? "apprentice" : tempValue == 2 ? "master" : "legend";
		text = "diff: " + text;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 4) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 + (lineHeight * 1) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 1) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + (lineHeight * 1) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 1),0x14);
		}

		tempValue = soundOn;
		text = tempValue == 1 ? "on" : "off" ;
		text = "sound: " + text;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 5) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 + (lineHeight * 2) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 2) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + (lineHeight * 2) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 2),0x14);
		}

		text = "hall of legends";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 6) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 + (lineHeight * 3) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 3) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + (lineHeight * 3) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 3),0x14);
		}

		text = "exit game";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		if (menuIndex == 7) {
			graphics.drawString(text,(screenWidth / 2) - 20 + 1,screenHeight / 2 + (lineHeight * 4) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 4) + 1,0x14);
		} else {
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + (lineHeight * 4) + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + (lineHeight * 4),0x14);
		}

		// The cursor icon is centred (anchor 0x03 is HCENTER | VCENTER) 28 pixels left of the
		// centre. With lineHeight 13, screen height 160 and menuIndex 1, y = 2 + 80 - 39 + 13 + 6
		// = 62, beside the first row, whose text starts at y 55; each index step moves it down one
		// row.
		graphics.drawImage(world.objectFrames[world.protectionRing][0],(screenWidth / 2) - 28, 2 + (screenHeight / 2) - (lineHeight * 3) + (menuIndex * lineHeight) + 6,0x03);
	}
	/**
	 * Shows one story page per world.level from 0 to 5 (acts I–VI), with an icon centred at y 26,
	 * the act number three rows above the centre and the heading in brightColor. Any other level
	 * draws only the frame.
	 */
	void drawActIntro(Graphics graphics) {
		switch(world.level) {
			case 0:
				graphics.drawImage(world.titleImage, (screenWidth / 2) , 26,0x03);
				text = "  ACT I  ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);
				text = "GOBLIN THROUGH TIME";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
				graphics.setColor(brightColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);
				text = "While gathering hob-herbs";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);
				text = "a fallen wizard thrusts";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 0),0x18);
				text = "a map upon you with";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);
				text = "his dying breath.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
				text = "'End the elemental chaos!'";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);
				break;
			case 1:
				graphics.drawImage(world.goblinIcon, (screenWidth / 2) , 26,0x03);
				text = " ACT II ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);
				text = "DARK QUICKENING";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
				graphics.setColor(brightColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);
				text = "Memories of a dying Wizard";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);
				text = "steel your legs against";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 0),0x18);
				text = "the long journey ahead.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);
				text = "Traverse Troll territories";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
				text = "with haste or gamble against";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);
				text = "the surrounding Trolls mace!";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 4) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 4),0x18);
				break;
			case 2:
				graphics.drawImage(world.trollIcon, (screenWidth / 2) , 26,0x03);
				text = " ACT III ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);
				text = "WAR WAGED, A GOBLIN MAGE";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
				graphics.setColor(brightColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);
				text = "The Troll Mage from";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);
				text = "another Age, assemble";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 0),0x18);
				text = "at their temple.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);
				text = "A little reason will see";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
				text = "that the way through";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);
				text = "the ruin is a ring in!";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 4) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 4),0x18);
				break;
			case 3:
				graphics.drawImage(world.fairyIcon, (screenWidth / 2) , 26,0x03);
				text = " ACT IV ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);
				text = "IN THE DEEP";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
				graphics.setColor(brightColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);
				text = "A Troll alliance has";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);
				text = "replaced old defiance.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 0),0x18);
				text = "Twinkling horizon ushers";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);
				text = "a sense of exhilaration,";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
				text = "but be wary of fairy";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);
				text = "kind when in a bind!";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 4) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 4),0x18);
				break;
			case 4:
				graphics.drawImage(world.barbarianIcon, (screenWidth / 2) , 26,0x03);
				text = " ACT V ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);
				text = "BARBARIANS BITE BACK";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
				graphics.setColor(brightColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);
				text = "The Barbarian King";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);
				text = "in his castle would make";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 0),0x18);
				text = "of you another vassal.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);
				text = "Enter the City gates and";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
				text = "bludgeon the Empires engine";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);
				text = "on the way to the dungeon";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 4) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 4),0x18);
				text = "and their fiery fuelling";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 5) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 5),0x18);
				text = "wastelands beyond.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 6) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 6),0x18);
				break;
			case 5:
				graphics.drawImage(world.titleImage, (screenWidth / 2) , 26,0x03);
				text = " ACT VI ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);
				text = "QUENCHING QUOTASIA FLAME";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
				graphics.setColor(brightColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);
				text = "Fire burned bright";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);
				text = "through an Age of Night.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 0),0x18);
				text = "Its scarring hand ";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);
				text = "stripping a barren land.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
				text = "Cool the wasteland furnace";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);
				text = "and be born again a legend.";
				textWidth = font.stringWidth(text);
				graphics.setColor(shadowColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 4) + 1,0x18);
				graphics.setColor(dimColor);
				graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 4),0x18);
				break;
		}
	}
	/**
	 * Records 1, 2 and 3 are the best scores for difficulties 1, 2 and 3, the records
	 * saveBestScore writes with record number equal to difficulty.
	 */
	void drawScores(Graphics graphics) {
		text = "QUOTASIA LEGENDS:";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 4) + 7,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 4) + 6,0x18);

		int score;
		saveData.selectForRead(1);
		score = saveData.readFirst();
		text = "apprentice score " + score;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);

		saveData.selectForRead(2);
		score = saveData.readFirst();
		text = "master score " + score;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);

		saveData.selectForRead(3);
		score = saveData.readFirst();
		text = "legends score " + score;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);

	}
	/**
	 * Two rows, at the centre and one line below it, with the same pressed-look highlight as the
	 * main menu.
	 */
	void drawPauseMenu(Graphics graphics) {
		text = "GAME PAUSED";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);

		text = "resume";
		textWidth = font.stringWidth(text);
		if (menuIndex == 1) {
			graphics.setColor(shadowColor);
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + 2, 0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text, (screenWidth / 2) - 20, screenHeight / 2 + 1, 0x14);
		} else {
			graphics.setColor(shadowColor);
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text, (screenWidth / 2) - 20, screenHeight / 2, 0x14);
		}
		text = "quit game";
		textWidth = font.stringWidth(text);
		if (menuIndex == 2) {
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) - 20 + 1, (screenHeight / 2) + (lineHeight) + 2,0x14);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) - 20,screenHeight / 2 + lineHeight + 1,0x14);
		} else {
			graphics.setColor(shadowColor);
			graphics.drawString(text, (screenWidth / 2) - 20 + 1, screenHeight / 2 + lineHeight + 1, 0x14);
			graphics.setColor(brightColor);
			graphics.drawString(text, (screenWidth / 2) - 20, screenHeight / 2 + lineHeight, 0x14);
		}

		// With lineHeight 13 and screen height 160, menuIndex 1 puts the icon at y = 2 + 80 - 6 +
		// 13 - 2 = 87, beside "resume" (text from y 81), and menuIndex 2 moves it one row down.
		graphics.drawImage(world.objectFrames[world.protectionRing][0],(screenWidth / 2) - 28, 2 + (screenHeight / 2) - 6 + (menuIndex * lineHeight) - 2,0x03);
	}
	/**
	 * The ending page serves both outcomes: level above 5 means the last act was finished, and
	 * anything else means the player fell.
	 */
	void drawEnding(Graphics graphics) {

		graphics.drawImage(world.titleImage, (screenWidth / 2) , 26,0x03);

		if (world.level > 5) {

			// Clearing the counter makes the main menu offer act 1 again for the rest of this run;
			// record 15 keeps the 6 written on completion, which the constructor turns into 0 at
			// the next start.
			world.unusedCounterA = 0; //////////////////////////////////////////CLEAR CONTINUE COUNTER

			text = "ADVENTURE COMPLETE!";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);

			text = "The demon fires have";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2,0x18);

			text = "been driven deep and";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);

			text = "Quotasia is calmed!";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);
		}
		else {
			graphics.drawImage(world.titleImage, (screenWidth / 2) , 26,0x03);
			text = "The Goblin has fallen..";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 2) + 1,0x18);
			graphics.setColor(brightColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2),0x18);

			text = "...and so the wizards";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2,0x18);
			tempValue = world.score;

			text = "quest remains incomplete.";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);

			text = "Quotasia is ruled by";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 2),0x18);

			text = "feuding elements";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);

			text = "for another 100 years...";
			textWidth = font.stringWidth(text);
			graphics.setColor(shadowColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 4) + 1,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 4),0x18);
		}

	}
	/**
	 * Summary after an act, drawn from the player actor's fields before state 11's key handling
	 * advances the level.
	 */
	void drawActComplete(Graphics graphics) {
		graphics.setColor(dimColor);
		text = "ACT COMPLETE!" ;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);

		text = "health : " + world.actors[world.playerIndex].health + "/" + world.actors[world.playerIndex].maxHealth;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) - 30 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x14);
		graphics.setColor(0xFF8080);
		graphics.drawString(text,(screenWidth / 2) - 30,screenHeight / 2 - (lineHeight * 1),0x14);

		text = "mana : " + world.actors[world.playerIndex].mana + "/" + world.actors[world.playerIndex].maxMana;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) - 30 + 1,screenHeight / 2 + (lineHeight * 0) + 1,0x14);
		graphics.setColor(0x8080FF);
		graphics.drawString(text,(screenWidth / 2) - 30,screenHeight / 2 + (lineHeight * 0),0x14);

		text = "strength : " + world.actors[world.playerIndex].strength;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) - 30 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x14);
		graphics.setColor(0x40FF40);
		graphics.drawString(text,(screenWidth / 2) - 30,screenHeight / 2 + (lineHeight * 1),0x14);

		text = "speed : " + world.actors[world.playerIndex].speed;
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) - 30 + 1,screenHeight / 2 + (lineHeight * 2) + 1,0x14);
		graphics.setColor(0xFFFF40);
		graphics.drawString(text,(screenWidth / 2) - 30,screenHeight / 2 + (lineHeight * 2),0x14);

		// The displayed level is derived from experience: for example, experience 20 gives 20 / 8
		// = 2, plus 1, so "level : 3".
		text = "level : " + (world.actors[world.playerIndex].experience / 8 + 1);
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) - 30 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x14);
		graphics.setColor(dimColor);
		graphics.drawString(text,(screenWidth / 2) - 30,screenHeight / 2 + (lineHeight * 3),0x14);
	}
	/**
	 * Shows bannerImage centred on screen (state 13). At startup that is the image the constructor
	 * loaded; after the loading sequence it is the title character image.
	 */
	void drawLogo(Graphics graphics) {
		graphics.drawImage(world.bannerImage,screenWidth / 2,screenHeight / 2,0x03);
	}
	/**
	 * The first page shown (state 12), rows from six lines above the centre to three below, all
	 * centred with the TOP | RIGHT anchor and half-width offset.
	 */
	void drawCredits(Graphics graphics) {

		text = "'Stonebridge Games presents'";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 6) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 6),0x18);

		text = "IXRELIO";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 5) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 5),0x18);

		text = "single player v1.14";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 3) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 3),0x18);

		text = "(c) copyright 2003";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 1) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 1),0x18);

		text = "Stonebridge Games";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 - (lineHeight * 0) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 0),0x18);

		text = "all rights reserved.";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 1) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 1),0x18);

		text = "www.stonebridge-games.example";
		textWidth = font.stringWidth(text);
		graphics.setColor(shadowColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,screenHeight / 2 + (lineHeight * 3) + 1,0x18);
		graphics.setColor(brightColor);
		graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 + (lineHeight * 3),0x18);

	}
	/**
	 * Draws every non-game frame: clear, then the decorations for the state, then the page, the
	 * bottom prompt and the loading step. The fill runs 16 pixels past screenHeight.
	 */
	void drawFrame(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
		// The credits and logo pages get no decorations. The act-start and ending pages skip the
		// banner and panel images, and the intro page skips the border.
		if (screenState != 12 && screenState != 13) {
			if (screenState != 5 && screenState != 2)
				graphics.drawImage(world.bannerImage,screenWidth / 2,screenHeight - 54,0x03);
			if (screenState != 5 && screenState != 2)
				graphics.drawImage(world.panelImage,screenWidth / 2, 24,0x03);
			if (screenState != 0) {

				graphics.setColor(0x800000);
				graphics.drawRect(2, 2, screenWidth - 4, screenHeight - 4);

				// pulsing inner border colour
				int step = 1;
				// frameCounter % 16 gives a phase r, and each test that passes overrides the
				// colour, so the last passing test wins. For r of 0 or 1 the outer border's
				// 0x800000 stays; r = 9 passes every test up to "> 8" and gives 0xFF7050, the
				// brightest; from r = 10 the colour steps back down. step stretches the cycle: 2
				// would make it 32 paints.
				if (world.frameCounter % (16 * step) > 1 * step)
					graphics.setColor(0x904020);
				if (world.frameCounter % (16 * step) > 2 * step)
					graphics.setColor(0xA04020);
				if (world.frameCounter % (16 * step) > 3 * step)
					graphics.setColor(0xB05030);
				if (world.frameCounter % (16 * step) > 4 * step)
					graphics.setColor(0xC05030);
				if (world.frameCounter % (16 * step) > 5 * step)
					graphics.setColor(0xD06040);
				if (world.frameCounter % (16 * step) > 6 * step)
					graphics.setColor(0xE06040);
				if (world.frameCounter % (16 * step) > 7 * step)
					graphics.setColor(0xF07050);
				if (world.frameCounter % (16 * step) > 8 * step)
					graphics.setColor(0xFF7050);
				if (world.frameCounter % (16 * step) > 9 * step)
					graphics.setColor(0xF07050);
				if (world.frameCounter % (16 * step) > 10 * step)
					graphics.setColor(0xE06040);
				if (world.frameCounter % (16 * step) > 11 * step)
					graphics.setColor(0xD06040);
				if (world.frameCounter % (16 * step) > 12 * step)
					graphics.setColor(0xC05030);
				if (world.frameCounter % (16 * step) > 13 * step)
					graphics.setColor(0xB05030);
				if (world.frameCounter % (16 * step) > 14 * step)
					graphics.setColor(0xA04020);

				graphics.drawRect(4, 4, screenWidth - 8, screenHeight - 8);
			}
		}

		if (screenState == 0) {
			graphics.setColor(0xEEEEEE);
		}


		// Pages appear only past the same transitionProgress threshold that keyPressed waits for,
		// so a page is never visible while its keys are still blocked.
		if (transitionProgress > (screenWidth / 2) - 5) {

			switch (screenState) { //////////////////////////////////////CHECK CURRENT MENU STATE:

				//------------------------------STATE GAME OVER------------------------------
				case 2:
					drawEnding(graphics);
					break;
				//------------------------------STATE INSTRUCTIONS------------------------------
				case 8:
					drawInstructions(graphics);
					break;
				//------------------------------STATE SCORES------------------------------
				case 9:
					drawScores(graphics);
					break;
				case 1:
					drawPauseMenu(graphics);
					break;
				case 4:
					drawMainMenu(graphics);
					break;
				case 11:
					drawActComplete(graphics);
					break;
				case 5:
					drawActIntro(graphics);
					break;
				case 13:
					drawLogo(graphics);
					break;
				case 12:
					drawCredits(graphics);
					break;
			}
			// The main menu and pause page (states 4 and 1) show the navigation hint, and every
			// other page shows "press any key". Either appears only after idleTicks passes 20.
			if (screenState != 0x04 && screenState != 0x01) {
				if (idleTicks > 20) {
					text = "press any key";
					textWidth = font.stringWidth(text);
					graphics.setColor(accentColor);
					graphics.drawString(text, (screenWidth / 2) + textWidth / 2 + 1, (screenHeight) - (lineHeight * 1) - 3 + 1, 0x18);
					graphics.setColor(dimColor);
					graphics.drawString(text, (screenWidth / 2) + textWidth / 2, (screenHeight) - (lineHeight * 1) - 3, 0x18);
				}
			}
			else {
				if (idleTicks > 20) {
					text = "(use up,down,# select)";
					textWidth = font.stringWidth(text);
					graphics.setColor(accentColor);
					graphics.drawString(text, (screenWidth / 2) + textWidth / 2 + 1, (screenHeight) - (lineHeight * 1) - 3 + 1, 0x18);
					graphics.setColor(dimColor);
					graphics.drawString(text, (screenWidth / 2) + textWidth / 2, (screenHeight) - (lineHeight * 1) - 3, 0x18);
				}
			}
		}
		// Runs only while loadingTicks is above 1. Starting from 2, the check passes in four
		// paints (3, 4, 5, 6) and the assets load in the paint that reaches 6. "Loading..." is
		// drawn before the loading work in that same paint, and resetting to 0 ends the sequence.
		if (loadingTicks > 0x01) {
			loadingTicks++;
			text = "Loading...";
			textWidth = font.stringWidth(text);
			graphics.setColor(accentColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2 + 1,(screenHeight / 2) - (lineHeight * 2) + 1 + 4,0x18);
			graphics.setColor(dimColor);
			graphics.drawString(text,(screenWidth / 2) + textWidth / 2,screenHeight / 2 - (lineHeight * 2) + 4,0x18);
			if (loadingTicks > 0x05) {
				try {
					// Failures are swallowed, and the fields keep their earlier images; on success
					// the credits' banner is replaced by the title character image and the panel
					// by the heading.
					world.bannerImage = Image.createImage("/titlechar.png");
					world.panelImage  = Image.createImage("/titleheading.png");
				}
				catch (Exception e) {

				}
				titleImage  = world.panelImage;
				// Loading ends on the intro page (state 0), from which any key leads to the main
				// menu. The pak file is opened before the HUD and sprite images are loaded.
				screenState = 0;
				sfx.play(0x06);
				world.openPakFile();
				world.loadHudImages();
				world.loadSpriteImages();
				loadingTicks = 0;
			}
		}
	}
}
