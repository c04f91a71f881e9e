/*
 * Drives the battle through key presses and painted frames, then checks unit and battle fields:
 * walking, combo damage and its limits, criticals, dash, jump attack, held skill, the special
 * effect and the gauge-draining super. Each test first calls Phone.battle, which rebuilds the
 * units. Frame counts asserted here are therefore counted from that rebuild, and each wait loop
 * has a bound so a failure ends in an assertion.
 */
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
        // The player starts at x 50 and moves 4 a frame while the key is held: 50 + 3 * 4 = 62.
        assertEquals(62, player.boundX);
        Phone.release(right);
        // The numeric key 4 also walks, here to the left: one frame takes 62 back to 58.
        Phone.press(Canvas.KEY_NUM4);
        Phone.frames(1);
        assertEquals(58, player.boundX);
        assertEquals(1, player.frameOffset);
        Phone.release(Canvas.KEY_NUM4);
        // One frame after release the player is back in mode 0 and has not moved.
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
        // This puts the enemy 20 to the right of the player at (50, 50), on the same row.
        Phone.place(enemy, 70, 50);
        screen.targetIndex = 0;
        Phone.unit(0).criticalChance = 0;
        return enemy;
    }

    @Test
    public void comboHitsForAttackMinusDefenseFillsTheGaugeAndGoesOnToTheNextStage()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit enemy = facingEnemy(screen);
        // Cleared so that the gauge value after one hit is exact.
        GameScreen2.gauge = 0;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        assertEquals(7, Phone.unit(0).mode);
        // A damage of 20 takes the enemy from 140 to 120, and the same hit adds 5 to the gauge.
        assertEquals(140 - 20, enemy.hp);
        assertEquals(5, GameScreen2.gauge);
        assertEquals(2, enemy.mode);
        assertEquals(0, GameScreen2.comboStage);
        // The press alone raises comboStage to 1, before any frame runs. The next frame starts
        // sequence 14, and twelve more end in mode 0.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(1, GameScreen2.comboStage);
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
        // Defense 100 exceeds the attack, yet the hit still takes 1 hp.
        assertEquals(139, enemy.hp);
        // This rebuild gives a fresh enemy, so facingEnemy fetches unit(1) again instead of
        // reusing the armoured one.
        Phone.battle(0, 1);
        enemy = facingEnemy(screen);
        enemy.hp = 10;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        // A 20 hp hit on 10 hp leaves 0, not -10, and marks the enemy defeated.
        assertEquals(0, enemy.hp);
        assertTrue(enemy.defeated);
    }

    @Test
    public void aCriticalDoublesTheDamageUntilItsFlashRunsOut()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit enemy = facingEnemy(screen);
        // Set past 100 so the hit is expected to be critical.
        Phone.unit(0).criticalChance = 101;
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        // The critical damage is 2 * 20 = 40, which leaves 100.
        assertEquals(140 - 40, enemy.hp);
        assertTrue(GameScreen2.criticalHit);
        Phone.frames(5);
        assertFalse(GameScreen2.criticalHit);
    }

    @Test
    public void dashRunsAheadThenEndsInIdle()
    {
        Phone.battle(0);
        BattleUnit player = Phone.unit(0);
        // The press alone sets dashing, before any frame runs.
        Phone.press(Canvas.KEY_NUM1);
        assertTrue(GameScreen2.dashing);
        Phone.frames(5);
        // Five frames at 8 a frame take x from 50 to 90. By then the dash is over and moveStep is
        // back at baseStep.
        assertEquals(50 + 5 * 8, player.boundX);
        assertEquals(0, player.mode);
        assertFalse(GameScreen2.dashing);
        assertEquals(player.baseStep, player.moveStep);
    }

    @Test
    public void jumpAttackChargesWhileHeldAndLandsOnRelease()
    {
        Phone.battle(0);
        BattleUnit player = Phone.unit(0);
        Phone.press(Canvas.KEY_NUM3);
        // Eight held frames reach mode 10 with jumpPhase 1, with the player raised so heightOffset
        // is below zero.
        Phone.frames(8);
        assertEquals(10, player.mode);
        assertEquals(1, GameScreen2.jumpPhase);
        assertTrue(player.heightOffset < 0);
        Phone.release(Canvas.KEY_NUM3);
        Phone.frames(2);
        assertEquals(2, GameScreen2.jumpPhase);
        // Waits up to 20 frames until landing adds a second actor beside the player.
        for(int i = 0; i < 20 && GameScreen2.actors.size() == 1; i++)
            Phone.frames(1);
        assertEquals(0, player.heightOffset);
        assertEquals(2, GameScreen2.actors.size());
        Phone.frames(5);
        assertEquals(0, player.mode);
    }

    @Test
    public void jumpReleasedBeforeTheChargeFallsWithoutHolding()
    {
        Phone.battle(0);
        Phone.press(Canvas.KEY_NUM3);
        Phone.frames(2);
        Phone.release(Canvas.KEY_NUM3);
        // Released after only two frames, the jump still reaches phase 2 within six more.
        Phone.frames(6);
        assertEquals(2, GameScreen2.jumpPhase);
    }

    @Test
    public void skillLoopsWhileHeldAndEndsOnRelease()
    {
        Phone.battle(0);
        BattleUnit player = Phone.unit(0);
        Phone.press(Canvas.KEY_NUM7);
        // Nine held frames put the skill in phase 1, playing sequence 24.
        Phone.frames(9);
        assertEquals(9, player.mode);
        assertEquals(1, GameScreen2.skillPhase);
        assertEquals(24, player.sequence);
        Phone.release(Canvas.KEY_NUM7);
        // After release, phase 2 follows within three frames and mode 0 within three more.
        Phone.frames(3);
        assertEquals(2, GameScreen2.skillPhase);
        Phone.frames(3);
        assertEquals(0, player.mode);
    }

    @Test
    public void skillHeldPastItsCounterEnds()
    {
        Phone.battle(0);
        Phone.press(Canvas.KEY_NUM7);
        Phone.frames(40);
        assertEquals(0, Phone.unit(0).mode);
    }

    @Test
    public void specialThrowsTheSkillEffectThatDefeatsEnemies()
    {
        // With four units, index 4 of actors is the first actor added after them: the thrown
        // effect.
        Phone.battle(0, 1, 2, 3);
        BattleUnit enemy = Phone.unit(1);
        BattleUnit armoured = Phone.unit(3);
        // Moved away with defense 30, this enemy is expected to be struck into mode 2 without
        // losing hp, while the other two enemies are defeated.
        Phone.place(armoured, 130, 130);
        armoured.defense = 30;
        Phone.press(Canvas.KEY_NUM9);
        Phone.frames(4);
        assertEquals(0, Phone.unit(0).mode);
        Effect skill = (Effect)GameScreen2.actors.elementAt(4);
        assertEquals(3, skill.skillType);
        for(int i = 0; i < 20 && !enemy.defeated; i++)
            Phone.frames(1);
        assertTrue(enemy.defeated);
        assertEquals(0, enemy.hp);
        assertTrue(Phone.unit(2).defeated);
        assertEquals(armoured.maxHp, armoured.hp);
        assertEquals(2, armoured.mode);
    }

    @Test
    public void superOnlyWhileBlinkingAndItDrainsTheGauge()
    {
        Phone.battle(0);
        BattleUnit player = Phone.unit(0);
        Phone.press(Canvas.KEY_NUM0);
        // Without blinking set, the press leaves the player in mode 0.
        Phone.frames(1);
        assertEquals(0, player.mode);
        GameScreen2.gauge = 6;
        GameScreen2.blinking = true;
        Phone.press(Canvas.KEY_NUM0);
        Phone.frames(1);
        assertEquals(16, player.mode);
        // Twelve frames drain the gauge to 0 and stop the blink.
        Phone.frames(12);
        assertEquals(0, GameScreen2.gauge);
        assertFalse(GameScreen2.blinking);
        for(int i = 0; i < 100 && player.mode != 0; i++)
            Phone.frames(1);
        assertEquals(0, player.mode);
    }
}
