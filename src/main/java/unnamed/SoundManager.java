/*
 * Keeps one shared sound controller: init must run before getInstance returns anything, and
 * destroy closes every player and clears the instance. Slot 0 of players holds background music,
 * which play loads from a MIDI resource, while queue lists the other slots, 1 to 3. Music stays
 * off until setMusicEnabled(true) is called, since the flag starts false. stop closes slot 0 but
 * keeps pendingMusic, so resume can restart a looping track.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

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
  
  public static final void init()
  {
    instance = new SoundManager();
    instance.pendingMusic = -1;
    instance.setMusicEnabled(instance.musicEnabled);
    instance.currentMusic = -1;
    
    instance.players = new SoundPlayer[4];
    instance.slotSounds = new int[4];
    // queue starts as 1, 2, 3, and its last entry names the effect slot that stopMusic refreshes.
    instance.queue = new int[3];
    for (int i = 0; i < instance.slotSounds.length; i++) {
      // -1 marks a slot with no sound loaded.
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
  
  public final void stopMusic()
  {
    // Only players that already exist are refreshed, and volumeDirty is cleared afterwards whether
    // or not anything was refreshed.
    if ((effectsEnabled) && (players[queue[(queue.length - 1)]] != null)) {
      players[queue[(queue.length - 1)]].refresh();
    }
    if ((musicEnabled) && (players[0] != null)) {
      players[0].refresh();
    }
    volumeDirty = false;
  }
  
  public static final void destroy()
  {
    for (int i = 0; i < instance.players.length; i++) {
      if (instance.players[i] != null)
      {
        instance.players[i].close();
        instance.players[i] = null;
      }
    }
    instance.slotSounds = null;
    instance.queue = null;
    // After this, getInstance returns null until init runs again.
    instance = null;
  }
  
  /**
   * currentMusic is recorded even with music disabled. Only looping calls set pendingMusic, which
   * resume replays. music must index soundNames (0 to 6).
   */
  public final void play(int music, boolean loop)
  {
    currentMusic = music;
    if (loop) {
      pendingMusic = music;
    } else {
      pendingMusic = -1;
    }
    if (musicEnabled)
    {
      if (players[0] != null)
      {
        players[0].close();
        players[0] = null;
      }
      // Builds an absolute resource path; for example, music 2 gives /au/bg_win.mid.
      InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(basePath.concat(prefix).concat(soundNames[music]).concat(suffix));
      players[0] = new SoundPlayer();
      try
      {
        SoundPlayer soundPlayer = players[0];
        Player player = Manager.createPlayer(stream, mimeType);soundPlayer.playing = false;soundPlayer.looping = false;soundPlayer.player = player;
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // Records which track occupies slot 0; stop resets it to -1.
      slotSounds[0] = music;
      if (players[0] != null)
      {
        players[0].playing = true;
        if (loop) {
          players[0].looping = true;
        }
        players[0].state = 2;
      }
    }
  }
  
  public final void stop()
  {
    if (players[0] != null)
    {
      // pendingMusic is left untouched here, so a later resume replays the last looping track.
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
  
  public static final void setVolume(int percent)
  {
    // Only records the percentage and raises volumeDirty; no player is touched here.
    volume = percent;
    volumeDirty = true;
  }
  
  public final void setMusicEnabled(boolean enabled)
  {
    musicEnabled = enabled;
  }
  
  public final void setEffectsEnabled(boolean enabled)
  {
    effectsEnabled = enabled;
  }
}
