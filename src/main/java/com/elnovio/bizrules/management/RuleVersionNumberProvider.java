package com.elnovio.bizrules.management;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.DeployedRuleTag;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.DBFunction;
import gw.api.database.IQueryResult;
import gw.api.database.IQuerySelectColumn;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.QueryRow;
import gw.api.database.QuerySelectColumns;
import gw.api.locale.DisplayKey;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import typekey.RuleImportStatus;
import typekey.RuleStatus;

/** Helper class which keeps track of how versions are assigned version numbers, and helps creating labels and messages incorporating them. */
class RuleVersionNumberProvider {
  private static final Comparator<DeployedRuleTag> DEPLOYED_RULE_TAG_COMPARATOR =
      Comparator.comparing(DeployedRuleTag::getVersionNumber).thenComparing(DeployedRuleTag::getDeploymentId);
  private volatile Supplier<Boolean> _deploymentIdVisibilityCache;

  private final Cache<VersionCacheKey, VersionCacheValue> _versionNumberCache =
      CacheBuilder.newBuilder()
          .maximumSize(BizRuleManagementInternalSettings.getWipNumberCacheSize())
          .expireAfterAccess(BizRuleManagementInternalSettings.getWipNumberCacheExpirationInMinutes(), TimeUnit.MINUTES)
          .build();
  private final BizRulesVersionControllerInternal _controller;

  public RuleVersionNumberProvider(BizRulesVersionControllerInternal controller) {
    _controller = controller;
    _deploymentIdVisibilityCache = createDeploymentIdVisibilityCache();
  }

  /** Invalidates all caches. */
  public void invalidateCaches() {
    // clear the cache of whether the deployment ID is used
    invalidateDeploymentIdVisibilityCache();

    // clear the cache for version to version number resolution
    _versionNumberCache.invalidateAll();
  }

  /**
   * Creates label for a rule version.
   *
   * <p>This label incorporates relevant information for versions which already exist, and thus should be used
   * for version info labels.
   *
   * @param version the version
   * @param evaluatedFlagVisible whether the evaluated marker should be included or not.
   * @return label
   */
  public String getLabelForExistingVersion(RuleVersion version, boolean evaluatedFlagVisible) {
    return getLabelForVersion(version, DeployedTagFilter.EXISTING_LOCALLY, evaluatedFlagVisible, false);
  }

  /**
   * Creates label for a rule version being imported.
   *
   * <p>Will return information incorporating deployment tags which might originate in a different deployment and
   * hence would otherwise be hidden.
   *
   * @param version the version
   * @return label
   */
  public String getLabelForImportingVersion(RuleVersion version) {
    return getLabelForVersion(version, DeployedTagFilter.ALL, false, false);
  }

  /**
   * Creates label for a {@link RuleImportTaskEntry}.
   *
   * <p>This label incorporates relevant information for versions which already exist, and thus should be used
   * for version info labels.
   *
   * @param importEntry the import task entry
   * @return label
   */
  public String getLabelForImportEntry(RuleImportTaskEntry importEntry) {
    if (!RuleImportStatus.TF_FINALSTATUS.getTypeKeys().contains(importEntry.getStatus())) {
      // incomplete import - no logical way of representing the version number as of yet
      return getLabelForImportingVersion(importEntry.getImportedVersion());
    } else if (importEntry.getStatus().equals(RuleImportStatus.TC_DISCARDED)) {
      // discarded import - render as discarded version with its status
      return formatUnknownVersion(importEntry.getImportedVersion().getStatus());
    } else {
      // complete import - render the imported version as an existing version
      return getLabelForExistingVersion(importEntry.getImportedVersion(), false);
    }
  }

  /**
   * Creates label containing only the number or numerical range for a version.
   *
   * @param version the version to render
   * @return the version number information, without indications of status or evaluation status
   */
  public String getVersionNumberLabel(RuleVersion version) {
    return getLabelForVersion(version, DeployedTagFilter.EXISTING_LOCALLY, false, true);
  }

  private String getLabelForVersion(
      RuleVersion ruleVersion, DeployedTagFilter tagFilter, boolean evaluatedFlagVisible, boolean numbersPartOnly) {
    RuleHead ruleHead = _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleVersion.getGlobalRuleID(), false);
    Integer ruleHeadBeanVersion = ruleHead != null ? ruleHead.getBeanVersion() : null;

    VersionCacheKey cacheKey = new VersionCacheKey(ruleVersion, tagFilter);
    VersionCacheValue cacheValue = _versionNumberCache.getIfPresent(cacheKey);
    if (cacheValue == null || !Objects.equals(cacheValue.getRuleHeadBeanVersion(), ruleHeadBeanVersion)) {
      cacheValue = createVersionCacheValue(ruleVersion, ruleHead, tagFilter);
      _versionNumberCache.put(cacheKey, cacheValue);
    }

    if (numbersPartOnly) {
      return cacheValue.getNumbersPart();
    } else {
      return cacheValue.getLabel(ruleVersion.getStatus(), evaluatedFlagVisible);
    }
  }

  private VersionCacheValue createVersionCacheValue(
      RuleVersion ruleVersion, @Nullable RuleHead ruleHead, DeployedTagFilter tagFilter) {
    List<DeployedRuleTag> deploymentTags = tagFilter.getDeploymentTags(ruleVersion).collect(Collectors.toList());
    Optional<String> deploymentId = _controller.getDeploymentId();

    // version is the currently deployed version if we have a deployment ID and the rule head's deployed version is it.
    boolean currentlyDeployed = deploymentId.isPresent() && ruleHead != null && ruleVersion.equals(ruleHead.getDeployedVersion());

    // version is wip if it has no deployment tags, or if it is the head version without being
    // the currently deployed version.
    boolean wip = deploymentTags.isEmpty()
        || !currentlyDeployed
        && deploymentId.isPresent()
        && ruleHead != null
        && ruleVersion.equals(ruleHead.getHeadVersion());

    // whether deployment IDs should be shown in the labels
    boolean deploymentIdVisible = isDeploymentIdVisible(deploymentTags);
    List<String> labels = new ArrayList<>();

    if (wip) {
      int wipNumber = getNumberForWipVersion(ruleVersion, deploymentTags, tagFilter, deploymentId);
      String wipDeploymentId = deploymentIdVisible && deploymentId.isPresent() ? deploymentId.get() : null;
      labels.add(formatWorkInProgressVersion(wipDeploymentId, wipNumber));
    }

    deploymentTags.stream()
        .sorted(DEPLOYED_RULE_TAG_COMPARATOR)
        .map(tag ->
            formatDeployedVersion(
                deploymentIdVisible ? tag.getDeploymentId() : null,
                tag.getVersionNumber()))
        .forEachOrdered(labels::add);

    String joinedVersionNumbers = labels.stream().collect(Collectors.joining(", "));

    return new VersionCacheValue(joinedVersionNumbers, wip, currentlyDeployed, ruleHead != null ? ruleHead.getBeanVersion() : null);
  }

  private boolean isDeploymentIdVisible(List<DeployedRuleTag> deploymentTags) {
    // get cached value
    boolean globalValue = _deploymentIdVisibilityCache.get();

    // compare against local decision
    boolean localValue = deploymentTags.stream().map(DeployedRuleTag::getDeploymentId).distinct().count() > 1;

    // if local decision makes it visible, invalidate cache
    if (localValue && !globalValue) {
      invalidateCaches();
      globalValue = true;
    }

    // return the most relaxed options
    return globalValue;
  }

  private int getNumberForWipVersion(
      RuleVersion ruleVersion, List<DeployedRuleTag> deploymentTags, DeployedTagFilter tagFilter, Optional<String> deploymentId) {
    // impl note: finds the highest number already used by this version's deployment tags and by the
    //    deployment tags of the other versions in its version graph.
    int[] maxUsedNumber = {0};

    // tags of this version count with their number, reduced by one if they belong to another deployment.
    for (DeployedRuleTag tag : deploymentTags) {
      int usedNumber = tag.getVersionNumber();
      if (deploymentId.isPresent() && !deploymentId.get().equals(tag.getDeploymentId())) {
        usedNumber -= 1;
      }

      maxUsedNumber[0] = Math.max(maxUsedNumber[0], usedNumber);
    }

    // analyze version graph to find the numbers used by the other versions within it
    //    map of highest version number per version represented by the nodes in the version graph
    Map<Key, Integer> maxNumberByVersionKey = getMaxNumberByVersionKey(ruleVersion.getGlobalRuleID(), tagFilter);

    //    build and traverse version graph
    RuleVersionGraph<Key> versionGraph = _controller
        .fetchVersionGraph(ruleVersion.getGlobalRuleID(), Optional.ofNullable(Transaction.getCurrent()))
        .withHead(ruleVersion.getGlobalVersionID())
        .build();
    versionGraph.traverse(new RuleVersionGraphTraverser<Key>() {
      @Override
      protected RuleVersionGraphTraverser.NodeVisitResult visit(final RuleVersionNode<Key> node) {
        Key key = node.getData();
        if (!key.equals(ruleVersion.getID())) {
          int usedNumber = maxNumberByVersionKey.getOrDefault(key, -1);
          maxUsedNumber[0] = Math.max(maxUsedNumber[0], usedNumber);
        }
        return RuleVersionGraphTraverser.NodeVisitResult.CONTINUE;
      }
    });

    // return resulting used number
    return maxUsedNumber[0];
  }

  private Map<Key, Integer> getMaxNumberByVersionKey(String ruleId, DeployedTagFilter tagFilter) {
    IQueryResult<?, QueryRow> rows = tagFilter.createDeployedTagQuery(_controller, ruleId)
        .select(
            new IQuerySelectColumn[]{
                QuerySelectColumns.path(DeployedRuleTag.RULEVERSION_PROP.get()),
                QuerySelectColumns.dbFunction(DBFunction.Max(DeployedRuleTag.VERSIONNUMBER_PROP.get())),
            });
    return
      // transform rows into stream
      StreamSupport.stream(rows.spliterator(), false)
      // collect with version key as keys, and max number as value
      .collect(
          Collectors.toMap(
              row -> (Key) row.getColumn(0),
              row -> ((Integer) row.getColumn(1)).intValue()));
  }

  /**
   * Calculates the next deployed version number for a rule.
   *
   * @param ruleHead the rule head
   * @return the next version number that can be used (last used rule number + 1)
   */
  public int getNextDeployedVersionNumber(RuleHead ruleHead) {
    String deploymentId = _controller.getDeploymentId().get();

    // start at version 1.
    int nextVersionNumber = 1;

    // for each deployed version (in descending order), make sure that we start version numbers after it.
    // a tag of the head version at a different deployment lets its number be reused.
    Iterable<DeployedRuleTag> queryResult =
        DeployedTagFilter.EXISTING_LOCALLY
            .createDeployedTagQuery(_controller, ruleHead.getGlobalRuleID())
            .select()
            .orderByDescending(DeployedRuleTag.VERSIONNUMBER_PROP.get());
    for (DeployedRuleTag tag : queryResult) {
      // avoid processing irrelevant tags
      if (tag.getVersionNumber() < nextVersionNumber) {
        break;
      }

      // the number right after the tag's number, unless the tag marks the head version at a different deployment,
      // in which case the tag's number itself
      int maybeNextVersionNumber;
      if (ruleHead.getHeadVersion().equals(tag.getRuleVersion()) && !deploymentId.equals(tag.getDeploymentId())) {
        maybeNextVersionNumber = tag.getVersionNumber();
      } else {
        maybeNextVersionNumber = tag.getVersionNumber() + 1;
      }

      // new position by the highest candidate
      nextVersionNumber = Math.max(nextVersionNumber, maybeNextVersionNumber);
    }

    // render final number.
    return nextVersionNumber;
  }

  /**
   * Formats a deployed version number.
   *
   * @param deploymentId deployment ID, may be null if only a number should be respected,
   * @param number the version number.
   * @return rendered deployed version number
   */
  public String formatDeployedVersion(String deploymentId, int number) {
    if (deploymentId == null) {
      return Integer.toString(number);
    } else {
      return DisplayKey.get("BizRules.VersionController.Version.NumberAndDeploymentId", number, deploymentId);
    }
  }

  private String formatWorkInProgressVersion(String deploymentId, int number) {
    return
        DisplayKey.get("BizRules.VersionController.Version.WorkInProgress",
            formatDeployedVersion(deploymentId, number));
  }

  private String formatUnknownVersion(RuleStatus status) {
    return versionWithStatus(
        DisplayKey.get("BizRules.VersionController.Version.Discarded"),
        status.getDisplayName());
  }

  private static String versionWithStatus(String version, String status) {
    return DisplayKey.get("BizRules.VersionController.Version.WithStatus", version, status);
  }

  private Supplier<Boolean> createDeploymentIdVisibilityCache() {
    Preconditions.checkNotNull(_controller);
    Supplier<Boolean> supplier =
        () -> {
          IQueryResult<?, QueryRow> usedIdQuery =
              Queries.createQuery(DeployedRuleTag.TYPE.get())
                  .withDistinct(true)
                  .select(new IQuerySelectColumn[] {QuerySelectColumns.path(DeployedRuleTag.DEPLOYMENTID_PROP.get())});
          Set<String> usedIds =
              StreamSupport.stream(usedIdQuery.spliterator(), false)
                  .map(row -> (String) row.getColumn(0))
                  .collect(Collectors.toSet());
          _controller.getDeploymentId().ifPresent(usedIds::add);
          return usedIds.size() > 1;
        };
    return Suppliers.memoizeWithExpiration(
        supplier,
        BizRuleManagementInternalSettings.getDeploymentIdVisibilityCacheExpirationInMinutes(),
        TimeUnit.MINUTES);
  }

  private void invalidateDeploymentIdVisibilityCache() {
    _deploymentIdVisibilityCache = createDeploymentIdVisibilityCache();
  }

  private static class VersionCacheKey {
    private final String _versionId;
    private final DeployedTagFilter _tagFilter;

    public VersionCacheKey(RuleVersion version, DeployedTagFilter tagFilter) {
      _versionId = version.getGlobalVersionID();
      _tagFilter = tagFilter;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      VersionCacheKey that = (VersionCacheKey) o;
      return Objects.equals(_tagFilter, that._tagFilter)
          && Objects.equals(_versionId, that._versionId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(_versionId, _tagFilter);
    }
  }

  private static class VersionCacheValue {
    private final String _numbersPart;
    private final boolean _wip;
    private final boolean _currentlyDeployed;
    private final Integer _ruleHeadBeanVersion;

    public VersionCacheValue(String numbersPart, boolean wip, boolean currentlyDeployed, Integer ruleHeadBeanVersion) {
      super();
      _numbersPart = numbersPart;
      _wip = wip;
      _currentlyDeployed = currentlyDeployed;
      _ruleHeadBeanVersion = ruleHeadBeanVersion;
    }

    public String getNumbersPart() {
      return _numbersPart;
    }

    public String getLabel(RuleStatus status, boolean evaluatedFlagVisible) {
      if (_wip) {
        return versionWithStatus(_numbersPart, status.getDisplayName());
      }

      if (evaluatedFlagVisible && _currentlyDeployed) {
        return versionWithStatus(
            _numbersPart, DisplayKey.get("BizRules.VersionController.Version.Evaluated"));
      } else {
        return _numbersPart;
      }
    }

    public Integer getRuleHeadBeanVersion() {
      return _ruleHeadBeanVersion;
    }
  }

  /** Filter for deployment tags: either all of them, or only those which are not being imported. */
  private enum DeployedTagFilter {
    ALL,
    EXISTING_LOCALLY;

    Stream<DeployedRuleTag> getDeploymentTags(RuleVersion version) {
      return Arrays.stream(version.getDeploymentTags()).filter(tag -> this == ALL || !tag.isImporting());
    }

    Query<DeployedRuleTag> createDeployedTagQuery(BizRulesVersionControllerInternal controller, String ruleId) {
      return controller.createDeployedRuleTagQuery(
          Collections.singleton(ruleId),
          this == ALL ? null : false);
    }
  }
}
