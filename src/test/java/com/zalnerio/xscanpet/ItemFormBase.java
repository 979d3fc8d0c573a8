package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalnerio.tools.market.MarketMenuActivity;
import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The item form as capture opens it: columns and files made as the wizard makes them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ExifOnDescriptor.class)
public abstract class ItemFormBase {

    protected File folder;
    protected MenuOptionActivity form;

    /** Columns {name, data type res, default}; letters A, B, ... in order. Makes template and current file. */
    protected void setUpFiles(Object[]... cols) throws Exception {
        folder = Host.pickFolder();
        Context ctx = Host.context();
        ctx.getContentResolver().delete(com.zalnerio.xscanpet.database.MyProvider.CONTENT_URI_COLUMNS, null, null); // as the wizard does
        String letter = "A";
        for (Object[] c : cols) // the code column is not editable, as the wizard makes it
            letter = WizardTools.addColumn(ctx, letter, (String) c[0], ctx.getString((Integer) c[1]), (String) c[2],
                    (Integer) c[1] != R.string.db_type_barcode);
        AppConfig.createExcelCols(ctx);
        AppConfig.createExcelsFromWizard(ctx);
    }

    /** Writes rows of text from row 2 on into the current file, as earlier scans left them. */
    protected void addRows(String[]... rows) throws Exception {
        String name = AppConfig.getFichActual(Host.context());
        ExcelHelper h = sheet(name);
        h.editExcel(new File(folder, "._" + name));
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++) h.setCellValueText(rows[r][c], WizardTools.colLetter(c), r + 2);
        h.commitExcel(Host.context());
        AppConfig.setFilaFin(Host.context(), "" + (rows.length + 1));
    }

    /** Fills column A of the named file with the codes 0, 1, ... from row 2 to the last row the empty-row search looks at. */
    protected void fillUp(String name) throws Exception {
        ExcelHelper h = sheet(name);
        h.editExcel(new File(folder, "._" + name));
        for (int r = 2; r <= 65535; r++) h.setCellValueText("" + (r - 2), "A", r);
        h.commitExcel(Host.context());
    }

    /**
     * Scans the code on the keyboard-scanner capture screen (continuing the current file) and opens
     * the item form it starts: 1003 for a code not in the file, 1004 for a found row.
     */
    protected MenuOptionActivity scan(String code) throws Exception {
        Context ctx = Host.context();
        AppConfig.setModoCompatibilidad(ctx, ctx.getString(R.string.compat_mode_bluescan));
        CaptureBlueScan capture = Robolectric.buildActivity(CaptureBlueScan.class,
                AppConfig.getCaptureActivityIntent(ctx).putExtra("action", 2)).setup().get();
        ((EditText) capture.findViewById(R.id.ed_barcode)).setText(code);
        capture.findViewById(R.id.wzd_button_finish).performClick();
        Intent[] menu = new Intent[1];
        waitFor(() -> (menu[0] = started(capture, MenuOptionActivity.class)) != null);
        form = Robolectric.buildActivity(MenuOptionActivity.class, menu[0]).setup().get();
        ShadowActivity.IntentForResult market = shadowOf(form).peekNextStartedActivityForResult();
        if (market != null && MarketMenuActivity.class.getName().equals(market.intent.getComponent().getClassName()))
            shadowOf(form).getNextStartedActivityForResult(); // the user closes the daily market menu
        return form;
    }

    /** The Intent act started for the screen, if any; the screens before it (ads, licence) are closed. */
    private static Intent started(Activity act, Class<?> screen) {
        for (ShadowActivity.IntentForResult n; (n = shadowOf(act).getNextStartedActivityForResult()) != null; )
            if (n.intent.getComponent() != null && screen.getName().equals(n.intent.getComponent().getClassName()))
                return n.intent;
        return null;
    }

    protected <T extends View> T view(int id) {
        return form.findViewById(id);
    }

    /** Runs the main looper until the workers are done or 10 s pass. */
    protected void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int k = 0; k < 200 && !done.getAsBoolean(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a save button: the form must answer with the error toast and stay open. */
    protected void saveRefused(int button, int error) throws Exception {
        view(button).performClick();
        String text = form.getString(error);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()) || form.isFinishing());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    /** A file in the current file's photo folder. */
    protected File photo(String name) {
        return new File(folder, "PHOTOS_" + AppConfig.getFichActual(Host.context()) + "/" + name);
    }

    protected ExcelHelper sheet(String name) throws Exception {
        return new ExcelFactory().createExcelHelper(new File(folder, name));
    }

    /** The text of a cell of the current file; col and row 1-based. */
    protected String cell(int col, int row) throws Exception {
        return sheet(AppConfig.getFichActual(Host.context())).getCellValue(col, row, Host.context());
    }
}
