/*
 * Supplies one shared, lazily created object that adapts menu items to the action bar on the
 * running platform. getInstance picks the Honeycomb subclass from API level 11 upward and the
 * older one below it. It creates the object by reflection, and any failure there becomes an
 * IllegalStateException.
 */
package se.selvalor.melodikrysset;

import android.os.Build;
import android.view.MenuItem;

public abstract class ZapCompat {
	
	private static ZapCompat sInstance;

    /**
     * Prepares a menu item for display in the action bar.
     */
    public abstract void prepActionMenu(MenuItem mi, Boolean withTXT);
    
    /**
     * Shorthand that asks for text beside the icon.
     */
    public void prepActionMenu(MenuItem mi){
    	prepActionMenu(mi, true);
    }

  public static ZapCompat getInstance() {
      if (sInstance == null) {
          // Pick the compatibility class using the SDK version.
          String compatClass = "se.selvalor.melodikrysset.ZapCompatPreHC";
          if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
              compatClass =  "se.selvalor.melodikrysset.ZapCompatHC";
          }
          try {
              Class<? extends ZapCompat> clazz =
                      Class.forName(compatClass).asSubclass(ZapCompat.class);
              sInstance = clazz.newInstance();
          } catch (Exception e) {
              throw new IllegalStateException(e);
          }
      }
      return sInstance;
  }

}
