package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalnerio.tools.wizard.WizardTools;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The main screen on a granted folder, past the first-run wizard; screens it starts and sheets they write. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsBase {
    protected File folder;
    protected XScanPetMainActivity main;

    protected XScanPetMainActivity start() throws Exception {
        folder = Host.pickFolder();
        WizardTools.setWasShown(Host.context());
        return main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (workers on other threads) or 10 s pass. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int k = 0; k < 200 && !done.getAsBoolean(); k++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** The last screen a started, waiting for its worker threads (null if none in 10 s); older ones are dropped. */
    protected static Intent next(Activity a) throws InterruptedException {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null       // the permission prompt is no screen
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i[0].getAction()));
        shadowOf(a).clearNextStartedActivities();
        return i[0];
    }

    /** Starts the screen of intent as the system would. */
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Types into the app dialog with that tag (if it has a field) and presses its first button. */
    protected static void answer(Activity a, String tag, String text) {
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        if (text != null) ((EditText) d.getDialog().findViewById(android.R.id.edit)).setText(text);
        d.getDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The views of a class under root, in layout order. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root)) out.add((T) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        return out;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The header row of a sheet in the scanpet folder, blank cells left out. */
    protected List<String> header(String name) throws Exception {
        ExcelHelper h = new ExcelFactory().createExcelHelper(new File(folder, name));
        List<String> out = new ArrayList<>();
        for (Object v : h.getRowValues(new java.util.Vector<>(Arrays.asList("A", "B", "C", "D", "E", "F", "G")), 0, Host.context()))
            if (v != null && v.toString().length() > 0) out.add(v.toString());
        h.closeExcel();
        return out;
    }
}
