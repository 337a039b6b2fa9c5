/*
 * Serializable factory with a display name that builds rule and rule-version queries. The two
 * methods taking a single FilterCriteria replace the deprecated createQuery, which also takes a
 * controller and separate version criteria.
 */
package gw.bizrules.management;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.Query;

import java.io.Serializable;

public interface RuleQueryFactory<R extends Rule>
  extends Serializable {
  String getDisplayName();

  /**
   * @deprecated replace this with one of the following two methods
   */
  @Deprecated
  Query<RuleVersion> createQuery(
    BizRulesVersionController controller, FilterCriteria<R> ruleCriteria,
    FilterCriteria<RuleVersion> versionCriteria
  );

  Query<RuleVersion> createVersionQuery(FilterCriteria<R> queryBuilder);
  Query<R> createRuleQuery(FilterCriteria<R> queryBuilder);
}
