/*
 * Finds the first and last rows holding data in a spreadsheet and reports its format, then
 * optionally rewrites its header row from the configured columns. The fragment's doAction starts
 * an ActionAsyncTask, and doInBackground calls the private doAction. That method opens the
 * workbook, stores the row range in pos, reads the format code and closes the workbook. When the
 * column-titles preference is true, it reopens the workbook for editing into a "._"-prefixed file,
 * syncs the header with AppConfig.excelCols and commits. getReturnArguments reports the file name
 * and both positions.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.Vector;

  public class FileFragmentAsyncSetTemplate extends AsyncFragmentBase  {

	  

	 /*Parameters*/
	 public static final String PAR_FILENAME = "PAR_FILENAME";
	 public static final String PAR_POS_INI = "PAR_POS_INI";
	 public static final String PAR_POS_FIN = "PAR_POS_FIN";


	 
	 /**
	  * These are doAction's success results: format code 1 gives OK_XLS and any other code gives
	  * OK_XLSX, while failures return -1.
	  */
	 public static final int OK_XLS  =0;
	 public static final int OK_XLSX =1;
	 
	 
	 public static final String FRAGMENT_ID="FRAGMENT_FileFragmentAsyncSetTemplate";
	 
	 public void doAction(String filename)
	 {
		 //LAUNCH ASYNC TASK!!!
		 (new ActionAsyncTask((FileFragmentAsyncSetTemplate)this,filename)).execute();
	 }

	 
	 
	 private static class ActionAsyncTask extends ActionAsyncTaskBase {

		 
		 
		 
		 private String fileName;
		 /**
		  * pos stays null until getInitialAndEndRowsWithData returns; index 0 holds the start row
		  * and index 1 the end row.
		  */
		 private int [] pos=null;

		 
	      ActionAsyncTask(AsyncFragmentBase fragment, String filename) {
	        super(fragment);
	        fileName = filename;
	        setIsRunning(false);
	      }

	      @Override
	      protected void onCancelled() {
	        super.onCancelled();
	        fileName = null;
	      }

	      
		  @Override
		  protected Bundle getReturnArguments() {
			  Bundle bundle = new Bundle();
			  bundle.putString(PAR_FILENAME, fileName);
			  // Without a range, both keys get -1, so the receiver can always read them.
			  if (pos!=null)
			  {
				  bundle.putInt(PAR_POS_INI, pos[0]);
				  bundle.putInt(PAR_POS_FIN, pos[1]);
			  }
			  else
			  {
				  bundle.putInt(PAR_POS_INI, -1);
				  bundle.putInt(PAR_POS_FIN, -1);
			  }
			 
			  return bundle;
		  }



	      @Override
	      protected Integer doInBackground(Void... params) {
	    	  
	    	 setIsRunning(true);
	    	 
	    	 int result=0;
	    	 try {
	    	   Context ctx = getAppContext();
	    	   result=doAction(ctx, fileName);
  		       return new Integer(result);
	    	 } 
	    	 catch (Exception | OutOfMemoryError e)
	    	 {
	    		 e.printStackTrace();
	    		 return new Integer(-1);
	    	 }
	    	
	      }

	      
	      
	      private int doAction(Context context,String fileName) 
	      {

				 try {
					    
					    
					  ExcelHelper excelReadHelper;
					  

						  if (ASFFileHelper.mustUseASF()) {
		    				  android.net.Uri sharedFolder = ASFFileHelper.getScanpetFolder(context);
		    				  ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, sharedFolder, fileName);
		    				  excelReadHelper = new ExcelFactory().createExcelHelper(context, file);
		    			  }
		    		      else
		    			  excelReadHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet",fileName));
						  
					
						//get initial and end rows
						int exceFormat;
						// On a failure here the workbook is closed first, and the error is then
						// rethrown so that the outer catch returns -1.
						try {
							pos/*[0,1]*/= excelReadHelper.getInitialAndEndRowsWithData(getNotEditableCols(context), context.getApplicationContext());
							exceFormat=excelReadHelper.getExcelFormat();
						}
						catch (Exception | OutOfMemoryError e)
						{
							excelReadHelper.closeExcel();
							throw e;
						}
						// The result is fixed before the header sync, so a failed sync does not
						// change it.
						int result=exceFormat==1?OK_XLS:OK_XLSX;
						try {
							excelReadHelper.closeExcel();
						}
						catch (Exception e)
						{
							//a failed close does not stop the header sync
						}
						// Clearing the variable lets the catch below close only a helper opened by
						// the header-sync step; if the preference is false or reopening fails,
						// nothing is closed twice.
						excelReadHelper = null;
			    	   
						try {
			    	   //RE-GENERATION OF EXCEL FILE
						if (AppConfig.getGestionarFilaTitulosColumnas(context)==true)
						{
							 
							   if (ASFFileHelper.mustUseASF()) {
				    				  android.net.Uri sharedFolder = ASFFileHelper.getScanpetFolder(context);
				    				  ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, sharedFolder, fileName);
				    				  // Edits are written to a file named "._" plus the original
				    				  // name in the same folder, and findOrCreateFile makes that
				    				  // file when it is absent.
				    				  ASFFileHelper.ASFFile fileWrite = ASFFileHelper.findOrCreateFile(context, sharedFolder, "._"+fileName);
				    				  excelReadHelper = new ExcelFactory().createExcelHelper(context,file);
				    				  excelReadHelper.editExcel(context, ASFFileHelper.getUri(fileWrite));
				    			  }
				    		      else
				    			  {
				    		    	  excelReadHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet",fileName));
				    		    	  excelReadHelper.editExcel(ExternalStoragePublicData.getFile("scanpet","._"+fileName));
				    			  }
							
							// getNotEditableCols has already created the columns on demand; this
							// check covers the case where the list is null again at this point.
							if (AppConfig.excelCols==null)
							 {
								 AppConfig.createExcelCols(context);
							 }
							  
							excelReadHelper.syncHeader(new Integer(AppConfig.getFilaInicio(context)), AppConfig.excelCols);
							// The commit must come before closeExcel so that the synced header is
							// written out.
							excelReadHelper.commitExcel(context); //close to commit changes
							//Cerrar excel
							excelReadHelper.closeExcel();
							
						}
						}
						catch (Exception | OutOfMemoryError e)
						{
							// Failures in the header sync are only printed, and the row-range
							// result is still returned.
							e.printStackTrace();
							if (excelReadHelper!=null)
								excelReadHelper.closeExcel();
						}
					
						return result;
			 }
	 		 catch (Exception | OutOfMemoryError e)
			 {
				 e.printStackTrace();
				 return -1;
			 }
	      }
	      
	      
	      
	  
	      
	  	  /**
	  	   * A column counts as not editable when getEditable() is null or false. For example,
	  	   * flags true, null and false on columns A, B and C give [B, C].
	  	   */
	  	  private Vector<String> getNotEditableCols(Context context)
		  {
			 Vector<String> notEditableCols = new Vector<String>();
			 if (AppConfig.excelCols==null)
				 AppConfig.createExcelCols(context);
			 
			 for (int i=0; i<AppConfig.excelCols.size();i++)
			 {
				 if ( (AppConfig.excelCols.get(i).getEditable()==null) || 
					  ((AppConfig.excelCols.get(i).getEditable()!=null) && (AppConfig.excelCols.get(i).getEditable()==false)))
					  notEditableCols.add(AppConfig.excelCols.get(i).getExcel_col());
			 }

			return notEditableCols;
  	     }
	      
	      
	 }

	 
	 
	    	 
  }
