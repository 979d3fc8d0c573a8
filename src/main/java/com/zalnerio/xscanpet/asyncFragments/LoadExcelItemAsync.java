/*
 * Reads one spreadsheet row into the shared AppConfig.rowData list for the item form.
 * loadExcelItem starts an ActionAsyncTask with the file name and the item card. The private
 * doAction opens the workbook (through ASFFileHelper when required), replaces AppConfig.rowData
 * and reads one cell for each entry of AppConfig.excelCols, so rowData index i matches excelCols
 * index i. getReturnArguments returns the item and the file name.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.cards.MyItemCardVO;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.ArrayList;

  public class LoadExcelItemAsync extends AsyncFragmentBase {

	  
	  
	  

	 /*Parameters*/
	 public static final String PAR_FILENAME = "PAR_FILENAME";
	 public static final String PAR_ITEMVO = "PAR_ITEMVO";

	 
	 public static final String FRAGMENT_ID="FRAGMENT_loadExcelItemAsync";
	 
	 public void loadExcelItem(String filename, MyItemCardVO itemvo)
	 {
		 //LAUNCH ASYNC TASK!!!
		 (new ActionAsyncTask((LoadExcelItemAsync)this,filename,itemvo)).execute();
	 }

	 
	 
	 private static class ActionAsyncTask extends ActionAsyncTaskBase {

		 
		 
		 
		 private MyItemCardVO itemvo;
		 private String fileName;

		 
	      ActionAsyncTask(AsyncFragmentBase fragment, String filename,MyItemCardVO itemvo) {
	        super(fragment);
	        this.fileName = filename;
	        this.itemvo = itemvo;
	        setIsRunning(false);
	      }

	      @Override
	      protected void onCancelled() {
	        super.onCancelled();
	        this.fileName = null;
	        // After a cancel, getReturnArguments returns null for both values.
	        this.itemvo = null;
	      }

	      
		  @Override
		  protected Bundle getReturnArguments() {
			  Bundle bundle = new Bundle();
			  bundle.putSerializable(PAR_ITEMVO, itemvo);
			  bundle.putString(PAR_FILENAME, fileName);
			  return bundle;
		  }



	      @Override
		  protected Integer doInBackground(Void... params) {
	    	  
	    	 setIsRunning(true);
	    	 
	    	 int result=0;
	    	 try {
	    	   Context ctx = getAppContext();
	    	   result=doAction(ctx,fileName, itemvo);
  		       return new Integer(result);
	    	 } 
	    	 catch (Exception e)
	    	 {
	    		 e.printStackTrace();
	    		 return new Integer(-1);
	    	 }
	    	
	      }

	      
	      
	      private int doAction(Context context,String fileName,MyItemCardVO itemvo) {

	    	  try {
				  
				 //LEO ITEM
				  ExcelHelper excelReadHelper;
	    		  if (ASFFileHelper.mustUseASF()) {
    				  android.net.Uri sharedFolder = ASFFileHelper.getScanpetFolder(context);
    				  ASFFileHelper.ASFFile file = ASFFileHelper.findFile(context, sharedFolder, fileName);
    				  excelReadHelper = new ExcelFactory().createExcelHelper(context, file);
    			  }
    		      else  
    			      excelReadHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
				  
				  
				  
				  //re-do values to show in form
				  AppConfig.rowData  = new ArrayList<String>();
				  // rowData is replaced just before this loop, so no values from an earlier item
				  // remain, and each column adds exactly one entry.
				  for (int i=0; i < AppConfig.excelCols.size(); i++)
				  {

					  try {
						  // Row numbers are one more than posInFile; for example, posInFile 4
						  // reads row 5 of the given column.
						  String vtemp=excelReadHelper.getCellValue(AppConfig.excelCols.get(i).getExcel_col(), (itemvo).posInFile + 1,context.getApplicationContext());
						  AppConfig.rowData.add(vtemp); 
					  }
					  catch (Exception e)
					  {
						 // A failed cell still adds the literal text "null", so later values keep
						 // their column positions.
						 AppConfig.rowData.add("null");
						 e.printStackTrace();
					  }
				  }
				  
				  // 0 is returned even when some cells failed. -1 comes only from a failure
				  // outside the per-cell catch; if opening the workbook fails, the previous
				  // rowData stays in place.
				  return 0;
				    
	    	  }
    		 catch (Exception | OutOfMemoryError e)
			 {
				 e.printStackTrace();
				 return -1;
			 }
	      }
	      
	      
	      
	      
	 }
	 
	    	 
  }
