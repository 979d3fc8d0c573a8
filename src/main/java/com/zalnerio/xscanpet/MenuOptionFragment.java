package com.zalnerio.xscanpet;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens shown in MenuOptionActivity's content frame. The activity hands the Back
 * key to onBackPressed, and the help item of the options menu calls showHelp.
 */
public abstract class MenuOptionFragment extends Fragment {

    /**
     * Called by the subclasses right after inflating their view: the fragment gets the help item.
     */
    public void onCreateView() {
        setHasOptionsMenu(true);
    }

    /**
     * false keeps the screen (busy); true lets the activity go back as usual, unless the
     * fragment already left the screen itself.
     */
    public boolean onBackPressed() {
        return true;
    }

    public void showHelp() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu.findItem(R.id.helppet) == null) {
            menu.add(Menu.NONE, R.id.helppet, Menu.NONE, R.string.help_pet);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.helppet) {
            showHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
