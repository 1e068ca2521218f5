// Stand-in for Play services' com.google.android.gms.tasks.Task: an already finished task with a result or an
// exception.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /** The result; a failure of the given type is thrown as is, any other wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (mException == null)
            return mResult;
        if (exceptionType.isInstance(mException))
            throw exceptionType.cast(mException);
        throw new RuntimeException(mException);
    }
}
