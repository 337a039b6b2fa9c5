/*
 * A node in a version graph that holds an id, a payload, its ordered parents and a set of children
 * filled in by the children's constructors.
 */
package com.elnovio.bizrules.management.versiongraph;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RuleVersionNode<T> {

	private final String _id;
	private final Set<RuleVersionNode<T>> _children = new HashSet<>();
	private final List<RuleVersionNode<T>> _parents;
	private final T _data;


	RuleVersionNode(String id, T data, List<RuleVersionNode<T>> parents) {
		this._id = id;
		this._data = data;
		this._parents = parents;
		// Each new node adds itself to its parents' child sets, so a parent's children are
		// complete only once every node naming it has been built. No equals is overridden, so a
		// parent listed twice holds this node once.
		for (RuleVersionNode<T> parent : _parents) {
			parent._children.add(this);
		}
	}

	public String getId() {
		return _id;
	}

	public T getData() {
		return _data;
	}

	Set<RuleVersionNode<T>> getChildren() {
		return Collections.unmodifiableSet(_children);
	}

	public List<RuleVersionNode<T>> getParents() {
		return _parents;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", _id)
				.add("data", _data)
				.add("parentIds", _parents.stream().map(RuleVersionNode::getId).collect(Collectors.joining(", ")))
				.toString();
	}
}
