package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.entity.ITypeList;
import gw.entity.TypeKey;

/**
 * A type key is stored as list name plus code; if either is null, no key results.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface TypeKeyExpressionFragmentDomainMethods extends ExpressionFragmentDomainMethods {

    /**
     * Returns a typelist for the TypeKey used by this expression.
     */
    ITypeList getTypeList();


    /**
     * Returns the TypeKey used in this expression.
     */
    TypeKey getTypeKeyValue();


    /**
     * Set the TypeKey used in this expression.
     */
    void setTypeKeyValue(final TypeKey typeKey);
}
