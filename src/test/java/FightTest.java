/*
 * JUnit checks of the battle rules through the Phone helpers: a test starts a battle, places
 * units, steps frames, presses keys, then reads GameScreen2's statics and the units' fields.
 * Waiting loops step one frame at a time with a cap such as 1000, so a rule that never fires fails
 * an assertion instead of hanging. The statics carry over from test to test, so every battle test
 * starts its own battle first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class FightTest
{
    @Test
    public void enemiesWalkUpAndHitThePlayer()
    {
        Phone.battle(0, 1);
        BattleUnit player = Phone.unit(0);
        BattleUnit enemy = Phone.unit(1);
        // After one frame think has made the enemy walk, which is mode 1.
        Phone.frames(1);
        assertEquals(1, enemy.mode);
        assertEquals(1, enemy.frameOffset);
        // Steps until the first blow lowers the player's hp, for 1000 frames at most.
        for(int i = 0; i < 1000 && player.hp == player.maxHp; i++)
            Phone.frames(1);
        // The blow may only come once the enemy is within one moveStep of the player's depth and
        // within its width of the player, as think requires.
        assertTrue(Math.abs(player.boundY - enemy.boundY) <= enemy.moveStep);
        assertTrue(enemy.boundX - player.boundX <= enemy.width);
        // The blow takes 7 hp, written as 12 - 5, and leaves the player in mode 2.
        assertEquals(player.maxHp - (12 - 5), player.hp);
        assertEquals(2, player.mode);
    }

    @Test
    public void noBlowLandsWhileThePlayerBlinks()
    {
        Phone.battle(0, 1);
        Phone.place(Phone.unit(1), 70, 50);
        // The gauge is above 0, so step does not clear blinking during the 200 frames.
        GameScreen2.blinking = true;
        GameScreen2.gauge = 100;
        Phone.frames(200);
        assertEquals(Phone.unit(0).maxHp, Phone.unit(0).hp);
    }

    @Test
    public void aDefeatedPlayerLiesDownAndTheBattleStartsOver()
    {
        Phone.battle(0, 1);
        BattleUnit player = Phone.unit(0);
        Phone.place(Phone.unit(1), 70, 50);
        // With 1 hp left, the first blow that lands defeats the player.
        player.hp = 1;
        for(int i = 0; i < 1000 && !player.defeated; i++)
            Phone.frames(1);
        assertEquals(0, player.hp);
        for(int i = 0; i < 100 && player.mode != 6; i++)
            Phone.frames(1);
        assertEquals(0, player.heightOffset);
        // Five more frames bring the restart. buildBattle makes new unit objects, so unit(0) is a
        // different object, and actors holds only the 6 rebuilt units with a fresh 200 hp player.
        Phone.frames(5);
        assertNotSame(player, Phone.unit(0));
        assertEquals(6, GameScreen2.actors.size());
        assertEquals(200, Phone.unit(0).hp);
    }

    @Test
    public void aDefeatedEnemyIsRemovedItsParticlesFlyHomeAndItDropsAnItem()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit enemy = Phone.unit(1);
        Phone.place(enemy, 90, 50);
        // baseSpeed is saved before the defeat, to show that it rises by 5 within the 40 frames
        // after the enemy is removed.
        int speed = GameScreen2.baseSpeed;
        screen.onUnitDefeated(enemy);
        assertTrue(enemy.defeated);
        assertEquals(4, enemy.mode);
        // The player and the enemy sit at 0 and 1, so onUnitDefeated appends the dropped item at
        // 2.
        Effect item = (Effect)GameScreen2.actors.elementAt(2);
        assertEquals(6, item.moveType);
        for(int i = 0; i < 100 && GameScreen2.actors.contains(enemy); i++)
            Phone.frames(1);
        assertFalse(GameScreen2.actors.contains(enemy));
        Phone.frames(40);
        assertEquals(speed + 5, GameScreen2.baseSpeed);
        assertEquals(7, item.moveType);
    }

    @Test
    public void aPickedUpItemJoinsTheItemsAndItsNamePopsUpAndCloses()
    {
        GameScreen2 screen = Phone.battle(0, 1);
        BattleUnit player = Phone.unit(0);
        screen.onUnitDefeated(Phone.unit(1));
        Effect item = (Effect)GameScreen2.actors.elementAt(2);
        Phone.frames(6);
        int items = GameScreen2.items.size();
        // One frame with the player 10 px below the item is enough to pick it up.
        Phone.place(player, item.x, item.y + 10);
        Phone.frames(1);
        assertEquals(items + 1, GameScreen2.items.size());
        ItemInfo picked = (ItemInfo)GameScreen2.items.lastElement();
        TextPopup popup = (TextPopup)TextPopup.queue.elementAt(0);
        assertEquals(picked.name, popup.lines[0]);
        assertEquals(ItemInfo.table.getString(0, picked.id), picked.name);
        // 40 frames later the popup has closed and the item is gone from actors.
        Phone.frames(40);
        assertEquals(0, TextPopup.queue.size());
        assertFalse(GameScreen2.actors.contains(item));
    }

    @Test
    public void theLandmineArmsUnderThePlayerAndKnocksItBack()
    {
        Phone.battle(0, 5);
        BattleUnit player = Phone.unit(0);
        BattleUnit mine = Phone.unit(1);
        Phone.place(player, 60, 70);
        // The mine's direction stays 0 for ten frames with the player on it and turns 1 on the
        // eleventh.
        Phone.frames(10);
        assertEquals(0, mine.direction);
        Phone.frames(1);
        assertEquals(1, mine.direction);
        Phone.frames(2);
        assertTrue(player.heightOffset < 0 || player.mode == 2);
        Phone.frames(20);
        // The blast knocks the player back to the left of x 60.
        assertTrue(player.boundX < 60);
    }

    @Test
    public void theLandmineBreaksUnderBlows()
    {
        Phone.battle(0, 5);
        BattleUnit mine = Phone.unit(1);
        Phone.place(Phone.unit(0), 35, 70);
        // The mine is at x 70, in reach of the player at 35.
        Phone.frames(1);
        assertEquals(70, mine.boundX);
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        // One blow leaves the mine at 20 hp and does not move it.
        assertEquals(20, mine.hp);
        Phone.frames(5);
        assertEquals(70, mine.boundX);
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(4);
        // A second blow turns the mine to direction 2, and four frames later it is removed.
        assertEquals(2, mine.direction);
        Phone.frames(4);
        assertFalse(GameScreen2.actors.contains(mine));
    }

    @Test
    public void npc2WaitsUntilTouchedThenJoinsTheFight()
    {
        Phone.battle(0, 4);
        BattleUnit npc = Phone.unit(1);
        // Untouched, the unit waits in mode 14 at x 90, showing the first id of sequence 16.
        Phone.frames(10);
        assertEquals(14, npc.mode);
        assertEquals(90, npc.boundX);
        assertEquals(npc.sequences[16].ids[0], npc.frame);
        // Five frames in contact and then the player moves away; two frames later the unit is in
        // mode 1 and moving up.
        Phone.place(Phone.unit(0), 80, 90);
        Phone.frames(5);
        Phone.place(Phone.unit(0), 20, 40);
        Phone.frames(2);
        assertEquals(1, npc.mode);
        assertTrue(npc.boundY < 90);
    }

    @Test
    public void pauseHoldsTheBattleUntilAKey()
    {
        GameScreen2 screen = Phone.battle();
        Player music = GameScreen2.audioPlayer.player;
        // pauseApp sets state 29 and stops the music; five frames then change neither frameCounter
        // nor a unit's position.
        Phone.midlet.pauseApp();
        assertEquals(29, screen.screenState);
        assertNotEquals(Player.STARTED, music.getState());
        int frame = GameScreen2.frameCounter;
        int x = Phone.unit(1).boundX;
        Phone.frames(5);
        assertEquals(frame, GameScreen2.frameCounter);
        assertEquals(x, Phone.unit(1).boundX);
        Phone.midlet.pauseApp();
        // Key 5 only resumes: the state goes back to 0, the music starts again, and the player
        // stays in mode 0 with no combo.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(0, screen.screenState);
        assertEquals(Player.STARTED, music.getState());
        assertEquals(0, Phone.unit(0).mode);
        Phone.frames(1);
        assertEquals(frame + 1, GameScreen2.frameCounter);
    }

    @Test
    public void theMusicIsWhereMidiPlayerLooksForIt() throws Exception
    {
        byte head[] = new byte[4];
        // The path read is "/music" + music, and a standard MIDI file starts with MThd.
        GameScreen2.class.getResourceAsStream("/music" + GameScreen2.music).read(head);
        assertEquals("MThd", new String(head, "US-ASCII"));
        assertTrue(GameScreen2.soundOn);
        assertNotNull(GameScreen2.audioPlayer);
    }
}
