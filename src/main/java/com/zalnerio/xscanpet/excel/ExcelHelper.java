/*
 * Abstract base for spreadsheet access that builds row scanning, filtering, text export,
 * column-letter mapping, encoding choice, number extraction and photo deletion on top of
 * primitives that subclasses supply, chiefly reloadExcel, getRowValues and writeHeader. Callers
 * pass 1-based row numbers, which the scanning methods turn into 0-based indexes for getRowValues,
 * and every scan stops at index 65534 at the latest. findFirstEmptyRow, getAllRowsWithData and
 * writeToTextFile call reloadExcel before reading, so a subclass must be opened or initialised
 * first. Which columns are shown when rows are listed depends on the shared AppConfig.excelCols
 * list.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public abstract class ExcelHelper {
	
	/**
	 * Matches the range col2Int can map: letters A to CZ give indexes 0 to 103, which is 104
	 * columns.
	 */
	public static final int MAX_SUPPORTED_COLS = 104;
	
	/**
	 * Format codes passed to the open and init methods; the one-argument openExcel overloads
	 * default to XLS.
	 */
	public static final int EXCEL_FORMAT_XLS   = 1;
	public static final int EXCEL_FORMAT_XLSX  = 2;

	/**
	 * Charset names returned by getEncoding.
	 */
	protected static final String ISO_8859_15 = "ISO-8859-15";
	protected static final String UTF_8       = "UTF-8";
	
	public ExcelHelper() throws Exception {
	}
	
	/**
	 * Returns a 1-based row number, or -1 if reading fails or no blank row turns up before index
	 * 65535, because any exception is swallowed. col_start is used as a row, the lowest one the
	 * backward search in path mode may reach.
	 */
	public int findFirstEmptyRow(int col_start, int row, Vector<String> all_info, boolean path_mode, Context context) throws Exception {
		// Both arguments arrive 1-based and are turned into 0-based indexes here, so each return
		// adds 1 back.
		row --; col_start--;
		try {
			// Reloads the sheet so the scan sees the current contents and not a cached copy.
			reloadExcel(context);
			if (path_mode == false) {
				for (;row < 65535; row++)
					if (valuesIsBlank(getRowValues(all_info, row, context)))
						return row+1;
			}
			else {
				// In path mode a blank start row means the data block ends above it, so the search
				// goes back to the last filled row. Example: row=10 and col_start=2 become 9 and
				// 1; if index 9 is blank and index 5 is the first filled one going down, the
				// result is 7, the first free 1-based row under the data.
				if (valuesIsBlank(getRowValues(all_info, row, context))) {
					row--;
					for (;row >= col_start; row--) {
						if (!valuesIsBlank(getRowValues(all_info, row, context))) {
							return row+2;
						}
					}
					// No filled row down to col_start, so the original 1-based col_start is
					// returned as the first free row.
					return col_start+1;
				}
				else
					for (;row < 65535; row++)
						if (valuesIsBlank(getRowValues(all_info, row, context)))
							return row+1;
			}
		}
		catch (Exception ex) {
		}
		return -1;
	}	
	
	/**
	 * Returns {first data row, last data row}, both 1-based. The first row whose values are all
	 * filled counts as the header; the data starts on the row after it and ends before the next
	 * fully blank row. Example: header at index 0 and data at indexes 1 to 4, with index 5 blank,
	 * gives rowa[0]=1, then rowa[1]=5 and rowa[0]=2, so the result is {2,5}. With no such header
	 * the result is {-1,-1}. This method does not reload the sheet.
	 */
	public int[] getInitialAndEndRowsWithData(Vector all_info, Context context) {
		int[] rowa = new int[2];
		rowa[0] = -1;
		rowa[1] = -1;
		
		int row = 0;
		for (;row < 65535; row++) {
			if (allValuesNotBlank(getRowValues(all_info, row, context))) {
				rowa[0] = row + 1;
				break;
			}
		}

		if (rowa[0] < 0)
			return rowa;

		// The scan starts at index rowa[0], which is the 0-based index of the row just below the
		// header.
		for (row = rowa[0]; row < 65535; row++) {
			if (valuesIsBlank(getRowValues(all_info, row, context))) {
				rowa[1] = row;
				// The 0-based index of the blank row is equal to the 1-based number of the last
				// data row, and rowa[0] moves from the header row to the first data row.
				rowa[0] = rowa[0] + 1;
				// Happens when the row right under the header is blank. Example: header at index 0
				// and index 1 blank give {2,1}, which becomes {2,2}, so the end is never before
				// the start. If no blank row is found, rowa[1] stays -1 and rowa[0] is not moved
				// on.
				if (row < rowa[0])
					rowa[1] = rowa[0];
				return rowa;
			}
		}
				
		return rowa;
	}
	
	/**
	 * Row filter supplied by callers of getAllRowsWithData; it gets the row's values after any
	 * formula recalculation.
	 */
	public interface ExcelCond {
		public boolean cond(Vector row);
	}
	
	/**
	 * Returns each matching row as a vector: its 0-based row index as text, then only the values
	 * of the visible columns. last_row does not cap the scan. Blank rows up to last_row are
	 * skipped, and the scan goes past last_row until it meets the first fully blank row, or index
	 * 65534. Example: initial_row=3 and last_row=5 scan from index 2, pass over blanks at indexes
	 * 2 to 4, and stop at the first blank at index 5 or later.
	 */
	public ArrayList<Vector> getAllRowsWithData(int initial_row, int last_row, Vector all_info, ExcelCond cond, 
			                                    Context context, ArrayList<ColumnVO> lCols, ArrayList<ColumnVO> lAllFormulaCols, HashSet<String> hVCols, 
			                                    boolean calculation_mode, String data_type) throws Exception {
		ArrayList<Vector> lRes = new ArrayList<Vector>(); 

		// Load all rows with data
		// -----------------------
		int row = initial_row - 1;
		int endRow = last_row - 1;
		// Row numbers of 0 or below are clamped to the first row instead of giving a negative
		// index.
		if(row < 0) row = 0;
		if(endRow < 0) endRow = 0;
		reloadExcel(context);
		for (;row < 65535; row++) {
			
			Vector<String> values_row = getRowValues(all_info, row, context);
			
			if (calculation_mode == true) {
				// Calcular las formulas antes de logear los datos
				// -----------------------------------------------
				for (int i=0; i < lCols.size(); i++) {
					ColumnVO columnVO = null;
					columnVO = lCols.get(i);
					// Column i of lCols is assumed to line up with position i of the row vector.
					// Only columns of the requested data type are overwritten with their computed
					// value, and this happens before the blank test and the filter see the row.
					if (columnVO.getData_type().equals(data_type))
						values_row.set(i, AppConfig.calculateFormulaValue(columnVO, values_row, lAllFormulaCols, hVCols, context));
				}
			}
			
			if (valuesIsBlank(values_row)) {
				if (row > endRow) // Si encontramos una fila con todo blanco, salimos, porque hemos terminado de cargar lo que queriamos.
					break;
			}
			else
				if (cond.cond(values_row)) {
					// The first entry is the 0-based index, one less than the sheet's own row
					// number.
					Vector<String> values_row_show = new Vector<String>();
					String printRow   = "" + (row);
					values_row_show.add(0, printRow);
					for (int j=0; j < AppConfig.excelCols.size(); j++) { // Get only visible columns
						ColumnVO columnVO = AppConfig.excelCols.get(j);
						// AppConfig.excelCols is indexed in the same column order as the row
						// vector. A null visible flag counts as hidden.
						if (columnVO.getVisible()!=null&&columnVO.getVisible()==true)
							values_row_show.add(values_row.get(j));
					}
					lRes.add(values_row_show);
				}
		}
		
		return lRes;
	} 

	/**
	 * Devuelve si todos son nulos o vacios
	 * @param values_row
	 * @return
	 */
	public static boolean valuesIsBlank(Vector<String> values_row) {
		// An empty vector counts as blank. Whitespace-only values count as empty because of trim.
		for (int i=0; i < values_row.size(); i++) {
			String value = values_row.get(i);
			if (value != null && !value.trim().equals("")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only if no value is null or whitespace-only; an empty vector also returns true.
	 */
	public static boolean allValuesNotBlank(Vector<String> values_row) {
		for (int i=0; i < values_row.size(); i++) {
			String value = values_row.get(i);
			if (value == null || value.trim().equals("")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a column letter to a 0-based index, ignoring case, so "ab" gives 27. A null, anything
	 * longer, or anything past CZ gives -1.
	 */
	protected int col2Int(String col) {
		if (col == null)
			return -1;
		else {
			col = col.toUpperCase();
			if (col.equals("A"))
				return 0;
			if (col.equals("B"))
				return 1;
			if (col.equals("C"))
				return 2;
			if (col.equals("D"))
				return 3;
			if (col.equals("E"))
				return 4;
			if (col.equals("F"))
				return 5;
			if (col.equals("G"))
				return 6;
			if (col.equals("H"))
				return 7;
			if (col.equals("I"))
				return 8;
			if (col.equals("J"))
				return 9;
			if (col.equals("K"))
				return 10;
			if (col.equals("L"))
				return 11;
			if (col.equals("M"))
				return 12;
			if (col.equals("N"))
				return 13;
			if (col.equals("O"))
				return 14;
			if (col.equals("P"))
				return 15;
			if (col.equals("Q"))
				return 16;
			if (col.equals("R"))
				return 17;
			if (col.equals("S"))
				return 18;
			if (col.equals("T"))
				return 19;
			if (col.equals("U"))
				return 20;
			if (col.equals("V"))
				return 21;
			if (col.equals("W"))
				return 22;
			if (col.equals("X"))
				return 23;
			if (col.equals("Y"))
				return 24;
			if (col.equals("Z"))
				return 25;
			// AA -> CZ
			// CZ - AA + 1 -> 104 - 26 = 78
			if (col.equals("AA"))
			    return 26;
			if (col.equals("AB"))
			    return 27;
			if (col.equals("AC"))
			    return 28;
			if (col.equals("AD"))
			    return 29;
			if (col.equals("AE"))
			    return 30;
			if (col.equals("AF"))
			    return 31;
			if (col.equals("AG"))
			    return 32;
			if (col.equals("AH"))
			    return 33;
			if (col.equals("AI"))
			    return 34;
			if (col.equals("AJ"))
			    return 35;
			if (col.equals("AK"))
			    return 36;			
			if (col.equals("AL"))
			    return 37;
			if (col.equals("AM"))
			    return 38;
			if (col.equals("AN"))
			    return 39;
			if (col.equals("AO"))
			    return 40;
			if (col.equals("AP"))
			    return 41;
			if (col.equals("AQ"))
			    return 42;
			if (col.equals("AR"))
			    return 43;
			if (col.equals("AS"))
			    return 44;
			if (col.equals("AT"))
			    return 45;
			if (col.equals("AU"))
			    return 46;
			if (col.equals("AV"))
			    return 47;
			if (col.equals("AW"))
			    return 48;
			if (col.equals("AX"))
			    return 49;
			if (col.equals("AY"))
			    return 50;
			if (col.equals("AZ"))
			    return 51;
			if (col.equals("BA"))
			    return 52;
			if (col.equals("BB"))
			    return 53;
			if (col.equals("BC"))
			    return 54;
			if (col.equals("BD"))
			    return 55;
			if (col.equals("BE"))
			    return 56;
			if (col.equals("BF"))
			    return 57;
			if (col.equals("BG"))
			    return 58;
			if (col.equals("BH"))
			    return 59;
			if (col.equals("BI"))
			    return 60;
			if (col.equals("BJ"))
			    return 61;
			if (col.equals("BK"))
			    return 62;
			if (col.equals("BL"))
			    return 63;
			if (col.equals("BM"))
			    return 64;
			if (col.equals("BN"))
			    return 65;
			if (col.equals("BO"))
			    return 66;
			if (col.equals("BP"))
			    return 67;
			if (col.equals("BQ"))
			    return 68;
			if (col.equals("BR"))
			    return 69;
			if (col.equals("BS"))
			    return 70;
			if (col.equals("BT"))
			    return 71;
			if (col.equals("BU"))
			    return 72;
			if (col.equals("BV"))
			    return 73;
			if (col.equals("BW"))
			    return 74;
			if (col.equals("BX"))
			    return 75;
			if (col.equals("BY"))
			    return 76;
			if (col.equals("BZ"))
			    return 77;
			if (col.equals("CA"))
			    return 78;
			if (col.equals("CB"))
			    return 79;
			if (col.equals("CC"))
			    return 80;
			if (col.equals("CD"))
			    return 81;
			if (col.equals("CE"))
			    return 82;
			if (col.equals("CF"))
			    return 83;
			if (col.equals("CG"))
			    return 84;
			if (col.equals("CH"))
			    return 85;
			if (col.equals("CI"))
			    return 86;
			if (col.equals("CJ"))
			    return 87;
			if (col.equals("CK"))
			    return 88;			
			if (col.equals("CL"))
			    return 89;
			if (col.equals("CM"))
			    return 90;
			if (col.equals("CN"))
			    return 91;
			if (col.equals("CO"))
			    return 92;
			if (col.equals("CP"))
			    return 93;
			if (col.equals("CQ"))
			    return 94;
			if (col.equals("CR"))
			    return 95;
			if (col.equals("CS"))
			    return 96;
			if (col.equals("CT"))
			    return 97;
			if (col.equals("CU"))
			    return 98;
			if (col.equals("CV"))
			    return 99;
			if (col.equals("CW"))
			    return 100;
			if (col.equals("CX"))
			    return 101;
			if (col.equals("CY"))
			    return 102;
			if (col.equals("CZ"))
			    return 103;
			return -1;
		}
	}
	
	/**
	 * Returns ISO-8859-15 for the listed Western European language codes and UTF-8 for all others.
	 * Only the language part of the locale is compared, and a null locale throws
	 * NullPointerException.
	 */
	public String getEncoding(Locale locale) {
		
		/*
		a   af Afrikaans
		b   sq Shqip
		c   eu Euskara
		d   br Brezhoneg
		e   ca Catala
		f   da Dansk
		g   nl Nederlands
		h   et Eesti
		i   fo Foroyskt
		j   fi Suomi
		k   fr Francais
		l   gl Galego
		m   de Deutsch
		n   is Islenska
		o   ga Gaeilge
		p   it Italiano
		q   la Latin
		r   lb Luxembourgish
		s   no Norsk/Bokmal
		t   oc Occitan
		u   pt Portugues
		v   rm Rumantsch
		w   gd Gaidhlig
		x   es Espanol
		y   sw Kiswahili
		z   sv Svenska
		aa  wa Walon
		*/
		if  ((locale.getLanguage().equalsIgnoreCase("af"            ) || 
		      locale.getLanguage().equalsIgnoreCase("sq"            ) ||
		      locale.getLanguage().equalsIgnoreCase("eu"            ) || 
		      locale.getLanguage().equalsIgnoreCase("br"            ) ||
		      locale.getLanguage().equalsIgnoreCase("ca"            ) || 
		      locale.getLanguage().equalsIgnoreCase("da"            ) ||
		      locale.getLanguage().equalsIgnoreCase("nl"            ) || 
		      locale.getLanguage().equalsIgnoreCase("et"            ) ||
		      locale.getLanguage().equalsIgnoreCase("fo"            ) || 
		      locale.getLanguage().equalsIgnoreCase("fi"            ) ||
		      locale.getLanguage().equalsIgnoreCase("fr"            ) || 
		      locale.getLanguage().equalsIgnoreCase("gl"            ) ||
		      locale.getLanguage().equalsIgnoreCase("de"            ) || 
		      locale.getLanguage().equalsIgnoreCase("is"            ) ||
		      locale.getLanguage().equalsIgnoreCase("ga"            ) || 
		      locale.getLanguage().equalsIgnoreCase("it"            ) ||
		      locale.getLanguage().equalsIgnoreCase("la"            ) || 
		      locale.getLanguage().equalsIgnoreCase("lb"            ) ||
		      locale.getLanguage().equalsIgnoreCase("no"            ) || 
		      locale.getLanguage().equalsIgnoreCase("oc"            ) ||
		      locale.getLanguage().equalsIgnoreCase("pt"            ) || 
		      locale.getLanguage().equalsIgnoreCase("rm"            ) ||
		      locale.getLanguage().equalsIgnoreCase("gd"            ) || 
		      locale.getLanguage().equalsIgnoreCase("es"            ) ||
		      locale.getLanguage().equalsIgnoreCase("sw"            ) || 
		      locale.getLanguage().equalsIgnoreCase("sv"            ) ||
		      locale.getLanguage().equalsIgnoreCase("wa"            )) )
		    	return ISO_8859_15;
		else
			return UTF_8;
	}
	
	public abstract void initExcelHelper(File excelFile) throws Exception; 
	
	public abstract void initExcelHelper(File excelFile, int format) throws Exception; 
	
	public abstract void initExcelHelper(Context context, Uri uri) throws Exception; 
	
	public abstract void initExcelHelper(Context context, Uri uri, int _mode) throws Exception;
	
	public abstract int getExcelFormat();

	/**
	 * Opens as XLS unless a subclass overrides this overload.
	 */
	public void openExcel(File file) throws Exception {
		openExcel(file, ExcelHelper.EXCEL_FORMAT_XLS);
	}
	
	public void openExcel(Context context, Uri uri) throws Exception {
		openExcel(context, uri, ExcelHelper.EXCEL_FORMAT_XLS);
	}
	
	public abstract void openExcel(File file, int format) throws Exception;
		
	public abstract void openExcel(Context context, Uri uri, int format) throws Exception;
	
	public abstract void closeExcel();
	
	public abstract void closeWritableExcel() throws Exception;
	
	public abstract void createNewExcel(File file) throws Exception;

	public abstract void createNewExcel(Context context, Uri uri) throws Exception;
	
	public abstract void editExcel(File file) throws Exception;
	
	public abstract void editExcel(Context context, Uri uri) throws Exception;
	
	public abstract void commitExcel(Context context) throws Exception;
	
	public abstract void commitWithCopyExcel() throws Exception;
	
	public abstract void commitCopy() throws Exception;
	
	public abstract void reloadExcel(Context context) throws Exception;
	
	public abstract ArrayList<String> getExcelList(Context context) throws Exception;
	
	public abstract void writeHeader(int init_row, ArrayList<ColumnVO> lCols) throws Exception;

	public abstract void createHeader(ArrayList<ColumnVO> lCols) throws Exception;
	   
	public abstract String getCellFormula(int col, int row, Context context) throws Exception;

	public abstract String getCellValue(int col, int row, Context context) throws Exception;
	
	public abstract String getCellValue(String col_str, int row, Context context) throws Exception;
		
	public abstract Vector getRowValues(Vector<String> all_info, int row, Context context);	

	public abstract void deleteRowsWithEmptyCol(Vector<String> fotosPath, Vector<String> fotos, Vector<String> fotosMiniaturas, String scanpetType, int initial_row, int initial_col, Context context) throws Exception;
	   
	public abstract void deleteRow(int row) throws Exception;
	   
	public abstract int findCellUntilEmpty(String col, String col1, int initial_row, int initial_col, Context context) throws Exception;
	     
	public abstract Vector getRowValuesCopySheet(Vector<String> all_info, int row, Context context);
	   
	/**
	 * Rows below 2 leave no row above init_row for the header, so nothing is written. Write errors
	 * are printed and not passed on.
	 */
	public void syncHeader(int init_row, ArrayList<ColumnVO> lCols) {
		if (init_row < 2)
			return;
		// The header goes on the row just before init_row.
		int row = init_row-1;
		try {
			writeHeader(row, lCols);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes a header line of column names, if asked, and then every non-blank row, all values
	 * joined by csv_separator exactly as they are. The row range rules are the same as in
	 * getAllRowsWithData, but all columns are written, not only the visible ones, and rows are not
	 * filtered. Because of string concatenation, a null value is written as the text null.
	 */
	public void writeToTextFile(int initial_row, int last_row, Vector all_info, Vector columnas, String out_file, String csv_separator, boolean withHeader, 
			                    Context context, ArrayList<ColumnVO> lCols, ArrayList<ColumnVO> lAllFormulaCols, HashSet<String> hVCols, boolean calculation_mode, 
			                    String data_type) throws Exception {
		// Load all rows with data
		// -----------------------
		int row = initial_row - 1;
		int endRow = last_row - 1;
		if(row < 0) row = 0;
		if(endRow < 0) endRow = 0;
		reloadExcel(context);
		PrintWriter writer = null;
		FileOutputStream fos = null;
		ParcelFileDescriptor pfd = null;
		ASFFileHelper.ASFFile file_handle = null;
		// Android-side access: the file is found or created in the app folder, and "rwt" opens it
		// for writing and truncates old content.
		if (ASFFileHelper.mustUseASF()) {
			// Android system File
			file_handle = ASFFileHelper.findOrCreateFile(context, ASFFileHelper.getScanpetFolder(context), out_file);
			pfd = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(file_handle), "rwt");
			fos = new FileOutputStream(pfd.getFileDescriptor());
			writer = new PrintWriter(fos);
		}
		else {
			// Otherwise FileWriter replaces any existing file under the scanpet folder.
			FileWriter fr = new FileWriter(ExternalStoragePublicData.getFileName("scanpet", out_file));
			writer = new PrintWriter(fr);
		}
		try {
		if (withHeader) {
			boolean first = true;
			String line = "";
			for (int j=0; j < columnas.size(); j++) {
				if (first) {
					line += columnas.get(j);
					first = false;
				}
				else
					line += (csv_separator + columnas.get(j));
			}
			writer.println(line);
		}
		// The reading loop runs after the writer is open, so a failure while reading leaves a
		// partly written file, which is still closed by the finally block.
		for (;row < 65535; row++) {
			Vector<String> values_row = getRowValues(all_info, row, context);
		
			if (calculation_mode == true) {
				// Calcular las formulas antes de logear los datos
				// -----------------------------------------------
				for (int i=0; i < lCols.size(); i++) {
					ColumnVO columnVO = null;
					columnVO = lCols.get(i);
					if (columnVO.getData_type().equals(data_type))
						values_row.set(i, AppConfig.calculateFormulaValue(columnVO, values_row, lAllFormulaCols, hVCols, context));
				}
			}
			
			if (valuesIsBlank(values_row)) {
				if (row > endRow) // Si encontramos una fila con todo blanco, salimos, porque hemos terminado de cargar lo que queriamos.
					break;
			}
			else {
				String line = "";
				boolean first = true;
				// Values are cast to String; a row vector holding other types would throw
				// ClassCastException here.
				for (int j=0; j < values_row.size(); j++) {
					if (first) {
						line += ((String) values_row.get(j));
						first = false;
					}
					else
						line += (csv_separator + ((String) values_row.get(j)));
				}
				writer.println(line);
			}
		}	
		
		} finally {
		// Each close sits in its own try because on the FileWriter path fos and pfd are null, and
		// that NullPointerException is ignored.
		try {writer.close(); } catch (Exception ig) {}
		try {fos.close(); } catch (Exception ig) {}
		try {pfd.close(); } catch (Exception ig) {}
		}
	}
		    	   
	public abstract void setCellValueNumber(String col_str, int row, int fFont) throws Exception;
	
	public abstract void setCellValueText(String col_str, int row, int fFont) throws Exception;

	public abstract void setCellValueText(String col_str, String row, int fFont) throws Exception;

	public abstract void setCellValueNumber(String col_str, String row, int fFont) throws Exception;

	public abstract void setCellValueFormula(String col_str, String row, String formula, int fFont) throws Exception;

	public abstract void setCellValueFormula(String col_str, String formula, int row, int fFont) throws Exception;
	
	public abstract void setCellValueImageFormula(String col_str, String row, int fFont) throws Exception;

	public abstract void setCellValueImageFormula(String col_str, int row, int fFont) throws Exception;

	public abstract void recalculateCellFormula(int col, int row) throws Exception;

	public abstract void recalculateCellFormula(String col_str, int row) throws Exception;
	
	/**
	 * Pulls the last number out of free text, reading from right to left: commas become dots,
	 * trailing non-numeric text is skipped, and the first dot found from the right is kept.
	 * Example: "Peso 12,5 kg" becomes "Peso 12.5 kg"; "gk " is skipped, then 5, the dot, 2 and 1
	 * are collected, and the space ends it, giving "12.5". Returns null for null input or when
	 * nothing is collected.
	 */
	public String extraerNumeroConTexto(String contenido) {
		
        // Primero comprobaremos el valor que nos han introducido
        if (contenido == null) return null;
        // Convertiremos las , en puntos
        contenido = contenido.replace(',', '.');
        char c;
        // Comprobamos desde la ultima letra a la primera ya que los numeros suelen ir despues del texto
        boolean posiNum = false;
        boolean foundDot = false;
        String numero = "";
        // Variable de devolucion
        String devolver = null;
        
		// Characters are added to the front of numero, so the number is rebuilt in its original
		// order while the scan goes backwards.
		for (int j=contenido.length()-1; j >= 0; j--) {
            // Almacenamos el contenido
            c = contenido.charAt(j);
            
            if (c=='1' || c=='2' || c=='3' || c=='4' || c=='5' || c=='6' || c=='7' || c=='8' || c=='9' || c=='0') {
                numero = c + numero;
                posiNum = true;

            }
            else if (c=='.') {
                // Solo se admite el primer punto encontrado
                if (foundDot == false)
                {
                    numero = c + numero;
                    foundDot = true;
                }
            }
            else if (c=='-' || c=='+') {
                    // El signo solo cuenta si ya tenemos algun digito
                    if (posiNum == false) continue;
                    // A sign seen after digits is the leftmost part of the number, so it ends the
                    // scan. Example: "x-7" gives "-7", while in "5-" the sign comes before any
                    // digit and is skipped, giving "5".
                    numero = c + numero;
                    break;
            }
            else if (posiNum) {
                // The first non-numeric character to the left of collected digits marks the start
                // of the number.
                break;
            }
		}
		// Si esta vacio devolveremos null
		if ((numero.equals("")))
			devolver = null;
		else
			devolver = numero;
		return devolver;
	}
	
	/**
	 * Deletes each photo and its "thumb_" thumbnail from the PHOTOS_<type> folder. Each file is
	 * deleted on its own so that a missing file does not stop the rest. Any other error, such as
	 * fotos being shorter than fotos_miniaturas, is printed and ends the loop.
	 */
	public void borrarFotos(Context context, Vector<String> fotos, Vector<String> fotos_miniaturas, String scanpetType2) {
		try {
			int ix = 0;
			for (String foto_miniatura: fotos_miniaturas) {
				if (foto_miniatura != null) {
					// The file name comes from fotos at the same index; the thumbnail entry only
					// decides whether that photo is deleted.
					String foto = fotos.get(ix);
					
					if(ASFFileHelper.mustUseASF()) {
						// Borrar la foto normal
						ASFFileHelper.ASFFile contentRoot = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), "PHOTOS_" + scanpetType2);
						// The photo folder is looked up again for each photo before both deletes.
						try {
							ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(contentRoot), foto);
						}
						catch (Exception ignore) {
						}
						
						try {
							// Borrar la miniatura
							ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(contentRoot), "thumb_" + foto);
						}
						catch (Exception ex) {
							// No debe dar ningun error si no la encuentra porque no tiene porque existir
						}
					}
					else {
						try {
							// Borrar la foto normal
							ExternalStoragePublicData.deleteFile("scanpet/PHOTOS_" + scanpetType2, foto);
						}
						catch (Exception ignore) {}
						try {
							// Borrar la miniatura
							ExternalStoragePublicData.deleteFile("scanpet/PHOTOS_" + scanpetType2, "thumb_" + foto);
						}
						catch (Exception ex) {
							// No debe dar ningun error si no la encuentra porque no tiene porque existir
						}
					}
				}
				// Advanced for null entries as well, so fotos and fotos_miniaturas stay aligned by
				// position.
				ix++;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
