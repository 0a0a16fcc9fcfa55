/*
 * Extends BoxLayout so each component add or remove also invalidates the layout of the container
 * it was built for, dropping BoxLayout's cached sizes.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.BoxLayout;

/**
 * A BoxLayout that invalidates its layout whenever a component is added or
 * removed.
 */
public class PatchedBoxLayout extends BoxLayout implements LayoutManager {
  /**
   * Kept because the add and remove callbacks receive no container.
   */
  Container target;

  public PatchedBoxLayout( Container target, int axis ) {
    super( target, axis );
    this.target = target;
  }

  public void addLayoutComponent( String name, Component comp ) {
    super.addLayoutComponent( name, comp );
    invalidateLayout( target );
  }

  public void addLayoutComponent( Component comp, Object constraints ) {
    super.addLayoutComponent( comp, constraints );
    invalidateLayout( target );
  }

  public void removeLayoutComponent( Component comp ) {
    super.removeLayoutComponent( comp );
    invalidateLayout( target );
  }

}
