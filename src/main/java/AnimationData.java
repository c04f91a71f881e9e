/**
 * Decodes a packed animation blob into three tables: rectangles, sprite frames, and clips that
 * list frame ids. Each frame holds a body box, a hit box and a list of four-value parts. The
 * constructor parses everything at once through one cursor over big-endian 16-bit values. The
 * sections must therefore come in that order, each one led by its count.
 */
public final class AnimationData
{

    Rect rects[];
    SpriteFrame frames[];
    Clip groups[];
    byte data[];
	/**
	 * Read cursor shared by every readShort call; parse advances it and never resets it, so parse
	 * runs once per instance.
	 */
	private int position;

    public AnimationData(byte bytes[])
    {
        data = bytes;
        parse();
    }

    private void parse()
    {
        // A negative count makes the array creation throw NegativeArraySizeException.
        short count = readShort();
        rects = new Rect[count];
        for(int i = 0; i < count; i++)
        {
            rects[i] = new Rect();
            rects[i].x = readShort();
            rects[i].y = readShort();
            rects[i].w = readShort();
            rects[i].h = readShort();
        }
		
        count = readShort();
        frames = new SpriteFrame[count];
		
        for(int j = 0; j < count; j++)
        {
            // The part count comes before the two boxes in the stream, even though the parts are
            // stored after them.
            short partCount = readShort();
            frames[j] = new SpriteFrame();
            frames[j].bodyRect.x = readShort();
            frames[j].bodyRect.y = readShort();
            frames[j].bodyRect.w = readShort();
            frames[j].bodyRect.h = readShort();
            frames[j].hitRect.x = readShort();
            frames[j].hitRect.y = readShort();
            frames[j].hitRect.w = readShort();
            frames[j].hitRect.h = readShort();
            frames[j].parts = new int[partCount][];
            for(int k = 0; k < partCount; k++)
            {
                frames[j].parts[k] = new int[4];
                frames[j].parts[k][0] = readShort();
                frames[j].parts[k][1] = readShort();
                frames[j].parts[k][2] = readShort();
                frames[j].parts[k][3] = readShort();
            }
   
        }

        count = readShort();
        groups = new Clip[count];
          for(int l = 0; l < count; l++)
        {
            groups[l] = new Clip();
            // The clip length is read straight into the array size, and its ids follow it
            // directly.
            groups[l].ids = new int[readShort()];
            for(int i1 = 0; i1 < groups[l].ids.length; i1++)
            {
                groups[l].ids[i1] = readShort();
               
            }

        }


    }

    private short readShort()
    {
        // Combines two bytes high byte first: 0x01,0x2C gives 300. The cast to short turns values
        // above 32767 negative, so 0xFF,0xFE gives -2.
        int i = (data[position] & 0xff) << 8 | data[position + 1] & 0xff;
         position+=2;
        return (short)i;
    }
}
