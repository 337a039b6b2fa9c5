// Stand-in for the host application, not module code: its lookup plugin, with the one table it offers.
package hostapp;

import gw.lang.reflect.TypeSystem;
import gw.plugin.lookup.LookupColumn;
import gw.plugin.lookup.LookupMetaColumn;
import gw.plugin.lookup.LookupMetadata;
import gw.plugin.lookup.Lookupable;

import java.math.BigDecimal;
import java.util.List;

/**
 * The host application's lookup plugin. It registers one table, the premium rate: given a state (String) and a
 * premium (any Number), it answers the rate (BigDecimal): 0.05 in California, 0.03 elsewhere, one point more from a
 * premium of 2000.
 */
public class PremiumRateLookupPlugin implements Lookupable {
  public static final String TABLE_ID = "PremiumRate";
  public static final String STATE_COLUMN = "state";
  public static final String PREMIUM_COLUMN = "premium";
  public static final String RATE_COLUMN = "rate";

  private static final LookupMetadata PREMIUM_RATE = new LookupMetadata(TABLE_ID, "Premium rate", "The rate of a premium by state",
      List.of(new LookupMetaColumn(STATE_COLUMN, "State", TypeSystem.get(String.class)),
          new LookupMetaColumn(PREMIUM_COLUMN, "Premium", TypeSystem.get(Number.class))),
      new LookupMetaColumn(RATE_COLUMN, "Rate", TypeSystem.get(BigDecimal.class)));

  @Override
  public List<LookupMetadata> listRegisteredLookups() {
    return List.of(PREMIUM_RATE);
  }

  @Override
  public LookupColumn execute(String tableID, List<LookupColumn> parameters, LookupMetaColumn valueDefinition) {
    if (!TABLE_ID.equals(tableID)) {
      return null;
    }
    String state = null;
    Number premium = null;
    for (LookupColumn parameter : parameters) {
      if (STATE_COLUMN.equals(parameter.getId())) {
        state = (String) parameter.getValue();
      } else if (PREMIUM_COLUMN.equals(parameter.getId())) {
        premium = (Number) parameter.getValue();
      }
    }
    BigDecimal rate = new BigDecimal("CA".equals(state) ? "0.05" : "0.03");
    if (premium != null && premium.doubleValue() >= 2000) {
      rate = rate.add(new BigDecimal("0.01"));
    }
    return new LookupColumn(valueDefinition.getId(), valueDefinition.getName(), valueDefinition.getDataType(), rate);
  }
}
