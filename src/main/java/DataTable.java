/**
 * Loads a binary table resource under "/data" and gives two views of it. Integer records of fixed
 * width are read on demand from the raw bytes, and a grid of strings is decoded from a UTF-8 tail
 * split on ';'. The header holds two 16-bit counts and then one byte width per key; those widths
 * add up to the record size. The constructor builds this state, and getInt, findColumn and
 * getString only read it.
 */
public final class DataTable
{

    private byte bytes[];
    public String table[][];
    private int totalCount;
    private int columnCount;
    private int recordSize;
    private int keyCount;
    private byte keyWidths[];
    private int dataOffset;
    private int rowCount;

    public DataTable(String name)
    {
        bytes = GameScreen2.loadBytes("/data" + name);
        // The high byte is not masked, so a first byte of 0x80 or more gives a negative count.
        totalCount = bytes[0] << 8 | bytes[1] & 0xff;
        columnCount = bytes[2] << 8 | bytes[3] & 0xff;
        keyCount = bytes[4];
        keyWidths = new byte[keyCount];
        // Records start after the 5 header bytes and one width byte per key. For example, widths
        // 1,2,4 give dataOffset 8 and recordSize 7.
        dataOffset = 5 + keyCount;
        for(int i = 0; i < keyWidths.length; i++)
        {
            keyWidths[i] = bytes[i + 5];
            recordSize += keyWidths[i];
        }

        rowCount = totalCount - keyCount;
        // The text starts after columnCount records of recordSize bytes plus two more bytes; with
        // no bytes past that point, table stays null.
        int textOffset = 5 + keyCount + columnCount * recordSize + 2;
        if(bytes.length - textOffset > 0)
            try
            {
                String text = new String(bytes, textOffset, bytes.length - textOffset, "UTF-8");
                table = new String[rowCount][columnCount];
                // Only 1 to 4 rows get filled; any other row count leaves the grid allocated with
                // null cells.
                switch(rowCount)
                {
                default:
                    break;

                case 1:
                    GameScreen2.splitDelimited(text, table[0], null, null, null, ';');
                    break;

                case 2:
                    GameScreen2.splitDelimited(text, table[0], table[1], null, null, ';');
                    break;

                case 3:
                    GameScreen2.splitDelimited(text, table[0], table[1], table[2], null, ';');
                    break;

                case 4:
                    GameScreen2.splitDelimited(text, table[0], table[1], table[2], table[3], ';');
                    break;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
    }

    /**
     * Scans rows top to bottom and each row left to right, and returns the column index of the
     * first equal cell. Returns -1 when there is no text grid or no match.
     */
    public final int findColumn(String compareString)
    {
        if(table == null)
            return -1;
        for(int i = 0; i < table.length; i++)
        {
            for(int j = 0; j < table[i].length; j++)
                if(table[i][j].equals(compareString))
                    return j;

        }

        return -1;
    }

    public final String getString(int i, int j)
    {
        if(table == null)
            return null;
        // Out-of-range indexes return null instead of throwing.
        if(i < 0 || j < 0 || i >= table.length || j >= table[i].length)
            return null;
        else
            return table[i][j];
    }

    /**
     * Finds the column's byte offset by adding the widths before it. For widths 1,2,4 and column
     * 2, the offset is 3, so row 5 reads at 5*7+3+dataOffset.
     */
    public final int getInt(int row, int column)
    {
		int offset=0;
		int index;
		for (index=0; index<keyWidths.length; index++) {  
			if (index==column) {
			   break; 
			}
			offset+=keyWidths[index];
		}
		// column not found: offset falls back to zero
		if (index==keyWidths.length) { 
			offset=0; 
		}
	
        int pos = row * recordSize + offset + dataOffset; 
        // A width of 1 is sign-extended, and so is the high byte of a width of 2; 4 bytes form a
        // full int; any other width returns 0.
        byte byteSize = keyWidths[column]; //size of the component in bytes
        int value = 0;
        switch(byteSize)
        {
        case 1:
            value = bytes[pos];
            break;

        case 2:
            value = bytes[pos] << 8 | bytes[pos+1] & 0xff;
            break;

        case 4:
            value = (bytes[pos] & 0xff) << 24 | (bytes[pos+1] & 0xff) << 16 | (bytes[pos+2] & 0xff) << 8 | bytes[pos+3] & 0xff;
            break;
        }
        return value;
    }
}
