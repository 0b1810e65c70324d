/*
 * Per-cell text, fonts and colours of a table, indexed by row, then column.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;

public interface TableContent
{
	String [][] getCellText();

	Font [][] getCellFonts();

	Color [][] getCellTextColors();

	Color [][] getCellBackgroundColors();
}
