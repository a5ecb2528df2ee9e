// Stand-in for androidx.collection's ArraySet iterator (internal), used only by BackgroundTask's library
// branch 2, not by the app itself.
package r;

import java.util.Collection;
import java.util.Iterator;

public final class b_2<T> implements Iterator<T> {
    private final Iterator<T> iterator;

    public b_2(Collection<T> set) {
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
