package com.elnovio.bizrules.autocomplete;

import com.elnovio.bizrules.autocomplete.ListAutocompleteHandler.ListToken;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterator over the tokens of a parsed list. A sub-context can be started from the current position so that
 * an inner parser can use up several tokens and then hand the new position back to its parent.
 */
final class ListParsingContext implements Iterator<ListAutocompleteHandler.ListToken> {

    /**
     * Null on the base context. A sub-context has its parent here.
     */
    private final ListParsingContext _parent;
    private final ArrayList<ListToken> _list;
    private int _index;

    ListParsingContext(ArrayList<ListToken> list) {
        this(null, list, 0);
    }

    private ListParsingContext(ListParsingContext parent, ArrayList<ListToken> list, int index) {
        _parent = parent;
        _list = list;
        _index = index;
    }

    @Override
    public boolean hasNext() {
        return _index < _list.size();
    }

    @Override
    public ListToken next() {
        return _list.get(_index++);
    }

    @Override
    public void remove() {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * The sub-context shares the token list and starts at the current index. Calling this on a
     * sub-context returns the same object, so contexts never chain more than one level deep.
     */
    ListParsingContext getContextStartingFromNextElement() {
        // If the parent is null, then we are on the base context and thus we need to start a new context.
        // If the parent is not null, then we are already a sub-context and keep using it.
        if (_parent == null) {
            return new ListParsingContext(this, _list, _index);
        }
        return this;
    }

    /**
     * Tokens read through a sub-context are skipped by its parent only once this is called. On the
     * base context it does nothing.
     */
    void consumeTokens() {
        if (_parent != null) {
            _parent._index = _index;
        }
    }
}
