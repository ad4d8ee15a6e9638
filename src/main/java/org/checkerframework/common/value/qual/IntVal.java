package org.checkerframework.common.value.qual;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.checkerframework.framework.qual.SubtypeOf;

/**
 * The possible integral values of an expression.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@SubtypeOf({UnknownVal.class})
public @interface IntVal {
    // Every value the annotated expression may hold; any value not listed is excluded.
    long[] value();
}
