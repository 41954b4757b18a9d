package sequence;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link Sequence} whose iterator() function can only be called once.
 * If an attempt is made to call the iterator() function more than once, an exception is thrown.
 */
public final class ConsumeOnceSequence<T> implements Sequence<T> {
    public final AtomicReference<Sequence<T>> sequenceRef;

    @SuppressWarnings("unchecked")
    public ConsumeOnceSequence(Sequence<? extends T> sequence) {
        sequenceRef = new AtomicReference<>((Sequence<T>) sequence);
    }

    @Override
    public Iterator<T> iterator() {
        // getAndSet hands the source to exactly one caller, even under concurrent calls; every
        // later call sees null and throws.
        Sequence<T> sequence = sequenceRef.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return sequence.iterator();
    }
}
