// Stand-in for the host application, not module code: its rule permission keys.
package hostapp;

import com.elnovio.bizrules.domain.security.ApproveRulePermissionHandler;
import com.elnovio.bizrules.domain.security.CreateRulePermissionHandler;
import com.elnovio.bizrules.domain.security.DeployRulePermissionHandler;
import com.elnovio.bizrules.domain.security.EditRulePermissionHandler;
import com.elnovio.bizrules.domain.security.ImportRulePermissionHandler;
import com.elnovio.bizrules.domain.security.ViewRulePermissionHandler;
import com.elnovio.pl.system.security.PermissionKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The seven rule permission keys the host application hands to the module, each answered by the module's handler.
 */
public final class HostPermissionKeys {
  public static final PermissionKey RULE_VIEW = new PermissionKey("view", new ViewRulePermissionHandler());
  public static final PermissionKey RULE_EDIT = new PermissionKey("edit", new EditRulePermissionHandler());
  public static final PermissionKey RULE_CREATE = new PermissionKey("create", new CreateRulePermissionHandler());
  public static final PermissionKey RULE_DELETE = new PermissionKey("delete", new EditRulePermissionHandler());
  public static final PermissionKey RULE_DEPLOY = new PermissionKey("deploy", new DeployRulePermissionHandler());
  public static final PermissionKey RULE_IMPORT = new PermissionKey("import", new ImportRulePermissionHandler());
  public static final PermissionKey RULE_APPROVE = new PermissionKey("approve", new ApproveRulePermissionHandler());

  private HostPermissionKeys() {
  }

  /** All seven keys, as {@code RulePermission} expects them. */
  public static List<PermissionKey> all() {
    return Collections.unmodifiableList(Arrays.asList(
        RULE_VIEW, RULE_EDIT, RULE_CREATE, RULE_DELETE, RULE_DEPLOY, RULE_IMPORT, RULE_APPROVE));
  }
}
