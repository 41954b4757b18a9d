/*
 * asSequence exposes an iterator as a sequence and passes it through constrainOnce. constrainOnce
 * wraps any sequence not already a ConsumeOnceSequence, so a second iterator() call fails instead
 * of handing back a partly used iterator.
 */
package sequence;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public class Sequences {

    public static final <T> Sequence<T> asSequence(final Iterator<? extends T> $this$asSequence) {
        return constrainOnce(new Sequence<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public Iterator<T> iterator() {
                // The same iterator object comes back on every call, which is why the result must
                // be limited to one use.
                return (Iterator<T>) $this$asSequence;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> $this$constrainOnce) {
        // Already-limited sequences are returned as they are, so wrapping never stacks.
        return $this$constrainOnce instanceof ConsumeOnceSequence ?
                (Sequence<T>) $this$constrainOnce : new ConsumeOnceSequence<>($this$constrainOnce);
    }
}
