package com.elnovio.bizrules.management.exim.xml;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.entity.type.EntityUtil;
import com.elnovio.commons.entity.type2.IEntityPropInfoInternal;

import entity.DeployedRuleTag;
import entity.RuleVersion;
import entity.RuleVersionParentEdge;

import gw.api.importing.graph.Element;
import gw.api.importing.graph.Graph;
import gw.api.util.TypeUtil;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.TypeSystem;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

/**
 * A {@link Graph} that provides a filtered view of another {@link Graph} to provide a filtered and complete
 * view of only those elements directly or indirectly reachable from a selected RuleVersion.
 */
class RuleVersionFilteredGraph extends ForwardingGraph {

  /**
   * Ids visible through this view: the requested elements, every type key, and everything reached
   * through dependencies.
   */
  private final Set<String> _elementIds;
  /**
   * RuleVersions reached as dependencies; they are not expanded further and are presented as
   * references.
   */
  private final Set<String> _mustAlreadyExistIds;

  public RuleVersionFilteredGraph(Graph graph, ILinkPropertyInfo ruleLink, Set<String> importingPublicIds) {
    super(graph);

    // Throws IllegalArgumentException when a requested public id has no element in the graph.
    Set<String> elementIds = findElementsByPublicId(graph, importingPublicIds);
    _elementIds = new HashSet<>(elementIds);
    _mustAlreadyExistIds = new HashSet<>();

    SetMultimap<String, String> directDependencies = buildDirectDependencyMap(graph, ruleLink);

    // Always add in TypeKeys, which are just names that don't really change
    for (String id : graph.getElementIds()) {
      if (graph.getElement(id).isTypeKey()) {
        _elementIds.add(id);
      }
    }

    // Breadth-first walk seeded only with the requested elements, so type keys are never expanded.
    // A dependent already in the set is skipped, which ends cycles and means a requested
    // RuleVersion is never marked must-already-exist.
    Queue<String> queue = new ArrayDeque<>(elementIds);
    while (!queue.isEmpty()) {
      String curId = queue.poll();
      for (String dependentId : directDependencies.get(curId)) {
        boolean added = _elementIds.add(dependentId);
        if (!added) {
          continue;
        }
        IEntityType dependentType = getEntityType(graph.getElement(dependentId).getEntityTypeName());
        // Reaching another RuleVersion stops the walk on that branch instead of expanding its
        // dependencies.
        if (TypeUtil.isNominallyOrStructurallyAssignable(RuleVersion.TYPE.get(), dependentType)) {
          _mustAlreadyExistIds.add(dependentId);
        } else {
          queue.add(dependentId);
        }
      }
    }
  }

  @Override
  public Collection<String> getElementIds() {
    return _elementIds;
  }

  @Override
  public Element getElement(final String id) {
    // Ids outside the filtered set are rejected rather than passed to the delegate.
    if (!_elementIds.contains(id)) {
      throw new NoSuchElementException("Unknown id: " + id);
    }
    Element e = super.getElement(id);
    // Only must-already-exist RuleVersions that are full entities in the source become references;
    // the wrapper is rebuilt on every call.
    if (_mustAlreadyExistIds.contains(id) && isSerializedEntity(e)) {
      e = new ForwardingElement(e) {
        @Override
        public boolean isReference() {
          return true;
        }
      };
    }
    return e;
  }

  /**
   * Builds a {@link SetMultimap} from each element in the graph to a list of ids for elements that must always be exported
   * with that element.
   * @param graph The {@link Graph}.
   * @param ruleLink  The {@link ILinkPropertyInfo}.
   * @return The mapping of the element to a list of elements that must be exported.
   */
  private static SetMultimap<String, String> buildDirectDependencyMap(Graph graph, final ILinkPropertyInfo ruleLink) {
    // Link properties are computed once per entity type, since many elements share a type.
    LoadingCache<IEntityType, Set<ILinkPropertyInfo>> linksCache = CacheBuilder.newBuilder()
        .build(new CacheLoader<IEntityType, Set<ILinkPropertyInfo>>() {
          @Override
          public Set<ILinkPropertyInfo> load(IEntityType entityType) throws Exception {
            ImmutableSet.Builder<ILinkPropertyInfo> links = ImmutableSet.builder();
            for (IEntityPropertyInfo prop : EntityUtil.getEntityProperties(entityType)) {
              IEntityPropInfoInternal propInt = InternalMethods.asIEntityPropInfoInternal(prop);
              if (propInt.isLink()) {
                links.add(propInt.asLink());
              }
            }
            return links.build();
          }
        });

    ImmutableSetMultimap.Builder<String, String> dependencies = ImmutableSetMultimap.builder();
    for (String fromId : graph.getElementIds()) {
      Element fromE = graph.getElement(fromId);
      if (!isSerializedEntity(fromE)) {
        continue;
      }
      IEntityType fromType = getEntityType(fromE.getEntityTypeName());
      Set<ILinkPropertyInfo> outgoingLinks = linksCache.getUnchecked(fromType);
      for (ILinkPropertyInfo link : outgoingLinks) {
        String toId = fromE.getAttribute(link.getName());
        if (toId == null) {
          continue;
        }
        Element toE = graph.getElement(toId);
        // Every non-null link makes its target a dependency of the source.
        dependencies.put(fromId, toId);
        boolean toRuleVersion = TypeUtil.isNominallyOrStructurallyAssignable(
            RuleVersion.TYPE.get(), getEntityType(toE.getEntityTypeName()));
        // Only the RuleVersionParentEdge owner and parent links and the DeployedRuleTag link may
        // point at a RuleVersion; any other such link fails the whole build.
        if (toRuleVersion && !isAllowedFKOnRuleVersion(link)) {
          throw new IllegalStateException("Unexpected reference on RuleVersion: " +
              fromType.getName() + "#" + link.getName());
        }
        // Links are also followed backwards, except ruleLink and the parent edge, so a target does
        // not pull in every entity linking to it through those two.
        boolean unidirectionalDependency = link.equals(ruleLink) ||
            link.equals(RuleVersionParentEdge.PARENT_PROP.get());
        if (isSerializedEntity(toE) && !unidirectionalDependency) {
          dependencies.put(toId, fromId);
        }
      }
    }
    return dependencies.build();
  }

  private static boolean isAllowedFKOnRuleVersion(ILinkPropertyInfo link) {
    return link.equals(RuleVersionParentEdge.OWNER_PROP.get()) ||
        link.equals(RuleVersionParentEdge.PARENT_PROP.get()) ||
        link.equals(DeployedRuleTag.RULEVERSION_PROP.get());
  }

  /**
   * Find the elements for the given PublicIds.
   * @param graph The document representing the xml of the graph.
   * @param publicIds The public IDs to get.
   * @return The ids of the elements for the requested public ids.
   */
  private static Set<String> findElementsByPublicId(Graph graph, Set<String> publicIds) {
    Set<String> pendingPublicIds = new HashSet<>(publicIds);
    ImmutableSet.Builder<String> ids = ImmutableSet.builder();
    for (String id : graph.getElementIds()) {
      Element e = graph.getElement(id);
      // Each public id matches once; a later element with the same public id is not selected.
      if (pendingPublicIds.contains(e.getPublicId())) {
        pendingPublicIds.remove(e.getPublicId());
        ids.add(id);
      }
    }
    // Any requested public id left unmatched fails the whole filter.
    if (!pendingPublicIds.isEmpty()) {
      throw new IllegalArgumentException("Beans not found: " + pendingPublicIds);
    }
    return ids.build();
  }

  /**
   * Get a type for its name.
   * @param entityName  The name of the entity to retrieve.
   * @return  The entity type.
   */
  private static IEntityType getEntityType(String entityName) {
    return (IEntityType) TypeSystem.getByFullName(entityName);
  }

  /**
   * Only full entities are expanded or rewritten; references and type keys are left as they are.
   */
  private static boolean isSerializedEntity(Element element) {
    return !element.isReference() && !element.isTypeKey();
  }
}
