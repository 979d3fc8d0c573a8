/*
 * Brings the header row of two spreadsheet files in line with the configured column list, in a
 * background task. Each file is opened through ASFFileHelper when mustUseASF() is true, or
 * otherwise from the "scanpet" public folder. In both cases editExcel is given a companion file in
 * that folder named "._" plus the same name. The two files are handled independently, and the task
 * yields 0 only if both succeed, otherwise -1.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

public class ColumnEditFragmentAsyncSyncHeader extends AsyncFragmentBase {

	public static final  String 			FRAGMENT_ID = "FRAGMENT_ColumnEditFragmentAsyncSyncHeader";

	public static final String PAR_RETCODE = "PAR_RETCODE";


	public void doAction(String file1, String file2) {
		ActionAsyncTask aa = new ActionAsyncTask(this, file1, file2);
		aa.execute();
	}

	private static class ActionAsyncTask extends ActionAsyncTaskBase {

		private String file1;
		private String file2;

		ActionAsyncTask(AsyncFragmentBase af, String file1, String file2 ) {
			super(af);
			this.file1 = file1;
			this.file2 = file2;
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.file1 = null;
			this.file2 = null;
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
				int ret_res = doAction(getAppContext(), file1, file2);
				return new Integer(ret_res);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}

		private int doAction(Context ctx, String file1, String file2) {
			// Each flag starts at 1 and drops to 0 only if processFile returns normally.
			// OutOfMemoryError is caught too, so a failure on file1 never stops file2 from being
			// tried.
			int ret_res1 = 1;
			int ret_res2 = 1;

			try 
			{
				processFile(ctx, file1);
				ret_res1 = 0;
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			try 
			{			
				processFile(ctx, file2);
				ret_res2 = 0;
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			}


			// For example, file1 failing while file2 succeeds leaves ret_res1 at 1, so the task
			// reports -1 even though file2 was written.
			if ((ret_res1!=0) || (ret_res2!=0))
				return -1;
			else
				return  0;
		}

		private void processFile(Context ctx, String fileName) throws Exception {
			ExcelHelper eHelper=null;
			if (ASFFileHelper.mustUseASF()) {
				ASFFileHelper.ASFFile fic = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), fileName);
				ASFFileHelper.ASFFile ficLock = null;
				eHelper = new ExcelFactory().createExcelHelper(ctx, fic);
				// The companion file is created here if it does not exist yet.
				ficLock = ASFFileHelper.findOrCreateFile(ctx, ASFFileHelper.getScanpetFolder(ctx), "._" + fileName);

				eHelper.editExcel(ctx,ASFFileHelper.getUri(ficLock));
			} else {
				eHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
				eHelper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
			}
			// The header is synced starting at the configured first row, then committed, and
			// afterwards the helper is closed, whether or not those steps succeeded.
			try {
				// The start row is stored as a string in AppConfig and parsed here; a non-numeric
				// value throws, and doAction then counts this file as failed.
				eHelper.syncHeader(new Integer(AppConfig.getFilaInicio(ctx)), AppConfig.excelCols);
				eHelper.commitExcel(ctx);
			} finally {
				eHelper.closeExcel();
			}
		}

	}

}
