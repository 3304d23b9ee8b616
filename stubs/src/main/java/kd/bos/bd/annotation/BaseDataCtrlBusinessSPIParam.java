/* Stand-in for the host platform: names the entities a base-data sync extension serves. */
package kd.bos.bd.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BaseDataCtrlBusinessSPIParam {
    String[] entityIds();
}
