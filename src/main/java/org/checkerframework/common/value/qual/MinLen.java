package org.checkerframework.common.value.qual;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation for an array with a specified minimum length.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MinLen {
  /**
   * Minimum array length. The default of 0 places no lower bound.
   */
  int value() default 0;
}
