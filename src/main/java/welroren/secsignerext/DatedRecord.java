/*
 * Base for named records stamped at construction with the current day as dd/MM/yyyy, in the JVM's
 * default time zone.
 */
package welroren.secsignerext;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DatedRecord {

	protected final String date;
	protected final String name;

	DatedRecord(String name) {
		this.name = name;
		this.date = (new SimpleDateFormat("dd/MM/yyyy")).format(new Date());
	}

	@Override
	public abstract String toString();
}
