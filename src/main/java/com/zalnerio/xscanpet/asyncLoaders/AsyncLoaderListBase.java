/*
 * Caches the list that the subclass builds in getData and follows the loader lifecycle.
 * onStartLoading redelivers the cache, registers observers and forces a load when content changed
 * or nothing is cached. onStopLoading cancels the load, and onReset frees the cache and
 * unregisters the observers. Subclasses free each list's resources in releaseResources.
 */
package com.zalnerio.xscanpet.asyncLoaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

/**
 * Loader of a list built by getData() on a background thread. The last result is kept and
 * delivered again when the loader restarts; a null result is loaded again on the next start.
 */
@SuppressWarnings("rawtypes")
public abstract class AsyncLoaderListBase extends AsyncTaskLoader<List> {

    private List mData;

    public AsyncLoaderListBase(Context context) {
        super(context);
    }

    protected abstract void registerObservers();

    protected abstract void unregisterObservers();

    protected abstract void releaseResources(List data);

    protected abstract List getData();

    @Override
    public List loadInBackground() {
        return getData();
    }

    @Override
    public void deliverResult(List data) {
        // A result arriving after reset is not kept; its resources are freed at once.
        if (isReset()) {
            if (data != null) {
                releaseResources(data);
            }
            return;
        }
        List old = mData;
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The replaced list is freed only after the new one is delivered, and not when the same
        // cached list is redelivered from onStartLoading.
        if (old != null && old != data) {
            releaseResources(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        registerObservers();
        // takeContentChanged reports and clears a change noticed while the loader was stopped, so
        // that change triggers a reload here.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List data) {
        super.onCanceled(data);
        if (data != null) {
            releaseResources(data);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
        unregisterObservers();
    }
}
