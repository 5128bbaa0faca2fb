/*
 * Plays music and sound effects through MMAPI players and sets their volume. loadAll builds every
 * sound once: looping tracks and three one-shot stingers from entries of a packed file, and the
 * other effects from single resources whose extension picks the type. play makes a sound the
 * current one, and shared flags track it: currentActive while it runs, paused while it is held,
 * and sfxPlaying while a one-shot effect runs, which blocks other effects. Every started sound
 * listens to its own player, so when any player ends or stops, the current sound is started again
 * unless it is paused or already running.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Sound implements PlayerListener {
  public static int activeVolume;
  public static int volume;
  public static int vibrationEnabled;
  public static int volumeLevel;
  private Player player;
  private byte playerType; // format of player
  private boolean looping;
  public static Sound musicMain;
  public static Sound musicAlt;
  public static Sound musicIntro;
  public static Sound stingerA;
  public static Sound stingerB;
  public static Sound stingerC;
  public static Sound clickSound;
  public static Sound checkSound;
  public static Sound clackSound;
  public static Sound dealtSound;
  public static Sound foldSound;
  public static Sound gunshotSound;
  public static Sound pileupSound;
  public static Sound ringSound;
  public static Sound shuffleSound;
  public static Sound tickSound;
  static Sound currentSound;
  private static Sound lastLooped;
  private static boolean currentActive;
  private static boolean sfxPlaying;
  private static boolean paused;

  /**
   * i is the volume mode, 0 to 3, used for effects; music gets the same mode only when musicOn is
   * true and 0 otherwise, which makes startPlayer refuse looping sounds. Errors from applying the
   * levels, such as those thrown before loadAll has run, are swallowed.
   */
  public static void setVolumeMode(int i, boolean musicOn) {
    volume = i;
    if (musicOn) {
      activeVolume = i;
    } else {
      activeVolume = 0;
    }
    try {
      applyVolumeLevel(i);
    } catch (Exception ignore) {
    }
  }
      
  public static void loadAll() {
    musicMain = new Sound("/audio.pak", 5, -1, true, 0);
    musicAlt = new Sound("/audio.pak", 4, -1, true, 0);
    musicIntro = new Sound("/audio.pak", 3, -1, true, 0);
    stingerA = new Sound("/audio.pak", 2, 1, false, 0);
    stingerB = new Sound("/audio.pak", 1, 1, false, 0);
    stingerC = new Sound("/audio.pak", 0, 1, false, 0);
    clickSound = new Sound("/snd_click.amr", 1, false);
    checkSound = new Sound("/snd_check.amr", 1, false);
    clackSound = new Sound("/snd_clack.amr", 1, false);
    dealtSound = new Sound("/snd_dealt.amr", 1, false);
    foldSound = new Sound("/snd_fold.amr", 1, false);
    gunshotSound = new Sound("/snd_gunshot.wav", 1, false);
    pileupSound = new Sound("/snd_pileup.amr", 1, false);
    ringSound = new Sound("/snd_ring.wav", 1, false);
    shuffleSound = new Sound("/snd_shuffle.amr", 1, false);
    tickSound = new Sound("/snd_tilltick.amr", 1, false);
  }
  
  public Sound() {
  }
  
  public Sound(String s, int i, boolean b) {
    this.loadClip(s, i, b);
  }
  
  public Sound(String s, int i1, int i2, boolean b, int i3) {
    this.loadStream(s, i1, i2, b, i3);
  }                                 
   
  public void loadClip(String resource, int loops, boolean looping) {
    InputStream resIS = this.getClass().getResourceAsStream(resource);
    try {
      // An unknown extension leaves player null, so setLoopCount throws; the sound then stays
      // unplayable and setVolume skips it.
      if (resource.endsWith(".mid")) {
        this.player = Manager.createPlayer(resIS, "audio/midi");
        this.playerType = 0;
      } else if (resource.endsWith(".wav")) {
        this.player = Manager.createPlayer(resIS, "audio/x-wav");
        this.playerType = 1;
      } else if (resource.endsWith(".amr")) {
        this.player = Manager.createPlayer(resIS, "audio/amr");
        this.playerType = 2;
      }
      this.looping = looping;
      // A loop count of -1, which loadAll passes for music, makes MMAPI repeat without end.
      this.player.setLoopCount(loops);
      this.player.prefetch();
      this.player.realize();
    } catch (Exception ignore) {
    }
    try {
      resIS.close();
    } catch (Exception ignore) {
    }
  }
  
  public void loadStream(String pack, int index, int loops, boolean looping, int type) {
    InputStream streamIS = null;
    try {
      // The pack entry's stream passes through StreamUtil.skipHeader before reaching the player;
      // type picks the MIME type, and loadAll always passes 0, which is MIDI.
      streamIS = PakReader.openStream(pack, index, MIDletMM.instance);
      StreamUtil.skipHeader(streamIS);
      if (type == 0) {
        this.player = Manager.createPlayer(streamIS, "audio/midi");
        this.playerType = 0;
      } else if (type == 1) {
        this.player = Manager.createPlayer(streamIS, "audio/x-wav");
        this.playerType = 1;
      } else if (type == 2) {
        this.player = Manager.createPlayer(streamIS, "audio/amr");
        this.playerType = 2;
      } 
      this.looping = looping;
      this.player.setLoopCount(loops);
      this.player.prefetch();
      this.player.realize();
    } catch (Exception ignore) {
    }
    try {
      streamIS.close();
    } catch (Exception ignore) {
    }
  }
  
  public void playerUpdate(Player player, String event, Object eventData) {
    try {
      // When any player ends or stops, the effect gate is cleared; if a current sound exists, it
      // is restarted unless paused or already active, so the current sound resumes after an
      // effect.
      if (currentSound != null && (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)) {
        sfxPlaying = false;
        if (!paused && !currentActive) {
          startPlayer(currentSound);
        }
      } else {
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
          sfxPlaying = false;
        }
      }
    } catch (Exception ignore) {
    }
  }
  
  public static void play(Sound sound) {
    if (currentSound != null) {
      stopPlayer(currentSound);
    }
    currentSound = sound;
    // play(null) only stops the current sound.
    if (currentSound == null) {
      return;
    }
    if (activeVolume != 0) {
      startPlayer(currentSound);
    } else {
      // With music off the sound is just marked paused, and resume also does nothing while
      // activeVolume is 0.
      paused = true;
    }
    sfxPlaying = false;
  }
  
  public static void pause() {
    if (activeVolume == 0) {
      return;
    }
    if (currentSound == null) {
      return;
    }
    // paused is set before stopping so that the STOPPED event handled in playerUpdate does not
    // restart the track.
    paused = true;
    stopPlayer(currentSound);
  }
  
  public static void resume() {
    if (activeVolume == 0) {
      return;
    }
    if (currentSound != null && paused) {
      startPlayer(currentSound);
      paused = false;
    }
  }
  
  public static void startPlayer(Sound sound) {
    // The gates run in this order: looping sounds need music on, one-shots need effects on and no
    // other effect running, and nothing starts while the current sound is marked active.
    if (activeVolume == 0 && sound.looping) {
      // Music is switched off
      return;
    }
    if (volume == 0 && !sound.looping) {
      // Sound effects are switched off
      return;
    }
    if (sound == null || (!sound.looping && sfxPlaying)) {
      return;
    }
    if (currentActive) {
      return;
    }
    try {
      sound.player.start();
      // The listener is added on every start, so playerUpdate receives this player's end and stop
      // events.
      sound.player.addPlayerListener(sound);
      if (!sound.looping) {
        sfxPlaying = true;
        lastLooped = sound;
      }
      // Only the current sound sets currentActive, and stopPlayer clears it for that same sound.
      if (sound.equals(currentSound)) {
        currentActive = true;
      }
    } catch (Exception ignore) {
    }
  }
  
  public static void stopPlayer(Sound sound) {
    if (sound == null) {
      return;
    }
    try {
      sound.player.stop();
      if (sound.equals(currentSound)) {
        currentActive = false;
      }
    } catch (Exception ignore) {
    }
  }
  
  public static void vibrate(int i) {
    if (vibrationEnabled == 0) {
      return;
    }
    Device.display.vibrate(i);
  }

  public static void applyVolumeLevel(int i) { // requires loadAll() to have run
    // Modes 1, 2 and 3 map to levels 30, 60 and 100 on MMAPI's 0 to 100 scale; any other mode,
    // including 0, gives 0.
    int i2 = 0;
    switch (i) {
      case 1:
        i2 = 30;
        break;
      case 2:
        i2 = 60;
        break;
      case 3:
        i2 = 100;
    }
    volumeLevel = i2;
    clickSound.setVolume(i2);
    musicMain.setVolume(i2);
    musicAlt.setVolume(i2);
    musicIntro.setVolume(i2);
    stingerA.setVolume(i2);
    stingerB.setVolume(i2);
    stingerC.setVolume(i2);
    checkSound.setVolume(i2);
    clackSound.setVolume(i2);
    dealtSound.setVolume(i2);
    foldSound.setVolume(i2);
    gunshotSound.setVolume(i2);
    pileupSound.setVolume(i2);
    ringSound.setVolume(i2);
    shuffleSound.setVolume(i2);
    tickSound.setVolume(i2);
  }

  public void setVolume(int level)
  {
    // A sound that failed to load has no player and is skipped.
    if (this.player == null) {
      return;
    }
    // A player without a volume control keeps its current level.
    VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
    if (vc != null) {
      vc.setLevel(level);
    }
  }

  
  public static Sound getSound(int id) {
    // Ids 0 to 15 select the sounds in this order, and any other id gives null.
    switch (id) {
      case 0:
        return clickSound;
      case 1:
        return musicMain;
      case 2:
        return musicAlt;
      case 3:
        return musicIntro;
      case 4:
        return stingerA;
      case 5:
        return stingerB;
      case 6:
        return stingerC;
      case 7:
        return checkSound;
      case 8:
        return clackSound;
      case 9:
        return dealtSound;
      case 10:
        return foldSound;
      case 11:
        return gunshotSound;
      case 12:
        return pileupSound;
      case 13:
        return ringSound;
      case 14:
        return shuffleSound;
      case 15:
        return tickSound;
    }
    return null;
  }
  
  public static int scaledVolume(String key) {
    return Fixed.mul(Fixed.fromInt(volumeLevel), Fixed.parse(key)).toInt();
  }
  
}
