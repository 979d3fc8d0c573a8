/*
 * Exports the rows of a spreadsheet file to a delimited text file on a background task. The
 * fragment's doAction starts an ActionAsyncTask, whose doInBackground calls the private doAction
 * with the application context. That method first walks the shared AppConfig.excelCols list,
 * numbering each column, collecting the numeric ones and noting whether any formula column exists.
 * It then opens the source workbook (through ASFFileHelper when mustUseASF is true, otherwise from
 * the "scanpet" public folder), resolves the separator and header options and hands everything to
 * writeToTextFile. The result is 0 on success and -1 on any caught failure.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Vector;

  public class FileFragmentAsyncExportTXT extends AsyncFragmentBase  {

	  
	 /*Parameters*/
	 public static final String PAR_FILENAME = "PAR_FILENAME";
	 public static final String PAR_ITEMVO = "PAR_ITEMVO";

	 
	 public static final String FRAGMENT_ID="FRAGMENT_FileFragmentAsyncExportTXT";
	 
	 public void doAction(String filename)
	 {
		 //LAUNCH ASYNC TASK!!!
		 (new ActionAsyncTask((FileFragmentAsyncExportTXT)this,filename)).execute();
	 }

	 
	 
	 /**
	  * Being a static nested class, the task holds no implicit reference to the fragment and
	  * reaches it only through the base class constructor.
	  */
	 private static class ActionAsyncTask extends ActionAsyncTaskBase {

		 
		 private String fileName;
		 
	      ActionAsyncTask(AsyncFragmentBase fragment, String filename) {
	        super(fragment);
	        fileName = filename;
	        // The task counts as not running until doInBackground starts and sets the flag to
	        // true.
	        setIsRunning(false);
	      }

	      @Override
	      protected void onCancelled() {
	        super.onCancelled();
	        // After a cancel, getReturnArguments puts a null file name into the bundle.
	        fileName = null;
	      }

	      
		  @Override
		  protected Bundle getReturnArguments() {
			  Bundle bundle = new Bundle();
			  bundle.putString(PAR_FILENAME, fileName);
			  return bundle;
		  }



	      @Override
	      protected Integer doInBackground(Void... params) {
	    	  
	    	 setIsRunning(true);
	    	 
	    	 int result=0;
	    	 try {
	    	   Context ctx = getAppContext();
	    	   // An exception or OutOfMemoryError escaping doAction becomes -1, the same code
	    	   // doAction returns for its own failures.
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

	    	  // numericCols keeps the ColumnVO of each numeric column, and numericColNamesCols
	    	  // keeps their excel column ids for lookup by name.
	    	  ArrayList <ColumnVO> numericCols=new ArrayList<ColumnVO>();
	    	  HashSet<String> numericColNamesCols = new HashSet<String>();
	    	  boolean existeFormula=false;
	    	  
	    	  // A failure while scanning columns is only printed, and the export continues with
	    	  // whatever was collected up to that point.
	    	  try {
	    	  
		    	  ListIterator <ColumnVO> iter;

		    	  
		    	  //find numeric columns
				  int posCols=0;
				  for (iter = AppConfig.excelCols.listIterator();iter.hasNext();)
				  {
					  //find numeric cols 
					  ColumnVO colVO=(ColumnVO)iter.next();
					  // This writes the zero-based position into each shared ColumnVO, so it
					  // changes AppConfig.excelCols itself; for example, the third column gets 2.
					  colVO.setOrder_column(posCols);
					  if (AppConfig.isNumericDataType(context, colVO.getData_type()))
					  {
						  numericCols.add(colVO);
						  numericColNamesCols.add(colVO.getExcel_col());
					  }
					  else {
						  // The formula test is reached only for non-numeric types, and compares
						  // the data type with the db_type_formula resource string.
						  if (colVO.getData_type().equals(context.getResources().getString(R.string.db_type_formula)))
						  {
							  existeFormula=true;
						  }
					  }
					  posCols++;
				  }
				  
	    	  }
	    	  catch (Exception | OutOfMemoryError e1)
	    	  {
	    		 e1.printStackTrace();
	    	  }
	    	  
	    	  

			 try {
				    //get from file
					String filenameDest=com.zalnerio.tools.storage.BasicStorage.FileNameWithoutExtension(fileName);
					
					//use the extension defined by the user, instead of formatting extension
					String readFileExtension = AppConfig.getExport2FileType(context);
					// The destination keeps the base name from FileNameWithoutExtension and takes
					// the configured export type in place of the source's extension.
					filenameDest+=readFileExtension;
					ExcelHelper excelReadHelper=null;
					{
						  
						  //use SAF if necesary
						  if (ASFFileHelper.mustUseASF()) {
		    				  android.net.Uri sharedFolder = ASFFileHelper.getScanpetFolder(context);
		    				  ASFFileHelper.ASFFile sourceFile = ASFFileHelper.findFile(context, sharedFolder, fileName);
		    				  excelReadHelper = new ExcelFactory().createExcelHelper(context, sourceFile);
		    			  }
		    		      else
		    			  excelReadHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet",fileName));
						  
						
						// This runs before writeToTextFile, so an existing file with the
						// destination name is dealt with before the new one is written.
						com.zalnerio.tools.storage.BasicStorage.backupFileIfAlreadyExists(context, "scanpet", filenameDest);
						//write to text file
						
						 String exportSeparator=AppConfig.getExport2FileSeparator(context);
			 			// A null preference falls back to ";", and the tab and space labels
			 			// (compared after trim) are replaced by the real characters; any other
			 			// value is used untrimmed, as stored.
			 			if (exportSeparator==null)
						 {
							 exportSeparator=";";
						 }
		 				if (exportSeparator.trim().equals(context.getResources().getString(R.string.export2file_separator_tab)))
		 				{
		 					exportSeparator="\t";
		 				}
		 				if (exportSeparator.trim().equals(context.getResources().getString(R.string.export2file_separator_space)))
		 				{
		 					exportSeparator=" ";	
		 				}
			 			
			 			// Column names go on the first row only when the trimmed preference equals
			 			// the pref_default_email_file resource string; a null or any other value
			 			// leaves this false.
			 			boolean columNamesOnFirstRow=false;
			 			String sColumNamesOnFirstRow=AppConfig.getExport2FileFirstRow(context);
			 			if (sColumNamesOnFirstRow!=null)
			 				if (sColumNamesOnFirstRow.trim().equals(context.getResources().getString(R.string.pref_default_email_file)))
			 				{
			 					columNamesOnFirstRow=true;
			 				}
			 			
			 			
					    try {
					    // Start and end rows come from AppConfig, and the column ids and names are
					    // in excelCols order, together with the numeric and formula information
					    // gathered above.
					    excelReadHelper.writeToTextFile(new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)), getColumnsCols(),  getNamesCols(), filenameDest, exportSeparator, columNamesOnFirstRow, context.getApplicationContext(), AppConfig.excelCols, numericCols, numericColNamesCols, 
		    		       						existeFormula, context.getResources().getString(R.string.db_type_formula));

						
						
					    } finally {
						// The workbook is closed even when writing throws; the exception still
						// reaches the outer catch, which returns -1.
						excelReadHelper.closeExcel();
					    }
					}
					
					
					return 0;
			 }
	 		 catch (Exception | OutOfMemoryError e)
			 {
				 e.printStackTrace();
				 return -1;
			 }
	      }
	      
	      
	      

	      
	   	  /**
	   	   * Index i in this vector and in getNamesCols refers to the same column, because both
	   	   * walk AppConfig.excelCols in order.
	   	   */
	   	  private Vector getColumnsCols()
		  {
			 Vector columnsCols = new Vector();
			 
			 for (int i=0; i<AppConfig.excelCols.size();i++)
			 {
				 columnsCols.add(AppConfig.excelCols.get(i).getExcel_col());
			 }

			return columnsCols;
   	     }
	      
   	     private Vector getNamesCols()
		 {
			 Vector namesCols = new Vector();
			 
			 for (int i=0; i<AppConfig.excelCols.size();i++)
			 {
				 namesCols.add(AppConfig.excelCols.get(i).getName_column());
			 }

		     return namesCols;
   	     }	 
	 
 
	      
	 }

	 
	 
	    	 
  }
