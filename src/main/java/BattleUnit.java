/*
 * Represents one fighter or object on the battle field as a Sprite built from a row of the static
 * unitData table, which must be set before the int constructor runs. step() is the per-frame
 * behaviour driver. Units of type 0 follow key state and the combo, skill and jump globals in
 * GameScreen2. Other types either run a mode machine or, for types 6 and 7, a small wait, active
 * and destroyed cycle chosen by direction. Hits are found by intersecting this unit's current hit
 * box with body boxes of units in GameScreen2.actors, where element 0 is treated as the player. A
 * hit calls setAction on the target, which forces stagger mode 2 and queues nextMode.
 * clampSequenceIndex decides what happens when a sequence runs past its last frame, and drawUnit
 * renders the shadow, frame, waypoint walking, speech bubble and overlay.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A unit on the battle field: the player, an enemy or an interactive object
public final class BattleUnit extends Sprite {
    static DataTable unitData;      // unit data table
    /**
     * Each element is an int[6] added by attackNearby: remaining hp modulo 150, the damage dealt,
     * remaining hp divided by 150, then three 255 values.
     */
    Vector hitNumbers = new Vector();     // floating damage number list
    /**
     * Stays null for kinds 3 and up, so recordPosition may only run for kinds 0 to 2; step calls
     * it only for kind 0.
     */
    Vector trail;                    // recorded position history
    /**
     * Each element is an int[] holding a tile column at index 0 and a tile row at index 1;
     * drawUnit walks to them in order and starts again from the first.
     */
    Vector waypoints = new Vector();        // waypoints in tile coordinates
    int animTimer;
    int targetIndex = -1;
    /**
     * Column 0 of the unit row; it also picks the row of the string columns in unitData.table.
     * Kinds below 3 get a trail and a critical chance, and kind 0 is moved through the screen's
     * pushUnit.
     */
    int kind;                        // unit kind index
    int hp;                          // current hit points
    int maxHp;                       // max hit points
    /**
     * Both are read from column 3 of the unit row by the constructor.
     */
    int spawnX, spawnY;
    int attackPower;                 // physical attack power
    int defense;                     // defense rating
    int criticalChance;                  // critical hit chance in percent
    int attackRange;
    int width;
    int moveSpeed;
    int lift;
    int stunTimer;                   // keeps the walk mode while positive
    int facing;
    int frameIndex;
    int lastAnim = -1;
    String label;
    /**
     * Replaced in the constructor by the body rectangle of the first animation frame; hitH lifts
     * the critical flash and the /cz effect above the unit.
     */
    int hitW = 16, hitH = 16;       // size of the first frame
    boolean needsRedraw;
    /**
     * attackNearby sets this together with clearing needsRedraw, and clears it again at the next
     * check once needsRedraw is set.
     */
    boolean hurt;                    // recently took damage
    int lastX, lastY;
    int velX, velY;
    int dirX, dirY;
    int spriteX, spriteY;
    int animBase;
    int animStep;
    int moveTicks;
    /**
     * Added by screenX and screenY so the drawn frame sits 8 px right of and 10 px below the bound
     * position.
     */
    private byte offsetX = 8;        // draw offset from the bound position
    private byte offsetY = 10;
    /**
     * Also used by step as the hit rectangle of the player for /eldi.png objects.
     */
    private byte shadowW = 10;       // shadow ellipse size
    private byte shadowH = 6;
    byte attackDir;
    byte attackStep;
    /**
     * Written by setAction from the attacker's type and mode, read when the stagger of mode 2
     * ends, and set back to -1 by clampSequenceIndex in mode 0.
     */
    private byte nextMode;             // mode entered once the stagger ends
    /**
     * For types 0 and 1: 0 idle, 1 walk, 2 stagger, 3 slide, 4 airborne arc, 5 small bounce, 6
     * lying down, 7 to 10 and 16 attacks, 11 effect spawn, 14 hold until touched, 15 leap.
     */
    byte mode;                       // current behaviour mode
    /**
     * Distance used by stepInDirection and tryStep; moveAlong swaps dashSpeed in for the duration
     * of a pushUnit call on kinds below 3.
     */
    byte moveStep;                   // pixels per movement step
    byte baseStep;                   // base movement step size
    /**
     * For types other than 0 and 1 it is used directly as the sequence index; for types 6 and 7, 0
     * waits, 1 is active and 2 plays the destroyed sequence.
     */
    byte direction;                  // facing direction
    /**
     * frameOffset is 0 or 1, set by updateFacing for directions 2 and 3, and added to every base
     * sequence number so each pair of sequences holds the two facings.
     */
    byte defaultDirection; byte frameOffset;           // frame row offset for direction
    /**
     * Type 0 reads keys, type 1 and type 6 can be hit by attackNearby, and types 6 and 7 run the
     * object cycle; nextType is applied at sequence end to units of other types.
     */
    byte type; byte nextType = -1;     // behaviour type / type to switch to
    /**
     * Column 9 of the unit row; handed to the player as pendingMode on object contact, and for
     * type 1 units it picks the effect action range in mode 7.
     */
    private byte skillKind;              // skill action kind id
    boolean exiting;                 // marked for removal
    boolean flip;
    boolean visible = true;          // render this unit
    private boolean grabbed;             // reached the player while in mode 14
    boolean defeated;                // HP reached zero
    String imageKey;
    private String imageSpec;            // pipe-delimited image spec
    String spritePath;               // resolved sprite PNG path
    String actPath;                  // resolved .act path
    String soundKey;
    /**
     * Countdown for type 6 objects: armDelay is the length, armCount the frames counted since it
     * started.
     */
    private int armDelay;
    private int armCount;
    byte aiFlag;
    int jumpVelocity = 20;
    int pushX;
    /**
     * Read by step for kind 0 each frame: 0 restores baseStep, 2 sets moveStep to 2 for one frame
     * and resets itself to 0, and 1 leaves moveStep as it is.
     */
    private byte pendingMode;            // movement modifier set by an attacker
    /**
     * Set to 2 or 3 by resetStance on the attacking unit.
     */
    byte stance = 0;
    byte moveFlag;
    byte hitDelay = 0;
    byte waitTicks;
    /**
     * Mode 2 leaves when hitFrames exceeds this; with 3, hitFrames runs 0 to 4, so the switch
     * happens on the fifth step, and with 1 on the third.
     */
    private byte recoverTime = 0;        // stagger length in ticks
    private byte hitFrames = 0;          // stagger tick counter
    /**
     * Always 2 or 3 after setAction; moveAlong adds dashSpeed to X for 2 and subtracts it for 3.
     */
    private byte knockbackDirection;           // knockback direction
    /**
     * Halved each step in several modes, so a slide of 5 moves 5, 2, 1 and then 0 px.
     */
    byte dashSpeed;                  // current dash/push distance per tick
    /**
     * Mode 3 returns to idle once actionTick reaches this count.
     */
    private byte actionLength = 5;       // how long the action lasts (ticks)
    private byte actionTick;             // ticks spent in current action
    /**
     * -1 means no pending shake on type 6 and 7 objects; resetStance also sets it to -1 on the
     * attacker.
     */
    private int lastAttackerType = -1;         // type of the last attacker
    private int lastAttackerMode;                // mode of the last attacker
    private int lastAttackFrame;               // sequence frame of the last attack
    /**
     * Halved while rising and doubled while falling, which gives the arcs of modes 4, 5, 10, 15
     * and 16 their shape.
     */
    int pullSpeed;                   // current vertical speed
    int maxStep = 2;                 // steps before dropping in jump arc
    int stepCount;                   // steps counter for jump
    private int bounceStep;               // bounce step counter
    int heightOffset;                // height above the ground (negative is up)
    int recoverFrames = 5;           // frames lying down before getting up
    private int waitCounter;             // lying down frame counter
    private int superLoops;               // remaining loops of mode 16
    Image sprite;                    // extra image for the ns/rw/sr/role sprites
    boolean loaded;
    /**
     * Static and shared by every unit, so each user reassigns it from getHitBox right before
     * reading it.
     */
    private static Rect targetBox;           // own attack box of the current frame
    private String text;                 // word-balloon speech text
    int textTimer;                   // frames remaining for speech text
    private int textX;                   // screen X for speech text
    private int textY;                   // screen Y for speech text
    /**
     * One sprite shared by all units; each unit only adds its own overlayDx and overlayDy when
     * drawing it.
     */
    static Sprite overlay;            // shared overlay sprite
    boolean showOverlay;              // render overlay indicator
    int overlayW;
    int overlayDx;                   // overlay X offset from unit
    int overlayDy;                   // overlay Y offset from unit
    /**
     * Index into waypoints; drawUnit wraps it to 0 after the last entry.
     */
    private int pathIndex;               // current waypoint in path list

    public BattleUnit() {
    }

    // Builds a unit from one row of unitData and loads its sprite and animation
    public BattleUnit(int idx) {
        // Integer columns are read with getInt: 0 kind, 1 type, 2 hp, 3 spawn position, 4 attack,
        // 5 defense, 8 width, 9 skillKind and 10 step size.
        this.kind    = unitData.getInt(idx, 0);
        this.type      = (byte) unitData.getInt(idx, 1);
        this.hp      = unitData.getInt(idx, 2);
        this.spawnX        = unitData.getInt(idx, 3);
        this.attackPower     = unitData.getInt(idx, 4);
        this.defense  = unitData.getInt(idx, 5);
        this.width       = unitData.getInt(idx, 8);
        this.skillKind   = (byte) unitData.getInt(idx, 9);
        this.moveStep   = (byte) unitData.getInt(idx, 10);
        this.baseStep  = this.moveStep;
        // The string columns are looked up by kind, not by idx, and the table is indexed column
        // first.
        this.imageKey   = unitData.table[0][kind];
        this.imageSpec  = unitData.table[1][kind];
        this.soundKey   = unitData.table[2][kind];
        this.spawnY        = this.spawnX;
        this.maxHp       = this.hp;
        // Only the first '|' field of the image spec is used; a spec starting "hero|" gives
        // /hero.png and /hero.act.
        String[] parts = GameScreen2.splitText(imageSpec, 9999, '|');
        this.spritePath = "/" + parts[0] + ".png";
        this.actPath    = "/" + parts[0] + ".act";
        // These sprite names, and /role.png below, also load a companion image named with an
        // "img.png" suffix into sprite.
        if (spritePath.equals("/ns.png") || spritePath.equals("/rw.png") || spritePath.equals("/sr.png")) {
            this.sprite = GameScreen2.loadImageByName("/" + parts[0] + "img.png");
        }
        if (spritePath.equals("/role.png")) {
            this.sprite = GameScreen2.loadImageByName("/" + parts[0] + "img.png");
        }
        // load must run before hitW and hitH are read, because they come from the animation it
        // fills.
        load(spritePath, actPath, 0);
        // Kinds 0 to 2 get a criticalChance of 20 and the trail used by recordPosition.
        if (kind < 3) {
            criticalChance = 20;
            trail = new Vector();
        } else if (type == 6 || type == 7) {
            if (spritePath.equals("/eldi.png")) {
                // /eldi.png objects are drawn with transform -1.
                transform = -1;
            }
            if (spritePath.equals("/elshi.png")) {
                // /elshi.png objects start hidden; step shows them again only when the arming
                // countdown completes.
                visible = false;
            }
        } else {
            if (spritePath.equals("/npc3.png")) {
                // /npc3.png and /npc2.png units start in mode 14, holding their first frame until
                // the player touches them.
                mode = 14;
            }
            if (spritePath.equals("/npc2.png")) {
                mode = 14;
            }
        }
        this.hitW = animation.frames[0].bodyRect.w;
        this.hitH = animation.frames[0].bodyRect.h;
    }

    /**
     * Moves bound and anchor together so both positions stay in step; direction 0 moves up and 1
     * moves down by dist, and any other value does nothing.
     */
    public final void moveVertical(int dir, int dist) {
        switch (dir) {
            case 0:
                boundY -= dist;
                anchorY -= dist;
                break;
            case 1:
                boundY += dist;
                anchorY += dist;
                break;
        }
    }

    /**
     * Moves by moveStep with 0 up, 1 down, 2 left and 3 right; other values do nothing.
     */
    public final void stepInDirection(int dir) {
        switch (dir) {
            case 0:
                boundY -= moveStep;
                anchorY -= moveStep;
                break;
            case 1:
                boundY += moveStep;
                anchorY += moveStep;
                break;
            case 2:
                boundX -= moveStep;
                anchorX -= moveStep;
                break;
            case 3:
                boundX += moveStep;
                anchorX += moveStep;
                break;
        }
    }

    /**
     * Uses its own numbering, 1 up, 3 left, 2 right and 0 down, and only steps while the anchor
     * stays inside the screen; with screenWidth 240 and step 4, an anchorX of 236 blocks a step
     * right.
     */
    public final void tryStep(int dir) {
        byte step = moveStep;
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        switch (dir) {
            default:
                break;
            case 1: // '\001'
                if (anchorY > 0) {
                    anchorY -= step;
                    boundY -= step;
                }
                break;
            case 3: // '\003'
                if (anchorX > 0) {
                    anchorX -= step;
                    boundX -= step;
                }
                break;
            case 2: // '\002'
                if (anchorX < screenW - step) {
                    anchorX += step;
                    boundX += step;
                }
                break;
            case 0: // '\0'
                if (anchorY < screenH - step) {
                    anchorY += step;
                    boundY += step;
                }
                break;
        }
    }

    /**
     * Checks dir 0 against the bottom and dir 2 against the right edge of the scrolled view, and
     * dir 3 against X 0; dir 1 and any other value return false. With scrollX -100 and screenWidth
     * 240, dir 2 allows boundX + dist up to 339.
     */
    public final boolean canMove(int dir, int dist) {
        boolean flag = false;
        switch (dir) {
            case 0: // '\0'
                if (boundY + dist < GameScreen2.abs(GameScreen2.scrollY) + GameScreen.screenHeight)
                    flag = true;
                break;
            case 2: // '\002'
                if (boundX + dist < GameScreen2.abs(GameScreen2.scrollX) + GameScreen.screenWidth)
                    flag = true;
                break;
            case 3: // '\003'
                if (boundX - dist > 0)
                    flag = true;
                break;
        }
        return flag;
    }

    /**
     * Converts world to screen by adding the scroll offset, so boundX 300 with scrollX -100 draws
     * at 208.
     */
    public final int screenX() {
        return boundX + GameScreen2.scrollX + offsetX;
    }

    public final int screenY() {
        return boundY + GameScreen2.scrollY + offsetY;
    }

    /**
     * Swaps 0 with 1 and 2 with 3; any other value comes back unchanged.
     */
    public static byte reverseDirection(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
        }
        return (byte) dir;
    }

    /**
     * Returns the reverse of direction; its side effect sets frameOffset to 0 for direction 2 and
     * 1 for direction 3, leaving it alone for 0 and 1. The callers shown use it only for that side
     * effect.
     */
    public final byte updateFacing() {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                frameOffset = 0;
                return 3;
            case 3:
                frameOffset = 1;
                return 2;
        }
        return direction;
    }

    /**
     * The mode parameter is a base sequence number and the type parameter only decides whether the
     * first overlap returns at once; both hide the fields of the same name. A frame whose hit
     * rectangle sums to 0 has no hit box and is skipped. An out-of-range sequence falls back to 0,
     * and units more than 10 px apart in Y never collide, so boundY 100 against 112 is false.
     */
    public final boolean collidesWith(int mode, BattleUnit target, int type) {
        boolean flag = false;
        if (sequences == null)
            return false;
        updateFacing();
        mode += frameOffset;
        if (mode < 0 || mode >= sequences.length)
            mode = 0;
        if (Math.abs(boundY - target.boundY) > 10)
            return flag;
        int count = sequences[mode].ids.length;
        for (int r = 0; r < count; r++) {
            int frame = sequences[mode].ids[r];
            // Every frame of the sequence is tested, not just the current one, so the result
            // covers the whole attack.
            if ((frames[frame].hitRect.x + frames[frame].hitRect.y + frames[frame].hitRect.w + frames[frame].hitRect.h) != 0) {
                int hitX = frames[frame].hitRect.x + boundX + GameScreen2.scrollX;
                int hitY = frames[frame].hitRect.y + boundY + GameScreen2.scrollY;
                short hitWidth = frames[frame].hitRect.w;
                short hitHeight = frames[frame].hitRect.h;
                Rect rect2 = target.getBodyBox();
                // The target's heightOffset is added to its body box, while this unit's hit box
                // uses its ground position.
                if (rect2 != null &&
                        GameScreen2.rectsIntersect(rect2.x + target.boundX + GameScreen2.scrollX, rect2.y + target.boundY + GameScreen2.scrollY + target.heightOffset, rect2.w, rect2.h, hitX, hitY, hitWidth,
                                hitHeight)) {
                    if (type == 0)
                        return true;
                    flag = true;
                }
            }
        }

        return flag;
    }

    public final void recordPosition() {
        // Records only while recordingTrail is set (mode 15 clears it on landing). trail exists only
        // for kinds 0 to 2. Each entry holds anchorX, anchorY, boundX, boundY, heightOffset,
        // direction, mode and sequenceIndex.
        if (GameScreen2.recordingTrail) {
            int[] tmp = {anchorX, anchorY, boundX, boundY, heightOffset, direction, mode, sequenceIndex};
            trail.addElement(tmp);
        }
    }

    /**
     * textTimer is counted in draws, since drawSpeechBubble takes one off each time it runs.
     */
    public final void setSpeech(String text, int textTimer, int textX, int textY) {
        this.text = text;
        this.textTimer = textTimer;
        this.textX = textX;
        this.textY = textY;
    }

    public final void drawSpeechBubble(Graphics g) {
        if (textTimer > 0) {
            // The speech position is stored in world coordinates and shifted by the scroll here.
            int arrowX = textX + GameScreen2.scrollX;
            int arrowY = textY + GameScreen2.scrollY;
            // Both bubble images are loaded on first use and kept in MessageBox's static fields
            // for every unit.
            if (MessageBox.arrowImage == null)
                MessageBox.arrowImage = GameScreen2.loadImageByName("/bk0.png");
            if (MessageBox.endArrowImage == null)
                MessageBox.endArrowImage = GameScreen2.loadImageByName("/bk1.png");
            int lineHeight = GameScreen.fontHeight + 3;
            int boxX;
            int boxY;
            int below = 0;
            int textWidth = 0;
            // Wraps at 50 px less than the screen width; the box is then sized by the widest line,
            // measured character by character in the small system font.
            String lines[] = GameScreen2.splitLines(text, GameScreen.screenWidth - 50);
            int textHeight = lines.length * lineHeight;
            for (int line = 0; line < lines.length; line++) {
                int lineWidth = 0;
                for (int ch = 0; ch < lines[line].length(); ch++)
                    lineWidth += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(lines[line].charAt(ch));

                if (textWidth < lineWidth)
                    textWidth = lineWidth;
            }

            // The box normally ends at the tail's right edge: with the tail at 100, tail width 10
            // and text 60 wide, boxX is 50. If that would leave the screen on the right, box and
            // tail are pulled in from the right edge.
            if (arrowX + MessageBox.endArrowImage.getWidth() - textWidth > 0) {
                boxX = arrowX + MessageBox.endArrowImage.getWidth() - textWidth;
                if (boxX + textWidth > GameScreen.screenWidth) {
                    boxX = GameScreen.screenWidth - textWidth - 5;
                    arrowX = GameScreen.screenWidth - MessageBox.endArrowImage.getWidth();
                }
            } else
            if (arrowX + textWidth > GameScreen.screenWidth)
                boxX = (GameScreen.screenWidth - textWidth) / 2;
            else
                boxX = arrowX - 5;
            // The box goes above the tail; when that would start above the screen it moves below
            // and below is set to 1.
            if ((boxY = arrowY - (textHeight + MessageBox.endArrowImage.getHeight())) < 0) {
                boxY = arrowY + MessageBox.endArrowImage.getHeight() - 3;
                below = 1;
            }
            int boxW = textWidth + 10;
            int boxH = textHeight;
            // nine-slice frame: the image is split into 3x3 tiles
            if (MessageBox.arrowImage != null) {
                // Nine-slice frame: with a 24x24 image, tiles are 8 px, so a 70 px wide box gives
                // cols 7 and rightX 64, and a 36 px text height gives rows 3 and bottomY 32.
                int srcX[] = {
                        0, MessageBox.arrowImage.getWidth() / 3, MessageBox.arrowImage.getWidth() / 3 << 1
                };
                int srcY[] = {
                        0, MessageBox.arrowImage.getHeight() / 3, MessageBox.arrowImage.getHeight() / 3 << 1
                };
                int tileW = MessageBox.arrowImage.getWidth() / 3;
                int tileH = MessageBox.arrowImage.getHeight() / 3;
                int cols = boxW / tileW - 1;
                int rows = boxH / tileH - 1;
                int rightX = tileW * cols + tileW;
                int bottomY = tileH * rows + tileH;
                // Edges are drawn first, then the four corners, then the centre tiles fill the
                // inside.
                for (int col = 0; col < cols; col++) {
                    g.drawRegion(MessageBox.arrowImage, srcX[1], srcY[0], tileW, tileH, 0, boxX + tileW + col * tileW, boxY, 0);
                    g.drawRegion(MessageBox.arrowImage, srcX[1], srcY[2], tileW, tileH, 0, boxX + tileW + col * tileW, boxY + bottomY, 0);
                }

                for (int row = 0; row < rows; row++) {
                    g.drawRegion(MessageBox.arrowImage, srcX[0], srcY[1], tileW, tileH, 0, boxX, boxY + tileH + row * tileH, 0);
                    g.drawRegion(MessageBox.arrowImage, srcX[2], srcY[1], tileW, tileH, 0, boxX + rightX, boxY + tileH + row * tileH, 0);
                }

                g.drawRegion(MessageBox.arrowImage, srcX[0], srcY[0], tileW, tileH, 0, boxX, boxY, 0);
                g.drawRegion(MessageBox.arrowImage, srcX[0], srcY[2], tileW, tileH, 0, boxX, boxY + bottomY, 0);
                g.drawRegion(MessageBox.arrowImage, srcX[2], srcY[0], tileW, tileH, 0, boxX + rightX, boxY, 0);
                g.drawRegion(MessageBox.arrowImage, srcX[2], srcY[2], tileW, tileH, 0, boxX + rightX, boxY + bottomY, 0);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++)
                        g.drawRegion(MessageBox.arrowImage, srcX[1], srcY[1], tileW, tileH, 0, boxX + tileW + col * tileW, boxY + tileH + row * tileH, 0);

                }

            }
            // Above the box the tail is drawn with transform 3, a 180 degree rotation, so it
            // points down at the speaker; below the box it is drawn unrotated.
            if (below == 0)
                g.drawRegion(MessageBox.endArrowImage, 0, 0, MessageBox.endArrowImage.getWidth(), MessageBox.endArrowImage.getHeight(), 3, arrowX, arrowY - MessageBox.endArrowImage.getHeight(), 0);
            else
                g.drawRegion(MessageBox.endArrowImage, 0, 0, MessageBox.endArrowImage.getWidth(), MessageBox.endArrowImage.getHeight(), 0, arrowX, arrowY, 0);
            // Text is black, inset 5 px from the left and 3 px from the top of the box.
            g.setColor(0);
            if (lines != null) {
                for (int line = 0; line < lines.length; line++)
                    g.drawString(lines[line], boxX + 5, boxY + 3 + line * lineHeight, 0);

            }
            // One frame of display used; the bubble disappears once this reaches 0.
            textTimer--;
        }
    }

    /**
     * Uses this unit's current hit box against every other actor; index 0 is skipped, and only
     * actors with flags 0 are treated as BattleUnits.
     */
    private void attackNearby() {
        targetBox = getHitBox();
        if (targetBox != null) {
            for (int i = 1; i < GameScreen2.actors.size(); i++) {
                Sprite actor = (Sprite) GameScreen2.actors.elementAt(i);
                if (actor.flags == 0) {
                    BattleUnit card2 = (BattleUnit) actor;
                    if (card2.needsRedraw)
                        card2.hurt = false;
                    // Targets more than 20 px away in Y are skipped except in modes 9, 10 and 16,
                    // and only type 1 and type 6 units can be hit.
                    if ((Math.abs(card2.boundY - boundY) > 20 && mode != 9 && mode != 16 && mode != 10) ||
                            (card2.type != 1 && card2.type != 6))
                        continue;
                    Rect rect2 = card2.getBodyBox();
                    if (rect2 != null &&
                            GameScreen2.rectsIntersect(targetBox.x + boundX + GameScreen2.scrollX, targetBox.y + boundY + GameScreen2.scrollY + heightOffset, targetBox.w, targetBox.h, rect2.x
                                    + card2.boundX + GameScreen2.scrollX, rect2.y + card2.boundY + GameScreen2.scrollY + card2.heightOffset, rect2.w, rect2.h))
                        if (card2.type == 1) {
                            // A connecting hit on a type 1 unit updates the shared hit counters
                            // and restarts hitMark when it sits on its last frame.
                            GameScreen2.kills = 25;
                            GameScreen2.scoreValue++;
                            if (GameScreen2.hitMark.sequenceIndex == GameScreen2.hitMark.sequenceLength - 1)
                                GameScreen2.hitMark.sequenceIndex = 0;
                            if (!GameScreen2.flagAA) {
                                GameScreen2.flagAA = true;
                                GameScreen2.bgFrame = 1;
                            }
                            int pickType = -1;
                            // Critical roll against criticalChance (20 for kinds below 3). A critical
                            // also flashes, shakes harder and picks the fixed effect action for
                            // sparkSet.
                            if (GameScreen2.randomRange(0, 100) < criticalChance) {
                                GameScreen2.criticalHit = true;
                                GameScreen2.flashTimer = 5;
                                GameScreen2.flashX = card2.boundX + GameScreen2.scrollX;
                                GameScreen2.flashY = (card2.boundY + heightOffset - hitH - 30) + GameScreen2.scrollY;
                                GameScreen2.startShake(4, 5);
                                GameScreen2.flagAC = true;
                                GameScreen2.gameOverState = 2;
                                pickType = 2;
                                // A sparkSet outside 1 to 4 leaves pickType at 2 on a critical
                                // and at -1 otherwise.
                                if (GameScreen2.sparkSet == 1)
                                    pickType = 12;
                                else if (GameScreen2.sparkSet == 2)
                                    pickType = 15;
                                else if (GameScreen2.sparkSet == 3)
                                    pickType = 9;
                                else if (GameScreen2.sparkSet == 4)
                                    pickType = 6;
                            } else {
                                if (GameScreen2.sparkSet == 1)
                                    pickType = GameScreen2.randomRange(10, 12);
                                else if (GameScreen2.sparkSet == 2)
                                    pickType = GameScreen2.randomRange(13, 15);
                                else if (GameScreen2.sparkSet == 3)
                                    pickType = GameScreen2.randomRange(7, 9);
                                else if (GameScreen2.sparkSet == 4)
                                    pickType = GameScreen2.randomRange(3, 6);
                                GameScreen2.startShake(2, 2);
                            }
                            // The spark effect is placed on the target at its current height and
                            // uses the action picked above.
                            Effect e = new Effect("/sji", 0);
                            e.x = card2.boundX;
                            e.y = card2.boundY + card2.heightOffset;
                            e.direction = card2.direction;
                            e.setAction(pickType);
                            e.transform = 1;
                            GameScreen2.actors.addElement(e);
                            // Damage applies only to targets not yet defeated. The attacker clears
                            // its own attacker fields first, then the target is staggered with the
                            // attacker's frameOffset as knockback side: 0 pushes it to knockback
                            // 2, and 1 to knockback 3.
                            if (!card2.defeated) {
                                resetStance();
                                card2.setAction(frameOffset, type, sequenceIndex, mode);
                                // Worked damage: attack 30 against defense 12 gives 18, or 36 when
                                // criticalHit is set. The floor is 1, and the result is capped to the
                                // remaining HP so hp stops at 0; with 20 HP left the hit takes 20.
                                int attack = attackPower - card2.defense;
                                if (GameScreen2.criticalHit)
                                    attack <<= 1;
                                if (attack <= 0)
                                    attack = 1;
                                if (card2.hp - attack <= 0)
                                    attack = card2.hp;
                                card2.hp -= attack;
                                if (attack > 0) {
                                    card2.hurt = true;
                                    card2.needsRedraw = false;
                                    // With 320 hp left, the first and third entries are 20 and 2.
                                    int numbers[] = {
                                            card2.hp % 150, attack, card2.hp / 150, 255, 255, 255
                                    };
                                    card2.hitNumbers.addElement(numbers);
                                }
                                // Hits outside mode 16 add 5 to gauge. At 100 it stops rising
                                // and blinking is set; mode 16 drains it again.
                                if (mode != 16) {
                                    GameScreen2.gauge += 5;
                                    if (GameScreen2.gauge >= 100) {
                                        GameScreen2.gauge = 100;
                                        GameScreen2.blinking = true;
                                    }
                                }
                                // An airborne target also spawns a /cz effect at the attacker,
                                // raised by hitH with 0 to 10 px of random jitter.
                                if (card2.heightOffset < 0) {
                                    Effect ef = new Effect("/cz", 0);
                                    ef.x = boundX;
                                    ef.y = (boundY + heightOffset - hitH) + GameScreen2.randomRange(0, 10);
                                    ef.moveType = 5;
                                    ef.setAction(0);
                                    ef.transform = 1;
                                    GameScreen2.actors.addElement(ef);
                                }
                                if (card2.hp <= 0)
                                    GameMidlet.instance.screen.onUnitDefeated(card2);
                            }
                        } else
                        if (card2.type == 6) {
                            // Type 6 objects take a flat 20 HP with no defense or critical roll.
                            // An even hitFrames drives their shake in step(), so it ends where
                            // it began; a hit mid-shake adds the step that brings it back.
                            card2.hp -= 20;
                            resetStance();
                            card2.lastAttackerType = type;
                            card2.hitFrames = (byte) (6 + card2.hitFrames % 2);
                        }
                }
            }

        }
    }

    /**
     * Type 1 units add a /sji burst with action 16; then five /lizi effects start with delays 2 to
     * 6 so they appear one after another.
     */
    private void spawnHitEffects(int skillType) {
        if (type == 1) {
            Effect effect1 = new Effect("/sji", 0);
            effect1.x = boundX;
            effect1.y = boundY;
            effect1.setAction(16);
            effect1.transform = 1;
            GameScreen2.actors.addElement(effect1);
        }
        Effect streak[] = new Effect[5];
        for (int i = 0; i < streak.length; i++) {
            streak[i] = new Effect("/lizi", 0);
            streak[i].x = boundX;
            streak[i].y = boundY;
            streak[i].moveType = 2;
            streak[i].delay = i + 2;
            streak[i].setAction(0);
            GameScreen2.actors.addElement(streak[i]);
        }

    }

    /**
     * updateFacing runs first so frameOffset matches direction before any sequence is chosen, and
     * update() runs last, after the behaviour of this frame.
     */
    public final void step() {
        updateFacing();
        if (type == 0) {
            // A held key or a positive stunTimer keeps the player walking from modes 0 and 1; on
            // release, mode 1 returns to idle and the step size is reset, except for kinds 1 and
            // 2.
            if ((GameScreen2.isAnyKeyHeld() || stunTimer > 0) && mode < 2)
                mode = 1;
            else if (mode == 1 && kind != 1 && kind != 2) {
                GameScreen2.dashing = false;
                moveStep = baseStep;
                mode = 0;
            }
            if (kind == 0) {
                if (GameScreen2.dashing)
                    moveStep = 13;
                switch (pendingMode) {
                    case 0:
                        moveStep = baseStep;
                        break;
                    case 2:
                        moveStep = 2;
                        pendingMode = 0;
                        break;
                }
                // Only kind 0 records its trail.
                recordPosition();
            }
        }
        if (type != 0 && type != 1) {
            setSequence(direction);
            if ((type == 6 || type == 7) && direction != 2) {
                // At 0 hp the object switches to its destroyed sequence; clampSequenceIndex marks
                // it for removal when that sequence ends.
                if (hp <= 0) {
                    direction = 2;
                    sequenceIndex = 0;
                    spawnHitEffects(5);
                } else {
                    // After a hit from attackNearby, the object shakes 2 px each way for hitFrames
                    // frames (6 per hit).
                    if (lastAttackerType != -1) {
                        if (hitFrames % 2 == 0) {
                            boundX += 2;
                            anchorX += 2;
                        } else {
                            boundX -= 2;
                            anchorX -= 2;
                        }
                        hitFrames--;
                        if (hitFrames <= 0)
                            lastAttackerType = -1;
                    }
                    // Actor 0 is treated as the player for all object contact checks.
                    BattleUnit card = (BattleUnit) GameScreen2.actors.elementAt(0);
                    // Only the active sequence, direction 1, has a hit box; waiting objects cannot
                    // hurt.
                    targetBox = direction == 1 ? getHitBox() : null;
                    if (targetBox != null) {
                        Rect rect5 = null;
                        int hitX = targetBox.x + boundX + GameScreen2.scrollX;
                        int hitY = targetBox.y + boundY + GameScreen2.scrollY + heightOffset;
                        int hitWidth = targetBox.w;
                        int hitHeight = targetBox.h;
                        if ((rect5 = card.getBodyBox()) != null) {
                            int targetX = rect5.x + card.boundX + GameScreen2.scrollX;
                            int targetY = rect5.y + card.boundY + GameScreen2.scrollY + card.heightOffset;
                            int targetWidth = rect5.w;
                            int targetHeight = rect5.h;
                            // /eldi.png tests against the player's shadow rectangle at ground
                            // position instead of the body box, so the player's height has no
                            // effect.
                            if (spritePath.equals("/eldi.png")) {
                                targetX = card.boundX + GameScreen2.scrollX;
                                targetY = card.boundY + GameScreen2.scrollY;
                                targetWidth = card.shadowW;
                                targetHeight = card.shadowH;
                            }
                            if (GameScreen2.rectsIntersect(targetX, targetY, targetWidth, targetHeight, hitX, hitY, hitWidth, hitHeight)) {
                                // Contact hands skillKind to the player as pendingMode. Value 1
                                // also knocks the player back, and 2 shortens the player's next
                                // step.
                                card.pendingMode = skillKind;
                                int attack;
                                if (card.pendingMode == 1) {
                                    Effect f = new Effect("/sji", 0);
                                    f.x = card.boundX + targetWidth;
                                    f.y = card.boundY - targetHeight / 2;
                                    f.direction = direction;
                                    f.setAction(-1);
                                    GameScreen2.actors.addElement(f);
                                    resetStance();
                                    // The player is knocked away from the object: an object to the
                                    // right gives dir 1, so setAction sets knockback 3, which
                                    // moves the player left.
                                    if (boundX > card.boundX)
                                        attack = 1;
                                    else
                                        attack = 0;
                                    card.setAction((byte) attack, type, sequenceIndex, mode);
                                }
                            }
                        }
                    }
                    // Type 6 waits in direction 0 until the player overlaps sequence 1, then runs
                    // armDelay. With 10, armCount reaches 11 after 11 frames and the object
                    // switches to direction 1. Type 7 switches at once.
                    if (type == 6) {
                        if (collidesWith(1, card, 1) && armCount == 0 && direction == 0)
                            armDelay = 10;
                    } else {
                        direction = 1;
                    }
                    // Counting starts only once armDelay is non-zero; until then armCount stays 0
                    // and the armed check fails.
                    if (armDelay != 0)
                        armCount++;
                    if (armCount > armDelay) {
                        armCount = 0;
                        armDelay = 0;
                        direction = 1;
                        setSequence(direction);
                        visible = true;
                    }
                }
            }
        } else
            switch (mode) {
                case 0: // '\0'
                    setSequence(frameOffset);
                    break;

                case 1: // '\001'
                    setSequence(frameOffset + 2);
                    // Each walking frame copies the position into boundWidth and boundHeight.
                    boundWidth = boundX;
                    boundHeight = boundY;
                    break;

                case 2: // '\002'
                    if (heightOffset == 0)
                        setSequence(frameOffset + 4);
                    // Attacks from mode 16 do not shake the target; otherwise it moves 2 px right
                    // on even hitFrames and left on odd ones.
                    if (lastAttackerMode != 16)
                        if (hitFrames % 2 == 0) {
                            boundX += 2;
                            anchorX += 2;
                        } else {
                            boundX -= 2;
                            anchorX -= 2;
                        }
                    // An airborne target leaves the stagger at once. On the ground, recoverTime 3
                    // means the fifth step switches to nextMode.
                    if (hitFrames > recoverTime || heightOffset != 0) {
                        sequenceIndex = 0;
                        mode = nextMode;
                        // Launch parameters depend on the attacker's mode: the base is 6 px
                        // sideways with pull 20 for 5 rising steps, mode 16 gives a slower, longer
                        // rise, mode 9 a stronger one, and mode 10 depends on jumpPhase.
                        switch (mode) {
                            case 4: // '\004'
                                setSequence(frameOffset + 6);
                                if (heightOffset == 0)
                                    heightOffset = -10;
                                dashSpeed = 6;
                                pullSpeed = 20;
                                stepCount = 0;
                                maxStep = 5;
                                recoverFrames = 5;
                                if (lastAttackerMode == 16) {
                                    dashSpeed = 2;
                                    pullSpeed = 25;
                                    maxStep = 8;
                                }
                                if (lastAttackerMode == 9) {
                                    dashSpeed = 7;
                                    pullSpeed = 32;
                                }
                                if (lastAttackerMode == 10)
                                    if (GameScreen2.jumpPhase == 0) {
                                        dashSpeed = 8;
                                        pullSpeed = 28;
                                        maxStep = 7;
                                    } else
                                        if (GameScreen2.jumpPhase == 1) {
                                            dashSpeed = 3;
                                            pullSpeed = 15;
                                            maxStep = 7;
                                        }
                                break;

                            // Any other nextMode gets the hurt sequence and a 5 px slide; nextMode
                            // 3 then slides in mode 3, and 0 returns to idle.
                            default:
                                setSequence(frameOffset + 4);
                                dashSpeed = 5;
                                break;
                        }
                    }
                    // Counted after the check, so the first stagger step sees hitFrames 0.
                    hitFrames++;
                    break;

                case 3: // '\003'
                    setSequence(frameOffset + 4);
                    // Slide with dashSpeed 5: moves 5, 2, 1, 0 and 0 px, and actionTick reaches 5
                    // on the fifth step, ending in idle after 8 px.
                    moveAlong(knockbackDirection);
                    if (dashSpeed > 0)
                        dashSpeed /= 2;
                    actionTick++;
                    if (actionTick >= actionLength)
                        mode = 0;
                    break;

                case 4: // '\004'
                    // Starting at heightOffset -10 with pull 20 and maxStep 5, the rise gives -30,
                    // -40, -45, -47, -48. The fall then gives -47, -45, -41, -33, -17 and +15,
                    // which clamps to 0, so the unit lands on the eleventh step.
                    if (stepCount < maxStep) {
                        setSequence(frameOffset + 6);
                        heightOffset -= pullSpeed;
                        if (pullSpeed > 1)
                            pullSpeed /= 2;
                    } else {
                        setSequence(frameOffset + 8);
                        heightOffset += pullSpeed;
                        pullSpeed <<= 1;
                    }
                    stepCount++;
                    if (heightOffset >= 0) {
                        heightOffset = 0;
                        bounceStep = 0;
                        pullSpeed = 4;
                        mode = 5;
                    }
                    // The sideways push keeps dashSpeed constant during the arc; only mode 3 and
                    // the attack modes halve it.
                    moveAlong(knockbackDirection);
                    break;

                case 5: // '\005'
                    // Bounce with pull 4: -4, -6, then falling -5, -3 and +1 clamped to 0, so mode
                    // 6 begins after five steps.
                    if (bounceStep < 2) {
                        setSequence(frameOffset + 6);
                        heightOffset -= pullSpeed;
                        if (pullSpeed > 1)
                            pullSpeed /= 2;
                    } else {
                        setSequence(frameOffset + 8);
                        heightOffset += pullSpeed;
                        pullSpeed <<= 1;
                    }
                    if (heightOffset >= 0) {
                        heightOffset = 0;
                        mode = 6;
                    }
                    bounceStep++;
                    moveAlong(knockbackDirection);
                    break;

                case 6: // '\006'
                    // The unit lies on its sequence for recoverFrames steps, 5 by default.
                    setSequence(frameOffset + 10);
                    waitCounter++;
                    if (waitCounter >= recoverFrames) {
                        waitCounter = 0;
                        // A defeated player stays in mode 6 and sets playerDown every recoverFrames
                        // frames. Any other defeated unit marks itself for removal.
                        if (defeated) {
                            if (type == 0) {
                                GameScreen2.playerDown = true;
                                break;
                            }
                            exiting = true;
                            spawnHitEffects(5);
                        } else {
                            mode = 0;
                        }
                    }
                    break;

                case 7: // '\007'
                    if (type == 0) {
                        // Each combo stage (comboStage) has its own sequence pair: 12, 14, 16 or 18,
                        // plus frameOffset.
                        setSequence(frameOffset + 12 + (GameScreen2.comboStage << 1));
                        switch (GameScreen2.comboStage) {
                            case 0:
                            case 1:
                            case 2:
                                // Stages 0 to 2 lunge on frames 1 and 2 with a halving dash, and
                                // stage 3 shakes the screen and lunges on frame 1.
                                if (sequenceIndex >= 1 && sequenceIndex <= 2) {
                                    moveAlong(frameOffset);
                                    if (dashSpeed > 1)
                                        dashSpeed /= 2;
                                }
                                break;
                            case 3:
                                if (sequenceIndex == 1) {
                                    GameScreen2.startShake(5, 2);
                                    moveAlong(frameOffset);
                                }
                                break;
                        }
                        attackNearby();
                    } else {
                        setSequence(frameOffset + 12);
                        targetBox = getHitBox();
                        if (targetBox != null) {
                            BattleUnit q = (BattleUnit) GameScreen2.actors.elementAt(0);
                            Rect rect2 = q.getBodyBox();
                            // A type 1 unit hits the player only within 10 px of the player's
                            // ground-plus-height, and only while the gauge is not blinking and the
                            // screen has no targetIndex set.
                            if (Math.abs(boundY - (q.boundY + q.heightOffset)) <= 10 && (!GameScreen2.blinking && GameMidlet.instance.screen.targetIndex == -1) &&
                                    rect2 != null &&
                                    GameScreen2.rectsIntersect(rect2.x + q.boundX + GameScreen2.scrollX, rect2.y + q.boundY + GameScreen2.scrollY + q.heightOffset, rect2.w, rect2.h,
                                            targetBox.x + boundX + GameScreen2.scrollX, targetBox.y + boundY + GameScreen2.scrollY + heightOffset, targetBox.w, targetBox.h)) {
                                int pickType = -1;
                                if (skillKind == 1)
                                    pickType = GameScreen2.randomRange(10, 12);
                                else if (skillKind == 2)
                                    pickType = GameScreen2.randomRange(13, 15);
                                else if (skillKind == 3)
                                    pickType = GameScreen2.randomRange(7, 9);
                                else if (skillKind == 4)
                                    pickType = GameScreen2.randomRange(3, 6);
                                Effect e2 = new Effect("/sji", 0);
                                e2.x = q.boundX + rect2.w;
                                e2.y = q.boundY - rect2.h / 2;
                                e2.direction = direction;
                                e2.setAction(pickType);
                                e2.transform = 1;
                                GameScreen2.actors.addElement(e2);
                                if (!q.defeated) {
                                    // No critical and no cap: attack 12 against defense 15 still
                                    // takes 1, and hp can go below 0 before being set to 0 on
                                    // defeat.
                                    int attack = attackPower - q.defense;
                                    if (attack <= 0)
                                        attack = 1;
                                    q.hp -= attack;
                                    GameScreen2.hitsLanded++;
                                    resetStance();
                                    q.setAction(frameOffset, type, sequenceIndex, mode);
                                    // A defeated player is launched straight into mode 4 with the
                                    // same values as the base launch of mode 2, skipping the
                                    // stagger.
                                    if (q.hp <= 0) {
                                        q.defeated = true;
                                        GameMidlet.instance.screen.facing = 0;
                                        q.hp = 0;
                                        q.mode = 4;
                                        if (q.heightOffset == 0)
                                            q.heightOffset = -10;
                                        q.dashSpeed = 6;
                                        q.pullSpeed = 20;
                                        q.stepCount = 0;
                                        q.maxStep = 5;
                                        q.recoverFrames = 5;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 8: // '\b'
                    setSequence(frameOffset + 20);
                    // The moving attack travels by dashSpeed, not moveStep, because moveAlong
                    // swaps it in.
                    moveAlong(direction);
                    attackNearby();
                    break;

                case 9: // '\t'
                    // skillPhase 0, 1 and 2 give base sequences 22, 24 and 26.
                    setSequence(frameOffset + 22 + (GameScreen2.skillPhase << 1));
                    if (GameScreen2.skillPhase == 2 && sequenceIndex == 1)
                        GameScreen2.startShake(4, 3);
                    if (type == 0)
                        attackNearby();
                    break;

                case 10: // '\n'
                    // jumpPhase 0 rises and moves once past frame 3, phase 1 holds in place, and
                    // phase 2 falls and moves until clampSequenceIndex lands it.
                    setSequence(frameOffset + 28 + (GameScreen2.jumpPhase << 1));
                    if (GameScreen2.jumpPhase == 0 && sequenceIndex > 3) {
                        rise();
                        moveAlong(direction);
                    }
                    if (GameScreen2.jumpPhase == 2) {
                        fall();
                        moveAlong(direction);
                    }
                    attackNearby();
                    break;

                case 11: // '\013'
                    // The effect of this mode is spawned by clampSequenceIndex when the sequence
                    // ends.
                    setSequence(frameOffset + 34);
                    break;

                case 14: // '\016'
                    setSequence(frameOffset + 16);
                    // The unit holds frame 0 until the player's body box touches this unit's hit
                    // box. Nothing here clears grabbed, so after that the sequence plays on.
                    if (!grabbed) {
                        targetBox = getHitBox();
                        sequenceIndex = 0;
                        if (targetBox != null) {
                            BattleUnit card1 = (BattleUnit) GameScreen2.actors.elementAt(0);
                            Rect rect4 = card1.getBodyBox();
                            if (rect4 != null &&
                                    GameScreen2.rectsIntersect(rect4.x + card1.boundX + GameScreen2.scrollX, rect4.y + card1.boundY + GameScreen2.scrollY + card1.heightOffset, rect4.w, rect4.h, targetBox.x
                                            + boundX + GameScreen2.scrollX, targetBox.y + boundY + GameScreen2.scrollY + heightOffset, targetBox.w, targetBox.h))
                                grabbed = true;
                        }
                    }
                    break;

                case 15: // '\017'
                    setSequence(frameOffset + 36);
                    // The leap goes to direction 3 with frameOffset 0 and to direction 2
                    // otherwise.
                    int dir = 2;
                    if (frameOffset == 0)
                        dir = 3;
                    // Frames 1 to 4 rise while the dash halves; frame 4 then resets the dash to 10
                    // for the descent. From dash 17 and pull 30 with maxStep 2, the rise reaches
                    // -30 and then -45.
                    if (sequenceIndex >= 1 && sequenceIndex < 5) {
                        rise();
                        moveAlong((byte) dir);
                        if (dashSpeed > 1)
                            dashSpeed /= 2;
                        if (sequenceIndex == 4)
                            dashSpeed = 10;
                    }
                    if (sequenceIndex >= 5) {
                        moveAlong((byte) dir);
                        fall();
                    }
                    break;

                case 16: // '\020'
                    setSequence(frameOffset + 38);
                    // The gauge drops one point every second frame while this mode runs and stops
                    // at 0.
                    if (GameScreen2.frameCounter % 2 == 0)
                        GameScreen2.gauge--;
                    if (GameScreen2.gauge <= 0)
                        GameScreen2.gauge = 0;
                    // Movement happens only on the listed frame windows; other frames hold
                    // position.
                    if (sequenceIndex >= 1 && sequenceIndex <= 2)
                        moveAlong(direction);
                    if (sequenceIndex >= 5 && sequenceIndex <= 6)
                        moveAlong(direction);
                    if (sequenceIndex == 9 || sequenceIndex == 11)
                        moveAlong(direction);
                    if (sequenceIndex >= 13 && sequenceIndex <= 16)
                        moveAlong(direction);
                    if (sequenceIndex >= 18 && sequenceIndex <= 19)
                        moveAlong(direction);
                    if (sequenceIndex >= 21 && sequenceIndex <= 22)
                        moveAlong(direction);
                    if (sequenceIndex >= 24 && sequenceIndex <= 25)
                        moveAlong(direction);
                    if (sequenceIndex >= 27 && sequenceIndex <= 28)
                        moveAlong(direction);
                    if (sequenceIndex >= 30 && sequenceIndex <= 31)
                        moveAlong(direction);
                    // Kind 0 sets flagAC and gameOverState 3 once, in frames 36 to 41, while
                    // flagAC is still clear.
                    if (sequenceIndex >= 36 && sequenceIndex <= 41 && kind == 0 && !GameScreen2.flagAC) {
                        GameScreen2.flagAC = true;
                        GameScreen2.gameOverState = 3;
                    }
                    // Frame 42 arms the finishing rise once. clampSequenceIndex restarts this mode
                    // at frame 43, so the loop does not reset superLoops (5).
                    if (sequenceIndex == 42) {
                        dashSpeed = 10;
                        stepCount = 0;
                        maxStep = 10;
                        pullSpeed = 30;
                        superLoops = 5;
                    }
                    if (sequenceIndex >= 42) {
                        moveAlong(direction);
                        rise();
                        if (dashSpeed > 1)
                            dashSpeed /= 2;
                    }
                    attackNearby();
                    break;

                default:
                    break;
            }
        update();
    }

    /**
     * dir 0 gives knockback 2 and any other value knockback 3, and the unit then faces the reverse
     * of its knockback direction.
     */
    public final void setAction(byte dir, int attackerType, int attackerFrame, int attackerMode) {
        if (dir == 0) {
            knockbackDirection = 2;
        } else {
            knockbackDirection = 3;
        }
        direction = BattleUnit.reverseDirection(knockbackDirection);
        lastAttackerType = attackerType;
        lastAttackFrame = attackerFrame;
        lastAttackerMode = attackerMode;
        int next = 0;
        byte chosen;
        // A unit already launched (nextMode 4 to 6) is launched again by any hit, so blows keep
        // a falling unit in the air until clampSequenceIndex clears nextMode in mode 0.
        switch (nextMode) {
            case 4:
            case 5:
            case 6:
                chosen = 4;
                break;
            default:
                // 3 is a short stagger, 4 knocks the unit into the air
                if (lastAttackerType == 0) {
                    switch (lastAttackerMode) {
                        case 7:
                            if (GameScreen2.comboStage != 2 && GameScreen2.comboStage != 3) {
                                next = 3;
                                break;
                            }
                            next = 4;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            next = 4;
                            break;
                        case 16:
                            if (lastAttackFrame != 30 && lastAttackFrame <= 42) {
                                next = 3;
                                break;
                            }
                            next = 4;
                            break;
                        default:
                            break;
                    }
                } else if (lastAttackerType != 6 && lastAttackerType != 7) {
                    // With no attacker type the unit is launched; otherwise it launches when
                    // randomRange(0, 100) returns below 10 and staggers in all other cases.
                    if (lastAttackerType == -1) {
                        next = 4;
                    } else if (GameScreen2.randomRange(0, 100) < 10) {
                        next = 4;
                    } else {
                        next = 3;
                    }
                } else {
                    next = 4;
                }
                chosen = (byte) next;
                break;
        }
        nextMode = chosen;
        actionTick = 0;
        actionLength = 5;
        // Hits from mode 16 skip this reset, so hitFrames and recoverTime keep their earlier
        // values and the stagger timing carries on from earlier hits.
        if (lastAttackerMode != 16) {
            waitTicks = 0;
            hitDelay = 2;
            recoverTime = 3;
            hitFrames = 0;
            switch (nextMode) {
                case 4:
                case 5:
                case 6:
                    recoverTime = 1;
                    break;
                default:
                    break;
            }
        }
        // Every hit goes through the stagger mode 2, which later switches to nextMode.
        mode = 2;
    }

    /**
     * Called on the attacker, not the target, so it clears the attacker's own attacker fields; for
     * type 6 and 7 objects this also ends any shake. Combo stage 3 gives stance 3, mode 16 leaves
     * stance alone, and every other case gives 2.
     */
    private void resetStance() {
        lastAttackerType = -1;
        lastAttackFrame = -1;
        moveFlag = 0;
        switch (mode) {
            case 7:
                if (GameScreen2.comboStage != 2) {
                    if (GameScreen2.comboStage == 3) {
                        stance = 3;
                        return;
                    }
                    stance = 2;
                    return;
                }
                break;
            case 16:
                return;
            default:
                break;
        }
        stance = 2;
    }

    /**
     * Rises only while stepCount is below maxStep, but stepCount always counts up, so later calls
     * just hold the height.
     */
    private void rise() {
        if (stepCount < maxStep) {
            heightOffset -= pullSpeed;
            if (pullSpeed > 1)
                pullSpeed /= 2;
        }
        stepCount++;
    }

    /**
     * Doubles the pull each call and stops at the ground, leaving pullSpeed at its last doubled
     * value.
     */
    private void fall() {
        heightOffset += pullSpeed;
        pullSpeed <<= 1;
        if (heightOffset >= 0)
            heightOffset = 0;
    }

    /**
     * For kinds below 3, up and down are turned into the horizontal side of frameOffset, moveStep
     * is temporarily replaced by dashSpeed for pushUnit and then restored, and only kind 0 is
     * actually pushed.
     */
    public final void moveAlong(byte dir) {
        if (kind < 3) {
            if ((dir == 0 || dir == 1) && frameOffset == 0)
                dir = 2;
            if ((dir == 0 || dir == 1) && frameOffset == 1)
                dir = 3;
            byte savedStep = moveStep;
            moveStep = dashSpeed;
            if (kind == 0 && GameScreen2.canMove(this, dir))
                GameMidlet.instance.screen.pushUnit(this, dir, false);
            moveStep = savedStep;
        } else if (dashSpeed > 0 && GameScreen2.canMove(this, dir) && canMove(dir, dashSpeed)) {
            switch (dir) {
                case 2: // '\002'
                    boundX += dashSpeed;
                    anchorX += dashSpeed;
                    return;
                case 3: // '\003'
                    boundX -= dashSpeed;
                    anchorX -= dashSpeed;
                    break;
            }
        }
    }

    /**
     * Runs when sequenceIndex has passed the end; savedIndex is first clamped to the last frame
     * and becomes the restart frame unless a mode below picks another.
     */
    public final void clampSequenceIndex() {
        if (sequenceIndex >= sequenceLength) {
            if (savedIndex >= sequenceLength)
                savedIndex = sequenceLength - 1;
            sequenceIndex = savedIndex;
            if (type == 0) {
                if (kind != 1 && kind != 2) {
                    switch (mode) {
                        case 7: // '\007'
                            // Stages 0 to 2 hold their last frame, while stage 3 restarts at
                            // savedIndex. Once comboEnds reaches comboMaxEnds the combo returns to idle.
                            if (GameScreen2.comboStage == 0) {
                                sequenceIndex = sequenceLength - 1;
                            } else if (GameScreen2.comboStage == 1) {
                                sequenceIndex = sequenceLength - 1;
                            } else if (GameScreen2.comboStage == 2) {
                                sequenceIndex = sequenceLength - 1;
                            }
                            // comboEnds counts sequence ends across the combo.
                            if (++GameScreen2.comboEnds >= GameScreen2.comboMaxEnds) {
                                GameScreen2.comboEnds = 0;
                                mode = 0;
                            }
                            break;
                        case 8: // '\b'
                            GameScreen2.dashing = false;
                            moveStep = baseStep;
                            mode = 0;
                            break;
                        case 9: // '\t'
                            // A finished phase 2 returns to idle. Holding key 7 with skillTimer at
                            // 0 or more restarts phase 1 from frame 0, and releasing it moves on
                            // to phase 2.
                            if (GameScreen2.skillPhase == 2)
                                mode = 0;
                            if (GameScreen2.key7Held) {
                                if (GameScreen2.skillTimer >= 0) {
                                    GameScreen2.skillPhase = 1;
                                    sequenceIndex = 0;
                                }
                            } else {
                                GameScreen2.skillPhase = 2;
                            }
                            break;
                        case 10: // '\n'
                            // Holding key 3 until jumpTimer reaches jumpCharge moves to phase 1.
                            // Releasing in phase 0 or 1 starts the fall of phase 2.
                            if (GameScreen2.key3Held) {
                                if (GameScreen2.jumpTimer >= GameScreen2.jumpCharge)
                                    GameScreen2.jumpPhase = 1;
                                break;
                            }
                            switch (GameScreen2.jumpPhase) {
                                case 0: // '\0'
                                case 1: // '\001'
                                    sequenceIndex = 0;
                                    pullSpeed = 15;
                                    dashSpeed = 35;
                                    GameScreen2.jumpPhase = 2;
                                    // This return, and those below, skip the nextMode reset at the
                                    // end; it then happens at the next sequence end in mode 0.
                                    return;
                                case 2: // '\002'
                                    // On landing the dash shrinks 35, 17, 8, 4, 2, 1 and then
                                    // idle; only the first landed frame, still at 35, shakes and
                                    // spawns the /skill effect.
                                    if (heightOffset >= 0) {
                                        sequenceIndex = sequenceLength - 1;
                                        if (dashSpeed == 35) {
                                            GameScreen2.startShake(2, 3);
                                            Effect ef = new Effect("/skill", 0);
                                            ef.x = boundX;
                                            ef.y = boundY + 20;
                                            ef.setAction(0);
                                            GameScreen2.actors.addElement(ef);
                                        }
                                        if (dashSpeed > 1)
                                            dashSpeed /= 2;
                                        if (dashSpeed <= 1)
                                            mode = 0;
                                    }
                                    break;
                            }
                            return;
                        case 11: // '\013'
                            Effect effect = new Effect("/skill", 0);
                            // The effect is placed at the unit's offset from its anchor plus half
                            // the screen size.
                            effect.x = boundX - anchorX + GameScreen.screenWidth / 2;
                            effect.y = boundY - anchorY + GameScreen.screenHeight / 2;
                            effect.remainingHits = 15;
                            effect.transform = 1;
                            effect.skillType = 3;
                            effect.setAction(1);
                            GameScreen2.actors.addElement(effect);
                            mode = 0;
                            break;
                        case 15: // '\017'
                            // While airborne the last frame is held; on the ground the dash halves
                            // to idle, and trail recording stops.
                            if (heightOffset == 0) {
                                sequenceIndex = sequenceLength - 1;
                                if (dashSpeed > 1)
                                    dashSpeed /= 2;
                                if (dashSpeed <= 1)
                                    mode = 0;
                                GameScreen2.recordingTrail = false;
                                break;
                            }
                            sequenceIndex = sequenceLength - 1;
                            return;
                        case 16: // '\020'
                            // Loops restart at 43, past the setup on frame 42, so only superLoops
                            // counts down. At 0 the unit backs off in mode 15 with dash 17.
                            sequenceIndex = 43;
                            superLoops--;
                            if (superLoops <= 0) {
                                mode = 15;
                                sequenceIndex = 0;
                                stepCount = 0;
                                maxStep = 2;
                                pullSpeed = 30;
                                dashSpeed = 17;
                            }
                            break;
                    }
                }
            } else if (type == 1) {
                // Type 1 attack modes, 7 and above, end in idle when their sequence finishes.
                if (mode >= 7)
                    mode = 0;
            } else {
                if (type != 6 && type != 7) {
                    // Units that are not type 0, 1, 6 or 7 loop their sequence from frame 0.
                    sequenceIndex = 0;
                } else {
                    // A finished destroyed sequence marks the object for removal and hides it.
                    if (direction == 2 && sequenceLength > 1) {
                        exiting = true;
                        visible = false;
                        sequenceIndex = sequenceLength - 1;
                        return;
                    }
                    if (spritePath.equals("/elshi.png")) {
                        visible = false;
                        direction = 0;
                    }
                    // An active type 6 object goes back to waiting when the player no longer
                    // overlaps sequence 1.
                    if (type == 6 && direction == 1 &&
                            !collidesWith(1, (BattleUnit) GameScreen2.actors.elementAt(0), 1))
                        direction = 0;
                }
                // A pending nextType replaces type at each sequence end, and direction returns to
                // defaultDirection.
                if (nextType != -1) {
                    type = nextType;
                    direction = defaultDirection;
                }
            }
            // Clearing nextMode stops setAction from launching again on the next hit (its 4 to 6
            // case).
            if (mode == 0) {
                nextMode = -1;
                if (kind == 0)
                    GameScreen2.flagZ = false;
            }
        }
    }

    /**
     * Nothing is drawn, and no waypoint walking happens, while the unit is hidden or its image
     * data is missing.
     */
    public final void drawUnit(Graphics g) {
        if (!visible)
            return;
        if (image == null || rawData == null) return;
        int x = screenX();
        int y = screenY();
        if (type != 2) {
            g.setColor(0x636363);
            // Negative heightOffset shrinks the shadow: at -48 the division gives -6, so the width
            // is 24 and the height 0, raised to 5.
            int w = shadowW * 3 + heightOffset / 7;
            if (w <= 3)
                w = 3;
            int h = shadowH + heightOffset / 7;
            if (h <= 5)
                h = 5;
            g.fillArc(x - shadowW, (y - shadowH / 2) - 2, w,
                    h, 0, 360);
        }
        // The ground markers show only for kind 0 standing idle on the ground; markAbove's
        // animation advances on each such draw.
        if (kind == 0 && heightOffset == 0 && mode == 0) {
            GameScreen2.markBelow.setSequence(1);
            GameScreen2.markBelow.drawFrame(g, x, y);
        }
        // The frame is lifted by heightOffset while the shadow stays at the ground position.
        drawFrame(g, x, y + heightOffset);
        if (kind == 0 && heightOffset == 0 && mode == 0) {
            GameScreen2.markAbove.drawFrame(g, x, y);
            GameScreen2.markAbove.setSequence(2);
            GameScreen2.markAbove.update();
        }
        // walk towards the current waypoint, advancing once it is reached
        if (waypoints.size() > 0) {
            int point[] = (int[]) waypoints
                    .elementAt(pathIndex);
            // Waypoints are tiles, so column 4 with 16 px tiles aims at X 64.
            int goalX = point[0] * GameScreen2.tileWidth;
            int goalY = point[1] * GameScreen2.tileHeight;
            boolean doneDown = true;
            boolean doneUp = true;
            boolean doneRight = true;
            boolean doneLeft = true;
            // Kind 0 is moved through pushUnit with direction numbers 2, 3, 0 and 1, while other
            // kinds use stepInDirection 3, 2, 1 and 0 for the same moves. Moving right has no
            // moveStep margin: with goal 64, boundX 62 and step 4, the unit moves to 66, and then
            // 66 - 4 is not above 64, so X is done.
            if (boundX < goalX) {
                if (kind == 0)
                    GameMidlet.instance.screen.pushUnit(this, 2, false);
                else
                    stepInDirection(3);
                doneRight = false;
            }
            if (boundX - moveStep > goalX) {
                if (kind == 0)
                    GameMidlet.instance.screen.pushUnit(this, 3, false);
                else
                    stepInDirection(2);
                doneLeft = false;
            }
            if (boundY + moveStep < goalY) {
                if (kind == 0)
                    GameMidlet.instance.screen.pushUnit(this, 0, false);
                else
                    stepInDirection(1);
                doneDown = false;
            }
            if (boundY - moveStep > goalY) {
                if (kind == 0)
                    GameMidlet.instance.screen.pushUnit(this, 1, false);
                else
                    stepInDirection(0);
                doneUp = false;
            }
            // The waypoint counts as reached only on a draw where none of the four moves happened;
            // walking therefore runs once per draw call.
            if (doneRight && doneLeft && doneDown && doneUp) {
                pathIndex++;
                if (pathIndex >= waypoints.size())
                    pathIndex = 0;
            }
        }
        // The speech bubble and overlay come last so they are drawn over the unit.
        drawSpeechBubble(g);
        if (showOverlay && overlay != null)
            overlay.drawFrame(g, x + overlayDx, y + overlayDy);
    }
}
