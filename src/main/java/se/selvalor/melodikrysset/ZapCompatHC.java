/*
 * Puts menu items always in the action bar, adding their title text only when withTXT is true.
 */
package se.selvalor.melodikrysset;

import android.view.MenuItem;

/**
 * Compatibility class for Honeycomb+ (11+).
 */
public class ZapCompatHC extends ZapCompat {
  @Override
  public void prepActionMenu(MenuItem mi, final Boolean withTXT) {
    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
        | (withTXT ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0));
  }
}
