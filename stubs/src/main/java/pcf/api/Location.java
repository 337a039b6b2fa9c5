// Stand-in for the host platform, not module code: a page or popup being shown.
package pcf.api;

import gw.pl.persistence.core.Bundle;

/**
 * A page or popup being shown: whether it is in edit mode, and the bundle its edits go to.
 */
public interface Location {

  boolean isInEditMode();

  Bundle getBundle();

  /**
   * A location with the given edit mode and bundle.
   */
  static Location of(boolean inEditMode, Bundle bundle) {
    return new Location() {
      @Override
      public boolean isInEditMode() {
        return inEditMode;
      }

      @Override
      public Bundle getBundle() {
        return bundle;
      }
    };
  }
}
