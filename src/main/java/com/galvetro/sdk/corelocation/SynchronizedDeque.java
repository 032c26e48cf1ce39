/*
 * Extends ArrayDeque so that the overridden add, peek, poll, clear, isEmpty and size calls each
 * run under the deque's own monitor. Callers can also synchronize on the instance to make several
 * calls atomic, because Java monitors are reentrant.
 */
package com.galvetro.sdk.corelocation;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;

public class SynchronizedDeque<E> extends ArrayDeque<E> {
	public SynchronizedDeque() {
		super();
	}

	@Override
	public void addFirst(E e)
	{
		synchronized (this) {
			super.addFirst(e);
		}
	}

	@Override
	public void addLast(E e)
	{
		synchronized (this) {
			super.addLast(e);
		}
	}

	@Override
	public void clear()
	{
		synchronized (this) {
			super.clear();
		}
	}

	@Override
	public boolean isEmpty()
	{
		synchronized (this) {
			return super.isEmpty();
		}
	}

	@Override
	public @Nullable E peekFirst() {
		synchronized (this) {
			return super.peekFirst();
		}
	}

	@Override
	public @Nullable E peekLast() {
		synchronized (this) {
			return super.peekLast();
		}
	}

	@Override
	public @Nullable E pollFirst() {
		// As with ArrayDeque, returns null when the deque is empty rather than throwing.
		synchronized (this) {
			return super.pollFirst();
		}
	}

	@Override
	public @Nullable E pollLast() {
		synchronized (this) {
			return super.pollLast();
		}
	}

	@Override
	public int size()
	{
		synchronized (this) {
			return super.size();
		}
	}

}
