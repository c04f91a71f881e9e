/*
 * JUnit checks of the text panels, the speech bubble and the waypoint walk. They paint into
 * Phone.image and count the pixels of one RGB colour. cleared fills the image with 0 first, so a
 * count sees only the new painting. scrollIndex reads ListBox's private field by reflection, since
 * nothing else shows it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PanelsTest
{
    /**
     * The part before '|' becomes its own first line; the long rest wraps into the other lines, 5
     * lines in all.
     */
    private static final String text = "The road north is closed|Bandits hold the bridge and the old mill beyond it, so the caravan waits in town until the guards return";

    private static int scrollIndex(ListBox box) throws Exception
    {
        java.lang.reflect.Field field = ListBox.class.getDeclaredField("scrollIndex");
        field.setAccessible(true);
        return field.getInt(box);
    }

    private static int count(int rgb)
    {
        int pixels[] = new int[GameScreen.screenWidth * GameScreen.screenHeight];
        Phone.image.getRGB(pixels, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int n = 0;
        for(int i = 0; i < pixels.length; i++)
            if((pixels[i] & 0xffffff) == rgb)
                n++;
        return n;
    }

    private static Graphics cleared()
    {
        Graphics g = Phone.image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        return g;
    }

    @Test
    public void listBoxScrollsWithTwoAndEightClampsWhenPaintedAndClosesOnSeven() throws Exception
    {
        Phone.battle();
        ListBox box = new ListBox("News", text, 0, 0, GameScreen.screenWidth, 120, 0);
        assertEquals("The road north is closed", box.lines[0]);
        assertEquals(5, box.lines.length);
        Graphics g = cleared();
        box.paint(g);
        // 0x7a4a1e is the frame colour of drawBorderPanel and the scroll track.
        assertTrue(count(0x7a4a1e) > 0);
        // Twenty presses of 8 are all accepted; painting then clamps the index to a valid line.
        for(int i = 0; i < 20; i++)
            assertTrue(box.onKey(Canvas.KEY_NUM8));
        box.paint(g);
        int last = scrollIndex(box);
        assertTrue(last > 0 && last < box.lines.length);
        // One press of 2 moves up a line; twenty more stop at 0.
        box.onKey(Canvas.KEY_NUM2);
        box.paint(g);
        assertEquals(last - 1, scrollIndex(box));
        for(int i = 0; i < 20; i++)
            box.onKey(Canvas.KEY_NUM2);
        box.paint(g);
        assertEquals(0, scrollIndex(box));
        // Key 7 returns false, closing the box.
        assertFalse(box.onKey(7));
    }

    @Test
    public void messageBoxWrapsItsTextAndPaintsTheBobbingPointer()
    {
        Phone.battle();
        MessageBox box = new MessageBox("Guard", text, 0, 100);
        assertTrue(box.lines.length > 2);
        assertSame(box, box.lines[0].owner);
        Graphics g = cleared();
        box.paint(g);
        box.paint(g);
        // After two paints, exactly 64 pixels have the pointer's colour.
        assertEquals(64, count(0xff5050));
    }

    @Test
    public void aSpeechBubbleShowsForItsTimersFrames()
    {
        Phone.battle();
        BattleUnit unit = Phone.unit(1);
        // With a timer of 3 the bubble shows on three draws and is gone on the fourth.
        unit.setSpeech("Halt!", 3, 60, 80);
        for(int i = 0; i < 3; i++)
        {
            unit.drawUnit(cleared());
            assertTrue(count(0xffffff) > 100);
        }
        unit.drawUnit(cleared());
        assertEquals(0, count(0xffffff));
    }

    @Test
    public void aUnitWalksItsWaypointsInALoop()
    {
        Phone.battle();
        BattleUnit unit = Phone.unit(1);
        Phone.place(unit, 40, 64);
        unit.waypoints.addElement(new int[] { 4, 4 });
        unit.waypoints.addElement(new int[] { 6, 4 });
        Graphics g = cleared();
        // Only drawUnit is called here, so drawing alone advances the walk: out to x 96, back to x
        // 66, with y staying at 64.
        for(int i = 0; i < 40 && unit.boundX < 96; i++)
            unit.drawUnit(g);
        assertEquals(96, unit.boundX);
        for(int i = 0; i < 40 && unit.boundX > 66; i++)
            unit.drawUnit(g);
        assertEquals(66, unit.boundX);
        assertEquals(64, unit.boundY);
    }
}
