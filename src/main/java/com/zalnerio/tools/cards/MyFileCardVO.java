package com.zalnerio.tools.cards;

import java.io.Serializable;

/** What a file card shows: its file name, kind and thumbnail. */
public class MyFileCardVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    /** The file name. */
    public String mainTitle;
    /** 2 template, 1 current (output) file, 0 any other file. */
    public int tipo;
    /** Drawable of the thumbnail. */
    public int resourceIdThumb;

    public MyFileCardVO() {
    }
}
