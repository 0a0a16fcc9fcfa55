package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that is public for technical reasons only and is not part of the public API.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi {
}
