package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Shows the wait cursor over a component while a synchronous action runs and restores the cursor
 * the component had before.
 */
public class BusyCursorGuard {

	private Component component;
	private Cursor previous;

	/**
	 * Sets the wait cursor on c, remembering its current cursor.
	 */
	public void begin(Component c) {
		component = c;
		previous = c.getCursor();
		c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Restores the cursor saved by begin; does nothing if begin was not called.
	 */
	public void end() {
		if (component != null) {
			component.setCursor(previous);
			component = null;
		}
	}
}
