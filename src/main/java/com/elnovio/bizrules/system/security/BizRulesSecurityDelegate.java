/*
 * Turns business rules security configuration into per-subtype permission lookups. Each parsed
 * RuleSubtypeAccessProfile passed to processBizRulesSecurityConfig is registered against every
 * concrete subtype of the entity it names. The profiles are kept in _ruleAccessProfiles as an
 * ordered list per subtype key. After buildBizRulesSecurityConfigCache creates the Guava
 * LoadingCache, each permission getter loads, once per subtype key, an immutable map. That map
 * goes from action element name (edit, view, deploy, approve, import) to a two-level permission
 * array built from those lists plus a built-in default. The cache is null until that build call,
 * so the getters and stop() need it to have run.
 */
package com.elnovio.bizrules.system.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.elnovio.bizrules.system.security.config.BizRulesPermissionsNode;
import com.elnovio.bizrules.system.security.config.RuleSubtypeAccessProfileNode;
import com.elnovio.commons.typelist.SubtypeKeyUtil;

import entity.Rule;

import gw.entity.IEntityType;
import gw.entity.TypeKey;
import gw.pl.logging.LoggerCategory;
import gw.util.concurrent.LockingLazyVar;
import gw.xml.FileNameAndLineNumber;
import gw.xml.parser2.PLXMLNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import typekey.SystemPermissionType;

public class BizRulesSecurityDelegate {
  /**
   * Maps each concrete subtype key to the access profiles that apply to it, in the order set by
   * insertRuleSubtypeSecurityConfig. It is filled during config processing and read by
   * generatePermissionMap.
   */
  private volatile Map<TypeKey, ArrayList<RuleSubtypeAccessProfileNode>> _ruleAccessProfiles;
  /**
   * Maps subtype key to a map from action element name to permission arrays. No size or expiry
   * limit is set, so each loaded entry stays until the cache is rebuilt.
   */
  private volatile LoadingCache<TypeKey, ImmutableMap<String, SystemPermissionType[][]>> _ruleSecurityCache;

  public BizRulesSecurityDelegate() {
    _ruleAccessProfiles = new HashMap<TypeKey, ArrayList<RuleSubtypeAccessProfileNode>>();
  }

  /**
   * Clears the registered profiles, but Guava's cleanUp only runs pending maintenance and does not
   * invalidate entries, so permission maps already loaded remain cached.
   */
  public void stop() {
    _ruleAccessProfiles.clear();
    _ruleSecurityCache.cleanUp();
  }

  /**
   * The node is cast to BizRulesPermissionsNode, so any other PLXMLNode subtype throws
   * ClassCastException. Returns false when any profile was reported as a configuration error.
   */
  public boolean processBizRulesSecurityConfig(PLXMLNode node, FileNameAndLineNumber location) {
    return processRuleSubtypePermissions((BizRulesPermissionsNode) node, location);
  }

  /**
   * Belongs after all processBizRulesSecurityConfig calls. A subtype's map is computed once, on
   * its first lookup, so profiles registered after that lookup are not reflected for it.
   */
  public void buildBizRulesSecurityConfigCache() {
    _ruleSecurityCache = CacheBuilder.newBuilder().build(newCacheLoader());
  }

  /**
   * All five per-action getters share this shape: each passes its action's element name to the
   * cached map for the subtype's type key.
   */
  public SystemPermissionType[][] getViewPermissionsForRuleSubtype(IEntityType subtype) {
    return getSystemPermissionsForSubtype(subtype, RuleSubtypeAccessProfileNode.RULE_VIEW_PERMISSIONS.getElementName());
  }

  public SystemPermissionType[][] getEditPermissionsForRuleSubtype(IEntityType subtype) {
    return getSystemPermissionsForSubtype(subtype, RuleSubtypeAccessProfileNode.RULE_EDIT_PERMISSIONS.getElementName());
  }

  public SystemPermissionType[][] getDeployPermissionsForRuleSubtype(IEntityType subtype) {
    return getSystemPermissionsForSubtype(subtype, RuleSubtypeAccessProfileNode.RULE_DEPLOY_PERMISSIONS.getElementName());
  }

  public SystemPermissionType[][] getApprovePermissionsForRuleSubtype(IEntityType subtype) {
    return getSystemPermissionsForSubtype(subtype, RuleSubtypeAccessProfileNode.RULE_APPROVE_PERMISSIONS.getElementName());
  }

  public SystemPermissionType[][] getImportPermissionsForRuleSubtype(IEntityType subtype) {
    return getSystemPermissionsForSubtype(subtype, RuleSubtypeAccessProfileNode.RULE_IMPORT_PERMISSIONS.getElementName());
  }

  /**
   * Each getAllRelated method returns the union of one action's permissions across every concrete
   * Rule subtype. As a side effect, this loads every subtype's cache entry.
   */
  public Set<SystemPermissionType> getAllRelatedViewPermissions() {
    return getAllRelatedPermissions(RuleSubtypeAccessProfileNode.RULE_VIEW_PERMISSIONS.getElementName());
  }

  public Set<SystemPermissionType> getAllRelatedEditPermissions() {
    return getAllRelatedPermissions(RuleSubtypeAccessProfileNode.RULE_EDIT_PERMISSIONS.getElementName());
  }

  public Set<SystemPermissionType> getAllRelatedDeployPermissions() {
    return getAllRelatedPermissions(RuleSubtypeAccessProfileNode.RULE_DEPLOY_PERMISSIONS.getElementName());
  }

  public Set<SystemPermissionType> getAllRelatedApprovePermissions() {
    return getAllRelatedPermissions(RuleSubtypeAccessProfileNode.RULE_APPROVE_PERMISSIONS.getElementName());
  }

  public Set<SystemPermissionType> getAllRelatedImportPermissions() {
    return getAllRelatedPermissions(RuleSubtypeAccessProfileNode.RULE_IMPORT_PERMISSIONS.getElementName());
  }

  /**
   * Holds the single-permission default arrays that generatePermissionMap appends last to every
   * action's list.
   */
  private static class Constants {
    private final SystemPermissionType[] EDIT_RULE_SUBTYPE_PERMISSION =
        {SystemPermissionType.TC_RULEEDIT};
    private final SystemPermissionType[] VIEW_RULE_SUBTYPE_PERMISSION =
        {SystemPermissionType.TC_RULEVIEW};
    private final SystemPermissionType[] DEPLOY_RULE_SUBTYPE_PERMISSION =
        {SystemPermissionType.TC_RULEDEPLOY};
    private final SystemPermissionType[] APPROVE_RULE_SUBTYPE_PERMISSION =
        {SystemPermissionType.TC_RULEAPPROVE};
    private final SystemPermissionType[] IMPORT_RULE_SUBTYPE_PERMISSION =
        {SystemPermissionType.TC_RULEIMPORT};
  }

  /**
   * Lazily supplies Constants; init() builds the instance whose default arrays
   * generatePermissionMap reads.
   */
  private LockingLazyVar<Constants> _constants = new LockingLazyVar<Constants>() {
    @Override
    protected Constants init() {
      return new Constants();
    }
  };

  /**
   * Validates each profile and registers it for all concrete subtypes of its entity. Errors are
   * logged to the CONFIG category and make the method return false, but only an unresolvable
   * entity type keeps a profile from being registered.
   */
  private boolean processRuleSubtypePermissions(BizRulesPermissionsNode rulePermissions, FileNameAndLineNumber location) {
    boolean hasErrors = false;

    // Tracks the type keys of entities already seen in this node, so duplicates are detected only
    // within one call, not across separate config nodes.
    Set<TypeKey> seenEntity = new TreeSet<TypeKey>();
    // For each entity
    for (RuleSubtypeAccessProfileNode subtypeAccessProfile : rulePermissions.getRuleSubtypeAccessProfiles()) {
      IEntityType rootType = subtypeAccessProfile.getEntityIntrinsicTypeForEntity();
      // An unresolvable entity yields no subtype keys, so the profile is skipped after logging.
      if (rootType == null) {
        LoggerCategory.CONFIG.error("Error occurred while initializing " + location + ": Entity \"" + subtypeAccessProfile.getEntityString()
            + "\" cannot be defined in RuleSubtypeAccessProfile.");
        hasErrors = true;
        continue;
      }
      TypeKey rootTypeTypeKey = rootType.getSubtypeTypeKey();
      // Naming the Rule root itself is reported as an error, but there is no continue here, so the
      // profile is still applied to every concrete Rule subtype.
      if (Rule.TYPE.get().equals(rootType)) {
        LoggerCategory.CONFIG.error("Error occurred while initializing " + location + ": Entity \"" + rootType.getName()
            + "\" cannot be defined in RuleSubtypeAccessProfile.");
        hasErrors = true;
      }
      // Verify entity in subtypeAccessProfiles list is unique
      if (seenEntity.contains(rootTypeTypeKey)) {
        LoggerCategory.CONFIG.error("Error occurred while initializing " + location + ": Entity \"" + rootType.getName()
            + "\" is defined more than once in a RuleSubtypeAccessProfile.");
        hasErrors = true;
      }
      seenEntity.add(rootTypeTypeKey);

      // For each concrete subtype of the entity
      @SuppressWarnings("unchecked")
      Collection<TypeKey> ruleSubtypes = SubtypeKeyUtil.getAllConcreteTypeKeys(rootType);
      // Runs for duplicate entities too, so each of their concrete subtypes receives the profile
      // again, placed by insertRuleSubtypeSecurityConfig.
      for (Object ruleSubtype : ruleSubtypes) {
        // The collection is untyped, hence the unchecked suppression and the cast of each element
        // to TypeKey.
        TypeKey subtypeKey = (TypeKey) ruleSubtype;
        ArrayList<RuleSubtypeAccessProfileNode> accessProfiles = _ruleAccessProfiles.get(subtypeKey);
        // Creates a subtype's list on first use, so later profiles whose entities share that
        // subtype land in the same list.
        if (accessProfiles == null) {
          accessProfiles = new ArrayList<RuleSubtypeAccessProfileNode>();
          _ruleAccessProfiles.put(subtypeKey, accessProfiles);
        }

        insertRuleSubtypeSecurityConfig(subtypeAccessProfile, accessProfiles);
      }
    }

    return !hasErrors;
  }

  /**
   * The ordering kept here fixes the order of the permission arrays that generatePermissionMap
   * builds for each subtype.
   */
  private void insertRuleSubtypeSecurityConfig(RuleSubtypeAccessProfileNode subtypeAccessProfile, List<RuleSubtypeAccessProfileNode> accessProfiles) {
    // Insert the profile before the first existing profile that is assignable from it
    for (int i=0; i < accessProfiles.size(); i++) {
      RuleSubtypeAccessProfileNode ruleSubtypeAccessProfile = accessProfiles.get(i);
      // Example: with the list [P, Q], where only Q.isAssignableFrom(new) is true, new is inserted
      // at index 1, giving [P, new, Q]. The return stops the scan at the first match.
      if (ruleSubtypeAccessProfile.isAssignableFrom(subtypeAccessProfile)) {
        accessProfiles.add(i, subtypeAccessProfile);
        return;
      }
    }
    // Reached when no existing profile matched, including when the list is empty, so the profile
    // goes at the end.
    accessProfiles.add(subtypeAccessProfile);
  }

  /**
   * The loader defers to generatePermissionMap, so a subtype's map reflects _ruleAccessProfiles as
   * it stands at that subtype's first lookup.
   */
  private CacheLoader<TypeKey, ImmutableMap<String, SystemPermissionType[][]>> newCacheLoader() {

    return new CacheLoader<TypeKey, ImmutableMap<String, SystemPermissionType[][]>>() {
      @Override
      public ImmutableMap<String, SystemPermissionType[][]> load(TypeKey key) throws Exception {
        return generatePermissionMap(key);
      }
    };
  }

  private SystemPermissionType[][] getSystemPermissionsForSubtype(IEntityType subtype, String actionType) {
    // getUnchecked wraps any exception from the loader in an unchecked exception. The map lookup
    // returns null for any name other than the five element names that generatePermissionMap
    // stores.
    return _ruleSecurityCache.getUnchecked(subtype.getSubtypeTypeKey()).get(actionType);
  }

  private Set<SystemPermissionType> getAllRelatedPermissions(String actionType) {
    Set<SystemPermissionType> relatedPermissions = new TreeSet<SystemPermissionType>();

    // Iterates the concrete Rule subtypes, not the configured profiles, so a subtype without any
    // profile still contributes its default permission.
    for (IEntityType subtype : SubtypeKeyUtil.getConcreteSubTypes(Rule.TYPE.get())) {

      SystemPermissionType[][] permsForSubtype = getSystemPermissionsForSubtype(subtype, actionType);

      // Flattens both levels: every permission of every array goes into the TreeSet, which drops
      // duplicates and keeps natural order.
      for (SystemPermissionType[] aPermsForSubtype : permsForSubtype) {
        relatedPermissions.addAll(Arrays.asList(aPermsForSubtype));
      }
    }

    return relatedPermissions;
  }

  /**
   * Example: a subtype with one profile that gives edit {A, B} and has no view config yields edit
   * [[A, B], [TC_RULEEDIT]] and view [[TC_RULEVIEW]].
   */
  private ImmutableMap<String, SystemPermissionType[][]> generatePermissionMap(TypeKey typeKey) {
    ImmutableMap.Builder<String, SystemPermissionType[][]> securityMap = ImmutableMap.builder();

    // Fetch the corresponding permission list to create individual arrays
    List<SystemPermissionType[]> editSysPermTypeList = new ArrayList<SystemPermissionType[]>();
    List<SystemPermissionType[]> viewSysPermTypeList = new ArrayList<SystemPermissionType[]>();
    List<SystemPermissionType[]> deploySysPermTypeList = new ArrayList<SystemPermissionType[]>();
    List<SystemPermissionType[]> approveSysPermTypeList = new ArrayList<SystemPermissionType[]>();
    List<SystemPermissionType[]> importSysPermTypeList = new ArrayList<SystemPermissionType[]>();

    // A type key that no profile covers yields null here, so its map ends up holding only the
    // defaults.
    List<RuleSubtypeAccessProfileNode> rulePermissions = _ruleAccessProfiles.get(typeKey);
    if (rulePermissions != null) {
      for (RuleSubtypeAccessProfileNode secConfig : rulePermissions) {
        SystemPermissionType[] editSysPerm = secConfig.getEditPermissionConfig();
        // A profile without a config for an action adds no array for that action.
        if (editSysPerm != null) {
          editSysPermTypeList.add(editSysPerm);
        }

        SystemPermissionType[] viewSysPerm = secConfig.getViewPermissionConfig();
        if (viewSysPerm != null) {
          viewSysPermTypeList.add(viewSysPerm);
        }

        SystemPermissionType[] deploySysPerm = secConfig.getDeployPermissionConfig();
        if (deploySysPerm != null) {
          deploySysPermTypeList.add(deploySysPerm);
        }

        SystemPermissionType[] approveSysPerm = secConfig.getApprovePermissionConfig();
        if (approveSysPerm != null) {
          approveSysPermTypeList.add(approveSysPerm);
        }

        SystemPermissionType[] importSysPerm = secConfig.getImportPermissionConfig();
        if (importSysPerm != null) {
          importSysPermTypeList.add(importSysPerm);
        }
      }
    }

    // put in default array of permission.
    editSysPermTypeList.add(_constants.get().EDIT_RULE_SUBTYPE_PERMISSION);
    // The defaults always go last, after the profile arrays in list order, so every action has at
    // least one array.
    viewSysPermTypeList.add(_constants.get().VIEW_RULE_SUBTYPE_PERMISSION);
    deploySysPermTypeList.add(_constants.get().DEPLOY_RULE_SUBTYPE_PERMISSION);
    approveSysPermTypeList.add(_constants.get().APPROVE_RULE_SUBTYPE_PERMISSION);
    importSysPermTypeList.add(_constants.get().IMPORT_RULE_SUBTYPE_PERMISSION);

    // toArray fills the presized outer array with the same inner array objects collected above.
    securityMap.put(RuleSubtypeAccessProfileNode.RULE_EDIT_PERMISSIONS.getElementName(),
        editSysPermTypeList.toArray(new SystemPermissionType[editSysPermTypeList.size()][]));
    securityMap.put(RuleSubtypeAccessProfileNode.RULE_VIEW_PERMISSIONS.getElementName(),
        viewSysPermTypeList.toArray(new SystemPermissionType[viewSysPermTypeList.size()][]));
    securityMap.put(RuleSubtypeAccessProfileNode.RULE_DEPLOY_PERMISSIONS.getElementName(),
        deploySysPermTypeList.toArray(new SystemPermissionType[deploySysPermTypeList.size()][]));
    securityMap.put(RuleSubtypeAccessProfileNode.RULE_APPROVE_PERMISSIONS.getElementName(),
        approveSysPermTypeList.toArray(new SystemPermissionType[approveSysPermTypeList.size()][]));
    securityMap.put(RuleSubtypeAccessProfileNode.RULE_IMPORT_PERMISSIONS.getElementName(),
        importSysPermTypeList.toArray(new SystemPermissionType[importSysPermTypeList.size()][]));

    // ImmutableMap.Builder throws on duplicate keys at build(), so the five element names must
    // stay distinct.
    return securityMap.build();
  }
}
