import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void arrowsWalkWhileHeld()
    {
        GameScreen2 screen = Phone.battle(0);
        BattleUnit player = Phone.unit(0);
        int right = screen.getKeyCode(Canvas.RIGHT);
        Phone.press(right);
        Phone.frames(3);
        assertEquals(1, player.mode);
        assertEquals(62, player.boundX);
        Phone.release(right);
        Phone.press(Canvas.KEY_NUM4);
        Phone.frames(1);
        assertEquals(58, player.boundX);
        assertEquals(1, player.frameOffset);
        Phone.release(Canvas.KEY_NUM4);
        Phone.frames(1);
        assertEquals(0, player.mode);
        assertEquals(58, player.boundX);
    }

    /**
     * Player at (50, 50) facing right, the first enemy in reach in front of it, enemies' blows
     * harmless and no criticals unless asked.
     */
    private static BattleUnit facingEnemy(GameScreen2 screen)
    {
        BattleUnit enemy = Phone.unit(1);
        Phone.place(enemy, 70, 50);
        screen.targetIndex = 0;
        Phone.unit(0).aggroRange = 0;
        return enemy;
    }

    @Test
    public void comboHitsForAttackMinusDefenseFillsTheGaugeAndGoesOnToTheNextStage()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit enemy = facingEnemy(screen);
        GameScreen2.playTime = 0;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        assertEquals(7, Phone.unit(0).mode);
        assertEquals(90 - 25, enemy.hp);
        assertEquals(5, GameScreen2.playTime);
        assertEquals(2, enemy.mode);
        assertEquals(0, GameScreen2.stateA);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(1, GameScreen2.stateA);
        Phone.frames(1);
        assertEquals(14, Phone.unit(0).sequence);
        Phone.frames(12);
        assertEquals(0, Phone.unit(0).mode);
    }

    @Test
    public void damageIsAtLeastOneAndAtMostTheHpLeft()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit enemy = facingEnemy(screen);
        enemy.defense = 100;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        assertEquals(89, enemy.hp);
        Phone.battle(0, 1);
        enemy = facingEnemy(screen);
        enemy.hp = 10;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        assertEquals(0, enemy.hp);
        assertTrue(enemy.defeated);
    }

    @Test
    public void aCriticalDoublesTheDamageUntilItsFlashRunsOut()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit enemy = facingEnemy(screen);
        Phone.unit(0).aggroRange = 101;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        assertEquals(90 - 50, enemy.hp);
        assertTrue(GameScreen2.flagV);
        Phone.frames(5);
        assertFalse(GameScreen2.flagV);
    }
}
