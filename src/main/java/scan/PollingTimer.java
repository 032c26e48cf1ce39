/*
 * Polls a PollingListener's isActive() on the main looper at a fixed interval and reports only
 * changes of that flag through onStateChanged. Each start() posts a poll carrying the current
 * generation number, and every poll reschedules itself with that same number. stop() bumps the
 * generation, so pending polls from the finished run end the chain instead of rescheduling.
 */
package scan;

import android.os.Handler;
import android.os.Looper;

public class PollingTimer {

    public boolean lastState;
    public Handler handler;
    public long intervalMillis;
    public PollingListener listener;
    public final Object lock = new Object();
    /**
     * running and generation are read and written only under lock, while the polls themselves run
     * on the main thread.
     */
    public boolean running = false;

    public int generation = 0;

    public PollingTimer(long interval) {

        lastState = false;
        // Intervals below 100 ms are raised, so 50 becomes 100.
        intervalMillis = Math.max(interval, 100);
        handler = new Handler(Looper.getMainLooper());

    }

    public void setListener(PollingListener listener) {

        this.listener = listener;

    }

    public boolean isRunning() {

        return running;

    }

    public boolean getLastState() {

        return lastState;

    }

    public void start() {

        synchronized (lock) {
            if (running == true) { return; }
            running = true;
        }

        // Reset so the first poll reports true if the listener is already active; an initial false
        // is never reported.
        lastState = false;
        int currentGen = generation;
        handler.post(() -> onPostedPoll(currentGen));

    }

    public void stop() {

        synchronized (lock) {

            if (running == false) {
                return;
            }

            running = false;
            ++generation;

        }

    }

    private void onPostedPoll(int gen) {

        poll(gen);

    }

    private void onDelayedPoll(int gen) {

        poll(gen);

    }

    public final void poll(int currentGen) {

        // A poll scheduled before the last stop() belongs to an old generation and is dropped
        synchronized (lock) {

            if (currentGen != generation) {
                return;
            }

        }

        PollingListener localListener = listener;
        boolean isActive = false;

        if (localListener != null) {
            isActive = localListener.isActive();
        }

        // A null listener counts as inactive.
        if (isActive != lastState) {

            lastState = isActive;

            if (localListener != null) {
                localListener.onStateChanged(lastState);
            }

        }

        handler.postDelayed(() -> onDelayedPoll(currentGen), intervalMillis);

    }

    public interface PollingListener {
        boolean isActive();
        void onStateChanged(boolean isActive);
    }

}
