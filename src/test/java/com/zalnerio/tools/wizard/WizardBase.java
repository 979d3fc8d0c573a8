package com.zalnerio.tools.wizard;

import android.app.Activity;
import android.widget.ListView;

import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.SettingsBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The wizard as the main screen's options menu starts it, and its pages' cards. */
public abstract class WizardBase extends SettingsBase {

    /** Options menu "wizard", then P1's button: the P2 page. */
    protected P2_Activity toP2() throws Exception {
        shadowOf(main).clickMenuItem(R.id.wizard);
        P1_Activity p1 = page(main, P1_Activity.class);
        p1.findViewById(R.id.wizard_button).performClick();
        return page(p1, P2_Activity.class);
    }

    /** The page a started next, which must be of class cls, started as the system would. */
    protected static <T extends Activity> T page(Activity a, Class<T> cls) throws Exception {
        android.content.Intent i = next(a);
        assertEquals(String.valueOf(i), cls.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        return open(i);
    }

    /** Taps card n of the page's card list. */
    protected static void card(Activity page, int n) {
        ListView list = page.findViewById(R.id.lista_items);
        list.getAdapter().getView(n, null, list).performClick();
        idle();
    }
}
