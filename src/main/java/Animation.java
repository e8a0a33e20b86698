/*
 * Steps through a frame sequence taken from a SpriteSet and draws the current frame's parts at a
 * given position. The constructor loads the frame and duration groups stored at the same index.
 * advance is called once per tick to move the frame index, paint draws whatever frame that index
 * points at, and reset rewinds to frame 0. Only stop mode ever sets finished.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
    
    public boolean finished;
    
    /**
     * Indexed as frame, then part, then four values per part, read by paint.
     */
    public short[][][] frames;
    
    private int frameIndex;
    
    private int tick;
    
    // 1 = loop, 2 = stop on last frame
    private int loopMode;
    
    /**
     * One row per frame; element 0 is the tick threshold for that frame, and its length must match
     * frames because both are indexed by frameIndex.
     */
    public short[][] durations;
    
    public Animation(final int index, final SpriteSet spriteSet) {
        this.frames = spriteSet.getFrameGroup(index);
        this.durations = spriteSet.getAnimGroup(index);
        this.frameIndex = 0;
        this.tick = 0;
        this.loopMode = 1;
        this.finished = false;
    }
    
    
    public Animation(final int index, final SpriteSet spriteSet, final int loopMode) {
        this(index, spriteSet);
        this.loopMode = loopMode;
    }
    
    /**
     * A frame stays until tick exceeds its threshold, so a threshold of 3 keeps the frame for four
     * calls (tick 1, 2, 3, then 4 moves on and resets tick to 0).
     */
    public final void advance() {
        if (this.finished) {
            return;
        }
        this.tick++;
        if (this.tick > this.durations[this.frameIndex][0]) {
            this.tick = 0;
            this.frameIndex++;
            if (this.frameIndex >= this.durations.length) {
                if (this.loopMode == 1) {
                    this.frameIndex = 0;
                    return;
                }
                // Stop mode pins the index on the last frame so paint keeps drawing it after
                // finished is set.
                if (this.loopMode == 2) {
                    this.finished = true;
                    this.frameIndex = this.durations.length - 1;
                }
            }
        }
    }
    
    public final void paint(final SpriteSet spriteSet, final Graphics graphics, final int x, final int y) {
        int i = 0;
        // In each part row, the first two values go to drawFrame and the last two are x and y
        // offsets from x and y.
        while (i < this.frames[this.frameIndex].length) {
            spriteSet.drawFrame(this.frames[this.frameIndex][i][0], this.frames[this.frameIndex][i][1], graphics, x + this.frames[this.frameIndex][i][2], y + this.frames[this.frameIndex][i][3]);
            ++i;
        }
    }
    
    
    /**
     * Ignores frameIndex and part offsets: draws only the first part of frame 0 exactly at x and
     * y.
     */
    public final void paintFirstFrame(final SpriteSet set, final Graphics graphics, final int x, final int y) {
        set.drawFrame(this.frames[0][0][0], this.frames[0][0][1], graphics, x, y);
    }
    
    
    /**
     * Clearing finished lets advance run again.
     */
    public final void reset() {
        this.tick = 0;
        this.frameIndex = 0;
        this.finished = false;
    }
}
