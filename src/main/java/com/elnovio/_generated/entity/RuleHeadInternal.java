package com.elnovio._generated.entity;

/**
 * The internal view of a RuleHead.
 */
public interface RuleHeadInternal {
}
