// Stand-in for androidx.collection's ArraySet iterator (internal), used only by BackgroundTask's library
// branch 2, not by the app itself.
package collection;

import java.util.Collection;
import java.util.Iterator;

public final class ArraySetIterator<T> implements Iterator<T> {
    private final Iterator<T> iterator;

    public ArraySetIterator(Collection<T> set) {
        this.iterator = set.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }
}
