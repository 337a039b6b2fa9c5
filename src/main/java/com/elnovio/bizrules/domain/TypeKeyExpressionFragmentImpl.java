/*
 * Stores a typekey as two strings, list name and code, and rebuilds the TypeKey on read by
 * resolving the type list through the type system. Setting, merging and equality all work on those
 * two strings only.
 */
package com.elnovio.bizrules.domain;

import entity.ExpressionFragment;
import entity.TypeKeyExpressionFragment;

import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.TypeSystem;

import java.util.Objects;

public class TypeKeyExpressionFragmentImpl extends ExpressionFragmentImpl<TypeKeyExpressionFragment> implements TypeKeyExpressionFragmentDomainMethods {

  public TypeKeyExpressionFragmentImpl(TypeKeyExpressionFragment owner) {
    super(owner);
  }

  @Override
  public ITypeList getTypeList() {
    final String listName = getOwner().getListName();
    if (listName == null) {
      return null;
    }
    // Example: list name "RuleStatus" resolves "typekey.RuleStatus"; the result is cast to a type
    // list.
    return (ITypeList) TypeSystem.parseType("typekey." + listName);
  }

  @Override
  public TypeKey getTypeKeyValue() {
    final TypeKeyExpressionFragment fragment = getOwner();
    final ITypeList list = getTypeList();
    // If either the list or the code is missing, the result is null rather than a partial value.
    if (list == null || fragment.getCode() == null) {
      return null;
    }

    return list.getTypeKey(fragment.getCode());
  }

  @Override
  public void setTypeKeyValue(final TypeKey typeKey) {
    // Null clears both strings, so getTypeKeyValue returns null afterwards.
    if (typeKey == null) {
      getOwner().setListName(null);
      getOwner().setCode(null);
    } else {
      getOwner().setListName(typeKey.getListName());
      getOwner().setCode(typeKey.getCode());
    }
  }

  @Override
  public void merge(final TypeKeyExpressionFragment other) {
    // Copies both strings as they are, nulls included, replacing this fragment's value.
    getOwner().setListName(other.getListName());
    getOwner().setCode(other.getCode());
  }

  @Override
  public boolean equalsTo(final ExpressionFragment other) {
    if (other instanceof TypeKeyExpressionFragment) {
      TypeKeyExpressionFragment o = (TypeKeyExpressionFragment) other;
      // Compares only list name and code, so two fragments holding the same typekey are equal.
      return Objects.equals(getOwner().getListName(), o.getListName()) &&
          Objects.equals(getOwner().getCode(), o.getCode());
    }
    return false;
  }
}
