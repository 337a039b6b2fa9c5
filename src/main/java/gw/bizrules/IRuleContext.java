package gw.bizrules;

import java.util.Map;

/**
 * The contextual information made available by the rule context when the business rules are evaluated.
 */
public interface IRuleContext
{
  IRuleContextDefinition getDefinition();
  <T> T getValue( String name );
  Map<String, Object> getNameValueMap();

  /**
   * Null unless an implementation supplies a description.
   */
  default String getContextDescription(){
    return null;
  }
}
