/*
 * Backs the rule list pages by building the filter drop-down's query factories once and caching
 * them. It wraps a rule query so that each rule's joined version key and status come from one
 * extra select, formats status and version text, and applies bulk enable or disable to checked
 * rows, reporting problems through SelectedRulesWarningHelper. The checked-values accessor finds
 * an iterator widget on a page location. For Rule rows it maps them to versions through the
 * results most recently stored by getRuleQueryResults(Query), so that call must come before those
 * rows are read.
 */
package gw.bizrules.pcf;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.queries.ActiveRulesQueryFactory;
import com.elnovio.bizrules.management.queries.AllQueryFactory;
import com.elnovio.bizrules.management.queries.DeployedAtLeastOnceQueryFactory;
import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.management.queries.MatchRuleStatusQueryFactory;
import com.elnovio.bizrules.management.queries.NeverDeployedQueryFactory;
import com.elnovio.bizrules.management.queries.NoWorkInProgressQueryFactory;
import com.elnovio.bizrules.management.queries.WorkInProgressQueryFactory;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.commons.system.database.QueryColumnBeanPath;
import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.AbstractQuerySelectColumn;
import com.elnovio.pl.system.database.impl.WrappingQueryProcessor;
import com.elnovio.pl.system.internal.InternalMethods;
import com.elnovio.pl.web.config.PCFTypeUtil;
import com.elnovio.pl.web.config.find.PCFElementByIdAndClassCriteria;
import com.elnovio.pl.web.config.find.PCFElementFindUtil;
import com.elnovio.pl.web.iterator.IteratorWidget;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.IQuerySelectColumn;
import gw.api.database.MultipleMatchesException;
import gw.api.database.Query;
import gw.api.database.QuerySelectColumns;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.management.RuleQueryFactory;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pcf.api.Location;

import typekey.RuleActionKey;
import typekey.RuleStatus;

/**
 * Helper class used to implement convenience statements in RuleList PCF pages.
 */
@SuppressWarnings("WeakerAccess")
public class RuleListPageHelper<R extends Rule> {
    /**
     * Rule entity type handed to every query factory this helper creates.
     */
    private final EntityTypeReference<R> _ruleTypeRef;
    /**
     * Lazily filled cache of the drop-down factories; the AtomicReference lets concurrent first
     * calls agree on one list.
     */
    private final AtomicReference<List<RuleQueryFactory<R>>> _queryFactories = new AtomicReference<>();
    /**
     * Results of the last getRuleQueryResults(Query) call; null until that call, and read by the
     * checked-values accessor to map Rule rows to versions.
     */
    private RuleQueryResults<R> _ruleQueryResults;

    public RuleListPageHelper(EntityTypeReference<R> ruleTypeRef) {
        _ruleTypeRef = ruleTypeRef;
        // Each new helper clears any selected-rules warning, so a freshly opened page starts
        // without a stale message.
        SelectedRulesWarningHelper.resetWarning();
    }

    /**
     * @deprecated Use {@link #RuleListPageHelper(EntityTypeReference)} instead
     */
    @Deprecated
    public RuleListPageHelper(BizRulesVersionController controller) {
        // Only works when the controller is a BizRulesVersionControllerInternal; any other
        // implementation fails the cast with a ClassCastException.
        this(((BizRulesVersionControllerInternal) controller).getRuleTypeReference());
    }

    public static BizRulesVersionController getVersionController() {
        return BizRulesDependencies.getBizRulesVersionController();
    }

    public Query<RuleVersion> createRuleVersionQuery(RuleQueryFactory<R> queryFactory, FilterCriteria<RuleVersion> ruleVersionCriteria) {
        // The factory is asked for its version query with a null argument, and the optional
        // criteria then narrow it in place; null criteria return the factory's query unfiltered.
        Query<RuleVersion> versionQuery = queryFactory.createVersionQuery(null);

        if (ruleVersionCriteria != null) {
            ruleVersionCriteria.apply(versionQuery);
        }
        return versionQuery;
    }

    /**
     * All of the rule query factories, in the order they should appear for selection in the filter drop down;
     * the list is created once and cached. Its contents are as follows, with null entries removed:
     * <ul>
     *   <li>{@link #createActiveRulesQuery}</li>
     *   <li>{@link #createStatusQuery(RuleStatus)} for each rule status</li>
     *   <li>{@link #createWorkInProgressQueryFactory}</li>
     *   <li>{@link #createNoWorkInProgressQueryFactory}</li>
     *   <li>{@link #createEvaluatedQuery}</li>
     *   <li>{@link #createDeployedAtLeastOnceQuery}</li>
     *   <li>{@link #createNeverDeployedQuery}</li>
     *   <li>{@link #createAllRulesQueryFactory}</li>
     * </ul>
     */
    public final List<RuleQueryFactory<R>> getRuleQueryFactories() {
        List<RuleQueryFactory<R>> queryFactories = _queryFactories.get();

        // Two callers may both see null and both build a list; only the first compareAndSet stores
        // its list, and the loser discards its own and returns the stored one, so every caller
        // gets the same instance.
        if (queryFactories == null) {
            queryFactories = createRuleQueryFactories();

            if (!_queryFactories.compareAndSet(null, queryFactories)) {
                queryFactories = _queryFactories.get();
            }
        }
        return queryFactories;
    }

    /**
     * Overridable; list order is drop-down order, and an overriding create method can return null
     * to drop its entry, since nulls are removed below.
     */
    protected List<RuleQueryFactory<R>> createRuleQueryFactories() {
        List<RuleQueryFactory<R>> queryFactories = Lists.newArrayList();

        queryFactories.add(createActiveRulesQuery());
        // Adds one single-status factory per key returned by RuleStatus.getTypeKeys(false),
        // keeping that key order.
        queryFactories.addAll(RuleStatus.getTypeKeys(false).stream().map(this::createStatusQuery).collect(Collectors.toList()));
        queryFactories.add(createWorkInProgressQueryFactory());
        queryFactories.add(createNoWorkInProgressQueryFactory());
        queryFactories.add(createEvaluatedQuery());
        queryFactories.add(createDeployedAtLeastOnceQuery());
        queryFactories.add(createNeverDeployedQuery());
        queryFactories.add(createAllRulesQueryFactory());

        // Remove null entries
        queryFactories.removeIf(rvhRuleQueryFactory -> rvhRuleQueryFactory == null);
        return queryFactories;
    }

    public RuleQueryFactory<R> createEvaluatedQuery() {
        return EvaluatedQueryFactory.create(_ruleTypeRef);
    }

    public RuleQueryFactory<R> createActiveRulesQuery() {
        return new ActiveRulesQueryFactory<R>(_ruleTypeRef);
    }

    public RuleQueryFactory<R> createStatusQuery(RuleStatus status) {
        // Wraps the one status in an array because the factory matches against a set of statuses.
        return new MatchRuleStatusQueryFactory<>(_ruleTypeRef, new RuleStatus[]{status});
    }

    public RuleQueryFactory<R> createNeverDeployedQuery() {
        return new NeverDeployedQueryFactory<R>(_ruleTypeRef);
    }

    public RuleQueryFactory<R> createDeployedAtLeastOnceQuery() {
        return new DeployedAtLeastOnceQueryFactory<R>(_ruleTypeRef);
    }

    public RuleQueryFactory<R> createWorkInProgressQueryFactory() {
        return new WorkInProgressQueryFactory<R>(_ruleTypeRef);
    }

    public RuleQueryFactory<R> createNoWorkInProgressQueryFactory() {
        return new NoWorkInProgressQueryFactory<R>(_ruleTypeRef);
    }

    public RuleQueryFactory<R> createAllRulesQueryFactory() {
        return new AllQueryFactory<R>(_ruleTypeRef);
    }

    public static String getStatusText(RuleVersion version) {
        // An approved version with a qualifying deployment tag (see isDeployed) shows the
        // "Deployed" label instead of its status name.
        return isDeployed(version)
                ? DisplayKey.get("BizRules.RuleStatus.Deployed")
                : version.getStatus().getDisplayName();
    }

    public static String getVersionText(RuleVersion version) {
        return getVersionController().getVersionNumberLabel(version);
    }

    /**
     * Toggle Enable/Disable property for all rules selected in Rules Table
     * @param navigationSupport page navigation support
     * @param uiConfigs map of actions and their corresponding UI configurations
     * @param location page on which table is present
     * @param versions List of selected Rules from the table
     * @param enable set rules to Enabled (true) or Disabled (false)
     */
    public void toggleEnableDisableSelectedRules(BizRulesPageNavigationSupport navigationSupport,
                                                 Map<RuleActionKey, CommandDefinitionUIConfig> uiConfigs,
                                                 Location location,
                                                 List<RuleVersion> versions,
                                                 boolean enable) {
        // An empty selection only shows an error; nothing is toggled.
        if (versions.isEmpty()) {
            setErrorForEnableDisableSelected(true, DisplayKey.get("BizRules.RulesPage.EnableDisableNoRulesSelected"));
            return;
        }
        // Keeps only rules not yet in the target state: enabling selects currently disabled rules,
        // and disabling selects enabled ones. For example, enabling three selected rules of which
        // one is disabled toggles just that one.
        List<RuleVersion> desiredRulesVersions = getEnabledOrDisabledRulesList(versions, !enable);

        // Every selected rule is already in the requested state, so a matching error is shown
        // instead of running the toggle.
        if (desiredRulesVersions.isEmpty()) {
            setErrorForEnableDisableSelected(true, enable
                    ? DisplayKey.get("BizRules.RulesPage.DisabledRulesNotFound")
                    : DisplayKey.get("BizRules.RulesPage.EnabledRulesNotFound"));
        } else {
            // Clears any earlier warning before the toggle runs, so a success leaves no stale
            // error visible.
            SelectedRulesWarningHelper.resetWarning();
            new RulesListUtility(navigationSupport, uiConfigs, location).toggleAvailableToRunField(desiredRulesVersions, enable);
        }
    }

    public String getConfirmationMessageToEnableDisableMultipleRules(boolean enable) {
        return enable
                ? DisplayKey.get("BizRules.RulesPage.EnableConfirmationPopupMessage")
                : DisplayKey.get("BizRules.RulesPage.DisableConfirmationPopupMessage");
    }

    /**
     * Tests the rule reached through the rule head's head version, not the selected version object
     * itself, against the wanted availability flag.
     */
    private static List<RuleVersion> getEnabledOrDisabledRulesList(List<RuleVersion> versions, boolean enabled) {
        return versions.stream().filter(
                version -> BizRulesDependencies.getBizRulesVersionController().
                        getRuleHead(version).getHeadVersion().getRule().isAvailableToRun() == enabled)
                .collect(Collectors.toList());
    }

    private void setErrorForEnableDisableSelected(boolean isError, String message) {
        SelectedRulesWarningHelper.showWarning(isError, message);
    }

    private static boolean isDeployed(@SuppressWarnings("CanBeFinal") RuleVersion version) {
        // Only approved versions can count as deployed; all other statuses return false, as does
        // an approved version with no tags.
        if (version.getStatus() == RuleStatus.TC_APPROVED) {
            Stream<DeployedRuleTag> tagStream = Arrays.stream(version.getDeploymentTags());

            // With deployment enabled, only tags without an import record count. Otherwise any tag
            // whose import is not in progress counts.
            if (getVersionController().isDeploymentEnabled()) {
                return tagStream.anyMatch(tag -> (tag.getImportRecord() == null));
            } else {
                return tagStream.anyMatch(tag -> (!tag.isImporting()));
            }
        }
        return false;
    }

    /**
     * Wrap the result of the ruleQuery and prefetch the version key and status of each resulting rule.
     */
    public final RuleQueryResults<R> getRuleQueryResults(Query<R> ruleQuery) {
        // Replaces the stored results, so later accessor lookups for Rule rows use this query's
        // versions.
        return _ruleQueryResults = new RuleQueryResults<>(ruleQuery);
    }

    /**
     * Provides access to the Rule Query Results
     */
    public final RuleQueryResults<R> getRuleQueryResults() {
        return _ruleQueryResults;
    }

    /**
     * Get a rule version accessor for the specified Rules/RuleVersion iterator.
     * If the iterator's element type is a {@link RuleVersion}, the accessor provides access to the checked rule versions in the iterator.
     * If the iterator's element type is a {@link Rule}, the accessor provides access to the rule versions in the current rule query results
     * corresponding to the checked rules in the iterator.
     *
     * @return An accessor to the rows checked in an iterator
     */
    public final IteratorCheckedValuesRuleVersionAccessor getCheckedValuesRuleVersionsAccessor(Location location, String rowIteratorName) {
        return new IteratorCheckedValuesRuleVersionAccessorImpl(location, rowIteratorName);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class RuleQueryResults<R extends Rule> extends WrappingQueryProcessor<R> implements IQueryBeanResult<R> {
        private Map<Key, VersionInfo> _versionResults;

        private RuleQueryResults(Query<R> ruleQuery) {
            super(ruleQuery.select());
            // The map's initial capacity is taken from the wrapped result's row count.
            _versionResults = new HashMap<>(getCount());

            // The column indexes 0, 1 and 2 follow the order built in getVersionSelectColumns:
            // rule ID, version ID, version status. If a rule ID appears on more than one row, the
            // later row overwrites the earlier one.
            ruleQuery.select(getVersionSelectColumns(ruleQuery)).forEach(resultRow -> {
                VersionInfo info = _versionResults.put((Key) resultRow.getColumn(0),
                        new VersionInfo((Key) resultRow.getColumn(1), (RuleStatus) resultRow.getColumn(2)));
            });
        }

        public RuleVersion getRuleVersion(R rule) {
            // The rule must come from this query's results; the version bean is loaded into the
            // rule's own bundle from the prefetched key.
            return (RuleVersion) rule.getBundle().loadBean(_versionResults.get(rule.getID()).VersionKey);
        }

        public String getStatusText(R rule) {
            RuleStatus status = _versionResults.get(rule.getID()).Status;
            // Only approved rules load their version, because deployment tags must be checked;
            // every other status is shown from the prefetched value.
            return isApproved(status) ? RuleListPageHelper.getStatusText(getRuleVersion(rule)) : status.getDisplayName();
        }

        public String getVersionText(R rule) {
            return RuleListPageHelper.getVersionController().getVersionNumberLabel(getRuleVersion(rule));
        }

        private boolean isApproved(RuleStatus status) {
            return status == RuleStatus.TC_APPROVED;
        }

        private IQuerySelectColumn[] getVersionSelectColumns(Query<R> ruleQuery) {
            // Reuses the join the caller's query already has from Rule to RuleVersion through the
            // RuleVersion rule link, so the query must contain that join.
            TableObject versionTable = InternalMethods.asISimpleQueryBuilderInternal(ruleQuery).getOldTableObjectObject().findExistingJoin((ILinkPropertyInfo) RuleVersion.RULE_PROP.get());
            if (versionTable == null) {
                throw new NullPointerException("Missing RuleVersion join in Rule query");
            }
            return new IQuerySelectColumn[]{
                QuerySelectColumns.path(Rule.ID_PROP.get()),
                getVersionSelectColumn(versionTable, RuleVersion.ID_PROP.get()),
                getVersionSelectColumn(versionTable, RuleVersion.STATUS_PROP.get())
            };
        }

        private static IQuerySelectColumn getVersionSelectColumn(TableObject versionTable, IEntityPropertyInfo propertyInfo) {
            // Builds a select column bound to the existing join's table, so the property resolves
            // against that join and does not add a new one.
            return new AbstractQuerySelectColumn() {
                public QueryColumnBeanPath getQueryColumnBeanPath() {
                    return new QueryColumnBeanPath(propertyInfo, versionTable);
                }
            };
        }
    }

    /**
     * Immutable pair of a version key and status, stored per rule ID in RuleQueryResults.
     */
    private static class VersionInfo {
        public final Key VersionKey;
        public final RuleStatus Status;

        private VersionInfo(Key verisionKey, RuleStatus status) {
            VersionKey = verisionKey;
            Status = status;
        }
    }

    public interface IteratorCheckedValuesRuleVersionAccessor {
        List<RuleVersion> getRuleVersions();

        Rule getSingleRule();
    }

    private final class IteratorCheckedValuesRuleVersionAccessorImpl implements IteratorCheckedValuesRuleVersionAccessor {
        private final IteratorWidget _iteratorWidget;

        private IteratorCheckedValuesRuleVersionAccessorImpl(Location location, String iteratorId) {
            PCFElementByIdAndClassCriteria queryCriteria = new PCFElementByIdAndClassCriteria(iteratorId, IteratorWidget.class);
            // Looks under the location's widget for a descendant with the given id and
            // IteratorWidget class, and keeps that widget for every later lookup.
            _iteratorWidget = (IteratorWidget) (Object) PCFElementFindUtil.findDescendantByCriteria(PCFTypeUtil.getLocationWidget(location), queryCriteria);
        }

        @Override
        public List<RuleVersion> getRuleVersions() {
            // RuleVersion rows are returned directly as a type-checked list view. Rule rows are
            // turned into versions through the stored query results.
            return _iteratorWidget.getElementType() == RuleVersion.TYPE.get()
                    ? Collections.checkedList(_iteratorWidget.getCheckedEntryValues(), RuleVersion.class)
                    : getVersionsForSelectedRules();
        }

        @Override
        public R getSingleRule() {
            // At least one row must be checked, because calling next on an empty iterator throws
            // NoSuchElementException; two or more checked rows throw MultipleMatchesException.
            @SuppressWarnings("rawtypes") Iterator iterator = _iteratorWidget.getCheckedEntryValues().iterator();
            @SuppressWarnings({"unchecked", "RedundantCast"})
            R rule = (R) (_iteratorWidget.getElementType() == RuleVersion.TYPE.get()
                    ? ((RuleVersion) getSingleCheckedValue(iterator)).getRule()
                    : getSingleCheckedValue(iterator));
            return rule;
        }

        @SuppressWarnings("unchecked")
        private List<RuleVersion> getVersionsForSelectedRules() {
            // Uses the helper's most recent RuleQueryResults; each checked rule must appear in
            // those results.
            return (List<RuleVersion>) _iteratorWidget.getCheckedEntryValues().stream().map(rule -> getRuleQueryResults().getRuleVersion((R) rule)).collect(Collectors.toList());
        }

        private <T> T getSingleCheckedValue(Iterator<T> it) {
            T singleValue = it.next();
            if (it.hasNext()) {
                throw new MultipleMatchesException("Expected at most one row to be selected");
            }
            return singleValue;
        }

        @SuppressWarnings("unused")
        public void invalidateIteratorData() {
            _iteratorWidget.invalidateIteratorData();
        }
    }
}
