/*
 * Serializes rule versions to XML and imports them back. Export collects the graph's node keys,
 * writes each bean from the factory's iterator to an XML writer, reports each bean to a callback,
 * and copies the finished XML to the output stream. Import parses the stream into an in-memory
 * graph, optionally narrows it to the requested public ids and their dependencies, and looks up
 * matching entities already stored. It then hands the graph to ImportingUtil.processImport with a
 * helper that resolves those entities and applies the duplicate rule.
 */
package com.elnovio.bizrules.management.exim.xml;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.io.ByteStreams;
import com.elnovio.bizrules.management.exim.RuleVersionIterator;
import com.elnovio.bizrules.management.exim.RuleVersionSerializer;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exim.PublicIdFinder;
import com.elnovio.pl.system.query.CoreFinder;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.EffDatedBranch;
import entity.KeyableBean;

import gw.api.importing.ImportingUtil;
import gw.api.importing.ImportingUtilHelper;
import gw.api.importing.graph.Element;
import gw.api.importing.graph.Graph;
import gw.api.importing.graph.MapBackedGraph;
import gw.api.locale.DisplayKey;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.TypeSystem;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public class RuleVersionXmlSerializer implements RuleVersionSerializer {

  @Override
  public void exportVersionGraph(RuleVersionGraph<Key> graph,
                                 RuleVersionIterator.Factory iteratorFactory,
                                 OutputStream outputStream,
                                 Consumer<KeyableBean> beanExportedCallback)
      throws IOException {
    // A set collapses nodes reached more than once, so each key is given to the iterator factory a
    // single time.
    Set<Key> ruleVersionKeys = new HashSet<>();
    graph.traverse(new RuleVersionGraphTraverser<Key>() {
      @Override
      protected NodeVisitResult visit(RuleVersionNode<Key> node) {
        ruleVersionKeys.add(node.getData());
        return NodeVisitResult.CONTINUE;
      }
    });

    // The writer is created outside the try, so the finally block only runs once a writer exists
    // to release.
    RuleVersionXmlWriter exporter = new RuleVersionXmlWriter();
    try {
      RuleVersionIterator iterator = iteratorFactory.create(ruleVersionKeys);
      while (iterator.hasNext()) {
        KeyableBean bean = iterator.next();
        exporter.createElement(bean);
        // The callback runs right after each bean's element is created, in iterator order.
        beanExportedCallback.accept(bean);
      }

      exporter.finishExport(ReadOnlyBundle.getSharedInstance());
      // ByteStreams.copy leaves both streams open; the caller keeps ownership of outputStream.
      ByteStreams.copy(exporter.getInputStream(), outputStream);
    } finally {
      // Resources are released whether writing and copying succeed or throw.
      exporter.releaseResources();
    }
  }

  @Override
  public void importVersions(ILinkPropertyInfo ruleLink, InputStream inputStream, Bundle bundle,
                             Optional<Set<String>> publicIdsToImport) {
    // The two import entry points differ only in the allowDuplicates flag, which the helper
    // returns from duplicateIsOkay.
    importVersionImpl(ruleLink, inputStream, bundle, publicIdsToImport, true);
  }

  @Override
  public void importVersionsNoDuplicates(ILinkPropertyInfo ruleLink, InputStream inputStream, Bundle bundle,
                                         Optional<Set<String>> publicIdsToImport) {
    importVersionImpl(ruleLink, inputStream, bundle, publicIdsToImport, false);
  }

  private void importVersionImpl(ILinkPropertyInfo ruleLink, InputStream inputStream, Bundle bundle,
                             Optional<Set<String>> publicIdsToImport, boolean allowDuplicates) {
    // The whole input is parsed into an in-memory graph before anything is filtered or imported.
    Graph graph = new MapBackedGraph(RuleVersionXmlSerializer.class.getName(), inputStream);
    if (publicIdsToImport.isPresent()) {
      // When public ids are given, the graph becomes a filtered view. It holds their elements,
      // their dependency closure and all type keys, and reached rule versions are turned into
      // references. An unknown public id throws IllegalArgumentException. An empty Optional
      // imports every element.
      graph = new RuleVersionFilteredGraph(graph, ruleLink, publicIdsToImport.get());
    }

    // Lookups run against the possibly filtered graph, so only elements that will be imported are
    // queried.
    Table<IEntityType, String, Key> existingKeys = loadExistingKeys(graph);

    ImportingUtil.processImport(graph, new ImportingUtilHelperImpl(existingKeys, allowDuplicates), false,
        bundle);
  }

  private Table<IEntityType, String, Key> loadExistingKeys(Graph graph) {
    Multimap<IEntityType, String> ids = HashMultimap.create();
    for (String id : graph.getElementIds()) {
      Element element = graph.getElement(id);
      // Type keys are skipped because they are not looked up by public id.
      if (element.isTypeKey()) {
        continue;
      }
      IEntityType entityType = (IEntityType) TypeSystem.getByFullNameIfValid(element.getEntityTypeName());
      // An entity type name that does not resolve yields null and is skipped here rather than
      // failing the lookup.
      if (entityType == null) {
        continue;
      }
      // Grouping public ids by type lets the loop below issue one finder query per entity type.
      // For example, three rule versions and two tags give two queries. The HashMultimap also
      // drops repeated public ids.
      ids.put(entityType, element.getPublicId());
    }
    Table<IEntityType, String, Key> keys = HashBasedTable.create();
    CoreFinder<?> finder = PLDependencies.getCoreFinder();
    for (Map.Entry<IEntityType, Collection<String>> e : ids.asMap().entrySet()) {
      List<PublicIdFinder.PublicIdKey> publicIdKeys = finder.baseFindPublicIdKeys(e.getKey(),
          Iterables.toArray(e.getValue(), String.class));
      for (PublicIdFinder.PublicIdKey key : publicIdKeys) {
        // Only public ids found in the database get a row; a missing id leaves no entry, which
        // findEntityById reports as empty.
        keys.put(e.getKey(), key.getPublicId(), key.getId());
      }
    }
    return keys;
  }

  private static class ImportingUtilHelperImpl implements ImportingUtilHelper {

    private final Table<IEntityType, String, Key> _existingKeys;
    private final boolean _allowDuplicates;

    public ImportingUtilHelperImpl(Table<IEntityType, String, Key> existingKeys, boolean allowDuplicates) {
      _existingKeys = existingKeys;
      _allowDuplicates = allowDuplicates;
    }

    @Override
    public boolean duplicateIsOkay(KeyableBean bean) {
      // Every bean gets the same answer, fixed when the helper is built.
      return _allowDuplicates;
    }

    @Override
    public boolean overrideDatabase(KeyableBean bean) {
      return false;
    }

    @Override
    public EffDatedBranch getEffDatedBranchContext() {
      return null;
    }

    @Override
    public void setIdOnBean(KeyableBean bean, String id) {
      // do nothing
    }

    @Override
    public boolean excludeFromReferenceEntity(IEntityType entityType) {
      return false;
    }

    @Override
    public boolean handleVirtualLink(ILinkPropertyInfo propertyInfo) {
      return true;
    }

    @Override
    public Optional<KeyableBean> findEntityById(IEntityType entityType, String publicId) {
      // The table is keyed by the exact entity type used in the query, so a type that was not
      // queried finds nothing.
      Key key = _existingKeys.get(entityType, publicId);
      if (key == null) {
        return Optional.empty();
      } else {
        // The bean is loaded through the shared read-only bundle; ofNullable turns a key that
        // loads no bean into an empty result.
        return Optional.ofNullable(ReadOnlyBundle.getSharedInstance().loadBean(key));
      }
    }

    @Override
    public void handleTypeCodeNotFound(String typeKeyCode, String typelist) {
      // An unknown type code aborts the import with a localized user message naming the code and
      // its typelist.
      throw new UserDisplayableException(DisplayKey.get("BizRules.Import.TypeCodeNotFound", typeKeyCode, typelist));
    }
  }
}
