// Stand-in for the host application, not module code: its server boot, which starts the platform and the module.
package hostapp;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.system.dependency.BizRulesDependencySet;
import com.elnovio.bizrules.system.database.upgrade.trigger.AddRuleTypeToRuleExportImportTaskTrigger;
import com.elnovio.bizrules.system.database.upgrade.trigger.DropRuleHeadAndRuleVersionSubtypesTrigger;
import com.elnovio.bizrules.system.dependency.BizRulesInitTab;
import com.elnovio.bizrules.system.integration.plugins.BizRulesPluginConfig;
import com.elnovio.modules.file.VirtualDirectory;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.database.upgrade.BeforeUpgradeTriggers;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.Startable;
import com.elnovio.pl.system.integration.plugins.PluginConfig;
import com.elnovio.pl.system.query.CoreFinder;
import com.elnovio.pl.system.server.InitTab;

import entity.CodeExpressionFragment;
import entity.Policy;
import entity.PolicyRule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.User;

import gw.bizrules.BizRulesExecutor;
import gw.bizrules.IBizRulesPlugin;
import gw.pl.persistence.core.Key;
import gw.plugin.lookup.Lookupable;
import gw.transaction.Transaction;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import typekey.RuleConditionType;
import typekey.RuleOperator;
import typekey.RuleStatus;
import typekey.SystemPermissionType;

/**
 * The host application's server: {@link #boot} starts the platform stand-in and then the business-rules module the
 * way the host does, {@link #shutdown} stops them. {@link #main} boots, runs the example (a rule created through the
 * module's API, approved, deployed, and fired by the triggering point for two policies) and shuts down.
 */
public final class Server {
  /** The host application's log. */
  public static final Logger LOG = LoggerFactory.getLogger("hostapp.Server");

  /** The application's security configuration file, in the configuration; read at boot when present. */
  public static final String SECURITY_CONFIG_FILE = "security-config.xml";
  /** The configuration directory of {@link #SECURITY_CONFIG_FILE}. */
  public static final VirtualDirectory SECURITY_CONFIG_DIR = new VirtualDirectory("config/security");

  /** The minor version of the application's data model from which the module's before-upgrade triggers apply. */
  public static final int BIZRULES_TRIGGERS_MINOR_VERSION = 5;

  /** Parameter values the host sets unless the JVM's system properties say otherwise. */
  private static final Map<String, String> DEFAULT_PARAMETERS = new LinkedHashMap<>();

  static {
    DEFAULT_PARAMETERS.put("BizRulesEnabled", "true");
    // the in-memory store has no bulk preload to speed up
    DEFAULT_PARAMETERS.put("PreloadBizRulesBeansCacheEnabled", "false");
  }

  private final LoggingDependencyHelper _dependencyHelper = new LoggingDependencyHelper();
  private final PolicyRulesPlugin _plugin = new PolicyRulesPlugin();
  private final HostSecurityManager _securityManager = new HostSecurityManager();
  private BizRulesVersionControllerImpl<PolicyRule> _versionController;
  private User _user;
  /** The system properties the boot set, with the values they had before (null: none). */
  private final Map<String, String> _replacedProperties = new LinkedHashMap<>();

  private Server() {
  }

  /** Boots with the default parameter values. */
  public static Server boot() throws Exception {
    return boot(new LinkedHashMap<>());
  }

  /**
   * Starts the platform stand-in and then the module.
   *
   * @param parameters config parameter values (name to value), set before the module reads them; they win over the
   *                   JVM's system properties, which win over the host's defaults; {@link #shutdown} puts the
   *                   system properties back as they were
   * @return the running server
   */
  public static Server boot(Map<String, String> parameters) throws Exception {
    Server server = new Server();
    server.start(parameters);
    return server;
  }

  private void start(Map<String, String> parameters) throws Exception {
    LOG.info("Booting the host application");
    startPlatform();
    loadTypeCodes();

    BizRulesInitTab initTab = BizRulesInitTab.getInstance();
    LOG.info("Phase: initialize logger categories");
    initTab.moduleInitializeLoggerCategories();

    LOG.info("Phase: initialize config parameters");
    DEFAULT_PARAMETERS.forEach((name, value) -> {
      if (System.getProperty(name) == null) {
        setParameter(name, value);
      }
    });
    parameters.forEach(this::setParameter);
    initTab.moduleInitializeConfigParameters();

    File securityConfig = new File(SECURITY_CONFIG_DIR.resolveSingleDir(), SECURITY_CONFIG_FILE);
    if (securityConfig.isFile()) {
      LOG.info("Reading the security configuration {}", securityConfig);
      _securityManager.readSecurityConfig(securityConfig);
    }

    LOG.info("Registering the plugin interfaces and the application's business-rules plugin");
    PluginConfig pluginConfig = PLDependencies.getPluginConfig();
    for (Class<?> pluginInterface : BizRulesPluginConfig.getPluginInterfaces()) {
      pluginConfig.registerPluginInterface(pluginInterface);
    }
    pluginConfig.unregisterPlugins(IBizRulesPlugin.class);
    pluginConfig.registerPlugin(IBizRulesPlugin.class, _plugin);
    pluginConfig.registerPluginInterface(Lookupable.class);
    pluginConfig.unregisterPlugins(Lookupable.class);
    pluginConfig.registerPlugin(Lookupable.class, new PremiumRateLookupPlugin());

    LOG.info("Setting the module's dependencies");
    _versionController = new BizRulesVersionControllerImpl<>(PolicyRule.TYPE);
    BizRulesDependencySet.setDependencies(_versionController, HostPermissionKeys.all());

    LOG.info("Phase: enter quiesce");
    initTab.moduleEnterQuiesce(_dependencyHelper);

    LOG.info("Database step: before-upgrade triggers ({} run)", BeforeUpgradeTriggers.run(List.of(
        new AddRuleTypeToRuleExportImportTaskTrigger(BIZRULES_TRIGGERS_MINOR_VERSION),
        new DropRuleHeadAndRuleVersionSubtypesTrigger(BIZRULES_TRIGGERS_MINOR_VERSION))));
    LOG.info("Database step: full upgrade done, calling the upgrade listeners");
    DatabaseDependencies.getUpgradeListenerRegistry().fullUpgradeDatabaseWorkDone();

    LOG.info("Phase: enter no daemons");
    initTab.moduleEnterNoDaemons(_dependencyHelper);
    LOG.info("The host application is up");
  }

  /** Sets a config parameter's value (the platform reads them from system properties), remembering the old one. */
  private void setParameter(String name, String value) {
    if (!_replacedProperties.containsKey(name)) {
      _replacedProperties.put(name, System.getProperty(name));
    }
    System.setProperty(name, value);
  }

  /** Starts the platform stand-in: transactions, queries, security and the user the server works as. */
  private void startPlatform() {
    LOG.info("Starting the platform stand-in");
    PLDependencies.setCoreFinder(new CoreFinder<>());
    PLDependencies.setGWSecurityManager(_securityManager);

    Key[] userKey = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      User user = new User(bundle);
      user.setUserName("su");
      user.grant(SystemPermissionType.getTypeKeys(false).toArray(new SystemPermissionType[0]));
      userKey[0] = user.getID();
    });
    _user = (User) ReadOnlyBundle.getSharedInstance().loadBean(userKey[0]);
    PLDependencies.getCommonDependencies().setDefaultUser(_user);
    LOG.info("Working as user {}", _user.getUserName());
  }

  /** Makes the application's typelist codes known to their typelists. */
  private static void loadTypeCodes() {
    LOG.info("Typelist codes: rule type {}, triggering point {}, context definition {}, action {}",
        HostRuleTypes.TC_POLICYRULE.getCode(),
        HostTriggeringPointKeys.TC_POLICYSAVED.getCode(),
        HostRuleContextDefinitionKeys.TC_POLICY.getCode(),
        HostRuleActionKeys.TC_NOTIFYUNDERWRITER.getCode());
  }

  /** Stops the module and then the platform stand-in. */
  public void shutdown() throws Exception {
    LOG.info("Shutting down the host application");
    BizRulesInitTab initTab = BizRulesInitTab.getInstance();
    LOG.info("Phase: leave no daemons");
    initTab.moduleLeaveNoDaemons(_dependencyHelper);
    LOG.info("Phase: leave quiesce");
    initTab.moduleLeaveQuiesce(_dependencyHelper);
    LOG.info("Stopping the platform stand-in");
    PLDependencies.getPluginConfig().unregisterPlugins(IBizRulesPlugin.class);
    PLDependencies.getPluginConfig().unregisterPlugins(Lookupable.class);
    _securityManager.stop();
    PLDependencies.getCommonDependencies().setDefaultUser(null);
    _replacedProperties.forEach((name, value) -> {
      if (value == null) {
        System.clearProperty(name);
      } else {
        System.setProperty(name, value);
      }
    });
    LOG.info("The host application is down");
  }

  /** The application's business-rules plugin. */
  public PolicyRulesPlugin getPlugin() {
    return _plugin;
  }

  /** The module's version controller, created by the application with its rule type. */
  public BizRulesVersionControllerImpl<PolicyRule> getVersionController() {
    return _versionController;
  }

  /** The user the server works as. */
  public User getUser() {
    return _user;
  }

  /**
   * The example: creates a policy rule through the module's API ("when the premium is above 1000, notify the
   * underwriter"), approves it (and deploys it when deployment is enabled), then fires the policy-saved triggering
   * point for each policy.
   *
   * @return what the action received
   */
  public List<NotifyUnderwriterAction.ReceivedCommand> runExample(Policy... policies) {
    RuleHead[] created = new RuleHead[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _versionController.createNewRule(bundle, PolicyRule.TYPE);
      PolicyRule rule = (PolicyRule) head.getHeadVersion().getRule();
      rule.setName("Large premium");
      rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      rule.setAvailableToRun(true);

      RuleCondition condition = rule.getRuleCondition();
      condition.setType(RuleConditionType.TC_ALLAND);
      RuleConditionLine line = condition.getOrderedRuleConditionLines().get(0);
      ((CodeExpressionFragment) line.getLeftOperand()).setCodeText(PolicyRulesPlugin.POLICY_SYMBOL + ".Premium");
      line.setOperator(RuleOperator.TC_GREATERTHAN);
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText("1000");

      RuleCommandDefinition command = rule.appendRuleCommandDefinition();
      command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandParameter message = new RuleCommandParameter(bundle);
      message.setParameterName(NotifyUnderwriterAction.MESSAGE_PARAMETER);
      CodeExpressionFragment messageText = new CodeExpressionFragment(bundle);
      messageText.setCodeText("\"Please review \" + " + PolicyRulesPlugin.POLICY_SYMBOL + ".PolicyNumber");
      message.setExpression(messageText);
      command.addToRuleCommandParameters(message);
      created[0] = head;
      LOG.info("Created rule \"{}\" ({})", rule.getName(), head.getGlobalRuleID());
    });
    String ruleId = created[0].getGlobalRuleID();

    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _versionController.loadHeadByRuleId(bundle, ruleId, false);
      _versionController.changeHeadVersionStatus(head, RuleStatus.TC_APPROVED);
      if (_versionController.isDeploymentEnabled()) {
        _versionController.deploy(bundle, head.getHeadVersion());
      }
    });
    RuleHead head = _versionController.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false);
    LOG.info("Rule {} is at version {}", ruleId, _versionController.getLabelForExistingVersion(head.getHeadVersion(), true));

    _plugin.getNotifyUnderwriterAction().clearReceivedCommands();
    for (Policy policy : policies) {
      LOG.info("Firing {} for {}", HostTriggeringPointKeys.TC_POLICYSAVED.getCode(), policy);
      BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(policy));
    }
    return _plugin.getNotifyUnderwriterAction().getReceivedCommands();
  }

  /** Boots, runs the example, prints what the action received, shuts down and exits. */
  public static void main(String[] args) throws Exception {
    Map<String, String> parameters = new LinkedHashMap<>();
    if (System.getProperty("BizRulesDeploymentEnabled") == null) {
      parameters.put("BizRulesDeploymentEnabled", "true");
    }
    if (System.getProperty("BizRulesDeploymentId") == null) {
      parameters.put("BizRulesDeploymentId", "HOST");
    }
    Server server = boot(parameters);
    try {
      Policy[] policies = new Policy[2];
      Transaction.runWithNewBundle(bundle -> {
        policies[0] = new Policy("P-1001", "CA", new BigDecimal("2500"));
        policies[1] = new Policy("P-1002", "NY", new BigDecimal("800"));
      });
      List<NotifyUnderwriterAction.ReceivedCommand> received = server.runExample(policies);
      for (Policy policy : policies) {
        System.out.println("Fired " + HostTriggeringPointKeys.TC_POLICYSAVED.getCode() + " for " + policy + " (premium " + policy.getPremium() + ")");
      }
      System.out.println("The action received " + received.size() + " command(s):");
      for (NotifyUnderwriterAction.ReceivedCommand command : received) {
        System.out.println("  " + command);
      }
    } finally {
      server.shutdown();
    }
    System.exit(0);
  }

  /** The module's services that run, in the order they were started. */
  public List<Startable> getRunningServices() {
    return _dependencyHelper._running;
  }

  /** Starts and stops the services a phase hands it, logging each and keeping those that run. */
  private static class LoggingDependencyHelper extends InitTab.DependencyHelper {
    private final List<Startable> _running = new ArrayList<>();

    @Override
    public void startModuleDependency(Startable dependency) throws Exception {
      LOG.info("Starting service {}", dependency.getClass().getSimpleName());
      super.startModuleDependency(dependency);
      _running.add(dependency);
    }

    @Override
    public void stopModuleDependency(Startable dependency) throws Exception {
      LOG.info("Stopping service {}", dependency.getClass().getSimpleName());
      super.stopModuleDependency(dependency);
      _running.remove(dependency);
    }
  }
}
