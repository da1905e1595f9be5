/*
 * Runs every screen of the game on one full-screen canvas. A 100 ms timer drives paint. While
 * inGame equals ww_Main.gameMode, paint updates and draws the GameWorld in a fixed order;
 * otherwise it draws the screen named by screenState through drawFrame. keyPressed splits the same
 * way: in play it raises GameWorld key flags, and elsewhere it moves menuIndex and screenState. It
 * does that only while panelOffset is above screenWidth / 2 - 5, the same gate drawFrame uses for
 * text. SaveStore records 1 to 3 hold the best score per difficulty, 4 to 14 the player's stats
 * and slots, and 15 the level index.
 */
package ixrelio;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas so drawing covers the whole display. The same object receives every
 * key event and paints every frame, in play and in the menus.
 */
class GameCanvas extends FullCanvas 
{
    // set in the constructor from getWidth() / getHeight()
    public int screenWidth;
    public int screenHeight;
    // menu selection
    public int menuIndex = 1;
    // ---------------------------------------------------------------
    // screen state
    //  1 = pause menu
    //  2 = game complete / ending screen
    //  4 = main menu / title screen
    //  5 = act intro story
    //  8 = controls screen
    //  9 = legends screen
    // 11 = level stats screen
    // 12 = credits screen (a key press starts loading)
    // 13 = legal image
    // 14 = settings screen
    public int screenState = 12;
    // set to 1 on screen transitions
    byte actionFlag;
    // screen text is only drawn and keys only handled while this is above screenWidth / 2 - 5
    byte panelOffset;
    // set to -60 in the constructor
    byte scrollOffset;
    byte spareByte;
    // counts frames after the loading text is shown, loading happens once it passes 5
    int loadingTicks = 0;
    // toggle sound (1 = on)
    public static int soundEnabled = 1;
    public static int imageSet = 1;
    // 1 = apprentice
    // 2 = master
    // 3 = legend
    public static int difficulty = 1;
    // the key prompt is shown once this is above 20
    public static int blinkTimer;
    // used to remember if loading from savegame or new game
    int loadFromSave = 0;
    // ---------------------------------------------------------------
    // current line of text being drawn
    String text;
    Image pendingImage;
    // text width used for centering helper.
    int textWidth;
    // frame counter for the "goblin awakens" text (clears after 30)
    int awakenTimer = 0;
    // level intro "awakening" flag (1 = done showing)
    int awakenDone = 0;
    // text colours, never re-assigned
    int outlineColor = 0;
    /**
     * Drawn before the main colour, one pixel below and usually one pixel right, so every line of
     * menu and story text gets a drop shadow.
     */
    int shadowColor = 0x444444;
    /**
     * Grey body text. In the menus it also marks the selected entry, which is drawn dimmer and one
     * pixel lower than the white entries that are not selected.
     */
    int textColor = 0xbbbbbb;
    /**
     * White, used for titles and for menu entries that are not currently selected.
     */
    int highlightColor = 0xffffff;
    // ---------------------------------------------------------------
    // text stuff
    // line height cached as font.getHeight() + 1
	private int lineHeight = 12;
    /**
     * Compared with ww_Main.gameMode in paint and keyPressed to choose between running the world
     * and running the menus. In this class it is changed by switchScreen and by leaving the story
     * screen.
     */
    public int inGame;
    /**
     * Chosen in the constructor. paint sets it on the Graphics each frame, and every text width
     * here is measured with it.
     */
    public Font font;
    /**
     * Used only to end the application from the main menu's exit entry.
     */
    public ww_Main midlet;
    /**
     * Every read here is load(n) followed by getValue or getSecondValue. Every write is select(n)
     * followed by store(first, second).
     */
    public SaveStore saveStore;
    private Display display;
    /**
     * Created lazily by paint and dropped by stopTimer. A null here means the next paint starts a
     * new timer.
     */
    public Timer timer;
    private TimerTask timerTask;
    /**
     * Shared by input and drawing. Besides the actors, it holds menuImage, objectImages, the
     * score, levelIndex and spawnCount, which the menus and the save code read and write.
     */
    public GameWorld gameState;
    /**
     * Menu code plays sound 11 when the cursor moves and sound 10 when an entry is confirmed.
     */
    public SoundPlayer sound;
    // scratch fields
    int tempValue;
    /**
     * Best apprentice score, read from record 1 at start-up.
     */
    int storedValue;
    int spare = 0;
    Random random = new Random();

    /**
     * Builds the world, sound and store objects, reads the start-up values from the store, loads
     * the legal image, picks the font and records the screen size. The store must be opened before
     * any record is loaded.
     */
    public GameCanvas(ww_Main ww_Main) {
    	midlet = ww_Main;
        gameState = new GameWorld(this);
        sound = new SoundPlayer(this);
        saveStore = new SaveStore();
        display = Display.getDisplay(ww_Main);
        // Record 1 is the apprentice best score, the same record saveProgress writes at difficulty
        // 1 and drawLegends shows.
        saveStore.open();
        saveStore.load(1);
        
        storedValue = saveStore.getValue();
        scrollOffset = -60;
        // Record 15 holds the level index written by saveCharacter. It becomes the act offered by
        // the main menu's resume entry.
        saveStore.load(15);
        gameState.spawnCount =  saveStore.getValue();
        // After the last act, saveCharacter stores 6, so a finished campaign reads back as 6 and
        // is reset here to 0, offering act 1 again. Stored values from 0 to 5 pass through
        // unchanged.
        if (gameState.spawnCount > 5) {
            gameState.spawnCount = 0;
        }
        // If the image cannot be loaded, the exception is ignored and menuImage keeps whatever
        // GameWorld gave it, so start-up continues.
        try {
            gameState.menuImage = Image.createImage("/legal.png");
        } catch (Exception exception) {
        }
        font = Font.getDefaultFont();
        // Font.getFont(0, 0, 8) asks for the system face, plain style, small size. It replaces the
        // default font fetched on the line before.
        font = Font.getFont(0, 0, 8);
        // One pixel of space between lines. Menus, stories and stats all space their rows by this
        // value.
        lineHeight = font.getHeight() + 1;
        
        // The chained assignment also writes the size to GameWorld's static view fields, so both
        // classes use the same visible area.
        screenWidth = GameWorld.viewWidth = getWidth();
        screenHeight = GameWorld.viewHeight = getHeight();
    }

    /**
     * Cancels the repaint timer and clears the reference so that the next paint builds a new one.
     * The null check means a second call does nothing.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Writes through the static ww_Main.canvas rather than this. Setting inGame to
     * ww_Main.menuMode sends paint and keyPressed down their menu branches, as long as menuMode
     * differs from gameMode.
     */
    void switchScreen(int id) {
        ww_Main.canvas.inGame = ww_Main.menuMode;
        ww_Main.canvas.screenState = id;
    }

    /**
     * Clears held flags on release in two passes. The first pass goes by the raw key code
     * (negative device codes and the digit, star and hash keys). The second goes by the MIDP game
     * action, so a key is released whichever way the device reports it. Only the first of the two
     * flags that setKeysDown sets for a key is cleared here.
     */
    protected void keyReleased(int keyCode) {
        int mappedKey = getGameAction(keyCode);
        switch (keyCode) {
        case -1:
            gameState.heldUp = false;
            break;

        case -2:
            gameState.heldRight = false;
            break;

        case -3:
            gameState.heldLeft = false;
            break;

        case -4:
            gameState.heldDown = false;
            break;

        case 49: // '1'
            gameState.heldUpSecond = false;
            break;

        case 51: // '3'
            gameState.heldLeftAlt = false;
            break;

        case 52: // '4'
            gameState.heldUpThird = false;
            break;

        case 54: // '6'
            gameState.heldRightAlt = false;
            break;

        case 55: // '7'
            gameState.guardHeld = false;
            break;

        case 56: // '8'
            gameState.heldDownAlt = false;
            break;

        case 57: // '9'
            gameState.castHeldDown = false;
            break;

        case 53: // '5'
            gameState.fireHeldAlt = false;
            break;

        case 50: // '2'
            gameState.heldDownSpell = false;
            break;

        case 48: // '0'
            gameState.castHeldAlt = false;
            break;

        case 42: // '*'
            gameState.moveActiveAlt = false;
            break;

        case 35: // '#'
            gameState.castHeld = false;
            break;

        default:
            break;
        }
        // Game-action pass: MIDP uses 1 for UP, 2 for LEFT and 8 for FIRE. Releasing fire clears
        // moveActive.
        switch (mappedKey) {
        case 1: // '\001'
            gameState.heldUp = false;
            break;

        case 2: // '\002'
            gameState.heldLeft = false;
            break;

        case 6: // '\006'
            gameState.heldRight = false;
            break;

        case 5: // '\005'
            gameState.heldDown = false;
            break;

        case 8: // '\b'
            gameState.moveActive = false;
            break;

        default:
            break;
        }
    }

    /**
     * Auto-repeat is handled as a fresh press. Holding a direction in a menu keeps stepping
     * menuIndex, and in play it keeps setting both of that key's flags again.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Handles presses during play. key1 is the raw code and key2 its game action. Most raw keys
     * set two flags: a held flag that keyReleased clears later, and a second flag that nothing in
     * this class clears. From key2 only the fire action is read, so a directional game action
     * whose raw code is not listed here sets nothing.
     */
    protected void setKeysDown(int key1, int key2) {
        switch (key1) {
        // -6 leaves play for the pause menu with the cursor on resume. It is the only key in this
        // method that changes the screen.
        case -6:
            switchScreen(1);
            menuIndex = 1;
            break;

        case -1:
            gameState.heldUp = true;
            gameState.upPressed = true;
            break;

        case -2:
            gameState.heldRight = true;
            gameState.heldRightSpell = true;
            break;

        case -3:
            gameState.heldLeft = true;
            gameState.heldLeftSpell = true;
            break;

        case -4:
            gameState.heldDown = true;
            gameState.cycleSlotAlt = true;
            break;

        case 49: // '1'
            gameState.heldUpSecond = true;
            gameState.upSecondPressed = true;
            break;

        case 51: // '3'
            gameState.heldLeftAlt = true;
            gameState.fireHeld = true;
            break;

        case 52: // '4'
            gameState.heldUpThird = true;
            gameState.shieldHeld = true;
            break;

        case 54: // '6'
            gameState.heldRightAlt = true;
            gameState.rangeHeld = true;
            break;

        case 55: // '7'
            gameState.guardHeld = true;
            gameState.actionPressed = true;
            break;

        case 56: // '8'
            gameState.heldDownAlt = true;
            gameState.useItemPressed = true;
            break;

        case 57: // '9'
            gameState.castHeldDown = true;
            gameState.cycleSlot = true;
            break;

        case 53: // '5'
            gameState.fireHeldAlt = true;
            gameState.keyActionA = true;
            break;

        case 50: // '2'
            gameState.heldDownSpell = true;
            gameState.useItemAlt = true;
            break;

        case 48: // '0'
            gameState.castHeldAlt = true;
            gameState.attackHeld = true;
            break;

        case 42: // '*'
            gameState.moveActiveAlt = true;
            gameState.movePressed = true;
            break;

        case 35: // '#'
            gameState.castHeld = true;
            gameState.castPressed = true;
            break;

        default:
            break;
        }
        switch (key2) {
        // Fire sets moveActive, which keyReleased clears on release, and levelLoaded, which
        // keyReleased leaves set.
        case 8: // '\b'
            gameState.moveActive = true;
            gameState.levelLoaded = true;
            break;

        default:
            break;
        }
    }

    /**
     * In play every press goes to setKeysDown. Elsewhere the current screenState decides, but only
     * while panelOffset is above screenWidth / 2 - 5; for a 128-pixel-wide screen panelOffset must
     * be at least 60. Most transitions set actionFlag and subtract from panelOffset, which usually
     * drops it back under the gate, so a second press does nothing until the value is above the
     * threshold again.
     */
    protected void keyPressed(int key) {
        int mappedKey = getGameAction(key);
        int spareArg = 0;
        if (inGame == ww_Main.gameMode) {
            setKeysDown(key, mappedKey);
        } else if (panelOffset > screenWidth / 2 - 5) {

            switch (screenState) {
            // State 0 has no drawer in drawFrame's switch. Any key moves from it to the main menu.
            case 0: // '\0'
                screenState = 4;
                actionFlag = 1;
                panelOffset -= 25;
                return;

            case 1: // '\001'
                // pause menu
                //   1 resume
                //   2 quit game
                if (key == 42 || key == 35) {
                    mappedKey = 8;
                }
                if (key == -6) {
                    mappedKey = 8;
                }
                switch (mappedKey) {
                // UP (game action 1) moves up and wraps from 1 to 2; DOWN (game action 6) wraps
                // from 2 back to 1.
                case 1: // '\001'
                    sound.play(11);
                    menuIndex--;
                    if (menuIndex < 1) {
                        menuIndex = 2;
                    }
                    break;

                case 6: // '\006'
                    sound.play(11);
                    menuIndex++;
                    if (menuIndex > 2) {
                        menuIndex = 1;
                    }
                    break;

                // Confirm: entry 1 returns to ww_Main.gameScreen, and entry 2 goes to the main
                // menu with the cursor reset to the first entry.
                case 8: // '\b'
                    sound.play(10);
                    switch (menuIndex) {
                    case 1: // '\001'
                        actionFlag = 1;
                        panelOffset -= 25;
                        screenState = ww_Main.gameScreen;
                        break;

                    case 2: // '\002'
                        screenState = 4;
                        actionFlag = 1;
                        panelOffset -= 25;
                        menuIndex = 1;
                        break;
                    }
                    break;
                }
                return;

            case 2: // '\002'
                // ending screen; record high score, return to menu
                saveProgress();
                actionFlag = 1;
                panelOffset -= 25;
                screenState = 4;
                return;

            case 4: // '\004'
                // main menu: 1=new game 2=resume 3=settings 4=exit
                if (key == 42 || key == 35) {
                    mappedKey = 8;
                }
                if (key == -6) {
                    mappedKey = 8;
                }
                switch (mappedKey) {
                // Four entries, wrapping at both ends. menuIndex is 1-based, as in every menu
                // here.
                case 1: // '\001'
                    sound.play(11);
                    menuIndex--;
                    if (menuIndex < 1) {
                        menuIndex = 4;
                    }
                    break;

                case 6: // '\006'
                    sound.play(11);
                    menuIndex++;
                    if (menuIndex > 4) {
                        menuIndex = 1;
                    }
                    break;

                case 8: // '\b'
                    sound.play(10);
                    switch (menuIndex) {
                    case 1: // '\001'
                        // New game starts at level 0 with fresh stats. loadFromSave 0 stops the
                        // story screen from reading saved stats.
                        screenState = 5;
                        loadFromSave = 0;
                        gameState.levelIndex = 0;
                        gameState.resetStats();
                        actionFlag = 1;
                        panelOffset -= 25;
                        break;

                    case 2: // '\002'
                        // Resume starts at the saved act held in spawnCount, which the constructor
                        // limits to 0 to 5. loadFromSave is set so the story screen reads record
                        // 15 and the character records. Stats are reset only when resuming act 0,
                        // because loadCharacter skips a stored level of 0.
                        screenState = 5;
                        loadFromSave = 1;
                        gameState.levelIndex = gameState.spawnCount;
                        if (gameState.levelIndex == 0) {
                            gameState.resetStats();
                        }
                        actionFlag = 1;
                        panelOffset -= 25;
                        break;

                    case 3: // '\003'
                        screenState = 14;
                        menuIndex = 1;
                        actionFlag = 1;
                        panelOffset -= 25;
                        break;

                    case 4: // '\004'
                        // destroyApp(false) ends the application directly from the menu.
                        midlet.destroyApp(false);
                        break;
                    }
                }
                return;

            case 5: // '\005'
                // act intro story
                actionFlag = 0;
                // Runs on every exit from the story screen, so the best score for the current
                // difficulty is updated between acts as well.
                saveProgress();
                if (gameState.levelIndex > 5) {
                    saveProgress();
                    screenState = 2;
                } else {
                    // The screen and the mode change together, so the next paint takes the world
                    // branch.
                    screenState = ww_Main.gameScreen;
                    inGame = ww_Main.gameMode;
                    sound.play(1);
                    if (loadFromSave == 1) {
                        // Reads record 15 again so that spawnCount matches the saved level before
                        // startLevel runs.
                        saveStore.load(15);
                        gameState.spawnCount = saveStore.getValue();
                    }
                    // startLevel runs before loadCharacter, so the saved health, mana, stats and
                    // slots are written after it and are the values the act starts with.
                    gameState.startLevel();
                    if (loadFromSave == 1) {
                        loadCharacter();
                    }
                    // Clearing loadFromSave means the next act, reached from the stats screen,
                    // keeps the in-memory stats. awakenDone 0 makes paint show the awakening
                    // banner again.
                    loadFromSave = 0;
                    awakenDone = 0;
                }
                return;

            case 6: // '\006'
            default:
                return;

            // Controls and legends both go back to the settings screen. They subtract only 5 from
            // panelOffset, where the menus subtract 25.
            case 8: // '\b'
                actionFlag = 1;
                panelOffset -= 5;
                screenState = 14;
                return;

            case 9: // '\t'
                actionFlag = 1;
                panelOffset -= 5;
                screenState = 14;
                return;

            case 10: // '\n'
                return;

            // tempValue holds the level just finished. Finishing level 4 leads to the story for
            // level 5. Finishing level 5 leads straight to the ending with levelIndex 6, which
            // drawEnding treats as a completed run.
            case 11: // '\013'
                // level stats screen
                actionFlag = 1;
                panelOffset -= 15;
                tempValue = gameState.levelIndex;
                if (tempValue < 5) {
                    screenState = 5;
                } else {
                    screenState = 2;
                }
                // Stats are saved and levelIndex is advanced before saveCharacter runs, so record
                // 15 receives the next level (for example 3 after finishing level 2), and resume
                // starts there.
                gameState.savePlayerStats();
                gameState.levelIndex++;
                saveCharacter();
                gameState.spawnCount = gameState.levelIndex;
                if (tempValue > 5) {
                    saveProgress();
                    screenState = 2;
                }
                return;

            case 12: // '\f'
                // Starts the loading sequence: drawFrame counts loadingTicks up from 2 and runs
                // the loads once it passes 5. The step of 120 pushes panelOffset well under the
                // gate; for example, 60 becomes -60, so the credits text stops drawing while
                // loading.
                loadingTicks = 2;
                actionFlag = 1;
                panelOffset -= 120;
                sound.play(6);
                return;

            case 13: // '\r'
                // Any key on the legal image moves on to the credits screen.
                screenState = 12;
                return;

            case 14: // '\016'
                // settings menu (difficulty/sound/etc)
                if (key == 42 || key == 35) {
                    mappedKey = 8;
                }
                if (key == -6) {
                    mappedKey = 8;
                }
                switch (mappedKey) {
                case 1: // '\001'
                    sound.play(11);
                    menuIndex--;
                    if (menuIndex < 1) {
                        menuIndex = 5;
                    }
                    break;

                case 6: // '\006'
                    sound.play(11);
                    menuIndex++;
                    if (menuIndex > 5) {
                        menuIndex = 1;
                    }
                    break;

                case 8: // '\b'
                    sound.play(10);
                    switch (menuIndex) {
                    case 1: // '\001'
                        screenState = 8;
                        actionFlag = 1;
                        panelOffset -= 25;
                        break;

                    case 2: // '\002'
                        // Difficulty cycles 1, 2, 3, 1 and the screen stays open. The value
                        // chooses which best-score record saveProgress uses.
                        difficulty++;
                        if (difficulty > 3) {
                            difficulty = 1;
                        }
                        break;

                    case 3: // '\003'
                        // Flips 0 to 1; any value other than 0 becomes 0.
                        if (soundEnabled == 0) {
                            soundEnabled = 1;
                        } else {
                            soundEnabled = 0;
                        }
                        break;

                    case 4: // '\004'
                        screenState = 9;
                        actionFlag = 1;
                        panelOffset -= 25;
                        break;

                    case 5: // '\005'
                        screenState = 4;
                        menuIndex = 1;
                        actionFlag = 1;
                        panelOffset -= 25;
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Each call is one frame. It makes sure the repaint timer exists, advances gameState.tick,
     * then either runs and draws the world or draws the menu frame.
     */
    protected void paint(Graphics g) {
        // Lazy start: RepaintTask is scheduled every 100 ms after a first delay of 100 ms. After
        // stopTimer nulls the timer, the next paint starts a fresh one.
        if (timer == null) {
            timer = new Timer();
            timerTask = new RepaintTask(this);
            timer.schedule(timerTask, 100L, 100L);
        }
        g.setFont(font);
        // tick advances once per paint in both modes and drives the border pulse in drawFrame.
        gameState.tick++;
        if (inGame == ww_Main.gameMode) {
            // All updates run before any drawing, so this frame shows the state after level,
            // bullets and player input have been processed.
            gameState.updateLevel(g);
            gameState.updateBullets(g);
            gameState.updatePlayerInput(g);
            // Painted back to front: drawTiles with 0, drawBullets with 1, actors, drawBullets
            // with 0, drawTiles with 1, then off-screen indicators and the HUD. Each later call
            // draws over the earlier ones.
            gameState.drawTiles(g, 0);
            gameState.drawBullets(g, 1);
            gameState.drawActors(g);
            gameState.drawBullets(g, 0);
            gameState.drawTiles(g, 1);
            gameState.drawOffscreenIndicators(g);
            gameState.drawHud(g);
            // The awakening banner is drawn last so that it sits above the HUD until drawAwakening
            // marks it done.
            if (awakenDone != 1) {
                drawAwakening(g);
            }
        } else {
            drawFrame(g);
        }
    }

    /**
     * Draws a rising banner. awakenTimer grows by 2 each call, and the text moves up by the same
     * amount. The outline comes from drawing once offset by one pixel in outlineColor and again in
     * white. After 16 calls awakenTimer reaches 32, passes 30, and the banner is marked done with
     * the timer reset for the next act.
     */
    void drawAwakening(Object g) {
        awakenTimer++;
        awakenTimer++;
        String message = "goblin awakens...";
        // Anchor 24 is TOP | RIGHT. Placing the right edge at half the screen width plus half the
        // text width centres the text horizontally, a method used by every centred line in this
        // class.
        int width = font.stringWidth(message);
        ((Graphics) g).setColor(outlineColor);
        ((Graphics) g).drawString(message, screenWidth / 2 + width / 2 + 1, screenHeight / 2 - awakenTimer + 1, 24);
        ((Graphics) g).setColor(highlightColor);
        ((Graphics) g).drawString(message, screenWidth / 2 + width / 2, screenHeight / 2 - awakenTimer, 24);
        if (awakenTimer > 30) {
            awakenDone = 1;
            awakenTimer = 0;
        }
    }

    /**
     * Keeps the best score per difficulty in records 1 to 3, indexed by difficulty itself. The
     * score is written when it beats the stored one or when the stored value is 0. For example,
     * stored 120 with score 90 is kept, while a stored 0 is replaced by any score. The second
     * stored value is always 0.
     */
    protected void saveProgress() {
        saveStore.load(difficulty);
        int best = saveStore.getValue();
        if (best < this.gameState.score || best == 0) {
            this.saveStore.select(difficulty);
            this.saveStore.store(this.gameState.score, 0);
        }
    }

    /**
     * Writes the player actor as value pairs: 4 health/maxHealth, 5 mana/maxMana, 6
     * strength/strengthMax, 7 speedBase/speed, 8 armor/experience, 9 to 14 the six slot pairs
     * slots[0] to slots[5], and 15 levelIndex with 0. loadCharacter reads the same layout, so the
     * two methods must change together.
     */
    protected void saveCharacter() {
        saveStore.select(4);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].health, this.gameState.actors[this.gameState.playerIndex].maxHealth);
        saveStore.select(5);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].mana, this.gameState.actors[this.gameState.playerIndex].maxMana);
        saveStore.select(6);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].strength, this.gameState.actors[this.gameState.playerIndex].strengthMax);
        saveStore.select(7);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].speedBase, this.gameState.actors[this.gameState.playerIndex].speed);
        saveStore.select(8);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].armor, this.gameState.actors[this.gameState.playerIndex].experience);
        saveStore.select(9);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].slots[0][0], this.gameState.actors[this.gameState.playerIndex].slots[0][1]);
        saveStore.select(10);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].slots[1][0], this.gameState.actors[this.gameState.playerIndex].slots[1][1]);
        saveStore.select(11);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].slots[2][0], this.gameState.actors[this.gameState.playerIndex].slots[2][1]);
        saveStore.select(12);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].slots[3][0], this.gameState.actors[this.gameState.playerIndex].slots[3][1]);
        saveStore.select(13);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].slots[4][0], this.gameState.actors[this.gameState.playerIndex].slots[4][1]);
        saveStore.select(14);
        saveStore.store(this.gameState.actors[this.gameState.playerIndex].slots[5][0], this.gameState.actors[this.gameState.playerIndex].slots[5][1]);
        // Record 15 is written last. The constructor and the resume path read it to choose the
        // act.
        saveStore.select(15);
        saveStore.store(this.gameState.levelIndex, 0);
    }

    /**
     * Restores the player actor from the records that saveCharacter writes, but only when record
     * 15 holds a level from 1 to 5. A 0 (new campaign) or 6 and above (finished campaign) returns
     * before any actor field is touched.
     */
    protected void loadCharacter() {
		System.out.println("hello");
    	saveStore.load(15);
        if (saveStore.getValue() <= 0 || saveStore.getValue() >= 6) {
            return;
        }
        saveStore.load(4);
        this.gameState.actors[this.gameState.playerIndex].health = saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].maxHealth = saveStore.getSecondValue();
        saveStore.load(5);
        this.gameState.actors[this.gameState.playerIndex].mana = saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].maxMana = saveStore.getSecondValue();
        saveStore.load(6);
        // Strength, speed, armor and slot values are narrowed to byte, so a stored value outside
        // -128 to 127 wraps; for example, 200 becomes -56.
        this.gameState.actors[this.gameState.playerIndex].strength = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].strengthMax = (byte)saveStore.getSecondValue();
        saveStore.load(7);
        this.gameState.actors[this.gameState.playerIndex].speedBase = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].speed = (byte)saveStore.getSecondValue();
        saveStore.load(8);
        this.gameState.actors[this.gameState.playerIndex].armor = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].experience = saveStore.getSecondValue();
        saveStore.load(9);
        this.gameState.actors[this.gameState.playerIndex].slots[0][0] = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].slots[0][1] = (byte)saveStore.getSecondValue();
        saveStore.load(10);
        this.gameState.actors[this.gameState.playerIndex].slots[1][0] = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].slots[1][1] = (byte)saveStore.getSecondValue();
        saveStore.load(11);
        this.gameState.actors[this.gameState.playerIndex].slots[2][0] = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].slots[2][1] = (byte)saveStore.getSecondValue();
        saveStore.load(12);
        this.gameState.actors[this.gameState.playerIndex].slots[3][0] = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].slots[3][1] = (byte)saveStore.getSecondValue();
        saveStore.load(13);
        this.gameState.actors[this.gameState.playerIndex].slots[4][0] = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].slots[4][1] = (byte)saveStore.getSecondValue();
        saveStore.load(14);
        this.gameState.actors[this.gameState.playerIndex].slots[5][0] = (byte)saveStore.getValue();
        this.gameState.actors[this.gameState.playerIndex].slots[5][1] = (byte)saveStore.getSecondValue();
        // levelIndex comes from record 15, the value already checked at the top, so it is between
        // 1 and 5 here.
        saveStore.load(15);
        this.gameState.levelIndex = saveStore.getValue();
    }

    /**
     * Draws the key legend as five rows. Action names are left-aligned at x 7 (anchor 20, TOP |
     * LEFT), and key names are right-aligned 5 pixels from the right edge (anchor 24), each over a
     * shadow one pixel below. Rows run from three line heights above the centre to one below,
     * shifted down 4 pixels; with lineHeight 12 on a 160-pixel-high screen, the first row's top is
     * at y 48.
     */
    void drawControls(Graphics g) {
        text = "Move";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 7, screenHeight / 2 - lineHeight * 3 + 1 + 4, 20);
        g.setColor(textColor);
        g.drawString(text, 7, screenHeight / 2 - lineHeight * 3 + 4, 20);
        text = "dpad";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 - lineHeight * 3 + 1 + 4, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 - lineHeight * 3 + 4, 24);
        text = "Drop/Jump";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 7, screenHeight / 2 - lineHeight * 2 + 1 + 4, 20);
        g.setColor(textColor);
        g.drawString(text, 7, screenHeight / 2 - lineHeight * 2 + 4, 20);
        text = "5";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 - lineHeight * 2 + 1 + 4, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 - lineHeight * 2 + 4, 24);
        text = "Use/Combat";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 7, screenHeight / 2 - lineHeight * 1 + 1 + 4, 20);
        g.setColor(textColor);
        g.drawString(text, 7, screenHeight / 2 - lineHeight * 1 + 4, 20);
        text = "*";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 - lineHeight * 1 + 1 + 4, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 - lineHeight * 1 + 4, 24);
        text = "Item Change";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 7, screenHeight / 2 + lineHeight * 0 + 1 + 4, 20);
        g.setColor(textColor);
        g.drawString(text, 7, screenHeight / 2 + lineHeight * 0 + 4, 20);
        text = "0";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 + lineHeight * 0 + 1 + 4, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 + lineHeight * 0 + 4, 24);
        text = "Change Player";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 7, screenHeight / 2 + lineHeight * 1 + 1 + 4, 20);
        g.setColor(textColor);
        g.drawString(text, 7, screenHeight / 2 + lineHeight * 1 + 4, 20);
        text = "#";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 + lineHeight * 1 + 1 + 4, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth - 5, screenHeight / 2 + lineHeight * 1 + 4, 24);
    }

    /**
     * Draws the five settings rows at a left edge 30 pixels left of centre, one line apart,
     * starting three lines above the centre. The row whose number equals menuIndex is drawn in
     * textColor one pixel lower; the others are white. Each row has a shadow one pixel down and
     * right. The difficulty and sound rows show their current values.
     */
    void drawInstructions(Graphics g) {
        text = "instructions";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 1) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 3 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 3 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 3 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 3, 20);
        }
        // Difficulty 1 reads apprentice and 2 reads master; any other value shows legend.
        tempValue = difficulty;
        String difficultyName;
        if (tempValue == 1) {
            difficultyName = "apprentice";
        } else if (tempValue == 2) {
            difficultyName = "master";
        } else {
            difficultyName = "legend";
        }
        text = new StringBuffer().append("diff: ").append(difficultyName).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 2) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 2 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 2 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 2 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 2, 20);
        }
        tempValue = soundEnabled;
        String soundName;
        if (tempValue == 1) {
            soundName = "on";
        } else {
            soundName = "off";
        }
        text = new StringBuffer().append("sound: ").append(soundName).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 3) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 1 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 1 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1, 20);
        }
        text = "hall of legends";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 4) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 + lineHeight * 0 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 + lineHeight * 0 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 + lineHeight * 0 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 + lineHeight * 0, 20);
        }
        text = "main menu";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 5) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 + lineHeight * 1 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 + lineHeight * 1 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 + lineHeight * 1 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 + lineHeight * 1, 20);
        }
        // The cursor icon is centred (anchor 3, HCENTER | VCENTER) to the left of the rows and
        // moves one line per menuIndex. With lineHeight 12 and menuIndex 1, y is 2 + h/2 - 48 + 12
        // + 4 = h/2 - 30, half a line below row 1's top at h/2 - 36.
        g.drawImage(gameState.objectImages[gameState.ITEM_PROT][0], screenWidth / 2 - 38, 2 + screenHeight / 2 - lineHeight * 4 + menuIndex * lineHeight + 4, 3);
    }

    /**
     * Uses the same row layout as drawInstructions, with four rows starting two lines above the
     * centre. The resume row shows spawnCount + 1, so a stored level of 0 reads as act 1.
     */
    void drawMainMenu(Graphics g) {
        text = "new game";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 1) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 2 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 2 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 2 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 2, 20);
        }
        text = new StringBuffer().append("resume act:").append(gameState.spawnCount + 1).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 2) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 1 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - lineHeight * 1 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1, 20);
        }
        text = "options / help";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 3) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - 0 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - 0 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 - 0 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 - 0, 20);
        }
        text = "exit game";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        if (menuIndex == 4) {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 + lineHeight * 1 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 + lineHeight * 1 + 1, 20);
        } else {
            g.drawString(text, screenWidth / 2 - 30 + 1, screenHeight / 2 + lineHeight * 1 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 30, screenHeight / 2 + lineHeight * 1, 20);
        }
        // The marker formula starts one line lower than the settings one, to match rows that begin
        // two lines above the centre. With menuIndex 3 and lineHeight 12, y is h/2 + 6, half a
        // line into row 3 at h/2.
        g.drawImage(gameState.objectImages[gameState.ITEM_PROT][0], screenWidth / 2 - 38, 2 + screenHeight / 2 - lineHeight * 3 + menuIndex * lineHeight + 4, 3);
    }

    /**
     * Picks the act text by levelIndex. Each of 0 to 5 draws a white title three lines above the
     * centre and grey lines below it; any other index draws nothing.
     */
    void drawStory(Graphics g) 
    {
        switch (gameState.levelIndex) 
        {
         case 0: // '\0'
             text = "THROUGH TIME";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
             g.setColor(highlightColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
             text = "Finding hob-herbs";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
             text = "fallen wizard gives";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
             text = "you a map with";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
             text = "his dying breath.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
             text = "'End the chaos!'";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 2, 24);
             return;

         case 1: // '\001'
             text = "DARK QUICKENING";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
             g.setColor(highlightColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
             text = "Memory of Wizard";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
             text = "steel your legs";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
             text = "for the journey.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
             text = "Pass Troll territory";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
             text = "with haste.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 2, 24);
             return;

         // Indexes 2, 4 and 5 use five rows, so their last line sits one line higher than in the
         // six-row acts.
         case 2: // '\002'
             text = "WAR WAGED";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
             g.setColor(highlightColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
             text = "The Troll Mage";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
             text = "from another Age";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
             text = "assemble at ";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
             text = "their temple.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
             return;

         case 3: // '\003'
             text = "IN THE DEEP";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
             g.setColor(highlightColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
             text = "A Troll alliance has";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
             text = "replaced defiance.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
             text = "Twinkling horizon's";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
             text = "bring exhilaration.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
             text = "Be wary of fairy!";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 2, 24);
             return;

         case 4: // '\004'
             text = "BARBARIANS BITE";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
             g.setColor(highlightColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
             text = "A Barbarian King";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
             text = "in his castle would";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
             text = "make of you ";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
             text = "another vassal.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
             return;

         case 5: // '\005'
             text = "FREEING QUOTASIA";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
             g.setColor(highlightColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
             text = "Fire burned bright";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
             text = "in an Age of Night.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
             text = "Its scarring hand ";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
             text = "burned barren land.";
             textWidth = font.stringWidth(text);
             g.setColor(shadowColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
             g.setColor(textColor);
             g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
             return;
        }
    }

    /**
     * Lists the best score per difficulty from records 1, 2 and 3, the records saveProgress
     * writes. The store is read on every frame while this screen is shown.
     */
    void drawLegends(Graphics g) {
        text = "THE LEGENDS:";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
        saveStore.load(1);
        int v = saveStore.getValue();
        text = new StringBuffer().append("apprentice ").append(v).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
        saveStore.load(2);
        v = saveStore.getValue();
        text = new StringBuffer().append("master ").append(v).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
        saveStore.load(3);
        v = saveStore.getValue();
        text = new StringBuffer().append("legends ").append(v).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
        g.setColor(textColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
    }

    /**
     * Draws the title two lines above the centre, then resume at the centre and quit one line
     * below, both left-aligned 20 pixels left of centre. As in the other menus, the selected entry
     * is grey and one pixel lower.
     */
    void drawPauseMenu(Graphics g) {
        text = "GAME PAUSED";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
        text = "resume";
        textWidth = font.stringWidth(text);
        if (menuIndex == 1) {
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 - 20 + 1, screenHeight / 2 + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 20, screenHeight / 2 + 1, 20);
        } else {
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 - 20 + 1, screenHeight / 2 + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 20, screenHeight / 2, 20);
        }
        text = "quit game";
        textWidth = font.stringWidth(text);
        if (menuIndex == 2) {
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 - 20 + 1, screenHeight / 2 + lineHeight + 2, 20);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 - 20, screenHeight / 2 + lineHeight + 1, 20);
        } else {
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 - 20 + 1, screenHeight / 2 + lineHeight + 1, 20);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 - 20, screenHeight / 2 + lineHeight, 20);
        }
        // The marker y is h/2 - 4 + menuIndex * lineHeight, so it moves one line per entry;
        // lineHeight 12 with menuIndex 2 gives h/2 + 20.
        g.drawImage(gameState.objectImages[gameState.ITEM_PROT][0], screenWidth / 2 - 28, 2 + screenHeight / 2 - 6 + menuIndex * lineHeight, 3);
    }

    /**
     * Chooses between two endings by levelIndex. Above 5 means every act was finished, as when the
     * stats screen advances past level 5 to 6; any other value shows the defeat text.
     */
    void drawEnding(Graphics g) {
        if (gameState.levelIndex > 5) {
            // Resets spawnCount in memory on every frame of this ending, so the main menu offers
            // act 1 again. The stored record 15 is brought back to 0 by the constructor on the
            // next start.
            gameState.spawnCount = 0;
            text = "COMPLETED!";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
            text = "The demon fire has";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
            text = "been driven out";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
            text = "Quotasia is calmed!";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
        } else {
            text = "Goblin has fallen..";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
            g.setColor(highlightColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
            text = "and so the wizards";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
            tempValue = gameState.score;
            text = "quest is unfinshed";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
            text = "Quotasia is ruled by";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
            text = "feuding elements.";
            textWidth = font.stringWidth(text);
            g.setColor(shadowColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
        }
    }

    /**
     * Shows the player actor's health, mana, strength, speed and level, each in its own colour
     * over a shadow one pixel down and right. Rows start three lines above the centre and are
     * shifted down 4 pixels.
     */
    void drawStats(Graphics g) {
        text = new StringBuffer().append("health : ").append(gameState.actors[gameState.playerIndex].health).append("/").append(gameState.actors[gameState.playerIndex].maxHealth).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 9, screenHeight / 2 - lineHeight * 3 + 1 + 4, 20);
        // Colours are built from RGB parts: 255, 128, 128 gives 0xFF8080 for health, and the rows
        // below use 0x8080FF for mana, 0x40FF40 for strength and 0xFFFF40 for speed.
        g.setColor(255 << 16 | 128 << 8 | 128);
        g.drawString(text, 8, screenHeight / 2 - lineHeight * 3 + 4, 20);
        text = new StringBuffer().append("mana : ").append(gameState.actors[gameState.playerIndex].mana).append("/").append(gameState.actors[gameState.playerIndex].maxMana).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 9, screenHeight / 2 - lineHeight * 2 + 1 + 4, 20);

        g.setColor(128 << 16 | 128 << 8 | 255);

        g.drawString(text, 8, screenHeight / 2 - lineHeight * 2 + 4, 20);
        text = new StringBuffer().append("strength : ").append(gameState.actors[gameState.playerIndex].strength).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 9, screenHeight / 2 - lineHeight * 1 + 1 + 4, 20);
        g.setColor(64 << 16 | 255 << 8 | 64);
        g.drawString(text, 8, screenHeight / 2 - lineHeight * 1 + 4, 20);
        text = new StringBuffer().append("speed : ").append(gameState.actors[gameState.playerIndex].speed).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 9, screenHeight / 2 + lineHeight * 0 + 1 + 4, 20);
        g.setColor(255 << 16 | 255 << 8 | 64);
        g.drawString(text, 8, screenHeight / 2 + lineHeight * 0 + 4, 20);
        // Level is experience / 8 + 1 with integer division: 0 to 7 shows 1, 8 to 15 shows 2, and
        // 17 shows 3.
        text = new StringBuffer().append("level : ").append(gameState.actors[gameState.playerIndex].experience / 8 + 1).toString();
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, 9, screenHeight / 2 + lineHeight * 1 + 1 + 4, 20);
        g.setColor(textColor);
        g.drawString(text, 8, screenHeight / 2 + lineHeight * 1 + 4, 20);
    }

    /**
     * Centres menuImage on the screen with anchor 3. The constructor loads /legal.png into it.
     */
    void drawLogo(Graphics g) {
        g.drawImage(gameState.menuImage, screenWidth / 2, screenHeight / 2, 3);
    }

    /**
     * Draws five centred credit lines, all white over a shadow, from three lines above the centre
     * to one line below.
     */
    void drawCredits(Graphics g) {
        text = "IXRELIO";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
        text = "(c) copyright 2003";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
        text = "Example Studio";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
        text = "Games. www.";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
        text = "studio.example";
        textWidth = font.stringWidth(text);
        g.setColor(shadowColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
    }

    /**
     * Draws one menu-mode frame. It clears the screen, draws a two-rectangle border, and, if the
     * panel gate is open, draws the screen for screenState and a blinking prompt. Last it runs the
     * loading step when that is active, whatever panelOffset is.
     */
    void drawFrame(Graphics g) {
        g.setColor(0);
        // Black fill over the full width and screenHeight + 16 rows, erasing the previous frame
        // before anything else is drawn.
        g.fillRect(0, 0, screenWidth, 16 + screenHeight);
        // The border is skipped on the credits screen, the legal-image screen and state 0.
        if (screenState != 12 && screenState != 13 && screenState != 0) {
            // The outer rectangle, two pixels in, is drawn in 0x800000. The inner one, four pixels
            // in, uses the pulsing colour chosen below.
            g.setColor(128 << 16);
            g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
            int step = 1;
            // Each test that passes overrides the colour, so the last passing one wins. With v =
            // tick % 16, v of 0 or 1 keeps 0x800000 and v 2 gives 0x904020. The colour rises to
            // 0xFF7050 at v 9 and falls back to 0xA04020 at v 15, one 16-frame glow cycle. step
            // scales the length of the cycle; a step of 2 would make it 32 frames.
            if (gameState.tick % (16 * step) > 1 * step) {
                g.setColor(144 << 16 | 64 << 8 | 32);
            }
            if (gameState.tick % (16 * step) > 2 * step) {
                g.setColor(160 << 16 | 64 << 8 | 32);
            }
            if (gameState.tick % (16 * step) > 3 * step) {
                g.setColor(176 << 16 | 80 << 8 | 48);
            }
            if (gameState.tick % (16 * step) > 4 * step) {
                g.setColor(192 << 16 | 80 << 8 | 48);
            }
            if (gameState.tick % (16 * step) > 5 * step) {
                g.setColor(208 << 16 | 96 << 8 | 64);
            }
            if (gameState.tick % (16 * step) > 6 * step) {
                g.setColor(224 << 16 | 96 << 8 | 64);
            }
            if (gameState.tick % (16 * step) > 7 * step) {
                g.setColor(240 << 16 | 112 << 8 | 80);
            }
            if (gameState.tick % (16 * step) > 8 * step) {
                g.setColor(255 << 16 | 112 << 8 | 80);
            }
            if (gameState.tick % (16 * step) > 9 * step) {
                g.setColor(240 << 16 | 112 << 8 | 80);
            }
            if (gameState.tick % (16 * step) > 10 * step) {
                g.setColor(224 << 16 | 96 << 8 | 64);
            }
            if (gameState.tick % (16 * step) > 11 * step) {
                g.setColor(208 << 16 | 96 << 8 | 64);
            }
            if (gameState.tick % (16 * step) > 12 * step) {
                g.setColor(192 << 16 | 80 << 8 | 48);
            }
            if (gameState.tick % (16 * step) > 13 * step) {
                g.setColor(176 << 16 | 80 << 8 | 48);
            }
            if (gameState.tick % (16 * step) > 14 * step) {
                g.setColor(160 << 16 | 64 << 8 | 32);
            }
            g.drawRect(4, 4, screenWidth - 8, screenHeight - 8);
        }
        if (screenState == 0) {
            g.setColor(238 << 16 | 238 << 8 | 238);
        }
        // Same gate as keyPressed, so menu text is drawn only while a key press would be acted on.
        if (panelOffset > screenWidth / 2 - 5) {
            switch (screenState) {
            case 1: // '\001'
                drawPauseMenu(g);
                break;

            case 4: // '\004'
                drawMainMenu(g);
                break;

            case 5: // '\005'
                drawStory(g);
                break;

            case 8: // '\b'
                drawControls(g);
                break;

            case 9: // '\t'
                drawLegends(g);
                break;

            case 11: // '\013'
                drawStats(g);
                break;

            case 12: // '\f'
                drawCredits(g);
                break;

            case 13: // '\r'
                drawLogo(g);
                break;

            case 2: // '\002'
                drawEnding(g);
                break;

            case 14: // '\016'
                drawInstructions(g);
                break;
            }
            // The three menus show the select prompt. Other screens, except the story, show the
            // any-key prompt. Both appear only while blinkTimer is above 20, one line above the
            // bottom edge.
            if (screenState == 4 || screenState == 1 || screenState == 14) {
                if (blinkTimer > 20) {
                    text = "(# to select)";
                    textWidth = font.stringWidth(text);
                    g.setColor(outlineColor);
                    g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight - lineHeight * 1 + 1, 24);
                    g.setColor(textColor);
                    g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight - lineHeight * 1, 24);
                }
            } else {
                if (screenState != 5 && blinkTimer > 20) {
                    text = "press any key";
                    textWidth = font.stringWidth(text);
                    g.setColor(outlineColor);
                    g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, screenHeight - lineHeight * 1 + 1, 24);
                    g.setColor(textColor);
                    g.drawString(text, screenWidth / 2 + textWidth / 2, screenHeight - lineHeight * 1, 24);
                }
            }
        }
        // Loading sequence: a key on the credits screen sets 2, and each frame counts up to 3, 4,
        // 5 while drawing the loading text. On the fourth frame, at 6, the loads run. Because the
        // text is drawn on the earlier frames, it can reach the screen before the slow loads hold
        // up painting.
        if (loadingTicks > 1) {
            loadingTicks++;
            text = "Loading...";
            textWidth = font.stringWidth(text);
            g.setColor(outlineColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2 + 1, 4 + screenHeight / 2 - lineHeight * 2 + 1, 24);
            g.setColor(textColor);
            g.drawString(text, screenWidth / 2 + textWidth / 2, 4 + screenHeight / 2 - lineHeight * 2, 24);
            if (loadingTicks > 5) {
                try {
                    // menuImage is cleared before the loads, and System.gc is requested between
                    // each load and the next.
                    gameState.menuImage = null;
                } catch (Exception e) {
                }
                pendingImage = gameState.menuImage;
                // The main menu becomes the current screen before the loads, so the first frame
                // after them shows it.
                screenState = 4;
                sound.play(6);
                System.gc();
                gameState.loadResourceIndex();
                System.gc();
                gameState.loadHudImages();
                System.gc();
                gameState.loadSprites();
                System.gc();
                // Resetting to 0 ends the sequence, because the block above runs only while
                // loadingTicks is above 1.
                loadingTicks = 0;
            }
        }
    }

}
