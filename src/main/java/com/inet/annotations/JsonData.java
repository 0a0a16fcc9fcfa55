package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type whose instances are transferred as JSON data.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface JsonData {
}
