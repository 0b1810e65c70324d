/*
 * Checked base exception with constructors for a message alone or a message plus cause.
 */
package welroren.secsignerext;

public class SignerException extends Exception {

    private static final long serialVersionUID = 20250221001L;

    public SignerException(String msg) {
        super(msg);
    }

    public SignerException(String msg, Exception e) {
        super(msg, e);
    }
}
