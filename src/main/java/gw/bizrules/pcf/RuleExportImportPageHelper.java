/*
 * Backs the rule import and export pages by turning UI actions into calls on the export/import
 * controller. Each bulk import or discard opens a new bundle, adds each entry to it and hands the
 * bundled entry to the controller. "Remaining" entries are those whose status is outside the
 * final-status filter, a query shared by the bulk actions and the conflict check. The other
 * methods turn entry status into labels, build the exported-versions list and open version popups
 * through the supplied navigation support.
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.util.LocationUtil;
import gw.api.util.StringUtil;
import gw.bizrules.management.BizRulesExportImportController;
import gw.transaction.Transaction;

import java.util.Set;
import java.util.stream.Collectors;

import typekey.RuleImportSide;
import typekey.RuleImportStatus;

/**
 * Page helper with common methods to process views of RuleImportTask/RuleExportTask.
 */
public class RuleExportImportPageHelper {
    /**
     * Every operation delegates here; getExportedRules casts it to
     * BizRulesExportImportControllerInternal, so another implementation would fail there with a
     * ClassCastException.
     */
    private final BizRulesExportImportController _exportImportController;

    public RuleExportImportPageHelper(BizRulesExportImportController exportImportController) {
        _exportImportController = exportImportController;
    }

    public void importRules(Iterable<RuleImportTaskEntry> entries) {
        // All entries are processed in one new bundle, so their changes commit together when the
        // block finishes.
        Transaction.runWithNewBundle(bundle -> {
            for (RuleImportTaskEntry entry : entries) {
                // The loop variable is replaced with the bundle's copy so the controller changes a
                // writable bean in this bundle, not the one passed in.
                entry = bundle.add(entry);
                _exportImportController.completeImport(entry);
            }
        });
    }

    public void importAllRemainingRules(RuleImportTask importTask) {
        // Entries already in a final status are excluded by queryRemainingEntries, so repeating
        // this does not process them again.
        importRules(queryRemainingEntries(importTask));
    }

    public void discardRules(Iterable<RuleImportTaskEntry> entries) {
        Transaction.runWithNewBundle(bundle -> {
            for (RuleImportTaskEntry entry : entries) {
                entry = bundle.add(entry);
                _exportImportController.discardImport(entry);
            }
        });
    }

    /**
     * Uses the same remaining-entry query as importAllRemainingRules, but discards instead of
     * completing.
     */
    public void discardAllRemainingRules(RuleImportTask importTask) {
        discardRules(queryRemainingEntries(importTask));
    }

    public void resolveConflict(RuleImportTaskEntry entry, RuleImportSide chosenConflictSide) {
        Transaction.runWithNewBundle(bundle -> {
            RuleImportTaskEntry entryInBundle = bundle.add(entry);
            // Passes false here, whereas getNewDraftVersionFrom passes true and then reads the
            // entry's new head version.
            _exportImportController.resolveImportConflict(entryInBundle, chosenConflictSide, false);
        });
    }

    public boolean isAllConflictsResolved(RuleImportTask importTask) {
        // True when no entry is both outside a final status and missing a new head version. For
        // example, one CONFLICT entry with a null new head version makes it false; a task with no
        // entries gives true.
        return _exportImportController.createImportTaskEntriesQuery(importTask)
            .compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys())
            .compare(RuleImportTaskEntry.NEWHEADVERSION_PROP.get(), Relop.Equals, null)
            .select()
            .isEmpty();
    }

    /**
     * Updates popup with collected new deployment tags as warning message. Does nothing if no new tags.
     */
    public void onImportDetailsPopupRefresh(RuleImportTask importTask) {
        // Only deployment ids reported by the controller for this task are shown; an empty set
        // adds no warning.
        Set<String> newDeploymentIds = _exportImportController.getImportingDeploymentIds(importTask);
        if (!newDeploymentIds.isEmpty()) {
            // Each id is passed through StringUtil.enquote and the results are joined with ", "
            // into a single warning argument.
            LocationUtil.addRequestScopedWarningMessage(DisplayKey.get("BizRules.RuleImportDetailsPopup.Alert.NewDeploymentTags",
                    newDeploymentIds.stream()
                        .map(StringUtil::enquote)
                        .collect(Collectors.joining(", "))));
        }
    }

    /**
     * CONFLICT and RESOLVEDCONFLICT share one label; any status not tested here, such as
     * IMPORTEDEDITEDCONFLICT, yields an empty string.
     */
    public String getAvailableActionText(RuleImportTaskEntry entry) {
        if (entry.getStatus().equals(RuleImportStatus.TC_NEW)) {
            return DisplayKey.get("BizRules.Import.UiAction.AddNew");
        } else if (entry.getStatus().equals(RuleImportStatus.TC_NOCONFLICT)) {
            return DisplayKey.get("BizRules.Import.UiAction.ReplaceWithNew");
        } else if (entry.getStatus().equals(RuleImportStatus.TC_DEPLOYED)) {
            return DisplayKey.get("BizRules.Import.UiAction.DeployExisting");
        } else if (entry.getStatus().equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT)) {
            return DisplayKey.get("BizRules.Import.UiAction.EditedVersion");
        } else if (entry.getStatus().equals(RuleImportStatus.TC_CONFLICT)
                || entry.getStatus().equals(RuleImportStatus.TC_RESOLVEDCONFLICT)) {
            return DisplayKey.get("BizRules.Import.UiAction.ConflictApply");
        } else if (entry.getStatus().equals(RuleImportStatus.TC_NOACTION)) {
            return DisplayKey.get("BizRules.Import.UiAction.NoAction");
        } else {
            return "";
        }
    }

    /**
     * Filters only on status; unlike isAllConflictsResolved it ignores whether a new head version
     * exists.
     */
    private Iterable<RuleImportTaskEntry> queryRemainingEntries(RuleImportTask importTask) {
        return _exportImportController.createImportTaskEntriesQuery(importTask)
            .compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys())
            .select();
    }

    /**
     * No new bundle is opened here, so the controller changes the entry in whatever bundle it
     * already belongs to.
     */
    public RuleVersion getNewDraftVersionFrom(RuleImportTaskEntry entry, RuleImportSide chosenConflictSide) {
        // Both edited statuses already carry a new draft, so a second one is refused.
        if (entry.getStatus().equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT)
                || entry.getStatus().equals(RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT)) {
            throw new IllegalStateException("Already has new draft");
        }
        _exportImportController.resolveImportConflict(entry, chosenConflictSide, true);
        return entry.getNewHeadVersion();
    }

    /**
     * Exported rule versions lv query for export page and export details popup.
     */
    public LVDataHolder getExportedRules(RuleExportTask task) {
        BizRulesVersionControllerInternal versionController = ((BizRulesExportImportControllerInternal) _exportImportController).getVersionController();
        // Selects the rule versions whose ID appears in the RULEVERSION column of this task's
        // export entries.
        IQueryBeanResult<RuleVersion> queryResult = Queries.createQuery(versionController.getRuleVersionType())
            .subselect(RuleVersion.ID_PROP.get(),
                    InOperation.CompareIn,
                    _exportImportController.createExportTaskEntriesQuery(task),
                    RuleExportTaskEntry.RULEVERSION_PROP.get())
            .select();
        // Sorts by the rule name reached through the version controller's link to the rule.
        queryResult.orderBy(QuerySelectColumns.path(ImmutableList.of(versionController.getRuleLinkInfo(),
                        Rule.NAME_PROP.get())
        ));
        return new LVDataHolderBuilder()
                .withQueryResult(queryResult)
                .withVisibleIfEmpty(true)
                .build();
    }

    public void actionExistingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
        // The existing version is always opened with pending set to false, while the importing and
        // edited links pass the caller's flag.
        navigationSupport.pushRuleVersionDetailsPopup(entry.getExistingVersion(), false);
    }

    public void actionImportingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry, boolean pending) {
        navigationSupport.pushRuleVersionDetailsPopup(entry.getImportedVersion(), pending);
    }

    public void actionEditedVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry, boolean pending) {
        navigationSupport.pushRuleVersionDetailsPopup(entry.getNewHeadVersion(), pending);
    }

    public String getLabelForExistingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
        return navigationSupport.getVersionController().getLabelForExistingVersion(entry.getExistingVersion(), false);
    }

    public String getLabelForImportingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
        return navigationSupport.getVersionController().getLabelForImportEntry(entry);
    }

    public String getLabelForEditedVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
        // The edited label is built only for EDITEDRESOLVEDCONFLICT entries. The importing side
        // uses the importing-version label and the existing side the existing-version label;
        // everything else returns an empty string.
        if (isEntryEditedWithChosenSide(entry, RuleImportSide.TC_IMPORTING)) {
            return DisplayKey.get("BizRules.RuleImportDetailsPopup.LV.Edited",
                    navigationSupport.getVersionController().getLabelForImportingVersion(entry.getNewHeadVersion()));
        } else if (isEntryEditedWithChosenSide(entry, RuleImportSide.TC_EXISTING)) {
            return DisplayKey.get("BizRules.RuleImportDetailsPopup.LV.Edited",
                    navigationSupport.getVersionController().getLabelForExistingVersion(entry.getNewHeadVersion(), false));
        } else {
            return "";
        }
    }

    private boolean isEntryEditedWithChosenSide(RuleImportTaskEntry entry, RuleImportSide side) {
        // Checking the chosen side for null first prevents a NullPointerException when no side has
        // been picked.
        return entry.getStatus().equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT)
                && entry.getChosenSide() != null
                && entry.getChosenSide().equals(side);
    }
}
