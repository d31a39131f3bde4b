/*
 * Loads animation sets from a packed binary resource and tracks which shared Module records they
 * need. loadAll reads a header of per-set byte offsets, sorts the requested ids, and calls
 * readData for each wanted set in stream order while skipping the others by offset difference. It
 * then marks every module id those sets reference in a bitset through markModules and reads only
 * the marked modules into the caller's array. getModule resolves a module id through slotModules
 * and remap into the static modules array. collectAnimSets produces a sorted, duplicate-free id
 * list for a map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimSet {
  public short slotCount;
  /**
   * Module id per slot; getModule searches it linearly, and markModules flags each entry.
   */
  protected short[] slotModules;
  private short[][] slotParts;
  /**
   * Per slot, extra module ids that markModules also flags so they get loaded.
   */
  protected short[][] suitModules;
  private short frameRefCount;
  protected int[] frameRefs;
  private short frameTotal;
  /**
   * Two bytes per frame, so its length is frameTotal * 2.
   */
  protected byte[] frameBoxRows;
  protected byte[] framePieceCounts;
  /**
   * frameTotal + 1 entries, so entry f + 1 can bound frame f's run of pieces.
   */
  protected short[] framePieceStarts;
  private short pieceCount;
  protected int[] pieces;
  private short actionCount;
  protected byte[] actionMotions;
  public byte[] actionStepCounts;
  /**
   * actionCount + 1 entries, so entry a + 1 can bound action a's steps.
   */
  public short[] actionStepStarts;
  private short stepCount;
  /**
   * Two shorts per step, so its length is stepCount * 2.
   */
  public short[] steps;
  private short bodyBoxCount;
  private short attackBoxCount;
  /**
   * Four shorts per box, so its length is bodyBoxCount * 4; attackBoxes uses the same layout.
   */
  protected short[] bodyBoxes;
  protected short[] attackBoxes;
  private short motionCount;
  protected byte[] motions;
  /**
   * Starts as a copy of slotModules, so until it is changed getModule returns modules[moduleId]
   * for any listed id.
   */
  protected short[] remap;
  protected short[] defaultParts;
  public static Module[] modules;

  /**
   * Drops the bulk frame, action and box tables but keeps slotModules, suitModules and remap, so
   * markModules and getModule still work afterwards.
   */
  public final void release() {
    this.frameRefs = null;
    this.frameBoxRows = null;
    this.framePieceCounts = null;
    this.pieces = null;
    this.actionMotions = null;
    this.actionStepCounts = null;
    this.steps = null;
    this.bodyBoxes = null;
    this.attackBoxes = null;
    this.motions = null;
  }

  /**
   * Consumes exactly one set's record, section by section in a fixed order: slots, slot parts,
   * suits, frame refs, frames, pieces, actions, steps, boxes, motions. Reordering any read
   * misaligns every field after it.
   */
  private void readData(DataInputStream stream) throws IOException {
    this.slotCount = stream.readShort();
    this.slotModules = new short[this.slotCount];
    this.remap = new short[this.slotCount];
    this.slotParts = new short[this.slotCount][];
    this.suitModules = new short[this.slotCount][];

    int i;
    int j;
    for(i = 0; i < this.slotCount; ++i) {
      this.slotModules[i] = stream.readShort();
      this.remap[i] = this.slotModules[i];
    }

    for(i = 0; i < this.slotCount; ++i) {
      j = stream.readShort();
      this.slotParts[i] = new short[j];

      for(int k = 0; k < j; ++k) {
        this.slotParts[i][k] = stream.readShort();
      }
    }

    for(i = 0; i < this.slotCount; ++i) {
      // The suit count is read as a signed byte, so it must stay within 0..127.
      j = stream.readByte();
      this.suitModules[i] = new short[j];

      for(int k = 0; k < j; ++k) {
        this.suitModules[i][k] = stream.readShort();
      }
    }

    this.frameRefCount = stream.readShort();
    this.frameRefs = new int[this.frameRefCount];

    for(i = 0; i < this.frameRefCount; ++i) {
      this.frameRefs[i] = stream.readInt();
    }

    this.frameTotal = stream.readShort();
    // Two bytes per frame entry; framePieceStarts holds frameTotal+1 entries, one past the end.
    this.frameBoxRows = new byte[this.frameTotal << 1];
    stream.readFully(this.frameBoxRows);
    this.framePieceCounts = new byte[this.frameTotal];
    stream.readFully(this.framePieceCounts);
    this.framePieceStarts = new short[this.frameTotal + 1];

    for(i = 0; i < this.framePieceStarts.length; ++i) {
      this.framePieceStarts[i] = stream.readShort();
    }

    this.pieceCount = stream.readShort();
    this.pieces = new int[this.pieceCount];

    for(i = 0; i < this.pieceCount; ++i) {
      this.pieces[i] = stream.readInt();
    }

    this.actionCount = stream.readShort();
    this.actionMotions = new byte[this.actionCount];
    stream.readFully(this.actionMotions);
    this.actionStepCounts = new byte[this.actionCount];
    stream.readFully(this.actionStepCounts);
    this.actionStepStarts = new short[this.actionCount + 1];

    for(i = 0; i < this.actionStepStarts.length; ++i) {
      this.actionStepStarts[i] = stream.readShort();
    }

    this.stepCount = stream.readShort();
    this.steps = new short[this.stepCount << 1];

    for(i = 0; i < this.steps.length; ++i) {
      this.steps[i] = stream.readShort();
    }

    this.bodyBoxCount = stream.readShort();
    this.attackBoxCount = stream.readShort();
    this.bodyBoxes = new short[this.bodyBoxCount << 2];
    this.attackBoxes = new short[this.attackBoxCount << 2];

    for(i = 0; i < this.bodyBoxes.length; ++i) {
      this.bodyBoxes[i] = stream.readShort();
    }

    for(i = 0; i < this.attackBoxes.length; ++i) {
      this.attackBoxes[i] = stream.readShort();
    }

    this.motionCount = stream.readShort();
    // Five bytes per motion record.
    this.motions = new byte[this.motionCount * 5];
    stream.readFully(this.motions);
    // Allocated only when absent, so an array already set on this instance is kept.
    if(this.defaultParts == null) {
      this.defaultParts = new short[this.slotCount];
    }
  }

  /**
   * An absent moduleId makes idx equal slotCount and indexes past the end of remap.
   */
  protected final Module getModule(int moduleId) {
    int idx;
    for(idx = 0; idx < this.slotCount && this.slotModules[idx] != moduleId; ++idx) {
      ;
    }

    return modules[this.remap[idx]];
  }

  /**
   * Sets one bit per referenced module id, 64 ids to a long: id 70 sets bit 6 of bits[1].
   */
  public final void markModules(long[] bits) {
    for(int i = 0; i < this.slotModules.length; ++i) {
      bits[this.slotModules[i] / 64] |= 1L << this.slotModules[i] % 64;

      for(int j = 0; j < this.suitModules[i].length; ++j) {
        bits[this.suitModules[i][j] / 64] |= 1L << this.suitModules[i][j] % 64;
      }
    }

  }

  // returns the distinct ids listed for the map, in ascending order
  public static int[] collectAnimSets(int mapId) {
    int[] result = null;
    // Sized to hold every id below animCount.
    long[] bits = new long[ActorData.animCount / 64 + 1];

    int n;
    int id;
    for(n = 0; n < bits.length; ++n) {
      bits[n] = 0L;
    }

    for(n = ActorData.mapAnimations[mapId].length - 1; n >= 0; --n) {
      short animId = ActorData.mapAnimations[mapId][n];
      bits[animId / 64] |= 1L << animId % 64;
    }

    n = 0;

    // First pass counts set bits so the result can be allocated at its exact size; the second pass
    // fills it in ascending order.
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
   * Any exception is printed and the stream still closed, so the returned array can be partly
   * filled. indices is sorted in place, and the passed modules array receives the loaded modules.
   */
  public static AnimSet[] loadAll(String path, int[] indices, AnimSet[] sets, Module[] modules) {
    DataInputStream stream = new DataInputStream(AnimSet.class.getResourceAsStream(path));

    try {
      long[] bits = new long[modules.length / 64 + 1];
      short animCount = stream.readShort();
      short moduleCount = stream.readShort();
      // animCount + 1 offsets, so set i occupies animOffsets[i + 1] - animOffsets[i] bytes.
      // Example: offsets {0, 40, 90} with indices {1} skips 40 bytes, then reads set 1.
      int[] animOffsets = new int[animCount + 1];

      int n;
      for(n = 0; n < animOffsets.length; ++n) {
        animOffsets[n] = stream.readInt();
      }

      // Sorting makes the wanted ids arrive in the same ascending order as the records in the
      // stream.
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
          // Unwanted sets are passed over by their byte length, which keeps the stream aligned on
          // the next record.
          stream.skipBytes(animOffsets[i + 1] - animOffsets[i]);
        }
      }

      // The module offset table follows the set records and is read only after the set loop ends.
      int[] moduleOffsets = new int[moduleCount + 1];

      int idx;
      int j;
      for(j = 0; j < moduleOffsets.length; ++j) {
        moduleOffsets[j] = stream.readInt();
      }

      // Every set named in indices has been loaded above, so each can mark its modules into the
      // shared bitset.
      for(j = 0; j < indices.length; ++j) {
        sets[indices[j]].markModules(bits);

        for(idx = 0; idx < sets[indices[j]].slotModules.length; ++idx) {
          System.out.print((new StringBuffer()).append("anim[").append(indices[j]).append("]").append(sets[indices[j]].slotModules[idx]).append("\n").toString());
        }
      }

      // Modules are stored in id order; a marked id is parsed, and an unmarked one is skipped by
      // its offset span.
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
   * Ascending in-place exchange sort, quadratic in length; for example {4, 1, 3} becomes {1, 3,
   * 4}.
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
