package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Retained worker fragment without a view. It is added to the activity's FragmentManager under a
 * tag equal to its "ID" argument and reports to the hosting activity, which must implement
 * AsyncFragmentCallbacks to get the results.
 */
public class AsyncFragmentBase extends Fragment {

    public interface AsyncFragmentCallbacks {
        void onPostExecute(String fragmentId, Integer result, Bundle args);
    }

    /** The hosting activity while attached, else null. */
    public AsyncFragmentCallbacks mCallbacks;

    /** The "ID" argument, handed back with every result. */
    public String mID;

    private volatile boolean isRunning = false;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mID = (args == null) ? null : args.getString("ID");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (activity instanceof AsyncFragmentCallbacks) ? (AsyncFragmentCallbacks) activity : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Survives the activity's recreation, so a running task keeps its fragment.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(boolean running) {
        isRunning = running;
    }
}
