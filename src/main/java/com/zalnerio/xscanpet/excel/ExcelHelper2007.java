/*
 * Reads and writes .xlsx workbooks with Apache POI, from a File or an Android content Uri, behind
 * the ExcelHelper contract. Two pairs of state work together: workbook and sheet hold the opened
 * source that every read uses, while copy and copySheet take every write. copy is either a new
 * workbook from createNewExcel or, after editExcel, the source workbook itself. The expected order
 * is open, then create or edit, then set calls, then a close or commit method that writes copy to
 * the output stream and releases the handles. Reads call reloadExcel first, so after a commit has
 * cleared workbook they reopen the written output.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper2007 extends ExcelHelper{

	/**
	 * Source workbook and its chosen sheet. Only openExcel sets them, and the close and commit
	 * methods clear them, which is how reloadExcel knows the source must be reopened.
	 */
	private Workbook workbook = null;
	private Sheet sheet = null;
	/**
	 * Write target and its sheet. After editExcel copy is the same object as workbook; after
	 * createNewExcel it is a separate workbook with one sheet.
	 */
	private Workbook copy = null;
	private Sheet copySheet = null;

	/**
	 * openExcel sets one of readFile and readUri and nulls the other, and commitExcel uses
	 * whichever one is set to replace the original.
	 */
	private File readFile = null;
	/**
	 * Output destination set by createNewExcel or editExcel, which set one of writeFileF and
	 * writeUri and null the other; writeFileOS is the stream that copy is written to.
	 */
	private File writeFileF = null;
	private FileOutputStream writeFileOS = null;
	private FileInputStream readFileIS = null;
	private Uri readUri = null;
	private Uri writeUri = null;
	/**
	 * Descriptor behind writeFileOS when the output is a Uri; each write-and-close method closes
	 * it after the stream.
	 */
	private ParcelFileDescriptor pdf = null;

	/**
	 * A single formatter is reused for every read and renders each cell as its displayed text.
	 */
	private DataFormatter dataFormater = null;

	public ExcelHelper2007() throws Exception {
		dataFormater = new DataFormatter();
	}

	@Override
	public void initExcelHelper(File file) throws Exception {
		openExcel(file);
	}

	@Override
	public void initExcelHelper(Context context, Uri uri) throws Exception {
		openExcel(context, uri);
	}

	@Override
	public void initExcelHelper(File file, int sheetNumber) throws Exception {
		openExcel(file, sheetNumber);
	}

	@Override
	public void initExcelHelper(Context context, Uri uri, int sheetNumber) throws Exception {
		openExcel(context, uri, sheetNumber);
	}

	@Override
	public void openExcel(File file, int sheetNumber) throws Exception {

		readFile = file;
		readUri = null;

        readFileIS = new FileInputStream(file);
        workbook = new XSSFWorkbook(readFileIS);
        sheet = workbook.getSheetAt(sheetNumber -1);
	}

	@Override
	public void openExcel(Context context, Uri uri, int sheetNumber)
			throws Exception {

		readFile = null;
		readUri = uri;

        // The content resolver must return a FileInputStream for this Uri, because any other
        // stream type makes the cast throw ClassCastException.
        readFileIS = (FileInputStream) context.getContentResolver().openInputStream(uri);
        workbook = new XSSFWorkbook(readFileIS);
        sheet = workbook.getSheetAt(sheetNumber -1);
	}

	@Override
	public void createNewExcel(File file) throws Exception {

        // All writes go to a fresh workbook with a single sheet named Data; any opened source
        // workbook stays unchanged.
        copy = new XSSFWorkbook();
        copySheet = copy.createSheet("Data");

		writeFileF = file;
		writeUri = null;

        writeFileOS = new FileOutputStream(file);
	}

	@Override
	public void createNewExcel(Context context, Uri uri) throws Exception {

        copy = new XSSFWorkbook();
        copySheet = copy.createSheet("Data");

		writeFileF = null;
		writeUri = uri;

        // Mode rwt opens the document read-write and truncates it, so writing copy replaces its
        // whole content.
        pdf = context.getContentResolver().openFileDescriptor(uri, "rwt");
        writeFileOS = new FileOutputStream(pdf.getFileDescriptor());
	}

	@Override
	public void closeExcel() {
		// Closes only the source and drops copy without writing it; changes are saved only by
		// closeWritableExcel or a commit method.
		if (workbook != null) {
            try {
                workbook.close();
            }catch (Exception e){
                e.printStackTrace();
            }
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}

	@Override
	public void closeWritableExcel() throws Exception {
		// Each step has its own try, so a failed write still closes the stream, the descriptor and
		// the workbook. Errors are printed, not thrown.
		if (copy != null){
            try {
				copy.write(writeFileOS);
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                writeFileOS.close();
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                pdf.close();
            }catch (Exception e){
                e.printStackTrace();
            }

			try {
                copy.close();
			}catch (Exception e){
                e.printStackTrace();
            }

			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}

	@Override
	public void editExcel(File file) throws Exception {
		// Edits go straight into the opened workbook because copy aliases workbook, and the target
		// is always the first sheet whatever sheetNumber was opened. Output goes to a separate
		// destination, so the source file is left as it was until commitExcel.
		copy = workbook;
		copySheet = copy.getSheetAt(0);
		writeFileF = file;
		writeUri = null;

        writeFileOS = new FileOutputStream(file);

	}

	@Override
	public void editExcel(Context context, Uri uri) throws Exception {
		copy = workbook;
		copySheet = copy.getSheetAt(0);
		writeFileF = null;
		writeUri = uri;

        pdf = context.getContentResolver().openFileDescriptor(uri, "rwt");
        writeFileOS = new FileOutputStream(pdf.getFileDescriptor());

	}

	@Override
	public void commitExcel(Context context) throws Exception {

        // The write failure is kept instead of thrown so that every handle is closed first; it is
        // rethrown only after the cleanup.
        Exception writeError = null;
        try {
            copy.write(writeFileOS);
        }catch (Exception e){
            e.printStackTrace();
            writeError = e;
        }

        try {
            writeFileOS.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            pdf.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            copy.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            workbook.close();
        }catch (Exception e){
            e.printStackTrace();
        }

		// With workbook cleared, the next read goes through reloadExcel, which reopens the written
		// output.
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;

		// Keep the original when the written output is incomplete
		if (writeError != null)
			throw writeError;

		// Replace the original file with the written one
		try {
			// For a File source the original is deleted and the output is renamed onto its path.
			// writeFileF then follows the rename, so reloadExcel reopens the file at the original
			// path. When readFile is null this block throws and the exception is only printed.
			readFile.delete();
	        if (writeFileF.renameTo(readFile))
	        	writeFileF = readFile;
		}catch (Exception e){
            e.printStackTrace();
        }

		// Replace the original document with the written one, keeping its name
		try {
            // The original name is read before the document is deleted, and the written document
            // then takes that name. When readUri is null this block's failure is only printed.
            String fName = ASFFileHelper.getFileName(context, readUri);
            DocumentsContract.deleteDocument(context.getContentResolver(), readUri);
            DocumentsContract.renameDocument(context.getContentResolver(), writeUri, fName);
		}catch (Exception e){
            e.printStackTrace();
        }

	}

	@Override
	public void commitWithCopyExcel() throws Exception {

		// Like commitExcel except that the source is neither deleted nor renamed, so both files
		// remain. Write errors are printed and not rethrown. The source is closed too, so the next
		// read reopens the output through reloadExcel.
		try {
            copy.write(writeFileOS);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            writeFileOS.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            pdf.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            copy.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            workbook.close();
        }catch (Exception e){
            e.printStackTrace();
        }

		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;
	}

	@Override
	public void commitCopy() throws Exception {

		// Saves and closes only the output. workbook and sheet are left set, so reads keep using
		// the source and reloadExcel returns at once.
		try {
            copy.write(writeFileOS);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            writeFileOS.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            pdf.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            copy.close();
        }catch (Exception e){
            e.printStackTrace();
        }

		copySheet = null;
		copy = null;
		writeFileOS = null;
		writeFileF = null;
	}

	@Override
	public void reloadExcel(Context context) throws Exception {

		// A non-null workbook means the source is still open. Otherwise the latest output,
		// preferring the File over the Uri, is opened through the one-argument openExcel overloads
		// and becomes the new source.
		if (workbook != null)
			return;

		if (writeFileF != null) {
			openExcel(writeFileF);
			writeFileF = null;
			writeFileOS = null;
			writeUri = null;
		} else if (writeUri != null) {
			openExcel(context, writeUri);
			writeFileF = null;
			writeUri = null;
		}

	}

    /**
     * Each call adds a new style and font to copy: bold 11-point white Times New Roman on a solid
     * black fill. copy must exist, so this runs only after createNewExcel or editExcel.
     */
    private CellStyle createHeaderStyle(){
        CellStyle headerStyle = copy.createCellStyle();
        Font headerFont = copy.createFont();
        headerFont.setColor(IndexedColors.WHITE.getIndex());
        headerFont.setFontHeightInPoints((short) 11);
        headerFont.setFontName("Times New Roman");
        headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

        return headerStyle;

    }

    @Override
    public void createHeader(ArrayList<ColumnVO> camaras) throws Exception {
        writeHeader(1, camaras);
    }

	@Override
	public void writeHeader(int headerRow, ArrayList<ColumnVO> camaras) throws Exception {
        // headerRow is 1-based, so 1 becomes index 0; a value of 0 or less writes nothing.
        headerRow = headerRow -1 ;

        if (headerRow < 0)
            return;

        if (copySheet == null)
            return;

        CellStyle headerStyle = createHeaderStyle();

        // The first pass resets columns 0 to 103 of the header row to empty cells in the header
        // style. This clears old titles on an edited sheet, and the black band covers all of those
        // columns.
        for (int c = 0; c < 104; c++){

            Cell cell = null;

            Row row = null;
            try{
                row = copySheet.getRow(headerRow);
            }catch (Exception e){}

            if (row == null)
                row = copySheet.createRow(headerRow);

            try{
                cell = row.getCell(c);
            }catch (Exception e){}

            if (cell == null)
                cell = row.createCell(c);

            cell.setCellStyle(headerStyle);
            cell.setCellValue("");

        }

        // The second pass writes each configured name from AppConfig.excelCols at the index
        // col2Int returns for its getExcel_col value. A later entry for the same column overwrites
        // an earlier one.
        for (int app = 0; app < AppConfig.excelCols.size(); app++) {

            int col = col2Int(AppConfig.excelCols.get(app).getExcel_col());
            String nombre = AppConfig.excelCols.get(app).getName_column();

            Row row = null;
            try{
                row = copySheet.getRow(headerRow);
            }catch (Exception e){}

            if (row == null)
                row = copySheet.createRow(headerRow);

            Cell cell = null;

            try{
                cell = row.getCell(col);
            }catch (Exception e){}

            if (cell == null)
                cell = row.createCell(col);

            cell.setCellStyle(headerStyle);
            cell.setCellValue(nombre);
            cell.setCellType(Cell.CELL_TYPE_STRING);

        }

	}

	@Override
	public void deleteRow(int rowIndex) throws Exception {

		// rowIndex is 1-based. For example, deleteRow(3) with last index 5 shifts indexes 3 to 5
		// up by one, so 1-based row 4 becomes row 3. An index past the last row changes nothing.
		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
			rowIndex = 0;

		int lastRow = copySheet.getLastRowNum();
		if(rowIndex >= 0 && rowIndex < lastRow){
		    copySheet.shiftRows(rowIndex+1, lastRow, -1);
		}

		// The last row has nothing below it to shift, so it is removed directly.
		if(rowIndex == lastRow){
		    Row removingRow = copySheet.getRow(rowIndex);
		    if(removingRow != null){
		    	copySheet.removeRow(removingRow);
		    }
		}

	}

	@Override
	public void deleteRowsWithEmptyCol(Vector<String> cols, Vector<String> reqCols, Vector<String> photoCols, String saveFolder, int headerRow, int summaryRow, Context context)
			throws Exception {

		if (reqCols == null || cols == null)
			return;

		if (reqCols.size() == 0 || cols.size() == 0)
			return;

		if (copySheet == null)
			return;

		// Scanning starts at the header row's index. Blank rows are skipped up to summaryRow;
		// after that, the first row whose cols values are blank ends the scan, and 65535 is a hard
		// cap.
		int r = headerRow - 1;

		if (r < 0)
			r = 0;

		int maxRow = summaryRow - 1;

		if (maxRow < 0)
			maxRow = 0;

		for (; r < 65535; r++) {
			Vector<String> c = getRowValuesCopySheet(cols, r, context);

			if (valuesIsBlank(c)) {
                if (r > maxRow)
					break;
				continue;
			}

            // A row with data in cols is removed when valuesIsBlank reports its reqCols values
            // blank. When photoCols is set, borrarFotos is first given the row's cols values.
            Vector<String> v = getRowValuesCopySheet(reqCols, r, context);

            if (valuesIsBlank(v)) {

            	if (photoCols != null)
            		borrarFotos(context, c, photoCols, saveFolder);

                // deleteRow expects a 1-based row, hence r+1.
                deleteRow(r+1);

                // The next row moved up into this position, check it again
                r--;
                // maxRow moves up with the rows, so the summary boundary still marks the same
                // data. For example, deleting index 7 with maxRow 19 leaves maxRow at 18.
                maxRow--;
            }
		}

	}

	@Override
	public void setCellValueNumber(String valor, String cellName, int row) throws Exception {

		// row is 1-based and values below 1 are clamped to the first row. A negative col2Int
		// result cancels the write.
		row = row - 1;

		if (row < 0)
            row = 0;

		int col = col2Int(cellName);
	
		if (col < 0){
			return;
		}
	
		if (row < 0){
			return;
		}

		setCellValueNumber(valor, col, row);

	}

	@Override
	public void setCellValueNumber(String valor, int col, int row) throws Exception {

		if (copySheet == null)
			return;

		Cell celda = null;
		Row r = null;
		
		Double fvalor;
		
		try {
			r = copySheet.getRow(row);
		}catch (Exception e){}
		
		try {
		
			if (r == null)
				r = copySheet.createRow(row);
			
			try{
				celda = r.getCell(col);	
			}catch (Exception ex){}
			
			if (celda == null)
				celda = r.createCell(col);
			
			// A null or empty value makes the cell blank instead of writing a number.
			if (valor == null || valor.equals("")) {
				celda.setCellType(Cell.CELL_TYPE_BLANK);
				return;
			}
			
			// Plain numeric text parses directly. Otherwise extraerNumeroConTexto supplies the
			// text to parse, and if that fails as well the outer catch stores valor as text.
			try {
				fvalor = new Double(valor.toString());
			} catch (NumberFormatException e2) {
				fvalor = new Double(extraerNumeroConTexto(valor));
			}
	
			try{
				// Data format 0 is POI's built-in General format. It replaces any date or custom
				// format left on the cell, so the number shows as written.
				CellUtil.setCellStyleProperty(celda, CellUtil.DATA_FORMAT, (short)0);
			}catch (Exception e){
				e.printStackTrace();
			}
	
			celda.setCellType(Cell.CELL_TYPE_NUMERIC);
			
			celda.setCellValue(fvalor);
		
		}catch (Exception e){
			// Any failure above, including an unparsable value, falls back to storing valor as
			// text.
			setCellValueText(valor, col, row);
		}
		
		
	}

	@Override
	public void setCellValueText(String valor, String cellName, int row) throws Exception {

		row = row - 1;

		if (row < 0)
            row = 0;

		int col = col2Int(cellName);
	
		if (col < 0){
			return;
		}
	
		if (row < 0){
			return;
		}
		
		setCellValueText(valor, col, row);
	}

	@Override
	public void setCellValueText(String valor, int col, int row) throws Exception {

		if (copySheet == null)
			return;

		Cell celda = null;
		Row r = null;
		
		try {
			r = copySheet.getRow(row);
		}catch (Exception e){}
		
		if (r == null)
			r = copySheet.createRow(row);
		
		try{
			celda = r.getCell(col);			
		}catch (Exception ex){}
		
		if (celda == null)
			celda = r.createCell(col);

        try {
            // Line breaks only show inside the cell when wrapping is enabled on its style.
            if (valor != null && valor.contains("\n")) {
                CellStyle style = celda.getCellStyle();
                if (style == null)
                    style = copy.createCellStyle();

                style.setWrapText(true);
                celda.setCellStyle(style);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

		if (valor == null || valor.equals("")) {
			celda.setCellType(Cell.CELL_TYPE_BLANK);
			return;
		}
		
		// Resets the cell to the General format, as setCellValueNumber does.
		try{
			CellUtil.setCellStyleProperty(celda, CellUtil.DATA_FORMAT, (short)0);
		}catch (Exception e){
			e.printStackTrace();
		}

		celda.setCellType(Cell.CELL_TYPE_STRING);
		
		celda.setCellValue(valor);
		
	}

	@Override
	public String getCellValue(String cellName, int rowIndex, Context context) throws Exception {
		// rowIndex is 1-based and the column is a name passed to col2Int. Reads use sheet, so
		// reloadExcel runs first in case a commit closed the source.
		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
            rowIndex = 0;

		int col = col2Int(cellName);

		if (col < 0){
			return "";
		}

		if (rowIndex < 0){
			return "";
		}

        reloadExcel(context);

        boolean isDate = false;
        try {
            // Formats starting with h, such as h:mm, skip date handling and are printed by
            // DataFormatter. Other date formats are printed with the app's date format. A missing
            // row or cell leaves isDate false, and the formatter path then returns empty text.
            if (!sheet.getRow(rowIndex).getCell(col).getCellStyle().getDataFormatString().startsWith("h"))
                isDate = DateUtil.isCellDateFormatted(sheet.getRow(rowIndex).getCell(col));
        }catch (Exception e){}

        if (isDate) {
            try {
                Date cellDate = sheet.getRow(rowIndex).getCell(col).getDateCellValue();
                return AppConfig.getDateFormat(context).format(cellDate);
            } catch (Exception e) {
                return "";
            }
        }else{
            try {
                return dataFormater.formatCellValue(sheet.getRow(rowIndex).getCell(col));
            } catch (Exception e) {
                return "";
            }
        }

	}

	@Override
	public String getCellValue(int colIndex, int rowIndex, Context context)
			throws Exception {

		// Both indices are 1-based here, so getCellValue(1, 1, context) reads index (0, 0), which
		// is cell A1.
		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
            rowIndex = 0;

		colIndex = colIndex - 1;

		if (colIndex < 0){
			return "";
		}

		if (rowIndex < 0){
			return "";
		}

        reloadExcel(context);

		try {

            Cell cell = sheet.getRow(rowIndex).getCell(colIndex);
            boolean isDate = false;

            try {
                if (!cell.getCellStyle().getDataFormatString().startsWith("h"))
                    isDate = DateUtil.isCellDateFormatted(cell);
            }catch (Exception e){}

            if (!isDate) {
                try {
                    return dataFormater.formatCellValue(cell);
                } catch (Exception e) {
                    return "";
                }
            }

            try {
                Date cellDate = cell.getDateCellValue();
                return AppConfig.getDateFormat(context).format(cellDate);
            } catch (Exception e) {
                return "";
            }

		}catch (Exception e){
			return "";
		}
	}

	@Override
	public String getCellFormula(int colIndex, int rowIndex, Context context)
			throws Exception {

		// Returns null for a missing or non-formula cell. For a formula cell it returns what
		// getCellValue gives; the indices are put back to 1-based because that method subtracts 1
		// again. Without an evaluator, DataFormatter renders a formula cell that is not
		// date-formatted as its formula text.
		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
            rowIndex = 0;

		colIndex = colIndex - 1;

		if (colIndex < 0){
			return "";
		}

		if (rowIndex < 0){
			return "";
		}

		reloadExcel(context);

		Cell cell;

		try {
            cell = sheet.getRow(rowIndex).getCell(colIndex);
		}catch (Exception e){
			return null;
		}

        boolean isFormula = false;

        if (cell != null && cell.getCellType() == Cell.CELL_TYPE_FORMULA)
        	isFormula = true;

        if (isFormula){
        	return getCellValue(colIndex+1, rowIndex+1, context);
        }

		return null;
	}		

	@Override
	public int findCellUntilEmpty(String search, String colName, int startRowIndex, int endRowIndex, Context context)
			throws Exception {

		// Both sides are trimmed and then compared exactly, so case matters. Rows are 1-based in
		// and out: a match at index r returns r + 1, and -1 means no match or an unusable column.
		search = search.trim();
		int col = col2Int(colName);
		int row = startRowIndex - 1;
		int maxRow = endRowIndex - 1;

		if (row < 0)
			row = 0;

		if (maxRow < 0)
			maxRow = 0;

		if (col < 0 || row < 0 || maxRow < 0)
			return -1;

		// Search the loaded data
		String cellValue = "";
        reloadExcel(context);
		for (int r = row; r < 65535; r++) {

			cellValue = "";
			
			try{				
				cellValue = dataFormater.formatCellValue(sheet.getRow(r).getCell(col));
				cellValue = cellValue.trim();
			}catch (Exception e){
				cellValue = "";
			}
			
			// Blank cells up to endRowIndex are skipped; past it, the first blank cell ends the
			// search.
			if (cellValue == null || cellValue.equals("")){
                if (r > maxRow)
					break;
				else
					continue;
			}

			if (cellValue.equals(search)) {
				return r + 1;
			}
		}

		return -1;
	}

	@Override
	public ArrayList<String> getExcelList(Context context) throws Exception {

		ArrayList<String> l = new ArrayList<String>();

        reloadExcel(context);

        // Reads the first column from row 1 downward and stops at the first blank or
        // whitespace-only value, so a gap ends the list. Values are returned untrimmed.
        for (int r = 1; r < 65536; r++) {
            String cellValue = "";
            try {
            	cellValue = getCellValue(1, r, context);
			}catch (Exception e){}

            if (cellValue == null || cellValue.trim().equals("")) {
                break;
            }

            l.add(cellValue);

        }

		return l;
	}

	@Override
	public Vector getRowValues(Vector<String> cols, int row, Context context) {

		// row is 0-based here, unlike the getCellValue overloads. There is one entry per requested
		// column, in the same order. A missing row or cell, a formula cell, or any read error
		// gives an empty string for that column.
		Vector data = new Vector();

		for (int col = 0; col < cols.size(); col++) {

			try {

				Cell cell = sheet.getRow(row).getCell(col2Int(cols.get(col)));

				if (cell.getCellType() == Cell.CELL_TYPE_FORMULA){
					data.add("");
					continue;
				}

				boolean isDate = false;

                try {
                    if (!cell.getCellStyle().getDataFormatString().startsWith("h"))
                        isDate = DateUtil.isCellDateFormatted(cell);
                }catch (Exception e){}

				if (isDate){
					data.add(AppConfig.getDateFormat(context).format(cell.getDateCellValue()));
					continue;
				}

				data.add(dataFormater.formatCellValue(cell));
			} catch (Exception e) {
				data.add("");
			}

		}

		return data;
	}

    @Override
    public Vector getRowValuesCopySheet(Vector<String> cols, int row, Context context) {

        // Same as getRowValues but reads copySheet, so it sees edits made since createNewExcel or
        // editExcel. deleteRowsWithEmptyCol relies on this to check rows after they have been
        // shifted.
        Vector data = new Vector();

        for (int col = 0; col < cols.size(); col++) {

            try {

                Cell cell = copySheet.getRow(row).getCell(col2Int(cols.get(col)));

                if (cell.getCellType() == Cell.CELL_TYPE_FORMULA){
                    data.add("");
                    continue;
                }

                boolean isDate = false;

                try {
                    if (!cell.getCellStyle().getDataFormatString().startsWith("h"))
                        isDate = DateUtil.isCellDateFormatted(cell);
                }catch (Exception e){}

                if (isDate){
                    data.add(AppConfig.getDateFormat(context).format(cell.getDateCellValue()));
                    continue;
                }

                data.add(dataFormater.formatCellValue(cell));
            } catch (Exception e) {
                data.add("");
            }

        }

        return data;
    }

	/**
	 * Returns the live source sheet, which is null while no source is open.
	 */
	public Sheet getSheet() {
		return sheet;
	}

    public Sheet getCopySheet() {
        return copySheet;
    }

	/**
	 * Indices are 0-based here and are read from the given sheet s rather than sheet. Date and
	 * formatter handling match getCellValue(int, int, Context).
	 */
	public String getCellValue(int colIndex, int rowIndex, Context context, Sheet s) throws Exception {

		reloadExcel(context);

		Cell cell = null;

		try {

            cell = s.getRow(rowIndex).getCell(colIndex);

            boolean isDate = false;

            try {
                if (!cell.getCellStyle().getDataFormatString().startsWith("h"))
                    isDate = DateUtil.isCellDateFormatted(cell);
            }catch (Exception e){}

            if (!isDate) {
                try {
                    return dataFormater.formatCellValue(cell);
                } catch (Exception e) {
                    return "";
                }
            }

            try {
                Date cellDate = cell.getDateCellValue();
                return AppConfig.getDateFormat(context).format(cellDate);
            } catch (Exception e) {
                return "";
            }

		}catch (Exception e){
			return "";
		}

	}

	@Override
	public void setCellValueImageFormula(String formula, String cellName, int rowIndex) throws Exception {

		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
			rowIndex = 0;

		int col = col2Int(cellName);

		if (col < 0){
			return;
		}

		if (rowIndex < 0){
			return;
		}

		setCellValueImageFormula(formula, col, rowIndex);

	}

	@Override
	public void setCellValueImageFormula(String formula, int colIndex, int rowIndex)
			throws Exception {

		// The formula is stored as plain text, not as a formula, so it is never evaluated.
		setCellValueText(formula, colIndex, rowIndex);
	}

	@Override
	public void setCellValueFormula(String formula, String valueNoFormula, String cellName, int rowIndex)
			throws Exception {

		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
			rowIndex = 0;

		int col = col2Int(cellName);

		if (col < 0){
			return;
		}

		if (rowIndex < 0){
			return;
		}

		setCellValueFormula(formula, valueNoFormula, col, rowIndex);

	}

	@Override
	public void setCellValueFormula(String formula, String valueNoFormula, int colIndex, int rowIndex)
			throws Exception {

		if (copySheet == null)
			return;

		// An empty formula makes the cell blank through setCellValueText.
		if (formula == null || formula.equals("")) {
			setCellValueText("", colIndex, rowIndex);
			return;
		}

		Cell cell = null;

		Row row = null;

		try {
			row = copySheet.getRow(rowIndex);
		}catch (Exception e){}

		if (row == null)
			row = copySheet.createRow(rowIndex);

		try {
			cell = row.getCell(colIndex);
		}catch (Exception e){}

		if (cell == null)
			cell = row.createCell(colIndex);

		// Only rewrite the formula when it changed
		boolean setData = true;

		// If the cell already holds the same formula text, the formula is kept and only
		// re-evaluated; a non-formula cell always gets the new formula.
		try {
			if (cell.getCellType() == Cell.CELL_TYPE_FORMULA
					&& cell.getCellFormula().equals(formula))
				setData = false;
		}catch (Exception e){}

		try {

			if (setData)
				cell.setCellFormula(formula);

            try {
                CreationHelper creationHelper = copySheet.getWorkbook().getCreationHelper();
                FormulaEvaluator formulaEvaluator = creationHelper.createFormulaEvaluator();
                // Evaluating stores the computed result in the cell, so the saved file holds a
                // current value. Evaluation errors are printed and the formula stays.
                formulaEvaluator.evaluateFormulaCell(cell);
            }catch (Exception e){
                e.printStackTrace();
            }

		}catch (Exception e){
			e.printStackTrace();
			// If setCellFormula fails, for example on a formula POI cannot parse, valueNoFormula
			// is written as text instead.
			setCellValueText(valueNoFormula, colIndex, rowIndex);
		}

	}

	@Override
	public void recalculateCellFormula(String cellName, int rowIndex)
			throws Exception {

		// Converts the 1-based row and the column name to 0-based indexes for the overload below.
		rowIndex = rowIndex - 1;

		if (rowIndex < 0)
			rowIndex = 0;

		int col = col2Int(cellName);

		if (col < 0){
			return;
		}

		if (rowIndex < 0){
			return;
		}

		recalculateCellFormula(col, rowIndex);

	}

	@Override
	public void recalculateCellFormula(int colIndex, int rowIndex)
            throws Exception {

		if (copySheet == null)
			return;

        Cell cell = null;

		Row row = null;

		try{
			row = copySheet.getRow(rowIndex);
		}catch (Exception e){}

		// A missing row or cell is created before evaluation, so recalculating an empty position
		// leaves an empty cell behind.
		if (row == null)
			row = copySheet.createRow(rowIndex);

		try{
			cell = row.getCell(colIndex);
		}catch (Exception e){}

		if (cell == null)
			cell = row.createCell(colIndex);

        try{
            // A new evaluator is made on each call. It evaluates this cell, works out the cells it
            // refers to as needed, and stores the result in the cell.
            CreationHelper creationHelper = copySheet.getWorkbook().getCreationHelper();
            FormulaEvaluator formulaEvaluator = creationHelper.createFormulaEvaluator();
            formulaEvaluator.evaluateFormulaCell(cell);
        }catch (Exception e){
            e.printStackTrace();
        }

	}

    @Override
    public int getExcelFormat(){
        // Returns a fixed value that identifies this helper's format through the ExcelHelper
        // contract.
        return 2;
    }

}
