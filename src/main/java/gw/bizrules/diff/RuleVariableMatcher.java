/*
 * Scores two rule variables. Both null descriptions or equal descriptions, with name and
 * expression equal, give 1.0. Otherwise a matching name or expression gives 0.9, and anything
 * else, including a null argument, gives 0.0.
 */
package gw.bizrules.diff;

import entity.RuleVariable;

public class RuleVariableMatcher implements RuleMatcher<RuleVariable> {

  @Override
  public double match(RuleVariable left, RuleVariable right) {
    if((left == null) || (right == null)){
      return 0.0;
    }
    
    if(left.getName().equals(right.getName()) && left.getExpression().equalsTo(right.getExpression())){
      String leftDesc = left.getDescription();
      String rightDesc = right.getDescription();
      if(leftDesc == null && rightDesc == null){
        return 1.0;
      }
      if(leftDesc != null && rightDesc != null && leftDesc.equals(rightDesc)){
        return 1.0;
      }
      return 0.9;
    } else if (left.getName().equals(right.getName()) || left.getExpression().equalsTo(right.getExpression())){
      return 0.9;
    } else {
      return 0.0;
    }
  }
}
