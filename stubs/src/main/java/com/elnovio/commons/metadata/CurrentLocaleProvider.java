// Stand-in for the host platform, not module code: the locale the current user works in.
package com.elnovio.commons.metadata;

import com.elnovio.commons.metadata.i18n.config.GWLocale;

import java.util.Locale;

/**
 * The locale the current user works in: here always en_US.
 */
public class CurrentLocaleProvider {
  private final GWLocale _locale = GWLocale.forJavaLocale(Locale.US);

  public GWLocale getCurrentLocale() {
    return _locale;
  }
}
