/*
 * Declares a single-method contract for objects that report an integer error code.
 */
package com.inet.viewer;

public interface HasErrorCode {
    public abstract int getErrorCode();
}
