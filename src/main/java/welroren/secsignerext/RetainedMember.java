/*
 * Marks fields and methods; runtime retention lets code find the mark through reflection.
 */
package welroren.secsignerext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RetainedMember {

}
