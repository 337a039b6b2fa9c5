package com.elnovio._generated.entity;

/**
 * The internal view of a CodeExpressionFragment.
 */
public interface CodeExpressionFragmentInternal extends ExpressionFragmentInternal {
}
