/*
 * Reads the rows of a spreadsheet in the scanpet folder and keeps only those that meet the
 * per-column filters configured in AppConfig. getData opens the file either through the Storage
 * Access Framework helper or as a public external-storage file. It then hands
 * ExcelHelper.getAllRowsWithData the start and end rows, the sheet column of each configured
 * column, and an ExcelCondFuncClass that decides row by row. The filter reads three AppConfig
 * lists that share one index: excelCols for the column definition, rowCond for the value to
 * compare against and colCond for the operator, so element j of a row vector must belong to
 * excelCols entry j.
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

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Loader for the rows of an Excel file that meet the configured column conditions.
 *
 */
public class ExcelFileLoaderList extends AsyncLoaderListBase {

    /**
     * Name of the spreadsheet inside the scanpet folder; read only by getData.
     */
    String fileName;

    public ExcelFileLoaderList(Context context,String fileName) {
        super(context);

        this.fileName=fileName;
    }

    /**
     * Left empty: this loader watches no data source, so there is nothing to register, unregister
     * or release.
     */
    @Override
    protected void registerObservers() {
    }

    @Override
    protected void unregisterObservers() {
    }

    @Override
    protected void releaseResources(List data) {
    }

    /**
     * Row filter passed to ExcelHelper; it keeps only a weak reference to the Context, so once
     * that Context has been collected every condition fails.
     */
    public static class ExcelCondFuncClass implements ExcelHelper.ExcelCond {
        WeakReference<Context> ctxRef;
        public ExcelCondFuncClass(Context ctx) {
            super();
            ctxRef=new WeakReference<>(ctx);
        }
        @Override
        public boolean cond(Vector value) {
            // A row passes only if every column with a non-blank condition passes; null or blank
            // rowCond entries are ignored, so with no conditions set every row is kept, and the
            // loop stops at the first failing column.
            for (int j=0;j<AppConfig.excelCols.size();j++){
                if (AppConfig.rowCond.get(j)!=null && !AppConfig.rowCond.get(j).trim().equals("")){
                    if (!cumpleCond(AppConfig.excelCols.get(j),
                            AppConfig.rowCond.get(j),
                            AppConfig.colCond.get(j),
                            (String)value.get(j)))
                        return false;
                }
            }
            return true;
        }

        /**
         * Picks the comparison from the column's data type, matched against localized resource
         * strings: date types compare as dates; hour, text-like and checkbox types as upper-cased
         * text; number-like types and the 5-star rating as numbers. Any other type fails, so a
         * condition on it hides every row. Note that the configured value comes before the cell
         * value in the arguments.
         */
        private boolean cumpleCond(ColumnVO colVO, String valor, String operador, String value){
            WeakReference<Context> ctx=ctxRef;
            if (ctx==null) return false;
            Context conte=ctx.get();
            if (conte==null) return false;

            if (colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_date)) ||
                    colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_date_now))) {
                return condFechas(conte,valor,operador,value);
            } else {
                if (colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_hour)) ||
                        colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_hour_now))) {
                    return condString(conte,valor,operador,value);
                } else {
                    if (colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_longitude)) ||
                            colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_latitude)) ||
                            colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_number)) ||
                            colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_autoincrement)) ||
                            colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_autodecrement))
                            ) {
                        return condNumero(conte,valor,operador,value);
                    } else {
                        if (colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_barcode)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_other_barcode)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_string_long)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_string)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_userID)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_deviceID)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_timestamp)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_list)) ||
                                colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_excellist))
                                ) {

                            return condString(conte,valor,operador,value);
                        } else {
                            if (colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_checkbox))) {
                                //CheckBox
                                return condString(conte,valor,operador,value);
                            } else {
                                if (colVO.getData_type().equals(conte.getResources().getString(R.string.db_type_5stars)) ){
                                    //Valoración
                                    return condNumero(conte,valor,operador,value);
                                } else {
                                    return false; // los demás tipos nunca cumplen la condición
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Parses both sides as doubles after turning a decimal comma into a point; actual is the
         * configured value and opcion the cell, so the operators read from the cell's side:
         * condition "10", cell "12,5" and the greater-than operator give 10 < 12.5, true. A null
         * cell, unparsable text or an unknown operator yields false.
         */
        private boolean condNumero(Context conte, String actual, String operador, String opcion) {
            if (opcion==null) return false;
            try {
                double actualDouble=new Double(actual.replace(',', '.'));
                double opcionDouble=new Double(opcion.replace(',', '.'));
                if (operador.equals(conte.getResources().getString(R.string.op_type_igual))) return actualDouble==opcionDouble;
                if (operador.equals(conte.getResources().getString(R.string.op_type_distinto))) return actualDouble!=opcionDouble;
                if (operador.equals(conte.getResources().getString(R.string.op_type_mayor))) return actualDouble<opcionDouble;
                if (operador.equals(conte.getResources().getString(R.string.op_type_mayorigual))) return actualDouble<=opcionDouble;
                if (operador.equals(conte.getResources().getString(R.string.op_type_menor))) return actualDouble>opcionDouble;
                if (operador.equals(conte.getResources().getString(R.string.op_type_menorigual))) return actualDouble>=opcionDouble;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Upper-cases both sides with the device locale so matching ignores case. For contains,
         * the cell must contain the configured text: condition "ab" matches cell "xABy". Equal and
         * not-equal trim only the configured text. The ordering operators call compareTo with the
         * condition first, so condition "B", cell "C" and greater-than give a negative result and
         * true. A null on either side or an unknown operator yields false.
         */
        private boolean condString(Context conte, String actual, String operador, String opcion) {
            if (opcion==null) return false;
            int result=0;
            try {
                actual=actual.toUpperCase(conte.getResources().getConfiguration().locale);
                opcion=opcion.toUpperCase(conte.getResources().getConfiguration().locale);
            } catch (Exception e) {
            }
            try {
                if (operador.equals(conte.getResources().getString(R.string.define_filter_contains))) {
                    if (opcion.contains(actual))
                        return true;
                } else {
                    if (operador.equals(conte.getResources().getString(R.string.op_type_igual))) {
                        if (actual.trim().equals(opcion)) return true; else return false;
                    }else {
                        if (operador.equals(conte.getResources().getString(R.string.op_type_distinto))) {
                            return !actual.trim().equals(opcion);
                        } else {
                            result=actual.compareTo(opcion);
                            if (operador.equals(conte.getResources().getString(R.string.op_type_mayor))) return result<0;
                            if (operador.equals(conte.getResources().getString(R.string.op_type_mayorigual))) return result<=0;
                            if (operador.equals(conte.getResources().getString(R.string.op_type_menor))) return result>0;
                            if (operador.equals(conte.getResources().getString(R.string.op_type_menorigual))) return result>=0;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Parses both strings with the app's configured date format and compares the Calendars,
         * condition first, using the same operator mapping as condNumero. A parsed year below 500
         * has 2000 added, so year 24 becomes 2024. Any parse failure or unknown operator yields
         * false.
         */
        private boolean condFechas(Context conte, String actual, String operador, String opcion) {
            if (opcion==null) return false;
            int result=0;
            Calendar date1, date2;
            try {
                date1 = Calendar.getInstance();
                date1.setTime(AppConfig.getDateFormat(conte).parse(actual));
                if (date1.get(Calendar.YEAR)<500) date1.set(Calendar.YEAR,date1.get(Calendar.YEAR)+2000);
                date2 = Calendar.getInstance();
                date2.setTime(AppConfig.getDateFormat(conte).parse(opcion));
                if (date2.get(Calendar.YEAR)<500) date2.set(Calendar.YEAR,date2.get(Calendar.YEAR)+2000);
                result=date1.compareTo(date2);
                if (operador.equals(conte.getResources().getString(R.string.op_type_igual))) return result==0;
                if (operador.equals(conte.getResources().getString(R.string.op_type_distinto))) return result!=0;
                if (operador.equals(conte.getResources().getString(R.string.op_type_mayor))) return result<0;
                if (operador.equals(conte.getResources().getString(R.string.op_type_mayorigual))) return result<=0;
                if (operador.equals(conte.getResources().getString(R.string.op_type_menor))) return result>0;
                if (operador.equals(conte.getResources().getString(R.string.op_type_menorigual))) return result>=0;
            } catch (Exception e) {
            }
            return false;
        }

    }
    @Override
    protected List getData() {
        // Stays null if opening or reading fails, so callers get null on error, while an empty
        // list means the read worked but no row matched.
        List<Vector> filesOut = null;
        ExcelHelper helper=null;
        try {
            // When the ASF file has no URI the helper stays null; the getAllRowsWithData call then
            // throws and the catch below returns null.
            if (ASFFileHelper.mustUseASF()) {
                ASFFileHelper.ASFFile fichASF=ASFFileHelper.findFile(getContext(), ASFFileHelper.getScanpetFolder(getContext()), fileName);
                if (ASFFileHelper.getUri(fichASF)!=null)
                    helper=new ExcelFactory().createExcelHelper(getContext(),fichASF);
                else
                    helper=null;
            } else {
                helper=new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
            }
            Integer filaFin;
            // Start and end rows come from the application-context settings; getColumnsCols lists
            // the columns in the same order as AppConfig.excelCols, which the filter's index
            // matching depends on.
            filaFin=new Integer(AppConfig.getFilaFin(getContext().getApplicationContext()));
            filesOut=helper.getAllRowsWithData(new Integer(AppConfig.getFilaInicio(getContext().getApplicationContext())), filaFin,
                    getColumnsCols(),new ExcelCondFuncClass(getContext().getApplicationContext()), getContext().getApplicationContext(), AppConfig.excelCols, null, null,false,null);
            helper.closeExcel();
            if (filesOut==null) filesOut=new ArrayList<>();
        } catch (OutOfMemoryError oex) {
            // Closing is attempted in both catches and any failure there, including a null helper,
            // is swallowed.
            try{helper.closeExcel();}catch (Exception ex){};
            oex.printStackTrace();
        } catch (Exception e) {
            try{helper.closeExcel();}catch (Exception ex){};
            e.printStackTrace();
        }
        return filesOut;
    }

    /**
     * Collects the sheet column identifiers in AppConfig.excelCols order; an empty configuration
     * gives an empty Vector.
     */
    private Vector getColumnsCols(){
        Vector resul=new Vector();
        for (int f=0;f<AppConfig.excelCols.size();f++) {
            resul.add(AppConfig.excelCols.get(f).getExcel_col());
        }
        return resul;
    }

    /**
     * Holds a Context, a card adapter and a file name; the context and adapter are weak
     * references, so this holder does not keep them reachable.
     */
    public static class CreateCardFromExcelData{
        WeakReference<Context> ctxRef;WeakReference<CardArrayAdapter> adapterRef;
        String fileName;
        public CreateCardFromExcelData(Context ctx, String fileName, CardArrayAdapter adapter){
            super();
            ctxRef=new WeakReference(ctx);
            adapterRef=new WeakReference<CardArrayAdapter>(adapter);
            this.fileName=fileName;
        }
    };
}
