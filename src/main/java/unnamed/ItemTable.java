/*
 * Parses an item table from a binary stream: a short count, then per entry an id byte that marks
 * entries[id] as present. The remaining fields are read only to move past them: one byte, four UTF
 * strings and four blocks, each present when its flag byte is 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemTable {

    private static ItemTable[] entries;

    static {
        entries = new ItemTable[127];
    }

    public static void loadTable(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (short i = 0; i < count; i++) {
            byte id = stream.readByte();
            stream.readByte();
            // The id must be 0 to 126; a repeated id replaces the earlier entry.
            entries[id] = new ItemTable();
            stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            if (stream.readByte() == 1) {
                stream.readShort();
                stream.readByte();
                stream.readShort();
            }
            if (stream.readByte() == 1) {
                stream.readShort();
                stream.readByte();
                stream.readShort();
            }
            if (stream.readByte() == 1) {
                stream.readShort();
                stream.readShort();
            }
            if (stream.readByte() == 1) {
                stream.readShort();
                stream.readShort();
            }
        }
    }

}
