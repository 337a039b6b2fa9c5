package com.elnovio.bizrules.management.versiongraph;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/**
 * This class implements safe Rule Version graph traversing algorithm allowing implementing simple visitor
 */
public abstract class RuleVersionGraphTraverser<T> {

	public enum NodeVisitResult {

		/** Continue visiting going to parent versions */
		CONTINUE {
			@Override
			protected <T> void processNode(RuleVersionNode<T> node, Queue<RuleVersionNode<T>> visitQueue, Set<RuleVersionNode<T>> visited) {
				for (RuleVersionNode<T> parent : node.getParents()) {
					if (visited.contains(parent)) { // has been already visited
						continue;
					}
					if (visited.containsAll(parent.getChildren())) { // all children has been visited, so visit it
						visitQueue.offer(parent);
					}
				}
			}
		},

		/**
		 * Skip nodes ancestors, but still visit other nodes. This DOES NOT mean that all ancestors's children are skipped,
		 * they will be visited if all their children have been visited before.
		 */
		SKIP_ANCESTORS {
			@Override
			protected <T> void processNode(RuleVersionNode<T> node, Queue<RuleVersionNode<T>> visitQueue, Set<RuleVersionNode<T>> visited) {
				Queue<RuleVersionNode<T>> queue = new ArrayDeque<>();
				queue.add(node);
				while (!queue.isEmpty()) {
					RuleVersionNode<T> curNode = queue.poll();
					for (RuleVersionNode<T> parentNode : curNode.getParents()) {
						// Every ancestor is marked visited without calling visit, so none is
						// queued later. The loop covers the whole ancestor set, not just direct
						// parents.
						boolean added = visited.add(parentNode);
						if (added) { // not visited yet
							queue.add(parentNode);
						}
					}
				}
			}
		};

		/**
		 * Prepare next nodes set that will be processed after the current node.
		 *
		 * @param node Current node to add next nodes to visit
		 * @param visitQueue Queue for next nodes to visit
		 * @param visited Set of already visited nodes
		 */
		protected abstract <T> void processNode(RuleVersionNode<T> node, Queue<RuleVersionNode<T>> visitQueue, Set<RuleVersionNode<T>> visited);
	}

	public RuleVersionGraphTraverser() {
	}

	/**
	 * A node is queued only after all its children are visited or marked, so each version is
	 * visited after its children on the way from the head.
	 */
	final void traverse(RuleVersionGraph<T> graph) {
		Queue<RuleVersionNode<T>> visitQueue = createUnprocessedSiblingsQueue();
		Set<RuleVersionNode<T>> visited = new HashSet<>();

		visitQueue.add(graph.getHead());
		while (!visitQueue.isEmpty()) {
			RuleVersionNode<T> curNode = visitQueue.poll();
			// Marking before the visit lets the parents' check on this node's CONTINUE see it
			// among their visited children.
			visited.add(curNode);
			NodeVisitResult visitResult = visit(curNode);
			visitResult.processNode(curNode, visitQueue, visited);
		}
	}

	/**
	 * Visit current node and decide how to go on with its ancestors
	 *
	 * @param node current node to visit
	 *
	 * @return how the ancestors of the provided node are to be processed
	 */
	protected abstract NodeVisitResult visit(RuleVersionNode<T> node);

	/**
	 * Create a Queue implementation that will be used for handling un-processed sibling nodes
	 *
	 * @return Queue to store not yet visited nodes
	 */
	protected Queue<RuleVersionNode<T>> createUnprocessedSiblingsQueue() {
		return new ArrayDeque<>();
	}
}
