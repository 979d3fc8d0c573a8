package zzfulish;

/**
 * Only named by XScanPetMainActivity.ayuda(), behind pagesEnabled(), which is always false: never started.
 */
public class zzfulish_4 extends android.app.Activity {
}
