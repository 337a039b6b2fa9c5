/*
 * Binds one RuleSubtypeAccessProfile element: a required entity attribute names a rule entity, and
 * five child lists hold edit, view, deploy, approve and import permission entries. The entity name
 * is resolved to an IEntityType through the type system, and isAssignableFrom compares two
 * profiles by those resolved types. Each permission getter turns one child list into a
 * SystemPermissionType array through the inherited generateSystemPermissionTypeArray. Schema
 * validation runs the base check first, then checks each action list on its own.
 */
package com.elnovio.bizrules.system.security.config;

import com.elnovio.commons.entity.type.EntityUtil;
import com.elnovio.pl.system.locale.DisplayKey;
import com.elnovio.pl.system.security.config.AbstractAccessProfileNode;

import gw.api.util.TypeUtil;
import gw.entity.IEntityType;
import gw.lang.reflect.TypeSystem;
import gw.xml.parser2.SchemaValidationResults;
import gw.xml.parser2.XMLAttributeDeclaration;
import gw.xml.parser2.XMLChildListDeclaration;
import gw.xml.parser2.XMLNodeMetadataBuilder;

import typekey.SystemPermissionType;

/**
 * Represents the XML element "RuleSubtypeAccessProfile" of security.xml. It specifies a set of rule access
 * privileges associated with the rule entity named by its "entity" attribute and extends
 * {@link AbstractAccessProfileNode}.
 */
public class RuleSubtypeAccessProfileNode extends AbstractAccessProfileNode {

    /**
     * Marked required, so a profile without an entity attribute does not pass the schema, and
     * every entity lookup below starts from this value.
     */
    public static final XMLAttributeDeclaration<String> ENTITY = XMLNodeMetadataBuilder.attribute("entity", String.class).required().build();
    public static final XMLChildListDeclaration<RuleEditPermissionNode> RULE_EDIT_PERMISSIONS = XMLNodeMetadataBuilder.childList("RuleEditPermission", RuleEditPermissionNode.class).build();
    public static final XMLChildListDeclaration<RuleViewPermissionNode> RULE_VIEW_PERMISSIONS = XMLNodeMetadataBuilder.childList("RuleViewPermission", RuleViewPermissionNode.class).build();
    public static final XMLChildListDeclaration<RuleDeployPermissionNode> RULE_DEPLOY_PERMISSIONS = XMLNodeMetadataBuilder.childList("RuleDeployPermission", RuleDeployPermissionNode.class).build();
    public static final XMLChildListDeclaration<RuleApprovePermissionNode> RULE_APPROVE_PERMISSIONS = XMLNodeMetadataBuilder.childList("RuleApprovePermission", RuleApprovePermissionNode.class).build();
    public static final XMLChildListDeclaration<RuleImportPermissionNode> RULE_IMPORT_PERMISSIONS = XMLNodeMetadataBuilder.childList("RuleImportPermission", RuleImportPermissionNode.class).build();

    public String getEntityString() {
        return getAttributeValue(ENTITY);
    }

    public IEntityType getEntityIntrinsicTypeForEntity() {
        // Turns the attribute text into a full entity type name with EntityUtil and looks it up
        // with getByFullNameIfValid; the cast takes the found type to be an entity type.
        return (IEntityType) TypeSystem.getByFullNameIfValid(EntityUtil.getEntityTypeName(getEntityString()));
    }

    /**
     * @return true if the entity type of the given access profile is nominally or structurally assignable to the entity type of this one.
     */
    public boolean isAssignableFrom(RuleSubtypeAccessProfileNode givenAccessProfile) {
        // This profile's type is the target and the given profile's type is the source, so a
        // profile for a base rule entity is assignable from a profile for one of its subtypes, but
        // not the other way round.
        return TypeUtil.isNominallyOrStructurallyAssignable(getEntityIntrinsicTypeForEntity(),
                givenAccessProfile.getEntityIntrinsicTypeForEntity());
    }

    public SystemPermissionType[] getEditPermissionConfig() {
        return generateSystemPermissionTypeArray(getChildList(RULE_EDIT_PERMISSIONS));
    }

    public SystemPermissionType[] getViewPermissionConfig() {
        return generateSystemPermissionTypeArray(getChildList(RULE_VIEW_PERMISSIONS));
    }

    public SystemPermissionType[] getDeployPermissionConfig() {
        return generateSystemPermissionTypeArray(getChildList(RULE_DEPLOY_PERMISSIONS));
    }

    public SystemPermissionType[] getApprovePermissionConfig() {
        return generateSystemPermissionTypeArray(getChildList(RULE_APPROVE_PERMISSIONS));
    }

    public SystemPermissionType[] getImportPermissionConfig() {
        return generateSystemPermissionTypeArray(getChildList(RULE_IMPORT_PERMISSIONS));
    }

    /**
     * Gives the entity name to the base class as this profile's identifying attribute text.
     */
    protected String getAttributeString() {
        return getEntityString();
    }

    /**
     * Key of the message the base class uses for a duplicate permission within this profile.
     */
    protected DisplayKey getDuplicatePermissionDisplayKey() {
        return new DisplayKey("BizRules.Permissions.RuleSubtypeAccessProfileNode.DuplicatePermission");
    }

    @Override
    protected void onValidateSchema(SchemaValidationResults svr) {
        // Base validation runs before the per-action checks, and each of the five action lists
        // goes to validateXMLForOneAction separately, so a new action list needs its own call here
        // as well as its own getter.
        super.onValidateSchema(svr);
        validateXMLForOneAction(RULE_EDIT_PERMISSIONS, svr);
        validateXMLForOneAction(RULE_VIEW_PERMISSIONS, svr);
        validateXMLForOneAction(RULE_DEPLOY_PERMISSIONS, svr);
        validateXMLForOneAction(RULE_APPROVE_PERMISSIONS, svr);
        validateXMLForOneAction(RULE_IMPORT_PERMISSIONS, svr);
    }
}
