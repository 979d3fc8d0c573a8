/*
 * Exercises the Google Drive side of the cloud feature with the same helpers as the Dropbox tests.
 * It answers the account chooser through Host instead of a sign-in and checks files under the
 * cloud folder's gdrive/scanpet directory. The data file and photo tests go through the main
 * screen's cloud menu. The profile tests open the settings profiles screen through openProfiles
 * and check the conf folder on each side.
 */
package com.zalnerio.xscanpet.cloud;

import android.content.Intent;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDriveCloudTest extends CloudTestBase {

    @Test
    public void uploadWithNoAccountAsksForOneThenSendsTheFileAndItsPhotos() throws Exception {
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_gdrive, 0);
        accept();
        choose(1);
        // Before the chooser is answered nothing may reach the cloud, so the scanpet folder must
        // not exist yet.
        assertFalse(new File(cloud, "gdrive/scanpet").exists());
        Host.answerAccountChooser(menu, "user@example.com");
        final File remote = new File(cloud, "gdrive/scanpet/inv.csv");
        waitFor(() -> read(remote).equals("a;b"));
        assertEquals("a;b", read(remote));
        assertEquals("jpg", read(new File(cloud, "gdrive/scanpet/PHOTOS_inv.csv/p1.jpg")));
        // The chosen account is expected to be saved and is read back here through AppConfig.
        assertEquals("user@example.com", AppConfig.getGDriveUser(menu.get()));
    }

    @Test
    public void downloadBringsTheChangedRemoteFileBack() throws Exception {
        write(new File(cloud, "gdrive/scanpet/inv.csv"), "changed");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_gdrive, 1);
        accept();
        choose(0);
        Host.answerAccountChooser(menu, "user@example.com");
        waitFor(() -> read(new File(phone, "inv.csv")).equals("changed"));
        assertEquals("changed", read(new File(phone, "inv.csv")));
    }

    @Test
    public void fileListShowsTheRemoteFiles() throws Exception {
        write(new File(cloud, "gdrive/scanpet/b.xls"), "b");
        write(new File(cloud, "gdrive/scanpet/a.csv"), "a");
        write(new File(cloud, "gdrive/scanpet/PHOTOS_a.csv/p.jpg"), "p");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_gdrive, 2);
        Host.answerAccountChooser(menu, "user@example.com");
        waitFor(() -> !listed(menu.get()).isEmpty());
        // The photo folder of a.csv is written as well but must not be listed, and the names come
        // back in order although b.xls was written first.
        assertEquals(Arrays.asList("a.csv", "b.xls"), listed(menu.get()));
    }

    @Test
    public void downloadWithOnlyMissingPhotosKeepsTheLocalOnes() throws Exception {
        write(new File(cloud, "gdrive/scanpet/inv.csv"), "changed");
        write(new File(cloud, "gdrive/scanpet/PHOTOS_inv.csv/p1.jpg"), "remote");
        write(new File(cloud, "gdrive/scanpet/PHOTOS_inv.csv/p2.jpg"), "new");
        // With choice 2, p1.jpg on the phone keeps its local "jpg" instead of the remote copy,
        // p2.jpg arrives, and gone.jpg, which exists only on the phone, is expected to be gone
        // afterwards.
        write(new File(phone, "PHOTOS_inv.csv/gone.jpg"), "gone");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_gdrive, 1);
        accept();
        choose(2);
        Host.answerAccountChooser(menu, "user@example.com");
        waitFor(() -> read(new File(phone, "inv.csv")).equals("changed"));
        assertEquals("jpg", read(new File(phone, "PHOTOS_inv.csv/p1.jpg")));
        assertEquals("new", read(new File(phone, "PHOTOS_inv.csv/p2.jpg")));
        assertFalse(new File(phone, "PHOTOS_inv.csv/gone.jpg").exists());
    }

    /** The settings profiles screen (the save-settings button of the settings). */
    private static ActivityController<MenuOptionActivity> openProfiles() {
        // Opens the profiles screen directly with menu_position 1002 rather than through the
        // settings buttons.
        return Robolectric.buildActivity(MenuOptionActivity.class,
                new Intent(Host.context(), MenuOptionActivity.class).putExtra("menu_position", 1002)).setup();
    }

    @Test
    public void profileUploadedLandsInTheCloudConf() throws Exception {
        write(new File(phone, "conf/shop.xml"), "<shop/>");
        ActivityController<MenuOptionActivity> profiles = openProfiles();
        waitFor(() -> listed(profiles.get()).contains("shop.xml"));
        // Action 7 of a local profile's popup starts the Drive upload, with one accept and then
        // the account chooser.
        fileAction(profiles.get(), "shop.xml", 7);
        accept();
        Host.answerAccountChooser(profiles, "user@example.com");
        final File remote = new File(cloud, "gdrive/scanpet/conf/shop.xml");
        waitFor(() -> read(remote).equals("<shop/>"));
        assertEquals("<shop/>", read(remote));
    }

    @Test
    public void profileDownloadedFromTheCloudLandsInConf() throws Exception {
        write(new File(cloud, "gdrive/scanpet/conf/shop.xml"), "<shop/>");
        ActivityController<MenuOptionActivity> profiles = openProfiles();
        // The cloud list comes from the download_gdrive menu item; action 3 of that list is the
        // download, confirmed with accept.
        shadowOf(profiles.get()).clickMenuItem(R.id.download_gdrive);
        idle();
        Host.answerAccountChooser(profiles, "user@example.com");
        waitFor(() -> !listed(profiles.get()).isEmpty());
        fileAction(profiles.get(), "shop.xml", 3);
        accept();
        final File local = new File(phone, "conf/shop.xml");
        waitFor(() -> read(local).equals("<shop/>"));
        assertEquals("<shop/>", read(local));
    }
}
