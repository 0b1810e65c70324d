package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a default user group class under a data type, such as "portfolio" or "template": its
 * members have access to all data of that type ({@link DefaultUserGroupRegistry#getDefaultUserGroupsByAnnotation}).
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DefaultUserGroupAnnotation {

    /** The data type the group gives access to. */
    String value();
}
