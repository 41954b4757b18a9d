/*
 * Lazily maps a source sequence: each iterator() call opens a new source iterator, and each next()
 * pulls one source element and applies the transformer to it. Nothing is computed ahead, and the
 * transformer runs once per element actually consumed.
 */
package sequence;

import java.util.Iterator;

import kotlin.sequences.Sequence;

import kotlin.jvm.functions.Function1;

/**
 * A sequence that maps each element of the source sequence through the transformer.
 */
public final class TransformingSequence<T, R> implements Sequence<R> {

    public final Sequence<T> source;
    public final Function1<T, R> transformer;

    @SuppressWarnings("unchecked")
    public TransformingSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        this.source = (Sequence<T>) sequence;
        // The cast through raw Function1 narrows the wildcard type for storage; since the
        // transformer accepts any supertype of T, calling it with a T is valid.
        this.transformer = (Function1<T, R>) ((Function1) transformer);
    }

    @Override
    public Iterator<R> iterator() {
        return new Iterator<R>() {
            // The source iterator opens when iterator() is called; a second iterator re-reads the
            // source only if the source allows that, and a consume-once source throws instead.
            public final Iterator<T> sourceIterator = TransformingSequence.getSource(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                // The mapped sequence ends exactly when the source ends, e.g. a three-element
                // source gives three mapped values.
                return sourceIterator.hasNext();
            }

            @Override
            @SuppressWarnings("unchecked")
            public R next() {
                return (R) TransformingSequence.getTransformer(TransformingSequence.this).invoke(sourceIterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }

    /**
     * Static accessors that let the anonymous iterator reach the outer instance's fields.
     */
    public static final Sequence getSource(TransformingSequence $this) {
        return $this.source;
    }

    public static final Function1 getTransformer(TransformingSequence $this) {
        return $this.transformer;
    }

}
