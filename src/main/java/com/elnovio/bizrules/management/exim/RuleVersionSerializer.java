package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;

import entity.KeyableBean;

import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Generic importer and exporter for rule version trees.
 */
public interface RuleVersionSerializer
{
  /**
   * Export a single {@code RuleVersionGraph} to the given {@code outputStream}.
   *
   * @param ruleVersionGraph    The graph to export.
   * @param iteratorFactory     Factory used to create a version iterator which will iterate over the entire tree to
   *                            be exported.
   * @param outputStream        Where the exported data should be written.
   * @param exportedBeanVisitor A visitor receiving the beans that have been exported.
   */
  void exportVersionGraph( RuleVersionGraph<Key> ruleVersionGraph, RuleVersionIterator.Factory iteratorFactory,
                           OutputStream outputStream, Consumer<KeyableBean> exportedBeanVisitor )
      throws IOException;


  /**
   * Import exported rule versions data from {@code inputStream} into a single iterable database tree, given by the
   * foreign key
   * {@code versionTreeRootFK}.
   *
   * @param versionTreeRootFK      Foreign key linking to the root version of the glob to which the new versions will
   *                               be added.
   * @param inputStream            Where the exported data must be read from.
   * @param bundle                 The bundle to work in
   * @param rulesToImport          The Set of rules to import
   */
  void importVersions( ILinkPropertyInfo versionTreeRootFK, InputStream inputStream,
                       Bundle bundle, Optional<Set<String>> rulesToImport )
      throws IOException;

  /**
   * A way to import versions when re-creation or replacement of rule versions is guaranteed to not take place.
   *
   * @param importClusterFK        Foreign key linking to the root of the cluster intended for the import
   * @param inputStream            Where the exported data must be read from.
   * @param bundle                 The bundle to work in
   * @param rulesToImport          The Set of rules to import
   */
  void importVersionsNoDuplicates( ILinkPropertyInfo importClusterFK, InputStream inputStream,
                                   Bundle bundle, Optional<Set<String>> rulesToImport )
      throws IOException;
}
