package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Base of the background tasks of the worker fragments. The fragment is held weakly; the result
 * and getReturnArguments() go to the fragment's callbacks with its ID, and the running flag is
 * cleared when the task ends or is cancelled.
 */
public abstract class ActionAsyncTaskBase extends AsyncTask<Void, Void, Integer> {

    private WeakReference<AsyncFragmentBase> fragment;
    private Context appContext;

    public ActionAsyncTaskBase(AsyncFragmentBase fragment) {
        this.fragment = new WeakReference<AsyncFragmentBase>(fragment);
        // Kept so the task still has a context while a recreated activity is not attached yet.
        if (fragment != null && fragment.getActivity() != null) {
            appContext = fragment.getActivity().getApplicationContext();
        }
    }

    public AsyncFragmentBase getFragment() {
        return (fragment == null) ? null : fragment.get();
    }

    public Activity getActivity() {
        AsyncFragmentBase f = getFragment();
        return (f == null) ? null : f.getActivity();
    }

    public Context getAppContext() {
        Activity activity = getActivity();
        return (activity != null) ? activity.getApplicationContext() : appContext;
    }

    public void setIsRunning(boolean running) {
        AsyncFragmentBase f = getFragment();
        if (f != null) {
            f.setIsRunning(running);
        }
    }

    @Override
    protected abstract Integer doInBackground(Void... params);

    /**
     * Save workers (AsyncSaveFileFragmentBase) report on their own callback, the others on
     * AsyncFragmentCallbacks with the bundle from getReturnArguments().
     */
    @Override
    protected void onPostExecute(Integer result) {
        AsyncFragmentBase f = getFragment();
        if (f == null) {
            return;
        }
        f.setIsRunning(false);
        if (f instanceof AsyncSaveFileFragmentBase && ((AsyncSaveFileFragmentBase) f).mCallbacks != null) {
            ((AsyncSaveFileFragmentBase) f).mCallbacks.onPostExecute(f.mID, false, result);
        } else if (f.mCallbacks != null) {
            f.mCallbacks.onPostExecute(f.mID, result, getReturnArguments());
        }
    }

    @Override
    protected void onCancelled() {
        setIsRunning(false);
        fragment = null;
    }

    /** The results handed back with the code; empty by default. */
    protected Bundle getReturnArguments() {
        return new Bundle();
    }
}
