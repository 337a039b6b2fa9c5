/*
 * Imports bootstrap business rules from rule files in a configured directory, but only when a
 * config flag is on and the database started empty. start runs importAllRules inside a new bundle
 * as super user, then reports the default-data import only if the _imported flag was set. For each
 * matching file, every metadata entry has its rule versions imported into the bundle first. A head
 * is then created pointing at the head version, which is found among that bundle's beans.
 * _imported is shared by start, stop and isImported.
 */
package com.elnovio.bizrules.config;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.exim.RuleMetadata;
import com.elnovio.bizrules.management.exim.file.RuleFileFormatSupport;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.modules.file.VirtualDirectory;
import com.elnovio.pl.system.bundle.TransactionUtil;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.database.upgrade.step.DefaultDataFileImporterImpl;
import com.elnovio.pl.system.dependency.Startable;

import entity.KeyableBean;
import entity.RuleHead;
import entity.RuleVersion;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.pl.persistence.core.Bundle;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

public class BizRulesBootstrapDataImporter implements Startable {
  /**
   * Set once a directory that exists yields a non-null file array, even an empty one. stop clears
   * it so the next start begins unset.
   */
  private boolean _imported = false;

  public static void init() {
    BizRulesDependencies.setBizRulesBootstrapDataImporter(new BizRulesBootstrapDataImporter());
  }

  @VisibleForTesting
  BizRulesBootstrapDataImporter() {}

  @Override
  public void start() throws Exception {
    // The && short-circuits, so the database is asked about an empty start only when the config
    // flag is true.
    if ((Boolean) BizRulesConfigParameters.BizRulesImportBootstrapRules.getValue() && isStartedFromEmptyDB()) {
      // Every rule version and head created during the import goes into the single bundle this
      // call passes to importAllRules.
      TransactionUtil.runWithNewBundleAsSuperUser(this::importAllRules);
      // Read after the bundle work returns, so it reflects whether importAllRules reached
      // processing.
      if (_imported) {
        DefaultDataFileImporterImpl.callDefaultDataImported();
      }
    }
  }

  @Override
  public void stop() throws Exception {
    _imported = false;
  }

  /**
   * Protected so tests can override the database check.
   */
  @VisibleForTesting
  protected boolean isStartedFromEmptyDB() {
    return DatabaseDependencies.getDatabase().isStartedFromEmptyDB();
  }

  public boolean isImported() {
    return _imported;
  }

  private void importAllRules(Bundle bundle) {
    VirtualDirectory bizRulesDir = getRulesImportBootstrapDirectory();
    // If the directory is missing, nothing is imported and _imported stays false.
    if (bizRulesDir.exists()) {
      File sampleRulesDir = bizRulesDir.resolveSingleDir();
      // File.listFiles returns null when the path is not a directory or cannot be read, and an
      // empty array when nothing matches. An empty array still sets _imported.
      File[] files = getRuleImportFilesIn(sampleRulesDir);
      if (files != null) {
        processRulesImportFiles(bundle, sampleRulesDir, files);
        _imported = true;
      }
    }
  }
   
  @VisibleForTesting
  final File[] getRuleImportFilesIn(File directory) {
    // A plain, case-sensitive suffix test with no dot, so both "a.gwrules" and "agwrules" match
    // but "a.GWRULES" does not.
    return directory.listFiles((dir, name) -> name.endsWith("gwrules"));
  }
  
  private void processRulesImportFiles(Bundle bundle, File sampleRulesDir, File[] ruleImportFiles) {
    BizRulesVersionControllerInternal versionController = BizRulesDependencies.getBizRulesVersionController();
    for (File ruleImportFile : ruleImportFiles) {
      // try-with-resources closes each file's support after its metadata is processed, also when
      // an exception escapes.
      try (RuleFileFormatSupport fileFormatSupport = RuleFileFormatSupport.extractFrom(ruleImportFile)) {
        for (RuleMetadata ruleMetadata : fileFormatSupport.readMetadata()) {
          importRuleVersions(versionController, bundle, fileFormatSupport, ruleMetadata);
        }
      } catch (IOException ex) {
        // The first file that fails stops the loop, and beans created from earlier files are
        // already in the bundle.
        throw new RuntimeException("Unable to open rules import file [" + ruleImportFile.getName() +
            "]. Please check the rules directory [" + sampleRulesDir.getPath() +
            "] for invalid rules import files", ex);
      }
    }
  }

  @VisibleForTesting
  final void importRuleVersions(BizRulesVersionControllerInternal versionController, Bundle bundle,
                                RuleFileFormatSupport fileFormatSupport, RuleMetadata ruleMetadata) {
    String ruleId = ruleMetadata.getRuleID();
    BizRulesLoggerCategory.BIZRULES_IMPORT.trace("Processing rule {}.", ruleId);
    // Must run before createRuleHead, because the head version is looked up among the beans this
    // import put into the bundle.
    fileFormatSupport.importBootstrapRuleVersions(versionController.getRuleLinkInfo(), bundle, ruleId);
    createRuleHead(versionController, bundle, ruleMetadata.getHeadVersionID());
  }

  @VisibleForTesting
  final void createRuleHead(BizRulesVersionControllerInternal versionController, Bundle bundle, String headVersionID) {
    // Throws IllegalArgumentException if no rule version in the bundle carries this global version
    // ID.
    RuleVersion headVersion = findRuleVersionInBundle(bundle, headVersionID);
    RuleHead head = versionController.createNewEmptyHead(bundle, headVersion.getGlobalRuleID());
    versionController.changeHeadVersionRaw(head, headVersion);
  }

  @Nonnull
  private static RuleVersion findRuleVersionInBundle(Bundle bundle, String publicId) {
    // Linear scan over every RuleVersion bean in the bundle, comparing each bean's global version
    // ID with the requested one.
    for (KeyableBean bean : bundle.getBeansByRootType(RuleVersion.TYPE.get())) {
      RuleVersion version = (RuleVersion) bean;
      if (version.getGlobalVersionID().equals(publicId)) {
        return version;
      }
    }
    throw new IllegalArgumentException("Rule-version not found: " + publicId);
  }

  @VisibleForTesting
  final VirtualDirectory getRulesImportBootstrapDirectory() {
    return BizRulesConfigResourceKeys.BUSINESS_RULES_IMPORT_DIR.getDir();
  }
}
