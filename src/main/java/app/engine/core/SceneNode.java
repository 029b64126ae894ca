package app.engine.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SceneNode extends Component implements EventListener {

	protected int priority;

	protected EventListener listener;
	protected Vector children;

	public SceneNode() {
		visible = true;
	}

	public final int getPriority() {
		return priority;
	}

	public void setPriority(int val) {
		priority = val;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final EventListener getListener() {
		return listener;
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	/**
	 * A null source is replaced by this node. Without a listener this returns 0.
	 */
	public int dispatchEvent(int type, int param1, int param2, Object source) {
		if (listener != null)
			return this.listener.handleEvent(type, param1, param2,
							(source == null) ?
											this : source);
		return 0;
	}

	public int handleEvent(int type, int param1, int param2, Object source) {
		return 0;
	}

	public int getChildCount() {
		return (children == null) ? 0 : children.size();
	}

	public SceneNode getChild(int index) {
		return (children == null) ?
						null : (SceneNode) children.elementAt(index);
	}

	/***
	 * Adds the specified node as a child of this container, keeping the
	 * children ordered by descending priority. Returns the index at which the
	 * child was inserted.
	 *
	 */
	public int addChild(SceneNode c) {

		if (children == null)
			children = new Vector();
		// Scanning from the end, the child goes right after the nearest child with the same or a
		// higher priority, so a newcomer goes after existing equals: adding 3 to [5] gives [5, 3],
		// and children of one priority keep the order they were added in.
		int p = c.getPriority(),
						i = children.size() - 1;
		// search for the target array slot
		for (; i >= 0; --i)
			if (p <= ((SceneNode) children.elementAt(i)).getPriority())
				break;
		// insert the component at the appropriate slot
		children.insertElementAt(c, ++i);

		return i;
	}

	public void removeChild(Object child) {
		if (children == null)
			return;
		children.removeElement(child);
	}

	public void removeChildAt(int index) {
		if (children == null)
			return;
		children.removeElementAt(index);
	}

	/***
	 * Game-logic update method. Updates all children while this node is
	 * visible.
	 *
	 */
	public void update(long dt) {

		if (!visible)
			return;

		if (children != null) {
			// The size is read once, so children added during this pass are updated on the next
			// one.
			int n = children.size();
			for (int i = 0; i < n; ++i)
				((SceneNode) children.elementAt(i)).update(dt);
		}
	}

	/***
	 * Renders the actual content of the component. By default, this does
	 * nothing.
	 *
	 */
	protected void paint(Graphics g) {
	}

	/***
	 * Renders the component and all its child components. Children with a
	 * higher priority are rendered first, followed by the container itself
	 * and then the remaining children.
	 *
	 */
	public void render(Graphics g) throws NullPointerException {

		if (!visible)
			return;
		if (g == null)
			throw new NullPointerException();

		// Graphics only offers relative translation, so the original origin is saved here and
		// restored by difference at the end.
		int tx = g.getTranslateX(),
						ty = g.getTranslateY();

		g.translate(
						x,
						y);

		int i = 0, n = 0;

		if (children != null) {
			n = children.size();
			// Children before the first one whose priority is not above this node's are drawn
			// before paint. i carries over, so the rest follow it.
			for (; i < n; ++i) {
				SceneNode c = (SceneNode) children.elementAt(
								i);
				if (c.priority <= priority)
					break;
				c.render(g);
			}
		}

		paint(g);

		for (; i < n; ++i)
			((SceneNode) children.elementAt(i)).render(g);

		g.translate(
						tx - g.getTranslateX(),
						ty - g.getTranslateY());
	}
}
