/*
 * Computes one checksum over the rule versions of a version graph. It first collects every node's
 * key from the graph, then asks the factory for an iterator over those keys. Each bean the
 * iterator yields is fed to a checksum exporter, the export is finished, and the exporter's
 * checksum is returned. These are the same collect, iterate and finish steps as the XML
 * serializer's export.
 */
package com.elnovio.bizrules.management.exim.validation;

import com.elnovio.bizrules.management.exim.RuleVersionIterator;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.KeyableBean;

import gw.api.importing.ChecksumXmlExporter;
import gw.pl.persistence.core.Key;

import java.util.HashSet;
import java.util.Set;

public class RuleVersionXmlChecksumCalculator {

  public long calculateRuleChecksum(RuleVersionGraph<Key> graph, RuleVersionIterator.Factory iteratorFactory) {
    // A set collapses keys reached more than once, so each rule version is handed to the iterator
    // factory a single time.
    Set<Key> ruleVersionKeys = new HashSet<>();
    graph.traverse(new RuleVersionGraphTraverser<Key>() {
      @Override
      protected NodeVisitResult visit(RuleVersionNode<Key> node) {
        ruleVersionKeys.add(node.getData());
        return NodeVisitResult.CONTINUE;
      }
    });

    // Try-with-resources closes the exporter even when iteration, element creation or finishing
    // throws.
    try (ChecksumXmlExporter exporter = new ChecksumXmlExporter()) {
      RuleVersionIterator iterator = iteratorFactory.create(ruleVersionKeys);
      while (iterator.hasNext()) {
        KeyableBean bean= iterator.next();
        exporter.createElement(bean);
      }

      // Finishing happens only after the last element is created and before the checksum is read.
      exporter.finishExport(ReadOnlyBundle.getSharedInstance());
      return exporter.getChecksum();
    }
  }
}
