/*
 * Checks that BusyCursorGuard shows the wait cursor between begin and end, and that end restores
 * the cursor saved by begin just once.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Cursor;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class BusyCursorGuardTest {

	@Test
	void showsWaitCursorUntilEndThenRestoresThePreviousOne() {
		JPanel panel = new JPanel();
		Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		panel.setCursor(hand);
		BusyCursorGuard guard = new BusyCursorGuard();
		guard.begin(panel);
		assertEquals(Cursor.WAIT_CURSOR, panel.getCursor().getType());
		guard.end();
		// assertSame shows that the very Cursor instance saved by begin is put back, not just one
		// of the same type.
		assertSame(hand, panel.getCursor());
		// A second end has nothing left to restore.
		panel.setCursor(Cursor.getDefaultCursor());
		guard.end();
		assertEquals(Cursor.DEFAULT_CURSOR, panel.getCursor().getType());
	}
}
