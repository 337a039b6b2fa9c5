/*
 * Generates, validates and visits a rule fragment that refers to one typekey by typelist name and
 * code. isEmpty treats a missing list name or code as an unset fragment, and accept and validate
 * both return early for it. validate resolves the typelist through the Gosu type system and then
 * looks up the code in it. The static helpers turn a TypeKey into quoted display text and into the
 * name of the static field that holds it.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.TypeKeyExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.TypeSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

/**
 * Text builder implementation for {@link TypeKeyExpressionFragment}. 
 */
public class TypeKeyExpressionFragmentGosuTextBuilder extends GosuTextBuilderBase<TypeKeyExpressionFragment> {
  private final TypeKeyExpressionFragment _fragment;

  @Override
  public TypeKeyExpressionFragment getBean() {
    return _fragment;
  }

  @Override
  protected GosuTextBuilder getInternal(TypeKeyExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  public TypeKeyExpressionFragmentGosuTextBuilder(TypeKeyExpressionFragment fragment) {
    this._fragment = fragment;
  }

  @Override
  public boolean isEmpty() {
    // Either part missing means there is nothing to refer to yet, so the fragment counts as empty
    // rather than invalid.
    return _fragment.getListName() == null || _fragment.getCode() == null;
  }

  @Override
  public void accept(RuleGraphVisitor visitor) {
    if (isEmpty()) {
      return;
    }

    visitor.visit(getBean());
  }

  /**
   * For a key displayed as Open whose field is TC_OPEN, this yields "Open" (TC_OPEN), with the
   * display name quoted.
   */
  public static String getTypeKeySuggestionString(TypeKey typeKeyValue) {
    return getTypeKeyDisplayString(typeKeyValue) + " (" + getFieldName(typeKeyValue) + ")";
  }

  public static String getTypeKeyDisplayString(TypeKey typeKeyValue) {
    return "\"" + typeKeyValue.getDisplayName() + "\"";
  }

  /**
   * Code open gives the candidate TC_OPEN, which is returned only if the key's own class declares
   * that field; otherwise the reflective search runs, and if it finds nothing a RuntimeException
   * is thrown.
   */
  public static String getFieldName(TypeKey typeKeyValue) {
    String usualFieldName =  "TC_" + typeKeyValue.getCode().toUpperCase();
    Class backingClass = typeKeyValue.getClass();
    try {
      backingClass.getDeclaredField(usualFieldName);
      return usualFieldName;
    } catch (NoSuchFieldException e) {
      String result = findFieldName(backingClass,typeKeyValue);
      if (result == null) {
        throw new RuntimeException("Could not find field for typekey: " + typeKeyValue.getDisplayName());
      }
      return result;
    }
  }

  /**
   * Compares each public static field declared on clazz with the key, then recurses depth first
   * into the public member classes from getClasses, returning the first match or null.
   */
  private static String findFieldName(Class clazz, TypeKey typeKeyValue) {
    Field[] fields = clazz.getDeclaredFields();
    for (Field field : fields) {
      try {
        if (Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
          if (field.get(null).equals(typeKeyValue)) {
            return field.getName();
          }
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    for (Class innerClass : clazz.getClasses()) {
      String foundInInnerClass = findFieldName(innerClass, typeKeyValue);
      if (foundInInnerClass != null) {
        return foundInInnerClass;
      }
    }
    return null;
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    if (isEmpty()) {
      return Collections.emptyList();
    } else {
      ITypeList typeList = null;
      try {
        // A typelist name the type system cannot parse throws IllegalArgumentException, which
        // becomes an invalid-typelist message instead of propagating.
        typeList = (ITypeList) TypeSystem.parseType("typekey." + _fragment.getListName());
      } catch (IllegalArgumentException e) {
        return Collections.singletonList(DisplayKey.get("BizRules.Validation.TypeKeyExpression.InvalidTypelist", _fragment.getListName()));
      }
      // Reached only once the list has resolved, so a null lookup means the code is not in that
      // list.
      if (typeList.getTypeKey(_fragment.getCode()) == null) {
        return Collections.singletonList(DisplayKey.get("BizRules.Validation.TypeKeyExpression.InvalidTypekey", _fragment.getCode(), _fragment.getListName()));
      } else {
        return Collections.emptyList();
      }
    }
  }
}
