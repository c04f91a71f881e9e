/**
 * Holds one item's stats, read on construction from row i of the shared static table, which must
 * be assigned first. Numbers come from fixed column indexes through getInt. The name is taken from
 * string row 0 at column i, so items run across the text columns.
 */
public final class ItemInfo
{

    public ItemInfo(int i)
    {
        id = i;
        attack = table.getInt(i, 1);
        defense = table.getInt(i, 2);
        speed = table.getInt(i, 3);
        hitPoints = table.getInt(i, 4);
        magicPoints = table.getInt(i, 5);
        experience = table.getInt(i, 6);
        gold = table.getInt(i, 7);
        level = table.getInt(i, 8);
        rarity = table.getInt(i, 9);
        price = table.getInt(i, 10);
        weight = table.getInt(i, 11);
        range = table.getInt(i, 15);
        cost = table.getInt(i, 16);
        flags = table.getInt(i, 21);
        name = table.getString(0, i);
        // Set to 1 only after every table read has returned.
        loaded = 1;
    }

    int id;
    String name;
    int attack;
    int defense;
    int speed;
    int hitPoints;
    int magicPoints;
    int experience;
    int gold;
    int level;
    int rarity;
    int price;
    int weight;
    int range;
    int cost;
    int flags;
    int loaded;
    static DataTable table;
}
