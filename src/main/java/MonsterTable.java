/**
 * A Sprite subclass whose only own member is a static DataTable shared by every instance.
 */
public final class MonsterTable extends Sprite
{
    static DataTable table;
}
