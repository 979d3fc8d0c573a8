/*
 * Converts an .xlsx workbook in scanpet storage into a new .xls file and copies its photos folder.
 * The fragment's doAction starts an ActionAsyncTask, and doInBackground calls the private
 * doAction. That method opens the source and checks its format code, creates an ExcelHelper97
 * destination with the same base name and ".xls", runs TransformExcelFormat_XLSX_XLS, then copies
 * the "PHOTOS_" folder of the source to the destination's name. Alongside the 0 or -1 result,
 * retCode carries the reason for a failure. On success, fileName is replaced by the new file name,
 * so getReturnArguments returns that name.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.excel.ExcelHelper2007;
import com.zalnerio.xscanpet.excel.ExcelHelper97;
import com.zalnerio.xscanpet.excel.TransformExcelFormat_XLSX_XLS;

  public class FileFragmentAsyncSwitchExcelFormat extends AsyncFragmentBase  {

	  
	 /**
	  * These codes reach the receiver through PAR_RETCODE; every non-OK code goes with a -1 result
	  * from doAction.
	  */
	 public static final int RETCODE_OK                 =  0;
	 public static final int RETCODE_NOT_AN_XLSX_FILE   = -1;
	 public static final int RETCODE_ERROR_UNKOWN       = -2;
	 public static final int RETCODE_ERROR_NOSPACE      = -3;

	 /*Parameters*/
	 public static final String PAR_FILENAME = "PAR_FILENAME";
	 public static final String PAR_RETCODE  = "PAR_RETCODE";

	 
	 public static final String FRAGMENT_ID="FRAGMENT_FileFragmentAsyncSwitchExcelFormat";
	 
	 public void doAction(String filename)
	 {
		 //LAUNCH ASYNC TASK!!!
		 (new ActionAsyncTask((FileFragmentAsyncSwitchExcelFormat)this,filename)).execute();
	 }

	 
	 
	 private static class ActionAsyncTask extends ActionAsyncTaskBase {

		 
		 
		 
		 
		 private String fileName;
		 private int retCode;
		 
	      ActionAsyncTask(AsyncFragmentBase fragment, String filename) {
	        super(fragment);
	        fileName = filename;
	        // retCode starts as unknown error, so a task that ends before doAction assigns a code
	        // reports RETCODE_ERROR_UNKOWN.
	        retCode = RETCODE_ERROR_UNKOWN;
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
			  bundle.putInt(PAR_RETCODE,retCode);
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

	      
	      
	      
	  
	      //return 0 if everything ok, otherwise -1 and the reason in retCode:
	      //RETCODE_NOT_AN_XLSX_FILE no as an xlsx file --> no need to convert
	      //RETCODE_ERROR_UNKOWN unknown error
	      //RETCODE_ERROR_NOSPACE not enought space to convert the file
	      private int doAction(Context context,String fileName) 
	      {
			 try {
					
					  //recupero datos del fichero 
					  String outputFileDest=BasicStorage.FileNameWithoutExtension(fileName);
					  ExcelHelper excelReadHelper;
					  
					  // Any failure while creating the helper is reported as
					  // RETCODE_NOT_AN_XLSX_FILE instead of an unknown error.
					  try {
					  if (ASFFileHelper.mustUseASF()) {
		    				  android.net.Uri sharedFolder = ASFFileHelper.getScanpetFolder(context);
		    				  ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, sharedFolder, fileName);
		    				  excelReadHelper = new ExcelFactory().createExcelHelper(context, file);
			    	  }
					  else  
						   excelReadHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet",fileName));
					  }
					  catch (Exception e)
					  {
						  retCode = RETCODE_NOT_AN_XLSX_FILE;
						  return -1;
					  }
					  
						  //get excel format from file OFFICE 2007 OR 97
						  int excelFormat = excelReadHelper.getExcelFormat();
                          // Only code 2 goes on to the conversion: code 1 gives NOT_AN_XLSX_FILE
                          // and any other code gives unknown error. Each early return closes the
                          // helper first.
                          if (excelFormat ==1)
                          {
                        	  excelReadHelper.closeExcel();
                        	  retCode = RETCODE_NOT_AN_XLSX_FILE;
                        	  return -1;
                          }
                          else
                          {
                        	  if (excelFormat !=2)
                        	  {
                        		  excelReadHelper.closeExcel();
                        		  retCode = RETCODE_ERROR_UNKOWN;
                        		  return -1;
                        	  }
                          }
                         
                          // The destination keeps the base name from FileNameWithoutExtension and
                          // always gets the ".xls" extension.
                          String outputExtension=".xls";
                          
                          outputFileDest+=outputExtension;
                          ExcelHelper97 excelReadHelper97 = new ExcelHelper97();

						  // This runs before createNewExcel, so an existing file with the
						  // destination name is dealt with before the new workbook takes its
						  // place.
						  BasicStorage.backupFileIfAlreadyExists(context, "scanpet", outputFileDest);

						  if (ASFFileHelper.mustUseASF()) {
							  android.net.Uri sharedFolder = ASFFileHelper.getScanpetFolder(context);
							  ASFFileHelper.ASFFile file = ASFFileHelper.findOrCreateFile(context, sharedFolder, outputFileDest);
							  excelReadHelper97.createNewExcel(context, ASFFileHelper.getUri(file));
						  } else
							  excelReadHelper97.createNewExcel(ExternalStoragePublicData.getFile("scanpet", outputFileDest));

						  //from XLSX-->XLS
						  try {
							  // The cast relies on the code 2 check above; the finally block
							  // closes both workbooks even when the transform throws, and the
							  // outer catch then sets unknown error.
							  TransformExcelFormat_XLSX_XLS.transform_XLSX_XLS((ExcelHelper2007) excelReadHelper, excelReadHelper97, context);
						  } finally {
							  excelReadHelper.closeExcel();
							  excelReadHelper97.closeWritableExcel();
						  }
						  
						  //migrate photos folder
						  try {
							  // A failed photo copy is reported as RETCODE_ERROR_NOSPACE, and the
							  // converted .xls file written above stays in place.
							  if (ASFFileHelper.mustUseASF()) {
								  ASFFileHelper.copyFolder(context, ASFFileHelper.getScanpetFolder(context), "PHOTOS_" + fileName, "PHOTOS_" + outputFileDest);
							  } else
								  ExternalStoragePublicData.copyFolder("scanpet", "PHOTOS_" + fileName, "PHOTOS_" + outputFileDest);
						  } catch (Exception e) {
							  retCode = RETCODE_ERROR_NOSPACE;
							  return -1;
						  }


						  //return file anem to upate params of the interfaz activity
						  this.fileName=outputFileDest;
						  retCode = RETCODE_OK;
			    	
				  }
			 catch (Exception | OutOfMemoryError e)
			 {
				 e.printStackTrace();
				 retCode = RETCODE_ERROR_UNKOWN;
				 return -1;
			 }			  
			return 0;  
		  }

	 }
	 

	    	 
  }
