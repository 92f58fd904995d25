package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Singleton. Slot 0 of players holds music, and queue lists the remaining slots 1 to 3.
 */
public final class SoundManager
{
  private String basePath = "/au/";
  
  private String prefix = "bg_";
  
  private String suffix = ".mid";
  
  public static int volume = 100;
  
  public static boolean volumeDirty = false;
  
  private SoundPlayer players[];
  
  private int slotSounds[];
  
  private int queue[];
  
  private static SoundManager instance;
  
  private boolean musicEnabled;
  
  private boolean effectsEnabled;
  
  private final String soundNames[] = { "normal", "start", "win", "lost", "theme", "boss", "get_image" };
  
  private String mimeType = "audio/midi";
  
  private int pendingMusic;
  
  private int currentMusic;
  
  /**
   * getInstance returns null until this runs. musicEnabled starts false, so play stays silent
   * until setMusicEnabled(true).
   */
  public static final void init()
  {
    instance = new SoundManager();
    instance.pendingMusic = -1;
    instance.setMusicEnabled(instance.musicEnabled);
    instance.currentMusic = -1;
    
    instance.players = new SoundPlayer[4];
    instance.slotSounds = new int[4];
    instance.queue = new int[3];
    for (int i = 0; i < instance.slotSounds.length; i++) {
      instance.slotSounds[i] = -1;
    }
    for (int i = 0; i < instance.queue.length; i++) {
      instance.queue[i] = (i + 1);
    }
  }
  
  public static final SoundManager getInstance()
  {
    return instance;
  }
  
  public final int getCurrentMusic()
  {
    return currentMusic;
  }
  
  /**
   * Refreshes the last queued slot (slot 3 after init) and the music slot, then clears
   * volumeDirty.
   */
  public final void stopMusic()
  {
    if ((effectsEnabled) && (players[queue[(queue.length - 1)]] != null)) {
      players[queue[(queue.length - 1)]].refresh();
    }
    if ((musicEnabled) && (players[0] != null)) {
      players[0].refresh();
    }
    volumeDirty = false;
  }
  
  /**
   * Closes every player; afterwards getInstance returns null until init runs again.
   */
  public static final void destroy()
  {
    SoundManager localSoundManager = instance;
    for (int i = 0; i < localSoundManager.players.length; i++) {
      if (localSoundManager.players[i] != null)
      {
        localSoundManager.players[i].close();
        localSoundManager.players[i] = null;
      }
    }
    localSoundManager.slotSounds = null;
    localSoundManager.queue = null;
    instance = null;
  }
  
  /**
   * currentMusic is recorded even with music disabled. Only looping calls set pendingMusic, which
   * resume replays. paramInt must index soundNames (0 to 6).
   */
  public final void play(int paramInt, boolean paramBoolean)
  {
    currentMusic = paramInt;
    if (paramBoolean) {
      pendingMusic = paramInt;
    } else {
      pendingMusic = -1;
    }
    if (musicEnabled)
    {
      SoundManager localSoundManager = this;
      if (localSoundManager.players[0] != null)
      {
        localSoundManager.players[0].close();
        localSoundManager.players[0] = null;
      }
      // For example, index 2 yields "/au/bg_win.mid".
      InputStream localInputStream = Runtime.getRuntime().getClass().getResourceAsStream(basePath.concat(prefix).concat(soundNames[paramInt]).concat(suffix));
      String str = mimeType;
      // Slot 0 is filled before createPlayer, so it is non-null below even if creation throws.
      int i = 0;localSoundManager.players[i] = new SoundPlayer();
      try
      {
        SoundPlayer localSoundPlayer = localSoundManager.players[i];
        Player localPlayer = Manager.createPlayer(localInputStream, str);localSoundPlayer.playing = false;localSoundPlayer.looping = false;localSoundPlayer.player = localPlayer;
      }
      catch (MediaException localMediaException)
      {
        localMediaException.printStackTrace();
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
      localSoundManager.slotSounds[0] = paramInt;
      boolean bool = paramBoolean;
      localSoundManager = this;
      if (localSoundManager.players[0] != null)
      {
        localSoundManager.players[0].playing = true;
        if (bool) {
          localSoundManager.players[0].looping = true;
        }
        localSoundManager.players[0].state = 2;
      }
    }
  }
  
  /**
   * Keeps pendingMusic, so a later resume restarts the looping track.
   */
  public final void stop()
  {
    if (players[0] != null)
    {
      slotSounds[0] = -1;
      players[0].close();
      players[0] = null;
    }
  }
  
  public final void resume()
  {
    if (pendingMusic != -1) {
      play(pendingMusic, true);
    }
  }
  
  /**
   * Only records the value and raises volumeDirty; stopMusic clears the flag.
   */
  public static final void setVolume(int paramInt)
  {
    volume = paramInt;
    volumeDirty = true;
  }
  
  public final void setMusicEnabled(boolean paramBoolean)
  {
    musicEnabled = paramBoolean;
  }
  
  public final void setEffectsEnabled(boolean paramBoolean)
  {
    effectsEnabled = paramBoolean;
  }
}
