// Stand-in for the host application, not module code: its typelist of referral priorities.
package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The priorities of a policy referred for review.
 */
public class ReferralPriority extends TypeKeyBase {

  public static final ReferralPriority TC_NORMAL = new ReferralPriority("normal", "Normal");
  public static final ReferralPriority TC_HIGH = new ReferralPriority("high", "High");

  protected ReferralPriority(String code, String displayName) {
    super(code, displayName);
  }

  /** The key with that code, or null. */
  public static ReferralPriority get(String code) {
    return TypeListImpl.of(ReferralPriority.class).getTypeKey(code);
  }

  /** The keys in order. */
  public static List<ReferralPriority> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(ReferralPriority.class).getTypeKeys(includeRetired);
  }
}
