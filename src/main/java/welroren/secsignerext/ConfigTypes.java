/*
 * Annotation kept at runtime on types that lists OrgInheritConfigName values for readers that look
 * it up by reflection.
 */
package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

/**
 * Config Types Annotation.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfigTypes {

  /**
   * Required element with no default; an empty array is still allowed.
   */
  @NotNull
  OrgInheritConfigName[] configTypes();
}
