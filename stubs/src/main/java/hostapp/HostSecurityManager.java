// Stand-in for the host application, not module code: its security manager.
package hostapp;

import com.elnovio.bizrules.system.security.BizRulesSecurityDelegate;
import com.elnovio.bizrules.system.security.BizRulesSecurityManager;
import com.elnovio.bizrules.system.security.config.BizRulesPermissionsNode;

import gw.entity.IEntityType;
import gw.xml.parser2.PLXMLNode;
import gw.xml.parser2.SchemaValidationResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import typekey.SystemPermissionType;

/**
 * The host application's security manager. The rule permissions it answers come from the module's
 * {@link BizRulesSecurityDelegate}, fed with the rule access profiles of the application's security configuration
 * file ({@link #readSecurityConfig}); without profiles each rule subtype needs the module's default permission of
 * each kind.
 */
public class HostSecurityManager implements BizRulesSecurityManager {
  private final BizRulesSecurityDelegate _delegate = new BizRulesSecurityDelegate();

  public HostSecurityManager() {
    _delegate.buildBizRulesSecurityConfigCache();
  }

  /**
   * Reads the rule access profiles ({@code RuleSubtypeAccessProfile} elements) of the security configuration file;
   * called before the first permission lookup.
   *
   * @throws IllegalStateException if the file is not valid
   */
  public void readSecurityConfig(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      BizRulesPermissionsNode node = PLXMLNode.parse(BizRulesPermissionsNode.class, in, file.getPath());
      SchemaValidationResults results = node.validateSchema();
      if (results.hasErrors() || !_delegate.processBizRulesSecurityConfig(node, node.getLocation())) {
        throw new IllegalStateException("The security configuration " + file + " is not valid: " + results);
      }
    }
  }

  /** Releases the delegate's caches. */
  public void stop() {
    _delegate.stop();
  }

  @Override
  public SystemPermissionType[][] getViewPermissionsForRuleSubtype(IEntityType ruleSubtype) {
    return _delegate.getViewPermissionsForRuleSubtype(ruleSubtype);
  }

  @Override
  public SystemPermissionType[][] getEditPermissionsForRuleSubtype(IEntityType ruleSubtype) {
    return _delegate.getEditPermissionsForRuleSubtype(ruleSubtype);
  }

  @Override
  public SystemPermissionType[][] getDeployPermissionsForRuleSubtype(IEntityType ruleSubtype) {
    return _delegate.getDeployPermissionsForRuleSubtype(ruleSubtype);
  }

  @Override
  public SystemPermissionType[][] getImportPermissionsForRuleSubtype(IEntityType ruleSubtype) {
    return _delegate.getImportPermissionsForRuleSubtype(ruleSubtype);
  }

  @Override
  public SystemPermissionType[][] getApprovePermissionsForRuleSubtype(IEntityType ruleSubtype) {
    return _delegate.getApprovePermissionsForRuleSubtype(ruleSubtype);
  }

  @Override
  public Set<SystemPermissionType> getAllRelatedRuleViewPermissions() {
    return _delegate.getAllRelatedViewPermissions();
  }

  @Override
  public Set<SystemPermissionType> getAllRelatedRuleEditPermissions() {
    return _delegate.getAllRelatedEditPermissions();
  }

  @Override
  public Set<SystemPermissionType> getAllRelatedRuleDeployPermissions() {
    return _delegate.getAllRelatedDeployPermissions();
  }

  @Override
  public Set<SystemPermissionType> getAllRelatedRuleApprovePermissions() {
    return _delegate.getAllRelatedApprovePermissions();
  }

  @Override
  public Set<SystemPermissionType> getAllRelatedRuleImportPermissions() {
    return _delegate.getAllRelatedImportPermissions();
  }
}
