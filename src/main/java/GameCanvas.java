/*
 * Runs a full-screen MIDP game in which one canvas both draws and takes keys for gameplay and for
 * a set of menu and story screens chosen by screenState. While menuActive is 0, key events only
 * raise and lower static input flags on GameWorld, and each paint advances the world and draws its
 * layers. Otherwise paint draws the screen named by screenState and keyPressed moves between
 * screens. The first paint schedules a GameTimerTask every 70 ms. Progress and settings sit in
 * numbered SaveStore entries: 1-3 best score per difficulty, 4-8 hero stats, 9 reached level, 10
 * sound, 11 difficulty, 12-20 item slots. Screen changes pass through the slideOffset gate and a
 * two-second lastInputTime guard, and all on-screen words come from one UTF-8 resource loaded into
 * texts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas fills the whole display, so key codes such as -6 and -1 to -4 reach keyPressed as raw
 * codes, and paint clears the area itself on every menu frame.
 */
final class GameCanvas extends FullCanvas {

    /**
     * Canvas size and its halves are set once in the constructor; nearly every menu layout is
     * offset from centerX and centerY by multiples of lineHeight.
     */
    private int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    /**
     * 1-based cursor for whichever menu is open: 1-3 in the in-game menu, 1-7 on the main menu,
     * and both wrap at their ends.
     */
    private int menuIndex = 1;

    /**
     * Set to 1 on each menu transition below and to 0 when the briefing starts a level.
     */
    byte actionPending;
    /**
     * Gates both key handling and screen text in menu mode, which run only while this exceeds
     * centerX - 5. Transitions subtract 5 to 120 from it, and while it sits at or below the
     * threshold keys are ignored and screen content is not drawn; as a byte it holds -128 to 127.
     */
    byte slideOffset;
    byte shakeOffset;

    /**
     * 0 when idle. A key on the opening text page sets it to 2, and paint then counts it up once
     * per frame until it passes 5, when the title assets load.
     */
    private int transitionStep = 0;

    /**
     * 1 for on, 0 for off; both menus flip it, and only saveSettings stores it, in entry 10.
     */
    public static int soundOn = 1;

    /**
     * Cycles 1, 2, 3. It also selects the SaveStore entry (1 to 3) that holds the best score for
     * that difficulty, and saveSettings stores it in entry 11.
     */
    public static int difficulty = 1;
    /**
     * Only read in this class: the bottom hint line appears once it exceeds 20.
     */
    public static int hintTimer = 0;

    /**
     * 1 when the next briefing should restore the hero from the store (Continue), 0 for a fresh
     * start; cleared after each level start.
     */
    private int startMode = 0;

    /**
     * Scratch string for labels built from a text line with a value appended.
     */
    private String labelText;

    /**
     * With introDone 0, paint lifts texts[0] by 2 px a frame from centerY until scrollOffset
     * passes 30, then sets introDone to 1 and resets this to 0.
     */
    private int scrollOffset = 0;

    private int introDone = 0;

    /**
     * Time of the last accepted screen change. Most menu screens ignore keys until 2000 ms have
     * passed since it, so a held or repeated key does not also skip the screen that follows.
     */
    long lastInputTime = System.currentTimeMillis(); 

    /**
     * Lines of /ingametext.txt by index; screens refer to them by fixed numbers from 0 to 106.
     */
    String[] texts;
    /**
     * Row pitch for every text layout; 12 holds only until the constructor replaces it with the
     * font height.
     */
    private int lineHeight = 12; 
    /**
     * 0 means gameplay, where keys set GameWorld flags and paint runs the world; any other value
     * means a menu or story screen chosen by screenState.
     */
    public int menuActive;

    private Font font;
    public ww_Main midlet;
    /**
     * Current screen, starting at 12, the opening text page. Values used here: 0 title, 1 in-game
     * menu, 2 closing text, 4 main menu, 5 level briefing, 8 two-column text, 9 best scores, 11
     * level results, 12 opening text, 13 full-screen picture; gameplay uses ww_Main.playScreen.
     */
    public int screenState = 12;

    /**
     * Opened once in the constructor; every access seeks an entry number, then reads or writes its
     * first and second values.
     */
    private SaveStore saveStore;
    private Timer frameTimer;
    private TimerTask frameTask;
    private GameWorld world;

    public SoundPlayer sounds;

    /**
     * The level number held by GameWorld.level when the results screen was left, captured before
     * the increment.
     */
    private int completedLevel;

    /**
     * Builds the world, sound player and store, then restores settings. Entries 9-11 are read only
     * when the store already has records, so a first run keeps soundOn 1 and difficulty 1.
     */
    public GameCanvas(ww_Main main) {
        midlet = main;
        world = new GameWorld(this);
        sounds = new SoundPlayer(this); 
        saveStore = new SaveStore();
        saveStore.open();

        if (saveStore.size() > 0) {
            saveStore.seekRead(9);
            GameWorld.level = saveStore.readFirst();

            saveStore.seekRead(10);
            soundOn = (byte)saveStore.readFirst();

            saveStore.seekRead(11);
           
            difficulty = (short)saveStore.readFirst();

        }

        // A saved level above 5 has no briefing to resume, so resumeLevel is zeroed, and that
        // greys out Continue on the main menu.
        GameWorld.resumeLevel = GameWorld.level;
        if (GameWorld.resumeLevel > 5) {
            GameWorld.resumeLevel = 0;  
        }

        // Screen 13 shows world.picture; if this image fails to load, the exception is ignored and
        // picture is left as it was.
        try { 
            world.picture = Image.createImage("/legal.png");
        } catch (Exception ex) {
        }

        // Font.getFont(0, 0, 8) is the system face, plain style, small size; lineHeight follows
        // its height, so layouts scale with the device font.
        font = Font.getFont(0,0, 8);  
        lineHeight = font.getHeight();

        // The size is also copied into GameWorld's static view fields for the world's drawing
        // code.
        screenWidth = getWidth(); 

        GameWorld.viewWidth = screenWidth; 
        screenHeight = getHeight();

        GameWorld.viewHeight = screenHeight; 
        centerX = screenWidth / 2; 
        centerY = screenHeight / 2;
        // 0xC1 = 193 entries are reserved; the screens here use indices 0 to 106.
        texts = loadTexts("/ingametext.txt", 0xC1);
    }

    /**
     * Reads the resource as UTF-8 text, one array entry per non-empty line, and stops at end of
     * file or once count lines are stored. Entries never filled stay null, and any exception, such
     * as a missing resource, ends the read silently with what was decoded so far. Each line must
     * fit the 80-byte buffer, leaving room for the zero written after it.
     */
    private String[] loadTexts(String resource, int count) {
        String[] result = new String[count];

        // The bytes of one line
        byte[] lineBuffer = new byte[80]; 

        int lineIndex = 0;
        int byteCount = 0;

        // Initialize array with null terminators
        for (lineIndex = 0; lineIndex < lineBuffer.length; ++lineIndex) {
            lineBuffer[lineIndex] = 0;
        }

        // Reset the line index for reading
        lineIndex = 0;

        int currentChar = 0;

        try {
            InputStream in = getClass().getResourceAsStream(resource);

            // Loop to read characters; the end of the file (-1) ends the last line too
            while (currentChar != -1 && lineIndex < count) {
                currentChar = in.read();
                // If the character is not a newline, null terminator or the end of the file
                if (currentChar != '\n' && currentChar != 0 && currentChar != '\r' && currentChar != -1) {
                    // Append to the line buffer
                    lineBuffer[byteCount] = (byte)currentChar;
                    ++byteCount;
                } else {
                    // Decode the UTF-8 line buffer into a char array
                    lineBuffer[byteCount] = 0;

                    // The decoder walks the whole 80-byte buffer. The zero padding after the
                    // line's bytes decodes to code 0 and is dropped below, so only the line's
                    // characters reach charCount.
                    char[] charArray = new char[lineBuffer.length];
                    int charCount = 0;

                    for (int charIndex = 0; charIndex < charArray.length; ++charIndex) {
                        // Bytes below 128 are ASCII and pass through. A lead byte below 224 starts
                        // a two-byte sequence and any higher one a three-byte sequence. Example:
                        // C3 A9 gives (3 << 6) | 41 = 233, which is é.
                        int charCode = lineBuffer[charIndex] & 0xFF;
                        if (charCode >= 128) {
                            if (charCode < 224) {
                                ++charIndex;
                                charCode = (charCode & 31) << 6 | lineBuffer[charIndex] & 63;
                            } else {
                                ++charIndex;
                                // Three-byte example: EF BB BF gives (15 << 12) | (59 << 6) | 63 =
                                // 65279, the byte order mark that is skipped below.
                                int temp = (charCode & 15) << 12 | (lineBuffer[charIndex] & 63) << 6;
                                ++charIndex;
                                charCode = temp | lineBuffer[charIndex] & 63;
                            }
                        }

                        // Skip the byte order mark and null chars
                        if (charCode != 65279 && charCode != 0) {
                            charArray[charCount++] = (char)charCode;
                        }
                    }

                    // Store the decoded line
                    result[lineIndex] = new String(charArray, 0, charCount);

                    // Clear the line buffer
                    for (int i = 0; i < lineBuffer.length; ++i) {
                        lineBuffer[i] = 0;
                    }

                    // Advance only past non-empty lines
                    if (result[lineIndex].length() > 0) {
                        // With CRLF endings the \r closes the line and the \n then decodes an
                        // empty string. Because lineIndex does not advance for it, the next line
                        // overwrites it, and blank lines are dropped the same way.
                        ++lineIndex;
                    }

                    // Start the next line
                    byteCount = 0;
                }
            }

            // Close the InputStream
            in.close();
        } catch (Exception ex) {
            // Ignore exceptions
        }
        // Entries after the last stored line hold null, or an empty string if the file ended with
        // a line break; screens index this array directly.
        return result;
    }

    /**
     * Cancels the frame timer and clears the reference, so the next paint schedules a fresh
     * GameTimerTask.
     */
    public final void stopTimer() {
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
    }

    /**
     * Static entry point for other classes: it puts the canvas held in ww_Main.gameScreen into
     * menu mode on the given screen. Unlike the soft-key path in keyPressed, it leaves menuIndex
     * as it is.
     */
    static void setScreen(int screenId) {
        ww_Main.gameScreen.menuActive = 1;
        ww_Main.gameScreen.screenState = screenId;
    }

    /**
     * Clears held-key flags on GameWorld in any mode. Both the raw code and the mapped game action
     * are checked, so an arrow releases its flag whichever form the device reports. The one-shot
     * Tapped flags set in keyPressed are not touched here.
     */
    protected final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // Handle raw key codes
        switch (keyCode) {
            // Raw codes 42 and 35 are * and #, 48 to 57 are the digits 0 to 9, and -1, -2, -3 and
            // -4 are handled as up, down, left and right.
            case 42:
                GameWorld.usePressed = false;
                break;
            case 35:
                GameWorld.selectPressed = false;
                break;
            case 49:
                GameWorld.upLeftAlt = false;
                break;
            case 50:
                GameWorld.upAlt = false;
                break;
            case 51:
                GameWorld.upRightAlt = false;
                break;
            case 52:
                GameWorld.leftAlt  = false;
                break;
            case 53:
                GameWorld.actionPressed = false;
                break;
            case 54:
                GameWorld.rightAlt = false;
                break;
            case 55:
                GameWorld.downLeftAlt = false;
                break;
            case 56:
                GameWorld.downAlt = false;
                break;
            case 57:
                GameWorld.downRightAlt = false;
                break;
            case -3:
                GameWorld.leftPressed = false;
                break;
            case -2:
                GameWorld.downPressed = false;
                break;
            case -4:
                GameWorld.rightPressed = false;
                break;
            case -1:
                GameWorld.upPressed = false;
                break;
        }

        // Handle standard game action buttons
        switch (gameAction) {
            case 1: // UP
                GameWorld.upPressed = false;
                break;
            case 6: // DOWN
                GameWorld.downPressed = false;
                break;
            case 2: // LEFT
                GameWorld.leftPressed = false;
                break;
            case 5: // RIGHT
                GameWorld.rightPressed = false;
        }
    }

    /**
     * Auto-repeat counts as a fresh press, so a held key sets the Tapped flags again on each
     * repeat and steps menu cursors.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * In gameplay it only sets GameWorld flags. In menu mode it acts on the current screenState,
     * but only while slideOffset is past centerX - 5; most screens also wait 2000 ms after
     * lastInputTime and restamp it when they move on.
     */
    protected final void keyPressed(int keyCode) {

        int gameAction = getGameAction(keyCode);

        // Gameplay: each key sets its held flag and, for most keys, a separate Tapped flag. Only
        // raw codes are examined here, not game actions.
        if (this.menuActive == 0) {

            switch (keyCode) {
                case 42: // (*)
                    GameWorld.usePressed = true;
                    GameWorld.useTapped = true;
                    break;

                case 35: // (#)
                    GameWorld.selectPressed = true;
                    break;

                // Key 0 sets this single flag, with no paired Tapped flag.
                case 48: 
                    GameWorld.cycleSlotPressed = true;
                    break;

                case 53: 
                    GameWorld.actionPressed = true;
                    GameWorld.actionTapped = true;
                    break;

                case 49: // Key 1
                    GameWorld.upLeftAlt = true;
                    GameWorld.upLeftAltTapped = true;
                    break;

                case 50: // Key 2
                    GameWorld.upAlt = true;
                    GameWorld.upAltTapped = true;
                    break;

                case 51: // Key 3
                    GameWorld.upRightAlt = true;
                    GameWorld.upRightAltTapped = true;
                    break;

                case 52: // Key 4
                    GameWorld.leftAlt = true;
                    GameWorld.leftAltTapped = true;
                    break;

                case 54: // Key 6
                    GameWorld.rightAlt = true;
                    GameWorld.rightAltTapped = true;
                    break;

                case -3: // Direction keys
                    GameWorld.leftPressed = true;
                    GameWorld.leftTapped = true;
                    break; 

                case -2:
                    GameWorld.downPressed = true;
                    GameWorld.downTapped = true;
                    break;

                case -4: 
                    GameWorld.rightPressed = true;
                    GameWorld.rightTapped = true;
                    break;

                case -1: 
                    GameWorld.upPressed = true;
                    GameWorld.upTapped = true;
                    break;

                case -6: // Soft left
                    // The left soft key opens the in-game menu with Resume selected. setScreen
                    // sets menuActive, so paint stops advancing the world.
                    setScreen(1);
                    this.menuIndex = 1;
                    break;

                case 55: 
                    GameWorld.downLeftAlt = true;
                    GameWorld.downLeftAltTapped = true;
                    break;

                case 56: 
                    GameWorld.downAlt = true;
                    GameWorld.downAltTapped = true;
                    break;

                case 57: 
                    GameWorld.downRightAlt = true;
                    GameWorld.downRightAltTapped = true;
                    break;
            }
            // Gameplay keys never reach the menu handling below.
            return;
        }

        if (slideOffset > centerX - 5) {
            switch (this.screenState) {

                // Level results: the next key records the hero and the reached level, then shows
                // the next briefing or the closing screen. With GameWorld.level 4, completedLevel
                // is 4, the level becomes 5 and screen 5 follows; with level 5 the level becomes 6
                // and screen 2 follows.
                case 11:
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        lastInputTime = System.currentTimeMillis();
                        actionPending = 1;
                        slideOffset = (byte)(slideOffset - 15);
                        completedLevel = GameWorld.level;
                        menuIndex = 1;

                        if (completedLevel < 5) {
                            screenState = 5;
                        } 
                        else {
                            screenState = 2;
                        }

                        // saveHeroState runs before the level is incremented, and the writes below
                        // read the player unit's current fields.
                        world.saveHeroState();
                        GameWorld.level++;

                        // Save the hero state and reached level
                        saveStore.seekWrite(4);
                        // Entries 4-8 each hold two hero values. Entry 7 repeats strength beside
                        // maxSpeed, and the briefing reads all five back in the same pairs.
                        saveStore.writePair(world.units[GameWorld.playerIndex].health, world.units[GameWorld.playerIndex].maxHealth);

                        saveStore.seekWrite(5);
                        saveStore.writePair(world.units[GameWorld.playerIndex].mana, world.units[GameWorld.playerIndex].maxMana);

                        saveStore.seekWrite(6);
                        saveStore.writePair(world.units[GameWorld.playerIndex].strength, world.units[GameWorld.playerIndex].defense);

                        saveStore.seekWrite(7);
                        saveStore.writePair(world.units[GameWorld.playerIndex].strength, world.units[GameWorld.playerIndex].maxSpeed);

                        saveStore.seekWrite(8);
                        saveStore.writePair(world.units[GameWorld.playerIndex].heroClass, world.units[GameWorld.playerIndex].experience);

                        saveStore.seekWrite(9);
                        // Entry 9 holds the already incremented level; the constructor reads it
                        // back on the next start.
                        saveStore.writePair(GameWorld.level, 0);

                        // Entries 12 to 20 hold the nine item slots, two values each.
                        for (int slot = 0; slot < 9; slot++) {

                            saveStore.seekWrite(slot + 12); 

                            saveStore.writePair(world.units[GameWorld.playerIndex].items[slot][0], world.units[GameWorld.playerIndex].items[slot][1]);

                        }

                        // Keeps Continue in step with the level just saved.
                        GameWorld.resumeLevel = GameWorld.level;

                        // True only when the level was already past 5 on entry. With
                        // completedLevel 5 the branch above has already chosen screen 2, and the
                        // score is saved when that screen is left.
                        if (completedLevel > 5) {
                            saveBestScore();
                            this.screenState = 2;
                        }
                    }
                    break;

                // Closing screen: the next key saves the best score and returns to the main menu.
                case 2:
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        saveBestScore();
                        this.actionPending = 1;
                        this.slideOffset = (byte)(this.slideOffset - 25);
                        this.lastInputTime = System.currentTimeMillis();
                        this.screenState = 4;
                    }
                    break;

                // Title screen, reached after the asset load in paint: the next key opens the main
                // menu.
                case 0:
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        lastInputTime = System.currentTimeMillis();
                        screenState = 4;
                        actionPending = 1;
                        slideOffset = (byte)(slideOffset - 25);
                    }
                    break;

                // Full-screen picture: after the delay a key moves to the opening text page
                // without touching slideOffset.
                case 13:
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        lastInputTime = System.currentTimeMillis();
                        screenState = 12;
                    }
                    break;

                // The two-column page and the score page return to the main menu on any key, with
                // no 2000 ms wait.
                case 8:
                    actionPending = 1;
                    slideOffset = (byte)(slideOffset - 5);
                    screenState = 4;
                    break;

                case 9: // Back to main menu
                    actionPending = 1;
                    slideOffset = (byte)(slideOffset - 5);
                    screenState = 4;
                    break;

                // Opening text page: a key starts the asset load that paint runs through
                // transitionStep. lastInputTime is not restamped here; the load restamps it when
                // it finishes.
                case 12:
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        transitionStep = 2;
                        actionPending = 1;
                        slideOffset = (byte)(slideOffset - 120);
                        sounds.playSound(6);
                    }
                    break;

                case 1: // In-game menu
                    // *, # and the left soft key act like FIRE (game action 8), so selection also
                    // works from those keys.
                    if (keyCode == 42 || keyCode == 35 || keyCode == -6) {
                        gameAction = 8;
                    }
                    switch (gameAction) {
                        case 8: // Selection
                            switch (this.menuIndex) {
                                case 1: // Resume
                                    sounds.playSound(10);
                                    actionPending = 1;
                                    slideOffset = (byte)(slideOffset - 25);
                                    // Resume switches screenState back to ww_Main.playScreen.
                                    screenState = ww_Main.playScreen;
                                    break;

                                case 2: // Toggle Sound
                                    // The new value is stored only when saveSettings runs, from
                                    // the main menu's difficulty or exit item.
                                    if (soundOn == 0) {
                                        soundOn = 1;
                                    } 
                                    else {
                                        soundOn = 0;
                                    }
                                    break;

                                case 3: // Quit to main menu
                                    sounds.playSound(10); 
                                    screenState = 4; 
                                    actionPending = 1; 
                                    slideOffset = (byte)(slideOffset - 25); 
                                    menuIndex = 1;
                                    break;
                            }
                            break;

                        case 1: // Move up in the menu
                            sounds.playSound(11);
                            // Up wraps from 1 to 3, and down wraps from 3 to 1.
                            menuIndex = menuIndex - 1;

                            if (menuIndex < 1) {
                                menuIndex = 3;
                            }
                            break;

                        case 6: // Move down in the menu
                            sounds.playSound(11); 
                            menuIndex = menuIndex + 1;

                            if (menuIndex > 3) {
                                menuIndex = 1;
                            }
                            break;
                    }
                    break;

                case 4: 
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        if (keyCode == 42 || keyCode == 35 || keyCode == -6) {
                            gameAction = 8;
                        }

                        switch (gameAction) {
                            case 1: // Move up, skipping "continue" without saved progress
                                sounds.playSound(11);
                                menuIndex = menuIndex - 1;

                                // Item 2 (Continue) is skipped when nothing can be resumed.
                                // Example: with resumeLevel 0 and menuIndex 3, Up gives 2 and then
                                // 1; from 1, Up gives 0, which wraps to 7.
                                if (menuIndex == 2 && GameWorld.resumeLevel <= 0) {
                                    menuIndex = menuIndex - 1;
                                }

                                if (menuIndex < 1) {
                                    menuIndex = 7;
                                }
                                break;

                            case 6: // Move down, skipping "continue" without saved progress
                                sounds.playSound(11);
                                menuIndex = menuIndex + 1;

                                // The same skip going down: from 1 with resumeLevel 0, Down goes
                                // to 2 and then 3; from 7 it goes to 8, which wraps to 1.
                                if (menuIndex == 2 && GameWorld.resumeLevel <= 0) {
                                    menuIndex = menuIndex + 1;
                                }

                                if (menuIndex > 7) {
                                    menuIndex = 1;
                                }
                                break;

                            case 8: // Selection
                                sounds.playSound(10);

                                switch (menuIndex) {
                                    case 1: // New game - reset level to 0

                                        lastInputTime = System.currentTimeMillis();
                                        screenState = 5;
                                        startMode = 0;
                                        GameWorld.level = 0;
                                        // startMode 0 means the briefing will not load entries 4-8
                                        // and 12-20 into the hero.
                                        GameWorld.clearSavedState();
                                        actionPending = 1;
                                        slideOffset = (byte)(slideOffset - 25);
                                        break;

                                    case 2: // Continue from saved level
                                        // Ignored when there is no saved level, matching the
                                        // greyed label.
                                        if (GameWorld.resumeLevel > 0) {
                                            lastInputTime = System.currentTimeMillis();
                                            screenState = 5;
                                            // startMode 1 makes the briefing restore hero stats
                                            // and items from the store after startLevel.
                                            startMode = 1;
                                            GameWorld.level = GameWorld.resumeLevel;

                                            if (GameWorld.level == 0) {
                                                GameWorld.clearSavedState();
                                            }

                                            actionPending = 1;
                                            slideOffset = (byte)(slideOffset - 25);
                                        }
                                        break;

                                    // Opens the two-column text page (screen 8).
                                    case 3:
                                        screenState = 8;
                                        actionPending = 1;
                                        slideOffset = (byte)(slideOffset - 25);
                                        break;

                                    case 4: // Cycle difficulty, which resets progress
                                        // Changing difficulty drops level and resumeLevel to 0,
                                        // which disables Continue; saveSettings then stores sound
                                        // and difficulty.
                                        GameWorld.level = 0; // reset level to 0
                                        GameWorld.resumeLevel = 0;

                                        difficulty++;

                                        // 3 wraps back to 1.
                                        if (difficulty > 3) {
                                            difficulty = 1;
                                        }

                                        saveSettings();
                                        break;

                                    case 5: // Toggle Sound
                                        if (soundOn == 0) {
                                            soundOn = 1;
                                        } 
                                        else {
                                            soundOn = 0;
                                        }
                                        break;

                                    // Opens the best-score page (screen 9).
                                    case 6: 
                                        screenState = 9; 
                                        actionPending = 1; 
                                        slideOffset = (byte)(slideOffset - 25);
                                        break;
                                    
                                    case 7: 
                                        // Settings are saved before destroyApp(false) is called
                                        // directly on the midlet.
                                        saveSettings(); 
                                        midlet.destroyApp(false);
                                        break;
                                }
                                break;
                        }
                    }
                    break;

                case 5: // Level briefing
                    if (System.currentTimeMillis() - lastInputTime > 2000L) {
                        // actionPending is cleared and the best score is checked before any level
                        // starts.
                        lastInputTime = System.currentTimeMillis();
                        actionPending = 0;
                        saveBestScore();

                        // Past level 5 there is no briefing content, so the closing screen is
                        // shown instead.
                        if (GameWorld.level > 5) {
                            saveBestScore();
                            screenState = 2;
                            return;
                        }
                        else {
                            sounds.playSound(1);
                            // startLevel runs first, so the restore below overwrites the freshly
                            // set up player unit.
                            world.startLevel();
                            if (startMode == 1) {

                                saveStore.seekRead(4);
                                // Values are narrowed to the unit's field types. The pairs mirror
                                // the writes on the results screen: entry 4 health and maxHealth,
                                // 5 mana and maxMana, 6 strength and defense, 7 strength and
                                // maxSpeed, 8 heroClass and experience.
                                world.units[GameWorld.playerIndex].health = (short)saveStore.readFirst();
                                world.units[GameWorld.playerIndex].maxHealth = (short)saveStore.readSecond();

                                saveStore.seekRead(5);
                                world.units[GameWorld.playerIndex].mana = (short)saveStore.readFirst();
                                world.units[GameWorld.playerIndex].maxMana = (short)saveStore.readSecond();

                                saveStore.seekRead(6);
                                world.units[GameWorld.playerIndex].strength = (byte)saveStore.readFirst();
                                world.units[GameWorld.playerIndex].defense = (byte)saveStore.readSecond(); 

                                saveStore.seekRead(7);
                                world.units[GameWorld.playerIndex].strength = (byte)saveStore.readFirst();
                                world.units[GameWorld.playerIndex].maxSpeed = (byte)saveStore.readSecond(); 

                                saveStore.seekRead(8);
                                world.units[GameWorld.playerIndex].heroClass = (byte)saveStore.readFirst();
                                world.units[GameWorld.playerIndex].experience = (short)saveStore.readSecond();

                                for (int i = 0; i < 9; i++) {
                                    saveStore.seekRead(i + 12);
                                    world.units[GameWorld.playerIndex].items[i][0] = (byte)saveStore.readFirst();
                                    world.units[GameWorld.playerIndex].items[i][1] = (byte)saveStore.readSecond();
                                }
                            }

                            // Back to gameplay: menuActive 0 lets paint run the world, and
                            // introDone 0 replays the rising caption.
                            startMode = 0;
                            world.updateCamera(1);
                            this.screenState = ww_Main.playScreen;
                            this.menuActive = 0;
                            this.introDone = 0;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Draws the shadow copy first, one pixel right and down, so the main text lands on top of it;
     * only doShadow 1 draws a shadow. Anchors used with it: 17 is TOP|HCENTER, 20 TOP|LEFT, 24
     * TOP|RIGHT.
     */
    static void drawShadowedText(Graphics g, String t, int x, int y, int anchor, int doShadow, int shadowColor, int color) {
        if (doShadow == 1) {
            g.setColor(shadowColor);
            g.drawString(t, x + 1, y + 1, anchor);
        }

        g.setColor(color);
        g.drawString(t, x, y, anchor);
    }  

    /**
     * Always draws with anchor 20 (TOP|LEFT) and a shadow. The selected item is drawn one pixel
     * lower in selectedColor, the others at y in color.
     */
    private static void drawMenuItem(Graphics graphics, String text, int x, int y, int anchor, int useShadow, int shadowColor, int selectedColor, int color, boolean isSelected) {
        if (isSelected) {
            drawShadowedText(graphics, text, x, y + 1, 20, 1, shadowColor, selectedColor);
        } else {
            drawShadowedText(graphics, text, x, y, 20, 1, shadowColor, color);
        }
    }

    /**
     * The first call starts the frame timer, whose GameTimerTask runs every 70 ms after a 70 ms
     * delay; stopTimer clears the field, so a later paint starts it again. frameTick advances once
     * per paint and drives the pulsing border below.
     */
    protected final void paint(Graphics graphics) {
        if (this.frameTimer == null) {
            this.frameTimer = new Timer();
            this.frameTask = new GameTimerTask(this);
            this.frameTimer.schedule(this.frameTask, 70L, 70L);
        }

        graphics.setFont(this.font);
        this.world.frameTick++;

        // Gameplay: the world updates first, then the layers draw back to front, each later call
        // painting over the earlier ones: tiles layer 0, effects layer 1, units, effects layer 0,
        // trails, tiles layer 1, markers, HUD.
        if (this.menuActive == 0) {
            this.world.updateUnits(graphics);
            this.world.updateEffects();
            this.world.handleInput();
            this.world.updateCamera(0); 
            this.world.drawTiles(graphics, 0);
            this.world.drawEffects(graphics, 1);
            this.world.drawUnits(graphics);
            this.world.drawEffects(graphics, 0);
            this.world.drawUnitTrails(graphics);
            this.world.drawTiles(graphics, 1);
            this.world.drawOffscreenMarkers(graphics);
            this.world.drawHud(graphics);

            // Level-start caption: texts[0] rises 2 px per frame from centerY. After 16 frames
            // scrollOffset reaches 32, passes 30, and the caption stops until the next level
            // start.
            if (this.introDone != 1) {
                scrollOffset+=2;
                drawShadowedText(graphics, texts[0], centerX, centerY - scrollOffset, 17, 1, 0, 0xBBBBBB); 

                if (scrollOffset > 30) {
                    introDone = 1;
                    scrollOffset = 0;
                }
                return;
            }
        } else {

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight + 0x10);

            // Screens 12 and 13 get a bare black background; the others get title art and borders.
            if (this.screenState != 0xC && this.screenState != 0xD) {

                // The picture near the bottom (54 px up) and the heading at y 24 are left off
                // screens 5 and 2, which draw their own image at y 26.
                if (this.screenState != 5 && this.screenState != 2) {
                    graphics.drawImage(this.world.picture, this.centerX, this.screenHeight - 0x36, 3);
                }

                if (this.screenState != 5 && this.screenState != 2) {
                    graphics.drawImage(this.world.heading, this.centerX, 0x18, 3);
                }

                // Outside screens 0, 12 and 13 there is a dark red outer border and an inner
                // border whose colour pulses.
                if (this.screenState != 0) {
                    graphics.setColor(0x800000);
                    graphics.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);

                    // Pulsing inner frame colour
                    int animFrame = this.world.frameTick % 0x10;

                    // animFrame counts 0 to 15 and each later test overrides the colour, so the
                    // last threshold passed wins. Frames 0-1 keep 0x800000 from the outer border;
                    // the colour brightens to 0xFF7050 at frame 9 and dims to 0xA04020 at 15.
                    // Example: frame 12 passes the test against 11 but not 12, giving 0xD06040.
                    if (animFrame > 1) {
                        graphics.setColor(0x904020);
                    }

                    if (animFrame > 2) {
                        graphics.setColor(0xA04020);
                    }

                    if (animFrame > 3) {
                        graphics.setColor(0xB05030);
                    }

                    if (animFrame > 4) {
                        graphics.setColor(0xC05030);
                    }

                    if (animFrame > 5) {
                        graphics.setColor(0xD06040);
                    }

                    if (animFrame > 6) {
                        graphics.setColor(0xE06040);
                    }

                    if (animFrame > 7) {
                        graphics.setColor(0xF07050);
                    }

                    if (animFrame > 8) {
                        graphics.setColor(0xFF7050);
                    }

                    if (animFrame > 9) {
                        graphics.setColor(0xF07050);
                    }

                    if (animFrame > 10) {
                        graphics.setColor(0xE06040);
                    }

                    if (animFrame > 11) {
                        graphics.setColor(0xD06040);
                    }

                    if (animFrame > 12) {
                        graphics.setColor(0xC05030);
                    }

                    if (animFrame > 13) {
                        graphics.setColor(0xB05030);
                    }

                    if (animFrame > 14) {
                        graphics.setColor(0xA04020);
                    }

                    graphics.drawRect(4, 4, this.screenWidth - 8, this.screenHeight - 8);
                }
            }

            if (this.screenState == 0) {
                graphics.setColor(0xEEEEEE);
            }

            // Screen content uses the same slideOffset gate as keyPressed, so content and key
            // handling switch on together.
            if (this.slideOffset > this.centerX - 5) {
                switch (this.screenState) {
                    case 13: 
                        // world.picture is the image loaded in the constructor until the asset
                        // load replaces it.
                        graphics.drawImage(this.world.picture, this.centerX, this.centerY, 3);
                        break;

                    case 12: 
                        // Seven lines at line offsets -6, -5, -3, -1, 0, +1 and +3 from the
                        // centre, leaving blank rows at -4, -2 and +2.
                        drawShadowedText(graphics, this.texts[97], this.centerX, this.centerY - (this.lineHeight * 6), 17, 1, 0x444444, 0xBBBBBB);
                        drawShadowedText(graphics, this.texts[98], this.centerX, this.centerY - (this.lineHeight * 5), 17, 1, 0x444444, 0xBBBBBB);
                        drawShadowedText(graphics, this.texts[99], this.centerX, this.centerY - (this.lineHeight * 3), 17, 1, 0x444444, 0xBBBBBB);
                        drawShadowedText(graphics, this.texts[100], this.centerX, this.centerY - (this.lineHeight * 1), 17, 1, 0x444444, 0xBBBBBB);  
                        drawShadowedText(graphics, this.texts[101], this.centerX, centerY, 17, 1, 0x444444, 0xBBBBBB);
                        drawShadowedText(graphics, this.texts[102], this.centerX, this.centerY + (this.lineHeight * 1), 17, 1, 0x444444, 0xBBBBBB);
                        drawShadowedText(graphics, this.texts[103], this.centerX, this.centerY + (this.lineHeight * 3), 17, 1, 0x444444, 0xBBBBBB);
                        break;

                    case 11: 
                        drawShadowedText(graphics, this.texts[91], this.centerX, this.centerY - (this.lineHeight * 3), 17, 1, 0x444444, 0xBBBBBB);
                        // Player stats in a left-aligned column at centerX - 35 (0x23); each label
                        // is a text line with the value appended.
                        labelText = this.texts[92] + this.world.units[GameWorld.playerIndex].health + "/" + this.world.units[GameWorld.playerIndex].maxHealth;
                        drawShadowedText(graphics, labelText, this.centerX - 0x23, this.centerY - (this.lineHeight * 1), 20, 1, 0x444444, 0xFF8080);
                        labelText = this.texts[93] + this.world.units[GameWorld.playerIndex].mana + "/" + this.world.units[GameWorld.playerIndex].maxMana;
                        drawShadowedText(graphics, labelText, this.centerX - 0x23, this.centerY, 20, 1, 0x444444, 0x8080FF);
                        labelText = this.texts[94] + this.world.units[GameWorld.playerIndex].strength;
                        drawShadowedText(graphics, labelText, this.centerX - 0x23, this.centerY + (this.lineHeight * 1), 20, 1, 0x444444, 0x40FF40);
                        labelText = this.texts[95] + this.world.units[GameWorld.playerIndex].maxSpeed;
                        drawShadowedText(graphics, labelText, this.centerX - 0x23, this.centerY + (this.lineHeight * 2), 20, 1, 0x444444, 0xFFFF40); 
                        // The level shown is experience / 8 + 1 with integer division: experience
                        // 20 gives 20 / 8 = 2, so 3 is shown.
                        labelText = this.texts[96] + ((this.world.units[GameWorld.playerIndex].experience / 8) + 1);
                        drawShadowedText(graphics, labelText, this.centerX - 0x23, this.centerY + (this.lineHeight * 3), 20, 1, 0x444444, 0xFFFFFF);
                        break;

                    case 9: 
                        drawShadowedText(graphics, this.texts[74], this.centerX, this.centerY - (this.lineHeight * 4) + 6, 17, 1, 0x444444, 0xBBBBBB);

                        // Entries 1 to 3 hold the best score for difficulties 1 to 3, as written
                        // by saveBestScore, so this page shows all three.
                        saveStore.seekRead(1);
                        drawShadowedText(graphics, this.texts[75] + saveStore.readFirst(), this.centerX, this.centerY - this.lineHeight, 17, 1, 0x444444, 0xFFFFFF);

                        saveStore.seekRead(2);
                        drawShadowedText(graphics, this.texts[76] + saveStore.readFirst(), this.centerX, this.centerY + this.lineHeight, 17, 1, 0x444444, 0xFFFFFF);

                        saveStore.seekRead(3);
                        drawShadowedText(graphics, this.texts[77] + saveStore.readFirst(), this.centerX, this.centerY + (this.lineHeight * 3), 17, 1, 0x444444, 0xFFFFFF);
                        break;

                    case 8: // Two-column text page

                        // Left column anchored TOP|LEFT at x 7, right column anchored TOP|RIGHT
                        // (24) ending 5 px from the right edge; each row pairs texts[n] with
                        // texts[n + 1].
                        final int rightMargin = 5; 
                        int rightColumnX = this.screenWidth - rightMargin; 
                        int rowY = this.centerY - this.lineHeight; 

                        drawShadowedText(graphics, this.texts[1], this.centerX, this.centerY - (this.lineHeight * 4) + 6, 17, 1, 0x444444, 0xBBBBBB);

                        drawShadowedText(graphics, this.texts[2], 7, rowY, 20, 1, 0x444444, 0xFFFFFF);
                        drawShadowedText(graphics, this.texts[3], rightColumnX, rowY, 24, 1, 0x444444, 0xFFFFFF);
                        rowY += this.lineHeight;

                        drawShadowedText(graphics, this.texts[4], 7, rowY, 20, 1, 0x444444, 0xFFFFFF);
                        drawShadowedText(graphics, this.texts[5], rightColumnX, rowY, 24, 1, 0x444444, 0xFFFFFF);
                        rowY += this.lineHeight;

                        drawShadowedText(graphics, this.texts[6], 7, rowY, 20, 1, 0x444444, 0xFFFFFF);
                        drawShadowedText(graphics, this.texts[7], rightColumnX, rowY, 24, 1, 0x444444, 0xFFFFFF);
                        rowY += this.lineHeight;

                        drawShadowedText(graphics, this.texts[8], 7, rowY, 20, 1, 0x444444, 0xFFFFFF);
                        drawShadowedText(graphics, this.texts[9], rightColumnX, rowY, 24, 1, 0x444444, 0xFFFFFF);
                        rowY += this.lineHeight;

                        drawShadowedText(graphics, this.texts[10], 7, rowY, 20, 1, 0x444444, 0xFFFFFF);
                        drawShadowedText(graphics, this.texts[11], rightColumnX, rowY, 24, 1, 0x444444, 0xFFFFFF);
                        break;

                    case 5: 
                        // Briefings start four lines above centre and step down one lineHeight per
                        // line, with the second line drawn grey. Levels 0 to 5 each have their own
                        // image and text range, and any other level draws nothing here.
                        int storyY = this.centerY - (this.lineHeight * 4);

                        switch(GameWorld.level) {
                            case 0:
                                graphics.drawImage(this.world.titleImage, this.centerX, 0x1A, 3);
                                drawShadowedText(graphics, this.texts[25], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[26], this.centerX, storyY, 17, 1, 0x444444, 0xBBBBBB);
                            
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[27], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[28], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[29], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[30], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[31], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                break;

                            case 1:
                                graphics.drawImage(this.world.iconYellow, this.centerX, 0x1A, 3);
                                drawShadowedText(graphics, this.texts[32], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[33], this.centerX, storyY, 17, 1, 0x444444, 0xBBBBBB);
                                
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[34], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[35], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[36], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[37], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[38], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[39], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                break;

                            case 2:
                                graphics.drawImage(this.world.iconRed, this.centerX, 0x1A, 3);
                                drawShadowedText(graphics, this.texts[40], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[41], this.centerX, storyY, 17, 1, 0x444444, 0xBBBBBB);
                            
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[42], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[43], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[44], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[45], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[46], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[47], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                break;

                            case 3:
                                graphics.drawImage(this.world.iconBlue, this.centerX, 0x1A, 3);
                                drawShadowedText(graphics, this.texts[48], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[49], this.centerX, storyY, 17, 1, 0x444444, 0xBBBBBB);
                            
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[50], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[51], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[52], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[53], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[54], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[55], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                break;

                            case 4:
                                graphics.drawImage(this.world.iconOrange, this.centerX, 0x1A, 3);
                                drawShadowedText(graphics, this.texts[56], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[57], this.centerX, storyY, 17, 1, 0x444444, 0xBBBBBB);
                                
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[58], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[59], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[60], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[61], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[62], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[63], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[64], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[65], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                break;

                            case 5:
                                graphics.drawImage(this.world.titleImage, this.centerX, 0x1A, 3);
                                drawShadowedText(graphics, this.texts[66], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[67], this.centerX, storyY, 17, 1, 0x444444, 0xBBBBBB);
                             
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[68], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[69], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[70], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[71], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[72], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                storyY+=lineHeight;
                                drawShadowedText(graphics, this.texts[73], this.centerX, storyY, 17, 1, 0x444444, 0xFFFFFF);
                                break;
                        }
                        break;

                    case 4: // Main menu
                        // Items are left-aligned at centerX - 28, starting two lines above centre,
                        // so item n's top is at centerY - 3 * lineHeight + n * lineHeight.
                        int mainMenuX = this.centerX - 28;

                        drawShadowedText(graphics, this.texts[12], this.centerX, this.centerY - (this.lineHeight * 4) + 6, 17, 1, 0x444444, 0xFFFFFF);
                        int mainMenuY = this.centerY - (this.lineHeight * 2);

                        drawMenuItem(graphics, texts[13], mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 1));
                        mainMenuY+=lineHeight;

                        // Greyed out when there is no saved level to continue
                        labelText = texts[14] + (GameWorld.resumeLevel+1);
                        // The label shows resumeLevel + 1, so saved level 2 reads as 3. With
                        // nothing to resume the item is grey and never drawn as selected.
                        drawMenuItem(graphics, labelText, mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, (GameWorld.resumeLevel > 0) ? 0xBBBBBB : 0x8C8C8C, (menuIndex == 2) && (GameWorld.resumeLevel > 0));
                        mainMenuY+=lineHeight;
                        
                        drawMenuItem(graphics, texts[15], mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 3));
                        mainMenuY+=lineHeight;

                        // difficulty 1 and 2 pick texts 16 and 17; any other value picks 18.
                        if(difficulty == 1) labelText = texts[16];
                        else if(difficulty == 2) labelText = texts[17];
                        else labelText = texts[18];

                        labelText = texts[19] + labelText;

                        drawMenuItem(graphics, labelText, mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 4));
                        mainMenuY+=lineHeight;

                        if(soundOn == 1) labelText = texts[20];
                        else labelText = texts[21];
                        labelText = texts[22] + labelText;

                        drawMenuItem(graphics, labelText, mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 5));
                        mainMenuY+=lineHeight;

                        drawMenuItem(graphics, texts[23], mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 6));
                        mainMenuY+=lineHeight;

                        drawMenuItem(graphics, texts[24], mainMenuX, mainMenuY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 7));
                        mainMenuY+=lineHeight;

                        // The cursor sprite is centred 36 px left of centre and 8 px below the
                        // selected item's top. With lineHeight 12, centerY 104 and menuIndex 1,
                        // the item top is 80 and the cursor centre 88.
                        graphics.drawImage(this.world.spriteImages[44][0], this.centerX - 36, 2 + this.centerY - (this.lineHeight * 3) + (menuIndex * lineHeight) + 6, 3);
                    

                        break;

                    case 1: // In-game menu
                        
                        // In-game menu items sit at centerX - 20 on rows centerY, centerY +
                        // lineHeight and centerY + 2 * lineHeight.
                        int menuX = this.centerX - 20;

                        drawShadowedText(graphics, this.texts[78], this.centerX, this.centerY - (this.lineHeight * 2), 17, 1, 0x444444, 0xBBBBBB);

                        drawMenuItem(graphics, this.texts[79], menuX, this.centerY,  20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 1));

                        labelText = soundOn == 1 ? this.texts[20] : this.texts[21];
                        labelText = this.texts[22] + labelText;

                        drawMenuItem(graphics, labelText, menuX, this.centerY + lineHeight, 20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 2));

                        drawMenuItem(graphics, this.texts[80], menuX, this.centerY + (lineHeight * 2), 20, 1, 0x444444, 0xFFFFFF, 0xBBBBBB, (menuIndex == 3));

                        // The cursor is centred half a line below the selected item's top: item n
                        // starts at centerY + (n - 1) * lineHeight and the cursor at centerY + n *
                        // lineHeight - lineHeight / 2.
                        graphics.drawImage(this.world.spriteImages[44][0], this.centerX - 28, this.centerY + (menuIndex * lineHeight) - this.lineHeight / 2, 3);
                        break;

                    case 2:
                        graphics.drawImage(this.world.titleImage, this.centerX, 0x1A, 3);
                        // Past level 5, resumeLevel is zeroed on each paint of this screen,
                        // disabling Continue, and texts 81-84 are shown; otherwise texts 85-90.
                        if (GameWorld.level > 5) {
                            GameWorld.resumeLevel = 0;

                            drawShadowedText(graphics, this.texts[81], this.centerX, this.centerY - this.lineHeight * 2, 17, 1, 0x444444, 0xBBBBBB);
                            drawShadowedText(graphics, this.texts[82], this.centerX, this.centerY, 17, 1, 0x444444, 0xFFFFFF);
                            drawShadowedText(graphics, this.texts[83], this.centerX, this.centerY + (this.lineHeight * 1), 17, 1, 0x444444, 0xFFFFFF);
                            drawShadowedText(graphics, this.texts[84], this.centerX, this.centerY + (this.lineHeight * 2), 17, 1, 0x444444, 0xFFFFFF);
                            break;
                        }
                        else {
                            graphics.drawImage(this.world.titleImage, this.centerX, 0x1A, 3);
                            drawShadowedText(graphics, this.texts[85], this.centerX, this.centerY - this.lineHeight * 2, 17, 1, 0x444444, 0xBBBBBB);
                            drawShadowedText(graphics, this.texts[86], this.centerX, this.centerY, 17, 1, 0x444444, 0xFFFFFF);
                            drawShadowedText(graphics, this.texts[87], this.centerX, this.centerY + (this.lineHeight * 1), 17, 1, 0x444444, 0xFFFFFF);
                            drawShadowedText(graphics, this.texts[88], this.centerX, this.centerY + (this.lineHeight * 2), 17, 1, 0x444444, 0xFFFFFF);
                            drawShadowedText(graphics, this.texts[89], this.centerX, this.centerY + (this.lineHeight * 3), 17, 1, 0x444444, 0xFFFFFF);
                            drawShadowedText(graphics, this.texts[90], this.centerX, this.centerY + (this.lineHeight * 4), 17, 1, 0x444444, 0xFFFFFF);

                            break;
                        }
                }

                // The bottom hint appears only once hintTimer passes 20: texts[105] on the two
                // menus, texts[104] on every other screen drawn through the gate.
                if (this.screenState == 4 || this.screenState == 1) {
                    if (hintTimer > 20) {
                        drawShadowedText(graphics, this.texts[105], this.centerX, this.screenHeight - this.lineHeight - 3, 17, 1, 0, 0xFFFFFF);
                    }
                } else if (hintTimer > 20) {
                    drawShadowedText(graphics, this.texts[104], this.centerX, this.screenHeight - this.lineHeight - 3, 17, 1, 0, 0xFFFFFF);
                }
            }

            // The asset load runs outside the slideOffset gate, so it proceeds even after the
            // starting key lowered slideOffset by 120. Starting from 2, four paints show
            // texts[106] with the step at 3, 4, 5 and 6, and the load happens in the paint that
            // reaches 6.
            if (this.transitionStep > 1) {
                this.transitionStep++;

                 drawShadowedText(graphics, this.texts[106], this.centerX, this.centerY - (this.lineHeight * 2) + 4, 17, 1, 0, 0xFFFFFF); 

                if (this.transitionStep > 5) {
                    try {
                        // The title art replaces the constructor's picture; a failed load leaves
                        // the previous images in place.
                        this.world.picture = Image.createImage("/titlechar.png");
                        this.world.heading = Image.createImage("/titleheading.png");
                    } catch (Exception ex) {
                    }

                    // Restamping lastInputTime makes the title screen wait 2000 ms before a key
                    // counts.
                    this.lastInputTime = System.currentTimeMillis();
                    this.screenState = 0;
                    this.sounds.playSound(6);
                    // The world's pak data and images load in this same paint, after the title
                    // art.
                    this.world.loadPakData();
                    this.world.loadImages();
                    this.transitionStep = 0;
                }
            }
        }
    }

    // Stores the score in the slot of the current difficulty when it beats the saved one
    private void saveBestScore() {
        this.saveStore.seekRead(difficulty);

        int best;
        // A zero entry counts as empty and is always overwritten. Example: with 120 stored and a
        // score of 150, 150 is written; with 200 stored, 200 is kept.
        if ((best = this.saveStore.readFirst()) < GameWorld.score || best == 0) {
            this.saveStore.seekWrite(difficulty);
            this.saveStore.writePair(GameWorld.score, 0);
        }
    }

    /**
     * Writes the two values the constructor reads back: sound in entry 10 and difficulty in entry
     * 11, each paired with 0.
     */
    private void saveSettings() {
        this.saveStore.seekWrite(10);
        this.saveStore.writePair(soundOn, 0);
        this.saveStore.seekWrite(11);
        this.saveStore.writePair(difficulty, 0);
    }
}
