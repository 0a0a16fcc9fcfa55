/*
 * Declares one accessor that returns the entered values as a raw Vector.
 */
package com.inet.viewer;

import java.util.Vector;

public interface MultiValuePromptPanel {
    
    Vector getValues();
    
}
