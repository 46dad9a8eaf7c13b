package app.futures;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Unwraps the failure of a future.
 */
final class FutureFailures {

    private FutureFailures() {
    }

    /**
     * The exception the future's computation threw; an ExecutionException always carries it.
     */
    static Throwable cause(final ExecutionException e) {
        return Objects.requireNonNull(e.getCause());
    }
}
