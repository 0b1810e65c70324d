/*
 * Runtime class annotation giving a service its application type, scope and async flag, defaulting
 * to IDSERVER, REQUEST and false.
 */
package welroren.secsignerext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceComponent {
    ApplicationType type() default ApplicationType.IDSERVER;

    ServiceScope scope() default ServiceScope.REQUEST;

    boolean async() default false;
}
