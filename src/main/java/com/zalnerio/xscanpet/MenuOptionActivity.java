package com.zalnerio.xscanpet;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;

/**
 * Drawer screen that shows the option named by the "menu_position" extra (a SelectMenuItem code:
 * 3 send, 4 files, 5 Wi-Fi scanner, 6 columns, 100 import, 1001 lists, 1002 settings files,
 * 1003/1004 item form). The Back key and the results of the worker fragments, which report to
 * this activity, are handed on to the fragment on screen.
 */
public class MenuOptionActivity extends NavigationDrawerBaseActivity
        implements AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(savedInstanceState, getIntent().getIntExtra("menu_position", 0));
    }

    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The fragment decides first: false keeps the screen. When it returns true and has not left
     * the screen itself (finished the activity or popped the back stack), the default Back runs:
     * it pops the back stack or closes the activity. A fragment that only removed itself
     * (EditExcelFragment) is popped here, which brings back the screen under it.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        Fragment current = getCurrentFragment();
        boolean handled = current instanceof MenuOptionFragment || current instanceof CursorCardsListFragment;
        if (handled) {
            int entries = fm.getBackStackEntryCount();
            boolean goOn = (current instanceof MenuOptionFragment)
                    ? ((MenuOptionFragment) current).onBackPressed()
                    : ((CursorCardsListFragment) current).onBackPressed();
            if (!goOn || isFinishing()) {
                return;
            }
            try {
                fm.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fm.getBackStackEntryCount() != entries || (!current.isAdded() && fm.popBackStackImmediate())) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onPostExecute(String fragmentTag, Integer errCode, Bundle bundle) {
        super.onPostExecute(fragmentTag, errCode, bundle);
        Fragment current = getCurrentFragment();
        if (current instanceof AsyncFragmentBase.AsyncFragmentCallbacks) {
            ((AsyncFragmentBase.AsyncFragmentCallbacks) current).onPostExecute(fragmentTag, errCode, bundle);
        }
    }

    @Override
    public void onPostExecute(String tag, boolean closingApp, Integer retCode) {
        Fragment current = getCurrentFragment();
        if (current instanceof AsyncSaveFileFragmentBase.SaveExcelFileCallbacks) {
            ((AsyncSaveFileFragmentBase.SaveExcelFileCallbacks) current).onPostExecute(tag, closingApp, retCode);
        }
    }
}
