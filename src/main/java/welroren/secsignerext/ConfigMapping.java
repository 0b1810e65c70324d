/*
 * Annotation kept at runtime on types and constructors; its one element names a class.
 */
package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Config Inheritance Mapping Annotation.
 */
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfigMapping {

  // Readers that look it up by reflection get OrgConfigInheritance.class unless a class is given.
  Class<?> type() default OrgConfigInheritance.class;
}
