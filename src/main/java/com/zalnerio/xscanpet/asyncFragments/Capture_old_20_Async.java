/*
 * Runs CaptureActivity_old_20.handleDecodeInternally for one decoded scan result inside a
 * background task. The fragment builds a task that holds the activity weakly plus the result. The
 * task's background step casts the activity to FinishOnInactivityActivity and calls the static
 * handler with two null trailing arguments, yielding 0 on success and -1 on any exception.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zalnerio.xscanpet.CaptureActivity_old_20;
import com.zalnerio.xscanpet.FinishOnInactivityActivity;

import java.lang.ref.WeakReference;

public class Capture_old_20_Async extends AsyncFragmentBase {

	public static final  String 			FRAGMENT_ID = "FRAGMENT_Capture_old_20_Async";

	public Capture_old_20_Async() {
		super();		
	}
	
	public void handleDecodeInternally(Context ctx, Activity activityVentana, com.google.old_zxing_20.Result rawResult) {
		ActionAsyncTask aa = new ActionAsyncTask(this, activityVentana, rawResult);
		aa.execute();
	}
	
	private static class ActionAsyncTask extends ActionAsyncTaskBase {	
		
		/**
		 * Held weakly so a pending task does not keep the activity alive; once the activity is
		 * collected, get() yields null and that null is what reaches the handler.
		 */
		private WeakReference<Activity> act;
		private com.google.old_zxing_20.Result rawResult;

		ActionAsyncTask(AsyncFragmentBase af, Activity activityVentana, com.google.old_zxing_20.Result rawResult) {
			super(af);
			this.act = new WeakReference<Activity>(activityVentana);
			this.rawResult = rawResult;
			setIsRunning(false);
		}	
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// After cancellation act is null, so a background step that still runs throws a
			// NullPointerException on act.get() and returns -1.
			act = null;
			rawResult = null;
		}
		
		protected Bundle getReturnArguments() {
			// Al acabar...  devolver datos de vuelta
			Bundle bData = new Bundle();
			return bData;
		}

		
		@Override
		protected Integer doInBackground(Void... v) {
						
			setIsRunning(true);
			
			try {
				int ret_res = doAction(getAppContext(), (FinishOnInactivityActivity)act.get(), rawResult);
				return new Integer(ret_res);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			} 		
		}

		private int doAction(Context ctx, FinishOnInactivityActivity cap_a, com.google.old_zxing_20.Result rawResult) {
			// En este caso realizar las cosas que se hacen en el handle decode internamente de capture
			int ret_res=-1;
			try {
				CaptureActivity_old_20.handleDecodeInternally(cap_a, rawResult, null, null);
				ret_res=0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return ret_res;
		}
	}
	
}
