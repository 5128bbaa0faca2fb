/*
 * Runs the career mode of a card game and the per-frame loop of table play. updateState runs once
 * per frame and switches on state. State 1 drives table dialogs, tutorial input queued in
 * pendingInts and CardTable.tick. State 5 walks the story through phase 0 (load fighters and the
 * level pack), phase 2 (title pause) and phase 1, where runScript interprets the pack's byte
 * opcodes for panels, sprites, sounds, delays, branches and the opcode that calls startLevel. The
 * dialog stack, message lines, pause timer and script position are static fields shared by these
 * methods and by paint, which draws the same states; table saves and the career record go through
 * Storage as byte streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so one career, one script and one dialog stack exist at a time, and
 * every screen that calls in reads and changes these fields directly.
 */
public class CareerManager {
    public static Image chipImage;
    /**
     * Time at which blinkCount takes its next step; queueWaitMessage sets it 3000 ms ahead and
     * updateMessageTimers then moves it on in 50 or 150 ms steps.
     */
    public static long blinkTime;
    /**
     * Three text lines drawn by paintLevelIntro and filled by enterLevel; for level 2 they are
     * text entries 240 and 241 and entry 100 plus byte 3 of the level's descriptor, here 102.
     */
    public static char[][] buttonLabels = new char[3][];
    /**
     * Screen state returned by updateState: 1 is table play, 5 the career story, 3 the statistics
     * pages, 4 waits for the mask 196640 and then becomes 0, 2 is entered through key 262144 and 8
     * follows a mode choice; paint draws only states 1 and 5.
     */
    public static byte state = 0;
    /**
     * Up to five status lines: index 0 is the title, 1 the body, and 2 onward come from a batch or
     * the wait prompt; messageLineCount says how many paintStatusBar reads.
     */
    public static char[][] messageLines = new char[5][];
    /**
     * Index of the status line that flashes while blinkCount runs down; queueWaitMessage points it
     * at the prompt line it adds.
     */
    public static byte blinkLine;
    /**
     * Music chosen once by showPopup and then kept; once it is non-null, script opcode 7 with
     * sound 0 pauses playback instead of starting it.
     */
    public static Sound popup;

    /**
     * Restores a saved career or starts a new one; both branches end in state 5, so updateState
     * runs the story next.
     */
    public static void resumeCareer() {
        // The scene is reset and given the three equal panels before either branch, so a fresh
        // career's intro pack draws on that layout.
        ComicScene.init();
        layoutTopBar();
        // A valid record (marker 42, level above 0) has already set level, quest flags, counts and
        // savedScriptPos; enterLevel returns to phase 0, and the later loadPack resumes the script
        // at savedScriptPos.
        if (readCareerRecord()) {
            isNewGame = false;
            state = 5;
            enterLevel(level);
        } else {
            GameController.overlayShown = false;
            level = 0;
            // nothing of an earlier career in this run carries over: quests, bonuses, wins, rank
            sideQuestStatus = new byte[6];
            bonusUnlockedA = 0;
            bonusUnlockedB = false;
            winCount = rankPoints = 0;
            // -1 makes loadPack start the script at offset 10 instead of at a stored position.
            savedScriptPos = -1;
            isNewGame = true;
            // The intro pack RCS0.PAK with 12 text entries is loaded directly and phase set to 1,
            // skipping enterLevel's fighter loading and 2000 ms title pause; when its script ends,
            // updateState raises level from 0 to 1 and calls enterLevel(1).
            loadPack(packFiles[0], packSizes[0][0]);
            phase = 1;
            state = 5;
        }
    }

    /**
     * Starts a table game from defaultScript, whose fighter bytes 5 to 8 are all -1.
     */
    public static void startLevelDefault() {
        startLevel(null);
    }

    /**
     * Switches from the story to table play: drops messages and the story scene, puts the level's
     * art on the table and begins a game with the given 9-byte level descriptor.
     */
    public static void startLevel(byte[] script) {
        if (script == null) {
            script = defaultScript;
        }
        
        Sound.pause();
        clearMessages();
        CardTable.scenery = levelLayer;
        tableImage = levelImage;
        ComicScene.active = false;
        
        boolean flag3 = false;
        // flag3 ends up true only when no tutorial is pending and the game is not a new career
        // game; in the other cases the career record is written before the game starts.
        if (CardTable.gameKind != 2 || !isNewGame) {
            if (!CardTable.tutorialPending) {
                flag3 = true;
            }
        }
        
        if (!flag3) {
            // When startLevel comes from script opcode 12, scriptTrack already points one past
            // that opcode, so the stored position is the opcode itself; a career resumed from this
            // record runs opcode 12 again and restarts the same table game.
            writeCareerRecord(scriptTrack - 1);
        }
        
        CardTable.startGame(flag3, true, script);
        CardTable.beginRound(true, false);
        // inputReady stays false until the next state 1 frame, so the pause key check cannot fire
        // before then.
        inputReady = false;
        CardTable.settingsChanged = false;
        state = 1;
        GameController.selectDirection(1);
    }

    /**
     * Undoes the 262144 branch of updateState: clearing settingsChanged lets CardTable.tick run
     * again on the next state 1 frame; savedDirection is not read here.
     */
    public static void resumeLevel() {
        CardTable.settingsChanged = false;
        state = 1;
    }

    /**
     * Runs one frame of input and logic for the current state and returns the state afterwards,
     * which may have changed during the call.
     */
    public static int updateState() {
        // cheatIndex counts how many of the five keys in cheatKeys were pressed in order; other
        // keys do not reset it, and after the fifth only the cheat combination matters until
        // handleCheats sets it back to 0.
        if (cheatIndex >= cheatKeys.length) {
            if (Device.isCheatComboPressed()) {
                handleCheats();
            }
        } else if (Device.isKeyPressed(cheatKeys[cheatIndex])) {
            ++cheatIndex;
        }

        // Polled once per frame and passed to every dialog's handleKey below; the tutorial path
        // polls again after pushing a queued key.
        int keys = Device.pollKeys();
        switch (state) {
            case 1:
                if (messageVisible) {
                    updateMessageTimers();
                }

                // Table phase 2 leaves table play. In the career kind (2) a won round, or any
                // result at level 7 or above, returns to the story with isNewGame set, and the
                // popup music plays only after a loss; other outcomes go to state 3.
                if (CardTable.phase == 2) {
                    if (CardTable.gameKind == 2) {
                        if (CardTable.roundWon || level >= 7) {
                            isNewGame = true;
                            state = 5;
                            if (!CardTable.roundWon) {
                                showPopup();
                            }
                        } else {
                            state = 3;
                        }
                    } else {
                        // Outside the career, every dialog is closed and memory reclaimed before
                        // the statistics state.
                        state = 3;
                        clearDialogs();
                        System.gc();
                    }
                } else {
                    if (CardTable.phase == 8) {
                        if (dialog != null) {
                            dialog = null;
                        }
                    }

                    // While a wait prompt stands and no pending result awaits a choice, the mask
                    // 196640 removes the prompt.
                    if (transitionPending && !hasPendingResult && Device.isKeyPressed(196640)) {
                        dismissMessages();
                    }

                    // Set before the pause key check at the end of this branch, so that check
                    // works from the first full table frame.
                    inputReady = true;
                    if (dialog != null) {
                        // In tutorial mode input is scripted: with a pending result, confirm
                        // applies the dialog's selection through applyPendingResult and ends the
                        // frame; otherwise live keys are dropped unless 262144 is held, and queued
                        // entries act instead, one per elapsed pause.
                        if (CardTable.tutorialMode) {
                            if (hasPendingResult) {
                                if (Device.isKeyPressed(196640)) {
                                    int choice = dialog.selected;
                                    dialog = null;
                                    GameController.selectDirection(1);
                                    Device.clearKeys();
                                    applyPendingResult(choice);
                                    return state;
                                }

                                dialog.handleKey(16400, 32832, keys);
                            } else {
                                if (!Device.isHeld(262144)) {
                                    Device.clearKeys();
                                }

                                if (isPauseElapsed()) {
                                    // queued values flagged with 0x10000000 are simulated key presses, others are delays
                                    int pending = popPendingInt();
                                    // popPendingInt returns -1 on an empty queue, so this check
                                    // skips both an empty queue and zero entries. With group 0
                                    // {1000, 268500992} the first pop sets a 1000 ms pause, and
                                    // after it ends the next pop pushes key 65536.
                                    if (pending > 0) {
                                        if ((pending & 268435456) != 0) {
                                            Device.pushKey(pending & 268435455);
                                        } else {
                                            setPauseTimer(pending);
                                        }
                                    }
                                }

                                // Polled again so that a key pushed from the queue reaches
                                // handleKey in this same frame.
                                keys = Device.pollKeys();
                            }
                        }

                        // In table phase 20, confirming selection 0 starts the tutorial through
                        // handleModeChoice and moves to state 8; any other selection clears player
                        // 0's speech and returns the table to phase 1.
                        if (CardTable.phase == 20) {
                            if (Device.isKeyPressed(196640)) {
                                int choice = dialog.selected;
                                dialog = null;
                                if (handleModeChoice(choice)) {
                                    state = 8;
                                    // break leaves the whole switch, so neither the pause check
                                    // nor CardTable.tick runs this frame.
                                    break;
                                }
                                CardTable.players[0].clearSpeech();
                                CardTable.changePhase(1);
                            } else {
                                dialog.handleKey(16400, 32832, keys);
                            }
                        } else if (CardTable.phase == 9) {
                            if ((keys & 49232) != 0) {
                                CardTable.players[0].profile.getCard(dialog.selected).highlight = 0;
                                dialog.handleKey(16400, 32832, keys);
                                CardTable.players[0].profile.getCard(dialog.selected).highlight = 1;
                                CardTable.players[0].profile.highlightIndex = (byte)dialog.selected;
                                CardTable.players[0].profile.highlightOffset = 0;
                            } else if (Device.isKeyPressed(196640)) {
                                CardTable.players[0].profile.removeCard(dialog.selected);
                                dialog = null;
                                CardTable.players[0].profile.highlightIndex = -2;
                            } else if (CardTable.players[0].profile.highlightOffset < 16) {
                                CardTable.players[0].profile.highlightOffset += 4;
                            }
                        } else if (!CardTable.players[0].inPlay && !CardTable.fastForward) {
                            if ((keys & 205088) != 0) {
                                Device.clearKeys();
                                CardTable.fastForward = true;
                                waitCounter = 0;
                                dialog = null;

                                while (CardTable.phase != 8 && CardTable.phase != 7) {
                                    Thread.yield();
                                    CardTable.tick();
                                    ++waitCounter;
                                }
                                CardTable.fastForward = false;
                            }
                        } else if (CardTable.dialog != null) {
                            if (GameController.isSecondaryPressed()) {
                                CardTable.pendingRefresh = true;

                                CardTable.dialog = null;
                                do {
                                    dialog = dialog.close();
                                } while (dialog != null);
                                GameController.selectDirection(1);
                                clearMessages();
                            } else if (GameController.isPrimaryPressed()) {
                                CardTable.dialog = null;
                                dialog = dialog.close();
                                GameController.selectDirection(2);
                                clearMessages();
                            } else {
                                char[] text = CardTable.formatStakeLabel(keys);
                                if (text != null) {
                                    CardTable.dialog.setItem(0, text);
                                }
                            }
                        } else {
                            // For other dialogs the secondary key hands the selection to
                            // CardTable.pendingChoice; selections 0 and 1 also close the dialog,
                            // while 2 and above leave it open.
                            dialog.handleKey(16400, 32832, keys);
                            if (GameController.isSecondaryPressed()) {
                                Device.clearKeys();

                                CardTable.pendingChoice = dialog.selected;
                                if (CardTable.pendingChoice < 2) {
                                    dialog = dialog.close();
                                    GameController.selectDirection(1);
                                }
                            }
                        }
                    }

                    // 262144 saves stats and enters state 2, remembering the direction index;
                    // settingsChanged stops CardTable.tick until resumeLevel clears it.
                    if (inputReady && Device.isKeyPressed(262144)) {
                        Fighter.saveStats(CardTable.players[0]);
                        state = 2;
                        savedDirection = GameController.currentDirectionIndex;
                        Device.clearKeys();
                        CardTable.settingsChanged = true;
                    }

                    if (!CardTable.settingsChanged) {
                        CardTable.tick();
                    }
                }
                break;
            // Outside tutorial mode this shows the statistics pages titled by text 438. In
            // tutorial mode state 0 follows when no game kind was saved; otherwise the saved kind
            // is restored and state 8 shows text page 7.
            case 3:
                if (!CardTable.tutorialMode) {
                    GameController.showMultiPage(GameController.textBundle.get(438), GameController.buildStatsText(), 3, (byte)4, (byte)-1, GameController.marginY, GameController.columnsC, GameController.pairSpacingAlt, true);
                    break;
                }

                if (savedGameKind < 0) {
                    state = 0;
                    break;
                }

                state = 8;
                // restores the mode handleModeChoice saved and resets savedGameKind so it is
                // used once.
                CardTable.gameKind = savedGameKind;
                savedGameKind = -1;
                GameController.currentState = -1;
                GameController.showTextPage(null, GameController.textBundle.get(7), 0, (byte)5, (byte)-1, Device.height >> 1, Device.width >> 1, 1, true);
                break;
            case 4:
                if (Device.isKeyPressed(196640)) {
                    state = 0;
                }
                break;
            case 5:
                // With the level-skip cheat on, key 1 jumps straight to the next level and cancels
                // any wait prompt.
                if (cheatsEnabled && Device.isKeyPressed(1)) {
                    transitionPending = false;
                    enterLevel(level + 1);
                    return state;
                }

                // Phase 1 plays the story script, phase 0 loads the level's fighters and pack, and
                // phase 2 holds the level title until the pause set by enterLevel ends.
                if (phase == 1) {
                    ComicScene.update();
                    if (dialog != null) {
                        dialog.handleKey(16400, 32832, keys);
                        // The selection is stored one-based on every frame the dialog is open
                        // (selection 0 gives 1), so 0 keeps meaning no choice for script opcode
                        // 10.
                        lastChoice = (byte)(dialog.selected + 1);
                        if (!Device.isKeyPressed(196640)) {
                            return state;
                        }

                        Device.clearKeys();
                        transitionPending = false;
                        dialog = null;
                        // The second option on a level with a marker starts that side quest: on
                        // level 2 levelMarker[1] is 0, so sideQuestStatus[0] becomes 1; on level 4
                        // quest 1 is marked.
                        if (lastChoice - 1 == 1) {
                            byte questIndex = levelMarker[level - 1];
                            if (questIndex >= 0) {
                                sideQuestStatus[questIndex] = 1;
                            }
                        }
                    }

                    if (Device.isKeyPressed(196640) && transitionPending) {
                        transitionPending = false;
                    }

                    // Mask 32832 cancels the running script pause, so the next opcodes run this
                    // frame.
                    if (Device.isKeyPressed(32832)) {
                        pauseUntil = -1L;
                    }

                    // A wait prompt from opcode 13 holds the script until confirm clears it above.
                    if (transitionPending) {
                        return state;
                    }

                    // runScript returns true while the script waits, and the scene then follows
                    // the panel saved by opcode 4; false means the script ran out and the career
                    // moves on.
                    if (scriptTrack >= 0) {
                        if (runScript()) {
                            ComicScene.focusOn(savedTrack);
                        } else {
                            Sound.pause();
                            // Levels run from 1 to 7 (levelScripts.length). After level 7, level
                            // becomes 8 on a won round or 9 on a loss, so phase 0 loads RCS8W.PAK
                            // or RCS8L.PAK; when that script ends, level exceeds 7 and state 3
                            // follows.
                            if (level > levelScripts.length) {
                                state = 3;
                                return state;
                            }

                            ++level;
                            if (level <= levelScripts.length) {
                                enterLevel(level);
                            } else {
                                phase = 0;
                                level += CardTable.roundWon ? 0 : 1;
                            }
                        }
                    }
                } else if (phase == 0) {
                    // Clears the scene and frees all 20 fighter slots, from 19 down to 0, with
                    // garbage collection between the steps, before the next fighters and pack are
                    // loaded.
                    ComicScene.clear();

                    for (int slot = 19; slot >= 0; --slot) {
                        Fighter.releaseSlot(slot);
                    }

                    System.gc();
                    Thread.yield();
                    // The ending levels 8 and 9 have no descriptor, so no fighters are loaded for
                    // them.
                    if (level <= levelScripts.length) {
                        byte[] levelScript = levelScripts[level - 1];

                        // Fighter ids sit in bytes 5 to 8 of the descriptor and the first negative
                        // byte ends the list: level 3's row {0,0,6,3,3,9,5,8,-1} loads fighters 9,
                        // 5 and 8. A fighter is tinted only when its first colour entry is 0 or
                        // more.
                        for (int index = 0; index < 4; ++index) {
                            byte character = levelScript[5 + index];
                            if (character < 0) {
                                break;
                            }

                            Fighter.loadSlot(character, "R3.PAK", "R5.PAK");
                            int scale = Fighter.fighterColors[character][0];
                            if (scale >= 0) {
                                Fighter.tintSlot(character, scale, Fighter.fighterColors[character][1]);
                            }
                        }
                    }

                    System.gc();
                    Thread.yield();
                    // The pack index equals the level, so level 1 loads RCS1.PAK with 11 text
                    // entries; loadPack also sets where phase 1 starts reading the script.
                    loadPack(packFiles[level], packSizes[level][0]);
                    phase = 2;
                } else if (phase == 2 && isPauseElapsed()) {
                    phase = 1;
                    if (level < 8) {
                        showPopup();
                    }
                }
                break;
            default:
                break;
        }

        return state;
    }

    /**
     * Closes every stacked dialog; each close returns the one below until none remain.
     */
    public static void clearDialogs() {
        if (dialog != null) {
            do {
                dialog = dialog.close();
            } while (dialog != null);
        }
    }

    /**
     * Removes and returns the oldest queued value, or -1 when the queue is empty.
     */
    public static int popPendingInt() {
        if (pendingInts.size() > 0) {
            Integer value = (Integer)pendingInts.firstElement();
            pendingInts.removeElementAt(0);
            return value;
        } else {
            return -1;
        }
    }

    public static void pushPendingInt(int value) {
        pendingInts.addElement(new Integer(value));
    }

    /**
     * Appends every entry of pendingQueues[i] in order; valid indexes are 0 to 3.
     */
    public static void queuePendingGroup(int i) {
        int[] values = pendingQueues[i];
        for (int v = 0; v < values.length; v++) {
            pushPendingInt(values[v]);
        }
    }

    /**
     * Stores an absolute deadline in milliseconds; a value of 0 gives a deadline that has already
     * arrived.
     */
    public static void setPauseTimer(int milliseconds) {
        pauseUntil = System.currentTimeMillis() + milliseconds;
    }

    /**
     * Returns true when no pause is set (pauseUntil below 0), or once when the deadline arrives,
     * which also clears it; otherwise false.
     */
    public static boolean isPauseElapsed() {
        if (pauseUntil >= 0L) {
            if (System.currentTimeMillis() >= pauseUntil) {
                pauseUntil = -1L;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Takes a 1-based level and indexes the level tables with level minus 1. Two images are read
     * from R1.PAK starting at the pair's first index: the first becomes levelLayer's sheet, the
     * second the table picture. Level 7 gives index 6 and reuses level 6's pair {16,17} and layer
     * 5.
     */
    public static void loadLevelResources(int level) {
        --level;
        Image[] images = PakReader.loadImages("R1.PAK", resourcePairs[level][0], 2, MIDletMM.instance);
        levelImage = images[1];
        levelLayer = new Sprites();
        levelLayer.loadFrames(MIDletMM.instance, "R1.PAK", resourceIndexes[level]);
        levelLayer.setImage(images[0]);
        Object unused = null;

        // Each levelPrizes row holds one value, so only levelValues[0] changes; paintLevelArt uses
        // it as a vertical offset, for example 70 on level 1.
        for (int index = 0; index < levelPrizes[level].length; ++index) {
            levelValues[index] = levelPrizes[level][index];
        }

        ComicScene.active = true;
    }

    /**
     * Prepares a level for the story loop: lays out the tall middle panel, loads the art, sets the
     * three title lines, then returns to phase 0 with a 2000 ms pause that phase 2 waits out.
     */
    public static void enterLevel(int level) {
        CareerManager.level = (byte)level;
        layoutBottomBar();
        loadLevelResources(level);
        buttonLabels[0] = GameController.textBundle.get(236 + (CareerManager.level << 1));
        buttonLabels[1] = GameController.textBundle.get(237 + (CareerManager.level << 1));
        // Level 1's descriptor has byte 3 equal to 0, so its third label is text 100.
        buttonLabels[2] = GameController.textBundle.get(100 + levelScripts[CareerManager.level - 1][3]);
        // The name images are read once and kept for later levels.
        if (GameController.nameImages == null) {
            GameController.nameImages = PakReader.loadImages("R0.PAK", 9, 2, MIDletMM.instance);
        }

        // Reaching level 4 sets quests 2 and 3 to status 2.
        if (CareerManager.level == 4) {
            sideQuestStatus[2] = 2;
            sideQuestStatus[3] = 2;
        }

        GameController.overlayShown = false;
        phase = 0;
        setPauseTimer(2000);
    }

    /**
     * Replaces the story script with file entry 0 of a pack and loads its images and texts. The
     * header holds the image count at offset 0, an int at 4 that is not used, a flag at 8 that
     * must be 1 and the starting layout variant at 9; opcodes begin at offset 10.
     */
    public static void loadPack(String fileName, int textCount) {
        ComicScene.clear();
        script = PakReader.readFile(fileName, 0, MIDletMM.instance);
        int imageCount = StreamUtil.readInt(script, 0);
        StreamUtil.readInt(script, 4);
        if (script[8] == 1) {
            scriptVariant = script[9];

            ComicScene.images = PakReader.loadImages(fileName, 1, imageCount, MIDletMM.instance);
            // Text tables follow the images, one per language: with 5 images and languageIndex 2
            // the texts are entry 8.
            int textEntry = 1 + GameController.languageIndex + imageCount;
            ComicScene.texts = TextTable.load(MIDletMM.instance, fileName, textEntry, textCount);
            // A stored resume position is used once and then set to 0, so later packs start at
            // offset 10.
            if (savedScriptPos > 0) {
                scriptTrack = savedScriptPos;
                savedScriptPos = 0;
            } else {
                scriptTrack = 10;
            }

            scriptPos = 0;
        }
    }

    /**
     * spreads around 0: e.g. range 5 returns CardTable.randomInt(10) - 5.
     */
    public static int computeSpacing(int range) {
        return CardTable.randomInt(range << 1) - range;
    }

    /**
     * Interprets script opcodes from scriptTrack, each reading its operands inline. Returns true
     * when it stops to wait (pause not over, delay, wait prompt, game start) and false when the
     * bytes run out; an unknown opcode takes up just one byte.
     */
    public static boolean runScript() {
        if (!isPauseElapsed()) {
            return true;
        }

        // Opcodes run one after another within a single frame until one of them returns.
        while (scriptTrack < script.length) {
            switch (script[scriptTrack++]) {
                case 1:
                    scriptVariant = script[scriptTrack++];
                    // Variant 1 uses layoutBottomBar with short outer panels; any other value uses
                    // the three equal 102-pixel panels of layoutTopBar.
                    if (scriptVariant == 1) {
                        layoutBottomBar();
                    } else {
                        layoutTopBar();
                    }
                    break;
                case 2: {
                    // Opcode 2 reads 7 bytes: a panel index, an int and a mode. The index stays in
                    // scriptPos and is the panel that later sprite opcodes draw on.
                    scriptPos = script[scriptTrack++];
                    int value = StreamUtil.readInt(script, scriptTrack);
                    scriptTrack += 4;
                    byte mode = script[scriptTrack++];
                    // Only skipScript suppresses a panel change here; skipDepth does not.
                    if (!skipScript) {
                        ComicScene.setPanel(scriptPos, value, mode);
                    }
                    break;
                }
                case 3: {
                    byte id = script[scriptTrack++];
                    short x = StreamUtil.readShort(script, scriptTrack);
                    scriptTrack += 2;
                    short y = StreamUtil.readShort(script, scriptTrack);
                    scriptTrack += 2;
                    byte frame = script[scriptTrack++];
                    boolean flipped = false;
                    // The high bit of the frame byte asks for a mirrored sprite: 0x85 becomes
                    // frame 5, flipped.
                    if ((frame & 128) == 128) {
                        flipped = true;
                        frame &= 127;
                    }

                    byte kind = script[scriptTrack++];
                    // Kind 2 opens dialog 2 before the skip checks, so the choice dialog opens
                    // even inside a skipped block, and updateState then waits for a selection.
                    if (kind == 2) {
                        openDialogById(2, 0);
                    }

                    if (!skipScript && skipDepth == 0) {
                        ComicScene.addSprite(2, scriptPos, id, x, y, frame, (byte)0, kind, flipped);
                    }
                    break;
                }
                // Opcode 4 reads three signed bytes for the focus panel and position and remembers
                // the current panel in savedTrack, which updateState passes to ComicScene.focusOn
                // while the script waits.
                case 4:
                    ComicScene.focusPanel = script[scriptTrack++];
                    ComicScene.focusX = script[scriptTrack++];
                    ComicScene.focusY = script[scriptTrack++];
                    savedTrack = (byte)scriptPos;
                    break;
                case 5: {
                    byte type = script[scriptTrack++];
                    byte id = script[scriptTrack++];
                    short x = StreamUtil.readShort(script, scriptTrack);
                    scriptTrack += 2;
                    short y = StreamUtil.readShort(script, scriptTrack);
                    scriptTrack += 2;
                    byte flags = script[scriptTrack++];
                    // Type 1 only activates the scene; type 2 draws on layer 1 and type 3 on layer
                    // 3, both adding flag bit 4; any other type uses layer 0 with the flags as
                    // read. A sprite placed on panel 1 deactivates the scene.
                    if (!skipScript && skipDepth == 0) {
                        if (type == 1) {
                            ComicScene.active = true;
                        } else {
                            int layer = 0;
                            if (type == 2) {
                                layer = 1;
                                flags = (byte)(flags | 4);
                            } else if (type == 3) {
                                layer = 3;
                                flags = (byte)(flags | 4);
                            }

                            ComicScene.addSprite(layer, scriptPos, id, x, y, (byte)0, flags, (byte)0, false);
                            if (scriptPos == 1) {
                                ComicScene.active = false;
                            }
                        }
                    }
                    break;
                }
                // Delay in milliseconds; its two bytes are consumed and the run ends for this
                // frame even inside a skipped block, where no pause is set.
                case 6: {
                    short delay = StreamUtil.readShort(script, scriptTrack);
                    scriptTrack += 2;
                    if (!skipScript && skipDepth == 0) {
                        setPauseTimer(delay);
                    }
                    return true;
                }
                case 7: {
                    byte soundId = script[scriptTrack++];
                    // Sound 0 starts the popup music the first time; after that popup stays set
                    // and sound 0 pauses sound. Sound 11 plays at a scaled volume capped at 100,
                    // and sound 13 also vibrates for 400 ms.
                    if (soundId == 0) {
                        if (popup != null) {
                            Sound.pause();
                        } else {
                            showPopup();
                        }
                    } else {
                        Sound sound = Sound.getSound(soundId);

                        if (soundId == 11) {
                            int volume = Sound.scaledVolume("1.5");
                            if (volume > 100) {
                                volume = 100;
                            }

                            sound.setVolume(volume);
                        } else if (soundId == 13) {
                            Sound.vibrate(400);
                        }

                        Sound.startPlayer(sound);
                    }
                    break;
                }
                // Opcode 10 guards the block that follows it. Condition 0 clears the stored choice
                // and resets the scene, ending a choice section.
                case 10: {
                    byte condition = script[scriptTrack++];
                    if (condition == 0) {
                        lastChoice = 0;
                        resetScriptState();
                        break;
                    }

                    // After a dialog choice, a block whose condition differs from the one-based
                    // choice is skipped until the next opcode 13, while a matching block resets
                    // the scene and runs.
                    if (lastChoice > 0) {
                        if (lastChoice != condition) {
                            skipDepth = 1;
                        } else {
                            resetScriptState();
                        }
                    } else if (condition >= 100) {
                        int quest = condition - 100;
                        if (sideQuestStatus[quest] == 2 && quest <= 1) {
                            switch (quest) {
                                case 0:
                                    bonusUnlockedA = 1;
                                    break;
                                case 1:
                                    bonusUnlockedB = true;
                                    break;
                                default:
                                    break;
                            }

                            resetScriptState();
                        } else if (quest >= 2) {
                            boolean met = false;
                            switch (quest) {
                                case 2:
                                    if (rankPoints >= 25) {
                                        met = true;
                                        sideQuestStatus[2] = 1;
                                    }
                                    break;
                                case 3:
                                    if (rankPoints < 25) {
                                        met = true;
                                        sideQuestStatus[3] = 1;
                                    }
                                    break;
                                case 4:
                                    if (winCount >= 50) {
                                        met = true;
                                        sideQuestStatus[4] = 1;
                                    }
                                    break;
                                case 5:
                                    if (winCount < 50) {
                                        met = true;
                                        sideQuestStatus[5] = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (met) {
                                resetScriptState();
                            } else {
                                skipDepth = 1;
                            }
                        } else {
                            // Quests 0 and 1 below status 2 skip their block.
                            skipDepth = 1;
                        }
                    }
                    break;
                }
                case 11:
                    ComicScene.focusPanel = -1;
                    break;
                // Opcode 12 starts the table game with the current level's descriptor; returning
                // true leaves scriptTrack just past it, so the story continues there when state 5
                // returns.
                case 12:
                    skipScript = false;
                    startLevel(levelScripts[level - 1]);
                    return true;
                // Opcode 13 closes a skipped block by lowering skipDepth; outside a skip it raises
                // the wait prompt that updateState holds until confirm. Both end this frame's run,
                // and since skipDepth only reaches 1, blocks do not nest.
                case 13:
                    if (skipDepth > 0) {
                        --skipDepth;
                    } else {
                        skipScript = false;
                        transitionPending = true;
                    }
                    return true;
                // Opcode 14 clears the skip flag and the overlay flag and carries on.
                case 14:
                    skipScript = false;
                    GameController.overlayShown = false;
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Starts a fresh scene: no focus, panel 0, offset 0 and no sprites.
     */
    public static void resetScriptState() {
        ComicScene.focusPanel = -1;
        scriptPos = 0;
        ComicScene.offset = 0;
        ComicScene.clearSprites();
    }

    /**
     * the current dialog is handed to the new one and replaced by it; positive second arguments go
     * to GameController.selectDirection.
     */
    public static Menu openDialogById(int id, int delay) {
        if (delay > 0) {
            GameController.selectDirection(delay);
        }

        // The previous dialog is passed in, so the new one sits on top of it; clearDialogs and
        // close unwind the stack in reverse.
        dialog = Menu.loadItem(GameController.textBundle, id, Menu.sceneEntries[id], dialog);
        return dialog;
    }

    /**
     * Same stacking and delay handling as openDialogById, for a dialog built from given lines.
     */
    public static Menu openDialogLines(char[][] lines, int delay) {
        if (delay > 0) {
            GameController.selectDirection(delay);
        }

        dialog = Menu.fromItems(lines, dialog, 1);
        return dialog;
    }

    public static Menu openDialogText(char[] text, int delay) {
        if (delay > 0) {
            GameController.selectDirection(delay);
        }

        // An empty dialog is built first and its item 0 then set to the text.
        dialog = Menu.fromItems(null, dialog, 0);
        dialog.setItem(0, text);
        return dialog;
    }

    /**
     * Shows a message with no expiry; the type picks the icon drawn by paintStatusBar and, for
     * types 4, 3 and 0, a sound.
     */
    public static void showTitledMessage(int type, char[] title, char[] body) {
        messageKind = (byte)type;
        queueMessage(title, body, -1L);
        if (type == 4) {
            Sound.startPlayer(Sound.stingerB);
        } else if (type == 3) {
            Sound.startPlayer(Sound.stingerA);
        } else if (type == 0) {
            Sound.startPlayer(Sound.pileupSound);
        }

    }

    /**
     * Null strings stay null; without a body the message is one line.
     */
    public static void queueTextMessage(String title, String body, long delay) {
        char[] titleChars = null;
        char[] bodyChars = null;

        if (title != null) {
            titleChars = title.toCharArray();
        }

        if (body != null) {
            bodyChars = body.toCharArray();
        }

        queueMessage(titleChars, bodyChars, delay);
    }

    /**
     * A positive duration sets an absolute expiry; zero or negative keeps the message until it is
     * cleared.
     */
    public static void setMessageDuration(long duration) {
        messageVisible = true;
        if (duration > 0L) {
            messageExpiry = System.currentTimeMillis() + duration;
        } else {
            messageExpiry = -1L;
        }

    }

    /**
     * Replaces whatever message is showing. A null title still counts as a line, and the line
     * count is 2 only when there is a body.
     */
    public static void queueMessage(char[] title, char[] body, long duration) {
        if (messageLineCount > 0) {
            clearMessages();
        }

        messageLines[0] = title;
        messageLines[1] = body;
        messageLineCount = (byte)(body != null ? 2 : 1);
        setMessageDuration(duration);
    }

    /**
     * Each entry in lines becomes one status line, so lines may hold at most five entries, the
     * size of messageLines; flags gives each line's text style.
     */
    public static void queueMessageBatch(char[][] lines, byte[] flags, long duration) {
        if (messageLineCount > 0) {
            clearMessages();
        }

        messageStyles = flags;

        int count;
        for (count = 0; count < lines.length; ++count) {
            messageLines[count] = lines[count];
        }

        messageLineCount = (byte)count;
        setMessageDuration(duration);
    }

    /**
     * Hides and resets the whole message block, including icon kind, blink and styles, so
     * paintStatusBar falls back to the table status text.
     */
    public static void clearMessages() {
        messageKind = -1;

        for (int i = 0; i < messageLines.length; ++i) {
            messageLines[i] = null;
        }

        messageLineCount = 0;
        messageVisible = false;
        blinkCount = 0;
        messageStyles = null;
    }

    /**
     * Each blink step lowers blinkCount and schedules the next: 50 ms after reaching an odd count,
     * 150 ms after an even one. paintStatusBar hides the blink line on odd counts, so from 6 the
     * line goes dark three times for 50 ms each, 3 s after the prompt, then stays on.
     */
    public static void updateMessageTimers() {
        long time = System.currentTimeMillis();
        if (blinkCount > 0 && time >= blinkTime) {
            --blinkCount;
            if ((blinkCount & 1) == 1) {
                blinkTime = time + 50L;
            } else {
                blinkTime = time + 150L;
            }
        }

        // A timed message is cleared once its expiry has passed; messageExpiry -1 never expires.
        if (messageExpiry >= 0L && messageExpiry < time) {
            clearMessages();
        }

    }

    /**
     * Adds prompt text 2 to the current message and waits for confirm; it does nothing while a
     * prompt already stands, so the prompt is never added twice.
     */
    public static void queueWaitMessage() {
        if (!transitionPending) {
            if (messageKind >= 0) {
                for (; messageLineCount < 3; ++messageLineCount) {
                }
            }

            // In tutorial mode the prompt line itself blinks, starting 3 s later.
            if (CardTable.tutorialMode) {
                blinkCount = 6;
                blinkLine = messageLineCount;
                blinkTime = System.currentTimeMillis() + 3000L;
            }

            messageLines[messageLineCount++] = GameController.textBundle.get(2);
            setMessageDuration(-1L);
            transitionPending = true;
        }
    }

    /**
     * Ends a wait prompt: clears input, the pending flag and every message line; in tutorial mode
     * it also continues the bet animation.
     */
    public static void dismissMessages() {
        Device.clearKeys();
        transitionPending = false;
        clearMessages();
        if (CardTable.tutorialMode) {
            CardTable.continueBetAnimation();
        }

    }

    public static boolean isTransitionPending() {
        return transitionPending;
    }

    /**
     * Opens dialog kind with flags as the selectDirection value and stores the two arguments as
     * bytes; setting both flags makes updateState's tutorial branch wait for confirm and pass the
     * selection to applyPendingResult.
     */
    public static void setPendingResult(int kind, int flags, int argA, int argB) {
        pendingArgs[0] = (byte)argA;
        pendingArgs[1] = (byte)argB;
        openDialogById(kind, flags);
        hasPendingResult = true;
        transitionPending = true;
    }

    /**
     * Clears both waiting flags and player 0's speech before acting on the choice.
     */
    public static void applyPendingResult(int action) {
        transitionPending = false;
        hasPendingResult = false;
        CardTable.players[0].clearSpeech();
        // choice 1 looks the stored argument up in topicPhases: 7 to 12 change the game phase, the
        // others are -1 and leave it.
        if (action == 1) {
            CardTable.savedTrackChoice = pendingArgs[1];
            // Example: a stored argument of 9 gives topicPhases[9] = 19, so the table changes to
            // phase 19; an argument of 3 gives -1 and no change.
            byte nextPhase = topicPhases[CardTable.savedTrackChoice];
            if (nextPhase >= 0) {
                CardTable.changePhase(nextPhase);
            }

            // The hint cycle starts at 0 after choice 1 and at -1 otherwise.
            CardTable.startHintCycle(0, 0);
        } else {
            CardTable.startHintCycle(-1, 0);
        }

    }

    /**
     * Selection 0 switches the table into the tutorial: the current kind and difficulty are saved,
     * the game ends in phase 2, kind 3 is set and text page 8 shown; true tells updateState to
     * enter state 8, and state 3 later restores savedGameKind. Any other selection returns false.
     */
    public static boolean handleModeChoice(int action) {
        CardTable.players[0].clearSpeech();
        if (action == 0) {
            savedGameKind = CardTable.gameKind;
            savedDifficulty = CardTable.difficulty;
            CardTable.changePhase(2);
            CardTable.tutorialPending = true;
            CardTable.gameKind = 3;
            GameController.currentState = -1;
            GameController.showTextPage(null, GameController.textBundle.get(8), 0, (byte)5, (byte)-1, Device.height >> 1, Device.width >> 1, 1, true);
            System.gc();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The music and its volume are chosen on the first call only; every call plays it.
     */
    public static void showPopup() {
        if (popup == null) {
            popup = Sound.musicAlt;
            popup.setVolume(Sound.scaledVolume("0.90"));
        }

        Sound.play(popup);
    }

    /**
     * Three equal panels 102 pixels tall, 4 pixels in from the left and screen width minus 8 wide,
     * with 3-pixel gaps: tops at 3, 108 and 213, ending at 315.
     */
    public static void layoutTopBar() {
        int width = Device.width - 8;
        int height = 102;
        int y = 3;
        layoutWidth = width;
        layoutHeight = height;
        ComicScene.setPanelBounds(0, 4, y, width, height);
        y += height + 3;
        ComicScene.setPanelBounds(1, 4, y, width, height);
        y += height + 3;
        ComicScene.setPanelBounds(2, 4, y, width, height);
    }

    /**
     * The middle panel takes half of the screen height less 12 (the subtraction binds before the
     * shift) and the outer panels half of that: a 320-pixel screen gives heights 77, 154 and 77
     * with tops at 3, 83 and 240, ending at 317.
     */
    public static void layoutBottomBar() {
        int width = Device.width - 8;
        int height = Device.height - 12 >> 1;
        int halfHeight = height >> 1;
        int y = 3;
        layoutWidth = width;
        layoutHeight = height;
        ComicScene.setPanelBounds(0, 4, y, width, halfHeight);
        y += halfHeight + 3;
        ComicScene.setPanelBounds(1, 4, y, width, height);
        y += height + 3;
        ComicScene.setPanelBounds(2, 4, y, width, halfHeight);
    }

    /**
     * Clears to black before the panels so the gaps between them stay black.
     */
    public static void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.width, Device.height);
        ComicScene.paintPanels(graphics);
    }

    /**
     * Frames 0 and 1 of the level layer sit at panel 1's top-left, the rest 20 pixels left and
     * levelValues[0] down; the clip is reset to the full screen at the end.
     */
    public static void paintLevelArt(Graphics graphics) {
        ComicScene.paintPanel(graphics, 1);
        levelLayer.drawFrame(graphics, 0, ComicScene.panelX(1), ComicScene.panelY(1), 20);
        levelLayer.drawFrame(graphics, 1, ComicScene.panelX(1), ComicScene.panelY(1), 20);
        for (int frame = 2; frame < levelLayer.size(); frame++) {
            levelLayer.drawFrame(graphics, frame, ComicScene.panelX(1) - 20, ComicScene.panelY(1) + levelValues[0], 20);
        }
        graphics.setClip(0, 0, Device.width, Device.height);
    }

    /**
     * Draws the level title used in phases 0 and 2: the first label ends 3 pixels above half of
     * layoutHeight below panel 0's top, which in the bottom-bar layout is panel 0's lower edge;
     * the other two labels stack in panel 2.
     */
    public static void paintLevelIntro(Graphics graphics) {
        graphics.setClip(0, 0, Device.width, Device.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.width, Device.height);
        paintLevelArt(graphics);
        GameController.secondaryFont.setStyle(1);
        GameController.secondaryFont.drawText(graphics, buttonLabels[0], ComicScene.panelX(0), ComicScene.panelY(0) + (layoutHeight >> 1) - GameController.secondaryFont.getLineSpacing() - 3);
        GameController.secondaryFont.drawText(graphics, buttonLabels[1], ComicScene.panelX(2), ComicScene.panelY(2));
        GameController.secondaryFont.drawText(graphics, buttonLabels[2], ComicScene.panelX(2), ComicScene.panelY(2) + GameController.secondaryFont.getLineSpacing());
    }

    /**
     * Draws table play for state 1 and the story for state 5; other states draw nothing here. In
     * the story, phases 0 and 2 show the level title and phase 1 the comic panels.
     */
    public static void paint(Graphics graphics, int offsetX, int offsetY, boolean force) {
        switch (state) {
            case 1:
                CardTable.paintTable(graphics);
                paintStatusBar(graphics);
                CardTable.paintPlayers(graphics);
                if (dialog != null) {
                    dialog.paintItem(graphics, GameController.textRenderer, Device.centerX, Device.height - GameController.textRenderer.getLineSpacing(), Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 5:
                if (viewIndex >= 0) {
                    switch (phase) {
                        case 0:
                        case 2:
                            paintLevelIntro(graphics);
                            break;
                        case 1:
                            paintBackground(graphics);
                            ComicScene.paintSprites(graphics);
                            // With a wait prompt and no dialog, prompt text 2 is drawn at the
                            // bottom left.
                            if (transitionPending && dialog == null) {
                                graphics.setClip(0, 0, Device.width, Device.height);
                                GameController.textRenderer.drawText(graphics, GameController.textBundle.get(2), 0, Device.height - GameController.textRenderer.getLineSpacing());
                            }
                            if (dialog != null) {
                                dialog.paintItem(graphics, GameController.textRenderer, Device.centerX, Device.height - GameController.textRenderer.getLineSpacing(), Graphics.HCENTER | Graphics.TOP);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws player 0's chips and hand above the bottom line, lifted while a direction hint
     * animates, then the message block at the top or, outside tutorial mode, the table status
     * text.
     */
    private static void paintStatusBar(Graphics graphics) {
        int baseY = Device.height - GameController.textRenderer.getLineSpacing() - 2;
        int animation = GameController.getDirectionKey(0);
        int lift = 0;
        // While direction 0 animates, the hand rises by the last frame's offset plus 5 minus the
        // cooldown; otherwise frame 21 is drawn at the bottom left and lift stays 0.
        if (animation > -1) {
            lift = layerNormal.frameOffset(animation, layerNormal.getFrameCount(animation) - 1) + 5 - GameController.directionCooldowns[0];
        } else {
            layerNormal.drawFrame(graphics, 21, 0, Device.height - 1 - lift, 36);
        }
        GameController.drawDirectionHints(graphics);
        CardTable.drawNumber(graphics, CardTable.players[0].hand.chips, 8, baseY - lift, -1, 2, 20);
        CardTable.players[0].hand.draw(graphics, 5, baseY - lift);
        if (messageVisible) {
            // the blinking line is hidden on odd blink steps
            int blinkOn = (blinkCount & 1) == 0 ? 1 : 0;
            int textX = 10;
            int top = 0;
            int anchor = Graphics.TOP | Graphics.LEFT;
            // The icon depends on language: language 0 uses layerNormal frame 7 plus the kind;
            // others draw layerNormal frame 12 plus the kind behind layerAlt icon slotOrder[kind]
            // at x 8, so kind 1 gives frame 13 and icon 2. Text starts after the icon width, plus
            // 16 in the second case.
            if (messageKind >= 0) {
                int iconOffset = 0;
                int iconX = 0;
                int icon;
                Sprites icons;
                if (GameController.languageIndex == 0) {
                    icon = messageKind + 7;
                    icons = layerNormal;
                } else {
                    icon = slotOrder[messageKind];
                    icons = layerAlt;
                    layerNormal.drawFrame(graphics, 12 + messageKind, 0, top, 20);
                    iconOffset = 16;
                    iconX = 8;
                }
                icons.drawFrame(graphics, icon, iconX, top, 20);
                textX = icons.getFrameWidth(icon) + iconOffset;
            }
            int lineHeight = GameController.textRenderer.getLineSpacing();
            if (messageLines[0] != null && (0 != blinkLine || blinkOn != 0)) {
                if (messageStyles != null) {
                    GameController.textRenderer.setStyle(messageStyles[0]);
                }
                GameController.textRenderer.drawText(graphics, messageLines[0], textX, 0, anchor);
            }
            if (messageLines[1] != null && (1 != blinkLine || blinkOn != 0)) {
                if (messageStyles != null) {
                    GameController.textRenderer.setStyle(messageStyles[1]);
                }
                GameController.textRenderer.drawText(graphics, messageLines[1], textX, lineHeight, anchor);
            }
            // Once an icon has pushed the text past x 10, lines from index 2 on are right-aligned
            // to the screen edge.
            if (textX > 10) {
                textX = Device.width - 1;
                anchor = Graphics.TOP | Graphics.RIGHT;
            }
            for (int line = 2; line < messageLineCount; line++) {
                if (messageLines[line] != null && (line != blinkLine || blinkOn != 0)) {
                    if (messageStyles != null) {
                        int style = 0;
                        if (line < messageStyles.length) {
                            style = line;
                        }
                        GameController.textRenderer.setStyle(messageStyles[style]);
                    }
                    GameController.textRenderer.drawText(graphics, messageLines[line], textX, line * lineHeight, anchor);
                }
            }
            // Back to style 0 so later text is not drawn in a message style.
            GameController.textRenderer.setStyle(0);
        } else if (!CardTable.tutorialMode) {
            char[] status = CardTable.statusText();
            if (status != null) {
                GameController.textRenderer.drawText(graphics, status, 10, 0, 20);
            }
        }
    }

    /**
     * Storage record name for a game kind, looked up in modeNames by kind; kind 1 while linked
     * uses GAME_TOURN_PM instead.
     */
    public static String modeName(int mode, boolean linked) {
        String name;
        if (mode == 1 && linked) {
            name = "GAME_TOURN_PM";
        } else {
            name = modeNames[mode];
        }
        return name;
    }

    /**
     * Serialises the table into memory, then writes it as record 1 under the current kind's name.
     */
    public static void saveGameState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CardTable.saveState(new DataOutputStream(stream));
        Storage.write(modeName(CardTable.gameKind, GameController.gameLinkActive), 1, stream.toByteArray());
    }

    /**
     * Returns false when no record exists, otherwise the result of CardTable.loadState.
     */
    public static boolean loadGameState() {
        byte[] data = Storage.read(modeName(CardTable.gameKind, GameController.gameLinkActive), 1);
        if (data == null) {
            return false;
        } else {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            return CardTable.loadState(new DataInputStream(stream));
        }
    }

    /**
     * For the career kind a CAREER record alone also counts as a save.
     */
    public static boolean hasSave(int mode, boolean linked) {
        boolean found = Storage.exists(modeName(mode, linked));
        if (mode == 2 && !found) {
            found = Storage.exists("CAREER");
        }

        return found;
    }

    /**
     * Deletes the current kind's table save; the career record goes too only in the career kind
     * and when includeCareer is true.
     */
    public static void deleteSave(boolean includeCareer) {
        Storage.delete(modeName(CardTable.gameKind, GameController.gameLinkActive));
        if (CardTable.gameKind == 2 && includeCareer) {
            Storage.delete("CAREER");
        }

    }

    /**
     * Writes a 16-byte record: marker 42, level, the int script position, six quest bytes,
     * bonusUnlockedA, winCount, rankPoints and cheatsArmed; writeByte keeps only the low 8 bits of
     * the two int counts.
     */
    public static void writeCareerRecord(int position) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);

        try {
            output.writeByte(42);
            output.writeByte(level);
            output.writeInt(position);

            for (int index = 0; index < 6; ++index) {
                output.writeByte(sideQuestStatus[index]);
            }

            output.writeByte(bonusUnlockedA);
            output.writeByte(winCount);
            output.writeByte(rankPoints);
            output.writeBoolean(CardTable.cheatsArmed);
        } catch (Exception e) {
            // On a write error, code 11 is set and the bytes written so far are still stored.
            Device.errorCode = 11;
        }

        Storage.write("CAREER", 1, stream.toByteArray());
    }

    /**
     * Reads the record in writeCareerRecord's order. Returns false for a missing record, a wrong
     * marker, a read error (code 12) or a level of 0 or below; fields read before a failure keep
     * their new values.
     */
    public static boolean readCareerRecord() {
        byte[] data = Storage.read("CAREER", 1);
        if (data == null) {
            return false;
        } else {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);

            try {
                if (input.readByte() != 42) {
                    return false;
                }

                level = input.readByte();
                savedScriptPos = input.readInt();

                for (int index = 0; index < 6; ++index) {
                    sideQuestStatus[index] = input.readByte();
                }

                bonusUnlockedA = input.readByte();
                winCount = input.readByte();
                rankPoints = input.readByte();
                CardTable.cheatsArmed = input.readBoolean();
            } catch (Exception e) {
                Device.errorCode = 12;
                return false;
            }

            return level > 0;
        }
    }

    /**
     * Applies the first cheat whose bit (1, 2, 4 and so on up to 256) is held, shows a 3-second
     * message about it, then clears keys and resets cheatIndex so the key sequence must be entered
     * again.
     */
    public static void handleCheats() {
        if (Device.isHeld(1)) {
            cheatsEnabled = !cheatsEnabled;
            queueTextMessage("CHEAT " + (cheatsEnabled ? "ENABLED" : "DISABLED"), "LEVEL SKIP", 3000L);
        } else if (Device.isHeld(2)) {
            queueTextMessage("CHEAT (THIS ROUND):", "PLAYERS ALL-IN", 3000L);
            // Bit 2 sets the all-in count to 1 for this round; bit 4 toggles it between 0 and
            // 10000.
            CardTable.allInCheatHands = 1;
        } else if (Device.isHeld(4)) {
            if (CardTable.allInCheatHands > 0) {
                CardTable.allInCheatHands = 0;
            } else {
                CardTable.allInCheatHands = 10000;
            }

            queueTextMessage("CHEAT " + (CardTable.allInCheatHands > 0 ? "ENABLED" : "DISABLED"), "PLAYERS ALL-IN", 3000L);
        } else if (Device.isHeld(8)) {
            CardTable.alwaysWin = !CardTable.alwaysWin;
            queueTextMessage("CHEAT " + (CardTable.alwaysWin ? "ENABLED" : "DISABLED"), "ALWAYS WIN", 3000L);
        } else if (Device.isHeld(16)) {
            CardTable.showAiInfo = !CardTable.showAiInfo;
            queueTextMessage("CHEAT " + (CardTable.showAiInfo ? "ENABLED" : "DISABLED"), "VIEW PLAYER AI INFO", 3000L);
        } else if (Device.isHeld(32)) {
            CardTable.showAllHands = !CardTable.showAllHands;
            queueTextMessage("CHEAT " + (CardTable.showAllHands ? "ENABLED" : "DISABLED"), "SHOW ALL HANDS", 3000L);
        } else if (Device.isHeld(64)) {
            CardTable.players[0].hand.setAmount(100);
            queueTextMessage("CHEAT ENABLED", "LOW CHIPS", 3000L);
        } else if (Device.isHeld(128)) {
            sideQuestStatus[0] = 2;
            sideQuestStatus[1] = 2;
            queueTextMessage("CHEAT ENABLED", "ALL SIDE QUESTS COMPLETE", 3000L);
        } else if (Device.isHeld(256)) {
            // Bit 256 sets quests 4 and 2 to 1, winCount to 80 and player 4's chips to 100000.
            sideQuestStatus[4] = 1;
            sideQuestStatus[2] = 1;
            winCount = 80;
            CardTable.players[4].hand.setAmount(100000);
            queueTextMessage("CHEAT ENABLED", "CUSTOM", 3000L);
        }

        Device.clearKeys();
        cheatIndex = 0;
    }

    /**
     * Top of the dialog stack, null when none is open; updateState and paint check it each frame.
     */
    public static Menu dialog;
    public static boolean inputReady;
    public static Image tableImage;
    /**
     * Icon kind of the message block, -1 for none.
     */
    public static byte messageKind;
    public static long messageExpiry;
    public static byte[] messageStyles;
    /**
     * Deadline of the running script or tutorial pause in milliseconds, below 0 when none is set.
     */
    private static long pauseUntil;
    public static boolean messageVisible;
    public static byte messageLineCount;
    /**
     * Remaining blink steps; odd values hide the blink line.
     */
    public static byte blinkCount;
    /**
     * Ticks run by the last fast-forward loop.
     */
    public static int waitCounter;
    public static short[] tierCounts = new short[]{2, 2, 3};
    public static short[] tierWidths = new short[]{240, 258, 254};
    public static short[] tierHeights = new short[]{148, 150, 155};
    public static Sprites layerSpare;
    public static Sprites layerAlt;
    public static Sprites layerNormal;
    /**
     * Maps a message kind to its layerAlt icon frame for languages other than 0.
     */
    public static final int[] slotOrder = new int[]{0, 2, 4, 1, 3};
    /**
     * Career level: 0 during the intro, 1 to 7 for the levels, 8 or 9 for the won or lost ending.
     */
    public static byte level;
    /**
     * Story phase in state 5: 0 loads, 2 holds the title, 1 runs the script.
     */
    public static int phase;
    public static int viewIndex;
    /**
     * Bytes of file entry 0 of the current pack; runScript reads opcodes from offset 10 onward.
     */
    public static byte[] script;
    /**
     * Current panel index, set by opcode 2.
     */
    public static int scriptPos;
    public static boolean skipScript = false;
    /**
     * One-based last dialog selection, 0 for none.
     */
    public static byte lastChoice;
    /**
     * 1 while opcode 10 is skipping a block, back to 0 at the next opcode 13.
     */
    public static byte skipDepth;
    /**
     * Read offset into script.
     */
    public static int scriptTrack;
    public static byte scriptVariant;
    /**
     * Panel saved by opcode 4 for ComicScene.focusOn.
     */
    public static byte savedTrack;
    /**
     * Script offset from the career record: -1 for a new career, positive to resume, 0 once used.
     */
    public static int savedScriptPos;
    /**
     * In the career kind, true makes startLevel write the career record before the game starts.
     */
    public static boolean isNewGame;
    public static byte bonusUnlockedA;
    public static boolean bonusUnlockedB;
    /**
     * For level L, entry L minus 1 is the quest that the second dialog option starts: level 2
     * starts quest 0, level 4 quest 1, and -1 means none.
     */
    public static final byte[] levelMarker = new byte[]{-1, 0, -1, 1, -1, -1, -1};
    /**
     * per quest: 0 untouched, 1 reached through a choice or condition, 2 set on level 4, by a won
     * career game (quests 0 and 1 at 1) or by handleCheats; saved in the career record.
     */
    public static byte[] sideQuestStatus = new byte[6];
    /**
     * Script conditions compare winCount with 50 for quests 4 and 5 and rankPoints with 25 for
     * quests 2 and 3; both are saved in the career record.
     */
    public static int winCount = 0;
    public static int rankPoints = 0;
    public static int layoutWidth;
    public static int layoutHeight;
    /**
     * True while a wait prompt or pending result holds the script or the table.
     */
    public static boolean transitionPending;
    /**
     * Bytes stored by setPendingResult; index 1 selects the topicPhases entry.
     */
    public static byte[] pendingArgs = new byte[2];
    public static boolean hasPendingResult;
    /**
     * Game kind saved before the tutorial, -1 when none.
     */
    public static byte savedGameKind = -1;
    public static byte savedDifficulty = -1;
    /**
     * Direction index saved when the 262144 key leaves table play.
     */
    public static byte savedDirection;
    /**
     * FIFO of tutorial delays and flagged simulated keys, consumed one entry per elapsed pause.
     */
    public static Vector pendingInts = new Vector(8);
    public static final byte[][] transitionTable = new byte[][]{{-1, 0, -1, -1, -1, -1}, {0, -1, 0, 0, 1}, {1, -1, 2, 1, 3}, {2, -1, 4, 2, 5}};
    /**
     * Story packs indexed by level; entries 8 and 9 are the won and lost endings.
     */
    public static final String[] packFiles = new String[]{"RCS0.PAK", "RCS1.PAK", "RCS2.PAK", "RCS3.PAK", "RCS4.PAK", "RCS5.PAK", "RCS6.PAK", "RCS7.PAK", "RCS8W.PAK", "RCS8L.PAK"};
    /**
     * Text entry count of each pack, passed to loadPack.
     */
    public static final int[][] packSizes = new int[][]{{12}, {11}, {32}, {17}, {22}, {22}, {16}, {16}, {4}, {4}};
    public static final int[] blindLevels = new int[]{1000, 10000, 50000, 100000, 500000, 1000000};
    /**
     * One 9-byte descriptor per level 1 to 7, passed to startLevel; byte 3 selects title text 100
     * plus its value, and bytes 5 to 8 list fighters up to the first negative.
     */
    public static final byte[][] levelScripts = new byte[][]{{0, 0, 6, 0, 0, 0, 7, 16, 2}, {0, 0, 6, 2, 1, 2, 10, 6, 13}, {0, 0, 6, 3, 3, 9, 5, 8, -1}, {0, 0, 6, 5, 2, 12, 3, 18, -1}, {0, 0, 6, 6, 2, 11, 4, 3, -1}, {0, 0, 6, 4, 5, 19, 15, 14, 17}, {0, 0, 2, 1, 5, 1, -1, -1, -1}};
    public static final byte[] defaultScript = new byte[]{0, 0, 6, 0, 0, -1, -1, -1, -1};
    /**
     * The first entry is the first R1.PAK image index of each level's image pair.
     */
    public static final int[][] resourcePairs = new int[][]{{6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {16, 17}};
    public static final int[] resourceIndexes = new int[]{0, 1, 2, 3, 4, 5, 5};
    /**
     * Copied into levelValues by loadLevelResources.
     */
    public static final short[][] levelPrizes = new short[][]{{70}, {65}, {0}, {50}, {0}, {0}, {0}};
    public static Image levelImage;
    public static Sprites levelLayer;
    public static short[] levelValues = new short[3];
    /**
     * Record names indexed by game kind.
     */
    public static final String[] modeNames = new String[]{"GAME_QUICK", "GAME_TOURN", "GAME_CAREER"};
    /**
     * Five keys pressed in order before a cheat can be chosen.
     */
    public static final char[] cheatKeys = new char[]{1, 2048, 64, 64, 1024};
    public static int cheatIndex = 0;
    public static boolean cheatsEnabled = false;
    /**
     * Tutorial input groups for queuePendingGroup: plain values are delays in milliseconds,
     * flagged values are keys; group 1 waits 500 ms, pushes key 32768, waits 1000 ms, pushes key
     * 65536, then repeats once.
     */
    public static final int[][] pendingQueues = new int[][]{{1000, 268500992}, {500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992}, {500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992}, {1000, 268468224, 500, 268468224, 1000, 268500992}};
   public static final byte[][][] scriptTable =
{
    { 
        new byte[]{2,3,0,1},          
		new byte[]{2,12,0,0},
        new byte[]{2,10,0,6, 1,0, 3,3, 3,9} 
    },
    { 
		new byte[]{2,10,0,11},       
        new byte[]{2,8,0,10},
        new byte[]{2,12,0,12,1,11,3,10,3,8},
    },
    { 
        new byte[]{2,12,3,10,0,0,1,10}, 
        new byte[]{1,7,2,5,3,0,3,1},
        new byte[]{0,11,1,5,2,10,3,7,0,3}
    },
    { 
        
	new byte[] {2,12,3,10,0,0,1,10}, 
	new byte[] {1,7,2,5,2,3,1,12},
	new byte[] {0,11,1,5,2,10,3,6,0,3},
    },
	{ 
		new byte[]{3,12,3,8,1,3}, 
		new byte[]{1,7,2,5,2,0}, 
		new byte[]{0,12,2,5,3,2,3,7,3,3}
	},
	{ 	
		new byte[] {3,12,3,8,1,3}, 
        new byte[] {1,7,2,5,2,0}, 
        new byte[] {0,12,2,5,3,2,3,7,3,3}
	},
	{ 
		new byte[]{3,12,3,8,1,3}, 
		new byte[]{1,7,2,5,2,0}, 
        new byte[] {0,12,2,5,3,2,3,7,3,3}
	},
	{ 
		new byte[]{2,10,0,11},       
        new byte[]{2,8,0,10},
        new byte[]{2,12,0,11,1,10,3,9,2,8}
	},
    { 
		new byte[]{2,12,3,8,0,0,1,2}, 
        new byte[0],      
        new byte[]{0,11,1,5,2,10,3,9,0,3}
    },
	{ 
        new byte[]{2,12,3,10,0,0,1,10}, 
        new byte[]{1,7,2,5,2,3,1,12},  
        new byte[]{0,11,1,5,3,6,3,10,1,10}
	},
    { 
        new byte[]{3,12,3,8,1,3}, 
        new byte[]{1,7,2,5,2,0}, 
        new byte[]{2,12,1,9,2,8,3,1,3,0}
    },
    { 
        new byte[]{2,12,3,8,0,0}, 
        new byte[0],    
        new byte[]{2,7,3,0,1,0,3,7,3,3}
    },
	{ 
        new byte[]{3,12,3,8,1,3}, 
		new byte[]{1,7,2,5,2,0}, 
        new byte[] {0,12,2,5,3,2,3,7,3,3}
    },
    { 
		new byte[]{1,10,0,2,2,5,0,1}, 
        new byte[0],
        new byte[]{0,12,2,9,3,7,0,3,0,0}
	},
	{ 
        new byte[]{1,12,0,2,2,3,2,0}, 
        new byte[0],
        new byte[]{0,12,2,12,3,11,2,1,0,0}
    },
    { 
        new byte[]{1,10,0,2,2,5,0,1}, 
        new byte[0] ,
        new byte[]{0,12,2,9,3,7,0,3,0,0}
	},
	{ 
        new byte[]{2,12,3,8,0,0,1,2}, 
        new byte[0] ,     
        new byte[]{0,11,1,5,2,10,3,9,0,3}
	},
	{ 
        new byte[0] , 
        new byte[0],
        new byte[]{0,3,3,2,2,1,1,0,0,12}
    },
    { 
        new byte[0] , 
        new byte[0],
        new byte[]{0,8,0,9,0,10,0,11,0,12}
	},
	{ 
        new byte[0] ,
        new byte[0] ,
        new byte[]{0,12,2,12,1,12,3,11,0,11}
	},
	{ 
        new byte[0] , 
        new byte[0], 
        new byte[]{2,0,1,1,0,2,1,3,3,4}
    },
    { 
        new byte[0] , 
        new byte[0] , 
        new byte[]{1,8,0,9,3,12,2,11,0,12}
    }
};

	
  public static byte[][] bonusScripts = new byte[][]{{13, 17}, {14, 15, 16, 17}};
  /**
   * Looked up by applyPendingResult with pendingArgs[1]; -1 entries leave the table phase
   * unchanged.
   */
  public static byte[] topicPhases = new byte[]{-1, -1, -1, -1, -1, -1, -1, 17, 17, 19, 17, 17, 17};
  public static final short[][][] sceneTable = new short[][][]{{{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53}, {40, 41, 42, 43, 44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {62, 63, 64, 65, 66}, {67, 68, 69, 70, 71, 72, 73}}, {{4170, 7}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 79, 80, 81, 82, 83, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {62, 63, 64, 65, 66}, {67, 68, 69, 70, 71, 72, 73}}, {{4170, 8}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {119, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {62, 63, 64, 65, 66}, {120, 68, 69, 70, 71, 72, 73}}, {{4217, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {119, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 135, 136, 137, 138}, {36, 37, 38, 39, 140, 48, 49, 141, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 139, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {142, 123}, {124}, {125, 126}, new short[0], new short[0], new short[0], {143, 144}, {129, 130, 145, 146, 147, 132, 148, 71, 72, 73}, {133, 134}}, {{4170, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {88, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 90}, {115}, {62, 63, 64, 65, 66, 92, 68, 69, 70, 71, 72, 73}}, {{4170, 11}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {88, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {89}, {36}, {37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 90, 91}, {62, 63, 64, 65, 66}, {92, 68, 69, 70, 71, 72, 73}}, {{4170, 12}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {88, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 104}, {105}, {106}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 90, 107}, {62, 63, 64, 65, 66}, {92, 68, 69, 70, 71, 72, 73}}, {{75, 76}, {77, 78}}, {{75, 116}, {117}, {118}}, {{122, 123}, new short[0], {124}, {125, 126}, new short[0], new short[0], {127}, new short[0], new short[0], {128}, {129, 130, 131, 132, 133, 134}}, {{99}, {100, 112}, {113}, {114}}, {{75, 84}, {85}, {86}, {87}}, {{99}, {100}, {101}, {102}, new short[0], {103}}};
}
