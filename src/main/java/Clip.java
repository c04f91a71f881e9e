/**
 * The frame ids of one animation sequence, in play order.
 */
public final class Clip
{

    /**
     * Frame ids, each an index into Sprite.frames; the sequence's length is ids.length.
     */
    int ids[];
}
