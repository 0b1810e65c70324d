package welroren.secsignerext;

/**
 * Thrown when a smart card answers a command with an error status word (SW1 SW2).
 */
public class CardException extends Exception {
    private static final long serialVersionUID = 1L;

    public CardException(int sw1, int sw2, String message) {
        super(message + String.format(" (SW %02X%02X)", sw1 & 0xff, sw2 & 0xff));
    }
}
