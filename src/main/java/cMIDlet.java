import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the one Game canvas and passes pause and resume
 * on to it.
 */
public class cMIDlet extends MIDlet
{

    static cMIDlet instance;
    static Game game;

    public cMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after each pauseApp, so only the first call creates the Game.
        if (game == null)
        {
            game = new Game();
        } else
        {
            game.resume();
        }
    }

    protected void pauseApp()
    {
        game.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        // The game is stopped before the platform is told the MIDlet has ended.
        game.stopGame();
        notifyDestroyed();
    }

}
