package welroren.secsignerext;

/**
 * Holds a static lock object.
 */
public class SignLock {

    /**
     * This is private and static with no accessor, so only code in this class can synchronize on
     * it.
     */
    private static Object lock = new Object();

    public SignLock() {

    }
}
