/*
 * Reads and writes Excel 97-2003 (.xls) workbooks through the JExcelApi (jxl) library, from either
 * a java.io.File or an Android content Uri. The read side (workbook, sheet) is opened first by
 * openExcel. The write side (copy, copySheet) is either a fresh workbook from createNewExcel or a
 * writable copy of the read workbook from editExcel. The copySheet setters change only the
 * in-memory copy, and nothing reaches storage until a commit method or closeWritableExcel writes
 * it. Public row numbers are 1-based and letter columns go through the inherited col2Int. Once
 * workbook is null after a commit, reloadExcel reopens the written target so later reads see the
 * saved data.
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import jxl.Cell;
import jxl.CellType;
import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelHelper97 extends ExcelHelper {
    /**
     * Read-side workbook; most getters read through it and its selected sheet, and reloadExcel
     * treats null here as the signal to reopen the last written target.
     */
    private Workbook workbook = null;
    /**
     * Write-side workbook that receives every change made through copySheet; its content exists
     * only in memory until write() is called in a commit or closeWritableExcel.
     */
    private WritableWorkbook copy = null;
    /**
     * Source location of the read workbook; the open methods set exactly one of readFile and
     * readUri and null the other, and commitExcel uses whichever is set to replace the original.
     */
    private File readFile = null;
    private Uri readUri = null;
    private Sheet sheet = null;
    private WritableSheet copySheet = null;
    /**
     * Destination of the write workbook; like the read pair, only one of writeFile and writeUri is
     * non-null after a create or edit call, and reloadExcel reopens from whichever remains.
     */
    private File writeFile = null;
    private Uri writeUri = null;

    public ExcelHelper97() throws Exception {

    }

    @Override
    public void initExcelHelper(Context ctx, Uri fileUri) throws Exception {
        openExcel(ctx, fileUri);
    }

    @Override
    public void initExcelHelper(File file) throws Exception {
        openExcel(file);
    }

    /**
     * numberHoja is 1-based and is passed unchanged to openExcel, which subtracts one to get the
     * jxl sheet index.
     */
    @Override
    public void initExcelHelper(File file, int numberHoja) throws Exception {
        openExcel(file, numberHoja);
    }

    @Override
    public void initExcelHelper(Context ctx, Uri fileUri, int numberHoja) throws Exception {
        openExcel(ctx, fileUri, numberHoja);
    }

    @Override
    public void openExcel(File file, int numberSheet) throws Exception {
        // Opening from a File drops any previous Uri source so commitExcel later takes the file
        // rename branch.
        readFile = file;
        readUri = null;
        WorkbookSettings ws = new WorkbookSettings();
        // The locale and the inherited getEncoding result for it decide how jxl decodes text in
        // the workbook.
        ws.setLocale(Locale.getDefault());
        String encode = getEncoding(Locale.getDefault());
        ws.setEncoding(encode);
        workbook = Workbook.getWorkbook(file, ws);
        // numberSheet is 1-based: sheet 1 maps to jxl index 0; the chosen index is passed straight
        // to getSheet.
        sheet = workbook.getSheet(numberSheet - 1);
    }

    @Override
    public void openExcel(Context ctx, Uri readUri, int numberSheet) throws Exception {
        readFile = null;
        this.readUri = readUri;
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(Locale.getDefault());
        String encode = getEncoding(Locale.getDefault());
        ws.setEncoding(encode);
        // try-with-resources closes the input stream right after getWorkbook returns, so the
        // parsed workbook is used after its stream is gone.
        try (InputStream is = ctx.getContentResolver().openInputStream(readUri)) {
            workbook = Workbook.getWorkbook(is, ws);
        }
        sheet = workbook.getSheet(numberSheet - 1);
    }

    @Override
    public void createNewExcel(File file) throws Exception {
        writeFile = file;
        writeUri = null;
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(Locale.getDefault());
        String encode = getEncoding(Locale.getDefault());
        ws.setEncoding(encode);
        copy = Workbook.createWorkbook(file, ws);
        // A new workbook starts with one sheet named "Data" at index 0, which becomes the target
        // of every copySheet setter.
        copySheet = copy.createSheet("Data", 0);
    }

    @Override
    public void createNewExcel(Context ctx, Uri writeUri) throws Exception {
        writeFile = null;
        this.writeUri = writeUri;
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(Locale.getDefault());
        String encode = getEncoding(Locale.getDefault());
        ws.setEncoding(encode);
        // Mode "rwt" opens the document for writing and truncates it; AutoCloseOutputStream closes
        // the descriptor when jxl closes the stream during close().
        ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(writeUri, "rwt");
        copy = Workbook.createWorkbook(new ParcelFileDescriptor.AutoCloseOutputStream(pfd), ws);
        copySheet = copy.createSheet("Data", 0);
    }

    /**
     * Closes only the read workbook; the write-side references are dropped without write(), so any
     * unsaved edits in copy are discarded. With no read workbook open it returns at once and
     * leaves copy untouched.
     */
    @Override
    public void closeExcel() {
        if (this.workbook == null) {
            return;
        }
        this.workbook.close();
        this.workbook = null;
        sheet = null;
        copy = null;
        copySheet = null;
    }

    @Override
    public void closeWritableExcel() throws Exception {
        if (this.copy == null) {
            return;
        }
        this.copy.write();
        this.copy.close();
        this.workbook = null;
        sheet = null;
        copy = null;
        copySheet = null;
    }

    @Override
    public void editExcel(File file) throws Exception {
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(Locale.getDefault());
        String encode = getEncoding(Locale.getDefault());
        ws.setEncoding(encode);

        // Writing to a separate file keeps the original readable until commitExcel swaps them.
        copy = Workbook.createWorkbook(file, this.workbook, ws);
        copySheet = copy.getSheet(0);
        writeFile = file;
        writeUri = null;
    }

    @Override
    public void editExcel(Context ctx, Uri writeUri) throws Exception {
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(Locale.getDefault());
        String encode = getEncoding(Locale.getDefault());
        ws.setEncoding(encode);
        ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(writeUri, "rwt");
        copy = Workbook.createWorkbook(new ParcelFileDescriptor.AutoCloseOutputStream(pfd), this.workbook, ws);
        copySheet = copy.getSheet(0);
        writeFile = null;
        this.writeUri = writeUri;
    }

    @Override
    public void commitExcel(Context ctx) throws Exception {
        copy.write();
        copy.close();
        workbook.close();
        workbook = null;
        sheet = null;
        copy = null;
        copySheet = null;

        // rename temporary excel to original excel
        try {
            // In Uri mode readFile is null, so this line throws and the catch skips the file
            // branch; in File mode the original is deleted and the written file takes its name,
            // after which writeFile points at the renamed file for reloadExcel.
            readFile.delete();
            if (writeFile.renameTo(readFile)) {
                writeFile = readFile;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String readFileName = "";
        // The Uri branch runs in both modes; it reads the original document's display name,
        // deletes the original and renames the written document to that name. Any failure here is
        // only printed, so the commit itself still counts as done.
        try {
            readFileName = ASFFileHelper.getFileName(ctx, readUri);
            DocumentsContract.deleteDocument(ctx.getContentResolver(), readUri);
            // rename temporary excel to original excel
            DocumentsContract.renameDocument(ctx.getContentResolver(), writeUri, readFileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void commitWithCopyExcel() throws Exception {
        copy.write();
        copy.close();
        workbook.close();
        workbook = null;
        sheet = null;
        copy = null;
        copySheet = null;
    }

    @Override
    public void commitCopy() throws Exception {
        copy.write();
        copy.close();

        copy = null;
        copySheet = null;

        writeFile = null;
        writeUri = null;

    }

    @Override
    public void reloadExcel(Context ctx) throws Exception {
        // Reopens only when a commit or close has nulled workbook; the write target becomes the
        // new read source through the inherited single-sheet openExcel overloads, and is then
        // cleared so it is not reopened again.
        if (workbook == null) {
            if (writeFile != null) {
                openExcel(writeFile);
                writeFile = null;
                writeUri = null;
            } else if (writeUri != null) {
                openExcel(ctx, writeUri);
                writeFile = null;
                writeUri = null;
            }
        }
    }

    @Override
    public void createHeader(ArrayList<ColumnVO> columns) throws Exception {
        writeHeader(1, columns);
    }

    @Override
    public void writeHeader(int row1, ArrayList<ColumnVO> columns) throws Exception {
        int rowI = row1 - 1;
        if (rowI < 0) {
            return;
        }

        if (copySheet == null) {
            return;
        }

        // Bold white Times 11 on a black background; the same format object is shared by every
        // header cell written below.
        WritableFont wf = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD, true, UnderlineStyle.NO_UNDERLINE, Colour.WHITE);
        WritableCellFormat hColor = new WritableCellFormat(wf);
        hColor.setBackground(Colour.PALETTE_BLACK);

        // The first 104 columns of the header row are blanked with the header format before names
        // are placed, so stale names from an earlier layout disappear.
        int cols1 = 104;

        // clear the header row before writing the column names
        for (int j = 0; j < cols1; j++) {
            try {
                // An existing Label is edited in place; any other cell type fails the cast and is
                // replaced by a new Label through addCell, which also covers empty cells.
                WritableCell c = copySheet.getWritableCell(j, rowI);
                Label l = (Label) c;
                l.setString("");
                l.setCellFormat(hColor);
            } catch (Exception e1) {
                Label labelC = new Label(j, rowI, "", hColor);
                copySheet.addCell(labelC);
            }
        }

        // Header names and positions come from AppConfig.excelCols, not from the columns argument;
        // each entry's letter column is converted with col2Int and its name written with the
        // header format.
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            int cellCol = col2Int(AppConfig.excelCols.get(i).getExcel_col());
            String colName = AppConfig.excelCols.get(i).getName_column();

            try {
                WritableCell c = copySheet.getWritableCell(cellCol, rowI);
                Label l = (Label) c;
                l.setString(colName);
                l.setCellFormat(hColor);
            } catch (Exception e1) {
                Label labelC = new Label(cellCol, rowI, colName, hColor);
                copySheet.addCell(labelC);
            }
        }

    }

    @Override
    public void deleteRow(int row) throws Exception {
        // row is 1-based and clamped, so 0 or a negative value removes the first row; later rows
        // shift up by one.
        int ROW = row - 1;
        if (ROW < 0) ROW = 0;
        copySheet.removeRow(ROW);
    }

    @Override
    public void deleteRowsWithEmptyCol(Vector<String> colsForCheck, Vector<String> colsForRead, Vector<String> colsForDelete, String folderPhoto, int row, int lastRow, Context ctx) throws Exception {
        // Nothing is removed when either column list is null or empty, or when there is no write
        // sheet.
        if (colsForRead == null || colsForCheck == null || colsForRead.size() == 0 || colsForCheck.size() == 0) {
            return;
        }

        if (copySheet == null) {
            return;
        }

        int ROW = row - 1;
        int ROW_LAST = lastRow - 1;

        if (ROW < 0)
            ROW = 0;
        if (ROW_LAST < 0)
            ROW_LAST = 0;
        int lastRow1 = 65535;
        // Scans copySheet from the start row. A row blank in colsForCheck ends the scan only once
        // it lies past ROW_LAST, so blank gaps inside the range are skipped. The loop stops at
        // index 65535 at most.
        for (int ROW_EXC = ROW; ROW_EXC < lastRow1; ROW_EXC++) {
            Vector valuesForRead = getRowValuesCopySheet(colsForCheck, ROW_EXC, ctx);
            if (valuesIsBlank(valuesForRead)) {
                if (ROW_EXC > ROW_LAST) {
                    return;
                }
            } else {
                // A row with data in colsForCheck but blank in every colsForRead column is
                // removed; colsForDelete values are handed to borrarFotos with folderPhoto first
                // when given.
                Vector valuesForCheck = getRowValuesCopySheet(colsForRead, ROW_EXC, ctx);
                if (valuesIsBlank(valuesForCheck)) {
                    if (colsForDelete != null) borrarFotos(ctx, valuesForRead, colsForDelete, folderPhoto);
                    copySheet.removeRow(ROW_EXC);
                    // After removeRow the next row has moved into this index, so the counter steps
                    // back to re-examine it, and ROW_LAST moves up with the data. Example: range
                    // 3..10, row index 4 removed, the old index 5 is checked next at index 4 and
                    // the range end becomes index 8.
                    ROW_EXC--;
                    ROW_LAST--;
                }
            }
        }
    }

    @Override
    public void setCellValueNumber(String strValor, String strColumna, int row) throws Exception {
        // row is 1-based and clamped to 0, and a negative col2Int result aborts without writing.
        int cellRow = row - 1;
        if (cellRow < 0)
            cellRow = 0;

        int cellCol = col2Int(strColumna);
        if (cellCol < 0)
            return;
        if (cellRow < 0)
            return;
        setCellValueNumber(strValor, cellCol, cellRow);
    }

    @Override
    public void setCellValueNumber(String strValor, int cellCol, int cellRow) throws Exception {

        if (copySheet == null) {
            return;
        }

        if (strValor == null)
            strValor = "";

        WritableCell c = copySheet.getWritableCell(cellCol, cellRow);

        Double nNumero = null;
        try {
            nNumero = new Double(strValor);
        } catch (Exception e) {
            try {
                String strNumero = extraerNumeroConTexto(strValor);
                nNumero = new Double(strNumero);
            } catch (Exception e1) {
                nNumero = null;
            }

        }

        try {
            // Updating works only when the existing cell is a number cell. Otherwise the cast
            // fails and a new cell is parsed from strValor itself: "12.5" becomes a Number, and
            // text that does not parse becomes a Label holding strValor unchanged.
            jxl.write.Number l = (jxl.write.Number) c;
            l.setValue(nNumero);
        } catch (Exception e) {
            try {
                jxl.write.Number labelC = new jxl.write.Number(cellCol, cellRow, new Double(strValor).doubleValue());
                copySheet.addCell(labelC);
            } catch (Exception e1) {
                Label labelC = new Label(cellCol, cellRow, strValor);
                copySheet.addCell(labelC);
            }
        }
    }

    @Override
    public void setCellValueText(String strValor, String strColumna, int row) throws Exception {
        int cellRow = row - 1;
        if (cellRow < 0)
            cellRow = 0;

        int cellCol = col2Int(strColumna);
        if (cellCol < 0)
            return;
        if (cellRow < 0)
            return;
        setCellValueText(strValor, cellCol, cellRow);
    }

    @Override
    public void setCellValueText(String strValor, int cellCol, int cellRow) throws Exception {

        if (copySheet == null) {
            return;
        }

        if (strValor == null)
            strValor = "";

        WritableCell c = copySheet.getWritableCell(cellCol, cellRow);

        try {
            Label l = (Label) c;
            // A value containing a newline gets a fresh wrap-enabled format so its lines show;
            // that format replaces the cell's previous one. Values without a newline keep the
            // existing format when an existing Label is updated.
            if (strValor.contains("\n")) {
                WritableCellFormat cellFormat = new WritableCellFormat();
                cellFormat.setWrap(true);
                l.setCellFormat(cellFormat);
            }
            l.setString(strValor);

        } catch (Exception e) {
            // Non-Label or empty cells fail the cast and are replaced by a new Label carrying the
            // same wrap rule.
            Label labelC = new Label(cellCol, cellRow, strValor);
            if (strValor.contains("\n")) {
                WritableCellFormat cellFormat = new WritableCellFormat();
                cellFormat.setWrap(true);
                labelC.setCellFormat(cellFormat);
            }
            copySheet.addCell(labelC);


        }
    }

    @Override
    public String getCellValue(String strColumna, int strRow, Context ctx) throws Exception {
        int cellRow = strRow - 1;
        if (cellRow < 0)
            cellRow = 0;

        int cellCol = col2Int(strColumna);
        if (cellCol < 0)
            return "";
        if (cellRow < 0)
            return "";
        reloadExcel(ctx);

        String cellValue = null;
        try {
            cellValue = sheet.getCell(cellCol, cellRow).getContents();
        } catch (Exception ignored) {
        }
        return cellValue;
    }

    @Override
    public String getCellValue(int cellCol, int cellRow, Context ctx) throws Exception {
        // Both coordinates are 1-based here: (3, 5) reads column index 2, row index 4.
        int ROW = cellRow - 1;
        if (ROW < 0)
            ROW = 0;
        cellCol = cellCol - 1;
        if (cellCol < 0)
            return "";
        if (ROW < 0)
            return "";
        reloadExcel(ctx);

        String cellValue = null;
        try {
            cellValue = sheet.getCell(cellCol, ROW).getContents();
        } catch (Exception ignored) {
        }
        return cellValue;
    }

    @Override
    public int findCellUntilEmpty(String valueSearch, String strColumna, int row, int lastRow, Context ctx) throws Exception {
        // valueSearch must not be null, since it is trimmed before any check.
        valueSearch = valueSearch.trim();
        int cellCol = col2Int(strColumna);
        int ROW = row - 1;
        int ROW_LAST = lastRow - 1;

        if (ROW < 0)
            ROW = 0;
        if (ROW_LAST < 0)
            ROW_LAST = 0;

        if (cellCol < 0) {
            return -1;
        }
        if (ROW < 0) {
            return -1;
        }
        reloadExcel(ctx);
        int lastRow1 = 65535;
        for (int ROW_EXC = ROW; ROW_EXC < lastRow1; ROW_EXC++) {
            String valorLeido = "";
            try {
                valorLeido = sheet.getCell(cellCol, ROW_EXC).getContents().toString();
                valorLeido = valorLeido.trim();
            } catch (Exception ignored) {
            }
            if (valorLeido == null || valorLeido.equals("")) {
                if (ROW_EXC > ROW_LAST) {
                    return -1;
                }
            } else {
                if (valorLeido.equals(valueSearch)) {
                    return ROW_EXC + 1;
                }
            }
        }
        return -1;
    }

    @Override
    public String getCellFormula(int cellCol, int cellRow, Context ctx) throws Exception {
        int ROW = cellRow - 1;
        if (ROW < 0)
            ROW = 0;
        cellCol = cellCol - 1;
        if (cellCol < 0)
            return "";
        if (ROW < 0)
            return "";
        reloadExcel(ctx);

        String cellValue = null;
        try {
            // Non-formula cells fail the FormulaCell cast and yield null; a blank formula string
            // is also reported as null.
            cellValue = ((FormulaCell) sheet.getCell(cellCol, ROW)).getFormula();
            if (cellValue != null && cellValue.trim().equals("")) {
                cellValue = null;
            }
        } catch (Exception ignored) {
        }
        return cellValue;
    }

    @Override
    public ArrayList<String> getExcelList(Context ctx) throws Exception {
        // Collects column A of the read sheet from the first row down to the first empty or
        // unreadable cell; a blank first cell gives an empty list.
        ArrayList<String> listColumn = new ArrayList<>();
        reloadExcel(ctx);
        int lastRow = 65535;
        for (int ROW_EXC = 0; ROW_EXC < lastRow; ROW_EXC++) {
            String valorLeido = "";
            try {
                valorLeido = sheet.getCell(0, ROW_EXC).getContents().toString();
            } catch (Exception ignored) {
            }
            if (valorLeido == null || valorLeido.equals("")) {
                break;
            } else {
                listColumn.add(valorLeido);
            }
        }
        return listColumn;
    }

    @Override
    public Vector getRowValues(Vector<String> columnsForRead, int row, Context ctx) {
        Vector datos = new Vector();

        for (int i = 0; i < columnsForRead.size(); i++) {
            try {

                Cell c = sheet.getCell(col2Int(columnsForRead.get(i)), row);

                // formula cells are read as empty
                if (c.getType() == CellType.NUMBER_FORMULA || c.getType() == CellType.FORMULA_ERROR
                        || c.getType() == CellType.BOOLEAN_FORMULA || c.getType() == CellType.DATE_FORMULA || c.getType() == CellType.STRING_FORMULA) {
                    datos.add("");
                } else {
                    datos.add(c.getContents().toString());
                }

            } catch (Exception e1) {
                datos.add("");
            }
        }

        return datos;
    }

    @Override
    public Vector getRowValuesCopySheet(Vector<String> columnsForRead, int row, Context ctx) {
        Vector datos = new Vector();

        for (int i = 0; i < columnsForRead.size(); i++) {
            try {

                Cell c = copySheet.getCell(col2Int(columnsForRead.get(i)), row);

                // formula cells are read as empty
                if (c.getType() == CellType.NUMBER_FORMULA || c.getType() == CellType.FORMULA_ERROR
                        || c.getType() == CellType.BOOLEAN_FORMULA || c.getType() == CellType.DATE_FORMULA || c.getType() == CellType.STRING_FORMULA) {
                    datos.add("");
                } else {
                    datos.add(c.getContents().toString());
                }

            } catch (Exception e1) {
                datos.add("");
            }
        }

        return datos;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public WritableSheet getCopySheet() {
        return copySheet;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public WritableWorkbook getCopyWorkbookt() {
        return copy;
    }

    /**
     * Same number-writing rules as the copySheet version, but against the sheet passed in; that
     * parameter hides the read-side sheet field inside this method.
     */
    public void setCellValueNumber(String strValor, int cellCol, int cellRow, WritableSheet sheet) throws Exception {

        if (sheet == null) {
            return;
        }

        if (strValor == null)
            strValor = "";

        WritableCell c = sheet.getWritableCell(cellCol, cellRow);

        Double nNumero = null;
        try {
            nNumero = new Double(strValor);
        } catch (Exception e) {
            try {
                String strNumero = extraerNumeroConTexto(strValor);
                nNumero = new Double(strNumero);
            } catch (Exception e1) {
                nNumero = null;
            }

        }

        try {
            jxl.write.Number l = (jxl.write.Number) c;
            l.setValue(nNumero);
        } catch (Exception e) {
            try {
                jxl.write.Number labelC = new jxl.write.Number(cellCol, cellRow, new Double(strValor).doubleValue());
                sheet.addCell(labelC);
            } catch (Exception e1) {
                Label labelC = new Label(cellCol, cellRow, strValor);
                sheet.addCell(labelC);
            }
        }
    }

    /**
     * Same text-writing and newline-wrap rules as the copySheet version, applied to the sheet
     * passed in.
     */
    public void setCellValueText(String strValor, int cellCol, int cellRow, WritableSheet sheet) throws Exception {

        if (sheet == null) {
            return;
        }

        if (strValor == null)
            strValor = "";

        WritableCell c = sheet.getWritableCell(cellCol, cellRow);

        try {
            Label l = (Label) c;
            if (strValor.contains("\n")) {
                WritableCellFormat cellFormat = new WritableCellFormat();
                cellFormat.setWrap(true);
                l.setCellFormat(cellFormat);
            }
            l.setString(strValor);

        } catch (Exception e) {
            Label labelC = new Label(cellCol, cellRow, strValor);
            if (strValor.contains("\n")) {
                WritableCellFormat cellFormat = new WritableCellFormat();
                cellFormat.setWrap(true);
                labelC.setCellFormat(cellFormat);
            }
            sheet.addCell(labelC);


        }
    }

    /**
     * Empty or null input clears the cell as text and stops. Otherwise the formula first keeps the
     * existing cell's format, then is retried without a format, and if adding still fails it is
     * stored as the text "=" plus strValor.
     */
    public void setCellValueFormula(String strValor, int cellCol, int cellRow, WritableSheet sheet) throws Exception {

        if (sheet == null) {
            return;
        }

        if (strValor == null || strValor.equals("")) {
            setCellValueText("", cellCol, cellRow, sheet);
            return;
        }

        WritableCell c = sheet.getWritableCell(cellCol, cellRow);

        try {
            CellFormat format = c.getCellFormat();
            Formula labelC = new Formula(cellCol, cellRow, strValor, format);
            sheet.addCell(labelC);
        } catch (Exception e) {
            try {
                Formula labelC = new Formula(cellCol, cellRow, strValor);
                sheet.addCell(labelC);
            } catch (Exception e1) {
                e1.printStackTrace();
                setCellValueText("=" + strValor, cellCol, cellRow, sheet);
            }
        }
    }


    @Override
    public void setCellValueImageFormula(String strValor, String strColumna, int row) throws Exception {
        int cellRow = row - 1;
        if (cellRow < 0)
            cellRow = 0;

        int cellCol = col2Int(strColumna);
        if (cellCol < 0)
            return;
        if (cellRow < 0)
            return;
        setCellValueImageFormula(strValor, cellCol, cellRow);
    }

    @Override
    public void setCellValueImageFormula(String strValor, int cellCol, int cellRow) throws Exception {
        setCellValueText(strValor, cellCol, cellRow);
    }

    @Override
    public void setCellValueFormula(String strValor, String formula, String strColumna, int row) throws Exception {
        int cellRow = row - 1;
        if (cellRow < 0)
            cellRow = 0;

        int cellCol = col2Int(strColumna);
        if (cellCol < 0)
            return;
        if (cellRow < 0)
            return;
        setCellValueFormula(strValor, formula, cellCol, cellRow);
    }

    @Override
    public void setCellValueFormula(String strValor, String formula, int cellCol, int cellRow) throws Exception {

        if (copySheet == null) {
            return;
        }

        if (strValor == null || strValor.equals(""))
            setCellValueText("", cellCol, cellRow);

        WritableCell c = copySheet.getWritableCell(cellCol, cellRow);

        try {
            // Reusing the current cell's format keeps its styling when the formula replaces it.
            CellFormat format = c.getCellFormat();
            Formula labelC = new Formula(cellCol, cellRow, strValor, format);
            copySheet.addCell(labelC);
        } catch (Exception e) {
            try {
                Formula labelC = new Formula(cellCol, cellRow, strValor);
                copySheet.addCell(labelC);
            } catch (Exception e1) {
                e1.printStackTrace();
                setCellValueText(formula, cellCol, cellRow);
            }
        }
    }


    @Override
    public void recalculateCellFormula(String strColumna, int row) throws Exception {
        int cellRow = row - 1;
        if (cellRow < 0)
            cellRow = 0;

        int cellCol = col2Int(strColumna);
        if (cellCol < 0)
            return;
        if (cellRow < 0)
            return;
        recalculateCellFormula(cellCol, cellRow);
    }

    @Override
    public void recalculateCellFormula(int cellCol, int cellRow) throws Exception {
    }


    @Override
    public int getExcelFormat() {
        return 1;
    }
}
