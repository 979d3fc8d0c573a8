package com.zalnerio.xscanpet;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The file manager as the main screen's file button opens it, over sheets made with the app's Excel helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class FileFragmentBase {

    protected static final String[] HEAD = {"Code", "Qty"};

    protected File folder;
    protected Context ctx;
    protected MenuOptionActivity act;

    /** The scanpet folder picked, the default columns (A barcode, not editable; B number, editable). */
    @Before
    public void storage() throws Exception {
        folder = Host.pickFolder();
        ctx = Host.context();
        AppConfig.createExcelCols(ctx);
    }

    /** Writes name with the app's Excel helper: cells A, B, ... of rows 1, 2, ... ("" leaves a cell empty). */
    protected void sheet(String name, String[]... rows) throws Exception {
        ExcelHelper h = new ExcelFactory().createExcelHelper(name.endsWith(".xlsx") ? ExcelFactory.FORMAT_XLSX : ExcelFactory.FORMAT_XLS);
        h.createNewExcel(ctx, ASFFileHelper.findOrCreateFile(ctx, ASFFileHelper.getScanpetFolder(ctx), name).fileUri);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                if (!rows[r][c].isEmpty()) h.setCellValueText(rows[r][c], "" + (char) ('A' + c), r + 1);
        h.closeWritableExcel();
    }

    /** A photo in PHOTOS_name. */
    protected void photo(String name) throws Exception {
        File p = new File(folder, "PHOTOS_" + name + "/p1.jpg");
        p.getParentFile().mkdirs();
        p.createNewFile();
    }

    /** Rows 1..n of a sheet in the folder, cells A and B: "A1 B1,A2 B2,..." (null for a missing cell). */
    protected String rows(String name, int n) throws Exception {
        ExcelHelper h = new ExcelFactory().createExcelHelper(new File(folder, name));
        StringBuilder s = new StringBuilder();
        for (int r = 1; r <= n; r++)
            s.append(r > 1 ? "," : "").append(h.getCellValue(1, r, ctx)).append(' ').append(h.getCellValue(2, r, ctx));
        return s.toString();
    }

    /** Main screen, file button, and the list of files. */
    protected void open() throws Exception {
        XScanPetMainActivity main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        main.findViewById(R.id.fich_pet).performClick();
        act = Robolectric.buildActivity(MenuOptionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    /** The ⋮ of file's card, then the popup entry at index k of file_opc_menu. */
    protected void popup(String file, int k) throws Exception {
        ListView list = act.findViewById(R.id.lista_items);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            if (file.equals(((TextView) card.findViewById(R.id.main_inner_title)).getText().toString()))
                card.findViewById(R.id.contextual_button).performClick();
        }
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        String title = ctx.getResources().getStringArray(R.array.file_opc_menu)[k];
        for (int i = 0; i < p.getMenu().size(); i++) {
            MenuItem m = p.getMenu().getItem(i);
            if (title.equals(m.getTitle().toString())) shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(m);
        }
        idle();
    }

    /** Presses a button of the app's dialog on screen (android.R.id.button1 first, button3 middle). */
    protected void press(int button) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
        idle();
    }

    /** Runs the main looper until the workers are done or ask something (10 s at most). */
    protected void idle() throws InterruptedException {
        for (int k = 0; k < 100; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (k > 2 && (d != null && d.isShowing()
                    || !busy(R.id.progressContainer_file_activity) && !busy(R.id.progressContainer_email))) break;
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean busy(int id) {
        View v = act == null ? null : act.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
