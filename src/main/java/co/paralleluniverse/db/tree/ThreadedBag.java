/*
 * Collects elements from many threads without sharing a list between them. Each thread's adds go
 * to its own ArrayList, kept in a concurrent map keyed by thread id and created on that thread's
 * first add. size, isEmpty and the iterator walk every per-thread list. Removal, clearing and
 * lookup all throw UnsupportedOperationException.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.concurrent.util.MapUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentMap;

/**
 * An unordered collection in which each thread adds to its own mini-collection.
 * This class does not allow for removal of elements. 
 * 
 * @param <E> the element type
 */
public class ThreadedBag<E> extends AbstractCollection<E> {
    private final ConcurrentMap<Long, Collection<E>> colls = MapUtil.newConcurrentHashMap();

    @Override
    public int size() {
        int size = 0;
        // Sums the per-thread sizes, e.g. lists of 3 and 5 elements give 8.
        for (Collection<E> coll : colls.values())
            size += coll.size();
        return size;
    }

    @Override
    public boolean isEmpty() {
        // A thread's list can exist yet be empty, e.g. after addAll of an empty collection, so
        // each list is checked rather than the map itself.
        for (Collection<E> coll : colls.values())
            if (!coll.isEmpty())
                return false;
        return true;
    }

    @Override
    public boolean add(E e) {
        return getCollection().add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return getCollection().addAll(c);
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // i stays null until the first list is reached and moves to the next list's iterator
            // once the current one runs out.
            private Iterator<Collection<E>> ci = colls.values().iterator();
            private Iterator<E> i = null;

            @Override
            public boolean hasNext() {
                setIterator();
                if (i == null)
                    return false;
                return i.hasNext();
            }

            @Override
            public E next() {
                setIterator();
                // i is null here only when no thread has added anything; once the last list is
                // exhausted, i.next throws NoSuchElementException itself.
                if (i == null)
                    throw new NoSuchElementException();
                return i.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            private void setIterator() {
                // skip over exhausted or empty per-thread collections
                while ((i == null || !i.hasNext()) && ci.hasNext())
                    i = ci.next().iterator();
            }
        };
    }

    private Collection<E> getCollection() {
        // Thread ids can be reused after a thread ends, so a later thread may append to an earlier
        // thread's list.
        final long tid = Thread.currentThread().getId();
        Collection<E> coll = colls.get(tid);
        if (coll == null) {
            coll = new ArrayList<E>();
            // If two calls race for the same id, putIfAbsent keeps the first list stored and this
            // call switches to it, dropping its own new list.
            Collection<E> tmp = colls.putIfAbsent(tid, coll);
            if (tmp != null)
                coll = tmp;
        }
        return coll;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }
}
