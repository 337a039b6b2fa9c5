/*
 * Checks that entity types under RuleVersionAware sit in allowed places of the rule hierarchy, and
 * walks a rule's dependent bean graph to act on each bean. verifyHierarchy scans every entity type
 * known to the metadata factory. traverseRuleVersionDependents drives a graph traverser limited to
 * RuleVersionDependent types. assignPublicIdInDeep uses that traversal to reassign public ids
 * through each bean's internal interface.
 */
package com.elnovio.bizrules.management;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.elnovio.commons.metadata.MetadataDependencies;
import com.elnovio.pl.persistence.code.EntityInternalAccess;
import com.elnovio.pl.system.bundle.BeanGraphTraverser;

import entity.KeyableBean;
import entity.Rule;
import entity.RuleVersion;
import entity.RuleVersionAware;
import entity.RuleVersionDependent;

import gw.api.util.TypeUtil;
import gw.entity.IEntityType;
import gw.pl.exception.GWConfigurationException;

/**
 * This class encapsulates rule hierarchy logic. It acts as a visitor and performs some actions with
 * each entity in the rule hierarchy.
 */
public class RuleHierarchyHelper {

  public void verifyHierarchy() {
    for( IEntityType aEntityType : MetadataDependencies.getIntrinsicTypeFactory().getAllEntityTypes() ) {
      if ( !TypeUtil.isNominallyOrStructurallyAssignable( RuleVersionAware.TYPE.get(), aEntityType ) ||
        !canVerifyEntityType(aEntityType) ) {
        continue;
      }

      // A RuleVersionAware type passes only if it is RuleVersionDependent, is assignable to
      // RuleVersion, or is RuleVersionAware itself. For example, a type that implements
      // RuleVersionAware with neither of those ancestors fails.
      if ( !TypeUtil.isNominallyOrStructurallyAssignable( RuleVersionDependent.TYPE.get(), aEntityType )
        && !RuleVersionAware.TYPE.get().equals(aEntityType)
        && !TypeUtil.isNominallyOrStructurallyAssignable( RuleVersion.TYPE.get(), aEntityType ) ) {
        // The helper throws on its own, so this throw is reached only if an override returns the
        // exception instead.
        throw wrongRuleVersionAwareEntity(aEntityType);
      }
    }
  }

  public static void traverseRuleVersionDependents( RuleVersionAware rootBean, final Function<RuleVersionAware, ?> visitor ) {
    BeanGraphTraverser traverser = new BeanGraphTraverser( rootBean ) {
      protected void traversed( KeyableBean bean ) {
        // The cast requires every traversed bean to be RuleVersionAware, and the visitor's return
        // value is ignored.
        visitor.apply( (RuleVersionAware) bean );
      }
    };

    // Passing only RuleVersionDependent here limits which beans the traverser includes.
    traverser.traverseIncluding( new IEntityType[]{ RuleVersionDependent.TYPE.get() } );
  }

  /**
   * Returning false exempts a type from the hierarchy check.
   */
  @VisibleForTesting
  protected boolean canVerifyEntityType(IEntityType entityType) {
    return true;
  }

  @VisibleForTesting
  protected GWConfigurationException wrongRuleVersionAwareEntity(IEntityType entityType) {
    throw new GWConfigurationException(entityType.getName()
      + " should not implement " + RuleVersionAware.TYPE.get()
      + " directly, consider to implement " + RuleVersionDependent.TYPE.get() + " instead" );
  }

  // assigns a unique public id to each rule version dependent entity of the rule
  public void assignPublicIdInDeep( Rule rule ) {
    traverseRuleVersionDependents( rule, new Function<RuleVersionAware, Void>() {
      @Override
      public Void apply( RuleVersionAware bean ) {
        // Each bean the traverser reaches gets its public id replaced, so repeated calls overwrite
        // earlier ids.
        asRuleVersionAwareInternal( bean ).assignUniquePublicId();
        return null;
      }
    });

  }

  /**
   * The internal interface must implement RuleVersionAwareInternal, or this cast throws
   * ClassCastException.
   */
  private RuleVersionAwareInternal asRuleVersionAwareInternal(RuleVersionAware ruleVA) {
    return (RuleVersionAwareInternal) EntityInternalAccess.getInternalInterface(ruleVA);
  }
}
