/*
 * Implements the deployment contract by opening one new bundle through
 * Transaction.runWithNewBundle and passing each rule version, in list order, to the controller's
 * deploy with that bundle, so all deployments share a bundle.
 */
package gw.bizrules.pcf;

import entity.RuleVersion;

import gw.bizrules.management.BizRulesVersionController;
import gw.transaction.Transaction;

import java.util.List;

public class RuleDeploymentHelperDelegate implements RuleDeploymentHelper {
    private BizRulesVersionController _controller;

    public RuleDeploymentHelperDelegate(BizRulesVersionController controller) {
        _controller = controller;
    }

    @Override
    public void deployQualifiedRulesInNewBundle(List<RuleVersion> readyVersions) {
        Transaction.runWithNewBundle(bundle ->
        {
            for (RuleVersion deployingVersion: readyVersions) {
                _controller.deploy(bundle, deployingVersion);
            }
        });
    }
}
