/*
 * Base AsyncTask for work tied to an ItemFormFragment. It holds the fragment through a
 * WeakReference, so the task does not keep it alive. The getters return null once the fragment is
 * collected, has no activity, or the task is cancelled. Subclasses supply doInBackground, and
 * getReturnArguments defaults to an empty Bundle.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zalnerio.xscanpet.ItemFormFragment;

import java.lang.ref.WeakReference;

public abstract class ItemFormAsyncTaskBase extends AsyncTask<Void,Void,Integer>
{
  private WeakReference<ItemFormFragment> fragment;

  public ItemFormAsyncTaskBase(ItemFormFragment fragment) {
    this.fragment = new WeakReference<ItemFormFragment>(fragment);
  }

  public Context getAppContext() {
	    
	  if (fragment==null)
		  return null;
	  else
	  {
	       Activity activity = getActivity();
	       return activity == null ? null : activity.getApplicationContext();
	  }
  }

  public ItemFormFragment getFragment() {
  
	  if (fragment==null)
		  return null;
	  else
		  return fragment.get();
	  
  }

  public Activity getActivity() {
    
	  if (fragment==null)
		  return null;
	  else
	  {
		  ItemFormFragment f = fragment.get();
		  return f == null ? null : f.getActivity();
	  }
  }


    @Override
    protected abstract Integer doInBackground(Void... params);


    
    @Override
    protected void onPostExecute(Integer result) {
	  
      ItemFormFragment itemfragment = this.fragment.get();
      
    }
    
    
    @Override
    protected void onCancelled() {
        // For a cancelled task, AsyncTask calls onCancelled instead of onPostExecute, so the
        // unchecked dereference there is not reached after this null.
        this.fragment = null;
    }

    
    protected Bundle getReturnArguments()
    {
    	return new Bundle();
    }
    
}
