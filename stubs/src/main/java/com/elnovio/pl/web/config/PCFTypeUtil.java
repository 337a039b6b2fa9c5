// Stand-in for the host platform, not module code: finds the widget tree of a location.
package com.elnovio.pl.web.config;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import pcf.api.Location;

/**
 * Finds the root widget of the page or popup a location shows. A location gets its widget tree
 * when its page is rendered ({@link #setLocationWidget}); a location never rendered has an empty
 * root widget.
 */
public class PCFTypeUtil {

  private static final Map<Location, PCFElement> WIDGETS = Collections.synchronizedMap(new WeakHashMap<>());

  public static PCFElement getLocationWidget(Location location) {
    return WIDGETS.computeIfAbsent(location, l -> new PCFElement("root"));
  }

  /**
   * Records the root widget rendered for a location.
   */
  public static void setLocationWidget(Location location, PCFElement rootWidget) {
    WIDGETS.put(location, rootWidget);
  }

  private PCFTypeUtil() {
  }
}
