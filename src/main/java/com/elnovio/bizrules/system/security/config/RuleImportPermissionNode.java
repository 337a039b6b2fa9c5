package com.elnovio.bizrules.system.security.config;

import com.elnovio.pl.system.security.config.ActionPermissionConfigNode;

/**
 * Represents the XML element "RuleImportPermission" of security.xml. It specifies permission to import rules
 * in a given rule subtype access profile and extends {@link ActionPermissionConfigNode}.
 */
public class RuleImportPermissionNode extends ActionPermissionConfigNode {
}
