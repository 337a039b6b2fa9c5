// Stand-in for the host platform, not module code: the record of popups opened.
package pcf.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Records each popup pushed (opened), with the arguments it was opened with, in order.
 */
public class PushedPopups {

  private static final List<PushedPopup> PUSHED = Collections.synchronizedList(new ArrayList<>());

  public static void record(String popupName, Object... arguments) {
    PUSHED.add(new PushedPopup(popupName, Arrays.asList(arguments)));
  }

  public static List<PushedPopup> getPushed() {
    synchronized (PUSHED) {
      return new ArrayList<>(PUSHED);
    }
  }

  public static void clear() {
    PUSHED.clear();
  }

  /**
   * One popup opened, with its arguments.
   */
  public static class PushedPopup {
    private final String _popupName;
    private final List<Object> _arguments;

    PushedPopup(String popupName, List<Object> arguments) {
      _popupName = popupName;
      _arguments = arguments;
    }

    public String getPopupName() {
      return _popupName;
    }

    public List<Object> getArguments() {
      return _arguments;
    }

    @Override
    public String toString() {
      return _popupName + _arguments;
    }
  }

  private PushedPopups() {
  }
}
