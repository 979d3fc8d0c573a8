/*
 * Drives the Dropbox side of the cloud feature end to end. Each test seeds the phone's scanpet
 * folder and the temporary cloud folder, works the screens through the CloudTestBase helpers,
 * answers the sign-in through Host, and checks files under the cloud folder's dropbox directory or
 * the phone folder. The usual order is: open a screen, pick a card row or popup action, confirm
 * the dialogs, answer the sign-in, then poll. waitFor returns without failing after about 10
 * seconds, so each test repeats its condition as an assertion that fails on a timeout.
 */
package com.zalnerio.xscanpet.cloud;

import android.content.Intent;
import android.view.View;

import com.dropbox.core.v2.DbxClientV2;
import com.zalnerio.xscanpet.Host;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxCloudTest extends CloudTestBase {

    @Test
    public void uploadSendsTheFileAndItsPhotos() throws Exception {
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        // Row 0 of the Dropbox card is the upload; after the message dialog, choice 1 is taken,
        // which this test expects to send the photo folder along with the file.
        clickRow(menu.get(), R.id.card_dropbox, 0);
        accept();
        choose(1);
        Host.answerDropboxSignIn(menu);
        final File remote = new File(cloud, "dropbox/inv.csv");
        waitFor(() -> read(remote).equals("a;b"));
        assertEquals("a;b", read(remote));
        assertEquals("jpg", read(new File(cloud, "dropbox/PHOTOS_inv.csv/p1.jpg")));
    }

    @Test
    public void downloadBringsTheChangedRemoteFileBack() throws Exception {
        write(new File(cloud, "dropbox/inv.csv"), "changed");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_dropbox, 1);
        accept();
        // Choice 0 of the download dialog; only the data file is checked, and reading "changed"
        // proves the download overwrote the local "a;b".
        choose(0);
        Host.answerDropboxSignIn(menu);
        waitFor(() -> read(new File(phone, "inv.csv")).equals("changed"));
        assertEquals("changed", read(new File(phone, "inv.csv")));
    }

    @Test
    public void downloadWithAllPhotosMirrorsTheCloudFolder() throws Exception {
        write(new File(cloud, "dropbox/inv.csv"), "changed");
        write(new File(cloud, "dropbox/PHOTOS_inv.csv/p1.jpg"), "remote");
        write(new File(cloud, "dropbox/PHOTOS_inv.csv/p2.jpg"), "new");
        // p1.jpg differs on each side and gone.jpg exists only on the phone, so with choice 1 the
        // local photo folder must end up matching the cloud: one photo replaced, one added and one
        // removed.
        write(new File(phone, "PHOTOS_inv.csv/gone.jpg"), "gone");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_dropbox, 1);
        accept();
        choose(1);
        Host.answerDropboxSignIn(menu);
        waitFor(() -> read(new File(phone, "inv.csv")).equals("changed"));
        assertEquals("remote", read(new File(phone, "PHOTOS_inv.csv/p1.jpg")));
        assertEquals("new", read(new File(phone, "PHOTOS_inv.csv/p2.jpg")));
        assertFalse(new File(phone, "PHOTOS_inv.csv/gone.jpg").exists());
    }

    @Test
    public void downloadWithPhotosFromAnEmptyCloudPhotoFolderStillBringsTheFile() throws Exception {
        write(new File(cloud, "dropbox/inv.csv"), "changed");
        // The cloud photo folder exists but is empty; the data file must still arrive and the
        // local p1.jpg from the set-up must be removed.
        new File(cloud, "dropbox/PHOTOS_inv.csv").mkdirs();
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_dropbox, 1);
        accept();
        choose(1);
        Host.answerDropboxSignIn(menu);
        waitFor(() -> read(new File(phone, "inv.csv")).equals("changed"));
        assertEquals("changed", read(new File(phone, "inv.csv")));
        assertFalse(new File(phone, "PHOTOS_inv.csv/p1.jpg").exists());
    }

    @Test
    public void downloadOfAFileTheCloudLacksLeavesTheLocalOne() throws Exception {
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_dropbox, 1);
        accept();
        choose(0);
        Host.answerDropboxSignIn(menu);
        // Nothing was written to the cloud, so the test waits for the toast built from
        // file_not_on_cloud with the file name and then checks that the local file still holds
        // "a;b".
        final String notThere = String.format(menu.get().getString(R.string.file_not_on_cloud), "inv.csv");
        waitFor(() -> notThere.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(notThere, ShadowToast.getTextOfLatestToast());
        assertEquals("a;b", read(new File(phone, "inv.csv")));
    }

    @Test
    public void filePopupUploadSyncsOnlyNewPhotos() throws Exception {
        // p1.jpg is on both sides with different content, p2.jpg only on the phone and gone.jpg
        // only on the cloud; after choice 2 the cloud keeps its own p1.jpg, gains p2.jpg and loses
        // gone.jpg.
        write(new File(phone, "PHOTOS_inv.csv/p2.jpg"), "new");
        write(new File(cloud, "dropbox/PHOTOS_inv.csv/p1.jpg"), "remote");
        write(new File(cloud, "dropbox/PHOTOS_inv.csv/gone.jpg"), "gone");
        ActivityController<MenuOptionActivity> files = openFromMain(R.id.fich_pet);
        waitFor(() -> listed(files.get()).contains("inv.csv"));
        // The popup belongs to the local file list that the main screen's fich_pet button opens;
        // its action 5 leads to the same accept, choice and Dropbox sign-in steps as the card
        // rows.
        fileAction(files.get(), "inv.csv", 5);
        accept();
        choose(2);
        Host.answerDropboxSignIn(files);
        final File remote = new File(cloud, "dropbox/inv.csv");
        waitFor(() -> read(remote).equals("a;b"));
        assertEquals("remote", read(new File(cloud, "dropbox/PHOTOS_inv.csv/p1.jpg")));
        assertEquals("new", read(new File(cloud, "dropbox/PHOTOS_inv.csv/p2.jpg")));
        assertFalse(new File(cloud, "dropbox/PHOTOS_inv.csv/gone.jpg").exists());
    }

    @Test
    public void fileListShowsTheRemoteFiles() throws Exception {
        write(new File(cloud, "dropbox/b.xls"), "b");
        write(new File(cloud, "dropbox/a.csv"), "a");
        write(new File(cloud, "dropbox/PHOTOS_a.csv/p.jpg"), "p");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_dropbox, 2);
        Host.answerDropboxSignIn(menu);
        waitFor(() -> !listed(menu.get()).isEmpty());
        // Although b.xls was written first and a.csv has a photo folder, the list must hold just
        // the two data files, in name order.
        assertEquals(Arrays.asList("a.csv", "b.xls"), listed(menu.get()));
    }

    @Test
    public void fileRenamedOrDeletedInTheListTakesItsPhotoFolderAlong() throws Exception {
        write(new File(cloud, "dropbox/zoo.xls"), "z");
        write(new File(cloud, "dropbox/PHOTOS_zoo.xls/p.jpg"), "p");
        write(new File(cloud, "dropbox/farm.csv"), "f");
        write(new File(cloud, "dropbox/PHOTOS_farm.csv/q.jpg"), "q");
        ActivityController<MenuOptionActivity> menu = openCloudMenu();
        clickRow(menu.get(), R.id.card_dropbox, 2);
        Host.answerDropboxSignIn(menu);
        waitFor(() -> !listed(menu.get()).isEmpty());
        // Action 2 renames and action 1 deletes, and the delete needs one more accept; each step
        // waits for the list to change before the next one starts.
        fileAction(menu.get(), "zoo.xls", 2);
        type("zoo2024.xls");
        waitFor(() -> listed(menu.get()).contains("zoo2024.xls"));
        fileAction(menu.get(), "farm.csv", 1);
        accept();
        waitFor(() -> !listed(menu.get()).contains("farm.csv"));
        // Renaming zoo.xls must move PHOTOS_zoo.xls to the new name, and deleting farm.csv must
        // remove PHOTOS_farm.csv.
        assertEquals("p", read(new File(cloud, "dropbox/PHOTOS_zoo2024.xls/p.jpg")));
        assertFalse(new File(cloud, "dropbox/PHOTOS_zoo.xls").exists());
        assertFalse(new File(cloud, "dropbox/PHOTOS_farm.csv").exists());
    }

    @Test
    public void projectFileComesBackFromTheProjectFolderItWasUploadedTo() throws Exception {
        // A second inv.csv under the phone's p folder lets the last assert show that project "p"
        // touches only that copy and leaves the root file at "a;b".
        write(new File(phone, "p/inv.csv"), "mine");
        write(new File(phone, "p/PHOTOS_inv.csv/p1.jpg"), "jpg");
        // The helpers are called directly, with a client built from null values; the assertions
        // find its upload in the cloud folder that cloud.stub.dir names.
        DbxClientV2 client = new DbxClientV2(null, null);
        DropboxHelperV2.uploadFileAndPhotos(Host.context(), client, "inv.csv", 1, "p");
        assertEquals("mine", read(new File(cloud, "dropbox/p/inv.csv")));
        write(new File(cloud, "dropbox/p/inv.csv"), "changed");
        write(new File(cloud, "dropbox/p/PHOTOS_inv.csv/p2.jpg"), "new");
        // The return value must equal download_ok formatted with the file name.
        assertEquals(Host.context().getString(R.string.download_ok, "inv.csv"),
                DropboxHelperV2.downloadFileAndPhotos(Host.context(), client, "inv.csv", 1, "p"));
        assertEquals("changed", read(new File(phone, "p/inv.csv")));
        assertEquals("new", read(new File(phone, "p/PHOTOS_inv.csv/p2.jpg")));
        assertEquals("a;b", read(new File(phone, "inv.csv")));
    }

    @Test
    public void profileRenamedInTheCloudIsRenamedThereAfterARefusedName() throws Exception {
        write(new File(cloud, "dropbox/conf/old.xml"), "<p/>");
        ActivityController<MenuOptionActivity> profiles = Robolectric.buildActivity(MenuOptionActivity.class,
                new Intent(Host.context(), MenuOptionActivity.class).putExtra("menu_position", 1002)).setup();
        // The profiles screen reaches the Dropbox list of the cloud conf folder through its
        // download_dropbox menu item rather than through a card row.
        shadowOf(profiles.get()).clickMenuItem(R.id.download_dropbox);
        idle();
        Host.answerDropboxSignIn(profiles);
        waitFor(() -> !listed(profiles.get()).isEmpty());
        fileAction(profiles.get(), "old.xml", 2);
        // The name with ':' and '?' must be refused with the error_invalid_filename toast. The
        // list must be shown again with the progress view hidden and must still hold only old.xml,
        // so the second rename starts from the same state.
        type("o:ld?.xml");
        assertEquals(profiles.get().getString(R.string.error_invalid_filename), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, profiles.get().findViewById(R.id.listContainer_file_activity).getVisibility());
        assertEquals(View.GONE, profiles.get().findViewById(R.id.progressContainer_file_activity).getVisibility());
        assertEquals(Arrays.asList("old.xml"), listed(profiles.get()));
        fileAction(profiles.get(), "old.xml", 2);
        type("new.xml");
        waitFor(() -> listed(profiles.get()).contains("new.xml"));
        assertEquals(Arrays.asList("new.xml"), listed(profiles.get()));
        assertEquals("<p/>", read(new File(cloud, "dropbox/conf/new.xml")));
    }
}
