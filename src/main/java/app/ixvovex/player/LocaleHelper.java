package app.ixvovex.player;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Language of the app's own labels (menus, toasts, dialogs). Strings resolve through a
 * Context configured for the chosen language; the process-wide configuration is not changed.
 */
abstract class LocaleHelper {

  /**
   * Persists the chosen language code; "" means the device locale. Codes that are not up to
   * three lowercase letters are ignored.
   */
  static void setUiLanguage(Context context, String code) {
    // null is treated as "", which resets the language to the device locale.
    String normalized = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
    // Allows up to three lowercase letters, including none. For example, " EN " becomes "en",
    // while "pt-br" is rejected and the stored code is kept.
    if (!normalized.matches("[a-z]{0,3}")) {
      return;
    }
    context
        .getApplicationContext()
        .getSharedPreferences("ui_language", Context.MODE_PRIVATE)
        .edit()
        .putString("code", normalized)
        .apply();
  }

  /** Context resolving strings in the chosen language regardless of the device locale. */
  static Context localizedContext(Context context) {
    String code = context.getSharedPreferences("ui_language", Context.MODE_PRIVATE)
        .getString("code", "");
    if (code == null || code.isEmpty()) {
      return context;
    }
    // Norwegian "no" is requested as "nb"
    Locale locale = new Locale("no".equals(code) ? "nb" : code);
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(locale);
    configuration.setLayoutDirection(locale);
    // Returns a new Context on each call. The Activity's own resources keep the device locale.
    return context.createConfigurationContext(configuration);
  }
}
