/*
 * MIDlet entry point that builds one BattleCanvas on first start and calls startGame on it at
 * every start, including resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
    private BattleCanvas controller = null;
    
    public final void startApp()
    {
        if (controller == null)
        {
            controller = new BattleCanvas(this, Display.getDisplay(this));
        } 
        controller.startGame();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    }
}
