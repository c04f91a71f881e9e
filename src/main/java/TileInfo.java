/**
 * Reads a tile's width and height from columns 3 and 4 of row i in the shared static table, which
 * must be assigned first.
 */
public final class TileInfo
{

    public TileInfo(int i)
    {
        id = i;
        width = table.getInt(i, 3);
        height = table.getInt(i, 4);
    }

    private int id;
    int width;
    int height;
    static DataTable table;
}
