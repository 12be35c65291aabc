/*
 * Form that collects a player's name for the canvas's rank tables. Its commands act only while the
 * canvas's nameEntryOpen flag is set. Both commands set nextScreenState to 11 and transitionState
 * to 2, clear the flag and make the canvas current again; only OK records a score.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form
  implements CommandListener
{
  Display display = null;

  DrillerCanvas game = null;

  Command cancelCommand = null;

  Command okCommand = null;

  TextField nameField = null;

  int score = 0;

  public NameEntryForm(Display display, DrillerCanvas game, int score)
  {
    super("名流千古");
    this.display = display;
    this.score = score;
    this.game = game;

    this.cancelCommand = new Command("取消", Command.BACK, 1);
    this.okCommand = new Command("确定", Command.OK, 1);
    // The name holds at most 4 characters.
    this.nameField = new TextField("挑战成功，请留下大名！", "", 4, TextField.ANY);
    addCommand(this.cancelCommand);
    addCommand(this.okCommand);
    setCommandListener(this);
    append(this.nameField);
  }

  public void show()
  {
    this.display.setCurrent(this);
  }

  public void commandAction(Command c, Displayable d)
  {
    // Cleared on every command, even when the flag is already off.
    this.game.gameHidden = false;
    if (this.game.nameEntryOpen)
    {
      if (c == this.cancelCommand)
      {
        this.game.nextScreenState = 11;
        this.game.transitionState = 2;
        this.game.nameEntryOpen = false;
        this.display.setCurrent(this.game);
      }
      
      if ((c == this.okCommand) && (this.game.nameEntryOpen))
      {
        String inputName = this.nameField.getString();
        if (inputName.trim().length() == 0)
        {
          inputName = "玩家";
        }
        // The new score and name overwrite the last rank slot, then sortRanks orders the table
        // before saveRankData stores it. A blank or all-space name is replaced by the default
        // above.
        this.game.rankScores[(this.game.rankScores.length - 1)] = this.score;
        this.game.rankNames[(this.game.rankScores.length - 1)] = inputName;
        this.game.nextScreenState = 11;
        this.game.sortRanks();
        this.game.saveRankData();
        this.game.transitionState = 2;
        this.game.nameEntryOpen = false;
        this.display.setCurrent(this.game);
      }
    }
  }
}
