/*
 * Holds the state of a rule details page: which version of one rule head is selected, and the
 * actions that change that rule. Selection and version history live in a RuleHistoryHolder.
 * Visibility checks and labels read the selected version and ask the navigation support's version
 * controller whether it is deployed. Most write actions go through changeRuleInNewBundle, which
 * checks for concurrent edits, applies a change to the head in a fresh bundle, then reloads
 * history and reselects the latest version. A page controller is cached per selected version.
 */
package gw.bizrules.pcf;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.elnovio.commons.entity.BeanStatus;
import com.elnovio.pl.domain.persistence.core.impl.BundleInternal;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.exception.ConcurrentDataChangeException;
import com.elnovio.pl.system.internal.InternalMethods;

import entity.KeyableBean;
import entity.RuleHead;
import entity.RuleVersion;
import entity.RuleVersionDependent;
import entity.Versionable;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.management.BizRulesRollingUpgradeManager;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import pcf.api.Location;

import typekey.Rule;
import typekey.RuleActionKey;
import typekey.RuleConditionType;
import typekey.RuleStatus;

public class RuleDetailsStateHolder
{
  protected final Map<RuleActionKey, CommandDefinitionUIConfig> _uiConfigs;
  private final RuleHistoryHolder _historyHolder;
  private final BizRulesPageNavigationSupport _navigationSupport;
  private final Location _location;
  private final RuleVersionController _versionController;

  /**
   * Rebuilt only when the selected version no longer equals the one it was built for, or after
   * invalidate; it stays null while nothing is selected.
   */
  private final CachedValue<RuleVersion, RulePageController> _rulePageController = new CachedValue<RuleVersion, RulePageController>() {
    @Override
    protected RuleVersion getKey() {
      return getSelectedVersion();
    }
    @Override
    protected RulePageController createValue(RuleVersion key) {
      if (key == null) {
        return null;
      }
      return createRulePageController(key, _location);
    }
  };

  /**
   * location must be non-null. The latest version is selected at once, so a new holder starts on
   * the head's newest version.
   */
  public RuleDetailsStateHolder(RuleHead head, BizRulesPageNavigationSupport navigationSupport, Map<RuleActionKey, CommandDefinitionUIConfig> uiConfigs, Location location)
  {
    Preconditions.checkNotNull(location);
    _uiConfigs = uiConfigs;
    _historyHolder = new RuleHistoryHolder(navigationSupport.getVersionController(), head, false);
    _navigationSupport = navigationSupport;
    _location = location;
    // This instance is what getVersionController returns; the action methods below call the
    // navigation support's own version controller instead.
    _versionController = new RuleVersionController(_navigationSupport);
    _historyHolder.selectLatestVersion();
  }

  public BizRulesPageNavigationSupport getNavigationSupport() {
    return _navigationSupport;
  }

  public RulePageController getRulePageController() {
    return _rulePageController.getValue();
  }

  public RuleVersionController getVersionController()
  {
    return _versionController;
  }

  public RuleHead getHead() {
    return _historyHolder.getHead();
  }

  public boolean doesHeadExist() {
    return getHead() != null;
  }

  public boolean isImportInProgress() {
    RuleHead head = getHead();
    return head != null && head.getInProgressImportTaskEntry() != null;
  }

  public boolean isLatestVersionSelected() {
    RuleVersion selectedVersion = getSelectedVersion();
    // Latest means equal to the history holder's head version; with no selection this is false.
    return selectedVersion != null && selectedVersion.equals(_historyHolder.getHeadVersion());
  }

  public boolean isNotLatestVersionSelected() {
    RuleVersion selectedVersion = getSelectedVersion();
    return selectedVersion != null && !selectedVersion.equals(_historyHolder.getHeadVersion());
  }

  public boolean isDeleteDraftVisible() {
    RuleVersion selectedVersion = getSelectedVersion();
    // Only a draft of the latest version with exactly one parent qualifies. The
    // isLatestVersionSelected check runs first, so a null selection never reaches getStatus.
    return isLatestVersionSelected() && selectedVersion.getStatus().equals(RuleStatus.TC_DRAFT) && selectedVersion.getParents().size() == 1;
  }

  public boolean isDeleteWipVisible() {
    RuleVersion selectedVersion = getSelectedVersion();
    // Offered for the latest version only when delete-draft is not, and only if that version is
    // not deployed; the matching action resets the head to the latest deployed version.
    return isLatestVersionSelected() && !isDeleteDraftVisible() && !isDeployed(selectedVersion);
  }

  private boolean isDeployed(RuleVersion ruleVersion)
  {
    return _navigationSupport.getVersionController().isVersionDeployed(ruleVersion);
  }

  public void createDraftBasedOnSelectedVersion() {
    RuleVersion selectedVersion = getSelectedVersion();
    if (selectedVersion == null) {
      throw new IllegalStateException("No version is selected");
    }
    // Rule version dependents changed in the page's bundle outside the UI flow are dropped first,
    // so the new draft is not built on top of them.
    evictModifiedRuleVersionDependents();
    _navigationSupport.getVersionController().createNewDraft(_historyHolder.getHead(), selectedVersion);
    // Moves the selection to the latest version so the page follows the head once the draft
    // exists.
    _historyHolder.selectLatestVersion();
  }

  private void evictModifiedRuleVersionDependents() {
    BundleInternal bundle = InternalMethods.asBundleInternal(_location.getBundle());
    // Updated, inserted and removed beans are all scanned, but only RuleVersionDependent beans are
    // evicted; every other change stays in the bundle.
    Iterable<KeyableBean> changedBeans = Iterables.concat(bundle.getUpdatedBeans(), bundle.getInsertedBeans(), bundle.getRemovedBeans());
    for (KeyableBean bean : changedBeans) {
      if (!(bean instanceof RuleVersionDependent)) {
        continue;
      }
      // The log detail is built only when warnings are enabled. It lists each changed property
      // with its original value for updated beans; inserted or removed beans get an empty detail.
      if (BizRulesLoggerCategory.BIZRULES_UI.isWarnEnabled()) {
        BeanStatus status = bundle.getStatusInBundle(bean.getID());
        String detail;
        if (status.isUpdate()) {
          detail = "\n\tOriginal values: " + bean.getChangedProperties().stream()
              .map(p -> p.getName()  + " = " + bean.getOriginalValue(p))
              .collect(Collectors.joining(", "));
        } else {
          detail = "";
        }
        BizRulesLoggerCategory.BIZRULES_UI.warn("{} was modified (status:{}) outside of UI transaction. This change will be ignored.{}{}",
            bean.getIntrinsicType().getRelativeName(), status, bean, detail);
      }
      bundle.evict(bean.getID());
    }
  }

  /**
   * Requires the latest version to be selected. A non-draft first gets a new draft copied from it.
   * The touches come after that, so they apply to the new draft, not the version it was copied
   * from.
   */
  public void makeLatestVersionEditable() {
    checkThatLatestVersionSelected();
    if (getSelectedVersion().getStatus() != RuleStatus.TC_DRAFT) {
      createDraftBasedOnSelectedVersion();
    }
    getHead().touch();
    getSelectedVersion().touch();
  }

  public void makeLatestVersionAvailableToRunInNewBundle() {
    checkThatLatestVersionSelected();
    // Fails if the rule already runs; otherwise, in a new bundle, the head version is moved to
    // draft status and its rule is made available to run.
    if (getSelectedVersion().getRule().isAvailableToRun()) {
      throw new IllegalStateException("The latest version is already available to run");
    }
    changeRuleInNewBundle(head -> {
      RuleVersion headVersion = _navigationSupport.getVersionController().changeHeadVersionStatus(head, RuleStatus.TC_DRAFT);
      headVersion.getRule().setAvailableToRun(true);
      return null;
    });
  }

  private void checkThatLatestVersionSelected() {
    if (!isLatestVersionSelected()) {
      throw new IllegalStateException("The latest version must be selected");
    }
  }

  public void changeHeadVersionStatusInNewBundle(final RuleStatus newStatus) {
    changeRuleInNewBundle(new Function<RuleHead, Void>() {
      @Override
      public Void apply(RuleHead head) {
        _navigationSupport.getVersionController().changeHeadVersionStatus(head, newStatus);
        return null;
      }
    });
  }

  public void deleteDraftInNewBundle() {
    changeRuleInNewBundle(head -> {
      _navigationSupport.getVersionController().deleteDraft(head);
      return null;
    });
  }

  public void deleteWipInNewBundle() {
    changeRuleInNewBundle(head -> {
      _navigationSupport.getVersionController().resetHeadToLatestDeployedVersion(head);
      return null;
    });
  }

  public boolean isDeploymentEnabled() {
    return _navigationSupport.getVersionController().isDeploymentEnabled();
  }

  public boolean isSelectedVersionDeployable() {
    RuleHead head = getHead();
    RuleVersion selectedVersion = getSelectedVersion();
    return isDeploymentEnabled() && head != null && selectedVersion.getStatus().equals(RuleStatus.TC_APPROVED)
        && selectedVersion.equals(head.getHeadVersion())  && !isDeployed(selectedVersion);
  }

  protected void deploySelectedVersion(boolean isRollingUpgradeInProgress) {
    changeRuleInNewBundle(head -> {
          // The boolean argument is not read here; deployment runs in the new bundle of the copied
          // head.
          _navigationSupport.getVersionController().deploy(head.getBundle(), getSelectedVersion());
      return null;
    });
  }

  public void deploySelectedVersion() {
    // While a rolling upgrade is started in the database, the version details popup for the head
    // version is shown instead of deploying directly.
    if (BizRulesRollingUpgradeManager.getInstance().isRollingUpgradeProcessStartedInDB()) {
      _navigationSupport.pushRuleVersionDetailsPopup(_historyHolder.getHead().getHeadVersion(), false);
    } else {
      deploySelectedVersion(false);
    }
  }

  public String getDeployConfirmationText() {
    return getSelectedVersion().getRule().isAvailableToRun() ?
           DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.DeployVersionAvailableConfirmation") :
           DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.DeployVersionUnavailableConfirmation");
  }

  private void changeRuleInNewBundle(final Function<RuleHead, Void> block) {
    // The rule subtype is read before the transaction because the head version may be gone
    // afterwards; it picks which rules list page to open.
    final Rule ruleSubTypeKey = (Rule) _historyHolder.getHead().getHeadVersion().getRule().getIntrinsicType().getSubtypeTypeKey();
    Transaction.runWithNewBundle((Bundle bundle) -> {
      RuleHead origHead = _historyHolder.getHead();
      // Checked inside the new-bundle block, so a concurrent change throws before the head is
      // added or the block runs.
      verifyNoConcurrentChange(origHead);
      // The block always works on the head copied into the new bundle, never on the page's own
      // instance.
      RuleHead head = bundle.add(origHead);
      block.apply(head);
    });
    // Load the version again, as the current one may be deleted

    _historyHolder.refresh();
    _historyHolder.selectLatestVersion();
    // Null here means no version is left to select, so the page leaves for the rules list of the
    // same subtype.
    if (getSelectedVersion() == null) {
      _navigationSupport.goToRulesListPage(ruleSubTypeKey);
    }
  }


  public RuleVersion getSelectedVersion() {
    return _historyHolder.getSelectedVersion();
  }

  public void setSelectedVersion(RuleVersion newSelectedVersion) {
    _historyHolder.setSelectedVersion(newSelectedVersion);
  }

  protected RulePageController createRulePageController(RuleVersion ruleVersion, Location location)
  {
    return new RulePageController(ruleVersion, _uiConfigs, location, null);
  }

  public void beforeUpdate() {
    RuleVersion headVersion = getHead().getHeadVersion();
    if (headVersion != null) {
      entity.Rule rule = headVersion.getRule();
      if (rule != null) {
        rule.removeEmptyRuleVariables();
        // Empty rule variables are removed first; a condition of type always-true also has its
        // condition lines cleared before saving.
        if (RuleConditionType.TC_ALWAYSTRUE.equals(rule.getRuleCondition().getType())) {
          rule.removeAllConditionLines();
        }
      }

      // Only versions already stored are checked against the database; a new head version has
      // nothing stored to compare with.
      if (!headVersion.isNew()) {
        verifyNoConcurrentChange(getHead());
      }
    }
    // Forces the next getRulePageController call to build a fresh controller even when the
    // selected version is unchanged.
    _rulePageController.invalidate();
  }

  private void verifyNoConcurrentChange(RuleHead origHead) {
    if (wasBeanUpdatedConcurrently(origHead) || wasBeanUpdatedConcurrently(origHead.getHeadVersion())) {
      throw new ConcurrentDataChangeException();
    }
  }

  /**
   * Reloads the bean through the shared read-only bundle. It counts as changed when it is gone, no
   * longer equal, or its stored bean version differs from this bean's original one. Example:
   * loaded at bean version 3, someone else saves making it 4, so 3 versus 4 returns true.
   */
  private boolean wasBeanUpdatedConcurrently(Versionable myBean) {
    Versionable reloadedBean = (Versionable) ReadOnlyBundle.getSharedInstance().loadBean(myBean.getID());
    return reloadedBean == null ||
               !myBean.equals(reloadedBean) ||
               !Objects.equals(myBean.getOriginalValue(Versionable.BEANVERSION_DYNPROP.get(myBean.getIntrinsicType())), reloadedBean.getBeanVersion());
  }

  public void afterCancel() {
    _historyHolder.refresh();
    _rulePageController.invalidate();
  }

  public List<RuleVersion> getHistory() {
    return _historyHolder.getAllVersions();
  }

  public String formatVersion(RuleVersion version) {
    return _navigationSupport.getVersionController().getLabelForExistingVersion(version, true);
  }

  public static String getRuleName(RuleHead head) {
    // Returns null for a head with no bundle or no head version; an empty rule name also becomes
    // null.
    if (head.getBundle() == null || head.getHeadVersion() == null) {
      return null;
    }
    return Strings.emptyToNull(head.getHeadVersion().getRule().getName());
  }

  public String getEnableDisableToggleConfirmationText() {
    // A deployed, disabled version whose head rule is invalid gets its own warning; otherwise the
    // text follows whether the selected rule currently runs.
    if (isDeploymentEnabled() && isDeployed(getSelectedVersion())
            && !getSelectedVersion().getRule().isAvailableToRun() && !getHead().getHeadVersion().getRule().isValid()) {
      return DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.EnableDisableVersionConfirmation.InvalidDeployed");
    }
    return getSelectedVersion() != null && getSelectedVersion().getRule().isAvailableToRun() ?
            DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.DisableVersionConfirmation") :
            DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.EnableVersionConfirmation");
  }

  public String getEnableDisableToggleLabel() {
    return getSelectedVersion() != null && getSelectedVersion().getRule().isAvailableToRun() ?
            DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.Disable") :
            DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.Enable");
  }

  public boolean isEnableDisableToggleVisible() {
    // Needs the latest selection, no running import and edit permission. Then either deployment is
    // off, the version is not deployed, or it is deployed and the user may also approve and
    // deploy, since toggling a deployed version redeploys it.
    return getSelectedVersion() != null && isLatestVersionSelected() &&
            !isImportInProgress() && RulePermissionUIHelper.canEditRule(getSelectedVersion()) &&
            (!isDeploymentEnabled() || !isDeployed(getSelectedVersion()) ||
            isDeployed(getSelectedVersion())
            && RulePermissionUIHelper.canApproveRule(getSelectedVersion())
            && RulePermissionUIHelper.canDeployRule(getSelectedVersion()));
  }


  public void toggleEnableOrDisableSelectedVersion() {
    verifyNoConcurrentChange(getHead());
    // Deployment off, an undeployed version, or enabling an invalid rule takes the plain path:
    // flip availability and commit without deploying. Any other case redeploys through
    // toggleAndDeploy.
    if (!isDeploymentEnabled() || !isDeployed(getSelectedVersion())
            || (!getHead().getHeadVersion().getRule().isValid() && !getSelectedVersion().getRule().isAvailableToRun())) {
      makeLatestVersionEditable();
      getSelectedVersion().getRule().setAvailableToRun(!getSelectedVersion().getRule().isAvailableToRun());
      getSelectedVersion().getRule().getBundle().commit();
    } else {
      toggleAndDeploy();
    }
  }

  private void updateValidationInfo() {
    // The rule is marked valid only when computeIsValid returns an empty result.
    getHead().getHeadVersion().getRule().getValidationInfo().setValid(
            com.elnovio.bizrules.system.internal.InternalMethods.asRuleInternal(getHead().getHeadVersion().getRule()).computeIsValid().isEmpty());
  }

  /**
   * The order matters: make a draft, flip availability, approve, recompute validity, then deploy
   * in the current transaction and commit. History is reloaded last so the selection points at the
   * stored head version.
   */
  private void toggleAndDeploy() {
    makeLatestVersionEditable();
    getSelectedVersion().getRule().setAvailableToRun(!getSelectedVersion().getRule().isAvailableToRun());
    _navigationSupport.getVersionController().changeHeadVersionStatus(getHead(), RuleStatus.TC_APPROVED);
    updateValidationInfo();
    _navigationSupport.getVersionController().deploy(Transaction.getCurrent(), getHead().getHeadVersion());
    Transaction.getCurrent().commit();
    _historyHolder.refresh();
    _historyHolder.selectLatestVersion();
  }

  public typekey.RuleExecutionStatus getExecutionStatus() {
    return GWRuleHeadEnhancement.getExecutionStatus(getHead(), _navigationSupport.getVersionController());
  }

  /**
   * Lazily computes a value from a key and keeps it until the key changes or invalidate is called.
   */
  private abstract static class CachedValue<Key, Value> {
    private boolean _initialized;
    private Key _key;
    private Value _value;

    public final Value getValue() {
      Key curKey = getKey();
      // Objects.equals allows null keys, so a null key is cached too and createValue is not called
      // again until the key changes.
      if (!_initialized || !Objects.equals(_key, curKey)) {
        _value = createValue(curKey);
        _key = curKey;
        _initialized = true;
      }
      return _value;
    }

    public final void invalidate() {
      // Only the flag is cleared; the old value is kept until the next getValue replaces it.
      _initialized = false;
    }

    protected abstract Key getKey();

    protected abstract Value createValue(Key curKey);
  }
}
