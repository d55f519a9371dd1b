/*
 * Wraps a MivenixException as a task outcome and reports it to FirebaseCrash when it is built.
 * Tasks return it to mean failure; a null result means success.
 */
package nl.mivenix.tasks;

import com.google.firebase.crash.FirebaseCrash;

import nl.mivenix.api.MivenixException;

public class MivenixResult {
    private MivenixException error;

    public MivenixException getError() {
        return error;
    }

    public MivenixResult(MivenixException error) {
        // The message is logged before the report, and only when both the exception and its
        // message are non-null.
        if (error!=null && error.getMessage() != null) {
            FirebaseCrash.log(error.getMessage());
        }
        FirebaseCrash.report(error);
        this.error = error;
    }

    /**
     * Reports first, then logs each extra argument as a breadcrumb, with "null" written for null
     * entries.
     */
    public MivenixResult(MivenixException error, String ... args) {
        FirebaseCrash.report(error);
        for(String arg:args) {
            if (arg == null)
                FirebaseCrash.log("null");
            else
                FirebaseCrash.log(arg);
        }
        this.error = error;
    }

    /**
     * Leaves error null, so getError returns null.
     */
    public MivenixResult() {
    }
}
