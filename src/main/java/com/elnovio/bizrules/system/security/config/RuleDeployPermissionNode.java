package com.elnovio.bizrules.system.security.config;

import com.elnovio.pl.system.security.config.ActionPermissionConfigNode;

/**
 * Represents the XML element "RuleDeployPermission" of security.xml. It specifies permission to deploy rules
 * in a given rule subtype access profile and extends {@link ActionPermissionConfigNode}.
 */
public class RuleDeployPermissionNode extends ActionPermissionConfigNode {
}
