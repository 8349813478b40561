/*
 * Stand-in for Google Play services' Tasks (play-services-tasks): the stand-in's tasks complete at
 * once, so awaiting one reads its result.
 */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public TResult getResult() {
                return result;
            }
        };
    }

    public static <TResult> TResult await(Task<TResult> task) {
        // Unlike the real await, this has no main-thread check and no ExecutionException.
        return task.getResult();
    }
}
