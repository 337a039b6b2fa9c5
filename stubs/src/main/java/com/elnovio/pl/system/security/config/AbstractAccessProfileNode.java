// Stand-in for the host platform, not module code: base of access profile elements of the security configuration.
package com.elnovio.pl.system.security.config;

import com.elnovio.pl.system.locale.DisplayKey;

import gw.xml.parser2.PLXMLNode;
import gw.xml.parser2.SchemaValidationResults;
import gw.xml.parser2.XMLChildListDeclaration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import typekey.SystemPermissionType;

/**
 * An access profile: for each action a list of child elements, each naming a system permission; the
 * permissions of one action are all needed together.
 */
public abstract class AbstractAccessProfileNode extends PLXMLNode {
  /**
   * The permissions named by the children of one action, or null if the action has no children
   * (not configured by this profile).
   */
  protected SystemPermissionType[] generateSystemPermissionTypeArray(List<? extends ActionPermissionConfigNode> permissionNodes) {
    if (permissionNodes == null || permissionNodes.isEmpty()) {
      return null;
    }
    SystemPermissionType[] permissions = new SystemPermissionType[permissionNodes.size()];
    for (int index = 0; index < permissions.length; index++) {
      permissions[index] = permissionNodes.get(index).getPermission();
    }
    return permissions;
  }

  /**
   * Reports a permission named twice among the children of one action.
   */
  protected void validateXMLForOneAction(XMLChildListDeclaration<? extends ActionPermissionConfigNode> action, SchemaValidationResults svr) {
    Set<String> seen = new HashSet<>();
    for (ActionPermissionConfigNode permissionNode : getChildList(action)) {
      String code = permissionNode.getPermissionCode();
      if (code != null && !seen.add(code)) {
        svr.addError(permissionNode, getDuplicatePermissionDisplayKey().getValue(getAttributeString(), code, action.getElementName()));
      }
    }
  }

  /**
   * The text naming this profile in messages, e.g. its entity attribute.
   */
  protected abstract String getAttributeString();

  /**
   * The message for a permission named twice; arguments: profile text, permission code, action element name.
   */
  protected abstract DisplayKey getDuplicatePermissionDisplayKey();
}
