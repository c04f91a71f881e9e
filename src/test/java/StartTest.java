/*
 * Checks the battle built from the whole unit table. The MIDlet's instance holds the returned
 * screen, and there are six actors with the player first at its spawn point. One frame advances
 * frameCounter by one, and two painted pixels match fixed colours.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void midletBuildsTheBattleFromTheUnitTable()
    {
        GameScreen2 screen = Phone.battle();
        assertSame(screen, GameMidlet.instance.screen);
        assertEquals(6, GameScreen2.actors.size());
        BattleUnit player = Phone.unit(0);
        assertSame(player, GameScreen2.actors.elementAt(0));
        assertEquals(0, player.type);
        assertEquals(player.spawnX, player.boundX);
        assertEquals(player.spawnY, player.anchorY);
        assertEquals("/eldi.png", Phone.unit(5).spritePath);
        int frame = GameScreen2.frameCounter;
        Phone.frames(1);
        assertEquals(frame + 1, GameScreen2.frameCounter);
        int pixels[] = new int[2];
        // Samples one pixel at (60, 40) and one 5 pixels in from the bottom-left corner. The mask
        // drops the alpha byte before comparing.
        Phone.image.getRGB(pixels, 0, 1, 60, 40, 1, 1);
        Phone.image.getRGB(pixels, 1, 1, 5, GameScreen.screenHeight - 5, 1, 1);
        assertEquals(0x285adc, pixels[0] & 0xffffff);
        assertEquals(0x5a7d3c, pixels[1] & 0xffffff);
    }
}
