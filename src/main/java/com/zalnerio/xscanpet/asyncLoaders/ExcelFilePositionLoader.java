/*
 * Finds the spreadsheet row that holds a scanned barcode and copies that row's values into
 * AppConfig.rowData. getData opens the template file in additive mode and the current file
 * otherwise, through ASF or public storage. It locates the barcode column with getColBarCode and
 * asks ExcelHelper.findCellUntilEmpty for the row between the configured start and end rows. It
 * returns a five-element list: the result code as a string, then the raw text, display contents,
 * barcode format and barcode type it was built with.
 */
package com.zalnerio.xscanpet.asyncLoaders;

import android.content.Context;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader that looks up the scanned barcode in the Excel file and loads the values of the matching row.
 *
 */
public class ExcelFilePositionLoader extends AsyncLoaderListBase {
    /**
     * Negative result codes; a found row is zero or above, so callers can tell the two apart by
     * sign.
     */
    public static int error_nobarcode_defined=-100;
    public static int error_openexcelfailed=-101;
    public static int error_outofmemory=-102;
    String rawText;
    String displayContents ;
    String barcodeFormat ;
    String barcodeType ;
    public ExcelFilePositionLoader(Context context, String rawText, String displayContents, String barcodeFormat, String barcodeType) {
        super(context);
        this.rawText=rawText;
        this.displayContents =displayContents;
        this.barcodeFormat=barcodeFormat;
        this.barcodeType=barcodeType;
    }

    @Override
    protected void registerObservers() {
    }

    @Override
    protected void unregisterObservers() {
    }

    @Override
    protected void releaseResources(List data) {
    }

    @Override
    protected List getData() {
        // Starts at -1; only a non-negative value leads to loading the row's values.
        Integer result=-1;
        ExcelHelper helper=null;
        try {
            try {
                if (!AppConfig.getAdditiveMode(super.getContext())) {
                    if (ASFFileHelper.mustUseASF()) {
                        ASFFileHelper.ASFFile fichASF=ASFFileHelper.findFile(super.getContext(), ASFFileHelper.getScanpetFolder(super.getContext()), AppConfig.getFichActual(super.getContext()));
                        if (fichASF!=null && fichASF.fileUri!=null)
                            helper=new ExcelFactory().createExcelHelper(super.getContext(),fichASF);
                    } else {
                        helper=new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", AppConfig.getFichActual(super.getContext())));
                    }
                } else {
                    if (ASFFileHelper.mustUseASF()) {
                        ASFFileHelper.ASFFile fichASF=ASFFileHelper.findFile(super.getContext(), ASFFileHelper.getScanpetFolder(super.getContext()), AppConfig.getFichPlantilla(super.getContext()));
                        if (fichASF!=null && fichASF.fileUri!=null)
                            helper=new ExcelFactory().createExcelHelper(super.getContext(),fichASF);
                    } else {
                        helper=new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", AppConfig.getFichPlantilla(super.getContext())));
                    }
                }
                String colBarcode=getColBarCode(super.getContext());
                // If no barcode column is known, the column list is rebuilt once from settings and
                // the lookup is retried.
                if (colBarcode==null) {
                    AppConfig.createExcelCols(super.getContext());
                    colBarcode=getColBarCode(super.getContext());
                }
                if (colBarcode!=null) {
                    // The searched text is the display contents post-processed with its barcode
                    // format when present, else the raw text with an empty format.
                    result=helper.findCellUntilEmpty(
                            displayContents ==null?AppConfig.BarcodePostProcessing(super.getContext(), rawText,""):AppConfig.BarcodePostProcessing(super.getContext(), displayContents, barcodeFormat),
                            colBarcode,
                            new Integer(AppConfig.getFilaInicio(super.getContext())),
                            new Integer(AppConfig.getFilaFin(super.getContext())),
                            super.getContext()
                    );
                } else {
                    result=error_nobarcode_defined; // CodigoError = no hay columna de código de barras definida
                }
            } catch (Exception ex){
                // Any failure opening or searching becomes error_openexcelfailed, including a
                // helper left null because the ASF file had no URI.
                result=error_openexcelfailed;
            }
            try {
                // se cargan en AppConfig.rowData los valores de la fila encontrada
                if (result>=0){
                    setColumnsValues(helper, result, super.getContext());
                }
            } catch (Exception ex) {
                result=error_openexcelfailed;
            }
            try{
                helper.closeExcel();
            }catch (Exception ex){};
        } catch (OutOfMemoryError oomex) {
            // OutOfMemoryError is not an Exception, so only this outer catch sees it, and it
            // replaces any earlier code with error_outofmemory.
            result=error_outofmemory;
            try{
                helper.closeExcel();
            }catch (Exception | OutOfMemoryError ex){};
        }
        ArrayList resultOut=new ArrayList();
        resultOut.add(""+result);
        resultOut.add(rawText);
        resultOut.add(displayContents );
        resultOut.add(barcodeFormat);
        resultOut.add(barcodeType);
        return resultOut;
    }

    /**
     * Returns the sheet column of the first configured column of barcode type, or null when there
     * is none or the lookup throws.
     */
    public static String getColBarCode(Context ctx) {
        String result=null;
        try {
            for (int i=0;i<AppConfig.excelCols.size();i++) {
                ColumnVO colElem=AppConfig.excelCols.get(i);
                if (colElem.getData_type().equals(ctx.getResources().getString(R.string.db_type_barcode))) {
                    result=colElem.getExcel_col();
                    break;
                }
            }
        } catch (Exception e) {
            result=null;
        }
        return result;
    }

    /**
     * Replaces AppConfig.rowData with a new list holding one cell value per configured column, in
     * excelCols order, read from the given row; a failed read propagates and leaves rowData partly
     * filled.
     */
    public static void setColumnsValues(ExcelHelper helper, int fila, Context ctx) throws Exception {
        AppConfig.rowData=new ArrayList<String>();
        for (int i=0;i<AppConfig.excelCols.size();i++) {
            ColumnVO colElem=AppConfig.excelCols.get(i);
            AppConfig.rowData.add(helper.getCellValue(colElem.getExcel_col(), fila, ctx));
        }
    }
}
