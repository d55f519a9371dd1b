package sg.com.norreto.skylink.sdk.rtc;

/**
 * A unit of work for a {@link TaskQueue}: running it executes it and hands the result on.
 */
abstract class Task implements Runnable {

    static final int LOCK_TYPE_NONE = 0;

    abstract String getName();

    abstract int getLockType();

    abstract Object execute();

    abstract void continueAfterExecute(Object res);

    @Override
    public void run() {
        continueAfterExecute(execute());
    }
}
