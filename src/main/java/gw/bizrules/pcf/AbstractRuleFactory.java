/*
 * Creates the head of a business rule in the current transaction, in one of two ways. With a rule
 * to clone, the version controller copies it and the copy is renamed from a localized display key.
 * Without one, a fresh rule of the subclass's entity type is created and passed to initNewRule so
 * the subclass can set its own defaults.
 */
package gw.bizrules.pcf;

import com.google.common.base.Optional;

import entity.Rule;
import entity.RuleHead;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.BizRulesVersionController;
import gw.pl.persistence.type.EntityTypeReference;
import gw.transaction.Transaction;

public abstract class AbstractRuleFactory<R extends Rule> {
    private final BizRulesVersionController _versionController;
    private final EntityTypeReference<R> _ruleTypeReference;

    protected AbstractRuleFactory(BizRulesVersionController versionController, EntityTypeReference<R> ruleTypeRef) {
        _versionController = versionController;
        _ruleTypeReference = ruleTypeRef;
    }

    public RuleHead createRuleHead(Optional<R> ruleToClone) {
        final RuleHead head;
        if (ruleToClone.isPresent()) {
            head = _versionController.cloneRule(Transaction.getCurrent(), ruleToClone.get());
            // Only clones are renamed, and initNewRule never runs for them, so subclass defaults
            // apply to brand-new rules only.
            head.getHeadVersion().getRule().setName(DisplayKey.get("BizRules.RuleDetailsPage.ClonedRuleName", ruleToClone.get().getName()));
        } else {
            head = _versionController.createNewRule(Transaction.getCurrent(), _ruleTypeReference);
            // The new head version's rule is created from _ruleTypeReference, which is why it is
            // cast to R here.
            final R rule = (R) head.getHeadVersion().getRule();
            initNewRule(rule);
        }
        return head;
    }
    
    protected abstract void initNewRule(R rule);
    
}
