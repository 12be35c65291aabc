import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{

    Display display;

    DrillerCanvas game = null;

    public GameMIDlet()
    {
        this.display = Display.getDisplay(this);
        game = new DrillerCanvas(this, display);
    }

    public void startApp()
            throws MIDletStateChangeException
    {
        // The canvas starts shown, so this makes it current on the first start and after a pause.
        if (game.shown)
            game.showCanvas();
    }

    public void pauseApp()
    {
        // The canvas is told it is hidden before the platform is told the MIDlet is paused.
        game.onHideGame();
        notifyPaused();
    }

    public void quit()
    {
        // Releases the display and the canvas before telling the platform the MIDlet is gone.
        destroyApp(true);
        notifyDestroyed();
    }

  public void destroyApp(boolean unconditional)
  {
    display.setCurrent(null);
    game = null;
  }
}
