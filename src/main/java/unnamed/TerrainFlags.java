package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.MainGameCanvas;

/**
 * Ban do cua mot man: hai lop o hinh (nen, vat the), lop va cham, va bang module ve o.
 * O vuong 16x16 pixel; o (cot, hang) nam o chi so hang * columns + cot cua moi lop.
 */
public final class TerrainFlags {

    /** Doi tuong dung lai cho cac man sau; bo di khi giai phong hoat hinh. */
    public static TerrainFlags cache;
    /** Module ve o cua ban do, doc mot lan tu dau map.bin. */
    public static Module[] modules;
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;

    public int columns;
    public int rows;
    public int pixelWidth;
    public int pixelHeight;
    /** So lop MapRenderer ve: 0 nen, 1 vat the, 2 va cham. */
    public int layerCount;
    /** Lop nen va lop vat the: -1 la o trong, so am khac la chi so 128..255. */
    public byte[] baseTiles;
    public byte[] objectTiles;
    /** Lop va cham: bit 0..5 la loai o (0 trong, tu 10 tro len la dac), bit 7 chieu doc. */
    public byte[] tiles;
    /** Cap byte theo o nen: chi so hinh (0..255), phep bien doi (0..7). */
    public byte[] spriteIndex;
    /** Cap byte theo hinh: chi so module trong modules, chi so frame (0..255). */
    public byte[] spriteData;
    public byte[] overlayIndex;
    public byte[] overlayData;

    /**
     * Every call returns the same shared object, so loadLevel on it replaces the previous map's
     * layers in place.
     */
    public static TerrainFlags create() {
        if (cache == null) {
            cache = new TerrainFlags();
        }
        return cache;
    }

    /*
     * Bo cuc /bin/map.bin (big-endian, nhu DataInputStream doc):
     *
     *   short  moduleCount
     *   int    moduleBytes                 tong so byte cua cac ban ghi module ngay sau
     *   moduleCount ban ghi Module          moi ban ghi dung nhu Module.read(DataInputStream) doc
     *   short  mapCount
     *   int    mapOffsets[mapCount + 1]    vi tri ban ghi man i, tinh tu byte ngay sau bang nay;
     *                                      phan tu cuoi la cuoi tep
     *   ban ghi man, mapCount lan:
     *     short columns                    so cot o 16 pixel
     *     short rows                       so hang
     *     byte  layerCount                 1..3 (0 nen, 1 vat the, 2 va cham)
     *     byte  baseTiles[columns * rows]  theo hang; -1 trong, 0..255 chi so o nen (luu dang byte)
     *     byte  objectTiles[columns * rows] nhu tren, cho lop vat the
     *     byte  tiles[columns * rows]      va cham, bit 0..5 loai o: 0 trong, 4..9 va 12 doc,
     *                                      10 11 15 16 tuong (10 che tam nhin), 14 roi khoi ban
     *                                      do, 17 san mot chieu; bit 6 bang 0; bit 7 chieu doc
     *                                      (0: mat doc cao dan sang trai, 1: sang phai)
     *     short n; byte spriteIndex[n]     n chan; cap (chi so hinh, bien doi 0..7) cho o nen i
     *     short n; byte spriteData[n]      cap (chi so module, frame) cho hinh j
     *     short n; byte overlayIndex[n]    nhu spriteIndex, cho lop vat the
     *     short n; byte overlayData[n]     nhu spriteData, cho lop vat the
     *
     * Module va frame ve o bang Module.drawFrame; o nen trong (-1) ve thanh o den.
     */
    public final void loadLevel(int mapId, String path) {
        DataInputStream stream = new DataInputStream(TerrainFlags.class.getResourceAsStream(path));
        try {
            short moduleCount = stream.readShort();
            int moduleBytes = stream.readInt();
            // Modules are read only on the first load. Later loads skip the module block by its
            // byte count, so moduleBytes must equal the bytes the Module.read calls would take.
            if (modules == null) {
                modules = new Module[moduleCount];
                for (int i = 0; i < moduleCount; i++) {
                    modules[i] = Module.read(stream);
                }
            } else {
                skip(stream, moduleBytes);
            }
            short mapCount = stream.readShort();
            // One entry more than mapCount: the last one marks the end of the file.
            int[] mapOffsets = new int[mapCount + 1];
            for (int i = 0; i < mapOffsets.length; i++) {
                mapOffsets[i] = stream.readInt();
            }
            // Offsets count from the byte right after the table, which is where the stream now
            // stands. So mapId must be 0..mapCount-1.
            skip(stream, mapOffsets[mapId]);

            this.columns = stream.readShort();
            this.rows = stream.readShort();
            this.layerCount = stream.readByte();
            // For example, 60 columns give a map 960 pixels wide.
            this.pixelWidth = this.columns * tileWidth;
            this.pixelHeight = this.rows * tileHeight;
            int cells = this.columns * this.rows;
            this.baseTiles = new byte[cells];
            stream.readFully(this.baseTiles);
            this.objectTiles = new byte[cells];
            stream.readFully(this.objectTiles);
            this.tiles = new byte[cells];
            stream.readFully(this.tiles);
            this.spriteIndex = readBytes(stream);
            this.spriteData = readBytes(stream);
            this.overlayIndex = readBytes(stream);
            this.overlayData = readBytes(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readBytes(DataInputStream stream) throws IOException {
        // The length is a signed short, so each block holds at most 32767 bytes.
        byte[] data = new byte[stream.readShort()];
        stream.readFully(data);
        return data;
    }

    /**
     * skip may move fewer bytes than asked, even none. Reading one byte instead keeps the loop
     * moving, and it throws EOFException at the end of the stream rather than spinning.
     */
    private static void skip(DataInputStream stream, int count) throws IOException {
        while (count > 0) {
            int skipped = (int) stream.skip(count);
            if (skipped <= 0) {
                stream.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /** Loai o va cham (bit 0..5) tai cot, hang; ngoai ban do la o trong (0). */
    public final int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= this.columns || row >= this.rows) {
            return 0;
        }
        // Masking keeps the type and drops bits 6 and 7. For example, a stored -116 (bit 7 set)
        // gives 12, a slope rising to the right.
        return this.tiles[row * this.columns + col] & 0x3F;
    }

    /** O cua lop 2 (va cham), lop doi duoc khi choi. */
    public final int dynamicTile(int col, int row) {
        return this.getTile(col, row);
    }

    /** Dat o (cot, hang) cua lop: 0 nen, 1 vat the, 2 va cham. */
    public final void setTile(int layer, int col, int row, int value) {
        // There is no bounds check here: callers keep col and row inside the map. A col past the
        // last column lands in the next row.
        int cell = row * this.columns + col;
        if (layer == 0) {
            this.baseTiles[cell] = (byte) value;
        } else if (layer == 1) {
            this.objectTiles[cell] = (byte) value;
        } else {
            // Any layer other than 0 or 1 writes the collision layer.
            this.tiles[cell] = (byte) value;
        }
    }

    /**
     * Dat loai va cham cho cac o ma hinh chu nhat {x1, y1, x2, y2} (pixel) phu: value khi set,
     * o trong (0) khi khong.
     */
    public final void setRegion(short[] rect, int value, boolean set) {
        // x1 and y1 below 0 clamp to tile 0. x2 and y2 are exclusive, so (x2 - 1) / 16 is the last
        // tile touched: {800, 240, 816, 256} covers only tile (50, 15).
        int col0 = rect[0] < 0 ? 0 : rect[0] / tileWidth;
        int row0 = rect[1] < 0 ? 0 : rect[1] / tileHeight;
        int col1 = (rect[2] - 1) / tileWidth;
        int row1 = (rect[3] - 1) / tileHeight;
        // Edges past the map clamp to its last column and row.
        if (col1 >= this.columns) {
            col1 = this.columns - 1;
        }
        if (row1 >= this.rows) {
            row1 = this.rows - 1;
        }
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                // Each changed tile is also stored under the key col << 12 | row (col 50, row 15
                // gives 204815), so row must stay below 4096.
                this.tiles[row * this.columns + col] = (byte) (set ? value : 0);
                // kept per map: comes back when the player returns (MainGameCanvas.updateLoading)
                MainGameCanvas.storeActorState(1, MainGameCanvas.mapId, col << 12 | row, new short[]{2, (short) (set ? value : 0)});
            }
        }
    }

    /** Bo cac lop cua man; cung giai phong module o khi animations. */
    public final void release(boolean animations) {
        // The cached object itself stays. While modules stay too, the next loadLevel skips their
        // records.
        this.baseTiles = null;
        this.objectTiles = null;
        this.tiles = null;
        this.spriteIndex = null;
        this.spriteData = null;
        this.overlayIndex = null;
        this.overlayData = null;
        if (animations && modules != null) {
            for (int i = 0; i < modules.length; i++) {
                if (modules[i] != null) {
                    modules[i].release();
                }
            }
            // With modules null, the next loadLevel reads the module records again.
            modules = null;
        }
    }
}
