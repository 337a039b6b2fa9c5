package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import gw.entity.TypeKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An action a rule can run. A host application adds its codes: a subclass declares
 * {@code public static final TC_X = new Sub(code, name, description, priority, categories...)} constants, the
 * categories being the rule subtypes ({@link Rule} keys) the action is offered for.
 */
public class RuleActionKey extends TypeKeyBase {

  private final Set<TypeKey> _categories;

  protected RuleActionKey(String code, String displayName, String description, int priority, TypeKey... categories) {
    super(code, displayName, description, priority, false);
    _categories = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(categories)));
  }

  /** Whether the key belongs to that category (e.g. a rule subtype key). */
  public boolean hasCategory(TypeKey category) {
    return _categories.contains(category);
  }

  /** The key with that code, or null. */
  public static RuleActionKey get(String code) {
    return TypeListImpl.of(RuleActionKey.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleActionKey> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(RuleActionKey.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleActionKey> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
