package com.galvetro.sdk.corelocation;

/**
 * A value with the time it belongs to.
 */
public class TimedValue<T> {
    public final long time;
    public final T value;

    public TimedValue(long time, T value) {
        this.time = time;
        this.value = value;
    }
}
