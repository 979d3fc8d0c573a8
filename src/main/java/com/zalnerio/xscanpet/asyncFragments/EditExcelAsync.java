/*
 * Loads the data rows of a spreadsheet between the configured start and end rows in a background
 * task. It keeps only rows that meet the per-column filters held in AppConfig and hands the list
 * back with the file name. Before opening the file, the task numbers the configured columns by
 * position, collects the numeric-type columns and their Excel column letters, and notes whether
 * any formula column exists. These, the column letters from getColumnsCols and an
 * ExcelCondFuncClass filter all go to getAllRowsWithData. ExcelCondFuncClass picks a date, number
 * or text comparison for each filtered column according to its data type.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Vector;

public class EditExcelAsync extends AsyncFragmentBase {

	public static final 	String 			FRAGMENT_ID = "FRAGMENT_EditExcelAsync";


	public static final String PAR_LIST = "PAR_LIST";
	public static final String PAR_FILENAME = "PAR_FILENAME";

	public EditExcelAsync() {
		super();
	}


	/**
	 * Only the activity's application context is kept, and it is held weakly.
	 */
	public void loadExcelList(String fileName, Activity appContext) {// recibira un Activity para poder pedir applicationcontext de dentro de la asynctask
		ActionAsyncTask aa = new ActionAsyncTask(this, fileName, appContext);
		aa.execute();
	}

	private static class ActionAsyncTask extends ActionAsyncTaskBase {

		private String fileName;

		/**
		 * Filled by doAction: it holds the loaded rows on success and is null after a failure.
		 */
		ArrayList<Vector> data=null;
		WeakReference<Context> ctxAppRef=null;

		ActionAsyncTask(AsyncFragmentBase af, String fileName, Activity appContextActivity) {
			super(af);
			this.fileName = fileName;
			ctxAppRef=new WeakReference<Context>(appContextActivity.getApplicationContext());
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.fileName = null;
			ctxAppRef = null;
		}

		protected Bundle getReturnArguments() {
			// Al acabar...  devolver datos de vuelta
			Bundle bData = new Bundle();
			bData.putSerializable(PAR_LIST, data);
			bData.putString(PAR_FILENAME, fileName);
			return bData;
		}

		@Override
		protected Integer doInBackground(Void... v) {

			setIsRunning(true);

			try {
				// After onCancelled ctxAppRef is null, so this line throws and the task returns
				// -1.
				int ret_res = doAction(ctxAppRef.get(), fileName);
				return new Integer(ret_res);
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				return new Integer(-1);
			} 
		}

		private int doAction(Context ctx, String fileName) {
			int ret_res = 1;
			ExcelHelper eHelper=null;
			ASFFileHelper.ASFFile fic=null;


			ArrayList<ColumnVO> invertfields = new ArrayList<ColumnVO>();
			HashSet<String> posiblesColumnasConFechas = new HashSet<String>(); //es hash
			boolean hayFormulasEnLasCol=false;

			try {

				// If no column list is loaded yet, it is built first.
				if (AppConfig.excelCols==null && AppConfig.excelCols==null) {
					AppConfig.createExcelCols(getActivity().getApplicationContext());
				}


				// order_column becomes the column's position in the list, so the third column gets
				// 2.
				int i=0;
				ListIterator<ColumnVO> e = AppConfig.excelCols.listIterator();
				while (e.hasNext()) {
					ColumnVO vo  = e.next();

					vo.setOrder_column(i);
					// Numeric columns go into invertfields and also, by Excel column letter, into
					// posiblesColumnasConFechas. Because this is an else-if, a column counted as
					// numeric is never checked for the formula type.
					if (AppConfig.isNumericDataType(ctx, vo.getData_type())) {
						invertfields.add(vo);
						posiblesColumnasConFechas.add(vo.getExcel_col());
					} else if (vo.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
						hayFormulasEnLasCol=true;
					}
					i++;
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

			try 
			{
				if (ASFFileHelper.mustUseASF()) {
					fic = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(ctx), fileName);
					eHelper = new ExcelFactory().createExcelHelper(ctx, fic);
				} else {
					eHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
				}

				// Start and end rows are stored as strings and parsed here; a non-numeric value
				// throws and the load fails with -1.
				int ffin = new Integer(AppConfig.getFilaFin(ctx)).intValue();
				data = eHelper.getAllRowsWithData(
						new Integer(AppConfig.getFilaInicio(ctx)),
						ffin,
						getColumnsCols(),
						new ExcelCondFuncClass(ctx),
						ctx.getApplicationContext(),
						AppConfig.excelCols,
						invertfields,
						posiblesColumnasConFechas,
						hayFormulasEnLasCol,
						ctx.getResources().getString(R.string.db_type_formula)
				);
				eHelper.closeExcel();
				// A null from the helper becomes an empty list, so a result of 0 always comes with
				// a non-null list.
				if (data==null) {
					data = new ArrayList<Vector>();
				}

				ret_res = 0;
			}
			catch ( OutOfMemoryError e)  {
				data=null;
				try {
					eHelper.closeExcel();
				} catch (Exception ee3) {

				}
				e.printStackTrace();
				ret_res = -1; // Hubo error
			}
			catch ( Exception e) { 
				data=null;
				try {
					eHelper.closeExcel();
				} catch (Exception ee3) {

				}
				e.printStackTrace();
				ret_res = -1; // Hubo error
			}

			return ret_res;
		}

		/**
		 * Returns each configured column's Excel letter in list order. cond reads row.get(i) for
		 * column i, so row vectors are matched to columns by this same order.
		 */
		private Vector getColumnsCols() {
			Vector <String> result = new Vector <String>();

			if (AppConfig.excelCols==null && AppConfig.excelCols==null) {
				AppConfig.createExcelCols(getActivity().getApplicationContext());
			}



			for (int i=0; i<AppConfig.excelCols.size(); i++) {
				result.add(AppConfig.excelCols.get(i).getExcel_col());
			}
			return result;
		}

	}

	/**
	 * Row filter passed to getAllRowsWithData. It holds the context weakly, and once that context
	 * is gone every check fails.
	 */
	public static class ExcelCondFuncClass implements ExcelHelper.ExcelCond {

		WeakReference<Context> ctxRef;

		public ExcelCondFuncClass(Context ctx) {
			ctxRef = new WeakReference<Context>(ctx);			
		}

		/**
		 * A row passes only when every column with a non-blank entry in AppConfig.rowCond meets
		 * it; rowCond supplies the value and colCond the operator, and columns without a value are
		 * ignored. Any exception rejects the row, such as a row shorter than the column list or a
		 * cell that is not a String.
		 */
		public boolean cond(Vector row) {
			try {
				Context ctx = ctxRef.get();
				for (int i=0; i<AppConfig.excelCols.size(); i++) {
					if (AppConfig.rowCond.get(i) != null && !AppConfig.rowCond.get(i).trim().equals("")) {
						String fieldData = (String) row.get(i);

						if (cumpleCond(AppConfig.excelCols.get(i), AppConfig.rowCond.get(i), AppConfig.colCond.get(i), fieldData)==false) return false;
					}
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}


		/**
		 * Chooses the comparison from the column's data type. Dates use condFechas; hours and all
		 * text-like types, checkbox included, use condString; numeric types, formula and 5stars
		 * use condNumero. Any other type fails the check.
		 */
		private boolean cumpleCond(ColumnVO excelCol, String cond, String operadorCond, String fieldData) {
			if (ctxRef == null) return false;
			Context ctx = ctxRef.get();
			if (ctx==null) return false;
			if (excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_date)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_date_now))) {
				return condFechas(ctx, cond, operadorCond, fieldData);
			} if (excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_hour)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_hour_now))) {
				return condString(ctx, cond, operadorCond, fieldData);
			} else if (excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_longitude)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_latitude)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_number)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_autoincrement)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_autodecrement)) ||
					excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
				return condNumero(ctx, cond, operadorCond, fieldData);
			} else if (excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_barcode)) 
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_other_barcode)) 
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_string_long)) 
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_string)) 
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_userID)) 
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_deviceID))
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_timestamp))
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_list))
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_excellist))
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo))
					|| excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw))) {
				return condString(ctx, cond, operadorCond, fieldData);
			} else if (excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_checkbox))) {
				return condString(ctx, cond, operadorCond, fieldData);
			} else if (excelCol.getData_type().equals(ctx.getResources().getString(R.string.db_type_5stars))) {
				return condNumero(ctx, cond, operadorCond, fieldData);
			} else {
				return false;
			}	
		}


		/**
		 * Parses both strings with AppConfig.getDateFormat and compares the condition date with
		 * the field date. The operators read as the field relative to the condition, so mayor
		 * holds when the field date is later. A null field, a parse failure or an unknown operator
		 * gives false.
		 */
		private boolean condFechas(Context ctx, String cond, String operadorCond, String fieldData) {
			if (fieldData==null) return false;

			try {
				Calendar fechaCond = Calendar.getInstance();
				fechaCond.setTime(AppConfig.getDateFormat(ctx).parse(cond));
				// A year below 500 has 2000 added, so a two-digit year such as 24 is taken as
				// 2024; the field date gets the same treatment.
				if (fechaCond.get(Calendar.YEAR)<500) fechaCond.set(Calendar.YEAR, fechaCond.get(Calendar.YEAR)+2000);

				Calendar fechaFieldData = Calendar.getInstance();
				fechaFieldData.setTime(AppConfig.getDateFormat(ctx).parse(fieldData));
				if (fechaFieldData.get(Calendar.YEAR)<500) fechaFieldData.set(Calendar.YEAR, fechaFieldData.get(Calendar.YEAR)+2000);

				// Si fechaCond es mayor (no igual) a fechaFieldData dara positivo
				int dif = fechaCond.compareTo(fechaFieldData);

				if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_igual)) ) 
				{ if (dif==0) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_distinto)) ) 
				{ if (dif==0) return false; else return true;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_mayor)) ) 
				{ if (dif<0) return true; else return false;  // por ejemplo si cond es 2 y fieldData es 3, que devuelta true
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_mayorigual)) ) 
				{ if (dif<=0) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_menor)) ) 
				{ if (dif>0) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_menorigual)) ) 
				{ if (dif>=0) return true; else return false;
				}

			} catch (Exception e) {

			}
			return false;
		}
		

		private boolean condNumero(Context ctx, String cond, String operadorCond, String fieldData) {
			if (fieldData==null) return false;

			try {
				// Commas become dots before parsing, so "3,5" is read as 3.5. With condition "2"
				// and field "3,5", mayor holds because 2 < 3.5. Unparseable text or an unknown
				// operator gives false.
				double condition = new Double(cond.replace(',', '.')).doubleValue();
				double fieldDa = new Double(fieldData.replace(',', '.')).doubleValue();

				if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_igual)) ) 
				{ if (condition==fieldDa) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_distinto)) ) 
				{ if (condition==fieldDa) return false; else return true;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_mayor)) ) 
				{ if (condition<fieldDa) return true; else return false;  // por ejemplo si cond es 2 y fieldData es 3, que devuelta true
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_mayorigual)) ) 
				{ if (condition<=fieldDa) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_menor)) ) 
				{ if (condition>fieldDa) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_menorigual)) ) 
				{ if (condition>=fieldDa) return true; else return false;
				}

			} catch (Exception e) {

			}
			return false;
		}


		/**
		 * Both values are upper-cased with the resources' locale. Only the condition is trimmed
		 * for igual and distinto. Ordering uses String.compareTo on the untrimmed values, so it
		 * works character by character: condition "10" with field "9" satisfies mayor because "10"
		 * sorts before "9".
		 */
		private boolean condString(Context ctx, String cond, String operadorCond, String fieldData) {
			if (fieldData==null) return false;

			try {
				cond = cond.toUpperCase(ctx.getResources().getConfiguration().locale);
				fieldData = fieldData.toUpperCase(ctx.getResources().getConfiguration().locale);
			} catch (Exception e) {}

			try {
				if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_igual)) ) 
				{ if (cond.trim().equals(fieldData)) return true; else return false;
				} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_distinto)) ) 
				{ if (cond.trim().equals(fieldData)) return false; else return true;
				} else {
					// Si no es igual ni distinto entonces seguimos con < o > etc
					int compRes = cond.compareTo(fieldData);

					if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_mayor)) ) 
					{ if (compRes<0) return true; else return false;  // por ejemplo si cond es A y fieldData es B, que devuelta true
					} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_mayorigual)) ) 
					{ if (compRes<=0) return true; else return false;
					} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_menor)) ) 
					{ if (compRes>0) return true; else return false;
					} else if (operadorCond.equals(ctx.getResources().getString(R.string.op_type_menorigual)) ) 
					{ if (compRes>=0) return true; else return false;
					}
					// The contains operator is reached only when no ordering operator matched. It
					// holds when the upper-cased field contains the upper-cased condition.
					if (operadorCond.equals(ctx.getResources().getString(R.string.define_filter_contains)) ) 
					{ if (fieldData.contains(cond)) return true; else return false;
					} 
				}

			} catch (Exception e) {

			}
			return false;
		}
	}

}
