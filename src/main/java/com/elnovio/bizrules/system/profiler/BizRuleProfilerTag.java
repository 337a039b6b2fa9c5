/*
 * Defines named ProfilerTag constants for business rules work such as loading metadata, exporting,
 * importing, publishing, autocomplete and Gosu compilation. Each tag is a shared static final
 * instance, created when the class is initialized.
 */
package com.elnovio.bizrules.system.profiler;

import gw.api.profiler.ProfilerTag;

public class BizRuleProfilerTag {
  /**
   * The private constructor leaves the class usable only as a holder of these constants.
   */
  private BizRuleProfilerTag() {
  }

  /**
   * Each tag is built from its own string, which need not match the field name. For example,
   * CALCULATE_RULES_CHECKSUM's string ends in Action, and BIZ_RULES_COMPILE_GOSU's string does not
   * start with BizRule.
   */
  public static final ProfilerTag LOAD_LOCAL_RULE_METADATA = new ProfilerTag("BizRuleLoadLocalRuleMetadata");
  public static final ProfilerTag LOAD_REMOTE_DATAMODEL_CHECKSUM = new ProfilerTag("BizRuleLoadRemoteDatamodelChecksum");
  public static final ProfilerTag LOAD_REMOTE_RULE_METADATA = new ProfilerTag("BizRuleLoadRemoteRuleMetadata");
  public static final ProfilerTag EXTRACT_RULES_FROM_FILE = new ProfilerTag("BizRuleExtractRulesFromFile");
  public static final ProfilerTag EXPORT_DATAMODEL_CHECKSUM = new ProfilerTag("BizRuleExportDatamodelChecksum");
  public static final ProfilerTag CALCULATE_RULES_CHECKSUM = new ProfilerTag("BizRuleCalculateRulesChecksumAction");
  public static final ProfilerTag EXPORT_RULE_METADATA = new ProfilerTag("BizRuleExportRuleMetadata");
  public static final ProfilerTag EXPORT_RULES = new ProfilerTag("BizRuleExportRules");
  public static final ProfilerTag EXPORT_ONE_RULE = new ProfilerTag("BizRuleExportOneRule");
  public static final ProfilerTag PUBLISH_EXPORT = new ProfilerTag("BizRulePublishExport");
  public static final ProfilerTag IMPORT_RULES = new ProfilerTag("BizRuleImportRules");
  public static final ProfilerTag IMPORT_ONE_RULE = new ProfilerTag("BizRuleImportOneRule");
  public static final ProfilerTag PUBLISH_IMPORT = new ProfilerTag("BizRulePublishImport");
  public static final ProfilerTag DELETE_TMP_DIRECTORY = new ProfilerTag("BizRuleDeleteTmpDirectory");
  public static final ProfilerTag RULES_AUTOCOMPLETE = new ProfilerTag("BizRulesAutocomplete");
  public static final ProfilerTag BIZ_RULES_COMPILE_GOSU = new ProfilerTag("CompileBizRuleGosuCode");
}
