/*
 * Plays one image sheet with its parsed .act animation. load must run first, because every other
 * method indexes frames, sequences or animation. setSequence picks a Clip, update steps through
 * its ids and sets frame, and drawFrame and the box getters all read that frame. frame is an index
 * into frames, taken from sequences[sequence].ids, so the ids a clip holds must be valid frame
 * indexes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet with its animation: the frames and sequences of an .act file, the sequence that
 * plays and where it stands.
 */
public class Sprite
{

    /**
     * 0 marks a BattleUnit among the actors; Effect sets 1.
     */
    int flags;
    int transform;
    Image image;
    byte rawData[];
    AnimationData animation;
    SpriteFrame frames[];
    Clip sequences[];
    /**
     * Index into sequences of the clip that plays.
     */
    int sequence;
    /**
     * Position within the clip's ids.
     */
    int sequenceIndex;
    /**
     * Refreshed by both setSequence and update from the clip's ids.length.
     */
    int sequenceLength;
    int savedIndex;
    /**
     * Id of the frame shown, set by update.
     */
    int frame;
    int tick;
    /**
     * Ticks a sequence step lasts; at least 1.
     */
    int frameDelay = 1;
    /**
     * The position the hit and body boxes are measured from.
     */
    int boundX;
    int boundY;
    int anchorX;
    int anchorY;
    int boundWidth;
    int boundHeight;

    /**
     * Loads the image and the .act bytes through GameScreen2 and takes frames and sequences from
     * the parsed animation.
     */
    public final void load(String png, String act, int flags)
    {
        image = GameScreen2.loadImageByName(png);
        rawData = GameScreen2.loadBytes(act);
        animation = new AnimationData(rawData);
        frames = animation.frames;
        sequences = animation.groups;
        this.flags = flags;
    }

    /**
     * The same sequence again keeps playing; a new one starts at index 0.
     */
    public final void setSequence(int s)
    {
        // Asking again for the sequence that plays does not restart it. That is why keyPressed
        // sets sequenceIndex to 0 itself when a new action starts.
        if(s != sequence)
        {
            sequence = s;
            sequenceIndex = 0;
            tick = 0;
        }
        sequenceLength = sequences[sequence].ids.length;
    }

    /**
     * Shows the current id, steps every frameDelay ticks, then lets clampSequenceIndex handle the
     * sequence end.
     */
    public final void update()
    {
        // The id is read before the step, so each index is shown for frameDelay updates: with
        // frameDelay 3, index 0 shows on three calls. An index already past the end keeps the
        // previous frame for this call. A frameDelay of 0 would divide by zero.
        sequenceLength = sequences[sequence].ids.length;
        if(sequenceIndex < sequenceLength)
            frame = sequences[sequence].ids[sequenceIndex];
        tick++;
        if(tick % frameDelay == 0)
        {
            sequenceIndex++;
            tick = 0;
        }
        clampSequenceIndex();
    }

    /**
     * Past the end the sequence loops back to 0.
     */
    public void clampSequenceIndex()
    {
        // The clip loops: with length 4 the index runs 0 1 2 3 0.
        if(sequenceIndex >= sequenceLength)
            sequenceIndex = 0;
    }

    /**
     * Draws each part of the current frame: its region of the image at (x + dx, y + dy) with the
     * part's transform.
     */
    public final void drawFrame(Graphics g, int x, int y)
    {
        // Parts are drawn in array order, so later parts cover earlier ones.
        int parts[][] = frames[frame].parts;
        for(int i = 0; i < parts.length; i++)
        {
            Rect region = animation.rects[parts[i][0]];
            g.drawRegion(image, region.x, region.y, region.w, region.h, parts[i][3], x + parts[i][1], y + parts[i][2], 0);
        }
    }

    /**
     * The current frame's hit box relative to the bound position, or null when its four fields add
     * up to 0.
     */
    public final Rect getHitBox()
    {
        // A box whose fields cancel out, such as x = -5 with w = 5, also returns null. The Rect
        // returned is the frame's own object, so changing it changes the frame.
        Rect rect = frames[frame].hitRect;
        if(rect.x + rect.y + rect.w + rect.h == 0)
            return null;
        return rect;
    }

    /**
     * The current frame's body, the box that can be hit, relative to the bound position.
     */
    public final Rect getBodyBox()
    {
        // This returns the frame's own Rect, not a copy.
        return frames[frame].bodyRect;
    }

    /**
     * Part i of the current frame: its offset and its region's size.
     */
    public final Rect getPartRect(int i)
    {
        int part[] = frames[frame].parts[i];
        // A new Rect is made on each call, so the caller may change it freely.
        Rect rect = new Rect();
        rect.x = (short)part[1];
        rect.y = (short)part[2];
        rect.w = animation.rects[part[0]].w;
        rect.h = animation.rects[part[0]].h;
        return rect;
    }
}
