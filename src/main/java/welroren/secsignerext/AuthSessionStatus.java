package welroren.secsignerext;

/**
 * The state of an authentication session as the mobile app left it, with the SecSign ID it was
 * requested for and, for an alias, the actual user name that confirmed it.
 */
public class AuthSessionStatus {

    public static final int NO_STATE = 0;
    public static final int PENDING = 1;
    public static final int EXPIRED = 2;
    public static final int AUTHENTICATED = 3;
    public static final int DENIED = 4;
    public static final int SUSPENDED = 5;
    public static final int CANCELED = 6;
    public static final int FETCHED = 7;
    public static final int INVALID = 8;

    private static final String[] NAMES = { "NOSTATE", "PENDING", "EXPIRED", "AUTHENTICATED", "DENIED", "SUSPENDED", "CANCELED", "FETCHED", "INVALID" };

    private final int state;
    private final String userName;
    private final String actualUserName;

    public AuthSessionStatus(int state, String userName, String actualUserName) {
        this.state = state;
        this.userName = userName;
        this.actualUserName = actualUserName;
    }

    /** The name of a state code, "UNKNOWN(code)" for a code outside 0 to 8. */
    public static String getName(int state) {
        return state >= 0 && state < NAMES.length ? NAMES[state] : "UNKNOWN(" + state + ")";
    }

    public static String getStateName(int state) {
        return getName(state);
    }

    public int getState() {
        return state;
    }

    public String getUserName() {
        return userName;
    }

    public String getActualUserName() {
        return actualUserName;
    }
}
