/*
 * Contract for an input shown as a label plus nested text, with a link that pushes a popup for
 * editing. The defaults make both parts visible and route command-parameter use to the plain label
 * and popup.
 */
package gw.bizrules.pcf;

import org.apache.commons.lang3.StringUtils;

public interface NestedInputConfig
{

  String getLabel();
  String getPopupLinkLabel();
  String getNestedText();
  void pushPopup();

  default boolean isLabelVisible(){
    return true;
  }

  default boolean isNestedTextVisible(){
    return true;
  }

  /**
   * A single space is added only when both parts are non-empty; for example "A" with "" gives "A".
   */
  default String getLabelandNestedText() {
    String label = getLabel();
    String nested = getNestedText();
    if(StringUtils.isEmpty(label) && StringUtils.isEmpty(nested)) {
      return "";
    } else if (StringUtils.isEmpty(label)) {
      return nested;
    } else if (StringUtils.isEmpty(nested)) {
      return label;
    } else {
      return label + " " + nested;
    }
  }

  default String getCommandParameterLabel(){
    return getLabel();
  }

  default void pushPopupFromCommandParameter(RuleCommandParameterHolder parameterHolder) {
    pushPopup();
  }

}
