/*
 * Injectable ValueHolder backed by a public long field that starts at 0 and can also be read or
 * written directly.
 */
package app.sync;

import javax.inject.Inject;

public final class ValueHolderImpl implements ValueHolder {
    public long value;

    @Inject
    public ValueHolderImpl() {
    }

    @Override
    public long getValue() {
        return this.value;
    }

    @Override
    public void setValue(long value) {
        this.value = value;
    }
}
