package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the cloud tests: the phone's scanpet folder with the current file and its photos, an empty cloud. */
public abstract class CloudTestBase {

    protected File phone, cloud;

    @Before
    public void setUpCloud() throws Exception {
        // the SDK keeps the last sign-in in the process: each test starts signed out
        Field signIn = Auth.class.getDeclaredField("result");
        signIn.setAccessible(true);
        signIn.set(null, null);
        cloud = Files.createTempDirectory("cloud").toFile();
        System.setProperty("cloud.stub.dir", cloud.getPath());
        phone = Host.pickFolder();
        write(new File(phone, "inv.csv"), "a;b");
        write(new File(phone, "PHOTOS_inv.csv/p1.jpg"), "jpg");
        AppConfig.setFichActual(Host.context(), "inv.csv");
    }

    protected static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** The main screen's Send/receive button: the cloud menu. */
    protected ActivityController<MenuOptionActivity> openCloudMenu() throws Exception {
        return openFromMain(R.id.send_pet2);
    }

    /** The screen a button of the main screen opens. */
    protected static ActivityController<MenuOptionActivity> openFromMain(int button) throws Exception {
        XScanPetMainActivity main = Robolectric.buildActivity(XScanPetMainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(MenuOptionActivity.class.getName()))
            next = shadowOf(main).getNextStartedActivity();
        ActivityController<MenuOptionActivity> menu = Robolectric.buildActivity(MenuOptionActivity.class, next).setup();
        idle();
        return menu;
    }

    /** A row (0 upload, 1 download, 2 files) of the cloud menu's card (R.id.card_dropbox / card_gdrive). */
    protected static void clickRow(MenuOptionActivity menu, int card, int row) {
        ((ViewGroup) find(menu.findViewById(card), LinearListView.class)).getChildAt(row).performClick();
        idle();
    }

    protected static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Accepts the app's message dialog on screen (its first button). */
    protected static void accept() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Picks an item of the choice dialog on screen and confirms it. */
    protected static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The names the cloud file list on screen shows. */
    protected static List<String> listed(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.lista_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.main_inner_title)).getText().toString());
        return names;
    }

    /** Long-presses the listed file and picks an action (id) of its popup menu; cloud lists: 1 delete, 2 rename, 3 download. */
    protected static void fileAction(Activity screen, String name, int action) {
        ListView list = (ListView) screen.findViewById(R.id.lista_items);
        list.getAdapter().getView(listed(screen).indexOf(name), null, list).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        idle();
    }

    /** Types into the app's dialog with a text field and accepts it. */
    protected static void type(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
        accept();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work has come to the condition (10 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            try {
                if (done.call()) return;
            } catch (IOException e) {
                // a file being rewritten
            }
            Thread.sleep(50);
            idle();
        }
    }
}
