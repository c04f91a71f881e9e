/*
 * Screen and font sizes are static here, so every panel can read them without a reference to the
 * screen; GameScreen2's constructor fills them in.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The game's Canvas: the screen and game font metrics that every panel lays itself out with.
 */
public abstract class GameScreen extends Canvas
{

    static int screenWidth;
    static int screenHeight;
    /**
     * Width of a wide character of the game font.
     */
    static int charWidth;
    static int fontHeight;
    /**
     * Font height plus the spacing between lines.
     */
    static int lineHeight;
}
