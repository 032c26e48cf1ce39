/*
 * Produces a linearly interpolated float vector at a target time that only moves forward, from
 * samples with increasing timestamps. addSample appends samples and setTargetTime advances the
 * target, and both rerun interpolate. interpolate drops samples older than the one just before the
 * target, then blends that sample with the next one. The state is EMPTY when no sample is at or
 * before the target, WAITING until a later sample arrives, and READY once a result exists.
 */
package com.galvetro.sdk.corelocation;

import java.util.ArrayDeque;

public class InterpolatingBuffer {
	public final ArrayDeque<TimedValue<float[]>> samples;
	public long targetTime = -1;
	public float[]                     result = null;

	public static final int STATE_EMPTY = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_READY = 2;

	public int state;

	public boolean             dirty = false;

	public InterpolatingBuffer()
	{
		samples = new ArrayDeque<>(1000);
		// A new buffer starts in WAITING rather than EMPTY.
		state = STATE_WAITING;
	}

	public void setTargetTime(long time) {
		// An equal or earlier time is ignored, so the target never moves backwards.
		if (time<=targetTime) {
			return;
		}

		targetTime = time;
		dirty = true;

		interpolate();
	}

	public float[] getResult() {
		if (state==STATE_READY) {
			float[] copy = new float[result.length];
			System.arraycopy(result, 0, copy, 0, result.length);
			return copy;
		}
		return null;
	}

	public void clear()
	{
		samples.clear();

		targetTime = -1;
		result = null;
		state = STATE_WAITING;
		dirty = false;
	}

	public void addSample(long time, float[] payload) {

		if (payload==null) {
			return;
		}
		if (time<0) {
			return;
		}

		// A sample whose time is not later than the last one is dropped without notice.
		if ((samples.isEmpty()) ||
			((!samples.isEmpty()) && (samples.peekLast().time<time)))
		{
			samples.addLast(new TimedValue<>(time, payload));
		}

		interpolate();
	}

	public final void interpolate()
	{
		if (samples.isEmpty()) {
			return;
		}

		// dirty stays true while WAITING, so the next added sample retries the pending target.
		if (!dirty) {
			return;
		}

		int numToRemove = 0;
		TimedValue<float []> last = null;
		TimedValue<float []> current = null;

		for (TimedValue<float []> element: samples) {
			if (element.time>targetTime) {
				current = element;
				break;
			}
			else {
				++numToRemove;
				last = element;
			}
		}

		// Removes all but the last sample at or before the target. With samples at 10, 20 and 30
		// and a target of 25, only 10 goes, leaving 20 and 30 as the bracket.
		for (int j=numToRemove; j>1; --j) {
			samples.pollFirst();
		}

		if (last==null) {
			dirty = false;
			state = STATE_EMPTY;
			return;
		}

		// On an exact match, result is a copy of the sample's array, so a later interpolation
		// into result leaves the sample whole. getResult hands out a copy.
		if (last.time==targetTime) {
			state = STATE_READY;
			result = last.value.clone();
			return;
		}

		if (current==null) {
			state = STATE_WAITING;
			return;
		}


		dirty = false;
		state = STATE_READY;

		// With samples at 20 and 30 and a target of 25, the ratio is 0.5 and each element lands
		// midway between them.
		float ratio = (targetTime-last.time)*1.0f/(current.time-last.time);

		// The result array is reused and sized from the first sample, so every payload is expected
		// to have the same length.
		if (result==null) {
			result = new float[last.value.length];
		}

		for (int j=0; j<result.length; ++j) {
			result[j] = last.value[j]+(current.value[j]-last.value[j])*ratio;
		}


	}

	public long getEarliestTime() {
		if (samples.isEmpty()) {
			return -1;
		}

		return samples.peekFirst().time;
	}

	public long getTargetTime() {
		return targetTime;
	}

	public int getState() {
		return state;
	}

	public int getSampleCount() {
		return samples.size();
	}

}
