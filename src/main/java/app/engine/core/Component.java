package app.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene node: a position, a visibility flag and a render method.
 */
public abstract class Component {

	protected int x;
	protected int y;

	protected boolean visible;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Animation calls this on every update with its frame set's header pair, which is the step
	 * the node moves by.
	 */
	public void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public abstract void render(Graphics g);
}
