/*
 * Scores how alike two rule command definitions are: pairs with the same action key (compared with
 * ==) score by the share of parameters whose expressions agree, and all others score 0.0.
 */
package gw.bizrules.diff;

import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;

import gw.bizrules.BizRulesLoggerCategory;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class RuleCommandDefinitionMatcher
  implements RuleMatcher<RuleCommandDefinition>
{
  /**
   * Scores at or below this threshold come back as 0.0. The default of 0 keeps every same-key
   * score, since the lowest one is 1/(n+1).
   */
  private final double _minMatch;
  
  
  public RuleCommandDefinitionMatcher(){
    this(0);
  }
  
  public RuleCommandDefinitionMatcher(double minMatch){
    _minMatch = minMatch;
  }

  @Override
  public double match(RuleCommandDefinition left, RuleCommandDefinition right) {
    
    if(right.getRuleActionKey() == left.getRuleActionKey()){
      RuleCommandParameter[] leftParams = left.getRuleCommandParameters();
      // Collectors.toMap throws IllegalStateException if the right definition has two parameters
      // with the same name.
      Map<String, RuleCommandParameter> rightParams = Arrays.asList(right.getRuleCommandParameters())
        .stream().collect(Collectors.toMap(RuleCommandParameter::getParameterName, p -> p));
      
      assert leftParams.length == rightParams.size();
      
      int numParams = leftParams.length;
      int count = 0;
      for(RuleCommandParameter leftParam : leftParams){
        RuleCommandParameter rightParam = rightParams.get(leftParam.getParameterName());
        if(rightParam != null){
          if(leftParam.getExpression().equalsTo(rightParam.getExpression())){
            count++;
          }
        } else {
          // A left parameter with no right parameter of the same name is logged and not counted.
          BizRulesLoggerCategory.BIZRULES_UI.error("Could not find parameter '{}' in action '{}' on rule '{}'", leftParam.getParameterName(), right.getRuleActionKey(), right.getRule().getName());
        }
      }
      
      // The +1 on both sides gives a definition with no parameters 1.0. For example, 2 of 3 equal
      // parameters give (2+1)/(3+1) = 0.75.
      double match = (count + 1)/(numParams + 1.0);
      return (match > _minMatch) ? match : 0.0;
    } 
    
    return 0.0;
  }
}
