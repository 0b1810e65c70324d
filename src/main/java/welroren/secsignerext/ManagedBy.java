package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class (or constructor) that only the named service class is to use; other code goes
 * through that service.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedBy {

    /** The service class that uses the marked class. */
    Class<?> value();
}
