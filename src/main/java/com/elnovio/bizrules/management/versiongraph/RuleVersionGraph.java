package com.elnovio.bizrules.management.versiongraph;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elnovio.commons.util.MutableReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Graph of rule versions reached from the head through parent links. Every traversal starts at the
 * head and moves toward older versions.
 */
public class RuleVersionGraph<T> {

    private final RuleVersionNode<T> _head;

    RuleVersionGraph(RuleVersionNode<T> head) {
        _head = head;
    }

    public RuleVersionNode<T> getHead() {
        return _head;
    }

    public void traverse(RuleVersionGraphTraverser<T> traverser) {
        traverser.traverse(this);
    }

    /**
     * Matches by id, not node identity, since the two graphs hold separate node objects. Skipping
     * ancestors of a match keeps only the nearest shared versions: with C -> B -> A here and both
     * B and A in the other graph, the result is just B.
     */
    public Set<RuleVersionNode<T>> findBestCommonAncestorsWith(RuleVersionGraph<?> other) {
        Set<String> otherIds = other.getAllVersionIds();
        ImmutableSet.Builder<RuleVersionNode<T>> commonAncestors = ImmutableSet.builder();
        traverse(new RuleVersionGraphTraverser<T>() {
            @Override
            protected NodeVisitResult visit(RuleVersionNode<T> node) {
                if (otherIds.contains(node.getId())) {
                    commonAncestors.add(node);
                    return NodeVisitResult.SKIP_ANCESTORS;
                } else {
                    return NodeVisitResult.CONTINUE;
                }
            }
        });
        return commonAncestors.build();
    }

    /**
     * Looks for rule versions from this graph that are not ancestor of {@code ancestors}
     *
     * @param ancestors Version nodes used as search roots
     * @return List of RuleVersions that are not ancestor for {@code ancestors}
     * @throws IllegalArgumentException if some of {@code ancestors} are not found in this graph
     */
    public List<RuleVersionNode<T>> findAllDescendantVersions(Set<? extends RuleVersionNode<?>> ancestors) {
        return findAllDescendantVersionsById(ancestors.stream().map(RuleVersionNode::getId).collect(Collectors.toSet()));
    }

    /**
     * Looks for rule versions from this graph that are not ancestor of {@code ancestorIds}
     *
     * @param ancestorIds Version ids of version nodes is used as search roots
     * @return List of RuleVersions that are not ancestor for {@code ancestorIds}
     * @throws IllegalArgumentException if some of {@code ancestorIds} are not found in this graph
     */
    public List<RuleVersionNode<T>> findAllDescendantVersionsById(Set<String> ancestorIds) {
        // Every id must be met by the traversal. An id lying behind another given id is only
        // marked visited, never visited, so it counts as not found: with C -> B -> A and ids {B,
        // A} this throws. An empty set returns every version.
        Set<String> foundAncestorIds = new HashSet<>();
        ImmutableList.Builder<RuleVersionNode<T>> foundVersions = ImmutableList.builder();
        traverse(new RuleVersionGraphTraverser<T>() {
            @Override
            protected NodeVisitResult visit(RuleVersionNode<T> node) {
                // Given nodes and everything behind them are left out; with C -> B -> A and ids
                // {B}, the result is [C].
                if (ancestorIds.contains(node.getId())) {
                    foundAncestorIds.add(node.getId());
                    return NodeVisitResult.SKIP_ANCESTORS;
                } else {
                    foundVersions.add(node);
                    return NodeVisitResult.CONTINUE;
                }
            }
        });
        Set<String> notFoundAncestorIds = Sets.difference(ancestorIds, foundAncestorIds).immutableCopy();
        if (!notFoundAncestorIds.isEmpty()) {
            throw new IllegalArgumentException("Not found common ancestors: " + notFoundAncestorIds);
        }
        return foundVersions.build();
    }

    private Set<String> getAllVersionIds() {
        ImmutableSet.Builder<String> ids = ImmutableSet.builder();
        traverse(new RuleVersionGraphTraverser<T>() {
            @Override
            protected NodeVisitResult visit(RuleVersionNode<T> node) {
                ids.add(node.getId());
                return NodeVisitResult.CONTINUE;
            }
        });
        return ids.build();
    }

    public boolean hasVersionWithId(String id) {
        // A holder is used because the anonymous visitor can only capture effectively final
        // locals.
        MutableReference<Boolean> result = new MutableReference<>(false);
        traverse(new RuleVersionGraphTraverser<T>() {
            @Override
            protected NodeVisitResult visit(RuleVersionNode<T> node) {
                if (node.getId().equals(id)) {
                    result.set(true);
                }
                // Once the id is found, every later node skips its ancestors, which cuts the walk
                // short; the traversal itself cannot be stopped.
                return result.get() ? NodeVisitResult.SKIP_ANCESTORS : NodeVisitResult.CONTINUE;
            }
        });
        return result.get();
    }
}
