package app.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * A frame set is a header word (stepX in bits 0-15, stepY in bits 16-31) followed by pairs. Each
 * pair is a frame word (duration in bits 0-11, piece in 12-19, sub-frame in 20-29) and an offset
 * word (signed x in bits 0-11, signed y in 12-23). So its length is 1 + 2n.
 */
public class Animation extends SpriteNode {

	public int stepX;
	public int stepY;

	protected boolean looping;
	protected boolean finished;

	protected boolean paused;

	protected int frameIndex;
	protected int[][] frameData;
	protected int[] currentFrame;

	protected int direction;

	protected int frameCursor;
	protected int frameTick;

	/***
	 * Sets a single animation frame. Equivalent to setFrames(new int[][] { data
	 * }).
	 *
	 */
	public void setFrame(int[] data) {
		frameData = new int[1][];
		frameData[0] = data;
		playFrame(0, false);
	}

	/***
	 * Sets the animation frames and starts playing the first one.
	 *
	 */
	public void setFrames(int[][] data) {
		this.frameData = data;
		playFrame(0, false);
	}

	/***
	 * Plays an animation stored in the set of frames.
	 *
	 */
	public void playFrame(int anim, boolean looping) {
		if (frameData == null)
			return;
		this.direction = 1;
		this.frameIndex = anim;
		this.looping = looping;
		this.currentFrame = frameData[anim];

		// The (short) casts sign-extend each half, so header 0x00200010 gives stepX 16 and stepY
		// 32.
		stepX = (short) currentFrame[0];
		stepY = (short) (currentFrame[0] >> 16);

		reset();
	}

	public int getWidth() {
		return (currentFrame[0] << 16) >> 16;
	}

	public int getHeight() {
		return (currentFrame[0]) >> 16;
	}

	/***
	 * Returns true if a non-looping animation has finished.
	 *
	 */
	public boolean isFinished() {
		return finished;
	}

	protected void fireEvent(int event) {
		if (this.listener != null)
			this.listener.handleEvent(
							9,
							event,
							0,
							this);
	}

	/***
	 * Sets the animation direction. By default, this is 1 (forwards). Animation
	 * direction can be changed to -1 (backwards) during playback.
	 *
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void update(long dt) {
		if (paused)
			return;
		super.update(dt);
		if (!finished && currentFrame != null) {
			boolean valid = advance(direction);
			// A looping animation restarts at its first pair with the tick count zeroed, so any
			// overshoot is dropped.
			if (!valid)
				if (!looping) {
					// Fires event 9 with the animation index and returns before moveBy, so a
					// finished animation keeps its last pair and step.
					finished = true;
					fireEvent(frameIndex);
					return;
				} else
					reset();
			moveBy(stepX, stepY);
		}
	}

	/***
	 * Advances the animation by the specified number of ticks. Returns false
	 * once the end of the frame list has been reached, true otherwise.
	 *
	 */
	public boolean advance(int delta) {
		this.frameTick += delta;
		int frameLen = currentFrame[frameCursor] & 0xFFF;
		// Steps forward while the tick count reaches the current duration, carrying the remainder.
		// With durations 3 and 2, tick 2 and delta 2, the tick becomes 4, which lands on the
		// second pair with tick 1. A negative delta steps back once the tick falls below 0, onto
		// the previous pair with its duration added. Zero-length pairs are skipped.
		while (this.frameTick < 0 || this.frameTick >= frameLen)
			if (delta >= 0) {
				// At the last pair this returns false without consuming ticks and leaves the
				// cursor there.
				if (frameCursor >= currentFrame.length - 2)
					return false;
				frameCursor += 2;
				frameTick -= frameLen;
				frameLen = currentFrame[frameCursor] & 0xFFF;
			} else {
				if (frameCursor <= 1)
					return false;
				frameCursor -= 2;
				frameLen = currentFrame[frameCursor] & 0xFFF;
				frameTick += frameLen;
			}

		return true;
	}

	/***
	 * Resets the animation to start at the beginning.
	 *
	 */
	public void reset() {
		frameTick = 0;
		finished = false;
		// Forwards starts at the first pair (index 1), backwards at the last pair (length - 2).
		frameCursor = (direction >= 0) ? (1) : (currentFrame.length - 2);
	}

	/***
	 * Pauses the animation, causing it to halt wherever the last frame was
	 * set. The animation must be manually resumed.
	 *
	 */
	public void pause() {
		paused = true;
	}

	/***
	 * Resumes the animation after a call to pause(). If the animation was not
	 * paused, this does nothing.
	 *
	 */
	public void resume() {
		paused = false;
	}

	protected void paint(Graphics g) throws NullPointerException {

		if (contents == null)
			return;

		int frame = 0, piece = 0;
		if (currentFrame != null) {
			frame = currentFrame[frameCursor];
			// frame duration is in the lower 12 bits,
			// so we need to ignore it.
			piece = frame >> 12 & 0xFF;
			int trans = currentFrame[frameCursor + 1];

			// The offset stays applied after paint; render restores the caller's translation only
			// after all children.
			g.translate(trans << 20 >> 20,
							trans << 8 >> 20);
		}

		// Piece 255 draws nothing. With no frame set, piece 0 is drawn with sub-frame 0.
		if (piece != 255)
			drawItem(g, contents[piece], (frame >> 20) & 0x3FF);
	}
}
