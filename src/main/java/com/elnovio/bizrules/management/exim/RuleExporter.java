package com.elnovio.bizrules.management.exim;

import static gw.bizrules.BizRulesLoggerCategory.BIZRULES_EXPORT;
import static gw.bizrules.BizRulesLoggerCategory.BIZRULES_VALIDATION;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.management.exim.validation.RuleChecksum;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.system.profiler.BizRuleProfilerTag;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.KeyableBean;
import entity.RuleExportTask;

import gw.api.locale.DisplayKey;
import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.api.profiler.ProfilerTag;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Component with the role of exporting Biz Rule data to persistent storage managed by implementing subclasses.
 *
 * <p> Implementing subclasses define how the rule data are written to storage, by implementing
 * methods like {@link #saveDatamodelChecksum(DatamodelChecksum)} and {@link #saveVersionGraph(String,
 * RuleVersionGraph, Consumer)}. Iterating over rules and their associated version graphs is done in this class.
 *
 * <p> Actions returned by {@link #getActions()} should always be executed in the order that they were returned.
 *
 * <p> As well as the rule data themselves, the exported data include:
 * <ul>
 * <li> A checksum of the datamodel present at the time of the export.
 * <li> A checksum of each rule.
 * </ul>
 */
public abstract class RuleExporter
{
  /**
   * Supplies the task key, the controller, termination checks and progress notifications that
   * every action uses.
   */
  private final RuleExportCallback _exportCallback;
  /**
   * Available to subclasses for walking the beans of a version graph while saving it.
   */
  protected final RuleVersionIterator.Factory _iteratorFactory = new RuleExportImportVersionIteratorFactory();
  /**
   * Maps rule ID to head version ID. LoadRuleMetadataAction fills it, and every later action reads
   * it, so that action must run first.
   */
  private Map<String, String> _exportingHeadVersions;
  /**
   * ExportRulesAction and ExportRulesChecksumAction each assign a new list here.
   * ExportRuleMetadataAction and PublishExportAction read it.
   */
  private Collection<RuleMetadata> _localMetadata;

  protected RuleExporter( RuleExportCallback exportCallback )
  {
    _exportCallback = exportCallback;
  }

  /**
   * Get the actions which should be done in order to perform the export. The actions should be performed in the
   * order in which the list is returned.
   *
   * @return A list of actions, returned in the order that they must be performed, which export all necessary data.
   */
  public List<BatchProcessAction> getActions() {
    // The order carries data between steps. Loading fills _exportingHeadVersions, and rule export
    // builds _localMetadata before it is saved. Publishing comes last, so the task is marked
    // completed only after the other steps have run.
    final ImmutableList.Builder<BatchProcessAction> actions = ImmutableList.<BatchProcessAction>builder()
        .add( new LoadRuleMetadataAction() )
        .add( new ExportDatamodelChecksumAction() )
        .add( new ExportRulesAction() )
        .add( new ExportRuleMetadataAction() )
        .add( new ExportRulesChecksumAction() )
        .add( new PublishExportAction() );

    // Subclasses add cleanup by overriding createCleanupAction. A null result adds no action.
    final BatchProcessAction cleanupAction = createCleanupAction();
    if( cleanupAction != null )
    {
      actions.add( cleanupAction );
    }

    return actions.build();
  }

  /**
   * Create the action responsible for cleanup.
   * <p> The action will be called after the {@link PublishExportAction} action if not null.
   */
  protected BatchProcessAction createCleanupAction()
  {
    return null;
  }
  
  /**
   * Save the datamodel checksum.
   */
  protected abstract void saveDatamodelChecksum( DatamodelChecksum datamodelChecksum );
  
  /**
   * Save a list of rule checksums.
   * 
   * @param ruleChecksums The checksums of the exported rules.
   */
  protected abstract void saveRulesChecksum( Collection<RuleChecksum> ruleChecksums );

  /**
   * Compute the rule checksum for the given {@code ruleVersionGraph}.
   * <p> Note that the given {@code ruleVersionGraph} will always be built with a head.
   */
  protected abstract long getRuleChecksum( RuleVersionGraph<Key> ruleVersionGraph );

  /**
   * Save {@code metadata} to a location defined by the implementing subclass.
   */
  protected abstract void saveMetadata( Collection<RuleMetadata> metadata );

  /**
   * Save the given {@code ruleVersionGraph} to a format dependent on the implementing subclass. The exported rule
   * version graph should preserve its head. Implementing subclasses should traverse the entire version graph and
   * save it to storage.
   * <p> Note that each graph will be built with a head node.
   *
   * @param ruleID              The ID of the rule being exported.
   * @param ruleVersionGraph    The rule version graph to export.
   * @param exportedBeanVisitor A visitor receiving versions that have been exported. Implementers can use it to track
   *                            the exported data.
   */
  protected abstract void saveVersionGraph( String ruleID,
                                            RuleVersionGraph<Key> ruleVersionGraph,
                                            Consumer<KeyableBean> exportedBeanVisitor );

  /**
   * Publish the result of the export for the given {@code ruleExportTask}. This represents the final step of the
   * export process. Does nothing by default.
   */
  protected void publishResult( final RuleExportTask ruleExportTask )
  {
  }

  /**
   * Each action runs in its own new bundle, so the task is loaded again into that bundle.
   */
  private RuleExportTask loadRuleExportTask( final Bundle bundle )
  {
    return (RuleExportTask)bundle.loadBean( _exportCallback.getTaskKey() );
  }

  /**
   * This action loads the IDs of the rules to
   * export and their head versions for the export task, which correspond to the rules that are ready for
   * export.
   */
  private class LoadRuleMetadataAction implements BatchProcessAction
  {
    @Override
    public void act()
    {
      // The task is loaded inside the bundle, but the fetched map is kept on the exporter for the
      // actions that follow.
      Transaction.runWithNewBundle( bundle -> {
        final RuleExportTask task = loadRuleExportTask( bundle );
        _exportingHeadVersions = _exportCallback.getExportImportController().fetchRuleMetadataForExport( task );
      } );

      // If no rule is ready, the batch stops here with a user-facing message, before any checksum
      // or rule data is saved.
      if( _exportingHeadVersions.isEmpty() )
      {
        throw new UserDisplayableException( DisplayKey.get( "BizRules.Export.NoRuleIsReadyToExport" ) );
      }

      BIZRULES_EXPORT.info( "Metadata was loaded for {} exporting rules.", _exportingHeadVersions.size() );
    }

    @Override
    public String getDescription()
    {
      return DisplayKey.get( "BizRules.Export.Action.LoadRuleMetadata" );
    }

    @Override
    public ProfilerTag getProfilerTag()
    {
      return BizRuleProfilerTag.LOAD_LOCAL_RULE_METADATA;
    }
  }

  /**
   * This action calculates the checksum of the source datamodel and saves it through the exporting subclass.
   */
  private class ExportDatamodelChecksumAction implements BatchProcessAction
  {
    @Override
    public void act()
    {
      // The checksum is computed when this action runs, so it reflects the datamodel at export
      // time.
      saveDatamodelChecksum( new DatamodelChecksum() );
    }

    @Override
    public String getDescription()
    {
      return DisplayKey.get( "BizRules.Export.Action.ExportDatamodelChecksum" );
    }

    @Override
    public ProfilerTag getProfilerTag()
    {
      return BizRuleProfilerTag.EXPORT_DATAMODEL_CHECKSUM;
    }
  }
  
  /**
   * This action computes and saves the checksums of all rules identified by {@link LoadRuleMetadataAction}.
   */
  private class ExportRulesChecksumAction implements BatchProcessAction
  {

    @Override
    public void act()
    {
      BIZRULES_VALIDATION.info( "Exporting {} rules checksums.", _exportingHeadVersions.size() );

      final BizRulesExportImportControllerInternal controller = _exportCallback.getExportImportController();
      _localMetadata = new ArrayList<RuleMetadata>( _exportingHeadVersions.size() );
      
      List<RuleChecksum> ruleChecksums = new ArrayList<>(_exportingHeadVersions.size());
      for( Map.Entry<String, String> entry : _exportingHeadVersions.entrySet() )
      {
        // Checked once per rule, so a termination request stops the loop between rules.
        _exportCallback.failIfTerminateRequested();

        final String ruleId = entry.getKey();
        final String versionId = entry.getValue();
        BIZRULES_VALIDATION.trace( "Exporting {} rule checksum, lastVersionId: {}", ruleId, versionId );
        // Each rule gets its own profiler frame and its own bundle, so beans loaded for one rule
        // are not held while later rules are processed.
        try( ProfilerFrame frame = Profiler.push( BizRuleProfilerTag.CALCULATE_RULES_CHECKSUM ) )
        {
          Transaction.runWithNewBundle( bundle -> {
            // The head is pinned to the version recorded by LoadRuleMetadataAction. This is the
            // same head ExportRulesAction uses for that rule.
            final RuleVersionGraph<Key> versionGraph = controller.getVersionController()
                .fetchVersionGraph( ruleId, Optional.of( bundle ) )
                .withHead( versionId )
                .build();

            ruleChecksums.add(new RuleChecksum(ruleId, getRuleChecksum( versionGraph )));
          } );
        }
        
        saveRulesChecksum( ruleChecksums );
      }
    }

    @Override
    public String getDescription()
    {
      return DisplayKey.get( "BizRules.Export.Action.ExportRulesChecksumAction");
    }

    @Override
    public ProfilerTag getProfilerTag()
    {
      return BizRuleProfilerTag.CALCULATE_RULES_CHECKSUM;
    }
  }  
  
  /**
   * This action saves the rule IDs and head versions collected by {@link ExportRulesAction}.
   */
  private class ExportRuleMetadataAction implements BatchProcessAction
  {
    @Override
    public void act()
    {
      saveMetadata( _localMetadata );
    }

    @Override
    public String getDescription()
    {
      return DisplayKey.get( "BizRules.Export.Action.ExportRuleMetadata" );
    }

    @Override
    public ProfilerTag getProfilerTag()
    {
      return BizRuleProfilerTag.EXPORT_RULE_METADATA;
    }
  }

  /**
   * This action exports all rules identified by {@link LoadRuleMetadataAction}.
   */
  private class ExportRulesAction extends MultiOperationBatchProcessAction
  {
    public ExportRulesAction()
    {
      super( _exportCallback );
    }

    @Override
    public void act()
    {
      BIZRULES_EXPORT.info( "Exporting {} rules.", _exportingHeadVersions.size() );

      // The progress total is one operation per rule. incrementOperationsCompleted advances it
      // once per rule.
      setOperationsExpected( _exportingHeadVersions.size() );
      final BizRulesExportImportControllerInternal controller = _exportCallback.getExportImportController();
      _localMetadata = new ArrayList<RuleMetadata>( _exportingHeadVersions.size() );
      for( Map.Entry<String, String> entry : _exportingHeadVersions.entrySet() )
      {
        _exportCallback.failIfTerminateRequested();
        final String ruleId = entry.getKey();
        final String versionId = entry.getValue();
        // The visitor fills this as saveVersionGraph reports beans. Only the public IDs of
        // DeployedRuleTag beans are kept.
        final Set<String> exportedDeployedTagIds = new HashSet<>();
        BIZRULES_EXPORT.trace( "Exporting {} rule, lastVersionId: {}", ruleId, versionId );
        try( ProfilerFrame frame = Profiler.push( BizRuleProfilerTag.EXPORT_ONE_RULE ) )
        {
          Transaction.runWithNewBundle( bundle -> {
            final RuleVersionGraph<Key> versionGraph = controller.getVersionController()
                .fetchVersionGraph( ruleId, Optional.of( bundle ) )
                .withHead( versionId )
                .build();

            // The visitor sees only the beans the subclass chooses to report, so the recorded tag
            // IDs depend on that subclass.
            saveVersionGraph( ruleId, versionGraph, bean -> {
              if( bean instanceof DeployedRuleTag )
              {
                exportedDeployedTagIds.add( bean.getPublicID() );
              }
            } );
          } );
        }

        // Added only after the bundle block returns. A rule whose save throws never gets a
        // metadata entry.
        _localMetadata.add( new RuleMetadata( ruleId, versionId, exportedDeployedTagIds ) );

        incrementOperationsCompleted();
        // The callback is notified after progress is counted, once per exported rule.
        _exportCallback.ruleExported();
      }
    }

    @Override
    protected String getActionDescription()
    {
      return DisplayKey.get( "BizRules.Export.Action.ExportRules" );
    }

    @Override
    public ProfilerTag getProfilerTag()
    {
      return BizRuleProfilerTag.EXPORT_RULES;
    }
  }

  /**
   * This action finalises the export process.
   *
   * <p> It sets the {@code BatchProcessCompleted} time on the export task and publishes the result.
   */
  private class PublishExportAction implements BatchProcessAction
  {
    @Override
    public void act()
    {
      BIZRULES_EXPORT.info( "Publishing export result for {} rules.", _localMetadata.size() );
      Transaction.runWithNewBundle( new Transaction.BlockRunnable()
      {
        @Override
        public void run( final Bundle bundle ) {
          final RuleExportTask ruleExportTask = loadRuleExportTask( bundle );
          // Checked again with the task loaded in this bundle. A termination request here keeps
          // the task from being marked completed.
          _exportCallback.failIfTerminateRequested( ruleExportTask );
          // The completion time comes from the platform system clock, not the JVM clock directly.
          ruleExportTask.setBatchProcessCompleted( PLDependencies.getSystemClock().getDateTime() );
          // Runs in the same bundle, so any task changes made by a subclass commit together with
          // the completion time.
          publishResult( ruleExportTask );
        }
      } );
    }

    @Override
    public String getDescription()
    {
      return DisplayKey.get( "BizRules.Export.Action.PublishExport" );
    }

    @Override
    public ProfilerTag getProfilerTag()
    {
      return BizRuleProfilerTag.PUBLISH_EXPORT;
    }
  }
}
