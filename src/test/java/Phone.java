/*
 * Starts MicroEmulator once inside the test JVM and builds the game's MIDlet. After that it hands
 * every test a rebuilt battle on the same screen object. Tests drive that screen with press and
 * release, which call its key handlers directly, and with frames, which steps the loop and paints
 * into one shared off-screen image that tests later sample.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phone for the tests: MicroEmulator set up in this JVM as its Headless launcher does, and the
 * game's MIDlet built on it.
 */
final class Phone
{
    static GameMidlet midlet;
    static Image image;

    /**
     * The screen with the battle built anew from the unit table and only the given rows of it
     * kept, the player first.
     */
    static synchronized GameScreen2 battle(int... rows)
    {
        // The emulator and MIDlet are made only on the first call. Later calls reuse them and only
        // reset the screen and rebuild the battle, whose state lives in static fields of
        // GameScreen2.
        if(midlet == null)
        {
            org.microemu.app.Headless.main(new String[0]);
            midlet = new GameMidlet();
            image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        }
        midlet.screen.screenState = 0;
        midlet.screen.targetIndex = -1;
        GameScreen2.buildBattle();
        // With no rows the whole table stays. With rows such as (0, 3) the players array is
        // replaced, so unit(1) then returns table row 3 and actors holds just those two.
        if(rows.length > 0)
        {
            BattleUnit kept[] = new BattleUnit[rows.length];
            GameScreen2.actors.removeAllElements();
            for(int i = 0; i < rows.length; i++)
            {
                kept[i] = GameScreen2.players[rows[i]];
                GameScreen2.actors.addElement(kept[i]);
            }
            GameScreen2.players = kept;
        }
        return midlet.screen;
    }

    static BattleUnit unit(int index)
    {
        return GameScreen2.players[index];
    }

    static void place(BattleUnit unit, int x, int y)
    {
        // Both the bound and the anchor are set, so the unit stands at the new point from its next
        // frame on.
        unit.boundX = unit.anchorX = x;
        unit.boundY = unit.anchorY = y;
    }

    static void press(int keyCode)
    {
        midlet.screen.keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        midlet.screen.keyReleased(keyCode);
    }

    /**
     * n frames of the loop, each painted.
     */
    static Graphics frames(int n)
    {
        // Every frame paints into the same image, so pixels read afterwards show the last frame.
        Graphics g = image.getGraphics();
        for(int i = 0; i < n; i++)
        {
            midlet.screen.step();
            midlet.screen.paint(g);
        }
        return g;
    }
}
