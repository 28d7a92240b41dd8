package io.github.beltano.masthead.pipeline;

/**
 * Retry policy for a day that keeps failing: failures below {@value #TRIES} are retried
 * once {@value #GAP_SECONDS} seconds have passed since the last start, the try after
 * {@value #TRIES} failures runs plain, and anything beyond that gives up.
 *
 * <p>Pure, so every case can be driven without a server.
 */
public final class Attempts {

    /** Failures after which the next try runs plain. */
    public static final int TRIES = 3;

    private Attempts() {}

    /** @see #next */
    public enum Next {
        /** Already {@code done}. */
        DONE,
        /** Run it now. */
        RUN,
        /** Failed recently: wait for the gap to pass. */
        WAIT,
        /** Run it, plain. The last of the tries. */
        PLAIN,
        /** Out of tries. */
        GAVE_UP
    }

    /** Seconds between retries. */
    public static final long GAP_SECONDS = 600L;

    /**
     * Assumes state is non-null; done and failed are the state values that count as finished and
     * as a recorded failure.
     */
    public static Next next(String state, String done, String failed, int fails, long lastStarted, long now) {
        if (state.equals(done)) {
            return Next.DONE;
        }
        // anything other than a recorded failure simply runs
        if (!state.equals(failed) || fails <= 0) {
            return Next.RUN;
        }
        // The gap runs from the last start, not the last failure. With fails 2 and lastStarted
        // 1000, now 1599 gives WAIT and now 1600 gives RUN. A clock behind lastStarted also gives
        // WAIT.
        if (fails < TRIES) {
            return now - lastStarted >= GAP_SECONDS ? Next.RUN : Next.WAIT;
        }
        // Fails of exactly TRIES gives one PLAIN try, with no gap; any count above it gives up.
        return fails == TRIES ? Next.PLAIN : Next.GAVE_UP;
    }

    /**
     * The edition to record: the produced one when the run ended {@code done}, otherwise
     * the current one carried forward.
     */
    public static String lastEdition(String current, String done, String produced) {
        return produced.equals(done) ? produced : current;
    }

    /**
     * Whether giving up should be reported: not when the state is already {@code done} or
     * {@code failed}.
     */
    public static boolean tellGaveUp(String exhausted, String done, String failed) {
        return !exhausted.equals(done) && !exhausted.equals(failed);
    }

    /**
     * One failure reason on a single line: the exception's class and message, at most 160
     * characters.
     */
    public static String reason(Throwable t) {
        // Runs of CR, LF and tab become one space, so the reason stays on one line; a null message
        // leaves the bare class name.
        String message = t.getMessage() == null ? "" : ": " + t.getMessage().replaceAll("[\\r\\n\\t]+", " ").strip();
        String reason = t.getClass().getSimpleName() + message;
        return reason.length() > 160 ? reason.substring(0, 160) : reason;
    }
}
