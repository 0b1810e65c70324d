/*
 * SignerException subtype that only offers a message constructor, with no cause.
 */
package welroren.secsignerext;

public class SignerFailureException extends SignerException {

    private static final long serialVersionUID = 20250221001L;


    public SignerFailureException(String msg) {
        super(msg);
    }
}
