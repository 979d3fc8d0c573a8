package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;

import com.zalnerio.xscanpet.database.ColumnVO;

import java.util.ArrayList;

/**
 * Worker fragment that writes a form's values into a sheet file. Its results go to the hosting
 * activity's SaveExcelFileCallbacks (MenuOptionActivity hands them on to the item form).
 */
public abstract class AsyncSaveFileFragmentBase extends AsyncFragmentBase {

    public interface SaveExcelFileCallbacks {
        void onPostExecute(String tag, boolean closingApp, Integer retCode);
    }

    /** Hides the base field: the save result callback of the hosting activity. */
    public SaveExcelFileCallbacks mCallbacks;

    public abstract void saveToFile(Context context, String fileName, ArrayList<String> values,
                                    ArrayList<ColumnVO> cols, int posicion, int mode, boolean closingApp);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (activity instanceof SaveExcelFileCallbacks) ? (SaveExcelFileCallbacks) activity : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
