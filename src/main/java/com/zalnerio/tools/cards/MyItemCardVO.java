package com.zalnerio.tools.cards;

import java.io.Serializable;
import java.util.Vector;

/** One sheet row shown as a card. */
public class MyItemCardVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 0-based data row in the file. */
    public int posInFile;
    public int posInCardList;
    /** File name of the row's first photo or drawing, or null. */
    public String photo;
    /** Element 0 is the row position as a String, then one value per visible column. */
    @SuppressWarnings("rawtypes")
    public Vector fieldsVector;

    public MyItemCardVO() {
    }
}
