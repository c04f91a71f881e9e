/**
 * A mutable box of four 16-bit values, position and size, which its users fill field by field.
 */
public final class Rect
{

    public Rect()
    {
    }

    short x;
    short y;
    short w;
    short h;
}
