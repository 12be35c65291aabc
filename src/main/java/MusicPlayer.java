/*
 * Plays five MIDI sounds from the application resources, one Player each, with at most one started
 * at a time. Each play method stops all players, marks its slot in states, rewinds its player to
 * the start and starts it. The key press and logo players load on construction. The background,
 * game over and success players must be loaded through loadPlayer before updateStates or their
 * play methods are used. musicEnabled is static and shared by every instance, and forcePlay lets
 * only the key press sound through while music is off.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class MusicPlayer
{

    static int currentTrack=6;
    static boolean musicEnabled=true;
    boolean forcePlay=false;
    Player gameBackPlayer=null;
    Player keyPressPlayer=null;
    Player overPlayer=null;
    Player successPlayer=null;
    Player logoPlayer=null;

    /**
     * One byte per player, in the order background, key press, game over, success, logo; 1 means
     * started.
     */
    byte[] states;
    MusicPlayer()
    {
        this.loadLogoPlayers();
        states= new byte[5];
        clearStates();
    }
    public void clearStates()
    {
        for (int i=0;i<5;i++) {
            states[i]=0;
        }
    }
    /**
     * Every slot is reset to 0 and set to 1 only for a player in STARTED. Any other state,
     * including PREFETCHED after a stop or at the end of the media, reads as 0, which GameLoop
     * uses to restart the background track.
     */
    public void updateStates()
    {
        clearStates();
        if (gameBackPlayer.getState()==Player.PREFETCHED)
        {
            states[0]=0;
        } else if (gameBackPlayer.getState()==Player.STARTED) {
            states[0]=1;
        }
        if (keyPressPlayer.getState()==Player.PREFETCHED)
        {
            states[1]=0;
        } else if (keyPressPlayer.getState()==Player.STARTED) {
            states[1]=1;
        }
        if (overPlayer.getState()==Player.PREFETCHED)
        {
            states[2]=0;
        } else if (overPlayer.getState()==Player.STARTED) {
            states[2]=1;
        }
        if (successPlayer.getState()==Player.PREFETCHED)
        {
            states[3]=0;
        } else if (successPlayer.getState()==Player.STARTED) {
            states[3]=1;
        }
        if (logoPlayer.getState()==Player.PREFETCHED)
        {
            states[4]=0;
        } else if (logoPlayer.getState()==Player.STARTED) {
            states[4]=1;
        }
    }
    /**
     * A load failure is printed, and the failing player and any player after it stay null.
     */
    public void loadLogoPlayers()
    {
        try {
            // Players are realized and prefetched at load, so later start calls find them ready.
            keyPressPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/keyPress.mid"), "audio/midi");
            keyPressPlayer.realize();
            keyPressPlayer.prefetch();
            logoPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"), "audio/midi");
            logoPlayer.realize();
            logoPlayer.prefetch();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
    /**
     * Index 11 loads the background, 23 the game over sound and 46 the success sound; other values
     * load nothing. A repeated call replaces the earlier player object.
     */
    public void loadPlayer(int index)
    {
        try {
            
            if (index==11) {
                gameBackPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/gameBack.mid"), "audio/midi");
                gameBackPlayer.realize();
                gameBackPlayer.prefetch();
            } else if (index==23) {
                overPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/over.mid"), "audio/midi");
                overPlayer.realize();
                overPlayer.prefetch();
            } else if (index==46) {
                successPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/success.mid"), "audio/midi");
                successPlayer.realize();
                successPlayer.prefetch();
            }
        } catch (IOException error) {
            error.printStackTrace();
        } catch (MediaException error) {
            error.printStackTrace();
        }
    }
    public void playGameBack()
    {
        if ((musicEnabled)) {
            try {
                stopAll();
                states[0]=1;
                // Rewinding to 0 makes every call restart the sound from its beginning rather than
                // from where stopAll left it.
                gameBackPlayer.setMediaTime(0L);
                gameBackPlayer.start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
    public void playKeyPress()
    {
        // forcePlay lets the key press sound play while musicEnabled is false.
        if ((musicEnabled||this.forcePlay)) {
            try {
                stopAll();
                states[1]=1;
                keyPressPlayer.setMediaTime(0L);
                keyPressPlayer.start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
    public void playOver()
    {
        if ((musicEnabled)) {
            try {
                stopAll();
                states[2]=1;
                overPlayer.setMediaTime(0L);
                overPlayer.start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
    public void playSuccess()
    {
        if ((musicEnabled)) {
            try {
                stopAll();
                states[3]=1;
                successPlayer.setMediaTime(0L);
                successPlayer.start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
    public void playLogo()
    {
        if ((musicEnabled)) {
            try {
                stopAll();
                states[4]=1;
                logoPlayer.setMediaTime(0L);
                logoPlayer.start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
    /**
     * Each stop runs in its own try, so one failing player does not keep the others playing, and
     * players not yet loaded are skipped.
     */
    public void stopAll()
    {
        if (gameBackPlayer!=null) {
            try {
                gameBackPlayer.stop();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        if (keyPressPlayer!=null) {
            try {
                keyPressPlayer.stop();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        if (overPlayer!=null) {
            try {
                overPlayer.stop();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        if (successPlayer!=null) {
            try {
                successPlayer.stop();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        if (logoPlayer!=null) {
            try {
                logoPlayer.stop();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
    /**
     * Static, so the setting applies to every MusicPlayer. GameLoop reads it when screen 10 opens,
     * to preset the toggle.
     */
    public static void setMusicEnabled(boolean state)
    {
        musicEnabled=state;
    }
    public static boolean isMusicEnabled()
    {
        return musicEnabled;
    }
}
