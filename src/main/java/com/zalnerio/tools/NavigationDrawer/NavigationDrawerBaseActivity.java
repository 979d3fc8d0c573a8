/*
 * Base activity for screens that share a side navigation drawer, its ad banner and interstitial,
 * and a set of password-gated actions. The two-argument onCreate is not a lifecycle override, so
 * it runs only when called explicitly. It must run before anything else, because it creates the
 * views and fields the other methods use. Drawer taps and direct SelectMenuItem calls go through
 * the same switch. Each case either starts another activity or swaps the fragment in the content
 * frame, most of them after an optional password dialog that checks up to three stored passwords.
 * Creating a new file goes from nuevaPeticion to a naming dialog, then onDialogDone, then
 * nuevaPeticionAction, and sometimes a headless MainAsyncNewFile fragment whose onPostExecute
 * callback unlocks the screen and opens capture. The ad banner is paused, resumed and destroyed
 * with the activity lifecycle. On every resume it is added or removed again according to purchase
 * status.
 */
package com.zalnerio.tools.NavigationDrawer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zalnerio.scanpet.R;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextNewFile;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.ExcelImportFragment;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.FirstTimeActivity;
import com.zalnerio.xscanpet.ItemFormFragment;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.PreferencesSaveSettingsFragment;
import com.zalnerio.xscanpet.WifiScannerFragment;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.MainAsyncNewFile;
import com.zalnerio.xscanpet.cloud.CloudMenuFragment;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.zalnerio.xscanpet.columns.ListEditFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class NavigationDrawerBaseActivity extends AppCompatActivity implements
        OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks {
  /**
   * Back-stack name used when the cloud and file fragments are pushed, so Back returns to the
   * previous content.
   */
  private final String FRAGMENT_TAG = "NavigationDrawerBaseActivity";

  /**
   * Builds the drawer and its toggle, picks the first content only on a fresh start, sets up ads
   * and reconnects to any running new-file task. When the activity is recreated, the fragment
   * manager restores the previous content fragment, which is why SelectMenuItem is skipped when
   * bundle is non-null.
   */
  protected void onCreate(Bundle bundle, int posicionInicial) {

    setContentView(R.layout.navdrawer_activity_main);
    // Remembered so that the item-form positions 1003 and 1004 can skip the interstitial, both
    // here and in onResume.
    mPosition = posicionInicial;

    dataList = new ArrayList<DrawerItem>();

    // Both titles start as the activity title. setTitle later changes mTitle, which is shown when
    // the drawer closes, while mDrawerTitle stays the title shown when it opens.
    mTitle = mDrawerTitle = getTitle();

    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerList = (ListView) findViewById(R.id.left_drawer);
    FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.content_frame);

    // Locate Containers
    mProgressContainer = findViewById(R.id.progressContainerNav);
    // The content frame doubles as the container that NavBarLockUI hides while the progress view
    // is shown.
    mContentsContainer = findViewById(R.id.content_frame);

    // Set a custom shadow that overlays the main content when the drawer
    // opens
    mDrawerLayout.setDrawerShadow(com.zalnerio.xscanpet.R.drawable.drawer_shadow, Gravity.START);

    // add items for the drawerListView
    dataList.add(new DrawerItem(getString(R.string.app_name),
      com.zalnerio.xscanpet.R.drawable.ic_home));
    // Rows are added in the order of the SelectMenuItem cases: index 0 is the home row above, 1 is
    // new file, and so on up to 7 for settings. showFragment also reads this list by position to
    // set the title, so reordering rows changes both the action and the title each position gets.
    dataList.add(new DrawerItem(getString(R.string.new_pet), com.zalnerio.xscanpet.R.drawable.ic_file));
    dataList.add(new DrawerItem(getString(R.string.cont_pet), com.zalnerio.xscanpet.R.drawable.ic_play_circle));
    dataList.add(new DrawerItem(getString(R.string.cloud_pet), com.zalnerio.xscanpet.R.drawable.ic_cloud_check));
    dataList.add(new DrawerItem(getString(R.string.fich_pet), com.zalnerio.xscanpet.R.drawable.ic_view_list));
    dataList.add(new DrawerItem(getString(R.string.chapter_wifi), com.zalnerio.xscanpet.R.drawable.ic_wifiw));
    dataList.add(new DrawerItem(getString(R.string.chaper_columns), com.zalnerio.xscanpet.R.drawable.ic_table_light));
    dataList.add(new DrawerItem(getString(R.string.config_pet), com.zalnerio.xscanpet.R.drawable.ic_settings));

    // The adapter draws each DrawerItem with the navdrawer_menu_item row layout.
    adapter = new CustomDrawerAdapter(this, R.layout.navdrawer_menu_item,
      dataList);

    mDrawerList.setAdapter(adapter);
    // A tapped row passes its index straight to SelectMenuItem, so row index and switch case must
    // stay aligned.
    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    // enable ActionBar app icon to behave as action to toggle nav drawer
    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
      R.string.drawer_open, R.string.drawer_close) {

      /**
       * Called when a drawer has settled in a completely closed state.
       */
      public void onDrawerClosed(View view) {
        // getSupportActionBar returns null when the activity has no action bar; the resulting
        // exception is caught and printed rather than crashing the drawer callback.
        try {
          getSupportActionBar().setTitle(mTitle);
          // Rebuilds the options menu so it reflects the drawer being closed again.
          invalidateOptionsMenu();
        } catch (Exception exc) {
          exc.printStackTrace();
        }
      }

      /**
       * Called when a drawer has settled in a completely open state.
       */
      public void onDrawerOpened(View drawerView) {
        try {
          getSupportActionBar().setTitle(mDrawerTitle);
          // Same menu rebuild for the open state, after switching to the drawer title.
          invalidateOptionsMenu();
        } catch (Exception exc) {
          exc.printStackTrace();
        }
      }
    };

    // Only a fresh launch selects the starting item; a restored activity keeps its restored
    // fragment.
    if (bundle == null) {
      SelectMenuItem(posicionInicial);
    }

    // Lets long titles wrap to two smaller lines instead of being cut off.
    splitTitleIn2LinesIfBig();

    // anuncios
    try {
      // Ad setup failures are only printed, so mAdView can stay null. Later lifecycle calls on it
      // sit in try blocks that swallow the resulting exception.
      Ads.initMobileAds(this);
      mAdView = Ads.showAds(this, (LinearLayout) findViewById(R.id.adlayout));
    } catch (Exception exc) {
      exc.printStackTrace();
    }

    // intersticial
    AppConfig.pendingRequestNewInterstitial = false;
    // The interstitial flag is cleared first, then the item-form screens (1003 new, 1004 edit) get
    // no interstitial, while every other position asks Ads for one, passing the current instance.
    if (mPosition == 1003 || mPosition == 1004) {
      mInterstitialAd = null;
    } else {
      mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
    }

    // MainAsyncNewFile (agrego el fragment en background)
    boolean updateUIRequested = false;
    // The headless task fragment is looked up by tag. A recreated activity therefore reuses the
    // instance already registered instead of adding a second one. A new instance also gets its tag
    // as the "ID" argument.
    FragmentManager fm = this.getFragmentManager();
    fragmentAsyncNewFile = (MainAsyncNewFile) fm
        .findFragmentByTag("FRAGMENT_MainAsyncNewFile");
    if (fragmentAsyncNewFile == null) {
      fragmentAsyncNewFile = new MainAsyncNewFile();
      Bundle args = new Bundle();
      args.putString("ID", "FRAGMENT_MainAsyncNewFile");
      fragmentAsyncNewFile.setArguments(args);
      fm.beginTransaction()
          .add(fragmentAsyncNewFile, "FRAGMENT_MainAsyncNewFile")
          .commit();
    }
    // bloqueo si hay una tarea pendiente
    if (fragmentAsyncNewFile != null && fragmentAsyncNewFile.getIsRunning()) {
      // A task still running from before recreation keeps the progress view up until onPostExecute
      // arrives.
      updateUIRequested = true;
      NavBarLockUI();
    }
    if (!updateUIRequested) {
      // With no pending task, the content is shown and the progress view hidden.
      NavBarUnLockUI();
    }
  }

  /**
   * Treats the user as paid if the store result held in memory says so, or else if the app config
   * marks a full app. A free user with no banner gets one added and resumed. A paid user with a
   * banner has it hidden and destroyed. The other two cases, free with a banner and paid without,
   * leave things unchanged.
   */
  private void checkInAppPurchaseStatus() {
    // app para purchase.. desactivo anuncios si corresponde
    boolean isAppPurchasedCustomer = false;
    boolean hasAdView = false;
    // 1 por store
    isAppPurchasedCustomer = InAppConfig
        .getFullPurchasedAppOnlyMemory(this);

    // 2 por configuracion
    if (!isAppPurchasedCustomer && AdsConfig.getFullApp(this)) {
      isAppPurchasedCustomer = true;
    }

    // 3 ya tienen publicidad?
    if (mAdView != null) {
      // A non-null mAdView is the only sign that a banner is currently installed.
      hasAdView = true;
    }

    LinearLayout adlayout = (LinearLayout) findViewById(R.id.adlayout);
    // version gratuita, incorporo publicidad de nuevo
    if (!isAppPurchasedCustomer && !hasAdView) {
      try {
        // If showAds throws, mAdView keeps its old value and the resume below may hit null; both
        // failures are swallowed.
        mAdView = Ads.showAds(this, adlayout);
      } catch (Exception e) {
      }
      try {
        mAdView.resume();
      } catch (Exception e) {
      }
    }
    // version de pago, desactivo publicidad
    if (isAppPurchasedCustomer && hasAdView) {
      try {
        // Clearing mAdView makes the next check see no banner, so losing paid status later would
        // add one again.
        mAdView.setVisibility(View.GONE);
        mAdView.destroy();
        mAdView = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * The banner is destroyed before the superclass tears the activity down; a null banner just
   * falls into the empty catch.
   */
  @Override
  public void onDestroy() {
    // destruyo el adview
    try {
      mAdView.destroy();
      mAdView = null;
    } catch (Exception e) {
    }

    super.onDestroy();
  }

  /**
   * Finds the platform action bar title view through its system resource id name and lets it wrap
   * to at most two lines at 14sp. If the id is not found, findViewById gives null and the
   * resulting exception is caught and printed.
   */
  private void splitTitleIn2LinesIfBig() {
    try {
      getResources();
      int id = Resources.getSystem().getIdentifier("action_bar_title", "id",
        "android");
      TextView title = (TextView) findViewById(id);
      title.setSingleLine(false);
      title.setMaxLines(2);
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * The banner is paused before the superclass pause; a missing banner is ignored.
   */
  @Override
  protected void onPause() {
    // pause del adview
    try {
      mAdView.pause();
    } catch (Exception e) {
    }
    super.onPause();
  }

  /**
   * Runs after the superclass resume. It resumes the banner and re-applies purchase status, so a
   * purchase made while away takes effect on return. It then renews the interstitial and decides
   * whether the drawer is pinned open or slides.
   */
  @Override
  public void onResume() {
    super.onResume();

    // onResume del adview
    try {
      mAdView.resume();
    } catch (Exception e) {
    }

    try {
      checkInAppPurchaseStatus();
    } catch (Exception e) {
    }

    // intersticial
    if (mPosition == 1003 || mPosition == 1004) {
      mInterstitialAd = null;
    } else {
      mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
    }

    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
    // The content frame's layout params are assumed to be margin params; its left margin is
    // compared with the drawer width dimension in pixels.
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) frameLayout
        .getLayoutParams();
    // open layout
    if (mlp.leftMargin == (int) getResources().getDimension(
      R.dimen.navigation_drawer_width)) {
      // A left margin equal to the drawer width means the layout reserves space beside the
      // content. In that case the drawer is locked open with no dim overlay. For example, if
      // navigation_drawer_width resolves to 240 px and the margin is 240, it is locked; a margin
      // of 0 unlocks it.
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN,
        mDrawerList);

      mDrawerLayout.setScrimColor(Color.TRANSPARENT);
      mDrawerLayout.setFocusableInTouchMode(false);
      // This flag then disables the home button below and stops showFragment from closing the
      // drawer after a selection.
      isDrawerLocked = true;
    } else {
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
        mDrawerList);

      mDrawerLayout.setScrimColor(Color.TRANSPARENT);

      mDrawerLayout.setFocusableInTouchMode(true);
    }

    try {
      if (isDrawerLocked) {
        // A pinned drawer cannot be toggled, so the home/up affordance is turned off.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      } else {
        // Set up the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }

  }

  public ListView getDrawerList() {
    // Returns the live drawer ListView, so callers can check rows or change selection directly.
    return this.mDrawerList;
  }

  public List<DrawerItem> getDataList() {
    // Returns the same list the adapter was built with, not a copy.
    return this.dataList;
  }

  /**
   * Maps a drawer index (0 to 7) or an extra code (100, 1001 to 1004) to its action. Any other
   * value does nothing. Cases 1 to 7 go through their password gate first, while 0, 100 and 1001
   * to 1004 run directly.
   */
  public void SelectMenuItem(int position) {
    Bundle bundle = new Bundle();
    switch (position) {

    case 0:
      Intent myIntent = new Intent(this, XScanPetMainActivity.class);
      // CLEAR_TOP removes any activities above an existing main-activity instance in the task, so
      // the user lands back on it.
      myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      startActivity(myIntent);
      break;
    case 1:
      passwordNuevoFichero();
      break;
    case 2:
      passwordContinuarFichero();
      break;
    case 3:
      passwordEnviarRecibir();
      break;
    case 4:
      passwordFicheros();
      break;
    case 5:
      passwordScannerWifi();
      break;
    case 6:
      passwordColumnas();
      break;
    case 7:
      passwordConfigurar();
      break;
    case 100:
      // Code 100 is not a drawer row; it opens the spreadsheet import fragment.
      excelImport();
      break;

    // LISTA columnas
    case 1001:
      columnasLists();
      break;

    case 1002:
      saveConfig();
      break;

    case 1003:
      itemFormNew();
      break;

    case 1004:
      itemFormEdit();
      break;

    default:
      break;
    }
  }

  public void showHelp() {
    // Opens the first-time guide at its main page, asked for through the requested_page_key extra.
    Intent myIntent = new Intent(this, FirstTimeActivity.class);
    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    myIntent.putExtra("requested_page_key",
      FirstTimeActivity.getMainPage());
    startActivity(myIntent);
  }

  /**
   * Stores the trimmed title in mTitle so onDrawerClosed can restore it, then shows it on the
   * action bar. For example, "  Files " becomes "Files", and null stays null.
   */
  @Override
  public void setTitle(CharSequence title) {
    if (title != null) {
      mTitle = title.toString().trim();
    } else {
      mTitle = title;
    }

    try {
      getSupportActionBar().setTitle(mTitle);

    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // syncState runs after restore so the toggle icon matches whether the drawer is open.
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    mDrawerToggle.syncState();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only taps the drawer toggle consumes are reported as handled; every other menu item returns
    // false here.
    if (mDrawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The toggle gets the new configuration so its icon and drawer state follow the change.
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   * Replaces the content frame with the given fragment without adding it to the back stack, then
   * checks the drawer row and sets the title from dataList at that position. The position must be
   * an index of dataList (0 to 7), or get throws. For example, passing 4 checks row 4 and uses its
   * label as the title.
   */
  public void showFragment(Fragment fragment, Bundle bundle,
                           int position) {
    fragment.setArguments(bundle);
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.beginTransaction()
        .replace(R.id.content_frame, fragment).commit();

    // Marks the row as checked so the drawer highlights the matching entry.
    mDrawerList.setItemChecked(position, true);
    setTitle((dataList.get(position)).getItemName());
    if (!isDrawerLocked) {
      // A pinned drawer stays open; only a sliding drawer is closed after a choice.
      mDrawerLayout.closeDrawer(mDrawerList);
    }

  }

  private void ToastError(int msgIdError) {
    // Shows the given string resource as an error toast.
    ToastTools.showErrorToast(this, msgIdError);
  }

  // ////////////////////////////////////////////////////////////////////////
  // ********************** //
  // * NUEVA PETICION (con mensaje) * //
  // ********************** //
  private void passwordNuevoFichero() {
    // The three lock flags are fields shared by every gate, and the dialog callback reads them
    // later, so each gate clears them before evaluating its own action.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    // A password counts for this action only when it is non-blank and its new-file flag is
    // enabled; a blank password never locks anything.
    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_new_pet(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_new_pet(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_new_pet(getBaseContext()))
        pwd3Lock = true;

    // If any password applies, the entry is accepted when it equals at least one of the enabled
    // passwords. For example, with pwd1 "abc" enabled and pwd2 "xyz" set but not enabled for this
    // action, typing "xyz" fails.
    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                // A rejected entry shows an error and finishes the whole activity, not just the
                // dialog.
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }
                if (chek) {
                  nuevaPeticion();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              // Backing out of the dialog also finishes the activity.
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      // With no applicable password, the action runs at once.
      nuevaPeticion();
    }
  }

  /**
   * Proposes a timestamped name for the new file and opens the naming dialog. The base comes from
   * the configured output name, then "_", the current time as yyyyMMdd_HHmm, and an extension
   * chosen by output format. For example, base "inv" with XLSX becomes inv_<yyyyMMdd_HHmm>.xlsx.
   */
  public void nuevaPeticion() {
    // Nuevo Fichero (con mensaje)
    fichsal = AppConfig.getFicheroSal(this);

    GregorianCalendar today = new GregorianCalendar();
    // Defaults to XLS when no output format is stored; any format other than XLS or XLSX yields no
    // extension.
    int formatFich = AppConfig.getTipoFichSalida(getApplicationContext(),
      AppConfig.FILEFORMAT_XLS);
    String extension = "";
    if (formatFich == AppConfig.FILEFORMAT_XLS) {
      extension = ".xls";
    }
    if (formatFich == AppConfig.FILEFORMAT_XLSX) {
      extension = ".xlsx";
    }
    fichsal = fichsal + "_" + DateTools.now("yyyyMMdd_HHmm")
        + extension;

    String sContent = String
        .format(getResources().getString(R.string.create_new_pet), fichsal);
    // This literal is kept only if the title resource lookup fails.
    String sTitulo = "NEW FILE";
    try {
      sTitulo = getResources().getString(R.string.create_new_pet_title);
    } catch (Exception e) {
    }

    String sPreLiteral = getResources().getString(R.string.rename_file_title);
    String sPreEdittext = "";
    String sPreSufix = "";

    try {
      // Splits the proposal into name and extension so the dialog edits only the name. If the
      // split fails, both parts stay empty.
      String[] splitted = BasicStorage.getFileNameSplitted(fichsal);
      sPreEdittext = splitted[0];
      sPreSufix = splitted[1];
    } catch (Exception e) {
    }
    // The dot is added back for display, turning "xlsx" into ".xlsx"; an empty suffix stays empty.
    if ((sPreSufix != null) && (!sPreSufix.equals("")))
      sPreSufix = "." + sPreSufix;

    // mostrar
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    CustomDialogMessageEdittextNewFile msgDialog = CustomDialogMessageEdittextNewFile
        .newInstance(
          R.drawable.dialogbox_shape_rect_material_blue,
          com.zalnerio.xscanpet.R.drawable.ic_border_color, sTitulo, sContent,
          sPreLiteral, sPreEdittext, sPreSufix,
          R.drawable.dialogbox_shape_circle_material_green,
          com.zalnerio.xscanpet.R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink,
          null, R.drawable.dialogbox_shape_circle_material_red,
          com.zalnerio.xscanpet.R.drawable.ic_action_cancel, 0,
          null);

    // This tag is what onDialogDone matches to route the entered name into nuevaPeticionAction.
    msgDialog.show(ft, TAG_DIALOG_NEWFILE);
  }

  /**
   * Creates the named file, or reports an invalid name. It first makes sure the template exists,
   * creating an empty one if needed, and backs up any file already at that name. It then copies
   * the template, or creates an empty file in additive mode, and records it as current. Finally it
   * either hands photo copying to the background fragment or opens capture directly. Every failure
   * toasts and returns before capture starts.
   */
  public void nuevaPeticionAction(String mFilename) {
    if (mFilename != null && !mFilename.trim().equals("")
        && BasicStorage.isValidFileName(mFilename)) {
      // si no existe el fichero, lo creo
      boolean fichPlant = false;
      // On the ASF path, the template exists when a URI can be resolved for it inside the scanpet
      // folder; otherwise the public-storage path is checked.
      if (ASFFileHelper.mustUseASF()) {
        fichPlant = ASFFileHelper.getUri(ASFFileHelper.findFile(
          getApplicationContext(),
          ASFFileHelper.getScanpetFolder(getApplicationContext()),
          AppConfig.getFichPlantilla(this))) != null;
      } else {
        String dirScanpetZalnerio = "scanpet";
        try {
          // The scanpet directory is created first; if that fails, nothing else is attempted.
          ExternalStoragePublicData.createDirectory(dirScanpetZalnerio);
        } catch (Exception e) {
          ToastError(R.string.error_nodirectory);
          return;
        }
        fichPlant = ExternalStoragePublicData.fileExists(dirScanpetZalnerio,
          AppConfig.getFichPlantilla(this));
      }

      if (!fichPlant) {
        // crear vacio
        try {
          AppConfig.createFichVacio(getApplicationContext(),
            AppConfig.getFichPlantilla(this));
          // A freshly created empty template gets start and end row both set to "2".
          AppConfig.setFilaInicio(this, "2");
          AppConfig.setFilaFin(this, "2");
        } catch (Exception e) {
          ToastError(R.string.error_notemplatecreated);
          return;
        }
      }

      // si ya existe, lo mando al backup
      String dirScanpetZalnerio = "scanpet";
      // Called before anything is written at mFilename, so the previous file under that name is
      // handled first.
      BasicStorage.backupFileIfAlreadyExists(getApplicationContext(),
        dirScanpetZalnerio, mFilename);

      // crear fichero
      if (!AppConfig.getAdditiveMode(this)) {
        if (ASFFileHelper.mustUseASF()) {
          if (ASFFileHelper.copyFile(getApplicationContext(),
            ASFFileHelper.getScanpetFolder(getApplicationContext()),
            AppConfig.getFichPlantilla(this), mFilename) == null) {
            ToastError(R.string.error_nonewfilecopy);
            return;
          }
        } else {
          try {
            ExternalStoragePublicData
                .copyFileinExternalStorage(
                  dirScanpetZalnerio,
                  AppConfig
                      .getFichPlantilla(this),
                  dirScanpetZalnerio, mFilename);
          } catch (Exception e) {
            ToastError(R.string.error_nonewfilecopy);
            return;
          }
        }
      } else {
        try {
          AppConfig.createFichVacio(getApplicationContext(),
            mFilename);
        } catch (Exception e) {
          ToastError(R.string.error_nonewfilecopy);
          return;
        }
      }

      // The new file becomes the current file before either capture path starts.
      AppConfig.setFichActual(this, mFilename);
      boolean exitFolder = false;

      // Template photos live in a folder named "PHOTOS_" plus the template name, looked up the
      // same way as the template itself.
      if (ASFFileHelper.mustUseASF()) {
        exitFolder = ASFFileHelper.getUri(ASFFileHelper.findFile(
          getApplicationContext(),
          ASFFileHelper.getScanpetFolder(getApplicationContext()),
          "PHOTOS_" + AppConfig.getFichPlantilla(this))) != null;
      } else {
        exitFolder = ExternalStoragePublicData.folderExists(dirScanpetZalnerio,
          "PHOTOS_" + AppConfig.getFichPlantilla(this));
      }
      // Photos are copied only when the setting is on and the folder exists. That copy runs in the
      // background fragment behind the progress view, and capture is started later by
      // nuevaPeticionPostProcess.
      if (AppConfig.getCopyPhotosFromTemplate(this) && exitFolder) {
        // WAITSCREEN }{ LOCK APP
        NavBarLockUI();
        fragmentAsyncNewFile.doAction(mFilename);
        return;
      } else {
        Intent myIntent = AppConfig
            .getCaptureActivityIntent(getBaseContext());
        // Action 1 opens capture for a new file; continuarPeticion sends 2 instead.
        myIntent.putExtra("action", 1);
        startActivity(myIntent);
      }
    } else {
      ToastError(R.string.error_invalid_filename);
    }
  }

  // ///////////////////////////////////////////////////////////////////
  // ********************** //
  // * CONTINUAR PETICION (con mensaje) * //
  // ********************** //
  private void passwordContinuarFichero() {
    // Same gate as for a new file, but it reads the continue flags, and success leads to
    // continuarPeticion.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_cont_pet(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_cont_pet(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_cont_pet(getBaseContext()))
        pwd3Lock = true;

    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }

                if (chek) {
                  continuarPeticion();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  // A wrong password here also finishes the activity instead of returning to it.
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      continuarPeticion();
    }
  }

  public void continuarPeticion() {
    // Opens capture on the current file with action 2, without creating anything.
    Intent myIntent = AppConfig.getCaptureActivityIntent(getBaseContext());
    myIntent.putExtra("action", 2);
    startActivity(myIntent);
  }

  // ///////////////////////////////////////////////////////////////////
  // ********************** //
  // * ENVIAR RECIBIR PETICION (con * //
  // * mensaje) * //
  // ********************** //
  private void passwordEnviarRecibir() {
    // Gate for the cloud send/receive entry, driven by the send flags.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_send_pet(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_send_pet(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_send_pet(getBaseContext()))
        pwd3Lock = true;

    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }

                if (chek) {
                  enviarPeticion();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      enviarPeticion();
    }
  }

  /**
   * Pushes the cloud menu fragment onto the back stack, so Back restores the previous content.
   * Unlike showFragment, it leaves the drawer check and the title unchanged.
   */
  public void enviarPeticion() {
    Bundle bundle = new Bundle();

    // show fragment
    CloudMenuFragment newFragment = new CloudMenuFragment();

    // set arguments and show the fragment
    newFragment.setArguments(bundle);

    getFragmentManager()
        .beginTransaction()
        .addToBackStack(FRAGMENT_TAG)
        .replace(R.id.content_frame, newFragment)
        .commit();
  }

  // //////////////////////////////////////////////////////////////////
  // *********************** //
  // * MANEJO FICHEROS (con * //
  // * mensaje) * //
  // *********************** //
  private void passwordFicheros() {
    // Gate for the file-management entry, driven by the file flags.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_fich_pet(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_fich_pet(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_fich_pet(getBaseContext()))
        pwd3Lock = true;

    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }

                if (chek) {
                  gestionFicheros();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      gestionFicheros();
    }
  }

  /**
   * Pushes the file fragment onto the back stack; any exception while doing so is printed and
   * finishes the activity.
   */
  public void gestionFicheros() {
    try {
      Bundle bundle = new Bundle();

      // show fragment
      FileFragment newFragment = new FileFragment();

      // set arguments and show the fragment
      newFragment.setArguments(bundle);

      getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG)
          .replace(R.id.content_frame, newFragment).commit();
    } catch (Exception e) {
      e.printStackTrace();
      finish();
    }
  }

  // //////////////////////////////////////////////////////////////////
  // ************************* //
  // * ESCANER TEST WIFI (con * //
  // * mensaje) * //
  // ************************* //
  private void passwordScannerWifi() {
    // Gate for the Wi-Fi scanner entry, driven by the test-scan flags.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_test_scan(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_test_scan(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_test_scan(getBaseContext()))
        pwd3Lock = true;

    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }

                if (chek) {
                  scanPrueba();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      scanPrueba();
    }
  }

  public void scanPrueba() {

    Bundle bundle = new Bundle();
    // Shows the Wi-Fi scanner and highlights drawer row 5.
    showFragment(new WifiScannerFragment(), bundle, 5);
  }

  public void excelImport() {
    Bundle bundle = new Bundle();
    // Shows the import wizard; it highlights row 7 and takes that row's label as the title.
    showFragment(new ExcelImportFragment(), bundle,
      7);

  }

  public void columnasLists() {
    Bundle bundle = new Bundle();
    // Shows the list editor under drawer row 6.
    showFragment(new ListEditFragment(), bundle, 6);

  }

  public void saveConfig() {
    Bundle bundle = new Bundle();
    // Shows the save-settings fragment under drawer row 7.
    showFragment(new PreferencesSaveSettingsFragment(), bundle,
      7);

  }

  /**
   * Copies the launch intent's spreadsheet extras into the fragment arguments. Defaults are edit
   * mode 1 and position 0, and missing string extras become null. column_id is always -1 and
   * call_type always 0. The save beep flag defaults to false.
   */
  private void iteFormCommonBundle(Bundle bundle) {
    Intent intent = this.getIntent();
    int edit_mode = intent.getIntExtra("excel_edit_mode", 1);
    String excel_file = intent
        .getStringExtra("excel_file");
    String barcode_contents = intent
        .getStringExtra("barcode_contents");
    int excel_pos = intent.getIntExtra("excel_pos", 0);

    // excel edit modo y fichero en edicion
    bundle.putInt("excel_edit_mode", edit_mode);
    bundle.putString("excel_file", excel_file);
    bundle.putString("barcode_contents", barcode_contents);
    bundle.putInt("excel_pos", excel_pos);
    bundle.putInt("column_id", -1);
    bundle.putInt("call_type", 0);
    
    // beep al grabar
    boolean column_extra_beep = intent.getBooleanExtra(
        "ITEM_FORM_BEEP", false);
    bundle.putBoolean("ITEM_FORM_BEEP",
        column_extra_beep);
  }

  public void itemFormEdit() {
    // Both item-form screens highlight drawer row 4 and take its title.
    final int DRAWER_POSITION = 4;
    Bundle bundle = new Bundle();

    // col_edit_mode 1 opens the form to edit an existing item; itemFormNew passes 0.
    bundle.putInt("col_edit_mode", 1);
    iteFormCommonBundle(bundle);
    showFragment(new ItemFormFragment(), bundle, DRAWER_POSITION);

  }

  public void itemFormNew() {
    final int DRAWER_POSITION = 4;
    Bundle bundle = new Bundle();
    // col_edit_mode 0 opens an empty form for a new item.
    bundle.putInt("col_edit_mode", 0);
    iteFormCommonBundle(bundle);
    showFragment(new ItemFormFragment(), bundle, DRAWER_POSITION);

  }

  // //////////////////////////////////////////////////////////////////
  // *********************** //
  // * CONFIGURAR (con mensaje) * //
  // *********************** //
  public void passwordConfigurar() {
    // Gate for the settings entry, driven by the configuration flags.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_config_pet(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_config_pet(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_config_pet(getBaseContext()))
        pwd3Lock = true;

    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }

                if (chek) {
                  configPeticion();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      configPeticion();
    }
  }

  /**
   * Opens the preferences activity, with CLEAR_TOP removing anything above an existing instance.
   */
  private void configPeticion() {
    // Ir a la activity
    Intent myIntent = new Intent(getBaseContext(),
        PreferencesHeaders.class);
    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(myIntent);
  }

  // //////////////////////////////////////////////////////////////////
  // ********************** //
  // * COLUMNS (con * //
  // * mensaje) * //
  // ********************** //
  public void passwordColumnas() {
    // The column editor is gated by the same configuration flags as the settings entry, so one
    // setting protects both.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;

    if (AppConfig.getPwd1(getBaseContext()) != null
        && !AppConfig.getPwd1(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd1_config_pet(getBaseContext()))
        pwd1Lock = true;

    if (AppConfig.getPwd2(getBaseContext()) != null
        && !AppConfig.getPwd2(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd2_config_pet(getBaseContext()))
        pwd2Lock = true;

    if (AppConfig.getPwd3(getBaseContext()) != null
        && !AppConfig.getPwd3(getBaseContext()).trim().equals(""))
      if (AppConfig.getPwd3_config_pet(getBaseContext()))
        pwd3Lock = true;

    if (pwd1Lock || pwd2Lock || pwd3Lock) {
      // Pido contrasenya
      String sContent = getResources().getString(R.string.pwd_dialog_text);
      String sTitulo = getResources().getString(R.string.chapter_pwd);
      String sOK = getResources().getString(R.string.firsttime_button_ok);

      final EditText input = new EditText(this);
      new AlertDialog.Builder(this).setTitle(sTitulo).setMessage(sContent)
          .setView(input)
          .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              boolean chek = false;

              if (value == null) {
                ToastError(R.string.pwd_dialog_error);
                finish();
              } else {
                if (pwd1Lock
                    && value.equals(AppConfig
                        .getPwd1(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd2Lock
                    && value.equals(AppConfig
                        .getPwd2(getApplicationContext()))) {
                  chek = true;
                }
                if (pwd3Lock
                    && value.equals(AppConfig
                        .getPwd3(getApplicationContext()))) {
                  chek = true;
                }

                if (chek) {
                  columnas();
                } else {
                  ToastError(R.string.pwd_dialog_error);
                  finish();
                }
              }

            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finish();
            }
          }).show();
    } else {
      columnas();
    }
  }

  /**
   * Shows the column editor under drawer row 6.
   */
  private void columnas() {
    Bundle bundle = new Bundle();
    showFragment(new ColumnEditFragment(), bundle, 6);
  }

  // ///////////////////////////////////////////////////////////////////
  private CharSequence mTitle;
  /**
   * Title shown while the drawer is open; it is fixed at creation.
   */
  private CharSequence mDrawerTitle;
  private ActionBarDrawerToggle mDrawerToggle;
  /**
   * Public, so other classes can open, close or lock the drawer directly.
   */
  public DrawerLayout mDrawerLayout;
  public ListView mDrawerList;
  CustomDrawerAdapter adapter;
  List<DrawerItem> dataList;

  /**
   * The position this activity was created with; 1003 and 1004 suppress the interstitial.
   */
  public int mPosition;

  /**
   * Holds the last proposed file name built by nuevaPeticion.
   */
  String fichsal;

  /**
   * True once onResume has locked the drawer open.
   */
  private boolean isDrawerLocked = false;
  /**
   * These three flags carry a gate's decision into its dialog callback; only one gate is meant to
   * be in progress at a time.
   */
  private boolean pwd1Lock = false;
  private boolean pwd2Lock = false;
  private boolean pwd3Lock = false;

  /**
   * Null whenever no banner is installed.
   */
  private AdView mAdView = null;
  /**
   * Null on the item-form positions; otherwise replaced on each create and resume.
   */
  public InterstitialAd mInterstitialAd = null;

  private class DrawerItemClickListener implements
      ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // The tapped row index is used unchanged as the SelectMenuItem code.
      SelectMenuItem(position);
    }
  }

  public static final String TAG_DIALOG_NEWFILE = "TAG_DIALOG_NEWFILE";

  @Override
  public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    // Only the new-file dialog is handled, and only when it was not cancelled; its message is used
    // as the file name. A null tag would throw here.
    if (tag.equals(TAG_DIALOG_NEWFILE)) {
      if (!cancelled) {
        nuevaPeticionAction(message.toString());
      }
    }
  }

  // //////////////////////// implements
  // AsyncFragmentCallbacks////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////
  protected View mProgressContainer;
  protected View mContentsContainer;
  private MainAsyncNewFile fragmentAsyncNewFile;

  /**
   * Handles completion of the new-file background task, read from PAR_FILENAME and PAR_RETCODE in
   * the bundle; results with other tags are ignored. For that tag, a null bundle would throw.
   */
  @Override
  public void onPostExecute(String fragmentTag, Integer errCode, Bundle bundle) {
    System.out
        .println(">>>>>>>>>>>>>>>>>>> * NAV DRAWER.onPostExecute *  <<<<<<<<<<<<<<<<<<<<<<<");
    if (fragmentTag != null
        && fragmentTag.equals("FRAGMENT_MainAsyncNewFile")) {
      nuevaPeticionPostProcess(
        bundle.getString("PAR_FILENAME"),
        bundle.getInt("PAR_RETCODE"));
    }
  }

  /**
   * Return code 0 unlocks the screen and opens capture with action 1. Code -1 shows a
   * template-copy error, and any other non-zero code just unlocks the screen.
   */
  private void nuevaPeticionPostProcess(String filename, int retCode) {
    if (retCode == 0) {
      NavBarUnLockUI();

      Intent myIntent = AppConfig.getCaptureActivityIntent(getBaseContext());
      myIntent.putExtra("action", 1);
      startActivity(myIntent);
    } else {
      if (retCode == -1) {
        ToastError(R.string.imgpref_err_copy_from_template);
      }
      NavBarUnLockUI();
    }
  }

  /**
   * Shows the progress view and hides the content while the background copy runs.
   */
  private void NavBarLockUI() {
    mProgressContainer.setVisibility(View.VISIBLE);
    mContentsContainer.setVisibility(View.GONE);
  }

  /**
   * Restores the content and hides the progress view.
   */
  private void NavBarUnLockUI() {
    mProgressContainer.setVisibility(View.GONE);
    mContentsContainer.setVisibility(View.VISIBLE);
  }
}
