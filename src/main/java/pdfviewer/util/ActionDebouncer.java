package pdfviewer.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs only the latest of a burst of actions: once no newer action came for the debounce time, or
 * at the latest the dead-man time after the first action that was held back, so a steady stream of
 * actions still runs one now and then. Actions run on this debouncer's own timer thread.
 */
public final class ActionDebouncer {
    private final int debounceMillis;
    private final int deadManMillis;
    private final Timer timer;

    /**
     * The action waiting to run, and the timer task that will run it; both null when nothing is
     * pending.
     */
    private TimerTask pendingAction;
    private TimerTask scheduledTask;
    /**
     * When the first action of the current burst was held back, from System.nanoTime in millis.
     */
    private long firstPendingAtMillis;

    public ActionDebouncer(int debounceMillis, int deadManMillis, String name) {
        this.debounceMillis = debounceMillis;
        this.deadManMillis = deadManMillis;
        // A daemon timer thread, so a pending action does not keep the process from exiting.
        this.timer = new Timer(name, true);
    }

    /**
     * Replaces any pending action with this one and reschedules it. Example with 200 ms debounce
     * and 1000 ms dead-man time: actions every 100 ms run one action (the latest) about every
     * 1000 ms; a single action runs 200 ms after it came.
     */
    public synchronized void debounceAction(TimerTask action) {
        long now = nowMillis();
        // Only the first action of a burst sets the start time, so later actions cannot push the
        // dead-man deadline back.
        if (pendingAction == null) {
            firstPendingAtMillis = now;
        }
        pendingAction = action;
        // The old task's action was replaced; if that task has already started, runPending sees it
        // is no longer scheduled and does nothing.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }

        // Negative once the dead-man time has passed. Example: first action at 0 and this one at
        // 950, with a 1000 ms dead-man time, leave 50 ms, so the delay is min(200, 50) = 50.
        long untilDeadMan = firstPendingAtMillis + deadManMillis - now;
        // The clamp at 0 makes an overdue action run at once rather than get a negative delay.
        long delay = Math.max(0, Math.min(debounceMillis, untilDeadMan));
        scheduledTask = new TimerTask() {
            @Override
            public void run() {
                runPending(this);
            }
        };
        timer.schedule(scheduledTask, delay);
    }

    private void runPending(TimerTask firedTask) {
        TimerTask action;
        synchronized (this) {
            // A task cancelled after it had already started is no longer the scheduled one, and
            // its action was replaced, so it does nothing.
            if (firedTask != scheduledTask) {
                return;
            }
            action = pendingAction;
            pendingAction = null;
            scheduledTask = null;
        }

        // Run outside the lock so the action may itself debounce a new action.
        action.run();
    }

    private static long nowMillis() {
        // nanoTime is monotonic, so changes to the wall clock do not move the deadlines.
        return System.nanoTime() / 1_000_000L;
    }
}
