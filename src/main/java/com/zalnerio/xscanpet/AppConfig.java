package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * The settings (default SharedPreferences, same keys as the res/xml preference screens), the
 * runtime state the screens share, and the column, formula and file helpers they have in common.
 */
public class AppConfig {

    // Output formats, numbered like ExcelFactory.FORMAT_*
    public static final int FILEFORMAT_XLS = ExcelFactory.FORMAT_XLS;
    public static final int FILEFORMAT_XLSX = ExcelFactory.FORMAT_XLSX;

    // RUNTIME STATE (not persisted) ===============================================================
    /** Column definitions ordered by order_column, hidden ones included; null until createExcelCols. */
    public static ArrayList<ColumnVO> excelCols;
    /** Values of the row being edited, and the list filter (value, operator); all indexed like excelCols. */
    public static ArrayList<String> rowData, rowCond, colCond;
    /** Code handed back to the item form by a scan or a search pick. */
    public static String barcode;
    /** View id an ExcelSearchList pick goes to; -1 = nothing picked. */
    public static int id = -1;
    public static int lastListIndex, lastListPosition;
    /** VNC link; wifiStatus 0 off, 1 waiting for Wi-Fi, 2 connected, 3 connection failed. */
    public static boolean wifiCon, blueCon;
    public static int wifiStatus, blueStatus;
    /** An e-mail is being sent from EmailFragment. */
    public static boolean lockedUI;
    public static boolean pendingRequestNewInterstitial;

    private static final String DATE = "dd/MM/yyyy";
    private static final String HELP = "https://help-pages.example/";

    // PREFERENCES =================================================================================
    private static SharedPreferences p(Context c) { return PreferenceManager.getDefaultSharedPreferences(c); }
    private static String s(Context c, String k, String d) { return p(c).getString(k, d); }
    private static boolean b(Context c, String k, boolean d) { return p(c).getBoolean(k, d); }
    private static int i(Context c, String k, int d) { return p(c).getInt(k, d); }
    private static void put(Context c, String k, String v) { p(c).edit().putString(k, v).apply(); }
    private static void put(Context c, String k, boolean v) { p(c).edit().putBoolean(k, v).apply(); }
    private static void put(Context c, String k, int v) { p(c).edit().putInt(k, v).apply(); }

    /** Entry n of a string array (the default of a ListPreference), null if there is none. */
    private static String entry(Context c, int arrayId, int n) {
        try { return c.getResources().getStringArray(arrayId)[n]; } catch (Exception e) { return null; }
    }

    private static String nonBlank(String v, String d) { return v == null || v.trim().length() == 0 ? d : v; }

    // Users: three passwords, each with one switch per action it locks ---------------------------
    public static String getPwd1(Context c) { return s(c, "pwd1", null); }
    public static String getPwd2(Context c) { return s(c, "pwd2", null); }
    public static String getPwd3(Context c) { return s(c, "pwd3", null); }
    public static void setPwd1(Context c, String v) { put(c, "pwd1", v); }
    public static void setPwd2(Context c, String v) { put(c, "pwd2", v); }
    public static void setPwd3(Context c, String v) { put(c, "pwd3", v); }

    // A switch locks its action only while its password is set.
    public static boolean getPwd1_new_pet(Context c) { return b(c, "pwd1_new_pet", true); }
    public static boolean getPwd1_cont_pet(Context c) { return b(c, "pwd1_cont_pet", false); }
    public static boolean getPwd1_send_pet(Context c) { return b(c, "pwd1_send_pet", true); }
    public static boolean getPwd1_fich_pet(Context c) { return b(c, "pwd1_fich_pet", true); }
    public static boolean getPwd1_test_scan(Context c) { return b(c, "pwd1_test_scan", true); }
    public static boolean getPwd1_config_pet(Context c) { return b(c, "pwd1_config_pet", true); }
    public static boolean getPwd1_projects_selector(Context c) { return b(c, "pwd1_projects_selector", true); }
    public static boolean getPwd1_userID(Context c) { return b(c, "pwd1_userID", true); }
    public static boolean getPwd1_wizard(Context c) { return b(c, "pwd1_wizard", true); }
    public static boolean getPwd1_additem(Context c) { return b(c, "pwd1_additem", false); }
    public static boolean getPwd1_addtemplatefile(Context c) { return b(c, "pwd1_addtemplatefile", false); }
    public static boolean getPwd1_edititem(Context c) { return b(c, "pwd1_edititem", false); }
    public static boolean getPwd1_dropbox_filelist(Context c) { return b(c, "pwd1_dropbox_filelist", true); }
    public static boolean getPwd1_gdrive_filelist(Context c) { return b(c, "pwd1_gdrive_filelist", true); }
    public static boolean getPwd1_dropbox_upload(Context c) { return b(c, "pwd1_dropbox_upload", true); }
    public static boolean getPwd1_dropbox_download(Context c) { return b(c, "pwd1_dropbox_download", true); }
    public static boolean getPwd1_gdrive_upload(Context c) { return b(c, "pwd1_gdrive_upload", true); }
    public static boolean getPwd1_gdrive_download(Context c) { return b(c, "pwd1_gdrive_download", true); }
    public static boolean getPwd2_new_pet(Context c) { return b(c, "pwd2_new_pet", true); }
    public static boolean getPwd2_cont_pet(Context c) { return b(c, "pwd2_cont_pet", false); }
    public static boolean getPwd2_send_pet(Context c) { return b(c, "pwd2_send_pet", true); }
    public static boolean getPwd2_fich_pet(Context c) { return b(c, "pwd2_fich_pet", true); }
    public static boolean getPwd2_test_scan(Context c) { return b(c, "pwd2_test_scan", true); }
    public static boolean getPwd2_config_pet(Context c) { return b(c, "pwd2_config_pet", true); }
    public static boolean getPwd2_projects_selector(Context c) { return b(c, "pwd2_projects_selector", true); }
    public static boolean getPwd2_userID(Context c) { return b(c, "pwd2_userID", true); }
    public static boolean getPwd2_wizard(Context c) { return b(c, "pwd2_wizard", true); }
    public static boolean getPwd2_additem(Context c) { return b(c, "pwd2_additem", false); }
    public static boolean getPwd2_addtemplatefile(Context c) { return b(c, "pwd2_addtemplatefile", false); }
    public static boolean getPwd2_edititem(Context c) { return b(c, "pwd2_edititem", false); }
    public static boolean getPwd2_dropbox_filelist(Context c) { return b(c, "pwd2_dropbox_filelist", true); }
    public static boolean getPwd2_gdrive_filelist(Context c) { return b(c, "pwd2_gdrive_filelist", true); }
    public static boolean getPwd2_dropbox_upload(Context c) { return b(c, "pwd2_dropbox_upload", true); }
    public static boolean getPwd2_dropbox_download(Context c) { return b(c, "pwd2_dropbox_download", true); }
    public static boolean getPwd2_gdrive_upload(Context c) { return b(c, "pwd2_gdrive_upload", true); }
    public static boolean getPwd2_gdrive_download(Context c) { return b(c, "pwd2_gdrive_download", true); }
    public static boolean getPwd3_new_pet(Context c) { return b(c, "pwd3_new_pet", true); }
    public static boolean getPwd3_cont_pet(Context c) { return b(c, "pwd3_cont_pet", false); }
    public static boolean getPwd3_send_pet(Context c) { return b(c, "pwd3_send_pet", true); }
    public static boolean getPwd3_fich_pet(Context c) { return b(c, "pwd3_fich_pet", true); }
    public static boolean getPwd3_test_scan(Context c) { return b(c, "pwd3_test_scan", true); }
    public static boolean getPwd3_config_pet(Context c) { return b(c, "pwd3_config_pet", true); }
    public static boolean getPwd3_projects_selector(Context c) { return b(c, "pwd3_projects_selector", true); }
    public static boolean getPwd3_userID(Context c) { return b(c, "pwd3_userID", true); }
    public static boolean getPwd3_wizard(Context c) { return b(c, "pwd3_wizard", true); }
    public static boolean getPwd3_additem(Context c) { return b(c, "pwd3_additem", false); }
    public static boolean getPwd3_addtemplatefile(Context c) { return b(c, "pwd3_addtemplatefile", false); }
    public static boolean getPwd3_edititem(Context c) { return b(c, "pwd3_edititem", false); }
    public static boolean getPwd3_dropbox_filelist(Context c) { return b(c, "pwd3_dropbox_filelist", true); }
    public static boolean getPwd3_gdrive_filelist(Context c) { return b(c, "pwd3_gdrive_filelist", true); }
    public static boolean getPwd3_dropbox_upload(Context c) { return b(c, "pwd3_dropbox_upload", true); }
    public static boolean getPwd3_dropbox_download(Context c) { return b(c, "pwd3_dropbox_download", true); }
    public static boolean getPwd3_gdrive_upload(Context c) { return b(c, "pwd3_gdrive_upload", true); }
    public static boolean getPwd3_gdrive_download(Context c) { return b(c, "pwd3_gdrive_download", true); }

    public static String getUserID(Context c) { return s(c, "userID", ""); }
    public static void setUserID(Context c, String v) { put(c, "userID", v); }

    // Files and rows ------------------------------------------------------------------------------
    /** Template workbook in the scanpet folder; never null. */
    public static String getFichPlantilla(Context c) { return nonBlank(s(c, "fich_plantilla", null), "template.xls"); }
    public static void setFichPlantilla(Context c, String v) { put(c, "fich_plantilla", v); }
    /** Current output workbook; "" when there is none. */
    public static String getFichActual(Context c) { return s(c, "fich_actual", ""); }
    public static void setFichActual(Context c, String v) { put(c, "fich_actual", v); }
    /** Base name of new output files. */
    public static String getFicheroSal(Context c) { return nonBlank(s(c, "fich_resultado", null), "scanpet"); }

    /** Format of new output files: the template's, since they start as its copy; else def. */
    public static int getTipoFichSalida(Context c, int def) {
        String t = getFichPlantilla(c).toLowerCase(Locale.US);
        return t.endsWith(".xlsx") ? FILEFORMAT_XLSX : t.endsWith(".xls") ? FILEFORMAT_XLS : def;
    }

    /** A file was renamed: the template and current-file settings follow it. */
    public static void setTemplateOutput(Context c, String oldName, String newName) {
        if (oldName == null) return;
        if (oldName.equals(getFichPlantilla(c))) setFichPlantilla(c, newName);
        if (oldName.equals(getFichActual(c))) setFichActual(c, newName);
    }

    /** First data row and last known data row, 1-based; always an integer. */
    public static String getFilaInicio(Context c) { return row(c, "fila_inicio"); }
    public static String getFilaFin(Context c) { return row(c, "fila_fin"); }
    public static void setFilaInicio(Context c, String v) { put(c, "fila_inicio", v); }
    public static void setFilaFin(Context c, String v) { put(c, "fila_fin", v); }

    private static String row(Context c, String k) {
        try {
            String v = s(c, k, "2").trim();
            Integer.parseInt(v);
            return v;
        } catch (Exception e) {
            return "2";
        }
    }

    public static boolean getAdditiveMode(Context c) { return b(c, "additive_mode", false); }
    public static void setAdditiveMode(Context c, boolean v) { put(c, "additive_mode", v); }
    public static boolean getEditarTrasScan(Context c) { return b(c, "editar_tras_scan", true); }
    public static void setEditarTrasScan(Context c, boolean v) { put(c, "editar_tras_scan", v); }
    public static boolean getEditOnlyIfNew(Context c) { return b(c, "edit_only_if_new", false); }
    public static void setEditOnlyIfNew(Context c, boolean v) { put(c, "edit_only_if_new", v); }
    public static boolean getGestionarFilaTitulosColumnas(Context c) { return b(c, "gestionar_fila_titulos", true); }
    public static boolean getCopyPhotosFromTemplate(Context c) { return b(c, "copy_photos_from_template", true); }
    public static boolean getSearchPhotoInTemplate(Context c) { return b(c, "search_photo_in_template", true); }
    public static boolean getSavePhotoAsLink(Context c) { return b(c, "save_photo_as_link", false); }
    /** "LOW", "HIGH" or "LOWHIGH". */
    public static String getSavePhotoQuality(Context c) { return s(c, "save_photo_quality", "LOWHIGH"); }

    public static DateFormat getDateFormat(Context c) {
        try {
            return new SimpleDateFormat(s(c, "date_format", DATE), Locale.getDefault());
        } catch (Exception e) {
            return new SimpleDateFormat(DATE, Locale.getDefault());
        }
    }

    public static boolean getShowButtonPlusMinus(Context c) { return b(c, "show_button_plus_minus", true); }
    public static boolean getShowButtonCalculator(Context c) { return b(c, "show_button_calculator", true); }

    // Scanner -------------------------------------------------------------------------------------
    /** An entry of compatibility_mode_options. */
    public static String getModoCompatibilidad(Context c) { return s(c, "modo_compatibilidad", c.getString(R.string.compat_mode_zxing3)); }
    public static void setModoCompatibilidad(Context c, String v) { put(c, "modo_compatibilidad", v); }
    /** Terminator of keyboard/Bluetooth scanner input: char_Newline, char_Space or char_Tab. */
    public static String getBlueScanLastChar(Context c) { return s(c, "bluescan_last_char", c.getString(R.string.char_Newline)); }

    /** Manual scan rectangle in pixels; used only when all four are above 0. */
    public static int getActiveScanAreaLeft(Context c) { return i(c, "scan_area_left", 0); }
    public static int getActiveScanAreaRight(Context c) { return i(c, "scan_area_right", 0); }
    public static int getActiveScanAreaTop(Context c) { return i(c, "scan_area_top", 0); }
    public static int getActiveScanAreaBottom(Context c) { return i(c, "scan_area_bottom", 0); }

    /**
     * The scan screen of the scanner mode: CaptureBlueScan for the keyboard/Bluetooth scanner,
     * ExternalScanner for the external scanner app, CaptureActivity for every camera mode.
     */
    public static Intent getCaptureActivityIntent(Context c) {
        String mode = getModoCompatibilidad(c);
        Class<?> target = CaptureActivity.class;
        if (mode.equals(c.getString(R.string.compat_mode_bluescan)))
            target = CaptureBlueScan.class;
        else if (mode.equals(c.getString(R.string.ExternalScanner)))
            target = ExternalScanner.class;
        return new Intent(c, target);
    }

    /** No post-processing option is offered: the code is used as read. */
    public static String BarcodePostProcessing(Context c, String contents, String format) {
        return contents;
    }

    // Wi-Fi scanner (VNC) -------------------------------------------------------------------------
    public static String getWifiHost(Context c) { return s(c, "wifi_host", ""); }
    public static String getWifiPort(Context c) { return s(c, "wifi_port", "5900"); }
    public static String getWifiPwd(Context c) { return s(c, "wifi_pwd", ""); }
    /** An entry of wifi_send_options (nothing, ENTER, TAB, space); ENTER by default. */
    public static String getWifiSend(Context c) { return s(c, "wifi_send", entry(c, R.array.wifi_send_options, 1)); }

    // E-mail and export ---------------------------------------------------------------------------
    public static String getEmailAddress(Context c) { return s(c, "email_address", ""); }
    public static String getEmailSubject(Context c) { return s(c, "email_subject", ""); }
    public static String getEmailText(Context c) { return s(c, "email_text", ""); }
    public static String getEmailConfig(Context c) { return s(c, "email_config", entry(c, R.array.email_config_options, 0)); }
    public static String getEmailCopy(Context c) { return s(c, "email_copy", entry(c, R.array.email_file_options, 0)); }
    public static boolean getAlwaysSendPhotosByEmail(Context c) { return b(c, "always_send_photos", false); }
    /** Extension with the dot, e.g. ".csv". */
    public static String getExport2FileType(Context c) { return s(c, "export2file_type", ".csv"); }
    public static String getExport2FileSeparator(Context c) { return s(c, "export2file_separator", ";"); }
    public static String getExport2FileFirstRow(Context c) { return s(c, "export2file_first_row", c.getString(R.string.pref_default_email_file)); }

    // Drawing -------------------------------------------------------------------------------------
    public static int getDrawingColor(Context c) { return i(c, "drawing_color", Color.RED); }
    public static void setDrawingColor(Context c, int v) { put(c, "drawing_color", v); }
    /** Alpha 0..255; below 0 when never saved. */
    public static float getDrawingTransparency(Context c) { return p(c).getFloat("drawing_transparency", -1f); }
    public static void setDrawingTransparency(Context c, float v) { p(c).edit().putFloat("drawing_transparency", v).apply(); }
    /** Width in dp; below 0 when never saved. */
    public static float getDrawingWidth(Context c) { return p(c).getFloat("drawing_width", -1f); }
    public static void setDrawingWidth(Context c, float v) { p(c).edit().putFloat("drawing_width", v).apply(); }

    // Ads consent ---------------------------------------------------------------------------------
    /** "IAB_STATUS_UNKNOWN" or "IAB_STATUS_REQUIRED". */
    public static String getIABStatus(Context c) { return s(c, "iab_status", "IAB_STATUS_UNKNOWN"); }
    public static void setIABStatus(Context c, String v) { put(c, "iab_status", v); }
    public static int getIABAdsFailsCounter(Context c) { return i(c, "iab_ads_fails_counter", 0); }
    public static void setIABAdsFailsCounter(Context c, int v) { put(c, "iab_ads_fails_counter", v); }

    // Cloud ---------------------------------------------------------------------------------------
    /** Google account name; null when none was picked. */
    public static String getGDriveUser(Context c) { return s(c, "gdrive_user", null); }
    public static void setGDriveUser(Context c, String v) { put(c, "gdrive_user", v); }

    // Projects: projects_cloud -1 local, 0 Google Drive, 1 Dropbox; projects_role 1 master, 2 client
    public static boolean areProjectsAvailable() { return true; }
    public static boolean getProjectsActive(Context c) { return b(c, "projects_active", false); }
    public static String getProjectsActiveProjectName(Context c) { return s(c, "projects_name", ""); }
    public static boolean isActiveProjectLocalProject(Context c) { return i(c, "projects_cloud", -1) < 0; }
    public static boolean isActiveProjectCloudTypeGDrive(Context c) { return i(c, "projects_cloud", -1) == 0; }
    public static boolean isActiveProjectCloudTypeDropbox(Context c) { return i(c, "projects_cloud", -1) == 1; }
    public static boolean isDeviceAMasterDevice(Context c) { return i(c, "projects_role", 0) == 1; }
    public static boolean isDeviceAClientDevice(Context c) { return i(c, "projects_role", 0) == 2; }
    /** 0 Google Drive, 1 Dropbox. */
    public static int getProjectsLastSelectedCloud(Context c) { return i(c, "projects_last_cloud", 0); }
    public static void setProjectsLastSelectedCloud(Context c, int v) { put(c, "projects_last_cloud", v); }

    // Help pages ----------------------------------------------------------------------------------
    public static String getURLVideotutorials() { return HELP + "videotutorials/"; }
    public static String getURLQuickStartTutorial() { return HELP + "quick-start/"; }
    public static String getURLBasicFeaturesTutorial() { return HELP + "basic-features/"; }
    public static String getURLLoadSaveConfigTutorial() { return HELP + "load-save-settings/"; }
    public static String getURLScannerFails() { return HELP + "scanner-fails/"; }
    public static String getURLWifiScanner() { return HELP + "en/wifi-scanner/"; }
    public static String getURLImporttutorial() { return HELP + "import-excel/"; }

    // COLUMNS =====================================================================================
    /**
     * Reloads excelCols from table "columns" (with the values of list columns) and sizes rowData,
     * rowCond and colCond to match, keeping their entries. Never throws: on failure the previous
     * columns, or none, stay.
     */
    public static void createExcelCols(Context ctx) {
        ArrayList<ColumnVO> cols = new ArrayList<>();
        try {
            Cursor c = ctx.getContentResolver().query(MyProvider.CONTENT_URI_COLUMNS, DatabaseHelper.COLUMNS_ALL_PROJECTION,
                    null, null, DatabaseHelper.COLUMNS_ORDER + "," + DatabaseHelper.COLUMNS_ID);
            try {
                while (c.moveToNext()) cols.add(new ColumnVO(c));
            } finally {
                c.close();
            }
            String list = ctx.getString(R.string.db_type_list);
            for (ColumnVO col : cols)
                if (list.equals(col.data_type) && col.id_list != null) col.listValues = listValues(ctx, col.id_list);
        } catch (Exception e) {
            e.printStackTrace();
            if (excelCols != null) cols = excelCols;
        }
        int n = cols.size();
        rowData = fit(rowData, n);
        rowCond = fit(rowCond, n);
        colCond = fit(colCond, n);
        excelCols = cols;
    }

    private static ArrayList<String> listValues(Context ctx, int idList) {
        ArrayList<String> r = new ArrayList<>();
        Cursor c = ctx.getContentResolver().query(MyProvider.CONTENT_URI_LISTVALUES, new String[]{DatabaseHelper.LISTVALUES_VALUE},
                DatabaseHelper.LISTVALUES_LIST + "=?", new String[]{"" + idList}, DatabaseHelper.LISTVALUES_ORDER);
        try {
            while (c.moveToNext()) r.add(c.getString(0));
        } finally {
            c.close();
        }
        return r;
    }

    private static ArrayList<String> fit(ArrayList<String> old, int n) {
        ArrayList<String> r = new ArrayList<>(n);
        for (int k = 0; k < n; k++) r.add(old != null && k < old.size() ? old.get(k) : "");
        return r;
    }

    public static boolean isNumericDataType(Context c, String t) {
        return t != null && (t.equals(c.getString(R.string.db_type_number)) || t.equals(c.getString(R.string.db_type_autoincrement))
                || t.equals(c.getString(R.string.db_type_autodecrement)) || t.equals(c.getString(R.string.db_type_5stars)));
    }

    // FORMULAS ====================================================================================
    /**
     * Value of a formula column for one sheet row, as the item form computes it: the exp4j
     * expression over the letters of the numeric columns, each read from row at its order_column
     * (blank or unreadable = 0). Never throws: "#error#" when it cannot be computed.
     */
    public static String calculateFormulaValue(ColumnVO formulaCol, Vector<String> row, ArrayList<ColumnVO> numericCols,
                                               HashSet<String> numericLetters, Context ctx) {
        String expr = formulaCol.getDefault_value();
        if (expr == null || expr.trim().length() == 0) return "";
        try {
            Expression e = new ExpressionBuilder(expr).variables(numericLetters).build();
            for (ColumnVO col : numericCols) {
                double d = 0;
                try {
                    d = Double.parseDouble(row.get(col.getOrder_column()).trim().replace(",", "."));
                } catch (Exception ignored) {
                }
                e.setVariable(col.getExcel_col(), d);
            }
            String r = formatValue(e.evaluate(), ctx);
            return r.endsWith(".0") && r.length() > 2 ? r.substring(0, r.length() - 2) : r;
        } catch (Exception ex) {
            return "#" + ctx.getString(R.string.unkown_error) + "#";
        }
    }

    /** Number as text with '.' as decimal separator, no grouping, at least one decimal. */
    public static String formatValue(double v, Context ctx) {
        return new DecimalFormat("0.0#########", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /**
     * The column formula as a spreadsheet formula for 1-based sheet row: every column-letter
     * variable gets the row appended ("A*B" gives "A5*B5"); functions and numbers stay. No "=".
     */
    public static String generateFormula(String expr, int row) {
        if (expr == null) return "";
        StringBuilder out = new StringBuilder();
        int n = expr.length();
        for (int k = 0; k < n; ) {
            int j = k;
            while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) j++;
            if (j == k) {
                out.append(expr.charAt(k++));
                continue;
            }
            String tok = expr.substring(k, j);
            out.append(tok);
            int next = j;
            while (next < n && expr.charAt(next) == ' ') next++;
            if (tok.matches("[A-Z]{1,3}") && (next == n || expr.charAt(next) != '(')) out.append(row);
            k = j;
        }
        return out.toString().trim();
    }

    // FILES =======================================================================================
    /**
     * Creates (or overwrites) workbook name in the scanpet folder, empty but for the header row 1
     * with the column names; .xlsx names get an XLSX book, others XLS. Throws on any failure.
     */
    public static void createFichVacio(Context ctx, String name) throws Exception {
        ExcelHelper h = new ExcelFactory().createExcelHelper(
                name.toUpperCase(Locale.US).endsWith(".XLSX") ? ExcelFactory.FORMAT_XLSX : ExcelFactory.FORMAT_XLS);
        if (ASFFileHelper.mustUseASF())
            h.createNewExcel(ctx, ASFFileHelper.findOrCreateFile(ctx, ASFFileHelper.getScanpetFolder(ctx), name).fileUri);
        else
            h.createNewExcel(ExternalStoragePublicData.getFile("scanpet", name));
        if (excelCols == null) createExcelCols(ctx);
        h.createHeader(excelCols);
        h.closeWritableExcel();
    }

    /**
     * After the wizard has defined the columns: the template is made again, empty with the new
     * header (the old one is backed up), and a new current file is made from it as for a new file
     * (a copy, or empty in additive mode). Never throws.
     */
    public static void createExcelsFromWizard(Context ctx) {
        try {
            boolean asf = ASFFileHelper.mustUseASF();
            if (!asf) ExternalStoragePublicData.createDirectory("scanpet");
            String tpl = getFichPlantilla(ctx);
            BasicStorage.backupFileIfAlreadyExists(ctx, "scanpet", tpl);
            createFichVacio(ctx, tpl);

            String out = getFicheroSal(ctx) + "_" + DateTools.now("yyyyMMdd_HHmm")
                    + (getTipoFichSalida(ctx, FILEFORMAT_XLS) == FILEFORMAT_XLSX ? ".xlsx" : ".xls");
            BasicStorage.backupFileIfAlreadyExists(ctx, "scanpet", out);
            if (getAdditiveMode(ctx))
                createFichVacio(ctx, out);
            else if (asf) {
                if (ASFFileHelper.copyFile(ctx, ASFFileHelper.getScanpetFolder(ctx), tpl, out) == null) return;
            } else
                ExternalStoragePublicData.copyFileinExternalStorage("scanpet", tpl, "scanpet", out);
            setFichActual(ctx, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // UI ==========================================================================================
    public static int dp2pixels(int dp, Context c) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static void toastError(Activity a, int resId) {
        ToastTools.showErrorToast(a, resId);
    }
}
