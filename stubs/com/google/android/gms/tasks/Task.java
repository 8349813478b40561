/*
 * Stand-in for Google Play services' Task (play-services-tasks): a task that is already complete.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract TResult getResult();
}
