/*
 * Subtype of ConfigServiceStateException that passes a message, and optionally a cause, to the
 * parent constructors and adds no state.
 */
package welroren.secsignerext;

/**
 * Extension Exception.
 */
public class ExtensionException extends ConfigServiceStateException {

  private static final long serialVersionUID = -5679711328434808825L;

  public ExtensionException(String msg) {
    super(msg);
  }

  public ExtensionException(String msg, Throwable e) {
    super(msg, e);
  }
}
