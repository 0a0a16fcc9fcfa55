package com.inet.viewer;

import javax.swing.JPanel;

/**
 * A wrapper interface around all prompt panels. The wrapper is used to
 * synchronize the appearance of all prompt panels and to retrieve validated
 * values from panels.
 * 
 */
interface PromptPanel {

  /**
   * Checks the the content of a panel an returns a new textual presentation of
   * the new parameter value.
   * 
   * @return The new parameter value as a String, null if the dialog should not
   *         continue its execution.
   */
  String checkAndSave();

  /**
   * Returns a visual representation of the panel
   */
  JPanel getComponent();

}
