/*
 * Binds the BizRules section of the security configuration XML and exposes its
 * RuleSubtypeAccessProfile child elements as a typed list of RuleSubtypeAccessProfileNode objects.
 * One static child-list declaration serves both for reading the element's children and for the
 * getter.
 */
package com.elnovio.bizrules.system.security.config;

import com.elnovio.pl.system.security.config.AbstractSecurityConfigElementNode;

import gw.xml.parser2.PLXMLNode;
import gw.xml.parser2.XMLChildListDeclaration;
import gw.xml.parser2.XMLNodeMetadataBuilder;

import java.util.List;

/**
 * A {@link PLXMLNode} subclass that holds the BizRules-related permissions of security.xml, i.e. its
 * "RuleSubtypeAccessProfile" children. It implements {@link AbstractSecurityConfigElementNode}.
 */
public class BizRulesPermissionsNode extends PLXMLNode implements AbstractSecurityConfigElementNode {

    public static String getClassDescription() {
        return "BizRules-related permissions";
    }

    /**
     * Declared once and shared by all instances, and getRuleSubtypeAccessProfiles reads the
     * children through this same declaration.
     */
    public static final XMLChildListDeclaration<RuleSubtypeAccessProfileNode> RULE_SUBTYPE_ACCESS_PROFILES = XMLNodeMetadataBuilder.childList("RuleSubtypeAccessProfile", RuleSubtypeAccessProfileNode.class).build();

    public List<RuleSubtypeAccessProfileNode> getRuleSubtypeAccessProfiles() {
        return getChildList(RULE_SUBTYPE_ACCESS_PROFILES);
    }
}
