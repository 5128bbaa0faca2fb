/*
 * Models one seat at a card table: its chips, the bets it puts in this round and this hand, a set
 * of personality flags, its sprites and its lifetime statistics. For a computer seat, a turn runs
 * from resolveTurn to planMove, which rates the hand, asks computeAction for an amount and picks a
 * mode and stake, and then to one on* handler, which pays through payIn and reports to
 * CardTable.applyEvent. Static arrays shared by every instance track the preset slots, random
 * looks and names in use, plus reference-counted images. initArrays creates most of these arrays,
 * so it must run before any slot is found, loaded or assigned. The player's statistics and best
 * hands persist through saveStats and loadStats, while writeState and readState save a seat and
 * rebuild its look.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter
{

    // Plays the sound queued by onCheck or onFold once the animation reaches it.
    private void checkTrigger()
    {
        // pendingEvent and eventDone are static, so all fighters share one pending sound. The
        // latest onCheck or onFold replaces any earlier one.
        switch(pendingEvent)
        {
        case 0: // '\0'
            // A check plays its sound as soon as the tick reaches 0, while a fold waits until tick
            // 3.
            if(anim.getTick() >= 0)
            {
                Sound.startPlayer(Sound.checkSound);
                // Setting eventDone stops update from calling checkTrigger again until the next
                // onCheck or onFold clears it.
                eventDone = true;
            }
            break;

        case 2: // '\002'
            if(anim.getTick() >= 3)
            {
                Sound.startPlayer(Sound.foldSound);
                eventDone = true;
            }
            break;
        }
    }

    /**
     * winners holds seat positions into fighters. A fighter listed there extends its win streak
     * and clears its miss streak. Every other fighter loses its win streak and adds one miss.
     * Example: winStreak 2 and listed gives 3 with missStreak 0; winStreak 2 and not listed gives
     * 0 with missStreak one higher.
     */
    public static void updateStreaks(Fighter fighters[], byte winners[])
    {
        for(int i = 0; i < fighters.length; i++)
        {
            // The old streak is saved first, because winStreak is zeroed before the search and the
            // winning branch needs the old value plus one.
            int previous = fighters[i].winStreak;
            fighters[i].winStreak = 0;
            fighters[i].missStreak++;
            for(int k = 0; k < winners.length; k++)
            {
                if(winners[k] != i)
                    continue;
                fighters[i].missStreak = 0;
                fighters[i].winStreak = previous + 1;
                if(fighters[i].winStreak > fighters[i].bestStreak)
                    fighters[i].bestStreak = fighters[i].winStreak;
                // Stopping at the first match means a seat listed twice in winners is counted
                // once.
                break;
            }

            // bestMissStreak keeps the longest run of misses, just as bestStreak keeps the longest run
            // of wins.
            if(fighters[i].missStreak > fighters[i].bestMissStreak)
                fighters[i].bestMissStreak = fighters[i].missStreak;
        }

    }

    /**
     * Keeps slots ordered by Hand.compareTo. Filled slots form a prefix, and the first null ends
     * the list. Inserting shifts later entries down and drops the last one. When all five are full
     * and none compares at or below the new profile, nothing is stored.
     */
    public static void recordBestHand(Fighter fighter)
    {
        int i = 0;
        do
        {
            if(i >= fighter.slots.length)
                break;
            if(fighter.slots[i] == null)
            {
                fighter.slots[i] = new Hand(fighter.profile);
                break;
            }
            // A result at or below zero means the stored hand ranks no higher than the new
            // profile, so the new one goes in ahead of it, and ahead of an equal one too.
            if(fighter.slots[i].compareTo(fighter.profile) <= 0)
            {
                // Shifting runs from the end backwards so that each entry moves into the slot
                // below it before that slot is overwritten. Whatever sat in the last slot is lost.
                for(int j = fighter.slots.length - 1; j > i; j--)
                    fighter.slots[j] = fighter.slots[j - 1];

                fighter.slots[i] = new Hand(fighter.profile);
                break;
            }
            i++;
        } while(true);
        for(int k = 0; k < fighter.slots.length; k++);
    }

    /**
     * Builds only the profile hand. Every other field keeps its Java default, so kind and index
     * are both 0 until something else sets them.
     */
    public Fighter()
    {
        initProfile();
    }

    /**
     * i becomes kind (0 for the player, 1 for a computer seat), j is a preset slot or a negative
     * value asking for one to be chosen, and k and l are the screen position. deferred lets a
     * caller hold back chooseUnit for a computer seat whose j is negative.
     */
    public Fighter(int i, int j, int k, int l, boolean deferred)
    {
        boolean statsLoaded = false;
        kind = i;
        posX = k;
        posY = l;
        initProfile();
        switch(i)
        {
        case 0: // '\0'
            name = GameController.playerNameText;
            index = j;
            lastMode = -1;
            hand = new Chips(1);
            // A successful load keeps the saved counters. The block at the end zeroes them only
            // when this is false or the seat is not the player.
            statsLoaded = loadStats(this);
            break;

        case 1: // '\001'
            // A negative tintColor makes setSlot draw a fresh random colour when this seat gets a
            // random look.
            tintColor = -1;
            if(j < 0)
            {
                index = j;
                if(!deferred)
                    chooseUnit();
                // setIndex comes after chooseUnit because the rolled traits depend on the index
                // and usesPreset that chooseUnit settles. When deferred, index stays negative and
                // usesPreset stays false, so the traits are drawn at random.
                setIndex(index);
            } else
            {
                usesPreset = true;
                setIndex(j);
                // In gameKind 2 a preset seat takes the short name in column 1 of fighterNames.
                // Otherwise it draws a unique random name from the list picked by column 2 of
                // fighterTraits.
                if(CardTable.gameKind == 2)
                    name = fighterNames[j][1];
                else
                    name = pickUniqueName(fighterTraits[j][2] == 0);
                // Outside gameKind 2 the preset look gets a new random tint, while in gameKind 2
                // it keeps the fixed colour from fighterColors.
                refreshImage(j, CardTable.gameKind != 2, true);
                loadPortrait(j, false);
            }
            hand = new Chips(2);
            break;
        }
        if(name != null)
            nameChars = name.toCharArray();
        alive = true;
        inPlay = true;
        lastMode = -1;
        mode = -1;
        // Computer seats always start from zero, and the player starts from zero only when no
        // saved record could be read.
        if(kind != 0 || !statsLoaded)
        {
            statGames = 0;
            statHandsWon = 0;
            statShowdownLosses = 0;
            statShowdownWins = 0;
            statFolds = 0;
            statChecks = 0;
            statCalls = 0;
            statBets = 0;
            statRaises = 0;
            statReraises = 0;
            statPreFlopFolds = 0;
            statFlopFolds = 0;
            statTurnFolds = 0;
            statRiverFolds = 0;
            statTournamentWins = 0;
            statTurns = 0;
            statAllIns = 0;
            bigBetCount = 0;
        }
    }

    /**
     * Clears all twelve flags and then sets only those that the two fresh rolls select, so no flag
     * survives from an earlier index. A categoryA of 0 to 3 sets exactly one of flagA, flagB,
     * flagC or flagD, which planMove relies on to rate hands. flagJ, flagK and flagL are cleared
     * here but not set.
     */
    public void setIndex(int i)
    {
        index = i;
        flagD = false;
        flagC = false;
        flagB = false;
        flagA = false;
        flagI = false;
        flagH = false;
        flagG = false;
        flagF = false;
        flagE = false;
        flagL = false;
        flagK = false;
        flagJ = false;
        categoryA = rollPrimary();
        switch(categoryA)
        {
        case 0: // '\0'
            flagA = true;
            break;

        case 1: // '\001'
            flagB = true;
            break;

        case 2: // '\002'
            flagC = true;
            break;

        case 3: // '\003'
            flagD = true;
            break;
        }
        categoryB = rollSecondary();
        switch(categoryB)
        {
        case 0: // '\0'
            // Case 0 runs on into case 1, so categoryB 0 sets both flagI and flagF, while
            // categoryB 1 sets only flagF.
            flagI = true;
            // falls through
        case 1: // '\001'
            flagF = true;
            break;

        case 2: // '\002'
            flagE = true;
            break;

        case 3: // '\003'
            flagG = true;
            break;

        case 4: // '\004'
            flagH = true;
            break;

        case 5: // '\005'
            // categoryB 5 combines the flags of cases 2, 3 and 4.
            flagE = true;
            flagH = true;
            flagG = true;
            break;
        }
    }

    public void initProfile()
    {
        profile = new Hand(CardTable.tableSlots);
    }

    /**
     * slotBusy and slotLoaded are indexed by slot number up to 19, while images and imageRefs are
     * indexed by the values in slotImageIndex, so i must cover both ranges. usedKeys has 16
     * entries to match the 4-bit keys from packFlags, and frameSprites has 12 to match
     * loadFrameSprites.
     */
    public static void initArrays(int i)
    {
        images = new Image[i];
        slotBusy = new boolean[i];
        slotLoaded = new boolean[i];
        imageRefs = new byte[i];
        loadCounter = 0;
        usedKeys = new boolean[16];
        frameSprites = new Sprites[12];
        animCache = new Anim[6];
        typeSprites = new Sprites[6];
        sheetImages = new Image[5];
    }

    /**
     * Makes a single draw from 0 to 35, and only draws below 20 can succeed, so -1 is common even
     * when slots are free. Slot 10, busy slots and slots whose look group is already marked in
     * usedFlags are refused as well. Example: a draw of 7 gives compactFlags 3, so 7 is claimed
     * when slot 7 is idle and usedFlags[3] is clear.
     */
    public static int findFreeSlot()
    {
        int i = CardTable.randomInt(36);
        // The check uses compactFlags on the slot number, so a preset slot also blocks the random
        // looks that share its compact group.
        if(i < 20 && !slotBusy[i] && !usedFlags[compactFlags(i)] && i != 10)
        {
            slotBusy[i] = true;
            return i;
        } else
        {
            return -1;
        }
    }

    /**
     * Always returns true. The busy mark comes after loading because loadSlot clears slotBusy when
     * it finishes.
     */
    public static boolean ensureLoaded(int i)
    {
        if(!slotLoaded[i])
            loadSlot(i, "R3.PAK", "R5.PAK");
        slotBusy[i] = true;
        return true;
    }

    /**
     * s names the sprite pack and s1 the image pack. Several slots can share one image through
     * slotImageIndex, for example slots 0 and 1 both use image 4. imageRefs counts how many loaded
     * slots hold each image, so releaseSlot can drop it only when the last one goes.
     */
    public static void loadSlot(int i, String s, String s1)
    {
        if(!slotLoaded[i])
        {
            // A sprite set left by loadPackFiles is reused here, and frames are read from the pack
            // only when that entry is null.
            if(spriteSets[i] == null)
            {
                spriteSets[i] = new Sprites();
                spriteSets[i].loadFrames(MIDletMM.instance, s, i);
            }
            int j = slotImageIndex[i];
            // A shared image already in memory is reused, and the pack is read only for the first
            // slot that needs it.
            if(images[j] == null)
                images[j] = PakReader.loadImage(s1, j, MIDletMM.instance);
            spriteSets[i].setImage(images[j]);
            imageRefs[j]++;
            slotBusy[i] = false;
            slotLoaded[i] = true;
        }
    }

    public static void loadPackFiles()
    {
        try
        {
            // Reads one chunk per slot, in slot order, from the start of R3.PAK. A null chunk
            // leaves that entry null for loadSlot to fill later.
            InputStream in = PakReader.openStream("R3.PAK", 0, MIDletMM.instance);
            Sprites loaded[] = new Sprites[slotImageIndex.length];
            for(int i = 0; i < slotImageIndex.length; i++)
            {
                byte data[] = PakReader.readChunk(in);
                if(data != null)
                {
                    loaded[i] = new Sprites();
                    loaded[i].loadData(data);
                }
            }

            in.close();
            // The new array replaces spriteSets only after every chunk has been read, so an
            // exception part way through leaves the previous array in place.
            spriteSets = loaded;
        }
        catch(Exception exception) { }
    }

    /**
     * Each channel is a draw plus i, capped at 255, packed as 0xRRGGBB. The result is never
     * negative, so refreshImage's tintColor test passes. Example: draws 10, 250 and 100 with i = 32
     * give 0x2AFF84.
     */
    public static int randomRgb(int i)
    {
        int j = 0;
        for(int k = 0; k < 3; k++)
        {
            int l = CardTable.randomInt(256) + i;
            if(l > 255)
                l = 255;
            j = j << 8 | l;
        }

        return j;
    }

    /**
     * Recolours the image behind slot i with colour j, passing k on to Sprites.recolor, and hands
     * the result to that slot's sprite set only.
     */
    public static void tintSlot(int i, int j, int k)
    {
        int l = slotImageIndex[i];
        // A slot whose image has not been loaded has nothing to recolour, so it stays untinted.
        if(images[l] == null)
            return;
        images[l].getWidth();
        images[l].getHeight();
        images[l] = Sprites.recolor(images[l], j, true, k);
        Image tinted = images[l];
        // Clearing the shared entry means a later loadSlot for any slot that shares this image
        // reads a fresh copy from the pack instead of picking up this tint.
        images[l] = null;
        // The collection request and the yield give the runtime a chance to reclaim the old bitmap
        // before more images are loaded.
        System.gc();
        Thread.yield();
        spriteSets[i].image = tinted;
    }

    /**
     * A negative colour entry means the slot is never tinted. Without randomize, the fixed colour
     * and its scale are used. With randomize, fresh draws a new colour and otherwise the saved
     * tintColor is reused. A tintColor of -1 then skips tinting.
     */
    public void refreshImage(int i, boolean randomize, boolean fresh)
    {
        int j = fighterColors[i][0];
        int l = 0;
        if(j < 0)
            return;
        if(!randomize)
        {
            l = fighterColors[i][1];
        } else
        {
            if(fresh)
                j = randomRgb(32);
            else
                j = tintColor;
            l = 0;
        }
        if(j >= 0)
        {
            // The colour is stored so that readState can reapply it later by calling with fresh
            // set to false.
            tintColor = j;
            tintSlot(i, j, l);
        }
    }

    /**
     * Reverses loadSlot: it clears both slot marks, frees the sprite set and drops one reference
     * to the shared image.
     */
    public static void releaseSlot(int i)
    {
        slotLoaded[i] = slotBusy[i] = false;
        if(spriteSets[i] != null)
        {
            spriteSets[i].free();
            spriteSets[i] = null;
        }
        int j = slotImageIndex[i];
        // The count is only lowered while positive, so releasing a slot that was never loaded, as
        // resetAll does for all 20, cannot push it below zero.
        if(imageRefs[j] > 0)
            imageRefs[j]--;
        // The shared image is dropped once no loaded slot still holds it.
        if(imageRefs[j] <= 0)
        {
            images[j] = null;
            imageRefs[j] = 0;
        }
        System.gc();
        Thread.yield();
    }

    public static void loadFrameSprites(String s)
    {
        // Replaces the 12-entry array from initArrays with 12 sprite sets read from pack s,
        // starting at entry 0.
        frameSprites = PakReader.loadSprites(s, 0, 12, MIDletMM.instance);
    }

    /**
     * Splits a 4-bit key into bit 3, bit 2 and the low two bits, then rebuilds it. In group 1 the
     * low value 3 becomes 0, because setSlot would reach frameSprites[7 + 2 + 3], which is past
     * the end of the 12-entry array. Example: 15 becomes 12, and 13 stays 13.
     */
    public static int packFlags(int i)
    {
        int j = i >> 3 & 1;
        int k = i >> 2 & 1;
        int l = i & 3;
        if(j == 1 && l >= 3)
            l = 0;
        // Career level 4 of gameKind 2 forces bit 3 to 0, so every random look there comes from
        // group 0.
        if(CardTable.gameKind == 2 && CareerManager.level == 4)
            j = 0;
        return j << 3 | k << 2 | l;
    }

    /**
     * Keeps bit 3 (moved down to bit 2) and the low two bits, and drops bit 2, giving 0 to 7 for
     * usedFlags. Keys that differ only in bit 2 share an entry. Example: 13 gives 4 | 1 = 5, and 9
     * gives 5 as well.
     */
    public static int compactFlags(int i)
    {
        int j = (i >> 3 & 1) << 2;
        int k = i & 3;
        return j | k;
    }

    public static void clearUsed()
    {
        for(int i = 0; i < usedFlags.length; i++)
            usedFlags[i] = false;

    }

    /**
     * Builds a random-look seat from a key laid out as in packFlags. When skip is set it only
     * clears usesPreset.
     */
    public void setSlot(int i, boolean skip)
    {
        usesPreset = false;
        if(skip)
            return;
        int j = i >> 3 & 1;
        int k = i & 3;
        int l = i >> 2 & 1;
        // In group 0, a low value of 3 forces body variant 2, which selects frameSprites[2] and
        // imageSlot 2.
        if(j == 0 && k == 3)
            l = 2;
        if(!skip)
        {
            // Group 0 takes its animation from frameSprites 3 to 6 and its body from 0 to 2. Group
            // 1 takes its animation from 9 to 11 and its body from 7 or 8. Example: key 9 (group
            // 1, variant 0, low 1) uses animation 10, body 7 and imageSlot 3.
            int i1 = j != 0 ? 7 : 0;
            int j1 = j != 0 ? 2 : 3;
            anim = new Anim(frameSprites[i1 + j1 + k]);
            sprite = frameSprites[i1 + l];
            imageSlot = (j != 0 ? 3 : 0) + l;
            if(tintColor < 0)
                tintColor = randomRgb(32);
            // The body sheet is copied from the sprite only the first time this imageSlot is used.
            // After that, the image stored by an earlier call is recoloured again.
            if(sheetImages[imageSlot] == null)
                sheetImages[imageSlot] = sprite.image;
            // Every instance that shares this imageSlot points at the same sheetImages entry,
            // which now carries this seat's colour. Slot 0 passes 64 to recolor and the others
            // pass 0.
            sheetImages[imageSlot] = Sprites.recolor(sheetImages[imageSlot], tintColor, true, imageSlot == 0 ? 64 : 0);
            image = sheetImages[imageSlot];
            setAnimation(0);
            // baseY is set after setAnimation, using centerOffset, which reads frame 0 of the new
            // animation's sprites.
            anim.baseY = posY - centerOffset();
        }
        name = pickUniqueName(j == 0);
        nameChars = name.toCharArray();
        usedKeys[i] = true;
        // Marks both the exact key and its compact group as taken, so chooseUnit and findFreeSlot
        // avoid them until release clears the marks.
        usedFlags[compactFlags(i)] = true;
    }

    /**
     * firstList true draws from maleNames and false from femaleNames, 76 entries each.
     * registerName both tests and records the name, so the loop keeps drawing until it finds a
     * name not yet in usedNames. If every name is already registered, it keeps drawing.
     */
    public static String pickUniqueName(boolean firstList)
    {
        String s;
        do
        {
            int i = CardTable.randomInt(76);
            s = firstList ? new String(maleNames.get(i)) : new String(femaleNames.get(i));
        } while(!registerName(s));
        return s;
    }

    /**
     * Outside gameKind 2 a seat with no index first tries one random preset slot. If that fails it
     * falls back to a random look, trying up to 100 keys and taking the last one drawn even if it
     * is still in use.
     */
    public void chooseUnit()
    {
        if(index < 0 && CardTable.gameKind != 2)
        {
            index = findFreeSlot();
            if(index < 20)
                usesPreset = true;
        }
        if(index < 0)
        {
            int i = 100;
            do
            {
                index = packFlags(CardTable.randomInt(16));
                i--;
            } while((usedKeys[index] || usedFlags[compactFlags(index)]) && i > 0);
            setSlot(index, false);
        } else
        if(!usesPreset)
        {
            setSlot(index, false);
        } else
        {
            // A preset seat loads its slot, gets a new random tint, builds its animation and draws
            // a name from the list chosen by column 2 of fighterTraits.
            ensureLoaded(index);
            refreshImage(index, true, true);
            loadPortrait(index, false);
            name = pickUniqueName(fighterTraits[index][2] == 0);
            nameChars = name.toCharArray();
        }
    }

    /**
     * A preset seat uses column 0 of fighterTraits. In career mode slot 15 returns 1 instead when
     * bonusUnlockedB is set. Any other seat draws 0 to 3 at random.
     */
    public int rollPrimary()
    {
        if(usesPreset)
        {
            if(CardTable.gameKind == 2 && index == 15 && CareerManager.bonusUnlockedB)
                return 1;
            else
                return fighterTraits[index][0];
        } else
        {
            return CardTable.randomInt(4);
        }
    }

    /**
     * A preset seat uses column 1 of fighterTraits. In career mode slot 14 returns 5 while side
     * quest 5 is done. Otherwise side quest 2 raises the value by one up to 5, and side quest 3
     * lowers it by one down to 0; quest 2 is tested first and wins when both are done. Example:
     * trait 3 with quest 2 done gives 4. A random seat draws 0 to 5.
     */
    public int rollSecondary()
    {
        if(usesPreset)
        {
            if(CardTable.gameKind == 2)
            {
                if(index == 14 && CareerManager.sideQuestStatus[5] == 1)
                    return 5;
                int i = fighterTraits[index][1];
                if(CareerManager.sideQuestStatus[2] == 1)
                    return i >= 5 ? i : i + 1;
                if(CareerManager.sideQuestStatus[3] == 1)
                    return i <= 0 ? i : i - 1;
            }
            return fighterTraits[index][1];
        } else
        {
            return CardTable.randomInt(6);
        }
    }

    /**
     * The Hashtable is used as a set: usedMarker is a placeholder value, and only the keys matter.
     * Returns false when the name is already taken, and stores nothing in that case.
     */
    public static boolean registerName(String s)
    {
        if(usedNames.containsKey(s))
        {
            return false;
        } else
        {
            usedNames.put(s, usedMarker);
            return true;
        }
    }

    /**
     * Empties the whole name set, rather than trimming it, once it holds more than i names.
     * Returns whether it cleared.
     */
    public static boolean clearNameCache(int i)
    {
        if(usedNames.size() > i)
        {
            usedNames.clear();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Gives back what chooseUnit or setSlot claimed: the busy mark of a preset slot, or the key
     * and compact group of a random look. A negative index claimed nothing. Loaded images stay in
     * memory until releaseSlot.
     */
    public void release()
    {
        if(index >= 0)
            if(usesPreset)
            {
                slotBusy[index] = false;
            } else
            {
                usedKeys[index] = false;
                usedFlags[compactFlags(index)] = false;
            }
        alive = false;
        inPlay = false;
    }

    public void showMessage(String s, long l, int i)
    {
        showMessageChars(s.toCharArray(), l, i);
    }

    /**
     * l is a duration in milliseconds, and a negative l keeps the message until it is replaced. i
     * is the text style. drawInfo shows the message only while messageUntil is negative or still
     * in the future.
     */
    public void showMessageChars(char text[], long l, int i)
    {
        messageChars = text;
        messageStyle = (byte)i;
        if(l >= 0L)
            messageUntil = System.currentTimeMillis() + l;
        else
            messageUntil = -1L;
    }

    public static boolean isSpeechShowing()
    {
        return speechDeadline > System.currentTimeMillis();
    }

    public char[] pickSpeech(int i)
    {
        if(kind == 0)
            return null;
        int j;
        if(i < 0)
        {
            if(!usesPreset || CardTable.gameKind != 2)
                return null;
            j = 63 + index * 15 + CardTable.randomInt(6);
        } else
        {
            if(usesPreset && CardTable.gameKind == 2)
                j = 54 + index * 15 + i;
            else
                j = categoryB * 9 + i;
            if(i == 5)
                j += coinFlip() ? 0 : 1;
            else
            if(i == 3)
                j += coinFlip() ? 0 : 1;
        }
        return CardTable.gameText.get(j);
    }

    /**
     * Releases all 20 slots and then forces their image and sprite entries to null whatever the
     * reference counts say. All 16 keys are cleared here, while usedFlags is left for clearUsed.
     */
    public static void resetAll()
    {
        for(int i = 0; i < 20; i++)
        {
            releaseSlot(i);
            slotBusy[i] = false;
            int j = slotImageIndex[i];
            images[j] = null;
            spriteSets[i] = null;
        }

        for(int k = 0; k < 16; k++)
            usedKeys[k] = false;

        cleanupCount = 0;
    }

    /**
     * The amount that takeChips returns, not the one asked for, is what gets added to handBet and
     * roundBet and taken off totalScore, and it is also what the caller receives.
     */
    public int payIn(int i)
    {
        setAnimation(3);
        int j = hand.takeChips(i);
        handBet += j;
        roundBet += j;
        totalScore -= j;
        return j;
    }

    public void onBet()
    {
        // displayedStake must already hold the amount, whether set by planMove or by the caller
        // for a player turn. A bet that empties the stack counts as an all-in instead of a bet.
        CardTable.applyEvent(0, payIn(CardTable.displayedStake));
        if(hand.chips == 0)
            statAllIns++;
        else
            statBets++;
        if(kind == 0)
            playChipSound();
    }

    /**
     * Puts in what is still owed this round. onRaise reaches this first, so its calls do not count
     * as forfeits there.
     */
    public void onCall()
    {
        // The owed amount is the round total minus what this seat already has in.
        CardTable.applyEvent(3, payIn(CardTable.roundSpent - roundBet));
        if(mode != 4)
            statCalls++;
        if(kind == 0)
            playChipSound();
    }

    public void onRaise()
    {
        // The stack is read before onCall so that the raise can deduct whatever the call took.
        int i = hand.chips;
        onCall();
        // The stake is the total put in for the action, including the call that onCall already
        // took. Example: stake 40, chips 100, 10 owed. onCall takes 10, leaving 90 chips, so this
        // call takes 40 - (100 - 90) = 30.
        CardTable.applyEvent(4, payIn(CardTable.displayedStake - (i - hand.chips)));
        if(hand.chips == 0)
            statAllIns++;
        else
        if(raiseCount == 0)
            statRaises++;
        else
            statReraises++;
        // raiseCount tells a first raise from later reraises in the counts above, and this method
        // only ever increases it.
        raiseCount++;
        if(kind == 0)
            playChipSound();
    }

    public void onFold()
    {
        setAnimation(1);
        CardTable.applyEvent(2, 666);
        statFolds++;
        // Rounds 0 to 3 each have their own fold counter. Any other betRound value counts only in
        // statFolds.
        switch(CardTable.betRound)
        {
        case 0: // '\0'
            statPreFlopFolds++;
            break;

        case 1: // '\001'
            statFlopFolds++;
            break;

        case 2: // '\002'
            statTurnFolds++;
            break;

        case 3: // '\003'
            statRiverFolds++;
            break;
        }
        // The fold sound waits in the shared pending event until the fold animation reaches tick
        // 3.
        pendingEvent = 2;
        eventDone = false;
    }

    public void onCheck()
    {
        CardTable.applyEvent(1, 666);
        setAnimation(2);
        statChecks++;
        pendingEvent = 0;
        eventDone = false;
    }

    /**
     * Fills the three plan steps and derives the flags from them. Only the branch for a round with
     * nothing spent holds step 0, so canBet is set only there. Step 1 appears when nothing was
     * spent or nothing is owed, and then canCheck is set. Steps 2 and 6 set no flag.
     */
    public void planOutcome()
    {
        if(CardTable.totalSpent == 0)
        {
            planSteps[0] = 2;
            planSteps[1] = 1;
            planSteps[2] = 0;
        } else
        if(CardTable.betsAndRaises >= 3)
        {
            planSteps[0] = 2;
            planSteps[1] = 3;
            planSteps[2] = 6;
        } else
        {
            int i = CardTable.roundSpent - roundBet;
            if(i == 0)
            {
                planSteps[0] = 2;
                planSteps[1] = 1;
                if(hand.chips > 0)
                {
                    // With every other live seat already all-in, raising is pointless, so the
                    // third step is 6 and canRaise stays false.
                    if(CardTable.allInPlayers == CardTable.liveCount - 1)
                        planSteps[2] = 6;
                    else
                        planSteps[2] = 4;
                } else
                {
                    planSteps[2] = 6;
                }
            } else
            if(i < hand.chips && CardTable.allInPlayers != CardTable.liveCount - 1)
            {
                planSteps[0] = 2;
                planSteps[1] = 3;
                planSteps[2] = 4;
            } else
            {
                planSteps[0] = 2;
                planSteps[1] = 3;
                planSteps[2] = 6;
            }
        }
        // canFold is always set, whatever the steps are.
        canFold = true;
        canCheck = false;
        canCall = false;
        canBet = false;
        canRaise = false;
        for(int j = 0; j != planSteps.length; j++)
            if(planSteps[j] == 1)
                canCheck = true;
            else
            if(planSteps[j] == 3)
                canCall = true;
            else
            if(planSteps[j] == 0)
                canBet = true;
            else
            if(planSteps[j] == 4)
                canRaise = true;

    }

    /**
     * Only computer seats plan here, while other kinds keep the mode their caller has set. A fold
     * is turned into a check whenever the plan allows a check. The tutorial then overrides the
     * mode with scripted moves for each round.
     */
    public void resolveTurn(int i)
    {
        if(kind == 1)
        {
            planMove(i);
            if(mode == 2 && planSteps[1] == 1)
                mode = 1;
            if(CardTable.tutorialMode)
            {
                // True when the seat after the acting one is the dealer.
                boolean dealerNext = CardTable.nextSeatInHand(CardTable.actingSeat, CardTable.dealerSeat) == CardTable.dealerSeat;
                switch(CardTable.betRound)
                {
                default:
                    break;

                case 0: // '\0'
                    if(planSteps[1] == 1)
                        mode = 1;
                    else
                    if(dealerNext && lastMode >= 0)
                        mode = 2;
                    else
                        mode = 3;
                    break;

                case 1: // '\001'
                    // In round 1, a round with no raiser gives a check and a raise by seat 0 gives
                    // a fold or a call. A raise by any other seat leaves the planned mode.
                    if(CardTable.lastRaiser < 0)
                        mode = 1;
                    else
                    if(CardTable.lastRaiser == 0)
                        if(dealerNext)
                            mode = 2;
                        else
                            mode = 3;
                    break;

                case 2: // '\002'
                    if(CardTable.lastRaiser < 0)
                        switch(CardTable.turnsSinceDeal)
                        {
                        case 0: // '\0'
                            mode = 1;
                            break;

                        case 1: // '\001'
                            mode = 0;
                            // In the tutorial's third round, the second turn after the deal forces
                            // onBet with twice the base bet.
                            CardTable.displayedStake = CardTable.blinds[1] << 1;
                            break;

                        default:
                            mode = 2;
                            break;
                        }
                    else
                        mode = 2;
                    break;

                case 3: // '\003'
                    mode = 1;
                    break;
                }
            }
        } else
        if(kind == 0 || kind == 2) { }
        int j;
        if(CardTable.isLimitedMode())
            j = hand.chips / 8;
        else
            j = hand.chips / 5;
        // bigBet has to be set before the on* handlers run, because they call playChipSound,
        // which reads it. Example: 200 chips outside limited mode gives a limit of 40, so a stake
        // of 50 counts as high.
        if(CardTable.displayedStake > j)
        {
            bigBet = true;
            bigBetCount++;
        } else
        {
            bigBet = false;
        }
        // Mode 0 calls onBet, 1 onCheck, 4 onRaise, 2 onFold and 3 onCall. Any other value runs
        // no handler but still counts a turn.
        if(mode == 0)
            onBet();
        else
        if(mode == 1)
            onCheck();
        else
        if(mode == 4)
            onRaise();
        else
        if(mode == 2)
            onFold();
        else
        if(mode == 3)
            onCall();
        statTurns++;
    }

    // Picks the amount to put in from the hand strength, the betting round and the personality flags.
    public int computeAction(int toCall, int stack, int strength, int potential)
    {
        // percent is the share of the stack that calling takes, for example 30 of 200 gives 15.
        // stack must be positive or this division fails.
        int percent = toCall * 100 / stack;
        boolean overStack = toCall > stack;
        int step = CardTable.stepAmount;
        // A stack counts as short at four times blinds[1] or less. Example: blinds[1] 10 makes 40
        // chips or fewer short.
        boolean shortStack = stack <= CardTable.blinds[1] << 2;
        boolean nothingToCall = toCall == 0;
        int result = 0;
        // The result is the total amount to put in, and 0 means check or fold. Strength runs from
        // 0 to 4, and 4 only occurs after the first round. The bet sizes grow by round: low and
        // high are 1 and 2 steps in round 0, 2 and 3 in round 1, 3 and 4 in round 2, and 4 and 5
        // in round 3.
        if(CardTable.betRound == 0)
        {
            int high = step * 2;
            int low = step;
            if(strength >= 3)
            {
                if(shortStack)
                    result = stack;
                else
                if(flagG)
                    result = high;
                else
                if(coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                // Strength 3 never returns less than toCall, so a strong hand calls at the least.
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 2)
            {
                if(shortStack && coinFlip())
                    result = stack;
                else
                if(flagG && coinFlip())
                    result = high;
                else
                if(coinFlip() && coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                // When the chosen amount is below what is owed, a positive amount still calls if
                // the owed total is at most high. Otherwise the call depends in turn on the stack,
                // the call's share of the stack, the potential and the flags.
                if(result < toCall)
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                    if(overStack)
                    {
                        if(flagH && coinFlip() && coinFlip())
                            result = toCall;
                        else
                            result = 0;
                    } else
                    if(percent < 30 && potential >= 3)
                        result = toCall;
                    else
                    if(percent > 15 && !flagH)
                        result = 0;
                    else
                    if(flagH && coinFlip())
                        result = toCall;
                    else
                    if(flagF && !flagI && coinFlip())
                        result = 0;
                    else
                    if(coinFlip() && coinFlip())
                        result = 0;
                    else
                        result = toCall;
            } else
            if(strength == 1)
            {
                // In the first round a weak hand takes a free check whenever planOutcome allowed
                // one.
                if(canCheck)
                    result = 0;
                else
                if(shortStack)
                    result = 0;
                else
                if(flagF)
                    result = 0;
                else
                if(flagH)
                    result = low;
                else
                if(coinFlip())
                    result = low;
                else
                    result = 0;
                if(result < toCall)
                {
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                        result = 0;
                }
            } else
            if(strength == 0)
                result = 0;
        } else
        if(CardTable.betRound == 1)
        {
            int high = step * 3;
            int low = step * 2;
            if(strength == 4)
            {
                result = high;
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 3)
            {
                if(!shortStack && (!flagH || !coinFlip()))
                {
                    // With nothing to call, a strong hand may check to hide its strength, and
                    // flagE makes that likelier.
                    if(flagE && nothingToCall && coinFlip())
                        result = 0;
                    else
                    if(nothingToCall && coinFlip() && coinFlip())
                        result = 0;
                    else
                    if(flagG)
                        result = high;
                    else
                    if(coinFlip() && coinFlip())
                        result = high;
                    else
                        result = low;
                } else
                {
                    result = stack;
                }
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 2)
            {
                if(shortStack && coinFlip())
                    result = stack;
                else
                if(nothingToCall && coinFlip() && coinFlip())
                    result = 0;
                else
                if(flagG && coinFlip())
                    result = high;
                else
                if(coinFlip() && coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                if(result < toCall)
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                    if(overStack)
                    {
                        if(flagH && coinFlip() && coinFlip())
                            result = toCall;
                        else
                            result = 0;
                    } else
                    if(percent < 50 && potential >= 3)
                        result = toCall;
                    else
                    if(percent > 15)
                        result = 0;
                    else
                    if(flagH && coinFlip())
                        result = toCall;
                    else
                    if(flagF && coinFlip())
                        result = 0;
                    else
                    if(coinFlip() && coinFlip())
                        result = 0;
                    else
                        result = toCall;
            } else
            if(strength == 1)
            {
                if(shortStack)
                    result = 0;
                else
                if(flagF)
                    result = 0;
                else
                if(flagH)
                    result = low;
                else
                if(coinFlip() && coinFlip())
                    result = low;
                else
                    result = 0;
                if(result < toCall)
                {
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                        result = 0;
                }
            } else
            if(strength == 0)
                result = 0;
        } else
        if(CardTable.betRound == 2)
        {
            int high = step * 4;
            int low = step * 3;
            if(strength == 4)
            {
                if(!flagG && (!flagH || !coinFlip()))
                {
                    if(coinFlip() && coinFlip())
                        result = stack;
                    else
                    if(coinFlip() && coinFlip())
                        result = (stack / step >> 1) * step;
                    else
                        result = step * 5;
                } else
                {
                    result = stack;
                }
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 3)
            {
                if(shortStack)
                    result = stack;
                else
                if(flagE && nothingToCall && coinFlip() && coinFlip())
                    result = 0;
                else
                if(nothingToCall && coinFlip() && coinFlip() && coinFlip())
                    result = 0;
                else
                if(flagH && coinFlip() && coinFlip())
                    result = stack;
                else
                if(flagG)
                    result = high;
                else
                if(coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 2)
            {
                if(shortStack && coinFlip())
                    result = stack;
                else
                if(nothingToCall && coinFlip() && coinFlip())
                    result = 0;
                else
                if(flagH && coinFlip() && coinFlip() && coinFlip())
                    result = stack;
                else
                if(flagG && coinFlip())
                    result = high;
                else
                if(coinFlip() && coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                if(result < toCall)
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                    if(overStack)
                    {
                        if(flagH && coinFlip() && coinFlip())
                            result = toCall;
                        else
                            result = 0;
                    } else
                    if(percent < 50 && potential >= 3)
                        result = toCall;
                    else
                    if(percent > 30)
                        result = 0;
                    else
                    if(flagH && coinFlip())
                        result = toCall;
                    else
                    if(flagF && coinFlip())
                        result = 0;
                    else
                    if(coinFlip() && coinFlip())
                        result = 0;
                    else
                        result = toCall;
            } else
            if(strength == 1)
            {
                if(shortStack)
                    result = 0;
                else
                if(flagF)
                    result = 0;
                else
                if(flagH && coinFlip())
                    result = low;
                else
                if(coinFlip() && coinFlip() && coinFlip())
                    result = low;
                else
                    result = 0;
                if(result < toCall)
                {
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                        result = 0;
                }
            } else
            if(strength == 0)
                result = 0;
        } else
        if(CardTable.betRound == 3)
        {
            int high = step * 5;
            int low = step * 4;
            if(strength == 4)
            {
                if(!flagG && !flagH)
                {
                    if(coinFlip())
                        result = stack;
                    else
                        result = (stack / step << 1) * step;
                } else
                {
                    result = stack;
                }
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 3)
            {
                if(shortStack)
                    result = stack;
                else
                if(flagE && nothingToCall && coinFlip() && coinFlip())
                    result = 0;
                else
                if(nothingToCall && coinFlip() && coinFlip() && coinFlip())
                    result = 0;
                else
                if(flagH)
                    result = stack;
                else
                if(flagG)
                    result = high;
                else
                if(coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                if(result < toCall)
                    result = toCall;
            } else
            if(strength == 2)
            {
                if(shortStack && coinFlip())
                    result = stack;
                else
                if(nothingToCall && coinFlip() && coinFlip())
                    result = 0;
                else
                if(flagH && coinFlip() && coinFlip())
                    result = stack;
                else
                if(flagG && coinFlip())
                    result = high;
                else
                if(coinFlip() && coinFlip() && coinFlip())
                    result = high;
                else
                    result = low;
                if(result < toCall)
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                    if(overStack)
                    {
                        if(flagH && coinFlip())
                            result = toCall;
                        else
                            result = 0;
                    } else
                    if(percent > 30)
                        result = 0;
                    else
                    if(flagH && coinFlip())
                        result = toCall;
                    else
                    if(flagF && coinFlip())
                        result = 0;
                    else
                    if(coinFlip() && coinFlip())
                        result = 0;
                    else
                        result = toCall;
            } else
            if(strength == 1)
            {
                if(shortStack)
                    result = 0;
                else
                if(flagF)
                    result = 0;
                else
                if(flagH && coinFlip())
                    result = low;
                else
                if(coinFlip() && coinFlip() && coinFlip())
                    result = low;
                else
                    result = 0;
                if(result < toCall)
                {
                    if(result > 0 && toCall <= high)
                        result = toCall;
                    else
                        result = 0;
                }
            } else
            if(strength == 0)
                result = 0;
        }
        return result;
    }

    // Rates the hand, asks computeAction for an amount and sets the next mode and stake.
    public void planMove(int i)
    {
        lastMode = mode;
        // mode stays -1 unless the choice at the end sets it, and resolveTurn runs no handler for
        // -1.
        mode = -1;
        int potential = -1;
        int strength = -1;
        long referenceA = CardTable.boardScore;
        long referenceB = CardTable.boardPotential;
        byte boardCategory = CardTable.pile.handType;
        byte boardTopRank = CardTable.pile.topRank;
        byte boardSecondRank = CardTable.pile.kickerRank;
        boolean evenOdds = false;
        // After the first round, strength and potential come from madeScore and potentialScore measured as a
        // percentage of the table's reference times. Both references must be nonzero.
        if(CardTable.betRound > 0)
        {
            // Example: madeScore 300 against a reference of 100 gives a ratio of 300, at least
            // 285, so strength 4 with potential 3 whatever the flags.
            int ratioA = (int)((madeScore * 100L) / referenceA);
            int ratioB = (int)((potentialScore * 100L) / referenceB);
            // The flag that setIndex set picks the cut points. flagD needs the highest ratios (30,
            // 95, 190) and flagA the lowest (15, 75, 150). If none of the four is set, strength
            // and potential stay -1.
            if(ratioA >= 285)
            {
                strength = 4;
                potential = 3;
            } else
            if(flagD)
            {
                if(ratioA > 95)
                    if(ratioA >= 190)
                        strength = 3;
                    else
                        strength = 2;
                else
                if(ratioA <= 30)
                    strength = 0;
                else
                    strength = 1;
                if(ratioB > 95)
                    if(ratioB >= 190)
                        potential = 3;
                    else
                        potential = 2;
                else
                if(ratioB <= 30)
                    potential = 0;
                else
                    potential = 1;
            } else
            if(flagC)
            {
                if(ratioA > 90)
                    if(ratioA >= 180)
                        strength = 3;
                    else
                        strength = 2;
                else
                if(ratioA <= 25)
                    strength = 0;
                else
                    strength = 1;
                if(ratioB > 90)
                    if(ratioB >= 180)
                        potential = 3;
                    else
                        potential = 2;
                else
                if(ratioB <= 25)
                    potential = 0;
                else
                    potential = 1;
            } else
            if(flagB)
            {
                if(ratioA > 80)
                    if(ratioA >= 170)
                        strength = 3;
                    else
                        strength = 2;
                else
                if(ratioA <= 20)
                    strength = 0;
                else
                    strength = 1;
                if(ratioB > 80)
                    if(ratioB >= 170)
                        potential = 3;
                    else
                        potential = 2;
                else
                if(ratioB <= 20)
                    potential = 0;
                else
                    potential = 1;
            } else
            if(flagA)
            {
                if(ratioA > 75)
                    if(ratioA >= 150)
                        strength = 3;
                    else
                        strength = 2;
                else
                if(ratioA <= 15)
                    strength = 0;
                else
                    strength = 1;
                if(ratioB > 75)
                    if(ratioB >= 150)
                        potential = 3;
                    else
                        potential = 2;
                else
                if(ratioB <= 15)
                    potential = 0;
                else
                    potential = 1;
            }
            // Both ratios at exactly 100 set evenOdds, which later turns the amount into a plain
            // call.
            if(ratioA == 100 && ratioB == 100)
                evenOdds = true;
        } else
        {
            // In the first round the rating comes from the hole cards alone, and at least two
            // cards are needed for the gap test below. paired and suited stay true only while
            // every card matches the one before it, and rank ends as the last card's rank.
            boolean suited = true;
            boolean paired = true;
            boolean hasHigh = false;
            byte suit = profile.getCard(0).suit;
            byte rank = profile.getCard(0).rank;
            byte lowest = 20;
            byte highest = -1;
            for(int k = 0; k < profile.cards.size(); k++)
            {
                if(profile.getCard(k).rank >= 9)
                    hasHigh = true;
                if(profile.getCard(k).suit != suit)
                    suited = false;
                if(profile.getCard(k).rank != rank)
                    paired = false;
                suit = profile.getCard(k).suit;
                rank = profile.getCard(k).rank;
                if(rank < lowest)
                    lowest = rank;
                if(rank > highest)
                    highest = rank;
            }

            if(paired)
            {
                if(flagA)
                {
                    // flagA rates a pair of rank 6 or more as strong, while the other flags need
                    // rank 9. Example: a pair of rank 7 gives 3 with flagA and 2 without.
                    if(rank >= 6)
                        strength = 3;
                    else
                        strength = 2;
                } else
                if(rank >= 9)
                    strength = 3;
                else
                    strength = 2;
            } else
            if(hasHigh)
            {
                // With a card of rank 9 or more, a top card of 11 or more and a low card of 9 or
                // more give strength 3. Example: ranks 12 and 8 give 2, and ranks 10 and 6 give 1.
                if(highest >= 11)
                {
                    if(lowest >= 9)
                        strength = 3;
                    else
                        strength = 2;
                } else
                if(lowest >= 7)
                    strength = 2;
                else
                    strength = 1;
            } else
            if(suited)
                strength = 1;
            else
            if(Math.abs(profile.getCard(0).rank - profile.getCard(1).rank) <= 4)
                strength = 1;
            else
            if(flagA)
                strength = 1;
            else
                strength = 0;
        }
        int stack = hand.chips;
        int spent = CardTable.roundSpent;
        int toCall = spent - roundBet;
        // Owing more than the stack is capped at the stack, which makes allIn true.
        if(toCall > stack)
            toCall = stack;
        boolean allIn = toCall == stack;
        int shortfall = 0;
        if(!allIn)
            shortfall = stack - spent;
        int steps = toCall / CardTable.stepAmount;
        int percent = (toCall * 100) / stack;
        boolean lateRound = false;
        boolean lastRound = false;
        if(CardTable.betRound == 2)
            lateRound = true;
        else
        if(CardTable.betRound != 0 && CardTable.betRound != 1)
            lastRound = true;
        boolean shortStack = stack <= CardTable.blinds[1] << 2;
        boolean dealerNext = CardTable.nextSeatInHand(CardTable.actingSeat, CardTable.dealerSeat) == CardTable.dealerSeat;
        boolean isDealer = CardTable.actingSeat == CardTable.dealerSeat;
        // In rounds 2 and 3, when profile.handType is 1, the board's handType is 0 and
        // profile.topRank is below both the board's top rank and 9, strength drops one level but
        // not below 0.
        if((lateRound || lastRound) && profile.handType == 1 && boardCategory == 0 && profile.topRank < boardTopRank && profile.topRank < 9 && --strength < 0)
            strength = 0;
        int result = computeAction(toCall, stack, strength, potential);
        // While CardTable.allInCheatHands is positive, the computed amount is replaced by the
        // whole stack and the bet is marked big.
        if(CardTable.allInCheatHands > 0)
        {
            result = stack;
            bigBet = true;
        }
        if(evenOdds)
            result = toCall;
        // Each flag is one-shot, and only one is used per call (postedSmallBlind first). It takes off
        // what was already put in this round, never going below zero.
        if(postedSmallBlind)
        {
            if(result > 0)
            {
                result -= roundBet;
                if(result < 0)
                    result = 0;
            }
            postedSmallBlind = false;
        } else
        if(postedBigBlind)
        {
            if(result > 0)
            {
                result -= roundBet;
                if(result < 0)
                    result = 0;
            }
            postedBigBlind = false;
        }
        // These clips run in this order: the stack first, then potLimit in limited mode (the amount
        // owed plus the bank's chips).
        if(result > stack)
            result = stack;
        if(CardTable.isLimitedMode())
        {
            int limit = potLimit();
            if(result > limit)
                result = limit;
        }
        int reached = roundBet + result;
        int stake = result;
        // Once three bets and raises have been made, the stake is cut back so the seat's total
        // reaches the round total and no more, which forces a call. Example: spent 60, roundBet 20
        // and stake 70 become a stake of 40.
        if(CardTable.betsAndRaises >= 3 && roundBet + stake > spent)
            stake = spent - roundBet;
        int total = roundBet + stake;
        // Stake 0 leads to onCheck when canCheck is set, otherwise to onFold. A stake that
        // reaches at most the round total leads to onCall. A stake past it leads to onBet when
        // canBet is set, otherwise to onRaise. Example: spent 50, roundBet 20, stake 30 gives
        // onCall; stake 60 gives onBet or onRaise.
        if(stake == 0)
        {
            if(canCheck)
                mode = 1;
            else
                mode = 2;
        } else
        if(total == spent)
            mode = 3;
        else
        if(total < spent)
            mode = 3;
        else
        if(canBet)
            mode = 0;
        else
            mode = 4;
        // onBet and onRaise read this value when resolveTurn calls them.
        CardTable.displayedStake = stake;
    }

    public int potLimit()
    {
        // The limit is what this seat still owes this round plus the chips in CardTable.bank.
        return CardTable.roundSpent - roundBet + CardTable.bank.chips;
    }

    private boolean coinFlip()
    {
        // Each flip is even odds, so chains of two and three flips in computeAction succeed a
        // quarter and an eighth of the time.
        return CardTable.randomInt(2) == 0;
    }

    /**
     * The record layout is fixed: the shared hand counter, the stat shorts, the score and records,
     * a count byte followed by that many hands, and the hand-type counts. loadStats reads back in
     * exactly this order, so any change must be made in both. Counters are stored in 16 bits, so
     * only values from 0 to 32767 come back unchanged.
     */
    public static void saveStats(Fighter fighter)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try
        {
            out.writeShort(CardTable.handsPlayed);
            out.writeShort(fighter.statGames);
            out.writeShort(fighter.statShowdowns);
            out.writeShort(fighter.statHandsWon);
            out.writeShort(fighter.statShowdownLosses);
            out.writeShort(fighter.statShowdownWins);
            out.writeShort(fighter.statFolds);
            out.writeShort(fighter.statChecks);
            out.writeShort(fighter.statCalls);
            out.writeShort(fighter.statBets);
            out.writeShort(fighter.statRaises);
            out.writeShort(fighter.statReraises);
            out.writeShort(fighter.statPreFlopFolds);
            out.writeShort(fighter.statFlopFolds);
            out.writeShort(fighter.statTurnFolds);
            out.writeShort(fighter.statRiverFolds);
            out.writeShort(fighter.statTournamentWins);
            out.writeShort(fighter.statTurns);
            out.writeShort(fighter.statAllIns);
            out.writeLong(fighter.totalScore);
            out.writeInt(fighter.biggestWin);
            out.writeInt(fighter.bestStreak);
            out.writeInt(fighter.bestMissStreak);
            int i = 0;
            // Counting stops at the first null, which matches the filled prefix that
            // recordBestHand keeps.
            for(int j = 0; j < fighter.slots.length && fighter.slots[j] != null; j++)
                i++;

            out.writeByte(i);
            for(int k = 0; k < i; k++)
                fighter.slots[k].save(out);
            out.writeShort(fighter.highCardCount);
            out.writeShort(fighter.pairCount);
            out.writeShort(fighter.twoPairCount);
            out.writeShort(fighter.threeKindCount);
            out.writeShort(fighter.straightCount);
            out.writeShort(fighter.flushCount);
            out.writeShort(fighter.fullHouseCount);

            // The whole buffer goes to record 1 of USER_STATS. Any exception in writing sets
            // Device.errorCode to 3, and nothing is stored in that case.
            Storage.write("USER_STATS", 1, buffer.toByteArray());
            out.close();
            buffer.close();
        }
        catch(Exception exception)
        {
            Device.errorCode = 3;
        }
    }

    /**
     * Returns false when there is no record or reading fails, and a failure also sets
     * Device.errorCode to 4. Fields read before a failure keep their new values.
     */
    public static boolean loadStats(Fighter fighter)
    {
        byte data[] = Storage.read("USER_STATS", 1);
        if(data == null)
            return false;
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        try
        {
            CardTable.handsPlayed = in.readShort();
            fighter.statGames = in.readShort();
            fighter.statShowdowns = in.readShort();
            fighter.statHandsWon = in.readShort();
            fighter.statShowdownLosses = in.readShort();
            fighter.statShowdownWins = in.readShort();
            fighter.statFolds = in.readShort();
            fighter.statChecks = in.readShort();
            fighter.statCalls = in.readShort();
            fighter.statBets = in.readShort();
            fighter.statRaises = in.readShort();
            fighter.statReraises = in.readShort();
            fighter.statPreFlopFolds = in.readShort();
            fighter.statFlopFolds = in.readShort();
            fighter.statTurnFolds = in.readShort();
            fighter.statRiverFolds = in.readShort();
            fighter.statTournamentWins = in.readShort();
            fighter.statTurns = in.readShort();
            fighter.statAllIns = in.readShort();
            fighter.totalScore = in.readLong();
            fighter.biggestWin = in.readInt();
            fighter.bestStreak = in.readInt();
            fighter.bestMissStreak = in.readInt();
            // The count comes from saveStats, which writes at most the five slots. Slots past the
            // count keep whatever they held.
            byte count = in.readByte();
            for(int i = 0; i < count; i++)
            {
                fighter.slots[i] = new Hand();
                fighter.slots[i].load(in);
            }
            fighter.highCardCount = in.readShort();
            fighter.pairCount = in.readShort();
            fighter.twoPairCount = in.readShort();
            fighter.threeKindCount = in.readShort();
            fighter.straightCount = in.readShort();
            fighter.flushCount = in.readShort();
            fighter.fullHouseCount = in.readShort();

            in.close();
            buffer.close();
            return true;
        }
        catch(Exception exception)
        {
            Device.errorCode = 4;
        }
        return false;
    }

    /**
     * Only the alive flag, kind, index, usesPreset, tint, chips and, for a seat with a slot or the
     * player, the name and position are saved. The look is rebuilt from these by readState, which
     * must read in the same order.
     */
    public void writeState(DataOutputStream out)
    {
        try
        {
            out.writeBoolean(alive);
            out.writeByte(kind);
            out.writeByte(index);
            out.writeBoolean(usesPreset);
            out.writeInt(tintColor);
            hand.write(out);
            // A computer seat with no slot writes no name or position, and readState uses the same
            // test to skip them.
            if(index >= 0 || kind == 0)
            {
                out.writeUTF(name);
                out.writeShort(posX);
                out.writeShort(posY);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void readState(DataInputStream in)
    {
        try
        {
            alive = in.readBoolean();
            kind = in.readByte();
            index = in.readByte();
            usesPreset = in.readBoolean();
            tintColor = in.readInt();
            // The look is rebuilt before the chips are read, following the order in which
            // writeState wrote the fields.
            if(index >= 0)
            {
                setIndex(index);
                if(usesPreset)
                {
                    // Both marks are cleared so that ensureLoaded loads the slot again and counts
                    // a fresh image reference.
                    slotBusy[index] = false;
                    slotLoaded[index] = false;
                    ensureLoaded(index);
                    // Passing false for fresh reapplies the saved tintColor instead of drawing a
                    // new colour.
                    refreshImage(index, CardTable.gameKind != 2, false);
                    loadPortrait(index, false);
                } else
                {
                    setSlot(index, false);
                }
            }
            hand = new Chips(kind != 0 ? 2 : 1);
            hand.read(in);
            if(index >= 0 || kind == 0)
            {
                name = in.readUTF();
                nameChars = name.toCharArray();
                // Registering the restored name keeps pickUniqueName from giving it to another
                // seat.
                registerName(name);
                posX = in.readShort();
                posY = in.readShort();
                // anim is null for a seat with no slot, so the baseline is only adjusted when an
                // animation exists.
                if(anim != null)
                    anim.baseY = posY - centerOffset();
            }
            mode = -1;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void loadPortrait(int i, boolean option)
    {
        // Builds the animation from the slot's sprite set, which must already be loaded, and then
        // aligns it vertically to posY.
        anim = new Anim(spriteSets[i]);
        if(anim == null);
        setAnimation(0);
        anim.baseY = posY - centerOffset();
    }

    public int centerOffset()
    {
        // Frame 0's offset, less a fixed 91, is subtracted from posY to give the baseline used for
        // drawing.
        return anim.sprites.frameOffset(0, 0) - 91;
    }

    public int getFrameHeight()
    {
        return anim.sprites.frameHeight;
    }

    /**
     * i is the display time in milliseconds. speechDeadline is static, so isSpeechShowing reflects
     * the latest speech from any fighter.
     */
    public void showSpeech(char text[], int i)
    {
        if(text == null)
            return;
        // The tutorial drops timed speech with a positive i, as does fast-forward.
        if(CardTable.tutorialMode && i > 0)
            return;
        if(CardTable.fastForward)
            return;
        if(kind == 1)
        {
            // Outside the tutorial, aiLevel 2 silences computer seats, and aiLevel 1 does so too
            // except in career mode.
            if(!CardTable.tutorialMode && CardTable.aiLevel == 2)
                return;
            if(!CardTable.tutorialMode && CardTable.aiLevel == 1 && CardTable.gameKind != 2)
                return;
        }
        String s;
        if(kind == 1)
        {
            setAnimation(4);
            StringBuffer stringbuffer = new StringBuffer(name);
            TextTable.append(stringbuffer, " :  ");
            TextTable.appendChars(stringbuffer, text);
            s = stringbuffer.toString();
        } else
        {
            s = String.valueOf(text);
        }
        // A computer seat's text is prefixed with its name, and the ribbon is drawn later by
        // drawSpeech.
        ribbon = new Ribbon(s, null, 120, -1, GameController.secondaryFont, i, 0xffff9e, -1, 257);
        speechDeadline = System.currentTimeMillis() + i;
    }

    public void clearSpeech()
    {
        ribbon = null;
        speechDeadline = 0L;
    }

    public void update()
    {
        if(anim != null)
        {
            anim.update();
            // Once a one-shot animation ends, idle animation 6 takes over.
            if(!anim.isPlaying())
                anim.playIdle(6);
            else
            {
                // Only while an animation is playing can the queued check or fold sound fire.
                if(!eventDone)
                    checkTrigger();
                // effectY == 0 keeps the effect from restarting while it runs. It starts at
                // posY + 118 and moves 8 per update until 280, then plays the result sound.
                // Example: posY 100 takes 8 updates.
                if(anim.getAnimation() == 5 && anim.getFrame() >= 5 && anim.getFrame() <= 6 && effectY == 0)
                {
                    effectY = (short)(posY + 118);
                    effectEndY = 280;
                }
            }
        }
        if(effectY > 0)
        {
            effectY += 8;
            if(effectY >= effectEndY)
            {
                effectY = 0;
                playChipSound();
            }
        }
        // Expired ribbons are dropped here as well as in drawSpeech.
        if(ribbon != null && ribbon.timeLeft <= 0)
            ribbon = null;
    }

    /**
     * True while the chip effect is still moving or an animation plays, so a caller can wait for
     * the seat to finish its action.
     */
    public boolean isBusy()
    {
        if(effectY > 0)
            return true;
        if(anim != null)
            return anim.isPlaying();
        else
            return false;
    }

    public void playChipSound()
    {
        if(bigBet)
            Sound.startPlayer(Sound.pileupSound);
        else
            Sound.startPlayer(Sound.clackSound);
    }

    /**
     * Maps action codes to animation numbers. Codes 1 to 3 mark the animation as looping, codes 7
     * to 9 play for a fixed count through playFor, and code 5 or any unknown code does nothing.
     * Nothing plays while fast-forwarding or without an animation.
     */
    public void setAnimation(int i)
    {
        if(anim == null || CardTable.fastForward)
            return;
        int j = -1;
        int k = 0;
        boolean loop = false;
        switch(i)
        {
        case 0: // '\0'
            j = 1;
            break;

        case 1: // '\001'
            j = 7;
            loop = true;
            break;

        case 2: // '\002'
            j = 4;
            loop = true;
            break;

        case 3: // '\003'
            j = 5;
            loop = true;
            break;

        case 4: // '\004'
            j = 8;
            break;

        case 6: // '\006'
            j = 0;
            break;

        case 7: // '\007'
            k = 30;
            j = 2;
            break;

        case 8: // '\b'
            k = 30;
            j = 3;
            break;

        case 9: // '\t'
            k = 25;
            j = 6;
            break;

        case 5: // '\005'
        default:
            break;
        }
        if(j >= 0)
        {
            if(k == 0)
                anim.play(j);
            else
                anim.playFor(j, k);
            // The next sprite change is scheduled 3 to 12 seconds ahead. Example: a draw of 2
            // gives 9000 ms.
            nextSpriteTime = System.currentTimeMillis() + 3000 * (CardTable.randomInt(4) + 1);
            spriteLoop = loop;
        }
    }

    public void drawSpeech(Graphics g, int i, int j)
    {
        // j is the horizontal scroll, subtracted from posX in every draw method.
        int k = posX - j;
        if(ribbon != null)
            if(ribbon.timeLeft > 0)
                ribbon.paint(g, k, posY);
            else
                ribbon = null;
    }

    public void drawBody(Graphics g, int i, int j)
    {
        if(anim != null)
        {
            int k = posX - j;
            if(sprite == null)
            {
                // A preset seat draws from its slot's sprites. A random look instead draws its
                // recoloured body sheet, which is set back onto the shared sprite before each draw
                // because other seats may have swapped it.
                anim.sprites.drawFrame(g, i - 1, k, anim.baseY, 0);
            } else
            {
                sprite.image = image;
                sprite.drawFrame(g, i - 1, k, anim.baseY, 0);
            }
        }
    }

    public void drawEffects(Graphics g, int i, int j)
    {
        int k = posX - j;
        if(effectY > 0)
        {
            int start = posY + 118;
            // Moves x from k toward 160 as effectY goes from start to effectEndY, in 8.8 fixed
            // point. Example: k 40, start 218, end 280, time 249 gives 128/256 of 120 = 60.
            int offset = (160 - k) * ((effectY - start << 8) / (effectEndY - start)) >> 8;
            CareerManager.layerNormal.drawFrame(g, 36, k + offset, effectY, 20);
        }
        // drawX is set before anim.draw so that the animation is drawn at the scrolled position.
        anim.drawX = k;
        if(sprite != null)
        {
            sprite.image = image;
            sprite.drawFrame(g, anim.getSpriteFrame(), k, anim.baseY, 0);
        }
        anim.draw(g, 0);
    }

    public void drawHud(Graphics g, int i, int j)
    {
        int k = posX - j;
        hand.draw(g, k - 25, posY + 135);
        // The dealer chip is drawn beside the stack only for the seat whose number i equals
        // dealerSeat.
        if(i == CardTable.dealerSeat)
            g.drawImage(CareerManager.chipImage, k - 25, posY + 130, 20);
    }

    public void drawInfo(Graphics g, int i, int j, boolean highlight)
    {
        // Nothing is drawn for i of 0 or below. Otherwise three text lines are stacked by the line
        // spacing: the name, the chip count unless showAiInfo is set, and any unexpired message.
        if(i > 0)
        {
            int k = posX - j;
            int l = (posY + 100) - 36;
            int i1 = GameController.textRenderer.getLineSpacing() - 2;
            CardTable.drawText(g, nameChars, k, l, highlight ? 12599360 : -1, 0, 17);
            if(!CardTable.showAiInfo)
                CardTable.drawText(g, hand.chipsText, k, l + i1, -1, 2, 17);
            if(messageChars != null && (messageUntil < 0L || System.currentTimeMillis() < messageUntil))
                CardTable.drawText(g, messageChars, k, l + (i1 << 1), -1, messageStyle, 17);
            // A seat out of play shows its marker only once the fold animation (7) is past frame 5
            // or no animation is playing.
            if(!inPlay && (!anim.isPlaying() || anim.getAnimation() != 7 || anim.getFrame() > 5))
                CareerManager.layerNormal.drawFrame(g, 27, k - 5, posY + 118, 20);
        }
    }

    /**
     * Shared by all fighters, so only the latest check or fold sound can be pending at a time.
     */
    private static int pendingEvent;
    private static boolean eventDone;
    public String name;
    public char nameChars[];
    public Hand profile;
    public boolean bigBet;
    public int kind;
    /**
     * Chips put in during the current betting round. planMove, planOutcome and onCall subtract it
     * from CardTable.roundSpent to find what is owed.
     */
    public int roundBet;
    public int handBet;
    public int lost;
    public int raiseCount;
    public int posX;
    public int posY;
    public Chips hand;
    public boolean inPlay;
    public boolean alive;
    public long madeScore;
    public long potentialScore;
    public int statGames;
    public int statShowdowns;
    public int statHandsWon;
    public int statShowdownLosses;
    public int statShowdownWins;
    public int statFolds;
    public int statChecks;
    public int statCalls;
    public int statBets;
    public int statRaises;
    public int statReraises;
    public int statTurns;
    public int statPreFlopFolds;
    public int statFlopFolds;
    public int statTurnFolds;
    public int statRiverFolds;
    public int statTournamentWins;
    public int statAllIns;
    public int highCardCount;
    public int pairCount;
    public int twoPairCount;
    public int threeKindCount;
    public int straightCount;
    public int flushCount;
    public int fullHouseCount;
    public long totalScore;
    public int biggestWin;
    public int bestStreak;
    public int winStreak;
    public int bestMissStreak;
    public int missStreak;
    public int bigBetCount;
    /**
     * Best hands in descending order, filled as a prefix with nulls after, as kept by
     * recordBestHand and saved by saveStats.
     */
    public Hand slots[] = new Hand[5];
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
    public boolean flagH;
    public boolean flagI;
    public boolean flagJ;
    public boolean flagK;
    public boolean flagL;
    /**
     * The action for resolveTurn: 0 bet, 1 check, 2 fold, 3 call, 4 raise, and -1 none. lastMode
     * keeps the previous value for the tutorial script.
     */
    public byte mode;
    public byte lastMode;
    public static byte planBufferA[];
    /**
     * Static, so one plan and one set of allowed actions serve whichever fighter ran planOutcome
     * last.
     */
    public static byte planSteps[];
    public static boolean canFold;
    public static boolean canCheck;
    public static boolean canCall;
    public static boolean canBet;
    public static boolean canRaise;
    public boolean postedSmallBlind;
    public boolean postedBigBlind;
    public static Sprites spriteSets[];
    public static Image images[];
    public static byte imageRefs[];
    public static Sprites frameSprites[];
    public static Sprites typeSprites[];
    public static Anim animCache[];
    public static Image sheetImages[];
    /**
     * The preset slot (0 to 19) or random-look key (0 to 15), and negative when the seat has
     * neither.
     */
    public int index;
    public Anim anim;
    public Sprites sprite;
    public Image image;
    public boolean usesPreset;
    public int imageSlot;
    /**
     * Colour packed as 0xRRGGBB, and -1 until a colour is chosen.
     */
    public int tintColor;
    public int categoryA;
    public int categoryB;
    public char messageChars[];
    public long messageUntil;
    public byte messageStyle;
    public static boolean slotBusy[];
    public static boolean slotLoaded[];
    public static byte loadCounter;
    public static byte cleanupCount;
    public static boolean usedKeys[];
    /**
     * Maps each of the 20 slots to the shared image it uses, and several slots share an entry.
     */
    public static final int slotImageIndex[] = {
        4, 4, 0, 3, 3, 5, 1, 3, 5, 2, 
        6, 7, 8, 9, 10, 11, 12, 13, 14, 3
    };
    public static final String fighterNames[][] = {
        {
            "CONSTANTIN LACROIX", "LACROIX"
        }, {
            "ALEX/THE WOLF", "ALEX"
        }, {
            "AMBRA MORETTI", "AMBRA"
        }, {
            "EROL MEHMET", "EROL"
        }, {
            "IVANOV ARKADIY", "ARKADIY"
        }, {
            "SERGEI RENKO", "RENKO"
        }, {
            "YURI TROGORYN", "YURI"
        }, {
            "JIMMY AUSTIN", "AUSTIN"
        }, {
            "JOSEF SOKOL", "JOSEF"
        }, {
            "OPAL ARDENNE", "OPAL"
        }, {
            "ANTONIO MORETTI", "MORETTI"
        }, {
            "CPT. AIDIN KEMAL", "CPT. KEMAL"
        }, {
            "BABRAK", "BABRAK"
        }, {
            "YVONNE COLETTE", "YVONNE"
        }, {
            "PRESIDENT BADASU", "BADASU"
        }, {
            "GENERAL CHEN", "CHEN"
        }, {
            "GIORGIOS BYBLOS", "GIORGIOS"
        }, {
            "PRINCE ALI", "ALI"
        }, {
            "TULTUK", "TULTUK"
        }, {
            "THE WOLF", "THE WOLF"
        }
    };
    /**
     * Per preset slot, column 0 feeds rollPrimary, column 1 feeds rollSecondary, and column 2
     * picks the name list, where 0 means maleNames.
     */
    public static final byte fighterTraits[][] = {
        {
            1, 4, 0, 5
        }, {
            3, 5, 0, 5
        }, {
            2, 1, 1, 3
        }, {
            2, 0, 0, 0
        }, {
            3, 3, 0, 0
        }, {
            1, 4, 0, 0
        }, {
            1, 1, 0, 0
        }, {
            1, 3, 0, 0
        }, {
            1, 3, 0, 0
        }, {
            2, 3, 1, 0
        }, {
            1, 3, 0, 10
        }, {
            2, 1, 0, 0
        }, {
            2, 5, 0, 0
        }, {
            1, 3, 1, 8
        }, {
            2, 3, 0, 0
        }, {
            2, 4, 0, 10
        }, {
            0, 3, 0, 11
        }, {
            2, 2, 0, 15
        }, {
            0, 2, 0, 0
        }, {
            2, 1, 0, 0
        }
    };
    /**
     * Per preset slot, column 0 is a fixed tint or -1 for none, and column 1 is the value passed
     * to recolor with it.
     */
    public static final int fighterColors[][] = {
        {
            4630764, 16
        }, {
            14498876, 0
        }, {
            -1, 0
        }, {
            11964279, 0
        }, {
            12079413, 0
        }, {
            5727358, 0
        }, {
            -1, 0
        }, {
            11975820, 0
        }, {
            3232400, 16
        }, {
            13140158, 16
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            -1, 0
        }, {
            12549762, 0
        }
    };
    public Ribbon ribbon;
    public static TextTable maleNames;
    public static TextTable femaleNames;
    public static Hashtable usedNames = new Hashtable(16);
    private static Object usedMarker = new Object();
    /**
     * Static, so it marks the end of the latest speech from any fighter.
     */
    public static long speechDeadline;
    /**
     * Vertical position of the moving chip effect, where 0 means no effect is running, and
     * effectEndY is where it stops.
     */
    public short effectY;
    public short effectEndY;
    /**
     * One entry per compact look group from compactFlags, marked when a look is claimed and
     * cleared by release or clearUsed.
     */
    public static boolean usedFlags[] = new boolean[8];
    public long nextSpriteTime;
    public boolean spriteLoop;

    static 
    {
        planSteps = new byte[3];
        planBufferA = new byte[3];
    }
}
