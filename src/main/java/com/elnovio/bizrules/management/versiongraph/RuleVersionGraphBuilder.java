/*
 * Collects version entries with their parent ids and a head id, then builds the node graph
 * reachable from the head. build walks depth-first with an explicit stack and creates a node only
 * after all its parents exist, so each RuleVersionNode gets its finished parent list at
 * construction. Entries not reachable from the head are never built, and withHead must be called
 * before build.
 */
package com.elnovio.bizrules.management.versiongraph;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class RuleVersionGraphBuilder<T> {

	private Map<String, NodeInfo<T>> _nodes;
	private String _headId;

	private RuleVersionGraphBuilder() {
		_nodes = new HashMap<>();
	}

	public static <T> RuleVersionGraphBuilder<T> create() {
		return new RuleVersionGraphBuilder<>();
	}

	public RuleVersionGraphBuilder<T> addNode(String id, T data, String... parents) {
		return addNode(id, data, Arrays.asList(parents));
	}

	public RuleVersionGraphBuilder<T> addNode(String id, T data, List<String> parents) {
		NodeInfo<T> node = new NodeInfo<>(id, data, ImmutableList.copyOf(parents));
		// A second addNode with the same id replaces the earlier entry.
		_nodes.put(node.id, node);
		return this;
	}

	public RuleVersionGraphBuilder<T> withHead(String id) {
		_headId = id;
		return this;
	}

	public RuleVersionGraph<T> build() {
		if (_headId == null) {
			throw new IllegalArgumentException("Head is not specified");
		}
		Map<String, NodeInfo<T>> nodes = ImmutableMap.copyOf(_nodes);
		Map<String, RuleVersionNode<T>> built = new HashMap<>();

		Deque<String> stack = new ArrayDeque<>();
		Set<String> onStack = new HashSet<>();

		// The stack holds the path from the head to the node being resolved, and onStack mirrors
		// it for constant-time cycle checks.
		putOnStack(null, _headId, stack, onStack);
		while (!stack.isEmpty()) {
			String id = stack.peekLast();
			NodeInfo<T> info = nodes.get(id);
			if (info == null) {
				throw new IllegalArgumentException("Version: " + id + " not found");
			}

			boolean ready = true;
			ImmutableList.Builder<RuleVersionNode<T>> parents = ImmutableList.builder();
			for (String pId : info.parentIds) {
				RuleVersionNode<T> pNode = built.get(pId);
				if (pNode == null) {
					// Only the first unbuilt parent is pushed, and this node is revisited after
					// it. For example, head C with parents A and B: C pushes A, A is built, C
					// pushes B, B is built, then C is built with [A, B].
					putOnStack(id, pId, stack, onStack);
					ready = false;
					break;
				}
				parents.add(pNode);
			}

			if (ready) {
				String removedId = stack.pollLast();
				if (!Objects.equals(id, removedId)) {
					throw new IllegalStateException("Unexpected case: id = " + id + ", removedId = " + removedId);
				}
				onStack.remove(info.id);
				built.put(info.id, new RuleVersionNode<>(info.id, info.data, parents.build()));
			}
		}
		RuleVersionNode<T> headNode = built.get(_headId);
		if (headNode == null) {
			throw new IllegalStateException("Unexpected case");
		}

		return new RuleVersionGraph<>(headNode);
	}

	private void putOnStack(String curId, String idToPut, Deque<String> stack, Set<String> onStack) {
		// An id already on the stack lies on the current path, so meeting it again means a cycle,
		// such as A -> B -> A. Parents that are already built are found in the built map first and
		// are never pushed again.
		boolean added = onStack.add(idToPut);
		if (added) {
			stack.add(idToPut);
		} else {
			throw new IllegalArgumentException("Cycle detected, one reference is " + curId + " -> " + idToPut);
		}
	}

	private static class NodeInfo<T> {

		public final String id;
		public final T data;
		public final List<String> parentIds;

		private NodeInfo(String id, T data, List<String> parents) {
			this.id = id;
			this.data = data;
			this.parentIds = parents;
		}
	}
}
