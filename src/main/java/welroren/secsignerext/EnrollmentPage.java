package welroren.secsignerext;

/**
 * The enrollment page of the dashboard (user import, duplicate check, person data types, sign-up).
 */
public interface EnrollmentPage {

    /** The rights of which a user needs one to see the page: those of ApiMethodNames.enrollmentMethods. */
    String[] ENROLLMENT_METHODS = ApiMethodNames.enrollmentMethods;
}
