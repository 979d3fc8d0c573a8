/*
 * Copies an XLSX workbook read through Apache POI into an XLS workbook written with jxl, one sheet
 * at a time. transform_XLSX_XLS walks the source sheets in order and pairs each with a destination
 * sheet at the same index. transformSheet_XLSX_XLS then copies column styles, then each row's
 * style and height and each cell's value, format and comment, and then merged regions and
 * pictures. copyStyles_XLSX_XLS translates column, row and cell styles alike; its colours come
 * from XSSF true colours or a built-in index table and are snapped to the nearest jxl palette
 * colour. Most steps swallow exceptions so a failing part is skipped, while OutOfMemoryError is
 * passed on.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;

import java.util.Iterator;

import jxl.CellView;
import jxl.biff.FontRecord;
import jxl.biff.drawing.Drawing;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Holds only static methods and no fields, so each call works solely on the helpers, sheets and
 * styles passed to it.
 */
public class TransformExcelFormat_XLSX_XLS {

    /**
     * The source workbook is reached through the helper's current sheet, and the destination is
     * the helper's writable copy, so both helpers must already be opened on their files. Sheets
     * are added to the destination here, but nothing in this class writes or closes it.
     */
    public static void transform_XLSX_XLS(ExcelHelper2007 helperSrc, ExcelHelper97 helperDst, Context context) throws Exception {

        Workbook srcWorkbook = helperSrc.getSheet().getWorkbook();
        WritableWorkbook dstWorkbook = helperDst.getCopyWorkbookt();

        try {
            try {
                // The first sheet of the copy is dropped before converting. If there is none, or
                // removal fails, the error is ignored and the loop works with whatever sheets
                // remain.
                dstWorkbook.removeSheet(0);
            } catch (Exception e) {
            }

            WritableSheet dstSheet = null;
            // Destination index i follows source index i. A sheet already at index i after the
            // removal is reused and has cells written into it. A new sheet under the source name
            // is inserted at i only when the lookup throws or yields null.
            for (int i = 0; i < srcWorkbook.getNumberOfSheets(); i++) {
                Sheet srcSheet = srcWorkbook.getSheetAt(i);
                if (srcSheet != null) {
                    try {
                        dstSheet = dstWorkbook.getSheet(i);
                    } catch (Exception e) {
                        dstSheet = null;
                    }
                    if (dstSheet == null) {
                        dstSheet = dstWorkbook.createSheet(srcSheet.getSheetName(), i);
                    }

                    // dstSheet is reassigned on every pass before this call, so the previous sheet
                    // is never handed on by mistake.
                    transformSheet_XLSX_XLS(srcSheet, dstSheet, context, helperSrc, helperDst);
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory stops the conversion and is passed on to the caller, so a
            // partly converted workbook is not taken as complete.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Works in a fixed order: column styles, then rows with their cells, then merged regions, then
     * pictures. Each stage has its own catch, so a failure in column styles or merging does not
     * stop the cell copy or the pictures. context is not used here itself, only forwarded to the
     * helper and the merge and picture steps.
     */
    public static void transformSheet_XLSX_XLS(Sheet srcSheet, WritableSheet dstSheet, Context context, ExcelHelper2007 helperSrc, ExcelHelper97 helperDst) throws Exception {


        try {
            Row srcRow;
            WritableCellFormat dstCellStyle;
            // rowIterator yields only rows that exist in the source, so rows never created there
            // get no row view at all.
            Iterator<Row> itRows = srcSheet.rowIterator(); // Возвращает строки по одной

            try {
                setColsStyles_XLSX_XLS(srcSheet, dstSheet); // стили колонок
            } catch (Exception e) {
            }

            while (itRows.hasNext()) {
                srcRow = itRows.next();

                // A row-level style becomes the format of a CellView for the whole destination
                // row. copyStyles_XLSX_XLS gets no cell and no comment on this call, so its
                // comment step does nothing.
                CellStyle rowStyle = srcRow.getRowStyle();
                if (rowStyle != null) {
                    dstCellStyle = new WritableCellFormat();

                    copyStyles_XLSX_XLS(srcSheet, null, dstCellStyle, rowStyle, null);

                    CellView cellViev = new CellView();
                    cellViev.setFormat(dstCellStyle);

                    int rowNumDst = srcRow.getRowNum();
                    dstSheet.setRowView(rowNumDst, cellViev);
                }

                // The height goes in a second setRowView call after the optional style call. POI
                // reports it in twentieths of a point, and the number is passed on unchanged.
                int rowNumDst = srcRow.getRowNum();
                int rowHeightDst = srcRow.getHeight();
                dstSheet.setRowView(rowNumDst, rowHeightDst);

                // cellIterator skips cells that were never created, so gaps remain. That is why
                // column and row come from each cell's own indices rather than from a counter.
                Iterator<Cell> itCells = srcRow.cellIterator(); // Возвращает ячейки в строке по одной

                while (itCells.hasNext()) {
                    // The try covers a single cell, so an exception while reading, writing or
                    // styling it abandons only that cell and the loop moves on to the next.
                    try {
                        Cell srcCell = itCells.next();

                        // The value is always fetched as text. The branch below only decides which
                        // helperDst setter receives that text.
                        String strValue = helperSrc.getCellValue(srcCell.getColumnIndex(), srcCell.getRowIndex(), context, srcSheet);
                        int posCol = srcCell.getColumnIndex();
                        int posRow = srcCell.getRowIndex();

                        // Numbers without a date format go to setCellValueNumber and formulas to
                        // setCellValueFormula. Everything else goes to setCellValueText, including
                        // date-formatted numbers, strings, booleans and blanks. For example, a
                        // numeric cell with a date format fails the first test and is written as
                        // text.
                        if (srcCell.getCellType() == Cell.CELL_TYPE_NUMERIC && !DateUtil.isCellDateFormatted(srcCell)) {
                            helperDst.setCellValueNumber(strValue, posCol, posRow, dstSheet);
                        } else if (srcCell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                            helperDst.setCellValueFormula(strValue, posCol, posRow, dstSheet);
                        } else {
                            helperDst.setCellValueText(strValue, posCol, posRow, dstSheet);
                        }

                        // The cell is fetched back only after its value is written, because the
                        // format and the comment are attached to that written cell object. A fresh
                        // WritableCellFormat for each cell keeps one cell's settings out of
                        // another's.
                        WritableCell dstCellZ = dstSheet.getWritableCell(posCol, posRow);
                        dstCellStyle = new WritableCellFormat();

                        // Only on this per-cell call is the source comment passed, because only
                        // here is there a destination cell to attach it to.
                        copyStyles_XLSX_XLS(srcSheet, dstCellZ, dstCellStyle, srcCell.getCellStyle(), srcCell.getCellComment());

                        // Устанавливаем результирующий стиль ячейке
                        dstCellZ.setCellFormat(dstCellStyle);
                    } catch (Exception e) {
                    }
                }
            }

            // Merges and pictures are applied after every row is written. Each has its own catch,
            // so a failure in one does not prevent the other.
            try {
                setMergedCells_XLSX_XLS(srcSheet, dstSheet, context);
            } catch (Exception e) {
            }

            try {
                setImages_XLSX_XLS(srcSheet, dstSheet, context);
            } catch (Exception e) {
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Передача стилей колонок XLS <-- XLSX
    private static void setColsStyles_XLSX_XLS(Sheet srcSheet, WritableSheet dstSheet) {

        // Checks every column index up to the XLS limit of 256 columns and copies only those with
        // a column style in the source; the rest keep jxl's default view. The hidden flag is taken
        // from that column's cell style.
        for (int col = 0; col < SpreadsheetVersion.EXCEL97.getMaxColumns(); col++) {
            CellStyle srcColumnsStyle = srcSheet.getColumnStyle(col);
            if (srcColumnsStyle != null) {
                // Задаем стили колонки

                CellView cellView = dstSheet.getColumnView(col);
                if (cellView == null)
                    cellView = new CellView();

                // Autosize is turned off so that jxl keeps the width copied below instead of
                // computing its own.
                cellView.setAutosize(false);
                cellView.setHidden(srcColumnsStyle.getHidden());

                // Width passes through unchanged, since both libraries count it in 1/256ths of a
                // character width; for example, 2560 stays ten characters wide.
                int ColumnWidth = srcSheet.getColumnWidth(col);
                cellView.setSize(ColumnWidth);

                // An existing view format is reused and extended. The cast needs a writable
                // format; if it is not one, the exception ends this loop and the caller's catch
                // absorbs it.
                WritableCellFormat dstCellFormat = (WritableCellFormat) cellView.getFormat();
                if (dstCellFormat == null)
                    dstCellFormat = new WritableCellFormat();

                copyStyles_XLSX_XLS(srcSheet, null, dstCellFormat, srcColumnsStyle, null);
                cellView.setFormat(dstCellFormat);

                dstSheet.setColumnView(col, cellView);
            }
        }
    }

    // Мои универсальные процедуры для XLS <-- XLSX -------------------------------------------------------

    private static void copyStyles_XLSX_XLS(Sheet srcSheet, WritableCell dstCell, WritableCellFormat dstCellFormat, CellStyle srcCellStyle, Comment srcComment) {

        // Fills dstCellFormat from a POI style in separate blocks: alignment, vertical alignment,
        // flags with the comment, font, borders and fill. Each block has its own catch, so a
        // failure leaves earlier settings in place and later blocks still run. dstCell is used
        // only when srcComment has a string, so callers passing a null cell must also pass a null
        // comment.
        jxl.format.Alignment dstAlignment = jxl.format.Alignment.GENERAL;
        try {
            // Codes 2 and 6 both become CENTRE, and any code outside 0 to 6 falls back to GENERAL.
            switch (srcCellStyle.getAlignment()) {
                case 0:
                    dstAlignment = jxl.format.Alignment.GENERAL; // CellStyle.ALIGN_GENERAL
                    break;
                case 1:
                    dstAlignment = jxl.format.Alignment.LEFT; // CellStyle.ALIGN_LEFT
                    break;
                case 2:
                    dstAlignment = jxl.format.Alignment.CENTRE; // CellStyle.ALIGN_CENTER
                    break;
                case 3:
                    dstAlignment = jxl.format.Alignment.RIGHT; // CellStyle.ALIGN_RIGHT
                    break;
                case 4:
                    dstAlignment = jxl.format.Alignment.FILL; // CellStyle.ALIGN_FILL
                    break;
                case 5:
                    dstAlignment = jxl.format.Alignment.JUSTIFY; // CellStyle.ALIGN_JUSTIFY
                    break;
                case 6:
                    dstAlignment = jxl.format.Alignment.CENTRE; // CellStyle.ALIGN_CENTER_SELECTION
                    break;
                default:
                    dstAlignment = jxl.format.Alignment.GENERAL; // Значение по умолчанию
                    break;
            }

            dstCellFormat.setAlignment(dstAlignment);
        } catch (WriteException e) {
        }

        try {
            // BOTTOM is the starting value, so a code outside 0 to 4 leaves the format
            // bottom-aligned. Codes 3 and 4 both become JUSTIFY.
            jxl.format.VerticalAlignment dstVerticalAlignment = jxl.format.VerticalAlignment.BOTTOM;
            int iVerticalAlignment = srcCellStyle.getVerticalAlignment();
            switch (iVerticalAlignment) {
                case 0:
                    dstVerticalAlignment = jxl.format.VerticalAlignment.TOP; // CellStyle.VERTICAL_TOP
                    break;
                case 1:
                    dstVerticalAlignment = jxl.format.VerticalAlignment.CENTRE; // CellStyle.VERTICAL_CENTER
                    break;
                case 2:
                    dstVerticalAlignment = jxl.format.VerticalAlignment.BOTTOM; // CellStyle.VERTICAL_BOTTOM
                    break;
                case 3:
                    dstVerticalAlignment = jxl.format.VerticalAlignment.JUSTIFY; // CellStyle.VERTICAL_JUSTIFY
                    break;
                case 4:
                    dstVerticalAlignment = jxl.format.VerticalAlignment.JUSTIFY; // CellStyle.VERTICAL_DISTRIBUTED
                    break;
            }

            dstCellFormat.setVerticalAlignment(dstVerticalAlignment);
        } catch (WriteException e) {
        }

        try {
            dstCellFormat.setWrap(srcCellStyle.getWrapText());
            dstCellFormat.setShrinkToFit(srcCellStyle.getShrinkToFit());
            dstCellFormat.setLocked(srcCellStyle.getLocked());

            // Ставим комментарий
            if (srcComment != null && srcComment.getString() != null) {
                // Only the plain text of the comment's rich-text string is copied onto the
                // destination cell.
                WritableCellFeatures cellFeatures = new WritableCellFeatures();
                cellFeatures.setComment(srcComment.getString().getString());

                dstCell.setCellFeatures(cellFeatures);
            }
        } catch (WriteException e) {
        }

        // Шрифт
        try {
            byte[] rgbZ = null;
            XSSFColor fontXSSFColor = null;
            short indexFont = srcCellStyle.getFontIndex();
            Font fontSrc = srcSheet.getWorkbook().getFontAt(indexFont);
            // The font colour is resolved in two steps: an XSSF true colour first, and if that
            // yields nothing, the font's indexed colour through the built-in table.
            try {
                // The cast throws for a font that is not an XSSF font. The catch turns that, like
                // any other failure here, into a null true colour.
                fontXSSFColor = ((XSSFFont) fontSrc).getXSSFColor();
                rgbZ = trueColorRGB(fontXSSFColor);
            } catch (Exception e) {
                rgbZ = null;
            }

            // Индекс цвета шрифта; 0, если цвет не определен
            int colourValue = 0;

            try {
                try {
                    byte[] rgb = rgbZ;
                    if (rgb == null)
                        rgb = getIndexedColor(fontXSSFColor.getIndexed());
                    if (rgb != null) {
                        // Java bytes are signed, so channel values above 127 arrive negative and
                        // 256 is added back: 200 arrives as -56, and -56 + 256 gives 200.
                        int RZ = rgb[0];
                        if (RZ < 0)
                            RZ = RZ + 256;
                        int GZ = rgb[1];
                        if (GZ < 0)
                            GZ = GZ + 256;
                        int BZ = rgb[2];
                        if (BZ < 0)
                            BZ = BZ + 256;

                        // The RGB triple is snapped to the closest jxl palette entry, and that
                        // entry's index value is what the FontRecord stores.
                        colourValue = getNearestColour((short) RZ, (short) GZ, (short) BZ).getValue();
                    } else {
                        colourValue = 0;
                    }
                } catch (Exception e) {
                }

                // Name, point height, bold weight, italic and underline are copied straight from
                // the POI font, and the last argument is passed as 0. The trailing braces create
                // an anonymous subclass of FontRecord rather than a plain instance.
                FontRecord fontRecord = new FontRecord(
                        fontSrc.getFontName(),
                        fontSrc.getFontHeightInPoints(),
                        fontSrc.getBoldweight(),
                        fontSrc.getItalic(),
                        fontSrc.getUnderline(),
                        colourValue,
                        0
                ) {};
                dstCellFormat.setFont(fontRecord);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        // Border
        try {
            // Each side is translated separately through getLineStyle97, so a POI code with no jxl
            // match leaves just that side without a border.
            dstCellFormat.setBorder(jxl.format.Border.BOTTOM, getLineStyle97(srcCellStyle.getBorderBottom()));
            dstCellFormat.setBorder(jxl.format.Border.TOP, getLineStyle97(srcCellStyle.getBorderTop()));
            dstCellFormat.setBorder(jxl.format.Border.LEFT, getLineStyle97(srcCellStyle.getBorderLeft()));
            dstCellFormat.setBorder(jxl.format.Border.RIGHT, getLineStyle97(srcCellStyle.getBorderRight()));
        } catch (Exception e) {
        }

        // Фон ячейки
        byte[] rgb = null;
        try {
            // The fill colour is tried in a fixed order: true foreground, true background, indexed
            // foreground, indexed background, and the first non-null result wins. The casts throw
            // for non-XSSF styles, and those steps are then skipped.
            rgb = trueColorRGB(((XSSFCellStyle) srcCellStyle).getFillForegroundXSSFColor());
        } catch (Exception e) {
        }
        if (rgb == null) {
            try {
                rgb = trueColorRGB(((XSSFCellStyle) srcCellStyle).getFillBackgroundXSSFColor());
            } catch (Exception e) {
            }
        }
        try {
            // getIndexedColor returns an array for every index except 64, so the indexed
            // background is consulted only when the foreground index is 64. For example, a
            // foreground index of 64 with a background index of 22 takes the table entry for 22.
            if (rgb == null)
                rgb = getIndexedColor(srcCellStyle.getFillForegroundColor());
            if (rgb == null)
                rgb = getIndexedColor(srcCellStyle.getFillBackgroundColor());
            if (rgb != null) {
                int RZ = (byte) rgb[0];
                if (RZ < 0)
                    RZ = RZ + 256;
                int GZ = rgb[1];
                if (GZ < 0)
                    GZ = GZ + 256;
                int BZ = rgb[2];
                if (BZ < 0)
                    BZ = BZ + 256;

                Colour dstColour = getNearestColour((short) RZ, (short) GZ, (short) BZ);

                // If the pattern cannot be read, as for a non-XSSF style, it is treated as
                // NO_FILL, and the colour is then set without a pattern.
                FillPatternType fillPatternType = null;
                try {
                    fillPatternType = ((XSSFCellStyle) srcCellStyle).getFillPatternEnum();
                } catch (Exception e) {
                    fillPatternType = FillPatternType.NO_FILL;
                }

                Pattern dstPattern = null;

                // NO_FILL still receives the resolved colour through the one-argument
                // setBackground. So does any pattern without a case in the switch below, since
                // dstPattern then stays null.
                if (fillPatternType == FillPatternType.NO_FILL) {
                    // Делаем с фоном предопределенного цвета

                    dstCellFormat.setBackground(dstColour);
                } else {
                    // Делаем с фоном предопределенного паттерна

                    switch (fillPatternType) {
                        // Each POI fill pattern is paired with a jxl Pattern constant, and
                        // SPARSE_DOTS and LESS_DOTS share GRAY_75.
                        case SOLID_FOREGROUND:
                            dstPattern = Pattern.SOLID;
                            break;
                        case FINE_DOTS:
                            dstPattern = Pattern.GRAY_50;
                            break;
                        case ALT_BARS:
                            dstPattern = Pattern.GRAY_25;
                            break;
                        case SPARSE_DOTS:
                            dstPattern = Pattern.GRAY_75;
                            break;
                        case LESS_DOTS:
                            dstPattern = Pattern.GRAY_75;
                            break;
                        case BRICKS:
                            dstPattern = Pattern.PATTERN13;
                            break;
                        case THICK_HORZ_BANDS:
                            dstPattern = Pattern.PATTERN1;
                            break;
                        case THICK_VERT_BANDS:
                            dstPattern = Pattern.PATTERN2;
                            break;
                        case THICK_BACKWARD_DIAG:
                            dstPattern = Pattern.PATTERN3;
                            break;
                        case THICK_FORWARD_DIAG:
                            dstPattern = Pattern.PATTERN4;
                            break;
                        case BIG_SPOTS:
                            dstPattern = Pattern.PATTERN5;
                            break;
                        case THIN_HORZ_BANDS:
                            dstPattern = Pattern.PATTERN7;
                            break;
                        case THIN_VERT_BANDS:
                            dstPattern = Pattern.PATTERN8;
                            break;
                        case THIN_BACKWARD_DIAG:
                            dstPattern = Pattern.PATTERN9;
                            break;
                        case THIN_FORWARD_DIAG:
                            dstPattern = Pattern.PATTERN10;
                            break;
                        case SQUARES:
                            dstPattern = Pattern.PATTERN11;
                            break;
                        case DIAMONDS:
                            dstPattern = Pattern.PATTERN12;
                            break;
                        case LEAST_DOTS:
                            dstPattern = Pattern.PATTERN14;
                            break;
                    }

                    if (dstPattern != null) {
                        dstCellFormat.setBackground(dstColour, dstPattern);
                    } else {
                        // Делаем с фоном предопределенного цвета

                        dstCellFormat.setBackground(dstColour);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies each merged region with the same corners, passing column before row as jxl expects. A
     * region that jxl rejects is skipped without affecting the regions after it.
     */
    private static void setMergedCells_XLSX_XLS(Sheet srcSheet, WritableSheet dstSheet, Context context) {

        CellRangeAddress srcCellRangeAddress;

        for (int i = 0; i < srcSheet.getNumMergedRegions(); i++) {
            srcCellRangeAddress = srcSheet.getMergedRegion(i);

            try {
                dstSheet.mergeCells(
                        srcCellRangeAddress.getFirstColumn(),
                        srcCellRangeAddress.getFirstRow(),
                        srcCellRangeAddress.getLastColumn(),
                        srcCellRangeAddress.getLastRow()
                );
            } catch (Exception e) {
            }
        }
    }

    private static void setImages_XLSX_XLS(Sheet srcSheet, WritableSheet dstSheet, Context context) {
        // createDrawingPatriarch returns the sheet's existing drawing, or creates an empty one if
        // there is none, so a sheet without pictures yields no shapes.
        Iterator<XSSFShape> itShapes = ((XSSFSheet) srcSheet).createDrawingPatriarch().getShapes().iterator();
        while (itShapes.hasNext()) {
            try {
                // Shapes that are not pictures fail this cast and are skipped by the catch, as is
                // any picture that jxl fails to accept.
                XSSFPicture shape = (XSSFPicture) itShapes.next();

                byte[] imageBytes = shape.getPictureData().getData();

                XSSFClientAnchor anchor = shape.getClientAnchor();
                // Size is counted in whole cells, both ends included: an anchor from column 2 to
                // column 4 gives a width of 3. The offsets inside the anchor cells are not read.
                // The guards below matter only when the end index is one less than the start.
                int nImagewidth = anchor.getCol2() - anchor.getCol1() + 1;
                int nImageHeight = anchor.getRow2() - anchor.getRow1() + 1;
                if (nImagewidth == 0)
                    nImagewidth = 1;
                if (nImageHeight == 0)
                    nImageHeight = 1;
                // The picture bytes are handed to jxl as stored in the source, with no format
                // conversion.
                WritableImage pngJs = new WritableImage(anchor.getCol1(), anchor.getRow1(), nImagewidth, nImageHeight, imageBytes);

                // Both DONT_MOVE anchor types become NO_MOVE_OR_SIZE_WITH_CELLS, and any other
                // value falls back to MOVE_AND_SIZE_WITH_CELLS.
                switch (anchor.getAnchorType()) {
                    case MOVE_AND_RESIZE:
                        pngJs.setImageAnchor(Drawing.MOVE_AND_SIZE_WITH_CELLS);
                        break;
                    case MOVE_DONT_RESIZE:
                        pngJs.setImageAnchor(Drawing.MOVE_WITH_CELLS);
                        break;
                    case DONT_MOVE_AND_RESIZE:
                        pngJs.setImageAnchor(Drawing.NO_MOVE_OR_SIZE_WITH_CELLS);
                        break;
                    case DONT_MOVE_DO_RESIZE:
                        pngJs.setImageAnchor(Drawing.NO_MOVE_OR_SIZE_WITH_CELLS);
                        break;
                    default:
                        pngJs.setImageAnchor(Drawing.MOVE_AND_SIZE_WITH_CELLS);
                        break;
                }

                dstSheet.addImage(pngJs);
            } catch (Exception e) {
            }
        }
    }

    // Утилиты

    // Получение true color (не индексированного) для версии
    private static byte[] trueColorRGB(XSSFColor xssfColor) {
        // Chooses between the plain RGB and the tinted RGB of an XSSF colour. A null colour, or
        // both arrays null, gives null. If only one array exists, that one is returned, and a
        // colour with a tint gives the tinted array.
        if (xssfColor == null)
            return null;

        byte[] rgb = xssfColor.getRGB();
        byte[] rgbW = xssfColor.getRGBWithTint();

        if (rgb == null && rgbW == null)
            return null;

        if (rgb != null && rgbW == null)
            return rgb;
        if (rgb == null && rgbW != null)
            return rgbW;

        // Если оттенок не задан и rgb совпадает с rgbW, берем rgb
        boolean bHasTint = xssfColor.hasTint();

        if (bHasTint)
            return rgbW;

        // Without a tint, the two arrays are compared as dotted strings of signed bytes, so {-1,
        // 0, 0} becomes -1.0.0. Equal strings return rgb, and different ones return rgbW.
        String s = "" + rgb[0] + "." + rgb[1] + "." + rgb[2];
        String sW = "" + rgbW[0] + "." + rgbW[1] + "." + rgbW[2];

        if (s.equals(sW))
            return rgb;

        return rgbW;
    }

    // Обходная функция получения RGB из индексированного цвета
    private static byte[] getIndexedColor(short indexColor) {
        // Turns a palette index into three RGB bytes from a fixed table. Every channel starts at
        // 255, so index 9 and any index without a case return that all-255 array. Only index 64
        // returns null, which lets callers fall through to their next colour source. Values above
        // 127 are stored through a byte cast and read back negative, for instance 128 as -128,
        // which is why callers add 256.
        byte[] rgb = new byte[3];

        rgb[0] = (byte) 255;
        rgb[1] = (byte) 255;
        rgb[2] = (byte) 255;
        switch (indexColor) {
            case (short) 8:
                rgb[0] = 0;
                rgb[1] = 0;
                rgb[2] = 0;
                break;
            case (short) 9:
                break;
            case (short) 10:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 0;
                break;
            case (short) 11:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 0;
                break;
            case (short) 12:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 255;
                break;
            case (short) 13:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 0;
                break;
            case (short) 14:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 255;
                break;
            case (short) 15:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 255;
                break;
            case (short) 16:
                rgb[0] = (byte) 128;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 0;
                break;
            case (short) 17:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 128;
                rgb[2] = (byte) 0;
                break;
            case (short) 18:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 128;
                break;
            case (short) 19:
                rgb[0] = (byte) 128;
                rgb[1] = (byte) 128;
                rgb[2] = (byte) 0;
                break;
            case (short) 20:
                rgb[0] = (byte) 128;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 128;
                break;
            case (short) 21:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 128;
                rgb[2] = (byte) 128;
                break;
            case (short) 22:
                rgb[0] = (byte) 192;
                rgb[1] = (byte) 192;
                rgb[2] = (byte) 192;
                break;
            case (short) 23:
                rgb[0] = (byte) 128;
                rgb[1] = (byte) 128;
                rgb[2] = (byte) 128;
                break;
            case (short) 24:
                rgb[0] = (byte) 153;
                rgb[1] = (byte) 153;
                rgb[2] = (byte) 255;
                break;
            case (short) 25:
                rgb[0] = (byte) 153;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 102;
                break;
            case (short) 26:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 204;
                break;
            case (short) 27:
                rgb[0] = (byte) 204;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 255;
                break;
            case (short) 28:
                rgb[0] = (byte) 102;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 102;
                break;
            case (short) 29:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 128;
                rgb[2] = (byte) 128;
                break;
            case (short) 30:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 102;
                rgb[2] = (byte) 204;
                break;
            case (short) 31:
                rgb[0] = (byte) 204;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 255;
                break;
            case (short) 32:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 128;
                break;
            case (short) 33:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 255;
                break;
            case (short) 34:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 0;
                break;
            case (short) 35:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 255;
                break;
            case (short) 36:
                rgb[0] = (byte) 128;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 128;
                break;
            case (short) 37:
                rgb[0] = (byte) 128;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 0;
                break;
            case (short) 38:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 128;
                rgb[2] = (byte) 128;
                break;
            case (short) 39:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 0;
                rgb[2] = (byte) 255;
                break;
            case (short) 40:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 255;
                break;
            case (short) 41:
                rgb[0] = (byte) 204;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 255;
                break;
            case (short) 42:
                rgb[0] = (byte) 204;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 204;
                break;
            case (short) 43:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 255;
                rgb[2] = (byte) 153;
                break;
            case (short) 44:
                rgb[0] = (byte) 153;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 255;
                break;
            case (short) 45:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 153;
                rgb[2] = (byte) 204;
                break;
            case (short) 46:
                rgb[0] = (byte) 204;
                rgb[1] = (byte) 153;
                rgb[2] = (byte) 255;
                break;
            case (short) 47:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 153;
                break;
            case (short) 48:
                rgb[0] = (byte) 51;
                rgb[1] = (byte) 102;
                rgb[2] = (byte) 255;
                break;
            case (short) 49:
                rgb[0] = (byte) 51;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 204;
                break;
            case (short) 50:
                rgb[0] = (byte) 153;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 0;
                break;
            case (short) 51:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 204;
                rgb[2] = (byte) 0;
                break;
            case (short) 52:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 153;
                rgb[2] = (byte) 0;
                break;
            case (short) 53:
                rgb[0] = (byte) 255;
                rgb[1] = (byte) 102;
                rgb[2] = (byte) 0;
                break;
            case (short) 54:
                rgb[0] = (byte) 102;
                rgb[1] = (byte) 102;
                rgb[2] = (byte) 153;
                break;
            case (short) 55:
                rgb[0] = (byte) 150;
                rgb[1] = (byte) 150;
                rgb[2] = (byte) 150;
                break;
            case (short) 56:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 102;
                break;
            case (short) 57:
                rgb[0] = (byte) 51;
                rgb[1] = (byte) 153;
                rgb[2] = (byte) 102;
                break;
            case (short) 58:
                rgb[0] = (byte) 0;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 0;
                break;
            case (short) 59:
                rgb[0] = (byte) 51;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 0;
                break;
            case (short) 60:
                rgb[0] = (byte) 153;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 0;
                break;
            case (short) 61:
                rgb[0] = (byte) 153;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 102;
                break;
            case (short) 62:
                rgb[0] = (byte) 51;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 153;
                break;
            case (short) 63:
                rgb[0] = (byte) 51;
                rgb[1] = (byte) 51;
                rgb[2] = (byte) 51;
                break;
            case (short) 64:
                rgb = null;
                break;
        }
        return rgb;
    }

    /**
     * NONE is the starting value, so BORDER_NONE and any code without a case both give no border
     * line.
     */
    private static jxl.format.BorderLineStyle getLineStyle97(short poiBorderStyle) {
        jxl.format.BorderLineStyle line = jxl.format.BorderLineStyle.NONE;
        switch (poiBorderStyle) {
            case CellStyle.BORDER_DASH_DOT:
                line = jxl.format.BorderLineStyle.DASH_DOT;
                break;
            case CellStyle.BORDER_DASH_DOT_DOT:
                line = jxl.format.BorderLineStyle.DASH_DOT_DOT;
                break;
            case CellStyle.BORDER_DASHED:
                line = jxl.format.BorderLineStyle.DASHED;
                break;
            case CellStyle.BORDER_DOTTED:
                line = jxl.format.BorderLineStyle.DOTTED;
                break;
            case CellStyle.BORDER_DOUBLE:
                line = jxl.format.BorderLineStyle.DOUBLE;
                break;
            case CellStyle.BORDER_HAIR:
                line = jxl.format.BorderLineStyle.HAIR;
                break;
            case CellStyle.BORDER_MEDIUM:
                line = jxl.format.BorderLineStyle.MEDIUM;
                break;
            case CellStyle.BORDER_MEDIUM_DASH_DOT:
                line = jxl.format.BorderLineStyle.MEDIUM_DASH_DOT;
                break;
            case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
                line = jxl.format.BorderLineStyle.MEDIUM_DASH_DOT_DOT;
                break;
            case CellStyle.BORDER_MEDIUM_DASHED:
                line = jxl.format.BorderLineStyle.MEDIUM_DASHED;
                break;
            case CellStyle.BORDER_NONE:
                line = jxl.format.BorderLineStyle.NONE;
                break;
            case CellStyle.BORDER_SLANTED_DASH_DOT:
                line = jxl.format.BorderLineStyle.SLANTED_DASH_DOT;
                break;
            case CellStyle.BORDER_THICK:
                line = jxl.format.BorderLineStyle.THICK;
                break;
            case CellStyle.BORDER_THIN:
                line = jxl.format.BorderLineStyle.THIN;
                break;
        }
        return line;
    }

    // Ближайший цвет из палитры jxl (индексы 0, 1, 3, 4 пропускаются)
    private static Colour getNearestColour(short RZ, short GZ, short BZ) {

        // Picks the palette entry with the smallest sum of absolute channel differences. The start
        // value 999 is above the largest possible sum, 3 × 255 = 765, so the first entry checked
        // is always taken. Later entries replace it only when strictly closer, so ties keep the
        // earlier entry.
        Colour colourZ = null;

        Colour[] colourArr = Colour.getAllColours();
        if (colourArr != null) {
            if (colourArr.length > 0) {
                int delta = 999;
                for (int i = 2; i < colourArr.length; i++) {
                    if (i == 3 || i == 4)
                        continue;

                    int[] iRGB = new int[3];
                    iRGB[0] = colourArr[i].getDefaultRGB().getRed();
                    iRGB[1] = colourArr[i].getDefaultRGB().getGreen();
                    iRGB[2] = colourArr[i].getDefaultRGB().getBlue();

                    if (iRGB[0] < 0)
                        iRGB[0] = iRGB[0] + 256;
                    if (iRGB[1] < 0)
                        iRGB[1] = iRGB[1] + 256;
                    if (iRGB[2] < 0)
                        iRGB[2] = iRGB[2] + 256;

                    int delta1 = Math.abs(iRGB[0] - RZ);
                    int delta2 = Math.abs(iRGB[1] - GZ);
                    int delta3 = Math.abs(iRGB[2] - BZ);

                    // For a target of 200, 10, 10, an entry of 255, 0, 0 scores 55 + 10 + 10 = 75.
                    int deltaZ = delta1 + delta2 + delta3;
                    if (deltaZ < delta) {
                        delta = deltaZ;
                        colourZ = colourArr[i];
                    }
                }
            }
        }

        // A null palette, or one with no usable entries, leaves colourZ null. UNKNOWN is returned
        // instead, so callers can always call getValue on the result.
        if(colourZ == null)
            colourZ = Colour.UNKNOWN;

        return colourZ;
    }
}
