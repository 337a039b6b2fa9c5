package com.elnovio.bizrules.system.security.config;

import com.elnovio.pl.system.security.config.ActionPermissionConfigNode;

/**
 * Represents the XML element "RuleApprovePermission" of security.xml. It specifies permission to approve rules
 * in a given rule subtype access profile and extends {@link ActionPermissionConfigNode}.
 */
public class RuleApprovePermissionNode extends ActionPermissionConfigNode {
}
