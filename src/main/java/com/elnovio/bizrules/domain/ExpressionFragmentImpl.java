/*
 * Base domain behaviour for expression fragment entities. It finds the rule-version-aware
 * containers that hold a fragment and merges or replaces fragments. It also offers replaceSymbol,
 * which rewrites a symbol's name inside parsed code text. The base merge and equalsTo throw, so
 * any subclass that can be merged or compared must override them.
 */
package com.elnovio.bizrules.domain;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.persistence.code.BeanBase;

import entity.ExpressionFragment;
import entity.RuleVersionAware;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.domain.RuleVersionDependent;
import gw.internal.gosu.parser.expressions.Identifier;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;

import java.util.Arrays;
import java.util.List;

public class ExpressionFragmentImpl<T extends ExpressionFragment> extends RuleVersionDependentImpl<T> implements RuleVersionDependent, ExpressionFragmentDomainMethods {
  public ExpressionFragmentImpl(T owner) {
    super(owner);
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    ExpressionFragmentInternal ownerInt = InternalMethods.asExpressionFragmentInternal(getOwner());
    // Of the seven containers that can reference this fragment, only those currently set are
    // returned; a detached fragment yields an empty iterable.
    return Iterables.filter(Arrays.<RuleVersionAware>asList(
        ownerInt.getInLeftCondition(),
        ownerInt.getInRightCondition(),
        ownerInt.getInCommandParameter(),
        ownerInt.getInListExpressionFragmentJoin(),
        ownerInt.getInFilteredIterableExpressionFragment(),
        ownerInt.getInSumExpressionFragment(),
        ownerInt.getInRuleVariable()),
        Predicates.notNull());
  }

  @Override
  public void removeAndCascade() {
    getOwner().remove();
  }

  @Override
  public final ExpressionFragment mergeOrReplace(ExpressionFragment otherFrag) {
    // A null replacement removes this fragment with its cascade and returns null.
    if(otherFrag == null) {
      getOwner().removeAndCascade();
      return null;
    } else if(otherFrag == getOwner()) {
        return otherFrag;
    } else if(!getOwner().getClass().isAssignableFrom(otherFrag.getClass())) {
      getOwner().removeAndCascade();
      return otherFrag;
    } else {
      // Same type: copy other's content into this owner and take over its expression type. Then
      // remove other, so only this owner survives.
      merge((T) otherFrag);
      IType otherType = InternalMethods.asExpressionFragmentInternal(otherFrag).getExpressionType();
      InternalMethods.asExpressionFragmentInternal(getOwner()).setExpressionType(otherType);
      otherFrag.removeAndCascade();
      return getOwner();
    }
  }

  @Override
  public boolean equalsTo(ExpressionFragment otherFrag) {
    throw new RuntimeException("Attempt to call equalsTo() on a base ExpressionFragment");
  }

  protected void merge(T other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider provider, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {}

  /**
   * Parses text as code in the provider's context and returns the root parsed element; parse
   * errors surface as ParseResultsException.
   */
  protected static final ParseOperation PARSE_TEXT_OPERATION = (text, provider) -> BizRulesDependencies.getBizRulesCompiler().parseCode(text, provider.get()).getParsedElement();

  protected static String replaceSymbol(RuleContextDefinitionProvider provider, String toReplace, String oldSymbol, String newSymbol, ParseOperation op) {
    if(toReplace == null) {
      return null;
    } else if (oldSymbol == null || newSymbol == null || oldSymbol.equals(newSymbol)) {
      return toReplace;
    } else {
      IParsedElement parsedElement;
      try {
        // On a parse failure the partly parsed element carried by the exception is still used, so
        // renames work on text that does not fully compile.
        parsedElement = op.doParse(toReplace, provider);
      }
      catch (ParseResultsException e) {
        parsedElement = e.getParsedElement();
      }
      List<Identifier> identifiers = Lists.newArrayList();
      parsedElement.getContainedParsedElementsByType(Identifier.class, identifiers);
      Iterable<Identifier> matchingIdentifiers = Iterables.filter(
          identifiers,
          new Predicate<Identifier>() {
            @Override
            public boolean apply(Identifier input) {
              return input.getSymbol().getName().equals(oldSymbol);
            }
          });
      StringBuilder result = new StringBuilder(toReplace);
      // Each replacement shifts later text by the length difference, so offsets are adjusted
      // cumulatively. Example: renaming "p" to "person" in "p.Age + p.Name": the match at 0 is
      // replaced and the difference is 5, so the match at original offset 8 is replaced at 13.
      int offsetOffset = 0;
      int symbolLength = oldSymbol.length();
      int replacementDifference = newSymbol.length() - symbolLength;
      for(Identifier identifier: matchingIdentifiers) {
        int start = identifier.getLocation().getOffset() + offsetOffset;
        result.replace(start, start + symbolLength, newSymbol);
        offsetOffset += replacementDifference;
      }
      return result.toString();
    }
  }

  protected static interface ParseOperation {
    IParsedElement doParse(String toParse, RuleContextDefinitionProvider provider) throws ParseResultsException;
  }

}
