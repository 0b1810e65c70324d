package welroren.secsignerext;

/**
 * User type transfer object
 */
public class UserTypeTO extends BaseEntityTO {

}
