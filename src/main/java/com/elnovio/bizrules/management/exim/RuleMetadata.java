/*
 * Holds one rule's export-import metadata, namely its rule ID, its head version ID and its
 * deployed rule tag IDs, as a value compared field by field. The tag IDs are copied into an
 * immutable set when the object is built.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * Encapsulation of rule metadata that is needed for the export-import process.
 */
public class RuleMetadata
{
  private final String _ruleID;
  private final String _headVersionID;
  private final Set<String> _deployedRuleTagIds;

  public RuleMetadata( final String ruleID, final String headVersionID, final Iterable<String> deployedRuleTagIds )
  {
    _ruleID = ruleID;
    _headVersionID = headVersionID;
    // ImmutableSet.copyOf drops duplicate IDs and throws NullPointerException on a null iterable
    // or null element, while the two ID strings may be null.
    _deployedRuleTagIds = ImmutableSet.copyOf( deployedRuleTagIds );
  }

  /**
   * Get rule ID.
   */
  public String getRuleID()
  {
    return _ruleID;
  }

  /**
   * Get head version ID.
   */
  public String getHeadVersionID()
  {
    return _headVersionID;
  }

  /**
   * Get deployed rule tag IDs associated with this rule version.
   */
  public Set<String> getDeployedRuleTagIds()
  {
    // The returned set is immutable, so callers cannot change it.
    return _deployedRuleTagIds;
  }

  @Override public boolean equals( final Object o )
  {
    if( this == o )
    {
      return true;
    }
    // getClass, not instanceof, so a subclass instance never equals a plain RuleMetadata, even
    // with equal fields.
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    final RuleMetadata that = (RuleMetadata)o;
    return Objects.equals( _ruleID, that._ruleID ) &&
           Objects.equals( _headVersionID, that._headVersionID ) &&
           Objects.equals( _deployedRuleTagIds, that._deployedRuleTagIds );
  }

  @Override public int hashCode()
  {
    return Objects.hash( _ruleID, _headVersionID, _deployedRuleTagIds );
  }

  @Override public String toString()
  {
    return createToStringHelper().toString();
  }

  /**
   * Subclasses can override this to append their own fields to toString.
   */
  protected MoreObjects.ToStringHelper createToStringHelper()
  {
    return MoreObjects.toStringHelper( this )
        .add( "ruleID", _ruleID )
        .add( "headVersionID", _headVersionID )
        .add( "deployedRuleTagIds", _deployedRuleTagIds );
  }
}
