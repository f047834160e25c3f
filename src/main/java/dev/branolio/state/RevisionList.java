/*
 * The revision rises on set, add, remove, a non-empty clear and touch. Only add, remove and clear
 * also bump AbstractList's modCount, so iterators fail fast on structural changes but not on set.
 */
package dev.branolio.state;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** List backed by an ArrayList that counts its changes in a revision number. */
public final class RevisionList<E> extends AbstractList<E> {
    private final List<E> entries = new ArrayList<>();
    private long revision;

    @Override
    public E get(int index) {
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public E set(int index, E value) {
        E previous = entries.set(index, value);
        revision++;
        return previous;
    }

    @Override
    public void add(int index, E value) {
        entries.add(index, value);
        modCount++;
        revision++;
    }

    @Override
    public E remove(int index) {
        E removed = entries.remove(index);
        modCount++;
        revision++;
        return removed;
    }

    @Override
    public void clear() {
        // An empty clear returns early, so neither counter moves when nothing changes.
        if (entries.isEmpty()) return;
        entries.clear();
        modCount++;
        revision++;
    }

    public long revision() {
        return revision;
    }

    /** Bumps the revision after an element was changed in place. */
    public void touch() {
        revision++;
    }
}
