package app.engine.core;

/**
 * Receives the engine's events: key and pointer events from GameCanvas, and event 9 (a finished
 * animation) from Animation.
 */
public interface EventListener {

	public int handleEvent(int type, int param1, int param2, Object source);
}
