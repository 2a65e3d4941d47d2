package se.selvalor.melodikrysset;

import android.app.Application;

/**
 * An application to provide a ZapCompat object.
 */
public class ZapApp extends Application {
  /**
   * Static compatibility layer object.
   */
  public static ZapCompat compat = null;

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs once at process start, so compat is set before any activity uses it.
    compat = ZapCompat.getInstance();
  }
}
