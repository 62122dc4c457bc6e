// Stand-in for the RichFaces 3.3 input component (no artifact on Maven Central): the standard JSF input text.
package org.richfaces.component.html;

public class HtmlInputText extends javax.faces.component.html.HtmlInputText {
}
