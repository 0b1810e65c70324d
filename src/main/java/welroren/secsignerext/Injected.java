/*
 * Runtime-retained marker for fields, methods and constructors; InjectionScanner finds annotated
 * fields by reflection.
 */
package welroren.secsignerext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Injected {
}
