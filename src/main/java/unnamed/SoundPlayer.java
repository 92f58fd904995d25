package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound slot of SoundManager. state 2 means a start is pending, 3 that the sound runs.
 */
public final class SoundPlayer
{
  public Player player;
  
  public boolean playing;
  
  public boolean looping;
  
  public int state;
  
  /**
   * Called every frame: starts a pending sound, re-applies the volume while
   * SoundManager.volumeDirty is set, and notices when a sound has ended.
   */
  public final void refresh()
  {
    if (player == null) {
      return;
    }
    try
    {
      if (state == 2)
      {
        player.realize();
        player.prefetch();
        // The loop count must be set before start.
        player.setLoopCount(looping ? -1 : 1);
        setVolume();
        player.start();
        state = 3;
      }
      else if (state == 3)
      {
        if (SoundManager.volumeDirty) {
          setVolume();
        }
        if (player.getState() != Player.STARTED)
        {
          playing = false;
          state = 0;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      state = 0;
    }
  }
  
  public final void close()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e) {}
      player.close();
      player = null;
    }
    playing = false;
    looping = false;
    state = 0;
  }
  
  private void setVolume()
  {
    VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
    if (volumeControl != null) {
      volumeControl.setLevel(SoundManager.volume);
    }
  }
}
