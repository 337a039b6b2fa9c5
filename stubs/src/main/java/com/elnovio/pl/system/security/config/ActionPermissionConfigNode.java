// Stand-in for the host platform, not module code: an element granting one action through a system permission.
package com.elnovio.pl.system.security.config;

import gw.xml.parser2.PLXMLNode;
import gw.xml.parser2.SchemaValidationResults;
import gw.xml.parser2.XMLAttributeDeclaration;
import gw.xml.parser2.XMLNodeMetadataBuilder;

import typekey.SystemPermissionType;

/**
 * An element of an access profile that names, in its "permission" attribute, the code of a system
 * permission needed for one action, e.g. {@code <RuleEditPermission permission="ruleedit"/>}.
 */
public class ActionPermissionConfigNode extends PLXMLNode {
  public static final XMLAttributeDeclaration<String> PERMISSION = XMLNodeMetadataBuilder.attribute("permission", String.class).required().build();

  public String getPermissionCode() {
    return getAttributeValue(PERMISSION);
  }

  /**
   * The system permission named, or null if the code is unknown.
   */
  public SystemPermissionType getPermission() {
    String code = getPermissionCode();
    return code == null ? null : SystemPermissionType.get(code);
  }

  @Override
  protected void onValidateSchema(SchemaValidationResults svr) {
    super.onValidateSchema(svr);
    if (getPermissionCode() != null && getPermission() == null) {
      svr.addError(this, "Unknown system permission \"" + getPermissionCode() + "\" in element " + getElementName());
    }
  }
}
