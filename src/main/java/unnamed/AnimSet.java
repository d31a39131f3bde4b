package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimSet {
  public short frameCount;
  protected short[] frameIds;
  private short[][] frameParts;
  protected short[][] partSprites;
  private short intCount;
  protected int[] intTable;
  private short frameTotal;
  protected byte[] partTable;
  protected byte[] flags;
  protected short[] offsets;
  private short intCount2;
  protected int[] intTable2;
  private short byteCount;
  protected byte[] byteTable;
  public byte[] byteTable2;
  public short[] shortTable;
  private short shortCount;
  public short[] indexTable;
  private short matrixCountA;
  private short matrixCountB;
  protected short[] matrixA;
  protected short[] matrixB;
  private short extraCount;
  protected byte[] extra;
  protected short[] remap;
  protected short[] remapTable;
  public static Module[] animations;

  public final void release() {
    this.intTable = null;
    this.partTable = null;
    this.flags = null;
    this.intTable2 = null;
    this.byteTable = null;
    this.byteTable2 = null;
    this.indexTable = null;
    this.matrixA = null;
    this.matrixB = null;
    this.extra = null;
  }

  /**
   * Reads one set in fixed field order, which must match the resource layout exactly.
   */
  private void readData(DataInputStream stream) throws IOException {
    this.frameCount = stream.readShort();
    this.frameIds = new short[this.frameCount];
    this.remap = new short[this.frameCount];
    this.frameParts = new short[this.frameCount][];
    this.partSprites = new short[this.frameCount][];

    int i;
    int j;
    for(i = 0; i < this.frameCount; ++i) {
      this.frameIds[i] = stream.readShort();
      this.remap[i] = this.frameIds[i];
    }

    for(i = 0; i < this.frameCount; ++i) {
      j = stream.readShort();
      this.frameParts[i] = new short[j];

      for(int k = 0; k < j; ++k) {
        this.frameParts[i][k] = stream.readShort();
      }
    }

    for(i = 0; i < this.frameCount; ++i) {
      // The part count is read as a signed byte, so it must stay within 0..127.
      j = stream.readByte();
      this.partSprites[i] = new short[j];

      for(int k = 0; k < j; ++k) {
        this.partSprites[i][k] = stream.readShort();
      }
    }

    this.intCount = stream.readShort();
    this.intTable = new int[this.intCount];

    for(i = 0; i < this.intCount; ++i) {
      this.intTable[i] = stream.readInt();
    }

    this.frameTotal = stream.readShort();
    // Two bytes per frame entry; offsets holds frameTotal+1 entries, one past the end.
    this.partTable = new byte[this.frameTotal << 1];
    stream.readFully(this.partTable);
    this.flags = new byte[this.frameTotal];
    stream.readFully(this.flags);
    this.offsets = new short[this.frameTotal + 1];

    for(i = 0; i < this.offsets.length; ++i) {
      this.offsets[i] = stream.readShort();
    }

    this.intCount2 = stream.readShort();
    this.intTable2 = new int[this.intCount2];

    for(i = 0; i < this.intCount2; ++i) {
      this.intTable2[i] = stream.readInt();
    }

    this.byteCount = stream.readShort();
    this.byteTable = new byte[this.byteCount];
    stream.readFully(this.byteTable);
    this.byteTable2 = new byte[this.byteCount];
    stream.readFully(this.byteTable2);
    this.shortTable = new short[this.byteCount + 1];

    for(i = 0; i < this.shortTable.length; ++i) {
      this.shortTable[i] = stream.readShort();
    }

    this.shortCount = stream.readShort();
    this.indexTable = new short[this.shortCount << 1];

    for(i = 0; i < this.indexTable.length; ++i) {
      this.indexTable[i] = stream.readShort();
    }

    this.matrixCountA = stream.readShort();
    this.matrixCountB = stream.readShort();
    this.matrixA = new short[this.matrixCountA << 2];
    this.matrixB = new short[this.matrixCountB << 2];

    for(i = 0; i < this.matrixA.length; ++i) {
      this.matrixA[i] = stream.readShort();
    }

    for(i = 0; i < this.matrixB.length; ++i) {
      this.matrixB[i] = stream.readShort();
    }

    this.extraCount = stream.readShort();
    // Five bytes per extra entry.
    this.extra = new byte[this.extraCount * 5];
    stream.readFully(this.extra);
    if(this.remapTable == null) {
      this.remapTable = new short[this.frameCount];
    }

    short[] copy = new short[this.frameCount];
    System.arraycopy(this.remapTable, 0, copy, 0, this.frameCount);
  }

  /**
   * An absent frameId makes idx equal frameCount and indexes past the end of remap.
   */
  protected final Module getFrame(int frameId) {
    int idx;
    for(idx = 0; idx < this.frameCount && this.frameIds[idx] != frameId; ++idx) {
      ;
    }

    return animations[this.remap[idx]];
  }

  /**
   * Sets one bit per referenced id, 64 ids to a long: id 70 sets bit 6 of bits[1].
   */
  public final void markSprites(long[] bits) {
    for(int i = 0; i < this.frameIds.length; ++i) {
      bits[this.frameIds[i] / 64] |= 1L << this.frameIds[i] % 64;

      for(int j = 0; j < this.partSprites[i].length; ++j) {
        bits[this.partSprites[i][j] / 64] |= 1L << this.partSprites[i][j] % 64;
      }
    }

  }

  // returns the distinct ids listed for the type, in ascending order
  public static int[] collectSprites(int typeId) {
    int[] result = null;
    // Sized to hold every id below typeCount.
    long[] bits = new long[ActorData.animCount / 64 + 1];

    int n;
    int id;
    for(n = 0; n < bits.length; ++n) {
      bits[n] = 0L;
    }

    for(n = ActorData.mapAnimations[typeId].length - 1; n >= 0; --n) {
      short mask = ActorData.mapAnimations[typeId][n];
      bits[mask / 64] |= 1L << mask % 64;
    }

    n = 0;

    for(id = 0; id < ActorData.animCount; ++id) {
      if((bits[id / 64] & 1L << id % 64) != 0L) {
        ++n;
      }
    }

    result = new int[n];
    n = 0;

    for(id = 0; id < ActorData.animCount; ++id) {
      if((bits[id / 64] & 1L << id % 64) != 0L) {
        result[n] = id;
        ++n;
      }
    }

    return result;
  }

  /**
   * Loads only the sets listed in indices and only the modules their frames reference; other
   * entries are skipped using the offset tables. Indices are sorted in place.
   */
  public static AnimSet[] loadAll(String path, int[] indices, AnimSet[] sets, Module[] modules) {
    DataInputStream stream = new DataInputStream(AnimSet.class.getResourceAsStream(path));

    try {
      long[] bits = new long[modules.length / 64 + 1];
      short animCount = stream.readShort();
      short moduleCount = stream.readShort();
      int[] animOffsets = new int[animCount + 1];

      int n;
      for(n = 0; n < animOffsets.length; ++n) {
        animOffsets[n] = stream.readInt();
      }

      sortIndices(indices);
      n = 0;

      for(int i = 0; i < sets.length; ++i) {
        // n passes over duplicates of i and stops at the last index, so it does not read past indices.
        if(indices.length > 0 && i == indices[n]) {
          sets[i] = new AnimSet();
          sets[i].readData(stream);
          System.out.println((new StringBuffer()).append("LoadAni >>>>>>>>>>>>> anim[").append(i).append("]").toString());
          while(n < indices.length && indices[n] == i) {
            ++n;
          }
          if(n >= indices.length - 1) {
            n = indices.length - 1;
          }
        } else if(i < animCount) {
          // Skips an unwanted set by the difference between its offset and the next one.
          stream.skipBytes(animOffsets[i + 1] - animOffsets[i]);
        }
      }

      int[] moduleOffsets = new int[moduleCount + 1];

      int idx;
      int j;
      for(j = 0; j < moduleOffsets.length; ++j) {
        moduleOffsets[j] = stream.readInt();
      }

      for(j = 0; j < indices.length; ++j) {
        // Every listed index must have been loaded above or this call fails.
        sets[indices[j]].markSprites(bits);

        for(idx = 0; idx < sets[indices[j]].frameIds.length; ++idx) {
          System.out.print((new StringBuffer()).append("anim[").append(indices[j]).append("]").append(sets[indices[j]].frameIds[idx]).append("\n").toString());
        }
      }

      // Stops at the shorter of modules and the offsets table.
      for(idx = 0; idx < modules.length && idx < moduleOffsets.length - 1; ++idx) {
        if((bits[idx / 64] & 1L << idx % 64) != 0L) {
          modules[idx] = Module.read(stream);
        } else {
          stream.skipBytes(moduleOffsets[idx + 1] - moduleOffsets[idx]);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return sets;
  }

  /**
   * Ascending bubble sort done in place; the caller's array is changed.
   */
  private static void sortIndices(int[] indices) {
    for(int i = 1; i < indices.length; ++i) {
      for(int j = indices.length - 1; j >= i; --j) {
        if(indices[j] < indices[j - 1]) {
          int tmp = indices[j - 1];
          indices[j - 1] = indices[j];
          indices[j] = tmp;
        }
      }
    }

  }
}
