/*
 * Narrows business rules entities to the internal interfaces of their generated types. Every
 * public static method follows one pattern. It calls access() on the FRIEND_ACCESSOR of the
 * matching generated ...InternalAccess class and casts that accessor to EntityFriendAccess or
 * InstantiableEntityFriendAccess. It then passes the bean to getInternalInterface and casts the
 * result to the ...Internal type. The methods keep no state and depend on no call order. The class
 * extends the platform InternalMethods, and its protected no-op constructor allows subclassing but
 * no public construction.
 */
package com.elnovio.bizrules.system.internal;

import com.elnovio._generated.entity.CodeExpressionFragmentInternal;
import com.elnovio._generated.entity.CodeExpressionFragmentInternalAccess;
import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio._generated.entity.ExpressionFragmentInternalAccess;
import com.elnovio._generated.entity.FilteredIterableExpressionFragmentInternal;
import com.elnovio._generated.entity.FilteredIterableExpressionFragmentInternalAccess;
import com.elnovio._generated.entity.ListExpressionFragmentInternal;
import com.elnovio._generated.entity.ListExpressionFragmentInternalAccess;
import com.elnovio._generated.entity.LookupExpressionFragmentInternal;
import com.elnovio._generated.entity.LookupExpressionFragmentInternalAccess;
import com.elnovio._generated.entity.PropertyReferenceExpressionFragmentInternal;
import com.elnovio._generated.entity.PropertyReferenceExpressionFragmentInternalAccess;
import com.elnovio._generated.entity.RuleCommandDefinitionInternal;
import com.elnovio._generated.entity.RuleCommandDefinitionInternalAccess;
import com.elnovio._generated.entity.RuleCommandParameterInternal;
import com.elnovio._generated.entity.RuleCommandParameterInternalAccess;
import com.elnovio._generated.entity.RuleConditionInternal;
import com.elnovio._generated.entity.RuleConditionInternalAccess;
import com.elnovio._generated.entity.RuleConditionLineInternal;
import com.elnovio._generated.entity.RuleConditionLineInternalAccess;
import com.elnovio._generated.entity.RuleExportImportTaskInternal;
import com.elnovio._generated.entity.RuleExportImportTaskInternalAccess;
import com.elnovio._generated.entity.RuleHeadInternal;
import com.elnovio._generated.entity.RuleHeadInternalAccess;
import com.elnovio._generated.entity.RuleInternal;
import com.elnovio._generated.entity.RuleInternalAccess;
import com.elnovio._generated.entity.RuleVariableInternal;
import com.elnovio._generated.entity.RuleVariableInternalAccess;
import com.elnovio._generated.entity.RuleVersionInternal;
import com.elnovio._generated.entity.RuleVersionInternalAccess;
import com.elnovio._generated.entity.SumExpressionFragmentInternal;
import com.elnovio._generated.entity.SumExpressionFragmentInternalAccess;
import com.elnovio.pl.persistence.code.EntityFriendAccess;
import com.elnovio.pl.persistence.code.InstantiableEntityFriendAccess;

import entity.CodeExpressionFragment;
import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.PropertyReferenceExpressionFragment;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleExportImportTask;
import entity.RuleHead;
import entity.RuleVariable;
import entity.RuleVersion;
import entity.SumExpressionFragment;

/**
 * Defines a set of static methods to narrow a business rules entity to its internal interface.  This
 * should only be used in cases where a bean provides methods that should not be available to
 * general clients.
 *
 * @internal
 */
public class InternalMethods extends com.elnovio.pl.system.internal.InternalMethods {

  /**
   * @internal
   */
  protected InternalMethods() {
    //nop
  }

  

  /**
   * @internal
   */
  public static RuleInternal asRuleInternal(Rule bean) {
    // The Rule accessor is cast to EntityFriendAccess, while most methods here cast to
    // InstantiableEntityFriendAccess. A mismatch between the accessor and either cast throws
    // ClassCastException when the method is called.
    return (RuleInternal) ((EntityFriendAccess)RuleInternalAccess.FRIEND_ACCESSOR.access())
        .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleConditionInternal asRuleConditionInternal(RuleCondition bean) {
    // Same pattern with InstantiableEntityFriendAccess; the outer cast to RuleConditionInternal
    // depends on getInternalInterface returning that type for a RuleCondition.
    return (RuleConditionInternal) ((InstantiableEntityFriendAccess)RuleConditionInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleConditionLineInternal asRuleConditionLineInternal(RuleConditionLine bean) {
    // Narrows a single condition line; the bean goes straight to getInternalInterface with no
    // check in this method.
    return (RuleConditionLineInternal) ((InstantiableEntityFriendAccess)RuleConditionLineInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleVariableInternal asRuleVariableInternal(RuleVariable bean) {
    // RuleVariable follows the instantiable accessor path, as RuleCondition and RuleConditionLine
    // do.
    return (RuleVariableInternal) ((InstantiableEntityFriendAccess)RuleVariableInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static ExpressionFragmentInternal asExpressionFragmentInternal(ExpressionFragment bean) {
    // The base ExpressionFragment type uses the plain EntityFriendAccess cast. The concrete
    // fragment types below use the instantiable one, except FilteredIterableExpressionFragment.
    return (ExpressionFragmentInternal) ((EntityFriendAccess)ExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
        .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static CodeExpressionFragmentInternal asCodeExpressionFragmentInternal(CodeExpressionFragment bean) {
    // Code fragments go through their own accessor rather than asExpressionFragmentInternal, so
    // the result carries the CodeExpressionFragmentInternal type.
    return (CodeExpressionFragmentInternal) ((InstantiableEntityFriendAccess)CodeExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static SumExpressionFragmentInternal asSumExpressionFragmentInternal(SumExpressionFragment bean) {
    // Sum fragments are narrowed through the instantiable accessor of
    // SumExpressionFragmentInternalAccess.
    return (SumExpressionFragmentInternal) ((InstantiableEntityFriendAccess)SumExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static FilteredIterableExpressionFragmentInternal asFilteredIterableExpressionFragmentInternal(FilteredIterableExpressionFragment bean) {
    // Unlike the other concrete fragment types here, this one is narrowed through
    // EntityFriendAccess.
    return (FilteredIterableExpressionFragmentInternal) ((EntityFriendAccess)FilteredIterableExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
        .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleVersionInternal asRuleVersionInternal(RuleVersion bean) {
    // RuleVersion and RuleHead each have their own accessor; neither method goes through
    // asRuleInternal.
    return (RuleVersionInternal) ((InstantiableEntityFriendAccess)RuleVersionInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleHeadInternal asRuleHeadInternal(RuleHead bean) {
    // Same two-cast pattern; a failure in either cast surfaces to the caller as
    // ClassCastException.
    return (RuleHeadInternal) ((InstantiableEntityFriendAccess)RuleHeadInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleCommandParameterInternal asRuleCommandParameterInternal(RuleCommandParameter bean) {
    // Command parameters and command definitions are narrowed independently; no method here links
    // one to the other.
    return (RuleCommandParameterInternal) ((InstantiableEntityFriendAccess)RuleCommandParameterInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static RuleCommandDefinitionInternal asRuleCommandDefinitionInternal(RuleCommandDefinition bean) {
    // Narrows a command definition through the instantiable accessor of
    // RuleCommandDefinitionInternalAccess.
    return (RuleCommandDefinitionInternal) ((InstantiableEntityFriendAccess)RuleCommandDefinitionInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static ListExpressionFragmentInternal asListExpressionFragmentInternal(ListExpressionFragment bean) {
    // List fragments use InstantiableEntityFriendAccess, as most fragment methods here do.
    return (ListExpressionFragmentInternal) ((InstantiableEntityFriendAccess)ListExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  /**
   * @internal
   */
  public static PropertyReferenceExpressionFragmentInternal asPropertyReferenceExpressionFragmentInternal(PropertyReferenceExpressionFragment bean) {
    // Property reference fragments follow the same instantiable accessor path.
    return (PropertyReferenceExpressionFragmentInternal) ((InstantiableEntityFriendAccess)PropertyReferenceExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }

  public static RuleExportImportTaskInternal asRuleExportImportTaskInternal(RuleExportImportTask bean) {
    // The export/import task accessor is cast to EntityFriendAccess, as for Rule.
    return (RuleExportImportTaskInternal) ((EntityFriendAccess)RuleExportImportTaskInternalAccess.FRIEND_ACCESSOR.access())
    .getInternalInterface(bean);
  }
  
  public static LookupExpressionFragmentInternal asLookupExpressionFragmentInternal(LookupExpressionFragment bean)
  {
    // Instantiable accessor cast first, then the result is narrowed to
    // LookupExpressionFragmentInternal.
    return (LookupExpressionFragmentInternal) ((InstantiableEntityFriendAccess)LookupExpressionFragmentInternalAccess.FRIEND_ACCESSOR.access())
      .getInternalInterface(bean);
  }
}
