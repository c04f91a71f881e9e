/*
 * Runs the battle screen. The constructor copies the screen and font metrics into GameScreen's
 * statics, loads the unit, item and tile tables, three mark sprites and the music, then
 * buildBattle makes the units. showNotify starts a thread that calls step about every 80 ms. Each
 * step moves players[0] by the held directions, lets every other unit think, steps every actor,
 * drops finished ones and repaints. The key handlers only set the player's mode and the static
 * combo, jump and skill state that later frames carry on. step, paint and the key handlers are
 * synchronized on the screen, so input never lands halfway through a frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle: loads the tables, the shared sprites and the music, builds one unit for each row of
 * the unit table and runs the frame loop, the keys and the enemies.
 */
public final class GameScreen2 extends GameScreen implements Runnable
{

    /**
     * The battle music, under /music where MidiPlayer looks for it.
     */
    static final String music = "/battle.mid";
    /**
     * The player first, then the units and the effects.
     */
    static Vector actors = new Vector();
    /**
     * One unit for each row of the unit table; players[0] is the player.
     */
    static BattleUnit players[];
    /**
     * ItemInfo objects in pickup order; picking up the same item twice keeps both.
     */
    static Vector items = new Vector();
    /**
     * The shake offset for this frame; step resets it to 0 every frame.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Counts only frames that ran, so it stands still while paused.
     */
    static int frameCounter;
    static int savedState;
    static MidiPlayer audioPlayer;
    /**
     * The game's sound switch: MidiPlayer plays only while it is set.
     */
    static boolean soundOn = true;
    /**
     * Which hit sparks the player's blows use, 1 to 4.
     */
    static int sparkSet = 1;
    // Marks on one shared sheet: under and over an idle player, and the one a blow restarts.
    static Sprite markBelow;
    static Sprite markAbove;
    static Sprite hitMark;
    static int tileWidth;
    static int tileHeight;
    // Combo stage, sequence ends waited in it, and how many to wait.
    static int comboStage;
    static int comboEnds;
    static int comboMaxEnds;
    static boolean dashing;
    // Jump attack: its phase, key 3 held, frames held, and the charge that reaches phase 1.
    static int jumpPhase;
    static boolean key3Held;
    static int jumpTimer;
    static int jumpCharge = 6;
    // Skill: its phase, key 7 held, and the frames it may still loop.
    static int skillPhase;
    static boolean key7Held;
    static int skillTimer;
    /**
     * The gauge that hits fill; full, it sets blinking, which allows the super.
     */
    static int gauge;
    static boolean blinking;
    /**
     * A critical's double damage, cleared when flashTimer runs out.
     */
    static boolean criticalHit;
    static int flashTimer;
    /**
     * The player lies defeated: the battle starts over.
     */
    static boolean playerDown;
    static int baseSpeed;
    // Written by the units and effects; no rule of this battle reads them.
    static int actionDelay;
    static int menuDelay;
    static int bgFrame;
    static int flashY;
    static int flashX;
    static int gameOverState;
    static int hitsLanded;
    static int kills;
    static int scoreValue;
    static boolean flagAA;
    static boolean flagAC;
    static boolean flagAL;
    static boolean flagZ;
    static boolean recordingTrail;
    /**
     * Named ints for getVariable and setVariable.
     */
    private static Hashtable variables = new Hashtable();
    private static Random random = new Random();
    private static Font font;
    /**
     * Set by startShake; step counts shakeFrames down to 0.
     */
    private static int shakeStrength;
    private static int shakeFrames;
    /**
     * One bit for each held direction: 0 down, 1 up, 2 right, 3 left.
     */
    private static int heldKeys;
    /**
     * 29 while paused.
     */
    int screenState;
    /**
     * -1 lets enemies hit the player.
     */
    int targetIndex = -1;
    int counterZ;
    int actionState;
    int facing;
    /**
     * The frame loop thread, created once by showNotify.
     */
    private Thread loop;

    public GameScreen2()
    {
        // The metrics go into GameScreen's statics before anything lays out, and font must be set
        // here because wrap and stringWidth read it.
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        charWidth = font.charWidth('W');
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 4;
        // unitData must be loaded before buildBattle, which sizes players from the length of the
        // table's row 0.
        BattleUnit.unitData = new DataTable("/unit.bin");
        ItemInfo.table = new DataTable("/item.bin");
        TileInfo.table = new DataTable("/tile.bin");
        // Tile 0's size serves as the tile size for the whole battle.
        TileInfo tile = new TileInfo(0);
        tileWidth = tile.width;
        tileHeight = tile.height;
        // There are three separate Sprite objects on one sheet, so each keeps its own sequence,
        // index and tick.
        markBelow = loadShared();
        markAbove = loadShared();
        hitMark = loadShared();
        // audioPlayer must exist before any key press, because the pause branch of keyPressed
        // calls play on it.
        audioPlayer = new MidiPlayer(music);
        audioPlayer.play();
        buildBattle();
    }

    private static Sprite loadShared()
    {
        Sprite sprite = new Sprite();
        sprite.load("/mark.png", "/mark.act", 0);
        return sprite;
    }

    /**
     * One unit for each row of the unit table, bound and anchor at its spawn point.
     */
    static void buildBattle()
    {
        // Clearing actors lets a rebuild after playerDown drop the old units and every effect
        // still running.
        actors.removeAllElements();
        // For example, a row 0 of 6 cells gives 6 units and 6 actors.
        players = new BattleUnit[BattleUnit.unitData.table[0].length];
        for(int i = 0; i < players.length; i++)
        {
            BattleUnit unit = new BattleUnit(i);
            unit.boundX = unit.anchorX = unit.spawnX;
            unit.boundY = unit.anchorY = unit.spawnY;
            players[i] = unit;
            actors.addElement(unit);
        }
        // playerDown must be cleared here, or step would rebuild the battle again on every frame.
        playerDown = false;
        gauge = 0;
        blinking = false;
    }

    protected void showNotify()
    {
        // Only the first showNotify starts the loop; when the screen is shown again, the running
        // thread carries on.
        if(loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run()
    {
        // Loops until the thread is interrupted; the 80 ms sleep plus the step's own time gives at
        // most 12.5 frames a second.
        while(true)
        {
            step();
            try
            {
                Thread.sleep(80);
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * One frame of the battle; nothing steps while paused.
     */
    synchronized void step()
    {
        // A pause freezes everything, frameCounter and all timers included, until keyPressed
        // restores savedState.
        if(screenState == 29)
            return;
        frameCounter++;
        BattleUnit player = players[0];
        // Held directions move the player only in mode 0 or 1. Each held bit is applied in order 0
        // to 3, so holding down and right tries two steps in one frame and leaves direction 2.
        // direction is set even when canMove refuses the step.
        if(player.mode < 2)
            for(int dir = 0; dir < 4; dir++)
                if((heldKeys & 1 << dir) != 0)
                {
                    player.direction = (byte)dir;
                    pushUnit(player, dir, false);
                }
        // jumpTimer counts the frames that key 3 stays held.
        if(key3Held)
            jumpTimer++;
        // skillTimer starts at 20, so the 21st frame takes it to -1 and clears key7Held, just as a
        // release would.
        if(key7Held && --skillTimer < 0)
            key7Held = false;
        // Index 0 is the player, so enemies start at 1 and each gets the player to aim at.
        for(int i = 1; i < players.length; i++)
            think(players[i], player);
        // flags 0 means a BattleUnit and any other value an Effect. size() is read on every pass,
        // so an actor added during this loop also steps in this frame.
        for(int i = 0; i < actors.size(); i++)
        {
            Sprite actor = (Sprite)actors.elementAt(i);
            if(actor.flags == 0)
                ((BattleUnit)actor).step();
            else
                ((Effect)actor).step();
        }
        // Walking backward keeps removeElementAt from shifting actors not yet visited. Stopping at
        // 1 means actor 0, the player from buildBattle, is never removed.
        for(int i = actors.size() - 1; i > 0; i--)
        {
            Sprite actor = (Sprite)actors.elementAt(i);
            if(actor.flags == 0 ? ((BattleUnit)actor).exiting : ((Effect)actor).finished)
            {
                // Only effects are released before removal; units are simply dropped.
                if(actor.flags != 0)
                    ((Effect)actor).release();
                actors.removeElementAt(i);
            }
        }
        scrollX = scrollY = 0;
        // For example, startShake(3, 5) gives five frames of random offsets in -3..3 on each axis,
        // then 0 again.
        if(shakeFrames > 0)
        {
            shakeFrames--;
            scrollX = randomRange(-shakeStrength, shakeStrength);
            scrollY = randomRange(-shakeStrength, shakeStrength);
        }
        // The countdown runs only while flashTimer is positive; a timer of 3 clears criticalHit on
        // the third frame.
        if(flashTimer > 0 && --flashTimer == 0)
            criticalHit = false;
        // Blinking ends once the gauge has been drained to 0 or below.
        if(blinking && gauge <= 0)
            blinking = false;
        // The rebuild comes after this frame's actors have all stepped, so the next frame starts
        // with fresh units.
        if(playerDown)
            buildBattle();
        repaint();
    }

    /**
     * An enemy that stands or walks faces the player, walks to its depth, then to within its reach
     * (its width), and there attacks now and then.
     */
    private static void think(BattleUnit unit, BattleUnit player)
    {
        // Only a type 1 unit that is not defeated and is in mode 0 or 1 thinks; a unit busy in an
        // action is left to finish it.
        if(unit.type != 1 || unit.defeated || unit.mode > 1)
            return;
        int dx = player.boundX - unit.boundX;
        int dy = player.boundY - unit.boundY;
        // A player straight above or below (dx 0) counts as being to the right.
        unit.direction = (byte)(dx < 0 ? 3 : 2);
        unit.mode = 1;
        // Depth comes first: the unit steps vertically while the gap is more than one moveStep,
        // and only then horizontally while the gap is more than its width.
        if(abs(dy) > unit.moveStep)
            unit.stepInDirection(dy < 0 ? 0 : 1);
        else if(abs(dx) > unit.width)
            unit.stepInDirection(dx < 0 ? 2 : 3);
        else
            unit.mode = (byte)(randomRange(0, 100) < 2 ? 7 : 0);
    }

    protected synchronized void paint(Graphics g)
    {
        // The whole screen is cleared first. Actors are drawn in vector order, so later actors
        // cover earlier ones and the player at index 0 is drawn first. Only the first queued popup
        // is shown.
        g.setColor(0x5a7d3c);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < actors.size(); i++)
        {
            Sprite actor = (Sprite)actors.elementAt(i);
            if(actor.flags == 0)
                ((BattleUnit)actor).drawUnit(g);
            else
                ((Effect)actor).draw(g);
        }
        if(TextPopup.queue.size() > 0)
            ((TextPopup)TextPopup.queue.elementAt(0)).paint(g);
    }

    /**
     * Arrows and 2 4 6 8 walk while held; 5 or fire is the combo, 1 the dash, 3 the jump attack, 7
     * the skill, 9 the special and 0 the super. A new action starts only from idle or walk, and
     * any key ends a pause.
     */
    protected synchronized void keyPressed(int keyCode)
    {
        // While paused, any key only resumes: the press is used up and starts no action.
        if(screenState == 29)
        {
            screenState = savedState;
            audioPlayer.play();
            return;
        }
        // Direction keys only set a held bit; step does the walking. The return keeps them from
        // starting an action.
        int dir = direction(keyCode);
        if(dir >= 0)
        {
            heldKeys |= 1 << dir;
            return;
        }
        BattleUnit player = players[0];
        boolean fire = keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE;
        // A press while a combo stage holds its last frame goes on to the next stage.
        if(fire && player.mode == 7 && comboStage < 3 && player.sequenceIndex == player.sequenceLength - 1)
        {
            // The stage test above lets comboStage reach 3 at most, so a full combo has four
            // stages; comboEnds starts again for each stage.
            comboStage++;
            comboEnds = 0;
            player.dashSpeed = 4;
            return;
        }
        // Any other action waits until the player is in mode 0 or 1; presses during an action are
        // dropped.
        if(player.mode > 1)
            return;
        if(fire)
        {
            player.mode = 7;
            player.dashSpeed = 4;
            comboStage = 0;
            comboEnds = 0;
            comboMaxEnds = 3;
        }
        else switch(keyCode)
        {
        case KEY_NUM1:
            player.mode = 8;
            player.dashSpeed = 8;
            dashing = true;
            break;

        // key3Held stays set until keyReleased, and step counts jumpTimer for as long as it does.
        case KEY_NUM3:
            player.mode = 10;
            player.dashSpeed = 4;
            player.pullSpeed = 16;
            player.stepCount = 0;
            player.maxStep = 4;
            jumpPhase = 0;
            key3Held = true;
            jumpTimer = 0;
            break;

        // The skill lasts while key 7 is held, for at most 21 frames.
        case KEY_NUM7:
            player.mode = 9;
            skillPhase = 0;
            key7Held = true;
            skillTimer = 20;
            break;

        case KEY_NUM9:
            player.mode = 11;
            break;

        // Without blinking, 0 does nothing: the mode stays below 2, so the sequence below is not
        // reset.
        case KEY_NUM0:
            if(blinking)
            {
                player.mode = 16;
                player.dashSpeed = 4;
            }
            break;
        }
        // The action plays from its first frame even when the last one left the same sequence.
        if(player.mode > 1)
            player.sequenceIndex = 0;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // keyReleased has no pause test, so releases during a pause still clear the held bits and
        // end the jump and skill holds.
        int dir = direction(keyCode);
        if(dir >= 0)
            heldKeys &= ~(1 << dir);
        if(keyCode == KEY_NUM3)
            key3Held = false;
        if(keyCode == KEY_NUM7)
            key7Held = false;
    }

    /**
     * 0 down, 1 up, 2 right, 3 left, or -1 for a key that does not walk.
     */
    private int direction(int keyCode)
    {
        // Number keys are checked before getGameAction. Any other number key returns -1, so a
        // number key that a device also maps to a direction cannot walk.
        switch(keyCode)
        {
        case KEY_NUM8:
            return 0;
        case KEY_NUM2:
            return 1;
        case KEY_NUM6:
            return 2;
        case KEY_NUM4:
            return 3;
        }
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return -1;
        switch(getGameAction(keyCode))
        {
        case DOWN:
            return 0;
        case UP:
            return 1;
        case RIGHT:
            return 2;
        case LEFT:
            return 3;
        }
        return -1;
    }

    /**
     * Only direction bits are counted; keys 3 and 7 have their own flags.
     */
    static boolean isAnyKeyHeld()
    {
        return heldKeys != 0;
    }

    /**
     * One moveStep in dir (0 down, 1 up, 2 right, 3 left) keeps the unit on the field: the screen,
     * with room above for the unit's body.
     */
    static boolean canMove(BattleUnit unit, int dir)
    {
        // Tests the spot one moveStep away without moving the unit. The bounds are inclusive. For
        // example, at boundY = hitH + 2 with moveStep 4, up gives hitH - 2, which is below hitH,
        // so the result is false.
        int x = unit.boundX;
        int y = unit.boundY;
        switch(dir)
        {
        case 0:
            y += unit.moveStep;
            break;
        case 1:
            y -= unit.moveStep;
            break;
        case 2:
            x += unit.moveStep;
            break;
        case 3:
            x -= unit.moveStep;
            break;
        }
        return x >= 0 && x <= screenWidth && y >= unit.hitH && y <= screenHeight;
    }

    void pushUnit(BattleUnit unit, int dir, boolean flag)
    {
        // The unit steps only when canMove allows it; otherwise it stays where it is.
        if(canMove(unit, dir))
            unit.tryStep(dir);
    }

    /**
     * The unit is defeated and launched as a defeated player is, and drops a random item.
     */
    void onUnitDefeated(BattleUnit unit)
    {
        // hp is set to 0 whatever it was. A unit on the ground gets heightOffset -10 so it leaves
        // the ground; a unit already in the air keeps its height.
        unit.defeated = true;
        unit.hp = 0;
        unit.mode = 4;
        if(unit.heightOffset == 0)
            unit.heightOffset = -10;
        unit.dashSpeed = 6;
        unit.pullSpeed = 20;
        unit.stepCount = 0;
        unit.maxStep = 5;
        unit.recoverFrames = 5;
        // The item appears where the unit stood. Its action is a random index over the item
        // table's row 0: 8 cells give 0..7. An empty row would make randomRange(0, -1) throw.
        Effect item = new Effect("/item", 0);
        item.x = unit.boundX;
        item.y = unit.boundY;
        item.moveType = 6;
        item.setAction(randomRange(0, ItemInfo.table.table[0].length - 1));
        actors.addElement(item);
    }

    /**
     * The item joins the player's items and its name pops up.
     */
    static void addItem(int id)
    {
        // The popup goes to the back of the queue; paint shows only the first one, so popups
        // appear one at a time.
        ItemInfo item = new ItemInfo(id);
        items.addElement(item);
        TextPopup popup = new TextPopup();
        popup.lines = new String[] { item.name };
        popup.speed = 2;
        popup.limit = 20;
        TextPopup.queue.addElement(popup);
    }

    static int getVariable(String name)
    {
        // A name that was never set reads as 0.
        Integer value = (Integer)variables.get(name);
        return value == null ? 0 : value.intValue();
    }

    static void setVariable(String name, int value)
    {
        // A repeated name replaces the old value.
        variables.put(name, new Integer(value));
    }

    static void startShake(int strength, int frames)
    {
        // A new shake replaces the running one instead of adding to it.
        shakeStrength = strength;
        shakeFrames = frames;
    }

    static int randomRange(int lo, int hi)
    {
        // Both ends count: randomRange(-3, 3) gives one of 7 values, and lo equal to hi always
        // gives lo. hi must not be below lo, because nextInt throws for a bound of 0 or less.
        return lo + random.nextInt(hi - lo + 1);
    }

    static int abs(int i)
    {
        // Integer.MIN_VALUE has no positive form, so it comes back negative.
        return i < 0 ? -i : i;
    }

    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // The comparisons are strict, so boxes that only touch do not meet: (0,0,10,10) and
        // (10,0,5,5) fail 10 < 10. A box of width or height 0 never meets anything.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * The bytes of a resource, or null when it is missing.
     */
    static byte[] loadBytes(String path)
    {
        try
        {
            // A missing resource gives a null stream; in.read then throws and the catch returns
            // null. The read goes in 1 KB chunks until -1.
            InputStream in = GameScreen2.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for(int n; (n = in.read(buffer)) != -1;)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * The image at path, or null when it is missing.
     */
    static Image loadImageByName(String path)
    {
        try
        {
            // A missing file makes loadBytes return null and bytes.length throw; bytes that cannot
            // be decoded make createImage throw. Both end in null.
            byte bytes[] = loadBytes(path);
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Fills the given rows in order, each row cell by cell, with the cells of text; null rows are
     * skipped.
     */
    static void splitDelimited(String text, String row0[], String row1[], String row2[], String row3[], char sep)
    {
        // One running offset crosses all the rows. For "a,b,c" with two rows of 2 cells, row0 gets
        // {a, b} and row1[0] gets c; row1[1] is left as it was. A null row takes no cell. Text
        // ending in sep gives one last empty cell.
        String rows[][] = { row0, row1, row2, row3 };
        int start = 0;
        for(int r = 0; r < rows.length; r++)
            for(int c = 0; rows[r] != null && c < rows[r].length && start <= text.length(); c++)
            {
                int end = text.indexOf(sep, start);
                if(end < 0)
                    end = text.length();
                rows[r][c] = text.substring(start, end);
                start = end + 1;
            }
    }

    /**
     * Lines broken at sep, each wrapped to width pixels.
     */
    static String[] splitText(String text, int width, char sep)
    {
        // Each segment is wrapped on its own. With '|' as sep, "a||b" gives the lines "a", "",
        // "b".
        Vector lines = new Vector();
        int start = 0;
        for(int end; (end = text.indexOf(sep, start)) >= 0; start = end + 1)
            wrap(text.substring(start, end), width, lines);
        wrap(text.substring(start), width, lines);
        return toArray(lines);
    }

    static String[] splitLines(String text, int width)
    {
        Vector lines = new Vector();
        wrap(text, width, lines);
        return toArray(lines);
    }

    private static void wrap(String text, int width, Vector lines)
    {
        // Breaks fall between characters, not words. A line ends before the character that would
        // pass width. The i > start test keeps at least one character a line, so a character wider
        // than width gets a line of its own. Empty text still adds one empty line.
        int start = 0;
        int lineWidth = 0;
        for(int i = 0; i < text.length(); i++)
        {
            int w = font.charWidth(text.charAt(i));
            if(lineWidth + w > width && i > start)
            {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lines.addElement(text.substring(start));
    }

    private static String[] toArray(Vector lines)
    {
        String array[] = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    /**
     * The width of s in pixels.
     */
    static int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    static void drawBorderPanel(Graphics g, int x, int y, int w, int h)
    {
        // drawRect covers w+1 by h+1 pixels, so the outer frame uses w-1 and h-1 to stay inside
        // the fill; the inner frame sits 2 px in on every side.
        g.setColor(0xfff4d6);
        g.fillRect(x, y, w, h);
        g.setColor(0x7a4a1e);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * A scroll bar piece h pixels high: style 3 the track, 8 wide; style 2 the thumb, 6 wide.
     */
    static void drawPanel(Graphics g, int x, int y, int h, int style)
    {
        g.setColor(style == 3 ? 0x7a4a1e : 0xe8c070);
        // + binds tighter than <<, so the width is (style + 1) * 2: 8 for style 3 and 6 for style
        // 2.
        g.fillRect(x, y, style + 1 << 1, h);
    }

    static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline)
    {
        // The outline colour goes at four 1-pixel offsets first, so the text drawn last sits on
        // top. Anchor 0 is taken as top-left.
        g.setColor(outline);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    /**
     * t 0 draws the image as it is, 1 upside down.
     */
    static void drawImage(Graphics g, Image img, int x, int y, int t)
    {
        // t goes straight to drawRegion as its transform, with a top-left anchor.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, 0);
    }
}
