package app.engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet of equal frames, numbered left to right, then top to bottom.
 */
public class InputState {

	protected Image image;
	protected int frameWidth;
	protected int frameHeight;

	public InputState(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/**
	 * Draws only the given frame, its top left corner at (x, y).
	 */
	public void draw(Graphics g, int frame, int x, int y) {
		int columns = image.getWidth() / frameWidth;
		g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight,
						frameWidth, frameHeight, Sprite.TRANS_NONE, x, y,
						Graphics.LEFT | Graphics.TOP);
	}
}
