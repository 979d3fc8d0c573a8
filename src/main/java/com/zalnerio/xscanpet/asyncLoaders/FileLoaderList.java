/*
 * Builds the list of file cards for the scanpet folder, listing it through ASF when required or
 * else from public external storage after a createDirectory call. Names are sorted, numbered from
 * 0 in that order and each is marked as the template (tipo 2), the current file (tipo 1) or
 * another file (tipo 0), each with its own icon.
 */
package com.zalnerio.xscanpet.asyncLoaders;

import android.content.Context;

import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Loader for the file cards of the files in the scanpet folder.
 *
 */
public class FileLoaderList extends AsyncLoaderListBase {

    public FileLoaderList(Context context) {
        super(context);
    }

    @Override
    protected void registerObservers() {
    }

    @Override
    protected void unregisterObservers() {
    }

    @Override
    protected void releaseResources(List data) {
    }

    @Override
    protected List getData() {
        List<MyFileCardVO> out = null;
        List<String> list;
        try {
            if (ASFFileHelper.mustUseASF()) {
                // utilizo el API Storage Access Framework
                list=ASFFileHelper.getFilesInPath(getContext(), ASFFileHelper.getScanpetFolder(getContext()),true);
            } else {
                // si no, utilizo las rutinas de fichero público
                ExternalStoragePublicData.createDirectory("scanpet");
                list = ExternalStoragePublicData.getFilesInPath("scanpet",true);
            }
            if (list != null) {
                // Sorted by natural String order, so case matters: uppercase names come before
                // lowercase ones.
                Collections.sort(list);
                String fichPlantilla=AppConfig.getFichPlantilla(getContext());
                String fichActual=AppConfig.getFichActual(getContext());
                out=new ArrayList<>();
                int id=0;
                for (ListIterator<String> it = list.listIterator();it.hasNext();) {
                    MyFileCardVO globalCardElement = new MyFileCardVO();
                    String element=it.next();
                    globalCardElement.id = id++;
                    globalCardElement.mainTitle = element;
                    // The template check runs first, so a file that is both the template and the
                    // current file is shown as the template.
                    if (element.equals(fichPlantilla)) {
                        globalCardElement.tipo=2;
                        globalCardElement.resourceIdThumb=R.drawable.ic_clipboard_text;
                    } else if (element.equals(fichActual)) {
                        globalCardElement.tipo=1;
                        globalCardElement.resourceIdThumb=R.drawable.ic_file_document_dark;
                    } else {
                        globalCardElement.tipo=0;
                        globalCardElement.resourceIdThumb=R.drawable.ic_file_dark;
                    }
                    out.add(globalCardElement);
                }
            }
            // A null listing gives an empty list; an exception or OutOfMemoryError thrown before
            // out is created leaves the result null.
            if (out==null) out=new ArrayList<MyFileCardVO>();

        } catch (OutOfMemoryError oex) {
            oex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
