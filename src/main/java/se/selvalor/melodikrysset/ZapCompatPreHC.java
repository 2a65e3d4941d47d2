package se.selvalor.melodikrysset;

import android.view.MenuItem;

/**
 * Compatibility class for pre-Honeycomb (< 11).
 */
public class ZapCompatPreHC extends ZapCompat {
  @Override
  public void prepActionMenu(MenuItem mi, final Boolean withTXT) {
	  // Nothing to do before Honeycomb.
  }
}
