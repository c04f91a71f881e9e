import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that creates the single GameScreen2, publishes itself through the static
 * instance, and shows the screen when started. Pausing saves screenState into savedState, switches
 * to state 29 and stops audio.
 */
public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public GameScreen2 screen;

    public GameMidlet()
    {
        instance = this;
        screen = new GameScreen2();
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp()
    {
        // A screen already in state 29 is skipped, so a second pause does not overwrite the saved
        // state with 29.
        if(instance.screen != null && instance.screen.screenState != 29)
        {
            GameScreen2.savedState = instance.screen.screenState;
            instance.screen.screenState = 29;
            if(GameScreen2.audioPlayer != null)
                GameScreen2.audioPlayer.stop();
        }
    }

    public void destroyApp(boolean flag)
    {
    }
}
