/*
 * Reads the game's binary tables and an act file directly. It checks how DataTable returns
 * numbers, text and misses, and how ItemInfo, TileInfo and BattleUnit take their fields from a
 * row. It also checks how a Sprite loads sequences, advances frames, reports boxes and draws.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TablesTest
{
    @Test
    public void dataTableReadsKeysOfWidthOneTwoAndFourAndTextRows()
    {
        // Called first so the emulator and MIDlet exist before any resource is opened.
        Phone.battle();
        DataTable table = new DataTable("/item.bin");
        assertEquals(2, table.getInt(2, 0));
        assertEquals(4, table.getInt(2, 1));
        // A column that has no value reads as -1.
        assertEquals(-1, table.getInt(2, 11));
        // 100002 does not fit in two bytes, so these columns exercise the four-byte keys.
        assertEquals(100002, table.getInt(2, 6));
        assertEquals(210000, table.getInt(2, 7));
        assertEquals("Sword", table.getString(0, 2));
        assertEquals(2, table.findColumn("Sword"));
        assertEquals(-1, table.findColumn("Axe"));
        // A row or column without text gives null.
        assertNull(table.getString(1, 0));
        assertNull(table.getString(0, 4));
    }

    @Test
    public void itemTileAndUnitRowsTakeTheirColumns()
    {
        Phone.battle();
        ItemInfo item = new ItemInfo(1);
        assertEquals("Elixir", item.name);
        assertEquals(2, item.attack);
        assertEquals(140000, item.gold);
        assertEquals(500, item.price);
        assertEquals(1, item.flags);
        TileInfo tile = new TileInfo(0);
        assertEquals(16, tile.width);
        // Building a TileInfo also sets the static GameScreen2.tileHeight.
        assertEquals(16, GameScreen2.tileHeight);
        assertNull(TileInfo.table.getString(0, 0));
        BattleUnit enemy = new BattleUnit(3);
        assertEquals(3, enemy.kind);
        assertEquals(1, enemy.type);
        assertEquals(160, enemy.maxHp);
        assertEquals(150, enemy.spawnY);
        assertEquals("thug", enemy.imageKey);
        assertEquals("/enemy.act", enemy.actPath);
        assertEquals(20, enemy.hitW);
    }

    @Test
    public void anActFileParsesAndPlaysInASprite()
    {
        Phone.battle();
        Sprite sprite = new Sprite();
        sprite.load("/role.png", "/role.act", 0);
        assertEquals(40, sprite.sequences.length);
        assertEquals(44, sprite.sequences[38].ids.length);
        sprite.setSequence(2);
        sprite.update();
        sprite.update();
        assertEquals(2, sprite.sequenceIndex);
        // Setting the sequence that is already playing does not restart it: the frame stays at its
        // second id.
        sprite.setSequence(2);
        assertEquals(2, sprite.sequenceIndex);
        assertEquals(sprite.sequences[2].ids[1], sprite.frame);
        assertNull(sprite.getHitBox());
        assertEquals(32, sprite.getBodyBox().h);
        assertEquals(20, sprite.getPartRect(0).w);
        // Two more updates end sequence 2, and sequenceIndex falls back to 0. The test then
        // expects setSequence(12) to leave it at 0.
        sprite.update();
        sprite.update();
        assertEquals(0, sprite.sequenceIndex);
        sprite.setSequence(12);
        assertEquals(0, sprite.sequenceIndex);
        for(int i = 0; i < 3; i++)
            sprite.update();
        assertEquals(16, sprite.getHitBox().w);
        // Drawn at (40, 40), then the pixel 20 above that point is sampled.
        sprite.drawFrame(Phone.image.getGraphics(), 40, 40);
        int pixel[] = new int[1];
        Phone.image.getRGB(pixel, 0, 1, 40, 20, 1, 1);
        assertEquals(0x285adc, pixel[0] & 0xffffff);
    }
}
