/*
 * Unchecked error create throws when the session's organisation differs from the requested one.
 */
package welroren.secsignerext;

public class OrgMismatchException extends IllegalArgumentException {

	public OrgMismatchException(String s) {
		super(s);
	}
}
