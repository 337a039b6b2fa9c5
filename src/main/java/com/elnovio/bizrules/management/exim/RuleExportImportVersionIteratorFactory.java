/*
 * Builds RuleVersionIterators whose deployed-tag queries skip tags still flagged as importing.
 * ImportCompletionTransactionCallback clears that flag only after the import's bundle is written,
 * so tags from an unfinished import are never picked up.
 */
package com.elnovio.bizrules.management.exim;

import entity.DeployedRuleTag;
import entity.KeyableBean;

import gw.api.database.Query;
import gw.api.database.Relop;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

/**
 * Creates RuleVersionIterators that do not select deployed tags marked "importing"
 */
public class RuleExportImportVersionIteratorFactory implements RuleVersionIterator.Factory {

    @Override
    public RuleVersionIterator create(Iterable<Key> versionKeys){
        return new RuleVersionIterator(versionKeys){
            @Override
            protected Query<KeyableBean> createQuery(IEntityType entityType){
                Query<KeyableBean> query = super.createQuery(entityType);
                // Only DeployedRuleTag queries get the extra condition. Every other entity type
                // uses the base query unchanged.
                if(entityType.equals(DeployedRuleTag.TYPE.get())) {
                    query.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
                }
                return query;
            }
        };
    }

}
