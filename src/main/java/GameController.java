/*
 * Drives the game's state machine and its screens. Callers ask for a state with setNextState,
 * applyStateChange runs that state's one-time entry routine and commits the switch,
 * updateCurrentState runs the per-tick routine of the current state, and drawCurrentScreen paints
 * it. Startup passes through states 1, 2, 3, 9, 8 and 7 (resources, settings, language and sound
 * choice, start prompt) to the main menu in state 4. From there, menu actions lead through name
 * entry, setup and continue screens, and advanceFlow picks the way into play in state 5. Options
 * live in Menu.pageCounters, become game values through applySetting and are saved with the name
 * and flags in the SETTINGS record. Text and grid pages (states 11 and 12) share the header, body,
 * scroll and return fields that the page builders fill.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController
{
    /**
     * When true, drawCurrentScreen paints only the black in-game overlay and skips the state's own
     * screen. setupNewGameMode sets it for every game kind it handles.
     */
    public static boolean                  overlayShown;
    /**
     * State ids run from 0 to 21. currentState is the state whose update and draw routines run. It
     * changes in applyStateChange, or where a routine assigns it together with nextState to skip
     * the entry step.
     */
    public static byte                     currentState;
    /**
     * Requested state. applyStateChange never commits a negative value or one above 21.
     */
    public static byte                     nextState;
    /**
     * State that was left by the latest switch committed through applyStateChange.
     */
    public static byte                     previousState;
    private static byte                    spareByteA;
    private static byte                    spareByteB;
    public static BitmapFont               secondaryFont;
    public static BitmapFont               textRenderer;
    /**
     * Set true on every switch committed by applyStateChange, and passed to CareerManager.paint
     * while in state 5.
     */
    private static boolean                 loadingFlag;
    public static TextTable                textBundle;
    public static Image                    titleImage;
    public static Image                    splashImage;
    public static Image                    overlayImage;
    /**
     * For gameKind 1, selects the fixed game-link table values in setupNewGameMode, intro text 467
     * in advanceFlow and the overlay image in drawCurrentScreen.
     */
    public static boolean                  gameLinkActive;
    /**
     * Top of the menu stack. openMenuById hands the previous top to Menu.loadItem, and popScreen
     * replaces this with whatever close() returns. It is null between screens and during play.
     */
    public static Menu                     currentScreen;
    /**
     * Four 32 by 32 dither tiles, built by buildTransitionImages and layered by drawShadowTiles.
     */
    public static Image[]                  transitionImages;
    /**
     * loadStep counts the finished loading steps and drawnStep the last one painted, so
     * drawLoadingScreen paints once per step.
     */
    public static byte                     loadStep;
    public static byte                     drawnStep;
    /**
     * Mode 0 to 6 chosen for quick match or through options 15 and 17. The overlay shows text 100
     * plus this value as its title, so mode 3 shows text 103.
     */
    public static byte                     pendingMode;
    // Each row: left soft key frame, right soft key frame, slide-in flag
    public static final byte[][]           directionTable = { new byte[] { -1, -1, 0 }, new byte[] { -1, 2, 0 }, new byte[] { 49, 2, 1 }, new byte[] { 1, 2, 1 }, new byte[] { 49, -1, 0 },
            new byte[] { 49, 48, 0 }, new byte[] { -1, 48, 0 } };
    /**
     * Editable name held in exactly 8 slots padded with spaces once it is loaded or edited. Null
     * means no name has been set, which makes saveSettings store a zero length.
     */
    public static char[]                   playerNameChars;
    /**
     * Trimmed display form of playerNameChars. It is written to the SETTINGS record and copied to
     * the player when typing is confirmed.
     */
    public static String                   playerNameText = "YOU";
    public static boolean                  maleAvatar   = true;
    /**
     * Row of directionTable currently shown. selectDirection compares the new row with this one
     * before replacing it.
     */
    public static byte                     currentDirectionIndex;
    /**
     * Per-slot offset (0 left, 1 right) that pushes a soft-key hint below the screen bottom. It
     * shrinks by 4 on each decayDirectionCooldowns call, so the hint slides into view.
     */
    public static short[]                  directionCooldowns;
    /**
     * Once true, state 14 skips its editor and moves straight to state 20. Saved in SETTINGS.
     */
    public static boolean                  nameEntryDone;
    /**
     * Once true, advanceFlow stops sending gameKind 0 to the setup screen in state 15. Saved in
     * SETTINGS.
     */
    public static boolean                  quickSetupDone;
    /**
     * Index into pakNames, languageLines and gameLinkPropertyNames. A value of -1 means no
     * language is loaded, so the next switchLanguage call loads its tables even for language 0.
     */
    public static byte                     languageIndex;
    public static boolean[]                tutorialOffered;
    /**
     * Result of the save check made on entering state 20. When false, updateContinueInput goes
     * straight to advanceFlow.
     */
    public static boolean                  canContinue;
    static boolean                         splashDrawn;
    static int                             scratchA;
    static int                             scratchB;
    static final short[]                   defaultShorts;
    static final byte[]                    defaultBytes;
    static int                             frameCounter;
    static final String[][]                languageLines;
    static final Fixed                     hintOffsetXRatio;
    static final Fixed                     hintOffsetYRatio;
    /**
     * Pixel position of the tutorial hint text in state 16. It is computed from the two ratios
     * each time that state is entered.
     */
    private static int                     hintOffsetX;
    private static int                     hintOffsetY;
    static final Fixed                     promptYRatio;
    /**
     * Y of the start-prompt text, 0.850 of the screen height. On a 320-pixel screen this is 272.
     */
    public static int                      promptY;
    static final short[]                   helpTextIds;
    /**
     * Help text assembled once by enterHelpState and reused on later visits. helpScrollY is its
     * top edge: it starts at the screen bottom and falls by one pixel per tick.
     */
    private static char[]                  helpText;
    private static int                     helpScrollY;
    private static int                     helpTextHeight;
    public static char[]                   headerText;
    public static char[][]                 bodyTexts;
    /**
     * Behaviour of a text page in state 11. Mode 1 accepts OK and cancel keys, mode 3 also scrolls
     * the first column, and modes 0 and 2 accept only the OK key.
     */
    public static int                      pageMode;
    /**
     * State that was current when a page opened. Every page builder records it.
     */
    public static byte                     returnState;
    /**
     * States requested when a page is confirmed, or cancelled in page mode 1.
     */
    public static byte                     okState;
    public static byte                     cancelState;
    /**
     * Font used for pages and grids. initLayoutMetrics points it at textRenderer, so it is null
     * before updateIntroState runs.
     */
    private static BitmapFont              activeFont;
    /**
     * scrollOffset is the y where page or grid content starts. scrollLimit is both its starting
     * value and its maximum, and it is also the height of the clipped bands above and below the
     * content.
     */
    public static int                      scrollLimit;
    public static int                      scrollOffset;
    /**
     * X position and anchor bits for each of the up to three body columns. The flags are ORed with
     * the top anchor when drawn.
     */
    public static int[]                    columnX;
    public static int[]                    columnFlags;
    /**
     * Hint row saved when a page opens. updateScrollInput restores it when a grid is left.
     */
    public static int                      savedDirectionIndex;
    public static final Fixed              headerYRatio;
    public static int                      headerY;
    public static int                      bodyX;
    /**
     * When true, leaving a text page clears the menu selection and restarts the menu animation on
     * currentScreen.
     */
    public static boolean                  scrollEnabled;
    /**
     * Side margin, about 5.5% of the screen width. It is also the left x of every column set built
     * in initLayoutMetrics.
     */
    public static int                      marginX;
    /**
     * Top offset used by most text pages, about 15.5% of the screen height.
     */
    public static int                      marginY;
    /**
     * Two-column x sets. columnsA starts the second column at mid-screen plus marginX, columnsB at
     * mid-screen minus half the margin, and columnsC at the right margin for right-anchored text.
     */
    public static int[]                    columnsA;
    public static int[]                    columnsB;
    public static int[]                    columnsC;
    static final Fixed                     marginYRatio;
    static final Fixed                     marginXRatio;
    /**
     * Anchor bits per column for multi-column pages.
     */
    static final int[]                     pairSpacing;
    static final int[]                     pairSpacingAlt;
    /**
     * Built-in grids for the hand pages. Each grid and its caption-id array must have the same
     * number of rows.
     */
    static final Card[][]                  handRankingCards;
    static final Card[][]                  lowHandCards;
    static final int[]                     handRankingLabelIds;
    static final int[]                     lowHandLabelIds;
    /**
     * Grid shown in state 12, with one caption per row. activeKeys holds the text ids for the
     * built-in grids and is not read by showBestHands.
     */
    public static int[]                    activeKeys;
    public static Card[][]                 activeGrid;
    public static char[][]                 activeLabels;
    static final Fixed                     gridTopRatio;
    /**
     * Total pixel height of the grid rows and captions. It stops upward scrolling once the last
     * row is in view.
     */
    public static int                      totalHeight;
    /**
     * Set to 0 while the name-entry menu takes input, and to 1 while characters are typed into
     * playerNameChars.
     */
    public static byte                     nameStage;
    /**
     * The two avatar images, loaded when name entry opens. Menu.pageCounters[22] picks one of
     * them.
     */
    public static Image[]                  nameImages;
    private static final int[]             careerLabelIds;
    public static final String[][]         pakNames;
    public static final String[]           gameLinkPropertyNames;

    /**
     * Each image has 1024 pixels (32 by 32). The loop marks the pixel at the image's offset and
     * every fifth one after it, so image 0 covers indexes 0, 5, 10 and image 2 covers 1, 6, 11.
     * Unmarked pixels stay 0, which is fully transparent because the images are created with
     * alpha.
     */
    public static void buildTransitionImages()
    {
        GameController.transitionImages = new Image[4];
        // every fifth pixel is black, starting at a different offset per image
        final int[] array = { 0, 2, 1, 3 };
        for (int i = 0; i < 4; ++i)
        {
            final int[] rgb = new int[1024];
            for (int j = array[i]; j < rgb.length; j += 5)
                rgb[j] = -16777216;
            GameController.transitionImages[i] = Image.createRGBImage(rgb, 32, 32, true);
        }
    }

    /**
     * Darkens the rectangle at (n, n2), n3 wide and n4 high, by tiling it with transitionImages 0
     * up to n5. Level 0 draws one pattern, one dark pixel in five; level 3 draws all four offsets,
     * four dark pixels in five. Levels outside 0 to 3 draw nothing. The caller's clip is saved,
     * narrowed to the rectangle so edge tiles are cut off, and then restored.
     * buildTransitionImages must have run first.
     */
    public static void drawShadowTiles(final Graphics graphics, int n, final int n2, final int n3, final int n4, final int n5)
    {
        if (n5 < 0 || n5 >= 4)
            return;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(n, n2, n3, n4);
        int n6 = 0;
        int n7 = 0;
        switch (n5)
        {
            default:
            {
                n6 = 0;
                n7 = 0;
                break;
            }
            case 1:
            {
                n6 = 32;
                n7 = 0;
                break;
            }
            case 2:
            {
                n6 = 0;
                n7 = 32;
                break;
            }
            case 3:
            {
                n6 = 32;
                n7 = 32;
                break;
            }
        }
        // n walks across each tile row from the left edge saved in n8, and i walks down the rows.
        // Both step by the 32-pixel tile size, so a 100-pixel-wide area gets tiles at 0, 32, 64
        // and 96 from its left edge.
        final int n8 = n;
        int i = n2;
        while (i < n2 + n4)
        {
            while (n < n8 + n3)
            {
                for (int j = 0; j <= n5; ++j)
                    Sprites.drawRegion(graphics, GameController.transitionImages[j], n, i, 0, 0, 32, 32, 20, 0);
                n += 32;
            }
            i += 32;
            n = n8;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Requests state 1 and always reports true.
     */
    public static boolean goToNextState()
    {
        setNextState((byte)1);
        return true;
    }

    public static void setNextState(final byte nextState)
    {
        GameController.nextState = nextState;
    }

    public static int getCurrentState()
    {
        return GameController.currentState;
    }

    /**
     * Commits a requested state. Nothing happens while nextState equals currentState, and a
     * negative or unknown nextState leaves currentState alone. Otherwise the entry routine for
     * nextState runs first, then previousState and currentState are updated and loadingFlag is
     * set. currentState is copied from nextState after the entry call, so an entry routine that
     * requested yet another state would have it committed without that state's own entry.
     */
    public static void applyStateChange()
    {
        if (GameController.currentState == GameController.nextState)
            return;
        if (GameController.nextState >= 0)
        {
            switch (GameController.nextState)
            {
                // These states need no entry work. Their pages or screens are prepared by the
                // routine that requested them.
                case 0:
                case 11:
                case 12:
                case 18:
                case 21:
                {
                    break;
                }
                case 1:
                {
                    enterIdleState();
                    break;
                }
                case 2:
                {
                    enterBlankState();
                    break;
                }
                case 3:
                {
                    enterPausedState();
                    break;
                }
                case 4:
                {
                    enterMainMenu();
                    break;
                }
                case 5:
                {
                    startGameState();
                    break;
                }
                case 6:
                {
                    enterGameMenu();
                    break;
                }
                case 7:
                {
                    enterStartPrompt();
                    break;
                }
                case 8:
                {
                    openScreenWithCode(1, 4);
                    break;
                }
                case 9:
                {
                    openScreenWithCode(0, 4);
                    break;
                }
                case 10:
                {
                    enterHelpState();
                    break;
                }
                case 13:
                {
                    enterNoopState();
                    break;
                }
                case 14:
                {
                    enterNameEditState();
                    break;
                }
                case 15:
                {
                    enterSetupState();
                    break;
                }
                // Tutorial prompt. The yes/no menu comes from scene 8, and hint text 151 is
                // wrapped to the width left between the two side offsets. On a 240-pixel screen
                // with an offset of 10 that is 240 - 2 × 10 = 220 pixels.
                case 16:
                {
                    openScreenWithCode(8, 4);
                    GameController.hintOffsetX = Fixed.mul(GameController.hintOffsetXRatio, Fixed.fromInt(Device.width)).toInt();
                    GameController.hintOffsetY = Fixed.mul(GameController.hintOffsetYRatio, Fixed.fromInt(Device.height)).toInt();
                    GameController.textRenderer.wrapText(GameController.textBundle.get(151), Device.width - (GameController.hintOffsetX << 1));
                    break;
                }
                case 17:
                {
                    resetAllData();
                    break;
                }
                case 19:
                {
                    enterTournamentSetup();
                    break;
                }
                case 20:
                {
                    enterContinueState();
                    break;
                }
                default:
                    return;
            }
            GameController.loadingFlag = true;
            GameController.previousState = GameController.currentState;
            GameController.currentState = GameController.nextState;
        }
    }

    /**
     * Per-tick driver: commits any pending switch, then runs the update routine of the current
     * state. It returns true only for state 0 and unknown states. While the device is suspended it
     * returns false and does nothing, unless CareerManager.phase is 1.
     */
    public static boolean updateCurrentState()
    {
        if (Device.suspended && CareerManager.phase != 1)
            return false;
        applyStateChange();
        switch (GameController.currentState)
        {
            case 0:
            {
                return true;
            }
            case 1:
            {
                updateIntroState();
                return false;
            }
            case 2:
            {
                // State 2's tick loads most resources in one call and then moves on to state 3.
                enterLoadingState();
                return false;
            }
            case 3:
            {
                loadSoundsAndSettings();
                return false;
            }
            case 4:
            {
                runScreenInput();
                return false;
            }
            case 5:
            {
                updateGameState();
                return false;
            }
            case 6:
            {
                updateGameMenu();
                return false;
            }
            case 7:
            {
                updateStartPrompt();
                return false;
            }
            case 8:
            {
                updateSoundMenu();
                return false;
            }
            case 9:
            {
                updateLanguageMenu();
                return false;
            }
            case 10:
            {
                updateHelpScroll();
                return false;
            }
            case 11:
            {
                updateSelectionInput();
                return false;
            }
            case 12:
            {
                updateScrollInput();
                return false;
            }
            case 13:
            {
                openGameLinkUrl();
                return false;
            }
            case 14:
            {
                updateNameEdit();
                return false;
            }
            case 15:
            {
                updateSetupInput();
                return false;
            }
            case 16:
            {
                updateTutorialPrompt();
                return false;
            }
            // State 17 deletes data on entry and returns to the main menu on its first tick.
            case 17:
            {
                goToTitle();
                return false;
            }
            case 18:
            {
                return false;
            }
            case 19:
            {
                updateTournamentSetup();
                return false;
            }
            case 20:
            {
                updateContinueInput();
                return false;
            }
            case 21:
            {
                resumeDirectionFlow();
                return false;
            }
            default:
            {
                return true;
            }
        }
    }

    /**
     * Paints the landscape warning on a fixed 320 by 240 area: a black background with white lines
     * in the current language. Each line is centred on x 160 with its bottom at the running y,
     * which starts at 120 and moves down by the font height plus 2. languageIndex must be 0 to 4
     * here.
     */
    static void drawLandscapeWarning(final Graphics graphics)
    {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        if (!GameController.splashDrawn)
            GameController.splashDrawn = true;
        graphics.fillRect(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        int n = 160;
        int n2 = 120;
        for (int i = 0; i < GameController.languageLines[GameController.languageIndex].length; ++i)
        {
            graphics.drawString(GameController.languageLines[GameController.languageIndex][i], n, n2, 1 | 0x20);
            n2 += graphics.getFont().getHeight() + 2;
        }
    }

    /**
     * Paints the current state's screen; n and n2 are the size of the paint area. States 0, 13,
     * 17, 18 and 21 draw nothing.
     */
    public static void drawCurrentScreen(final Graphics graphics, final int n, final int n2)
    {
        if (GameController.overlayShown)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, n, n2);
            // Shows text 10 or 56 depending on quickMatch, the pendingMode title unless gameKind
            // is 2, and overlayImage only for a game-link table.
            GameController.activeFont.drawText(graphics, GameController.textBundle.get(CardTable.quickMatch ? 10 : 56), 2, Device.height - 2, 36);
            if (CardTable.gameKind != 2)
                GameController.activeFont.drawText(graphics, GameController.textBundle.get(100 + GameController.pendingMode), 2, 2, 20);
            if (CardTable.gameKind == 1 && GameController.gameLinkActive)
                graphics.drawImage(GameController.overlayImage, Device.width >> 1, Device.height >> 1, 3);
            return;
        }
        switch (GameController.currentState)
        {
            case 1:
            {
                drawSplashScreen(graphics, n, n2);
                break;
            }
            case 2:
            {
                drawLoadingScreen(graphics, n, n2);
                break;
            }
            case 3:
            {
                drawEmptyScreen(graphics, n, n2);
                break;
            }
            case 4:
            {
                drawSelectedScreen(graphics, n, n2);
                break;
            }
            case 5:
            {
                drawAnimatedScreen(graphics, n, n2);
                break;
            }
            case 6:
            {
                drawMenuBackground(graphics, n, n2);
                break;
            }
            case 7:
            {
                drawOverlayScreen(graphics, n, n2);
                break;
            }
            case 8:
            {
                // State 8 fixes the device size at 240 by 320 in portrait before drawing the sound
                // menu.
                Device.width = 240;
                Device.height = 320;
                Device.portraitForced = true;
                drawPlayScreen(graphics, n, n2);
                break;
            }
            case 9:
            {
                drawPlayScreen(graphics, n, n2);
                break;
            }
            case 10:
            {
                drawHelpScreen(graphics, n, n2);
                break;
            }
            case 11:
            {
                drawMultiLineText(graphics);
                break;
            }
            case 12:
            {
                drawGridPage(graphics, GameController.activeGrid, GameController.activeLabels);
                break;
            }
            case 14:
            {
                drawNameEditScreen(graphics, n, n2);
                break;
            }
            case 15:
            case 19:
            {
                drawSelectedScreenAlt(graphics, n, n2);
                break;
            }
            case 16:
            {
                drawPlayScreen(graphics, n, n2);
                GameController.textRenderer.drawText(graphics, GameController.textBundle.get(151), GameController.hintOffsetX, GameController.hintOffsetY, 20);
                break;
            }
            case 20:
            {
                drawFallbackScreen(graphics, n, n2);
                break;
            }
        }
    }

    /**
     * Opens scene n as a new root menu with no parent, so a popScreen from it yields null, and
     * shows hint row n2.
     */
    private static void openScreenWithCode(final int n, final int n2)
    {
        GameController.currentScreen = null;
        GameController.currentScreen = Menu.loadItem(GameController.textBundle, n, Menu.sceneData[n], null);
        selectDirection(n2);
    }

    /**
     * currentScreen is painted at the Menu hint position only when Menu.renderFrame reports that
     * it drew a frame. The soft-key hints are painted either way.
     */
    private static void drawPlayScreen(final Graphics graphics, final int n, final int n2)
    {
        if (Menu.renderFrame(graphics) && GameController.currentScreen != null)
            GameController.currentScreen.paint(graphics, GameController.textRenderer, Menu.hintX, Menu.hintY, Menu.hintFlags, false);
        drawDirectionHints(graphics);
    }

    /**
     * Switches the soft-key hint row. A slot gets a slide-in offset equal to its frame height only
     * when the new row has a frame there, that frame differs from the one shown now, and the new
     * row's slide flag is set; otherwise its offset is cleared at once. Moving from row 4 {49, -1}
     * to row 3 {1, 2, slide} changes both slots, so each starts one frame height below the edge.
     * Moving from row 4 to row 5 {49, 48, no slide} clears both offsets.
     */
    public static void selectDirection(final int currentDirectionIndex)
    {
        for (int i = 0; i <= 1; ++i)
        {
            final byte b = GameController.directionTable[currentDirectionIndex][i];
            if (b > -1 && b != GameController.directionTable[GameController.currentDirectionIndex][i] && (GameController.directionTable[currentDirectionIndex][2] & 0x1) != 0x0)
                GameController.directionCooldowns[i] = (short)CareerManager.layerNormal.getFrameHeight(b);
            else
                GameController.directionCooldowns[i] = 0;
        }
        GameController.currentDirectionIndex = (byte)currentDirectionIndex;
    }

    /**
     * Each call moves a hint 4 pixels closer to its resting place, never past 0. An offset of 18
     * reaches 0 after five calls: 14, 10, 6, 2, 0.
     */
    public static void decayDirectionCooldowns()
    {
        for (int i = 0; i <= 1; ++i)
            if (GameController.directionCooldowns[i] > 0)
            {
                GameController.directionCooldowns[i] -= 4;
                if (GameController.directionCooldowns[i] < 0)
                    GameController.directionCooldowns[i] = 0;
            }
    }

    /**
     * True when a soft key whose hint frame is type 1 (frame 1 or 48) was pressed. Key bit 131072
     * counts for the left slot and 262144 for the right. In row 5 {49, 48} only the right key
     * counts here.
     */
    public static boolean isPrimaryPressed()
    {
        return (getDirectionType(0) == 1 && Device.isKeyPressed(131072)) || (getDirectionType(1) == 1 && Device.isKeyPressed(262144));
    }

    /**
     * True for key mask 65568 in any row, or for a soft key whose frame is type 0 (frame 49). A
     * type 2 frame (frame 2) triggers neither this check nor isPrimaryPressed, so in row 1 {-1, 2}
     * the right key does nothing.
     */
    public static boolean isSecondaryPressed()
    {
        return Device.isKeyPressed(65568) || (getDirectionType(1) == 0 && Device.isKeyPressed(262144)) || (getDirectionType(0) == 0 && Device.isKeyPressed(131072));
    }

    /**
     * Hint frame in slot n (0 left, 1 right) of the current row. A value of -1 means no hint.
     */
    public static int getDirectionKey(final int n)
    {
        return GameController.directionTable[GameController.currentDirectionIndex][n];
    }

    /**
     * Classifies the slot's frame: 1 and 48 give 1, 2 gives 2, and 49 gives 0. A frame of -1, or
     * any other frame, gives -1.
     */
    public static int getDirectionType(final int n)
    {
        switch (getDirectionKey(n))
        {
            default:
            {
                return -1;
            }
            case 1:
            case 48:
            {
                return 1;
            }
            case 2:
            {
                return 2;
            }
            case 49:
            {
                return 0;
            }
        }
    }

    /**
     * Draws the current row's frames from CareerManager.layerNormal, anchored at the bottom-left
     * and bottom-right corners, each lowered by its slide offset. For languages after the first,
     * frame 2 is replaced by 2 + languageIndex, so language 3 draws frame 5.
     */
    public static void drawDirectionHints(final Graphics graphics)
    {
        if (GameController.directionTable[GameController.currentDirectionIndex] == null)
            return;
        final int height = Device.height;
        final int n = GameController.directionTable[GameController.currentDirectionIndex][0];
        final int n2 = height + GameController.directionCooldowns[0];
        if (n > -1)
        {
            int n3 = n;
            if (n == 2 && GameController.languageIndex > 0)
                n3 += GameController.languageIndex;
            CareerManager.layerNormal.drawFrame(graphics, n3, 1, height + GameController.directionCooldowns[0], 36);
        }
        final int n4 = GameController.directionTable[GameController.currentDirectionIndex][1];
        if (n4 > -1)
        {
            int n5 = n4;
            if (n4 == 2 && GameController.languageIndex > 0)
                n5 += GameController.languageIndex;
            CareerManager.layerNormal.drawFrame(graphics, n5, Device.width - 1, height + GameController.directionCooldowns[1], 40);
        }
    }

    /**
     * Returns the height of the taller hint frame in the current row. It is 0 when neither slot
     * has a frame or the sprite layer is not loaded yet. drawSelectedScreen uses it to keep child
     * menus above this band.
     */
    public static int getMaxDirectionValue()
    {
        if (CareerManager.layerNormal == null)
            return 0;
        int frameHeight = 0;
        final byte b = GameController.directionTable[GameController.currentDirectionIndex][0];
        if (b > -1)
            frameHeight = CareerManager.layerNormal.getFrameHeight(b);
        final byte b2 = GameController.directionTable[GameController.currentDirectionIndex][1];
        if (b2 > -1 && frameHeight < CareerManager.layerNormal.getFrameHeight(b2))
            frameHeight = CareerManager.layerNormal.getFrameHeight(b2);
        return frameHeight;
    }

    /**
     * Requests a repaint and then blocks in serviceRepaints until the pending paint is delivered,
     * so the screen is current when this returns.
     */
    public static void repaintCanvas()
    {
        Device.canvas.repaint();
        Device.canvas.serviceRepaints();
    }

    /**
     * Writes the settings into an in-memory stream first, then stores the bytes as record 1 of
     * SETTINGS. If a write throws, errorCode becomes 8 and the bytes gathered up to that point are
     * still stored.
     */
    public static void saveSettings()
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try
        {
            // Record layout, read back in the same order by loadSettings: one byte (the length of
            // playerNameChars, or 0 when it is null), the name as UTF only when
            // playerNameChars is set, nameEntryDone, quickSetupDone, 42 ints of Menu.pageCounters, then
            // 7 unlock flags. Any change must be made in both methods.
            if (GameController.playerNameChars != null)
            {
                dataOutputStream.writeByte(GameController.playerNameChars.length);
                dataOutputStream.writeUTF(GameController.playerNameText);
            }
            else
                dataOutputStream.writeByte(0);
            dataOutputStream.writeBoolean(GameController.nameEntryDone);
            dataOutputStream.writeBoolean(GameController.quickSetupDone);
            for (int i = 0; i < 42; ++i)
                dataOutputStream.writeInt(Menu.pageCounters[i]);
            for (int j = 0; j < 7; ++j)
                dataOutputStream.writeBoolean(GameController.tutorialOffered[j]);
        }
        catch (Exception ex)
        {
            Device.errorCode = 8;
        }
        Storage.write("SETTINGS", 1, byteArrayOutputStream.toByteArray());
    }

    /**
     * Reads record 1 of SETTINGS in the layout saveSettings writes. It returns false when the
     * record is missing or any read fails (setting errorCode 9); fields read before a failure keep
     * their new values. It returns true after all fields are read. A zero length byte keeps the
     * current playerNameChars and playerNameText.
     */
    public static boolean loadSettings()
    {
        final byte[] data = Storage.read("SETTINGS", 1);
        if (data == null)
            return false;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try
        {
            if (dataInputStream.readByte() > 0)
            {
                GameController.playerNameText = dataInputStream.readUTF();
                // The name is padded with spaces into exactly 8 slots for the editor. A stored
                // name longer than 8 makes getChars throw, so the load fails and
                // loadSoundsAndSettings deletes the record.
                GameController.playerNameChars = new char[8];
                for (int i = 0; i < 8; ++i)
                    GameController.playerNameChars[i] = ' ';
                GameController.playerNameText.getChars(0, GameController.playerNameText.length(), GameController.playerNameChars, 0);
            }
            GameController.nameEntryDone = dataInputStream.readBoolean();
            GameController.quickSetupDone = dataInputStream.readBoolean();
            for (int j = 0; j < 42; ++j)
                Menu.pageCounters[j] = dataInputStream.readInt();
            for (int k = 0; k < 7; ++k)
                GameController.tutorialOffered[k] = dataInputStream.readBoolean();
            return true;
        }
        catch (Exception ex)
        {
            Device.errorCode = 9;
            return false;
        }
    }

    private static void enterIdleState()
    {
    }

    /**
     * State 1's single tick. It builds the dither tiles, loads both fonts and the splash, title
     * and overlay images from R0.PAK, and computes layout metrics, which needs textRenderer. It
     * then resets the loading step counters and requests state 2.
     */
    private static void updateIntroState()
    {
        buildTransitionImages();
        GameController.secondaryFont = new BitmapFont(MIDletMM.instance, "R0.PAK", 11, 12);
        GameController.splashImage = PakReader.loadImage("R0.PAK", 0, MIDletMM.instance);
        GameController.titleImage = PakReader.loadImage("R0.PAK", 1, MIDletMM.instance);
        GameController.textRenderer = new BitmapFont(MIDletMM.instance, "R0.PAK", 13, 14);
        initLayoutMetrics();
        GameController.overlayImage = PakReader.loadImage("R0.PAK", 7, MIDletMM.instance);
        GameController.loadStep = 0;
        GameController.drawnStep = 0;
        setNextState((byte)2);
    }

    /**
     * Draws nothing until splashImage is loaded. After that it draws a white canvas with the image
     * centred.
     */
    private static void drawSplashScreen(final Graphics graphics, final int n, final int n2)
    {
        if (GameController.splashImage != null)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Device.canvas.getWidth(), Device.canvas.getHeight());
            graphics.drawImage(GameController.splashImage, Device.centerX, Device.centerY, 3);
        }
    }

    private static void enterBlankState()
    {
    }

    /**
     * Runs as state 2's tick. It loads menu images, sets the font palettes and loads the table and
     * chip images; frameCount is taken from the chip image width. It then selects language 0 so
     * that textBundle exists before text 35 is read as the default name. Finally it loads the name
     * tables, sprite layers and fighter data and requests state 3.
     */
    private static void enterLoadingState()
    {
        Menu.images = PakReader.loadImages("R0.PAK", 2, 5, MIDletMM.instance);
        GameController.secondaryFont.setPalette(1, new int[][] { { -16777216, -1 } });
        GameController.textRenderer.setPalette(1, new int[][] { { -1, -65536 } });
        GameController.textRenderer.setPalette(2, new int[][] { { -1, -16711936 } });
        CareerManager.tableImage = PakReader.loadImage("R1.PAK", 18, MIDletMM.instance);
        CareerManager.chipImage = PakReader.loadImage("R1.PAK", 19, MIDletMM.instance);
        CardTable.frameCount = CareerManager.chipImage.getWidth();
        switchLanguage(0);
        // loadStep becomes 1 here so the title image can be shown while loading goes on. System.gc
        // and Thread.yield give the collector and other threads a chance to run before the next
        // batch of loads.
        ++GameController.loadStep;
        System.gc();
        Thread.yield();
        Fighter.maleNames = TextTable.load(MIDletMM.instance, "R7.PAK", 0, 76);
        Fighter.femaleNames = TextTable.load(MIDletMM.instance, "R7.PAK", 1, 76);
        Card.sprites = new Sprites();
        Card.sprites.loadImage(MIDletMM.instance, "R4.PAK", 0);
        Card.sprites.loadFrames(MIDletMM.instance, "R4.PAK", 1);
        CareerManager.layerNormal = new Sprites();
        CareerManager.layerNormal.loadImage(MIDletMM.instance, "R4.PAK", 2);
        CareerManager.layerNormal.loadFrames(MIDletMM.instance, "R4.PAK", 3);
        Menu.sprites = new Sprites();
        Menu.sprites.loadImage(MIDletMM.instance, "R4.PAK", 14);
        Menu.sprites.loadFrames(MIDletMM.instance, "R4.PAK", 15);
        CareerManager.layerSpare = new Sprites();
        CareerManager.layerSpare.loadImage(MIDletMM.instance, "R4.PAK", 12);
        CareerManager.layerSpare.loadFrames(MIDletMM.instance, "R4.PAK", 13);
        GameController.playerNameChars = GameController.textBundle.get(35);
        GameController.playerNameText = String.valueOf(GameController.playerNameChars);
        Fighter.initArrays(20);
        Fighter.loadPackFiles();
        Fighter.loadFrameSprites("R6.PAK");
        setNextState((byte)3);
    }

    /**
     * Paints only when loadStep has moved past the last painted step. Step 1 fills the screen with
     * a solid colour and centres the title image; any other step is just marked as painted.
     */
    private static void drawLoadingScreen(final Graphics graphics, final int n, final int n2)
    {
        if (GameController.drawnStep >= GameController.loadStep)
            return;
        switch (GameController.loadStep)
        {
            case 1:
            {
                if (GameController.titleImage != null)
                {
                    graphics.setColor(11193036);
                    graphics.fillRect(0, 0, Device.width, Device.height);
                    graphics.drawImage(GameController.titleImage, Device.centerX, Device.centerY, 3);
                    break;
                }
                break;
            }
        }
        GameController.drawnStep = GameController.loadStep;
    }

    private static void enterPausedState()
    {
    }

    /**
     * State 3's tick. It loads the sounds, applies option defaults through resetSettings, then
     * overlays the saved settings. A missing or unreadable record is deleted so the next save
     * starts fresh. It ends by requesting the language menu in state 9.
     */
    private static void loadSoundsAndSettings()
    {
        Sound.loadAll();
        resetSettings();
        // With -1 here, the choice made in the language menu always reloads its text tables, even
        // when it is language 0, which was loaded in state 2.
        GameController.languageIndex = -1;
        if (!loadSettings())
            Storage.delete("SETTINGS");
        // The saved vibration, speed, talk and opponent options take effect now (2/3: sound menu; 9..21: game start).
        for (int i = 4; i < 8; ++i)
            applySetting(i);
        setNextState((byte)9);
    }

    private static void drawEmptyScreen(final Graphics graphics, final int n, final int n2)
    {
    }

    /**
     * Clears the menu selection, resets the menu animation, places the prompt at promptY and
     * starts the intro music.
     */
    private static void enterStartPrompt()
    {
        Menu.curIndex = -1;
        Menu.setAnim((byte)0);
        GameController.promptY = Fixed.mul(Fixed.fromInt(Device.height), GameController.promptYRatio).toInt();
        Sound.play(Sound.musicIntro);
    }

    /**
     * Waits for a held key in mask 196640, then requests the main menu. The key is cleared so the
     * menu does not also act on it. overlayImage is dropped so enterMainMenu reloads it from entry
     * 8.
     */
    private static void updateStartPrompt()
    {
        if (Device.isHeld(196640))
        {
            setNextState((byte)4);
            Device.clearKey(196640);
            GameController.overlayImage = null;
        }
        Menu.update();
    }

    /**
     * Draws the menu background. While overlayImage is loaded, it also draws the image centred,
     * text 2 centred at promptY and text 11 in the bottom-left corner.
     */
    private static void drawOverlayScreen(final Graphics graphics, final int n, final int n2)
    {
        Menu.drawBackground(graphics);
        if (GameController.overlayImage == null)
            return;
        Sprites.drawRegion(graphics, GameController.overlayImage, Device.width >> 1, Device.height >> 1, 0, 0, GameController.overlayImage.getWidth(), GameController.overlayImage.getHeight(), 3, 0);
        GameController.textRenderer.drawText(graphics, GameController.textBundle.get(2), Device.width >> 1, GameController.promptY, 17);
        GameController.textRenderer.drawText(graphics, GameController.textBundle.get(11), 2, Device.height - 2, 36);
    }

    /**
     * State 4 entry. It pops the previous menu, clears dialogs, frees the title and splash images
     * and makes sure overlayImage is loaded. It then opens menu 23 when game link is enabled, or
     * 24 otherwise, and seats a new player Fighter at seat 0. Re-entering state 4 through
     * setNextState therefore rebuilds the menu from its root and replaces the player.
     */
    private static void enterMainMenu()
    {
        popScreen();
        GameController.currentScreen = null;
        CareerManager.clearDialogs();
        GameController.titleImage = null;
        GameController.splashImage = null;
        if (GameController.overlayImage == null)
            GameController.overlayImage = PakReader.loadImage("R0.PAK", 8, MIDletMM.instance);
        openMenuById(Device.gameLinkEnabled ? 23 : 24);
        CardTable.player = new Fighter(0, -1, CardTable.seatScreenX(0), CardTable.seatScreenY(0), false);
    }

    /**
     * Shared menu tick. It returns -1 when it handled the input itself. Otherwise it returns the
     * action id of a chosen item it does not handle, for callers such as updateSetupInput that
     * look for 223 or 224. Keys in mask 0x3104 (the step-up bits 0x1004 plus the step-down bits
     * 0x2100) go to handleKey first. Only when handleKey returns false are they treated as a value
     * change through refreshLabel.
     */
    private static int runScreenInput()
    {
        // Restarts the intro music on menu 23 once it has stopped.
        if (GameController.currentScreen.index == 23 && Sound.currentSound == null)
            Sound.play(Sound.musicIntro);
        final int keys = Device.pollKeys();
        decayDirectionCooldowns();
        Menu.update();
        if ((keys & 0x3104) != 0x0 && !GameController.currentScreen.handleKey(4100, 8448, keys))
        {
            refreshLabel(GameController.currentScreen, keys);
            Device.clearKeys();
        }
        // A primary soft key backs out one menu level. Otherwise a secondary key acts on the
        // highlighted item.
        if (isPrimaryPressed())
            popScreen();
        else if (isSecondaryPressed())
        {
            // Any music is stopped and the click is played before the item is acted on.
            Sound.play(null);
            Sound.startPlayer(Sound.clickSound);
            final int action = GameController.currentScreen.getValue();
            // When latch() reports true, the item's option is applied, marked done, saved and
            // closed. Its value was already stored by refreshLabel.
            if (GameController.currentScreen.latch())
            {
                applySetting(GameController.currentScreen.index);
                Menu.pageDone[GameController.currentScreen.index] = true;
                saveSettings();
                popScreen();
            }
            else
            {
                final int d2 = GameController.currentScreen.index;
                int n = -1;
                // Action ids with bit 0x1000 set open a submenu whose id is in the low 12 bits, so
                // 0x1018 opens menu 24.
                if ((action & 0x1000) != 0x0)
                    openMenuById(action & 0xFFF);
                else
                {
                    switch (action)
                    {
                        // Page of text 3 in mode 1: OK requests state 4 and cancel requests state
                        // 6.
                        case 57:
                        {
                            showTextPage(null, GameController.textBundle.get(3), 1, (byte)4, (byte)6, Device.height >> 1, Device.width >> 1, 1, true);
                            break;
                        }
                        case 96:
                        {
                            // Action 96 starts the scrolling help text in state 10.
                            n = 10;
                            break;
                        }
                        case 97:
                        {
                            // OK leads to state 13, which opens Device.gameUrl. Cancel returns to
                            // the current state.
                            showTextPage(null, GameController.textBundle.get(486), 1, (byte)13, GameController.currentState, Device.height >> 1, Device.width >> 1, 1, false);
                            break;
                        }
                        case 98:
                        {
                            showTextPage(null, GameController.textBundle.get(59), 1, (byte)0, (byte)4, Device.height >> 1, Device.width >> 1, 1, true);
                            break;
                        }
                        // Actions 100 to 106 are mode detail pages. Each joins
                        // CardTable.modeValues for its mode with five label/value pairs through
                        // buildLabeledText, and titles the page with formatTitle of the same id.
                        // There is no cancel state; OK returns to the current state.
                        case 100:
                        {
                            final char[] buildLabeledText = buildLabeledText(CardTable.modeValues[0], GameController.textBundle.get(1), GameController.textBundle.get(335), GameController.textBundle.get(339), GameController.textBundle.get(343),
                                    GameController.textBundle.get(341));
                            showTextPage(formatTitle(100), buildLabeledText, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 101:
                        {
                            final char[] buildLabeledText2 = buildLabeledText(CardTable.modeValues[1], GameController.textBundle.get(1), GameController.textBundle.get(335), GameController.textBundle.get(340), GameController.textBundle.get(343),
                                    GameController.textBundle.get(341));
                            showTextPage(formatTitle(101), buildLabeledText2, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 102:
                        {
                            final char[] buildLabeledText3 = buildLabeledText(CardTable.modeValues[2], GameController.textBundle.get(1), GameController.textBundle.get(335), GameController.textBundle.get(339), GameController.textBundle.get(343),
                                    GameController.textBundle.get(342));
                            showTextPage(formatTitle(102), buildLabeledText3, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 103:
                        {
                            final char[] buildLabeledText4 = buildLabeledText(CardTable.modeValues[3], GameController.textBundle.get(1), GameController.textBundle.get(336), GameController.textBundle.get(339), GameController.textBundle.get(344),
                                    GameController.textBundle.get(342));
                            showTextPage(formatTitle(103), buildLabeledText4, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 104:
                        {
                            final char[] buildLabeledText5 = buildLabeledText(CardTable.modeValues[4], GameController.textBundle.get(1), GameController.textBundle.get(335), GameController.textBundle.get(339), GameController.textBundle.get(343),
                                    GameController.textBundle.get(341));
                            showTextPage(formatTitle(104), buildLabeledText5, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 105:
                        {
                            final char[] buildLabeledText6 = buildLabeledText(CardTable.modeValues[5], GameController.textBundle.get(338), GameController.textBundle.get(335), GameController.textBundle.get(339), GameController.textBundle.get(343),
                                    GameController.textBundle.get(341));
                            showTextPage(formatTitle(105), buildLabeledText6, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 106:
                        {
                            final char[] buildLabeledText7 = buildLabeledText(CardTable.modeValues[6], GameController.textBundle.get(337), GameController.textBundle.get(335), GameController.textBundle.get(339), GameController.textBundle.get(343),
                                    GameController.textBundle.get(341));
                            showTextPage(formatTitle(106), buildLabeledText7, 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 109:
                        {
                            // Resumes a running level directly. Both state fields are set to 5 at
                            // once, so applyStateChange sees no change and startGameState is
                            // skipped. CareerManager.resumeLevel restores the level, and the saved
                            // hint row is shown instead.
                            GameController.currentScreen = null;
                            CareerManager.resumeLevel();
                            selectDirection(CareerManager.savedDirection);
                            GameController.nextState = 5;
                            GameController.currentState = 5;
                            break;
                        }
                        case 113:
                        {
                            // Joins text 3, a line break and text 6 into one mode-1 page: OK
                            // requests state 4 and cancel state 6.
                            TextTable.resetBuffer();
                            TextTable.buffer.insert(0, GameController.textBundle.get(3));
                            TextTable.buffer.append('\n');
                            TextTable.buffer.append(GameController.textBundle.get(6));
                            showTextPage(null, TextTable.bufferToChars(TextTable.buffer), 1, (byte)4, (byte)6, Device.height >> 1, Device.width >> 1, 1, true);
                            break;
                        }
                        case 122:
                        {
                            // Same layout with text 9 and header 122. OK leads to state 17, whose
                            // entry deletes the stored records, and cancel returns to state 4.
                            TextTable.resetBuffer();
                            TextTable.buffer.insert(0, GameController.textBundle.get(3));
                            TextTable.buffer.append('\n');
                            TextTable.buffer.append(GameController.textBundle.get(9));
                            showTextPage(GameController.textBundle.get(122), TextTable.bufferToChars(TextTable.buffer), 1, (byte)17, (byte)4, Device.height >> 1, Device.width >> 1, 1, true);
                            break;
                        }
                        case 158:
                        {
                            // The career choices set gameKind and go to name entry (state 14). 175
                            // and 176 differ only in gameLinkActive.
                            CardTable.gameKind = 0;
                            n = 14;
                            break;
                        }
                        case 175:
                        {
                            CardTable.gameKind = 1;
                            GameController.gameLinkActive = true;
                            n = 14;
                            break;
                        }
                        case 176:
                        {
                            CardTable.gameKind = 1;
                            GameController.gameLinkActive = false;
                            n = 14;
                            break;
                        }
                        case 205:
                        {
                            CardTable.gameKind = 2;
                            n = 14;
                            break;
                        }
                        case 208:
                        {
                            // Two-column controls page with left-anchored columns at marginX and
                            // at mid-screen plus marginX.
                            showMultiPage(GameController.textBundle.get(208), buildControlsTexts(), 0, GameController.currentState, (byte)(-1), GameController.marginY, GameController.columnsA, GameController.pairSpacing, true);
                            break;
                        }
                        case 210:
                        {
                            // Actions 210 and 211 open the built-in hand grids 0 and 1 in state
                            // 12.
                            showHandGrid((byte)0, GameController.currentState);
                            break;
                        }
                        case 211:
                        {
                            showHandGrid((byte)1, GameController.currentState);
                            break;
                        }
                        case 213:
                        {
                            showTextPage(GameController.textBundle.get(213), GameController.textBundle.get(327), 3, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 215:
                        case 216:
                        case 217:
                        case 218:
                        case 219:
                        case 220:
                        case 221:
                        {
                            // Quick match: action 215 maps to mode 0 and 221 to mode 6. The engine
                            // is started here, and state 5 follows through setNextState.
                            GameController.pendingMode = (byte)(action - 215);
                            CardTable.quickMatch = true;
                            CardTable.gameKind = 3;
                            n = 5;
                            MIDletMM.engine.start();
                            break;
                        }
                        case 222:
                        {
                            showTextPage(GameController.textBundle.get(222), buildTipsText(), 3, GameController.currentState, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
                            break;
                        }
                        case 438:
                        {
                            showMultiPage(GameController.textBundle.get(438), buildStatsText(), 3, GameController.currentState, (byte)(-1), GameController.marginY, GameController.columnsC, GameController.pairSpacingAlt, true);
                            break;
                        }
                        case 439:
                        {
                            // With no player, the stats page is shown under header 439. Otherwise
                            // the player's best hands are shown as a grid.
                            if (CardTable.player == null)
                            {
                                showMultiPage(GameController.textBundle.get(439), buildStatsText(), 3, GameController.currentState, (byte)(-1), GameController.marginY, GameController.columnsC, GameController.pairSpacingAlt, true);
                                break;
                            }
                            showBestHands(GameController.currentState);
                            break;
                        }
                        default:
                        {
                            // Unknown actions go back to the caller without any state request.
                            return action;
                        }
                    }
                    // Actions that only name a target state set n, and the request is made once
                    // after the switch.
                    if (n > -1)
                        setNextState((byte)n);
                }
            }
        }
        return -1;
    }

    /**
     * Formats option n for display and stores the possibly adjusted value in Menu.pageCounters. b marks
     * a step up and b2 a step down. Only ids 9, 10, 14, 18 and 21 are formatted; other ids get
     * null and their value is left alone.
     */
    public static char[] formatOption(final int n, int n2, final boolean b, final boolean b2)
    {
        char[] array = null;
        final int[] blindPair = new int[2];
        switch (n)
        {
            case 9:
            {
                // Multiples of 10 from 10 up are skipped in the direction of travel. Stepping up
                // from 19 gives 20 in refreshLabel and 21 here; stepping down from 21 gives 19. A
                // plain format, with neither flag set, leaves such a value as it is.
                if ((b || b2) && n2 >= 10 && n2 % 10 == 0)
                    n2 += (b ? 1 : -1);
                final int stack = CardTable.stackValue(n2);
                // The starting stack must be at least 40 big blinds. With blinds[1] at 250 the
                // minimum is 10000, and a smaller choice is replaced by the stackIndex of that
                // minimum.
                final int n3 = CardTable.blinds[1] * 40;
                if (stack < n3)
                    n2 = CardTable.stackIndex(n3);
                array = CardTable.formatStack(n2);
                break;
            }
            case 10:
            {
                // Blind option values are decoded into a small/big pair only for display.
                // CardTable.blinds is not changed until applySetting.
                CardTable.decodeBlinds(n2, blindPair);
                array = CardTable.formatBlinds(blindPair[0], blindPair[1]);
                break;
            }
            case 21:
            case 14:
            {
                array = TextTable.intToChars(n2);
                break;
            }
            case 18:
            {
                if ((b || b2) && n2 >= 10 && n2 % 10 == 0)
                    n2 += (b ? 1 : -1);
                array = CardTable.formatStack(n2);
                break;
            }
        }
        // Only formatted ids store a value, so the bounds check in refreshLabel plus any skip or
        // clamp here decide what is stored.
        if (array != null)
            Menu.pageCounters[n] = n2;
        return array;
    }

    /**
     * Steps the value of a dynamic option menu by one and rebuilds its label. Bits 0x1004 step up
     * while the value is below menu.data[1], and bits 0x2100 step down while it is above
     * menu.data[2]. Other keys, such as the 0 passed by openMenuById, just reformat the current
     * value. Example: value 4 with upper limit 4 and an up key stays 4, but formatOption still
     * runs and stores it.
     */
    public static void refreshLabel(final Menu menu, final int n)
    {
        final int n2 = Menu.pageCounters[menu.index];
        int n3 = n2;
        boolean b = false;
        boolean b2 = false;
        if ((n & 0x1004) != 0x0)
        {
            b = true;
            if (n2 < menu.data[1])
                ++n3;
        }
        else if ((n & 0x2100) != 0x0)
        {
            b2 = true;
            if (n2 > menu.data[2])
                --n3;
        }
        final char[] label = formatOption(menu.index, n3, b, b2);
        Menu.pageText[menu.index] = label;
        menu.measure(GameController.textRenderer, label);
    }

    /**
     * Turns the stored value of option n into game state. A negative stored value means unset: the
     * scene default sceneData[n][3] is stored and used instead. Option ids without a case, such as
     * 0, 1 and 8, only get that default fill.
     */
    public static void applySetting(final int n)
    {
        int n2 = 0;
        int n3 = Menu.pageCounters[n];
        if (n3 < 0)
        {
            n3 = Menu.sceneData[n][3];
            Menu.pageCounters[n] = n3;
            n2 = 1;
        }
        switch (n)
        {
            case 2:
            {
                Sound.setVolumeMode(Menu.pageCounters[n], Sound.activeVolume > 0);
                break;
            }
            case 3:
            {
                Sound.activeVolume = ((Menu.pageCounters[n] > 0) ? 1 : 0);
                break;
            }
            case 4:
            {
                Sound.vibrationEnabled = ((Menu.pageCounters[n] > 0) ? 1 : 0);
                break;
            }
            case 5:
            {
                // Speed choices map 0 to 1, 1 to 2 and 2 to 0. Other values leave gameSpeed
                // unchanged.
                switch (n3)
                {
                    case 0:
                    {
                        CardTable.gameSpeed = 1;
                        break;
                    }
                    case 1:
                    {
                        CardTable.gameSpeed = 2;
                        break;
                    }
                    case 2:
                    {
                        CardTable.gameSpeed = 0;
                        break;
                    }
                }
                break;
            }
            case 6:
            {
                switch (n3)
                {
                    case 0:
                    {
                        CardTable.aiLevel = 0;
                        break;
                    }
                    case 1:
                    {
                        CardTable.aiLevel = 1;
                        break;
                    }
                    case 2:
                    {
                        CardTable.aiLevel = 2;
                        break;
                    }
                }
                break;
            }
            case 7:
            {
                // Menu value 3 stands for 1 opponent, so 4 seats stay empty; 0 to 2 are used as they are.
                if (n3 == 3)
                {
                    CardTable.emptySeatCount = 4;
                    break;
                }
                CardTable.emptySeatCount = n3;
                break;
            }
            case 9:
            {
                CardTable.startingStack = CardTable.stackValue(n3);
                break;
            }
            case 10:
            {
                CardTable.decodeBlinds(n3, CardTable.blinds);
                // After new blinds, the stack option is raised when it is below 40 big blinds. Its
                // label is rebuilt and option 9 is applied again so startingStack follows. A big
                // blind of 500 gives a minimum of 20000.
                final int n4 = CardTable.blinds[1] * 40;
                if (CardTable.stackValue(Menu.pageCounters[9]) < n4)
                {
                    final int index = CardTable.stackIndex(n4);
                    Menu.pageCounters[9] = index;
                    Menu.pageText[9] = CardTable.formatStack(index);
                    applySetting(9);
                    break;
                }
                break;
            }
            case 11:
            {
                // The value indexes structureOptions directly, so it must fall within that table.
                CardTable.structureFlags = CardTable.structureOptions[n3];
                break;
            }
            case 12:
            {
                CardTable.blindLevel = (byte)n3;
                break;
            }
            case 13:
            {
                // Value 0 turns blind increases on; any other value turns them off.
                CardTable.blindsIncrease = n3 == 0;
                break;
            }
            case 14:
            {
                CardTable.playerCount = (byte)n3;
                break;
            }
            case 17:
            {
                GameController.pendingMode = (byte)n3;
                break;
            }
            case 15:
            {
                GameController.pendingMode = (byte)n3;
                break;
            }
            case 16:
            {
                // Options 16 and 19 both set hintsEnabled, which is on only for value 1.
                CardTable.hintsEnabled = (n3 == 1);
                break;
            }
            case 18:
            {
                Chips.baseValue = CardTable.stackValue(n3);
                break;
            }
            case 19:
            {
                CardTable.hintsEnabled = (n3 == 1);
                break;
            }
            case 20:
            {
                switch (n3)
                {
                    case 0:
                    {
                        // Value 0 and value 1 each select a fixed structureFlags set; any other
                        // value clears all flags.
                        CardTable.structureFlags = 8207;
                        break;
                    }
                    case 1:
                    {
                        CardTable.structureFlags = 4106;
                        break;
                    }
                    default:
                    {
                        CardTable.structureFlags = 0;
                        break;
                    }
                }
                break;
            }
            case 21:
            {
                CardTable.roundLimit = n3;
                break;
            }
            case 22:
            {
                // Value 0 is the MAN avatar.
                GameController.maleAvatar = (Menu.pageCounters[n] == 0);
                break;
            }
        }
    }

    /**
     * Applies options 0 to 21 except the sound options 2 and 3, filling defaults for any unset
     * value. It then clears the name, the two progress flags and all seven tutorial flags. Option
     * values that are already set are kept and applied again, not reset.
     */
    public static void resetSettings()
    {
        for (int i = 0; i < 22; ++i)
            if (2 != i && 3 != i)
                applySetting(i);
        GameController.playerNameChars = null;
        GameController.nameEntryDone = false;
        GameController.quickSetupDone = false;
        for (int j = 0; j < 7; ++j)
            GameController.tutorialOffered[j] = false;
    }

    /**
     * Pushes scene n on top of currentScreen and, for a dynamic menu, formats its value label at
     * once. A submenu shows hint row 5, which adds the primary back key; a root menu shows row 4.
     */
    public static Menu openMenuById(final int n)
    {
        GameController.currentScreen = Menu.loadItem(GameController.textBundle, n, Menu.sceneData[n], GameController.currentScreen);
        if (GameController.currentScreen.dynamic)
            refreshLabel(GameController.currentScreen, 0);
        if (GameController.currentScreen.parent != null)
            selectDirection(5);
        else
            selectDirection(4);
        return GameController.currentScreen;
    }

    /**
     * Closes the top menu and returns the menu that close() hands back. It returns null when the
     * stack was empty or becomes empty. A remaining submenu shows row 5, except in state 14, where
     * row 4 is used.
     */
    public static Menu popScreen()
    {
        if (GameController.currentScreen == null)
            return null;
        GameController.currentScreen = GameController.currentScreen.close();
        if (GameController.currentScreen == null)
            return null;
        if (GameController.currentScreen.parent != null && GameController.currentState != 14)
            selectDirection(5);
        else
            selectDirection(4);
        return GameController.currentScreen;
    }

    /**
     * Paints the menu stack and returns whether Menu.renderFrame drew this frame. A hidden top
     * menu is painted as a child: its parent is drawn first, and the child is placed at the
     * parent's returned y, to its right. The child is lifted when needed so it ends above the
     * tallest hint. Example: screen 320, hint 20, child 100 high at y 250: 250 + 100 ≥ 300, so y
     * becomes 200.
     */
    private static boolean drawSelectedScreen(final Graphics graphics, final int n, final int n2)
    {
        final boolean drawn = Menu.renderFrame(graphics);
        if (drawn && GameController.currentScreen != null)
        {
            int n3 = Menu.hintY;
            int n4 = Menu.hintX;
            boolean b = false;
            if (GameController.currentScreen.hidden)
            {
                n3 = GameController.currentScreen.parent.paint(graphics, GameController.textRenderer, n4, n3, 4, false);
                final int n5 = (Device.width >> 1) + Menu.marginX;
                final int n6 = Device.width - GameController.currentScreen.width;
                // The child's x is the smaller of mid-screen plus Menu.marginX and the x that
                // right-aligns it. Width 240, Menu.marginX 10 and child width 100 give min(130,
                // 140) = 130.
                n4 = ((n6 > n5) ? n5 : n6);
                b = true;
                final int hintHeight = getMaxDirectionValue();
                if (n3 + GameController.currentScreen.height >= Device.height - hintHeight)
                    n3 = Device.height - hintHeight - GameController.currentScreen.height;
            }
            GameController.currentScreen.paint(graphics, GameController.textRenderer, n4, n3, Menu.hintFlags, b);
        }
        drawDirectionHints(graphics);
        return drawn;
    }

    /**
     * State 10 entry. It starts the scroll at the bottom edge, pops the menu, stops the menu
     * animation and shows row 6, whose only hint is the primary key on the right.
     */
    public static void enterHelpState()
    {
        GameController.helpScrollY = Device.height;
        GameController.currentScreen = popScreen();
        Menu.setAnim((byte)(-1));
        selectDirection(6);
        if (GameController.helpText != null)
            return;
        final TextTable textBundle = GameController.textBundle;
        TextTable.resetBuffer();
        // Rules for helpTextIds: the first id is the title, -1 adds an empty line, and 266 stands
        // for Device.versionText. Every other id is a text that is wrapped and followed by a line
        // break.
        TextTable.buffer.insert(0, textBundle.get(GameController.helpTextIds[0]));
        TextTable.buffer.append('\n');
        for (int i = 1; i < GameController.helpTextIds.length; ++i)
            if (GameController.helpTextIds[i] == -1)
                TextTable.buffer.append('\n');
            else
            {
                if (GameController.helpTextIds[i] == 266)
                    TextTable.buffer.append(Device.versionText);
                else
                {
                    final char[] line = textBundle.get(GameController.helpTextIds[i]);
                    // Each text is wrapped to the screen width less 40 pixels before it is added.
                    GameController.textRenderer.wrapText(line, Device.width - 40);
                    TextTable.buffer.append(line);
                }
                TextTable.buffer.append('\n');
            }
        GameController.helpText = TextTable.bufferToChars(TextTable.buffer);
        // The total height decides when the scroll has finished.
        GameController.helpTextHeight = GameController.textRenderer.getTextHeight(GameController.helpText, 0, GameController.helpText.length);
    }

    /**
     * Moves the text up one pixel per tick. It returns to the main menu on a key in mask 1310720,
     * or once the text has fully left the top. On a 320-pixel screen with 1000 pixels of text that
     * takes 1321 ticks.
     */
    public static void updateHelpScroll()
    {
        Menu.update();
        --GameController.helpScrollY;
        if (Device.isHeld(1310720) || GameController.helpScrollY + GameController.helpTextHeight < 0)
        {
            Device.clearKeys();
            setNextState((byte)4);
        }
    }

    /**
     * Text is centred horizontally with its top at helpScrollY.
     */
    public static void drawHelpScreen(final Graphics graphics, final int n, final int n2)
    {
        Menu.drawBackground(graphics);
        GameController.textRenderer.drawText(graphics, GameController.helpText, Device.width >> 1, GameController.helpScrollY, 17);
        drawDirectionHints(graphics);
    }

    /**
     * Converts the layout ratios to pixels for the current screen. On 240 by 320, headerY is about
     * 30, marginY about 49 and marginX about 13. That gives columnsA {13, 133}, columnsB {13, 114}
     * and columnsC {13, 227}; exact values depend on how Fixed rounds.
     */
    public static void initLayoutMetrics()
    {
        GameController.activeFont = GameController.textRenderer;
        GameController.headerY = Fixed.mul(GameController.headerYRatio, Fixed.fromInt(Device.height)).toInt();
        GameController.bodyX = Fixed.mul(Menu.labelXRatio, Fixed.fromInt(Device.width)).toInt();
        GameController.marginY = Fixed.mul(GameController.marginYRatio, Fixed.fromInt(Device.height)).toInt();
        GameController.marginX = Fixed.mul(GameController.marginXRatio, Fixed.fromInt(Device.width)).toInt();
        GameController.columnsA = new int[] { GameController.marginX, GameController.marginX + (Device.width >> 1) };
        GameController.columnsB = new int[] { GameController.marginX, (Device.width >> 1) - (GameController.marginX >> 1) };
        GameController.columnsC = new int[] { GameController.marginX, Device.width - GameController.marginX };
    }

    /**
     * State 11 tick for text pages. The OK key (mask 196640) requests okState, and page mode 1
     * also accepts the cancel mask 1310720 for cancelState. Both go through setNextState, so the
     * target's entry routine runs again.
     */
    public static void updateSelectionInput()
    {
        Menu.update();
        decayDirectionCooldowns();
        switch (GameController.pageMode)
        {
            case 0:
            case 2:
            case 3:
            {
                if (Device.isKeyPressed(196640))
                {
                    setNextState(GameController.okState);
                    if (GameController.scrollEnabled)
                    {
                        Menu.curIndex = -1;
                        if (GameController.currentScreen != null)
                            Menu.startAnim(GameController.currentScreen);
                    }
                }
                // Page mode 3 scrolls the first column one line per tick. Holding 8448 moves the
                // text up until its bottom is above Device.height - scrollLimit; holding 4100
                // moves it back down, capped at the start position scrollLimit. With scrollLimit
                // 49, height 320 and 600 pixels of text, upward scrolling stops once the offset is
                // -329 or lower.
                if (GameController.pageMode == 3)
                {
                    final int textHeight = GameController.activeFont.getTextHeight(GameController.bodyTexts[0], 0, GameController.bodyTexts[0].length);
                    if (Device.isHeld(8448))
                    {
                        if (GameController.scrollOffset + textHeight > Device.height - GameController.scrollLimit)
                            GameController.scrollOffset -= GameController.activeFont.getLineSpacing();
                        break;
                    }
                    if (Device.isHeld(4100))
                    {
                        GameController.scrollOffset += GameController.activeFont.getLineSpacing();
                        if (GameController.scrollOffset > GameController.scrollLimit)
                            GameController.scrollOffset = GameController.scrollLimit;
                    }
                }
                break;
            }
            case 1:
            {
                if (Device.isKeyPressed(1310720))
                {
                    setNextState(GameController.cancelState);
                    if (GameController.scrollEnabled)
                    {
                        Menu.curIndex = -1;
                        if (GameController.currentScreen != null)
                            Menu.startAnim(GameController.currentScreen);
                    }
                    break;
                }
                if (Device.isKeyPressed(196640))
                {
                    setNextState(GameController.okState);
                    if (GameController.scrollEnabled)
                    {
                        Menu.curIndex = -1;
                        if (GameController.currentScreen != null)
                            Menu.startAnim(GameController.currentScreen);
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the header, then every non-null body column at its x, all starting at scrollOffset.
     * Mode 3 clips the body to the band between scrollLimit and Device.height - scrollLimit, then
     * restores the clip and draws text 305 below that band.
     */
    public static void drawMultiLineText(final Graphics graphics)
    {
        Menu.drawBackground(graphics);
        Menu.drawLabel(graphics, GameController.headerText, GameController.bodyX, GameController.headerY, 20);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (GameController.pageMode == 3)
            graphics.setClip(0, GameController.scrollLimit, Device.width, Device.height - (GameController.scrollLimit << 1));
        for (int i = 0; i < GameController.bodyTexts.length; ++i)
            if (GameController.bodyTexts[i] != null)
                GameController.activeFont.drawText(graphics, GameController.bodyTexts[i], GameController.columnX[i], GameController.scrollOffset, 0x10 | GameController.columnFlags[i]);
        if (GameController.pageMode == 3)
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            GameController.activeFont.drawText(graphics, GameController.textBundle.get(305), Device.width >> 1, Device.height - GameController.scrollLimit, 17);
        }
        drawDirectionHints(graphics);
    }

    /**
     * Sets up a single-column page for state 11 and requests it. A null body leaves everything
     * unchanged. The body is wrapped in place to the width between the side margins, the other
     * columns are cleared, and the current state and hint row are recorded. The start offset also
     * serves as the scroll limit and the clip band height.
     */
    public static void showTextPage(final char[] headerText, final char[] array, final int pageMode, final byte okState, final byte cancelState, final int scrollOffset, final int columnPos, final int alignment, final boolean scrollEnabled)
    {
        if (array == null)
            return;
        GameController.headerText = headerText;
        GameController.bodyTexts[0] = array;
        GameController.activeFont.wrapText(GameController.bodyTexts[0], Device.width - (GameController.marginX << 1));
        for (int i = 1; i < GameController.bodyTexts.length; ++i)
            GameController.bodyTexts[i] = null;
        GameController.pageMode = pageMode;
        GameController.okState = okState;
        GameController.cancelState = cancelState;
        GameController.returnState = GameController.currentState;
        GameController.savedDirectionIndex = GameController.currentDirectionIndex;
        GameController.scrollOffset = scrollOffset;
        GameController.scrollLimit = scrollOffset;
        GameController.columnX[0] = columnPos;
        GameController.columnFlags[0] = alignment;
        Menu.setAnim((byte)(-1));
        setNextState((byte)11);
        if (GameController.pageMode == 1)
            selectDirection(5);
        else
            selectDirection(4);
    }

    /**
     * Multi-column variant. The text, x and anchor arrays run in parallel, and each must have at
     * most three entries or nothing happens. Every column is wrapped in place to the screen width
     * less 20.
     */
    public static void showMultiPage(final char[] headerText, final char[][] array, final int pageMode, final byte okState, final byte cancelState, final int scrollOffset, final int[] array2, final int[] array3, final boolean scrollEnabled)
    {
        if (array == null)
            return;
        if (array.length > 3)
            return;
        if (array2.length > 3)
            return;
        if (array3.length > 3)
            return;
        GameController.headerText = headerText;
        for (int i = 0; i < array.length; ++i)
        {
            GameController.bodyTexts[i] = array[i];
            GameController.columnX[i] = array2[i];
            GameController.columnFlags[i] = array3[i];
            GameController.activeFont.wrapText(GameController.bodyTexts[i], Device.width - 20);
        }
        for (int j = array.length; j < GameController.bodyTexts.length; ++j)
            GameController.bodyTexts[j] = null;
        GameController.pageMode = pageMode;
        GameController.okState = okState;
        GameController.cancelState = cancelState;
        GameController.returnState = GameController.currentState;
        GameController.savedDirectionIndex = GameController.currentDirectionIndex;
        GameController.scrollOffset = scrollOffset;
        GameController.scrollLimit = scrollOffset;
        Menu.setAnim((byte)(-1));
        setNextState((byte)11);
        if (GameController.pageMode == 1)
            selectDirection(5);
        else
            selectDirection(4);
    }

    /**
     * Builds two columns of entries separated by blank lines. The first is text 306 followed by
     * texts 307 to 315; the second is texts 317, 316 and 318, then 319 to 326.
     */
    public static char[][] buildControlsTexts()
    {
        final char[][] array = new char[2][];
        TextTable.resetBuffer();
        TextTable.buffer.insert(0, GameController.textBundle.get(306));
        int n = 307;
        for (int n2 = 10, i = n; i < n + n2 - 1; ++i)
        {
            TextTable.buffer.append("\n\n");
            TextTable.buffer.append(GameController.textBundle.get(i));
        }
        array[0] = TextTable.bufferToChars(TextTable.buffer);
        TextTable.resetBuffer();
        TextTable.buffer.insert(0, GameController.textBundle.get(317));
        TextTable.buffer.append("\n\n");
        TextTable.buffer.append(GameController.textBundle.get(316));
        TextTable.buffer.append("\n\n");
        TextTable.buffer.append(GameController.textBundle.get(318));
        for (int n3 = 319, j = n3; j < n3 + 10 - 2; ++j)
        {
            TextTable.buffer.append("\n\n");
            TextTable.buffer.append(GameController.textBundle.get(j));
        }
        array[1] = TextTable.bufferToChars(TextTable.buffer);
        return array;
    }

    /**
     * Fills text n into template 328 and returns the result as a char array.
     */
    public static char[] formatTitle(final int n)
    {
        TextTable.resetBuffer();
        TextTable.buffer.insert(0, GameController.textBundle.format(328, new char[][] { GameController.textBundle.get(n) }));
        return TextTable.bufferToChars(TextTable.buffer);
    }

    /**
     * Lays out a mode description: text 329 with the number n, then five headings, 330 to 334,
     * each followed on the next line by its value from array to array5. A line holding one space
     * separates the blocks.
     */
    public static char[] buildLabeledText(final int n, final char[] array, final char[] array2, final char[] array3, final char[] array4, final char[] array5)
    {
        final char[][] array6 = new char[2][];
        TextTable.resetBuffer();
        TextTable.buffer.insert(0, GameController.textBundle.get(329));
        TextTable.buffer.append(" ");
        TextTable.buffer.append(n);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(GameController.textBundle.get(330));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(array);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(GameController.textBundle.get(331));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(array2);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(GameController.textBundle.get(332));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(array3);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(GameController.textBundle.get(333));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(array4);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(GameController.textBundle.get(334));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(array5);
        return TextTable.bufferToChars(TextTable.buffer);
    }

    /**
     * Texts 345 and 389 open the page. Then each of the 43 tips pairs a heading from 346 to 388
     * with the body 44 ids later, so 346 goes with 390 and 388 with 432.
     */
    public static char[] buildTipsText()
    {
        TextTable.resetBuffer();
        TextTable.buffer.insert(0, GameController.textBundle.get(345));
        TextTable.buffer.append(":\n\n");
        TextTable.buffer.append(GameController.textBundle.get(389));
        for (int i = 346; i < 389; ++i)
        {
            TextTable.buffer.append("\n\n\n\n\n");
            TextTable.buffer.append(GameController.textBundle.get(i));
            TextTable.buffer.append(":\n\n");
            TextTable.buffer.append(GameController.textBundle.get(i + 44));
        }
        TextTable.buffer.append(" \n \n");
        return TextTable.bufferToChars(TextTable.buffer);
    }

    /**
     * Builds a label column and a value column whose lines match one to one, 25 lines each; the
     * label column is text 440 followed by 441 to 464. Percentages use integer division, so 12
     * hands won of 40 shows 30% and 1 of 3 shows 33%. With no player, the left column is text 12
     * and the right one is empty.
     */
    public static char[][] buildStatsText()
    {
        final char[][] array = new char[2][];
        TextTable.resetBuffer();
        if (CardTable.player == null)
        {
            TextTable.buffer.insert(0, GameController.textBundle.get(12));
            array[0] = TextTable.bufferToChars(TextTable.buffer);
            TextTable.resetBuffer();
            array[1] = TextTable.bufferToChars(TextTable.buffer);
            return array;
        }
        TextTable.buffer.insert(0, GameController.textBundle.get(440));
        TextTable.buffer.append(" \n \n");
        for (int i = 441; i < 465; ++i)
        {
            TextTable.buffer.append(GameController.textBundle.get(i));
            TextTable.buffer.append(" \n \n");
        }
        array[0] = TextTable.bufferToChars(TextTable.buffer);
        TextTable.resetBuffer();
        final Fighter player = CardTable.player;
        final int handsPlayed = CardTable.handsPlayed;
        final int showdownLosses = player.statShowdownLosses;
        final int showdowns = player.statShowdowns;
        final int bestHandTotal = player.statGames;
        // zero counts are replaced by one so the percentages below never divide by zero
        final int n = (handsPlayed == 0) ? 1 : handsPlayed;
        final int n2 = (showdownLosses == 0) ? 1 : showdownLosses;
        final int n3 = (showdowns == 0) ? 1 : showdowns;
        final int i2 = (bestHandTotal == 0) ? 1 : bestHandTotal;
        // A missing name still takes one line so the two columns stay aligned.
        if (GameController.playerNameText == null)
        {
            TextTable.buffer.insert(0, " ");
            TextTable.buffer.append(" \n \n");
        }
        else
        {
            TextTable.buffer.insert(0, GameController.playerNameText);
            TextTable.buffer.append(" \n \n");
        }
        TextTable.buffer.append(handsPlayed);
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(player.statHandsWon * 100 / n);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.statFolds * 100 / n);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.statCalls * 100 / n);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(showdowns * 100 / n);
        TextTable.buffer.append("% \n \n");
        // Showdown wins are a share of showdowns, not of hands played.
        TextTable.buffer.append(player.statShowdownWins * 100 / n3);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(CardTable.formatNumber(player.biggestWin));
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(CardTable.formatNumber(player.totalScore));
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(player.bestStreak);
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(player.statTournamentWins);
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(" \n \n");
        // Hand-type shares are taken of player.statGames, not of hands played.
        TextTable.buffer.append(player.highCardCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.pairCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.twoPairCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.threeKindCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.straightCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.flushCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(player.fullHouseCount * 100 / i2);
        TextTable.buffer.append("% \n \n");
        final int preFlopPercent = player.statPreFlopFolds * 100 / n;
        final int flopPercent = player.statFlopFolds * 100 / n;
        final int turnPercent = player.statTurnFolds * 100 / n;
        final int riverPercent = player.statRiverFolds * 100 / n;
        final int showdownPercent = player.statShowdownLosses * 100 / n;
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(preFlopPercent);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(flopPercent);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(turnPercent);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(riverPercent);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(showdownPercent);
        TextTable.buffer.append("% \n \n");
        array[1] = TextTable.bufferToChars(TextTable.buffer);
        return array;
    }

    public static void enterNoopState()
    {
    }

    /**
     * State 13 tick. It asks the platform to open Device.gameUrl, then requests state 0 and tells
     * the runtime the MIDlet is ending, whatever platformRequest returns. If the URL cannot be
     * handled, a page shows text 487 and the URL in capitals, and its OK key returns to state 4.
     */
    public static void openGameLinkUrl()
    {
        try
        {
            if (MIDletMM.instance.platformRequest(Device.gameUrl))
            {
                setNextState((byte)0);
                MIDletMM.instance.notifyDestroyed();
            }
            else
            {
                setNextState((byte)0);
                MIDletMM.instance.notifyDestroyed();
                applyStateChange();
            }
        }
        catch (ConnectionNotFoundException ex)
        {
            TextTable.resetBuffer();
            TextTable.buffer.insert(0, GameController.textBundle.get(487));
            TextTable.buffer.append('\n');
            TextTable.buffer.append(Device.gameUrl.toUpperCase());
            showTextPage(null, TextTable.bufferToChars(TextTable.buffer), 0, (byte)4, (byte)(-1), Device.height >> 1, Device.width >> 1, 1, true);
        }
    }

    /**
     * Grid page: b 0 selects handRankingCards with header 436, and b 1 selects lowHandCards with header 437. Other
     * values keep whatever grid was set before.
     */
    public static void showHandGrid(final byte b, final byte okState)
    {
        switch (b)
        {
            case 0:
            {
                GameController.activeKeys = GameController.handRankingLabelIds;
                GameController.activeGrid = GameController.handRankingCards;
                GameController.headerText = GameController.textBundle.get(436);
                break;
            }
            case 1:
            {
                GameController.activeKeys = GameController.lowHandLabelIds;
                GameController.activeGrid = GameController.lowHandCards;
                GameController.headerText = GameController.textBundle.get(437);
                break;
            }
        }
        // Labels run parallel to the grid rows, so activeKeys must be as long as activeGrid: 10
        // for handRankingCards and 12 for lowHandCards. An id of -1 means no caption.
        GameController.activeLabels = new char[GameController.activeKeys.length][];
        for (int i = 0; i < GameController.activeLabels.length; ++i)
            if (GameController.activeKeys[i] == -1)
                GameController.activeLabels[i] = null;
            else
                GameController.activeLabels[i] = GameController.textBundle.get(GameController.activeKeys[i]);
        GameController.okState = okState;
        GameController.returnState = GameController.currentState;
        setNextState((byte)12);
        GameController.savedDirectionIndex = GameController.currentDirectionIndex;
        // The grid starts at 0.175 of the screen height, 56 pixels on a 320-pixel screen. This is
        // both the start offset and the scroll limit.
        GameController.scrollOffset = (GameController.scrollLimit = Fixed.mul(GameController.gridTopRatio, Fixed.fromInt(Device.height)).toInt());
        Menu.setAnim((byte)(-1));
        selectDirection(4);
        // Each row adds a card height, plus the caption height and one line spacing when it has a
        // caption.
        GameController.totalHeight = 0;
        for (int j = 0; j < GameController.activeGrid.length; ++j)
        {
            GameController.totalHeight += Card.getHeight();
            if (GameController.activeKeys[j] != -1)
                GameController.totalHeight += GameController.activeFont.getTextHeight(GameController.activeLabels[j], 0, GameController.activeLabels[j].length) + GameController.activeFont.getLineSpacing();
        }
    }

    /**
     * Shows up to five of the player's saved best hands as a grid in state 12, with each hand's
     * name as its caption. Filling stops at the first empty slot; later rows keep empty cells and
     * null captions. The grid gets new Card objects built from each card's suit and rank. Does
     * nothing when there is no player.
     */
    public static void showBestHands(final byte b)
    {
        if (CardTable.player == null)
            return;
        final Fighter player = CardTable.player;
        GameController.headerText = GameController.textBundle.get(439);
        GameController.activeGrid = new Card[5][5];
        GameController.activeLabels = new char[5][];
        for (int i = 0; i < GameController.activeGrid.length; ++i)
        {
            if (player.slots[i] == null)
                break;
            for (int j = 0; j < GameController.activeGrid[i].length; ++j)
                GameController.activeGrid[i][j] = new Card(player.slots[i].bestCards[j].suit, player.slots[i].bestCards[j].rank);
            GameController.activeLabels[i] = CardTable.handName(player.slots[i].handType);
        }
        GameController.okState = b;
        GameController.returnState = GameController.currentState;
        GameController.scrollOffset = (GameController.scrollLimit = Fixed.mul(GameController.gridTopRatio, Fixed.fromInt(Device.height)).toInt());
        Menu.setAnim((byte)(-1));
        GameController.savedDirectionIndex = GameController.currentDirectionIndex;
        selectDirection(4);
        setNextState((byte)12);
        // Each of the five rows adds a card height even when it is empty, because drawGridPage
        // also moves down one card height for a row with empty cells.
        GameController.totalHeight = 0;
        for (int k = 0; k < GameController.activeGrid.length; ++k)
        {
            GameController.totalHeight += Card.getHeight();
            if (GameController.activeLabels[k] != null)
                GameController.totalHeight += GameController.activeFont.getTextHeight(GameController.activeLabels[k], 0, GameController.activeLabels[k].length) + GameController.activeFont.getLineSpacing();
        }
    }

    /**
     * State 12 tick. The OK key restores the saved hint row and sets both state fields to okState
     * directly, so okState's entry routine does not run and the existing menu stack is kept.
     * Holding 8448 or 4100 scrolls one line at a time, as on text pages, with totalHeight as the
     * content height.
     */
    public static void updateScrollInput()
    {
        Menu.update();
        if (Device.isKeyPressed(196640))
        {
            selectDirection(GameController.savedDirectionIndex);
            GameController.currentState = (GameController.nextState = GameController.okState);
            Menu.curIndex = -1;
            Menu.startAnim(GameController.currentScreen);
        }
        if (Device.isHeld(8448))
        {
            if (GameController.scrollOffset + GameController.totalHeight > Device.height - GameController.scrollLimit)
                GameController.scrollOffset -= GameController.activeFont.getLineSpacing();
        }
        else if (Device.isHeld(4100))
        {
            GameController.scrollOffset += GameController.activeFont.getLineSpacing();
            if (GameController.scrollOffset > GameController.scrollLimit)
                GameController.scrollOffset = GameController.scrollLimit;
        }
    }

    /**
     * Draws the header, then rows of cards centred as a block: with width 240, spacing 30 and five
     * cards, the first card is at 120 - 75 = 45. A null row ends the grid, a null card ends its
     * row, and each caption is centred under its row. Rows are clipped to the band between
     * scrollLimit and Device.height - scrollLimit, and text 305 is drawn beneath once the clip is
     * restored.
     */
    public static void drawGridPage(final Graphics graphics, final Card[][] array, final char[][] array2)
    {
        Menu.drawBackground(graphics);
        Menu.drawLabel(graphics, GameController.headerText, GameController.bodyX, GameController.headerY, 20);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, GameController.scrollLimit, Device.width, Device.height - (GameController.scrollLimit << 1));
        int n = GameController.scrollOffset;
        int startX = (Device.width >> 1) - (Card.spacing(false) * array[0].length >> 1);
        int n2 = startX;
        if (array != null)
            for (int i = 0; i < array.length; ++i)
            {
                if (array[i] == null)
                    break;
                n2 = startX;
                for (int j = 0; j < array[i].length; ++j)
                {
                    if (array[i][j] == null)
                        break;
                    array[i][j].draw(graphics, n2, n, true, false);
                    n2 += Card.spacing(false);
                }
                n += Card.getHeight();
                if (array2[i] != null)
                {
                    GameController.activeFont.drawText(graphics, array2[i], Device.width >> 1, n, 17);
                    n += GameController.activeFont.getTextHeight(array2[i], 0, array2[i].length) + GameController.activeFont.getLineSpacing();
                }
            }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GameController.activeFont.drawText(graphics, GameController.textBundle.get(305), Device.width >> 1, Device.height - GameController.scrollLimit, 17);
        drawDirectionHints(graphics);
    }

    /**
     * State 15 entry: opens setup scene 32 as a root menu with row 4.
     */
    private static void enterSetupState()
    {
        GameController.currentScreen = Menu.loadItem(GameController.textBundle, 32, Menu.sceneData[32], null);
        selectDirection(4);
    }

    /**
     * State 15 tick. Action 224 ends the first-time setup, and quickSetupDone is saved so
     * advanceFlow skips this screen for gameKind 0 from then on.
     */
    private static void updateSetupInput()
    {
        decayDirectionCooldowns();
        if (runScreenInput() == 224)
        {
            popScreen();
            GameController.quickSetupDone = true;
            saveSettings();
            setNextState((byte)5);
        }
    }

    private static void drawSelectedScreenAlt(final Graphics graphics, final int n, final int n2)
    {
        drawSelectedScreen(graphics, n, n2);
    }

    /**
     * Chooses the step from name entry or the continue screen into play. gameKind 0 goes to setup
     * in state 15 until quickSetupDone is true; gameKind 2 without a save goes to the tutorial
     * prompt in state 16. gameKind 1 shows page 465 with text 467 when game link is active (OK
     * starts play), starts play at once when a save exists, and otherwise shows text 466, whose OK
     * leads to tournament setup in state 19. All other cases request state 5.
     */
    public static void advanceFlow()
    {
        if (CardTable.gameKind == 0 && !GameController.quickSetupDone)
        {
            setNextState((byte)15);
        }
        else if (CardTable.gameKind == 2 && !CareerManager.hasSave(CardTable.gameKind, false))
        {
            setNextState((byte)16);
        }
        else if (CardTable.gameKind == 1)
        {
            if (GameController.gameLinkActive)
                showTextPage(GameController.textBundle.get(465), GameController.textBundle.get(467), 0, (byte)5, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
            else if (CareerManager.hasSave(1, false))
            {
                setNextState((byte)5);
            }
            else
                showTextPage(GameController.textBundle.get(465), GameController.textBundle.get(466), 0, (byte)19, (byte)(-1), GameController.marginY, GameController.marginX, 4, true);
        }
        else
            setNextState((byte)5);
    }

    /**
     * State 14 entry. It does nothing once a name has been entered, leaving updateNameEdit to move
     * on. Otherwise it pushes name menu 31 and loads the two avatar images. When no name exists,
     * it fills the 8 slots from default text 35, padding with spaces and dropping anything past 8
     * characters.
     */
    private static void enterNameEditState()
    {
        if (GameController.nameEntryDone)
            return;
        GameController.currentScreen = Menu.loadItem(GameController.textBundle, 31, Menu.sceneData[31], GameController.currentScreen);
        GameController.nameStage = 0;
        GameController.nameImages = PakReader.loadImages("R0.PAK", 9, 2, MIDletMM.instance);
        if (GameController.playerNameChars == null)
        {
            GameController.playerNameChars = new char[8];
            final char[] defaultName = GameController.textBundle.get(35);
            for (int i = 0; i < 8; ++i)
                if (i < defaultName.length)
                    GameController.playerNameChars[i] = defaultName[i];
                else
                    GameController.playerNameChars[i] = ' ';
            GameController.playerNameText = String.valueOf(GameController.playerNameChars).trim();
        }
        selectDirection(4);
    }

    /**
     * State 14 tick, in two stages. Stage 0 runs the menu: action 223 starts typing, and 224
     * finishes by saving the settings, loading setup scene 32 and calling advanceFlow. Stage 1
     * feeds keys to the text input until the OK key copies the trimmed name to the player, which
     * must already exist.
     */
    private static void updateNameEdit()
    {
        decayDirectionCooldowns();
        if (GameController.nameEntryDone)
        {
            setNextState((byte)20);
            return;
        }
        switch (GameController.nameStage)
        {
            default:
            {
                return;
            }
            case 0:
            {
                final int result = runScreenInput();
                if (result == 223)
                {
                    GameController.nameStage = 1;
                    Device.beginTextInput();
                    int n;
                    // The cursor goes to the last character before the first space. For YOU padded
                    // to 8 slots the first space is at 3, so the cursor is 2; a full 8-letter name
                    // gives 7, and an all-space name gives -1.
                    for (n = 0; n < GameController.playerNameChars.length && GameController.playerNameChars[n] != ' '; ++n)
                        ;
                    Device.cursorIndex = (byte)(n - 1);
                    return;
                }
                if (result == 224)
                {
                    popScreen();
                    GameController.nameEntryDone = true;
                    saveSettings();
                    GameController.currentScreen = Menu.loadItem(GameController.textBundle, 32, Menu.sceneData[32], null);
                    advanceFlow();
                    return;
                }
                return;
            }
            case 1:
            {
                decayDirectionCooldowns();
                Menu.update();
                if (Device.isHeld(1023))
                {
                    Device.handleTextInput(GameController.playerNameChars);
                    Device.clearKeys();
                    return;
                }
                if (Device.isKeyPressed(196640))
                {
                    GameController.nameStage = 0;
                    GameController.playerNameText = String.valueOf(GameController.playerNameChars).trim();
                    CardTable.player.name = GameController.playerNameText;
                    CardTable.player.nameChars = GameController.playerNameText.toCharArray();
                    return;
                }
                // Key 16384 blanks the character under the cursor and moves the cursor back, never
                // below -1.
                if (Device.isKeyPressed(16384) && Device.cursorIndex >= 0)
                {
                    GameController.playerNameChars[Device.cursorIndex] = ' ';
                    --Device.cursorIndex;
                    if (Device.cursorIndex < -1)
                        Device.cursorIndex = -1;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Draws the name menu, then the chosen avatar image anchored at the bottom-left of x 56, and
     * the name beside the item. While typing, the name sits in an 80-pixel black box with a white
     * border. Otherwise the value row is highlighted to the right edge when item 223 is selected.
     */
    private static void drawNameEditScreen(final Graphics graphics, final int n, final int n2)
    {
        if (GameController.currentScreen == null || GameController.nameEntryDone)
            return;
        final int i = Menu.hintY;
        final int n3 = (Device.width >> 1) + Menu.marginX;
        // The value box starts at mid-screen plus Menu.marginX, 4 pixels below the item top, and is
        // one line spacing minus 2 high.
        final int n4 = GameController.activeFont.getLineSpacing() - 2;
        final int n5 = i + 4;
        if (!drawSelectedScreen(graphics, n, n2))
            return;
        final int n6 = Menu.pageCounters[22];
        // Menu.pageCounters[22] picks one of the two images loaded on entry, so it must be 0 or 1.
        if (GameController.nameImages != null)
            graphics.drawImage(GameController.nameImages[n6], 56, Device.height, 36);
        if (GameController.nameStage == 1)
        {
            graphics.setColor(0);
            graphics.fillRect(n3, n5, 80, n4);
            graphics.setColor(16777215);
            graphics.drawRect(n3, n5, 80, n4);
            GameController.activeFont.drawText(graphics, GameController.playerNameChars, n3, i, 20);
        }
        else
        {
            if (GameController.currentScreen.getValue() == 223)
            {
                graphics.setColor(Menu.highlightColor);
                graphics.fillRect(n3, n5, Device.width - n3, n4);
            }
            GameController.activeFont.drawText(graphics, GameController.playerNameText.toCharArray(), n3, i, 20);
        }
    }

    /**
     * State 16 tick. The menu takes navigation keys. The OK key records in
     * CardTable.tutorialPending whether option 1 was chosen, requests play and pops the prompt.
     */
    private static void updateTutorialPrompt()
    {
        final int keys = Device.pollKeys();
        decayDirectionCooldowns();
        Menu.update();
        GameController.currentScreen.handleKey(4100, 8448, keys);
        if (Device.isKeyPressed(196640))
        {
            CardTable.tutorialPending = (GameController.currentScreen.getSelected() == 1);
            setNextState((byte)5);
            GameController.currentScreen = popScreen();
        }
    }

    /**
     * State 17 entry. It clears the hand count, deletes the stats record, resets and saves the
     * settings, then deletes the SETTINGS, CAREER and per-mode save records. Finally it seats a
     * fresh player.
     */
    private static void resetAllData()
    {
        CardTable.handsPlayed = 0;
        Storage.delete("USER_STATS");
        resetSettings();
        saveSettings();
        Storage.delete("SETTINGS");
        Storage.delete("CAREER");
        for (int i = 0; i < 3; ++i)
            Storage.delete(CareerManager.modeName(i, false));
        Storage.delete(CareerManager.modeName(1, true));
        CardTable.player = new Fighter(0, -1, CardTable.seatScreenX(0), CardTable.seatScreenY(0), false);
    }

    private static void goToTitle()
    {
        setNextState((byte)4);
    }

    /**
     * State 19 entry. It sets a big blind of 250 and the first blind level, resets options 9 to 16
     * and opens scene 35 as a root menu.
     */
    private static void enterTournamentSetup()
    {
        CardTable.blinds[1] = 250;
        CardTable.blindLevel = 0;
        CardTable.levelCounter = 0;
        // Options 9..16 are reset to their definition default where bit 0x4000 is set, and to 0
        // otherwise. These are non-negative, so applySetting uses them as they are when
        // setupNewGameMode applies 9..16 for gameKind 1.
        for (int i = 9; i < 17; ++i)
            if ((Menu.sceneData[i][0] & 0x4000) != 0x0)
                Menu.pageCounters[i] = Menu.sceneData[i][3];
            else
                Menu.pageCounters[i] = 0;
        GameController.currentScreen = Menu.loadItem(GameController.textBundle, 35, Menu.sceneData[35], null);
        selectDirection(4);
    }

    /**
     * Action 224 closes the menu, saves the settings and starts play. The options themselves are
     * applied later by setupNewGameMode.
     */
    private static void updateTournamentSetup()
    {
        decayDirectionCooldowns();
        if (runScreenInput() == 224)
        {
            popScreen();
            saveSettings();
            setNextState((byte)5);
        }
    }

    /**
     * State 20 entry. It looks for a save for the current game kind and game-link flag. When one
     * exists, it pushes menu 30 for gameKind 0 or menu 41 otherwise, shows row 5 and sets the menu
     * label.
     */
    private static void enterContinueState()
    {
        if (GameController.canContinue = CareerManager.hasSave(CardTable.gameKind, GameController.gameLinkActive))
        {
            if (CardTable.gameKind == 0)
                GameController.currentScreen = Menu.loadItem(GameController.textBundle, 30, Menu.sceneData[30], GameController.currentScreen);
            else
                GameController.currentScreen = Menu.loadItem(GameController.textBundle, 41, Menu.sceneData[41], GameController.currentScreen);
            selectDirection(5);
            // careerLabelIds is indexed by gameKind, so only modes 0 to 2 may reach this line.
            Menu.label = GameController.textBundle.get(GameController.careerLabelIds[CardTable.gameKind]);
        }
    }

    /**
     * State 20 tick. With no save, it hands over to advanceFlow at once. Submenus opened from the
     * continue menu run through runScreenInput. Menus 30 and 41 are handled here, with
     * decayDirectionCooldowns called twice per tick, so their hints slide 8 pixels per tick.
     */
    private static void updateContinueInput()
    {
        if (!GameController.canContinue)
            advanceFlow();
        else if (GameController.currentScreen.index != 30 && GameController.currentScreen.index != 41)
            runScreenInput();
        else
        {
            decayDirectionCooldowns();
            final int keys = Device.pollKeys();
            decayDirectionCooldowns();
            Menu.update();
            if ((keys & 0x3104) != 0x0)
                GameController.currentScreen.handleKey(4100, 8448, keys);
            // The primary key leaves to the main menu. Action 109 continues through advanceFlow.
            // Action 110 asks for confirmation with texts 3 and 9: OK leads to state 21 and cancel
            // back to state 20.
            if (isPrimaryPressed())
            {
                popScreen();
                setNextState((byte)4);
            }
            else if (isSecondaryPressed())
            {
                Sound.play(null);
                Sound.startPlayer(Sound.clickSound);
                final int action = GameController.currentScreen.getValue();
                if ((action & 0x1000) != 0x0)
                    openMenuById(action & 0xFFF);
                else
                    switch (action)
                    {
                        case 109:
                        {
                            popScreen();
                            advanceFlow();
                            break;
                        }
                        case 110:
                        {
                            popScreen();
                            TextTable.resetBuffer();
                            TextTable.buffer.insert(0, GameController.textBundle.get(3));
                            TextTable.buffer.append('\n');
                            TextTable.buffer.append(GameController.textBundle.get(9));
                            showTextPage(null, TextTable.bufferToChars(TextTable.buffer), 1, (byte)21, (byte)20, Device.height >> 1, Device.width >> 1, 1, true);
                            break;
                        }
                    }
            }
        }
    }

    private static void drawFallbackScreen(final Graphics graphics, final int n, final int n2)
    {
        drawSelectedScreen(graphics, n, n2);
    }

    /**
     * State 21 tick: deletes the save through CareerManager.deleteSave(true) and continues with
     * advanceFlow.
     */
    private static void resumeDirectionFlow()
    {
        CareerManager.deleteSave(true);
        advanceFlow();
    }

    private static void drawAnimatedScreen(final Graphics graphics, final int n, final int n2)
    {
        CareerManager.paint(graphics, n, n2, GameController.loadingFlag);
    }

    /**
     * Draws a 240 by 320 black panel with title 108 at (20, 40) and a white line under it. n3 is
     * the constant 20, which has bit 4 set, so the line always runs from x 0 to the end of the
     * title. Menu image 1 and hint frame 48 are drawn bottom-anchored.
     */
    public static void drawScoreBoard(final Graphics graphics)
    {
        final int n = 20;
        final int n2 = 40;
        final int n3 = 20;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        GameController.textRenderer.drawText(graphics, GameController.textBundle.get(108), n, n2, 20);
        final int n4 = n2 + GameController.textRenderer.getFontHeight();
        int n7;
        int n9;
        if ((n3 & 0x4) == 0x4)
        {
            final int n5 = 0;
            final int n6 = n + GameController.textRenderer.charsWidth(GameController.textBundle.get(108), 0, GameController.textBundle.get(108).length);
            n7 = n5;
            n9 = n6;
        }
        else
        {
            final int n8 = n - GameController.textRenderer.charsWidth(GameController.textBundle.get(108), 0, GameController.textBundle.get(108).length);
            n7 = n8;
            n9 = Device.width;
        }
        graphics.setColor(16777215);
        graphics.drawLine(n7, n4, n9, n4);
        graphics.drawImage(Menu.images[1], 0, 350, 36);
        CareerManager.layerNormal.drawFrame(graphics, 48, Device.width - 1, Device.height, 40);
    }

    /**
     * State 5 entry. It applies the mode settings, then resumes the career for gameKind 2, or
     * loads level 1 and starts it for other kinds.
     */
    private static void startGameState()
    {
        GameController.currentScreen = null;
        setupNewGameMode();
        if (CardTable.gameKind == 2)
            CareerManager.resumeCareer();
        else
        {
            CareerManager.loadLevelResources(1);
            CareerManager.startLevelDefault();
        }
        System.gc();
        Thread.yield();
    }

    /**
     * State 5 tick. CareerManager.updateState returning 0 leads to the main menu, and returning 2
     * leads to the in-game menu in state 6. Other results keep play going.
     */
    private static void updateGameState()
    {
        decayDirectionCooldowns();
        switch (CareerManager.updateState())
        {
            case 0:
            {
                setNextState((byte)4);
                break;
            }
            case 2:
            {
                setNextState((byte)6);
                break;
            }
        }
    }

    /**
     * State 6 entry: menu 27 after a won round and menu 26 otherwise, both opened as root menus.
     */
    private static void enterGameMenu()
    {
        if (CardTable.roundWon)
            GameController.currentScreen = Menu.loadItem(GameController.textBundle, 27, Menu.sceneData[27], null);
        else
            GameController.currentScreen = Menu.loadItem(GameController.textBundle, 26, Menu.sceneData[26], null);
        selectDirection(4);
        if (!Device.suspended)
            Sound.play(Sound.musicAlt);
    }

    private static void updateGameMenu()
    {
        runScreenInput();
    }

    private static void drawMenuBackground(final Graphics graphics, final int n, final int n2)
    {
        if (Menu.renderFrame(graphics) && GameController.currentScreen != null)
            GameController.currentScreen.paint(graphics, GameController.textRenderer, Menu.hintX, Menu.hintY, Menu.hintFlags, false);
        drawDirectionHints(graphics);
    }

    /**
     * Reads the GameLinkEnabled application property; when it is absent, nothing changes. When
     * present, Device.gameLinkEnabled becomes true only for TRUE, in any letter case. When enabled
     * and n is at most 4, text 97 is replaced by that language's GameLinkName property in
     * capitals, if given, and Device.gameUrl is read from GameUrl.
     */
    private static void loadGameLinkProperties(final int n)
    {
        final String appProperty = MIDletMM.instance.getAppProperty("GameLinkEnabled");
        if (appProperty != null)
        {
            Device.gameLinkEnabled = appProperty.equalsIgnoreCase("TRUE");
            if (!Device.gameLinkEnabled)
                return;
            TextTable.resetBuffer();
            if (n <= 4)
            {
                final String appProperty2 = MIDletMM.instance.getAppProperty(GameController.gameLinkPropertyNames[n]);
                if (appProperty2 != null)
                    GameController.textBundle.set(97, TextTable.fromString(appProperty2.toUpperCase()));
                Device.gameUrl = MIDletMM.instance.getAppProperty("GameUrl");
            }
        }
    }

    /**
     * State 9 tick. The OK key loads the chosen language, saves the settings, reads that
     * language's game-link properties and moves to the sound menu in state 8.
     */
    private static void updateLanguageMenu()
    {
        final int keys = Device.pollKeys();
        decayDirectionCooldowns();
        Menu.update();
        GameController.currentScreen.handleKey(4100, 8448, keys);
        if (Device.isKeyPressed(196640))
        {
            switchLanguage(GameController.currentScreen.getSelected());
            saveSettings();
            loadGameLinkProperties(GameController.languageIndex);
            setNextState((byte)8);
        }
    }

    /**
     * Loads the text tables for the language from its pakNames entry, and skips the work when that
     * language is already loaded. Languages after the first also get their own hint sprite layer
     * from R4.PAK entries 4 + 2 × (index - 1) and the next one: 4 and 5 for index 1, up to 10 and
     * 11 for index 4.
     */
    private static void switchLanguage(final int languageIndex)
    {
        if (languageIndex == GameController.languageIndex)
            return;
        GameController.languageIndex = (byte)languageIndex;
        final String pakName = GameController.pakNames[GameController.languageIndex][0];
        GameController.textBundle = TextTable.load(MIDletMM.instance, pakName, 0, 492);
        CardTable.gameText = TextTable.load(MIDletMM.instance, pakName, 1, 355);
        if (GameController.languageIndex > 0)
        {
            CareerManager.layerAlt = new Sprites();
            final int n = 4 + (GameController.languageIndex - 1 << 1);
            CareerManager.layerAlt.loadImage(MIDletMM.instance, "R4.PAK", n);
            CareerManager.layerAlt.loadFrames(MIDletMM.instance, "R4.PAK", n + 1);
        }
        System.gc();
    }

    /**
     * State 8 tick. The OK key applies the chosen volume mode, stores it as option 2 and the
     * on/off flag as option 3 (1 for any choice above 0). It then requests the start prompt in
     * state 7 and closes the menu.
     */
    private static void updateSoundMenu()
    {
        final int keys = Device.pollKeys();
        decayDirectionCooldowns();
        Menu.update();
        GameController.currentScreen.handleKey(4100, 8448, keys);
        if (Device.isKeyPressed(196640))
        {
            Sound.setVolumeMode(GameController.currentScreen.getSelected(), GameController.currentScreen.getSelected() > 0);
            Menu.pageCounters[2] = GameController.currentScreen.getSelected();
            Menu.pageCounters[3] = ((GameController.currentScreen.getSelected() > 0) ? 1 : 0);
            setNextState((byte)7);
            GameController.currentScreen = popScreen();
        }
    }

    /**
     * Prepares CardTable for the chosen game kind, starts the engine and switches the overlay on.
     * Kind 0 applies options 17 to 21, and kind 1 uses either the fixed game-link values or
     * options 9 to 16. Kind 2 starts at blind level 0 with structure flags 8207, and kind 3 limits
     * play to 6 rounds. Unknown kinds do nothing.
     */
    public static void setupNewGameMode()
    {
        switch (CardTable.gameKind)
        {
            case 0:
            {
                for (int i = 17; i < 22; ++i)
                    applySetting(i);
                MIDletMM.engine.start();
                GameController.overlayShown = true;
                break;
            }
            case 1:
            {
                if (GameController.gameLinkActive)
                {
                    CardTable.startingStack = 83333;
                    CardTable.blinds[0] = 1000;
                    CardTable.blinds[1] = 2000;
                    CardTable.blindLevel = 0;
                    CardTable.structureFlags = 8207;
                    CardTable.playerCount = 5;
                    CardTable.blindsIncrease = true;
                    CardTable.totalChips = 1000000;
                    GameController.pendingMode = 0;
                }
                else
                    for (int j = 9; j < 17; ++j)
                        applySetting(j);
                // totalChips is recomputed after both kind 1 branches. With the fixed game-link
                // values it becomes 5 × 83333 = 416665.
                CardTable.totalChips = CardTable.playerCount * CardTable.startingStack;
                CardTable.handCounter = 0;
                MIDletMM.engine.start();
                GameController.overlayShown = true;
                break;
            }
            case 2:
            {
                CardTable.blindLevel = 0;
                CardTable.structureFlags = 8207;
                MIDletMM.engine.start();
                GameController.overlayShown = true;
                break;
            }
            case 3:
            {
                CardTable.roundLimit = 6;
                MIDletMM.engine.start();
                GameController.overlayShown = true;
                break;
            }
        }
    }

    /**
     * Static defaults: hint row 0 with no slide offsets, no language loaded (-1), and the tables
     * used by the pages above.
     */
    static
    {
        GameController.spareByteA = -1;
        GameController.spareByteB = -1;
        GameController.currentDirectionIndex = 0;
        GameController.directionCooldowns = new short[2];
        GameController.languageIndex = -1;
        GameController.tutorialOffered = new boolean[7];
        GameController.splashDrawn = false;
        GameController.scratchA = 0;
        GameController.scratchB = 0;
        defaultShorts = new short[] { 0 };
        defaultBytes = new byte[] { 0 };
        GameController.frameCounter = 0;
        // One message per language index, in the same order as pakNames.
        languageLines = new String[][] { { "Landscape mode", "is not supported" }, { "No compatible con", "la configuraci\u00f3n de", "pantalla horizontal" }, { "Le mode paysage", "n'est pas compatible" }, { "Modalit\u00e0 orizzontale", "non supportata" }, { "Bildwiedergabe im", "Querformat wird", "nicht unterst\u00fctzt" } };
        hintOffsetXRatio = Fixed.parse("0.042");
        hintOffsetYRatio = Fixed.parse("0.333");
        promptYRatio = Fixed.parse("0.850");
        helpTextIds = new short[] { 258, -1, -1, 259, 260, -1, -1, 261, 262, -1, -1, 263, 264, -1, -1, 265, -1, -1, 266, -1, -1, 267, -1, -1, -1, -1, -1, 268, -1, -1, -1, 269, 270, -1, -1, 271, 272, -1, -1, 273, 274, -1, -1, 275,
                276, -1, -1, 277, 278, -1, -1, 279, 280, -1, -1, 281, 282, -1, -1, 283, 284, -1, -1, 285, 286, 287, -1, -1, 288, 289, -1, -1, 290, 291, -1, -1, 292, 293, 294, 295, -1, -1, -1, -1, -1, 298, -1, -1, -1, 301,
                302, -1, -1, 303, 304 };
        // Pages hold at most three columns, the same limit that showMultiPage checks.
        GameController.bodyTexts = new char[3][];
        GameController.columnX = new int[3];
        GameController.columnFlags = new int[3];
        headerYRatio = Fixed.parse("0.094");
        marginYRatio = Fixed.parse("0.155");
        marginXRatio = Fixed.parse("0.055");
        // Column anchor bits for multi-column pages: 4 anchors left and 8 anchors right, ORed with
        // the top anchor when drawn.
        pairSpacing = new int[] { 4, 4 };
        pairSpacingAlt = new int[] { 4, 8 };
        // Cells are given as (suit, rank), the order showBestHands passes them in. handRankingCards has
        // 10 rows, matching handRankingLabelIds.
        handRankingCards = new Card[][] { { new Card(0, 8), new Card(0, 9), new Card(0, 10), new Card(0, 11), new Card(0, 12) }, { new Card(3, 2), new Card(3, 3), new Card(3, 4), new Card(3, 5), new Card(3, 6) }, { new Card(1, 11),
                new Card(3, 11), new Card(0, 11), new Card(2, 11), new Card(2, 1) }, { new Card(1, 8), new Card(0, 8), new Card(2, 8), new Card(3, 12), new Card(2, 12) }, { new Card(2, 8), new Card(2, 11), new Card(2, 0), new Card(2, 4),
                        new Card(2, 5) }, { new Card(3, 5), new Card(2, 6), new Card(1, 7), new Card(2, 8), new Card(0, 9) }, { new Card(3, 3), new Card(0, 3), new Card(2, 3), new Card(1, 9), new Card(0, 12) }, { new Card(1, 12),
                                new Card(0, 12), new Card(3, 1), new Card(2, 1), new Card(3, 9) }, { new Card(1, 10), new Card(0, 10), new Card(0, 0), new Card(2, 6), new Card(3, 7) }, { new Card(2, 12), new Card(3, 1),
                                        new Card(1, 2), new Card(3, 3), new Card(0, 4) } };
        // lowHandCards has 12 rows, matching lowHandLabelIds.
        lowHandCards = new Card[][] { { new Card(3, 3), new Card(3, 2), new Card(3, 1), new Card(3, 0), new Card(3, 12) }, { new Card(1, 3), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 4), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) }, { new Card(1, 4), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12) }, { new Card(1, 4), new Card(3, 3), new Card(0, 2),
                        new Card(2, 0), new Card(2, 12) }, { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12) }, { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1),
                                new Card(2, 0) }, { new Card(1, 5), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) }, { new Card(1, 5), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                                        { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12) }, { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12) }, { new Card(1, 5),
                                                new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0) } };
        // One caption id per row of handRankingCards.
        handRankingLabelIds = new int[] { 14, 384, 16, 360, 358, 383, 20, 387, 22, 363 };
        // Only the first two rows and the last have captions; rows marked -1 are drawn without
        // one.
        lowHandLabelIds = new int[] { 433, 434, -1, -1, -1, -1, -1, -1, -1, -1, -1, 435 };
        gridTopRatio = Fixed.parse("0.175");
        // Indexed by gameKind 0..2.
        careerLabelIds = new int[] { 158, 173, 205 };
        // Each language has a pair of packs, and this class reads only the first of each pair.
        pakNames = new String[][] { { "R2.PAK", "R8.PAK" }, { "R2ES.PAK", "R8ES.PAK" }, { "R2FR.PAK", "R8FR.PAK" }, { "R2IT.PAK", "R8IT.PAK" }, { "R2DE.PAK", "R8DE.PAK" } };
        // Indexed by languageIndex in loadGameLinkProperties.
        gameLinkPropertyNames = new String[] { "GameLinkName-en", "GameLinkName-es", "GameLinkName-fr", "GameLinkName-it", "GameLinkName-de" };
    }
}
