/*
 * Holds objects to draw and paints the first one at the current translation. drawItem picks how to
 * draw each item by its runtime type and recurses into Object arrays, so a nested array paints its
 * entries in order.
 */
package app.engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteNode extends SceneNode {

  protected Object[] contents;

  public void setContent(Object content) {
    contents = new Object[1];
    contents[0] = content;
  }

  public void setContents(Object[] contents) {
    this.contents = contents;
  }

  /**
   * fNum reaches only InputState.draw. Images and Components ignore it, and items of any other
   * type draw nothing.
   */
  protected void drawItem(Graphics g, Object itm, int fNum) {
    if (itm instanceof InputState)
      ((InputState) itm).draw(g, fNum, 0, 0);
    else if (itm instanceof Image)
      g.drawImage((Image) itm, 0, 0,
              Graphics.LEFT | Graphics.TOP);
    else if (itm instanceof Component)
      ((Component) itm).render(g);
    else if (itm instanceof Object[]) {
      Object[] arr = (Object[]) itm;
      for (int i = 0; i < arr.length; ++i)
        drawItem(g, arr[i], fNum);
    }
  }

  protected void paint(Graphics g) throws NullPointerException {
    if (contents != null)
      drawItem(g, contents[0], 0);
  }
}
