/*
 * Produces the audit history of a rule version. It walks from the version back through its
 * audit-trail parents within the same rule and emits activities in order: deployments newest
 * first, then a status change, and a "last edited" entry at the oldest version. Each activity goes
 * to a callback that can stop the walk. Public methods either collect every activity, pick one
 * representative activity, or expand versions into rows keyed by ActivityType, with the columns
 * given by getOrderedActivityTypes. The importing flag picks the label style and decides whether
 * deployment tags still being imported are included.
 */
package gw.bizrules.pcf;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elnovio.commons.util.MutableReference;
import com.elnovio.pl.system.util.DateFormatUtil;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleImportAuditRecord;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.BizRulesVersionController;
import gw.i18n.DateTimeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import typekey.RuleStatus;

/**
 * Controller class for Rules Management Audit functionality. Used to analyze audit aspects of a Rule Version.
 */
public class RuleManagementAuditController {
    private final BizRulesVersionController _controller;
    /**
     * When true, labels use the importing-version form and deployment tags still being imported
     * are kept.
     */
    private final boolean _importingVersion;

    public RuleManagementAuditController(BizRulesVersionController controller, boolean importingVersion) {
        _controller = controller;
        _importingVersion = importingVersion;
    }

    /**
     * Creates a history holder for the selected version.
     */
    public RuleHistoryHolder createHistoryHolder(RuleVersion selectedVersion) {
        return new RuleHistoryHolder(_controller, selectedVersion, _importingVersion);
    }

    public String getVersionLabel(RuleVersion version) {
        if(_importingVersion) {
            return _controller.getLabelForImportingVersion(version);
        }
        return _controller.getLabelForExistingVersion(version, false);
    }

    public List<Activity> getVersionActivities(RuleVersion version) {
        // The callback always continues, so the list holds every activity of the whole trail in
        // walk order.
        ImmutableList.Builder<Activity> activities = ImmutableList.builder();
        findVersionActivities(version, activity -> {
            activities.add(activity);
            return ConsumeResult.CONTINUE;
        });
        return activities.build();
    }

    /**
     * Picks the first local deployment (one without an import record) found before the first
     * non-deployment activity. Imported deployments are skipped when deployment is enabled;
     * otherwise the first one becomes a fallback, which a later local deployment overrides. With
     * no qualifying deployment, the first status or last-edit activity is chosen. A null version
     * emits nothing and requireNonNull throws.
     */
    public Activity getMostImportantActivity(RuleVersion version) {
        MutableReference<Activity> importantActivityRef = new MutableReference<>();

        findVersionActivities(version, activity -> {
            // Something has been deployed. Either the last deployment must be used; or a remote import deployment can be optionally used
            if (activity.getActivityType().isDeployment()) {
                if(activity.getImportRecord() == null) {
                    importantActivityRef.set(activity);
                    return ConsumeResult.STOP;
                }
                if(_controller.isDeploymentEnabled()) {
                    return ConsumeResult.CONTINUE;
                }
            }
            if (importantActivityRef.get() == null) {
                importantActivityRef.set(activity);
            }
            // Keeps looking after deployments, because a later local deployment may override. The
            // walk stops after the first non-deployment activity so that older versions are not
            // considered.
            return activity.getActivityType().isDeployment() ? ConsumeResult.CONTINUE : ConsumeResult.STOP;
        });

        return Objects.requireNonNull(importantActivityRef.get());
    }

    private void findVersionActivities(RuleVersion version, Function<Activity, ConsumeResult> activityConsumer) {
        // Each pass handles one version and then moves to its same-rule audit-trail parent; the
        // walk ends when there is no parent or when the callback returns STOP.
        while (version != null) {
            RuleVersion auditTrailParent = version.getAuditTrailParent();

            // Ignore an audit trail parent that belongs to a different rule
            if (auditTrailParent != null && !auditTrailParent.getRule().equals(version.getRule())) {
                auditTrailParent = null;
            }

            // Add deploy tags to the log
            for (DeployedRuleTag tag : getDeploymentTags(version)) {
                if (activityConsumer.apply(createDeployActivity(tag)) == ConsumeResult.STOP) {
                    return;
                }
            }

            // Record when a rule changed status, but skip merged versions (more than one parent)
            boolean ignoreMergedVersion = (auditTrailParent != null && version.getParents().size()>1);
            // Drafts have no status-change activity, and this check must come before
            // createChangeStatusActivity, which throws for drafts.
            boolean isDraft = version.getStatus().equals(RuleStatus.TC_DRAFT);
            if( !ignoreMergedVersion && !isDraft && activityConsumer.apply(createChangeStatusActivity(version)) == ConsumeResult.STOP) {
                return;
            }

            // Oldest entries do not exist. Add 'last edited' to the log
            if (auditTrailParent == null && activityConsumer.apply(createLastEditActivity(version)) == ConsumeResult.STOP) {
                return;
            }
            version = auditTrailParent;
        }
    }

    private List<DeployedRuleTag> getDeploymentTags(RuleVersion version) {
        // Keeps every tag when handling an importing version and drops in-progress imports
        // otherwise, then orders tags by deployed date, newest first.
        return Arrays.stream(version.getDeploymentTags())
                .filter(tag -> _importingVersion || !tag.isImporting())
                .sorted(Comparator.comparing(DeployedRuleTag::getDeployed).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Each version gives one entry per deployment activity, and every entry carries the same
     * status activities. For example, two deployments plus Approved and LastEdited give two rows,
     * each with both status activities and one deployment. A version with no deployments gives a
     * single row without one.
     */
    public List<AggregateEntry<RuleVersion>> getAggregateActivities(List<RuleVersion> history) {
        ImmutableList.Builder<AggregateEntry<RuleVersion>> entries = ImmutableList.builder();
        for (RuleVersion version : history) {
            List<Activity> activities = getVersionActivities(version);

            List<Activity> deploymentActivities = new ArrayList<>();
            Map<ActivityType, Activity> statusActivities = new HashMap<>();
            for (Activity activity : activities) {
                if (activity.getActivityType().isDeployment()) {
                    deploymentActivities.add(activity);
                    continue;
                }
                // Only the first activity of each status type is kept, which is the one nearest
                // the given version in walk order.
                statusActivities.putIfAbsent(activity.getActivityType(), activity);
            }
            if (deploymentActivities.isEmpty()) {
                // A single null stands in for "no deployment", so the loop below still emits one
                // row.
                deploymentActivities = Collections.singletonList(null);
            }

            for (Activity deploymentActivity : deploymentActivities) {
                // Deployment activities never share a key with status activities, so the builder
                // is never given a duplicate key.
                ImmutableMap.Builder<ActivityType, Activity> curActivities = ImmutableMap.builder();
                curActivities.putAll(statusActivities);
                if (deploymentActivity != null) {
                    curActivities.put(deploymentActivity.getActivityType(), deploymentActivity);
                }
                entries.add(new AggregateEntry<>(version, curActivities.build()));
            }
        }
        return entries.build();
    }

    public List<ActivityType> getOrderedActivityTypes() {
        ImmutableList.Builder<ActivityType> types = ImmutableList.builder();
        // Status columns are ordered by each status's priority, and the deployment column is
        // always added last.
        RuleStatus.getTypeKeys(false).stream()
                .sorted(Comparator.comparing(RuleStatus::getPriority))
                .map(status -> new ActivityType(status))
                .forEachOrdered(types::add);
        types.add(ActivityType.DEPLOYMENT_ACTIVITY);
        return types.build();
    }

    private Activity createDeployActivity(DeployedRuleTag deploymentTag) {
        return new Activity(ActivityType.DEPLOYMENT_ACTIVITY, deploymentTag.getDeployed(), deploymentTag.getDeployedByUserName(),
                deploymentTag.getDeploymentId(), deploymentTag.getImportRecord());
    }

    private Activity createChangeStatusActivity(RuleVersion version) {
        if (version.getStatus().equals(RuleStatus.TC_DRAFT)) {
            throw new IllegalArgumentException("Unexpected status: " + version.getStatus());
        }
        // A status-change activity takes the version's creation time, user, system id and import
        // record.
        return new Activity(new ActivityType(version.getStatus()), version.getCreateTime(), version.getCreateUserName(),
                version.getCreateSystemId(), version.getImportRecord());
    }

    private Activity createLastEditActivity(RuleVersion version) {
        Rule rule = version.getRule();
        // The last-edit activity takes its time, user and system id from the rule's update fields,
        // but its import record from the version.
        return new Activity(new ActivityType(RuleStatus.TC_DRAFT), rule.getUpdateTime(), rule.getUpdateUserName(),
                rule.getUpdateSystemId(), version.getImportRecord());
    }

    private enum ConsumeResult {
        STOP, CONTINUE
    }

    public static class ActivityType {
        /**
         * Deployment activities are marked by a null status; isDeployment and the "Deployed"
         * display name both rely on that.
         */
        private static final ActivityType DEPLOYMENT_ACTIVITY = new ActivityType(null);

        private final RuleStatus _status;

        private ActivityType(RuleStatus status) {
            _status = status;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if ((o == null) || (getClass() != o.getClass())) { return false; }
            ActivityType that = (ActivityType) o;
            return Objects.equals(_status, that._status);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(_status);
        }

        public String getDisplayName() {
            if (_status == null) {
                return DisplayKey.get("BizRules.RuleStatus.Deployed");
            }
            // The draft type is used only for last-edit entries, so it is labelled "Last edited"
            // rather than with its status name.
            if (_status.equals(RuleStatus.TC_DRAFT)) {
                return DisplayKey.get("BizRules.RuleHistory.LastEdited");
            }
            return _status.getDisplayName();
        }

        @Override
        public String toString() {
            return getDisplayName();
        }

        private boolean isDeployment() {
            return _status == null;
        }
    }

    /**
     * Immutable record of one audit event; the import record is set only for events that came
     * through a remote import.
     */
    public static class Activity {
        private final ActivityType _type;
        private final Date _timestamp;
        private final String _userName;
        private final String _systemId;
        private final RuleImportAuditRecord _importRecord;

        private Activity(ActivityType type, Date timestamp, String userName, String systemId, RuleImportAuditRecord importRecord) {
            _type = type;
            _timestamp = timestamp;
            _userName = userName;
            _systemId = systemId;
            _importRecord = importRecord;
        }

        public ActivityType getActivityType() {
            return _type;
        }

        public Date getTimestamp() {
            return _timestamp;
        }

        public String getUserName() {
            return _userName;
        }

        public String getSystemId() {
            return _systemId;
        }

        /**
         * Returns the remote import record for the activity if the activity has been deployed through a remote import.
         */
        public RuleImportAuditRecord getImportRecord() {
            return _importRecord;
        }

        /**
         * Gets the import user as a string if the activity has been deployed through a remote import. Returns null if
         * the activity does not have an import record. Returns an appropriate value if the activity has an import record,
         * but the import has not happened yet.
         */
        public String getImportUserAsString() {
            if (_importRecord == null) {
                return null;
            }
            // An import record without a user name means the import has not happened yet, so a
            // pending label is returned.
            if (_importRecord.getImportUserName() == null) {
                return DisplayKey.get("BizRules.RuleManagementAuditPopup.PendingImport");
            }
            return _importRecord.getImportUserName();
        }

        /**
         * Gets the import time as a string if the activity has been deployed through a remote import. Returns null if
         * the activity does not have an import record. Returns an appropriate value if the activity has an import record,
         * but the import has not happened yet.
         */
        public String getImportTimeAsString(DateTimeFormat dateFormat, DateTimeFormat timeFormat) {
            if (_importRecord == null) {
                return null;
            }
            if (_importRecord.getImportTime() == null) {
                return DisplayKey.get("BizRules.RuleManagementAuditPopup.PendingImport");
            }
            // Formats the import time with a formatter built from the given date and time formats.
            return DateFormatUtil.getOutputDateFormat(dateFormat, timeFormat).format(_importRecord.getImportTime());
        }

        @Override
        public String toString() {
            MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                    .add("time", _timestamp)
                    .add("userName", _userName)
                    .add("systemId", _systemId);
            // Import time and user are added only when an import record exists.
            if(_importRecord != null) {
                helper.add("importTime", _importRecord.getImportTime()).add("importUserName", _importRecord.getImportUserName());
            }

            return helper.toString();
        }
    }

    /**
     * One aggregate row: a version and its activities keyed by type; getActivityByType returns
     * null for any type absent from the row, such as a deployment on a row without one.
     */
    public static class AggregateEntry<V extends RuleVersion> {
        private final V _version;
        private final Map<ActivityType, Activity> _activities;

        private AggregateEntry(V version, Map<ActivityType, Activity> activities) {
            _version = version;
            _activities = activities;
        }

        public V getVersion() {
            return _version;
        }

        public Activity getActivityByType(ActivityType activityType) {
            return _activities.get(activityType);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("version", _version)
                    .add("activities", _activities)
                    .toString();
        }
    }
}
