package app.engine.canvas;

import javax.microedition.lcdui.Canvas;

/***
 * Common base class for the game's canvases.
 * 
 */
public abstract class BaseCanvas extends Canvas {
}
