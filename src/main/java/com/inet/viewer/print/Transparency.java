package com.inet.viewer.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;

/**
 * Print request attribute that asks to print paints with their transparency. Without it the pages
 * are printed with opaque paints. The print job reads it itself; print services ignore it.
 */
public class Transparency implements PrintRequestAttribute {

    /**
     * @return this class, the category of the attribute
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        // An attribute set keeps one attribute per category, so a request holds at most one
        // Transparency.
        return Transparency.class;
    }

    /**
     * @return the name of the category
     */
    @Override
    public String getName() {
        return "transparency";
    }
}
