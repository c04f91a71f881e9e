/**
 * One animation frame: the body box, the hit box and the parts drawn from the image's regions.
 */
public final class SpriteFrame
{

    /**
     * Starts as a new Rect, so a frame never has a null body box.
     */
    Rect bodyRect = new Rect();
    /**
     * All fields 0 means this frame lands no hit.
     */
    Rect hitRect = new Rect();
    /**
     * One {region, dx, dy, transform} entry a part.
     */
    int parts[][];
}
