/*
 * Keeps radio buttons in insertion order; selecting one sets its value true and every other
 * member's value false.
 */
package Chat.Client;

import java.util.Enumeration;
import java.util.Vector;

class GenericButtonGroup {

  private Vector buttons=new Vector();

  void add (GenericButton bt) {
    buttons.addElement(bt);
  }

  void select (GenericButton bt) {
    for (Enumeration e=buttons.elements(); e.hasMoreElements();) {
      GenericButton b = (GenericButton)e.nextElement();
      b.setValue (b==bt);
    }
  }
}
