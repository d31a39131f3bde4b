/*
 * Plays frame-based animations from a shared AnimSet. setAction chooses an action and resets the
 * step position, update moves a tick counter and steps the sequence forward (or backward while
 * flag 2 is set), and updatePose copies the current step's two rectangles into boxes, mirrored
 * when direction is -1. drawFrame renders any step separately: it first remaps part slots to suit
 * modules, then draws each packed piece. Flag bits change how update works: with bit 1 set it
 * raises bit 4 without advancing, bit 4 marks the end of the sequence, and bit 8 holds the end
 * step instead of wrapping. loadFrameParts returns static arrays that every instance shares.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AnimationBase
{
  /**
   * Layout: 0-3 come from the body rectangle, 4-7 from the attack rectangle, 8-9 hold the body's
   * horizontal bounds in swapped order, 10 is the horizontal centre and 11 the vertical centre.
   */
  public short[] boxes = new short[12];

  /**
   * Only -1 gives mirrored bounds in updatePose, and any other value uses them as stored.
   */
  private int direction;

  public int stepCount;

  public int actionId;

  /**
   * Index of the current step within the action; each step takes two entries in bank.steps.
   */
  public int sequence;

  /**
   * Grows by getStepCount() on each update and is compared against the step's duration limit;
   * setAction sets it to -1 when flag 1 is set.
   */
  public int tick;

  /**
   * Extra duration units added to the current step's limit; update sets it back to 0 once that
   * limit is reached.
   */
  public int delay;

  private int flags;

  public AnimSet bank;

  /**
   * Scratch arrays shared by all instances; the next loadFrameParts call of the same type
   * overwrites the contents.
   */
  private static short[] bufferB = new short[4];

  private static short[] bufferA = new short[4];

  public AnimationBase(AnimSet bank){
    this.bank = bank;  
  }

  public final void setFlag(int mask)
  {
    this.flags |= mask;
  }

  /**
   * True only when every bit in mask is set, so a mask of 0 always gives true.
   */
  public final boolean hasFlag(int mask)
  {
    boolean allSet;
    if ((this.flags & mask) == mask)
      allSet = true;
    else
      allSet = false;
    return allSet;
  }

  public final void clearFlag(int mask)
  {
    // mask ^ 0xFFFFFFFF equals ~mask, so only the bits in mask are cleared.
    this.flags &= (mask ^ 0xFFFFFFFF);
  }

  public final void reset()
  {
    // 15 clears bits 1, 2, 4 and 8; actionId and boxes stay unchanged.
    clearFlag(15);
    this.tick = 0;
    this.sequence = 0;
    this.delay = 0;
    this.direction = 0;
  }

  public final void playAction(int actionId, int unused)
  {
    // Flag 1 must be set before setAction so that tick starts at -1; sequence then moves to the
    // last step whatever flag 2 says, and the second argument is not read.
    setFlag(1);
    setAction(actionId);
    this.sequence = (this.bank.actionStepCounts[actionId] - 1);
  }

  /**
   * A negative id returns false and leaves all state unchanged; otherwise the walk starts at the
   * last step in reverse mode and at step 0 otherwise.
   */
  public final boolean setAction(int actionId)
  {
    boolean changed;
    if (actionId < 0)
      changed = false;
    else {
		this.stepCount = 0;
		this.actionId = actionId;
		if (hasFlag(2))
			this.sequence = (this.bank.actionStepCounts[this.actionId] - 1);
		else
			this.sequence = 0;
		// A tick of -1 marks a one-shot start, and update then raises flag 4 instead of
		// counting ticks.
		if (hasFlag(1))
			this.tick = -1;
		else
			this.tick = 0;
		// Clears the end marker so a finished previous action doesn't appear finished for the new
		// one.
		clearFlag(4);
		updatePose();
    	changed = true;
    }
    return changed;
  }

  private void updatePose()
  {
    // Type 1 and type 2 fill different static buffers, so both results stay valid while the parts
    // are set.
    short[] rectA = loadFrameParts((byte)1, this.actionId, this.sequence);
    short[] rectB = loadFrameParts((byte)2, this.actionId, this.sequence);
    setPart(1, rectA[1]);
    setPart(3, rectA[3]);
    setPart(5, rectB[1]);
    setPart(7, rectB[3]);
    // + binds tighter than >>, so this is the average: y bounds -40 and 0 give -20.
    setPart(11, rectA[1] + rectA[3] >> 1);
    // Mirroring negates the bounds and swaps them so the left one stays smaller: x from -10 to 14
    // becomes -14 to 10.
    if(direction == -1){
      // facing left: mirror the horizontal bounds
      setPart(0, -rectA[2]);
      setPart(2, -rectA[0]);
      setPart(4, -rectB[2]);
      setPart(6, -rectB[0]);
      setPart(8, -rectA[2]);
      setPart(9, -rectA[0]);
      setPart(10, -(rectA[2] + rectA[0] >> 1));
      return;
    }
    setPart(0, rectA[0]);
    setPart(2, rectA[2]);
    setPart(4, rectB[0]);
    setPart(6, rectB[2]);
    setPart(8, rectA[2]);
    setPart(9, rectA[0]);
    setPart(10, rectA[2] + rectA[0] >> 1);
  }

  public final void setPart(int index, int value)
  {
    this.boxes[index] = ((short)value);
  }

  public final void setDirection(int direction)
  {
    this.direction = direction;
  }

  public final int getDirection()
  {
    return this.direction;
  }

  /**
   * The frame's two bytes in frameBoxRows select a 4-short box in bodyBoxes (type 1) or
   * attackBoxes (type 2). Example: idx 5 with frameBoxRows[10] = 3 copies bodyBoxes[12..15]. Any
   * other type returns null.
   */
  public final short[] loadFrameParts(byte type, int actionId, int sequence){
      // The low 10 bits of the even entry are the frame index, and each frame owns two bytes in
      // frameBoxRows.
      int idx = this.bank.steps[this.bank.actionStepStarts[actionId] + (sequence << 1)] & 0x3FF;
      switch(type){
        case 1:
          System.arraycopy(this.bank.bodyBoxes, (this.bank.frameBoxRows[(idx << 1)] & 0xFF) << 2, bufferA, 0, 4);
          return bufferA;
        case 2:
          System.arraycopy(this.bank.attackBoxes, (this.bank.frameBoxRows[(idx << 1) + 1] & 0xFF) << 2, bufferB, 0, 4);
          return bufferB;
      }
      return null;
  }

  public final byte[] getMotion()
  {
    // Records in motions start 5 bytes apart but only their first 4 bytes are copied, into a new
    // array on each call.
    int offset = 5 * this.bank.actionMotions[this.actionId];
    byte[] motion = new byte[4];
    System.arraycopy(this.bank.motions, offset, motion, 0, motion.length);
    return motion;
  }

/**
 * The first loop writes bank.remap and calls applyPart for every slot before drawing, so module
 * state stays changed after the call returns.
 */
public final void drawFrame(Graphics g, int actionId, int sequence, int x, int y, boolean mirrored, short parts[])
    {
        // A null parts array falls back to the bank's default parts (all zero: own modules,
        // variant 0).
        if(parts == null)
            parts = bank.defaultParts;
        for(int partIndex = 0; partIndex < bank.slotCount; partIndex++)
        {
            // The high byte picks the suit, where 0 means the slot's own module, and the low
            // byte picks the variant passed to applyPart.
            int suit = (parts[partIndex] & 0xff00) >> 8;
            int variant = parts[partIndex] & 0xff;
            bank.remap[partIndex] = suit == 0 ? bank.slotModules[partIndex] : bank.suitModules[partIndex][suit - 1];
            AnimSet.modules[bank.remap[partIndex]].applyPart(AnimSet.modules[bank.slotModules[partIndex]], variant);
        }

        int frameId = bank.steps[bank.actionStepStarts[actionId] + (sequence << 1)] & 0x3ff;
        for(int index = 0; index < bank.framePieceCounts[frameId]; index++)
        {
            // packed entry: transform (3 bits), module (10 bits), signed x (9 bits), signed y (9 bits)
            int entry = bank.pieces[bank.framePieceStarts[frameId] + index];
            // Bits 18-27 hold the module, bits 9-17 x, bits 0-8 y and bits 28-30 the transform.
            int moduleId = entry >> 18 & 0x3ff;
            int offsetX = entry >> 9 & 0x1ff;
            int offsetY = entry & 0x1ff;
            int transform = entry >> 28 & 7;
            // Sign-extends the 9-bit values: 0x1F6 has bit 8 set, and OR-ing the high bits turns
            // it into -10.
            if((offsetX & 0x100) != 0)
                offsetX |= 0xfffffe00;
            if((offsetY & 0x100) != 0)
                offsetY |= 0xfffffe00;
            // The high 16 bits select the module group and the low 16 bits the frame inside that
            // module.
            int mlgId = bank.frameRefs[moduleId] >> 16 & 0xffff;
            int frameIndex = bank.frameRefs[moduleId] & 0xffff;
            Module module = bank.getModule(mlgId);
            if(module == null)
            {
                // A missing module only skips this piece, and the remaining pieces are still
                // drawn.
                System.out.println((new StringBuffer()).append(">>Error: drawFrameWithNoSuit(), mlg = null, MLGID = ").append(mlgId).append(", moudleID = ").append(moduleId).toString());
            } else
            {
                if(mirrored)
                {
                    // When mirrored, transforms are paired 0 with 4 and 2 with 5, 1 becomes 6 and
                    // 3 becomes 7, and 6 and 7 are left unchanged.
                    if(transform == 0)
                        transform = 4;
                    else
                    if(transform == 4)
                        transform = 0;
                    else
                    if(transform == 2)
                        transform = 5;
                    else
                    if(transform == 5)
                        transform = 2;
                    else
                    if(transform == 1)
                        transform = 6;
                    else
                    if(transform == 3)
                        transform = 7;
                    // For transforms 6 and 7 the frame's height is used as its drawn width;
                    // reflecting x puts the far edge where the near one was, so offset 5 with
                    // width 20 becomes -25.
                    if(transform == 6 || transform == 7)
                        offsetX = -offsetX - module.getFrameHeight(frameIndex);
                    else
                        offsetX = -offsetX - module.getFrameWidth(frameIndex);
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                module.drawFrame(g, frameIndex, x + offsetX, y + offsetY, 20, transform);
            }
        }
    }

    public final boolean hasSegment(int actionId, int sequence)
    {
        // The odd entry of a step holds four 4-bit fields, and this returns true when any bit in
        // it is set.
        return bank.steps[bank.actionStepStarts[actionId] + ((sequence << 1) + 1)] != 0;
    }
    
    public final int getNextAction(int actionId, int sequence)
    {
        // Example: odd entry 0x1234 gives next action 4, param 3, offset 2 and type 1.
        return bank.steps[bank.actionStepStarts[actionId] + ((sequence << 1) + 1)] & 0xf;
    }
    
    public final int getFrameParam(int actionId, int sequence)
    {
        return (bank.steps[bank.actionStepStarts[actionId] + ((sequence << 1) + 1)] & 0xf0) >> 4;
    }
    
    public final int getFrameOffset(int actionId, int sequence)
    {
        return (bank.steps[bank.actionStepStarts[actionId] + ((sequence << 1) + 1)] & 0xf00) >> 8;
    }
    
    public final int getFrameType(int actionId, int sequence)
    {
        return (bank.steps[bank.actionStepStarts[actionId] + ((sequence << 1) + 1)] & 0xf000) >> 12;
    }
    
    public static int getStepCount ()
    {
        // Ticks added per update; update also multiplies by it to get the step limit.
        return 3;
    }

  /**
   * With a negative actionId this returns at once. While tick stays -1 under flag 1 it is below
   * every limit, so update only raises flag 4.
   */
  public final void update(){
    if(actionId < 0)
		return;
    if (!hasFlag(2)) {
	  if (hasFlag(1))
        setFlag(4);
	  else
        tick += getStepCount();
  	  int offset = bank.actionStepStarts[actionId];
      try
      {
        // Bits 10-14 of the even entry are the step duration; duration 4 with delay 0 gives limit
        // 12, so the step advances every fourth call.
        int duration = bank.steps[offset + (sequence << 1)] >> 10 & 0x1f;
        int limit = (duration + delay) * 3;
        if(tick < limit)
	        return;
	    	delay = 0;
      }
      catch(Exception exception)
      {
        // If the step read throws, the values are logged and the code still moves on to the next
        // step.
        exception.printStackTrace();
        System.out.println((new StringBuffer()).append("***m_actionID=").append(actionId).toString());
        System.out.println((new StringBuffer()).append("m_actionSequenceID =").append(sequence).toString());
        System.out.println((new StringBuffer()).append("offset =").append(offset).toString());
        System.out.println((new StringBuffer()).append("count=").append(bank.actionStepCounts[actionId]).toString());
      }
      tick = 0;
      sequence++;
      if (sequence < bank.actionStepCounts[actionId]) {
        updatePose();
        return;
      }
	  // Stepping past the last step raises flag 4; flag 8 keeps the last step, and otherwise the
	  // sequence wraps to 0.
	  setFlag(4);
	  if (hasFlag(8)) {
	    sequence--;
	    return;
	  }
	  sequence = 0;
	  updatePose();
    } else {
	  if (hasFlag(1))
        setFlag(4);
	  else
        tick += getStepCount();
	  // The reverse branch steps backward. Stepping past 0 raises flag 4; flag 8 keeps step 0, and
	  // otherwise the sequence wraps to the last step.
	  int offset = this.bank.actionStepStarts[this.actionId];
      try
      {
        int duration = this.bank.steps[offset + (this.sequence << 1)] >> 10 & 0x1F;
        int limit = (duration + this.delay) * getStepCount();
        if (this.tick < limit)
	        return;
	    	this.delay = 0;
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
        System.out.println((new StringBuffer()).append("***m_actionID=").append(actionId).append("$$$m_actorID==").toString());
        System.out.println((new StringBuffer()).append("m_actionSequenceID =").append(sequence).toString());
        System.out.println((new StringBuffer()).append("offset =").append(offset).toString());
        System.out.println((new StringBuffer()).append("count=").append(bank.actionStepCounts[actionId]).toString());    
      }
  	  this.tick = 0;
      sequence--;
      if (sequence >= 0) {
        updatePose();
        return;
      }
	  setFlag(4);
	  if (hasFlag(8)) {
	    sequence++;
	    return;
	  }
	  sequence = bank.actionStepCounts[actionId] - 1;
	  updatePose();
	}
  }
}
