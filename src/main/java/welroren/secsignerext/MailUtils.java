/*
 * Declares an empty final class with no fields or methods.
 */
package welroren.secsignerext;

public final class MailUtils {
}
