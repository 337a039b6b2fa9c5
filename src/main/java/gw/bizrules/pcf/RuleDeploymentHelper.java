/*
 * Declares one operation that deploys a given list of rule versions in a new bundle.
 */
package gw.bizrules.pcf;

import entity.RuleVersion;

import java.util.List;

public interface RuleDeploymentHelper {
    void deployQualifiedRulesInNewBundle(List<RuleVersion> rulesList);
}
