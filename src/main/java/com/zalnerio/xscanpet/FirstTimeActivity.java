/*
 * Shows bundled HTML help pages from the app's assets in a WebView, choosing the page from an
 * intent extra or from the device language. onCreate restores a saved WebView state when one is
 * flagged, else loads the requested page, else the main page. onSaveInstanceState saves the state
 * only after a URL has loaded, and sets the flag that onCreate checks. HelpClient keeps file URLs
 * inside the WebView and hands all other links to an external viewer, and the back key steps back
 * through the WebView history before leaving the activity.
 */
package com.zalnerio.xscanpet;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.shamanland.fab.FloatingActionButton;

import java.util.Locale;

/**
 * A simple activity
 */
public final class FirstTimeActivity extends AppCompatActivity {
  private static final String TAG = "FirstTimeActivity";

  /**
   * Key for the page to show when this Activity launches.
   */
  public static final String REQUESTED_PAGE_KEY = "requested_page_key";

  /**
   * The page to view on the main screen.
   */
  public static final String MAIN_PAGE = "index-uk.html";
  public static final String MAIN_PAGE_ES = "index.html";
  public static final String MAIN_PAGE_FR = "index-fr.html";

  /**
   * The page to view on the update screen.
   */
  public static final String UPDATE_PAGE = "whatsnew-uk.html";
  public static final String UPDATE_PAGE_ES = "whatsnew.html";
  public static final String UPDATE_PAGE_FR = "whatsnew-fr.html";

  /**
   * English is the default, and only the language code is compared: a device set to fr-CA gets
   * index-fr.html, while one set to de gets index-uk.html.
   */
  public static String getMainPage() {
      String page = MAIN_PAGE;
      if (Locale.getDefault().getLanguage().equals("es")) page = MAIN_PAGE_ES;
      if (Locale.getDefault().getLanguage().equals("fr")) page = MAIN_PAGE_FR;
      return page;
  }
  public static String getUpdatePage() {
      String page = UPDATE_PAGE;
      if (Locale.getDefault().getLanguage().equals("es")) page = UPDATE_PAGE_ES;
      if (Locale.getDefault().getLanguage().equals("fr")) page = UPDATE_PAGE_FR;
      return page;
  }

  private static final String BASE_URL = "file:///android_asset/html/";

  /**
   * Bundle flag telling onCreate that saveState wrote WebView state into the saved bundle.
   */
  private static final String WEBVIEW_STATE_PRESENT = "webview_state_present";

  private static final Uri BUGGY_URI = Uri.parse("https://blog.example/");

  private static boolean initialized = false;

  private WebView webView;
  private FloatingActionButton backButton;

  private final View.OnClickListener backListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      webView.goBack();
    }
  };

  private final View.OnClickListener doneListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      finish();
    }
  };

  /**
   * Opens BUGGY_URI in an external viewer. The flag makes that activity be cleared from this task
   * when the task is reset from the launcher.
   */
  private final DialogInterface.OnClickListener groupsListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      final Intent intent = new Intent(Intent.ACTION_VIEW, BUGGY_URI);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      startActivity(intent);
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.amiwiki_act_firsttime);
    getSupportActionBar().setTitle(getString(R.string.app_name) + "  " + getString(R.string.version));
    getSupportActionBar().setHomeButtonEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    webView = (WebView) findViewById(R.id.firsttime_contents);
    webView.setWebViewClient(new HelpClient());

    final Intent intent = getIntent();

    // State is restored only when the flag is set, because onSaveInstanceState skips saving while
    // no URL is loaded.
    if (savedInstanceState != null && savedInstanceState.getBoolean(WEBVIEW_STATE_PRESENT, false)) {
      // If there is a previous instance restore it in the webview
      webView.restoreState(savedInstanceState);
    } else if(intent != null) {
      final String page = intent.getStringExtra(REQUESTED_PAGE_KEY);
      // An empty extra is treated like a missing one and falls back to the language-based main
      // page.
      if(page != null && page.length() > 0) {
        // Open the page which was requested
        webView.loadUrl(BASE_URL + page);
      } else {
        // ...or the default page.
        webView.loadUrl(BASE_URL + getMainPage());
      }
    } else {
      // No intent information? Just load the main page.
      webView.loadUrl(BASE_URL + getMainPage());
    }

    backButton = (FloatingActionButton) findViewById(R.id.back_button);
    backButton.setOnClickListener(backListener);
    // The back button starts hidden; the hardware back key in onKeyDown gives the same history
    // navigation.
    backButton.setVisibility(View.GONE);

    final FloatingActionButton doneButton = (FloatingActionButton) findViewById(R.id.done_button);
    doneButton.setOnClickListener(doneListener);

    if (!initialized) {
      initialized = true;
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    try {
      final String url = webView.getUrl();
      // Saving only once a URL exists keeps the flag from pointing to a state with no page in it.
      if (url != null && url.length() > 0) {
        webView.saveState(outState);
        outState.putBoolean(WEBVIEW_STATE_PRESENT, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back first walks the WebView history; only with no history left does it fall through to the
    // default behavior, which closes the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private final class HelpClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // Returning false lets the WebView load file links itself, so links between asset pages stay
      // inside this screen.
      if (url.startsWith("file")) {
        return false;
      }
      // Otherwise, we will treat this as an external link.
      try {
        // Other schemes open externally. If no app can handle the link, the error is only logged,
        // and returning true still stops the WebView from loading it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }
  }

}
