/*
 * A prepared rule export: it lists the drafts it leaves out, can return a request with no
 * exclusions, and starts the export to file, returning its RuleExportTask.
 */
package gw.bizrules.management;

import entity.RuleExportTask;
import entity.RuleVersion;

import java.util.List;

public interface RuleExportRequest {
  List<ExcludedDraftInfo> getExclusions();

  RuleExportRequest makeSureNoExclusions();

  RuleExportTask startExportToFile();

  RuleExportTask startSynchronousExportToFile();

  /**
   * Immutable record of one excluded draft version, its related exporting version, and a
   * deployment-uncertainty flag.
   */
  static class ExcludedDraftInfo {
    private final RuleVersion _draftVersion;
    private final RuleVersion _exportingVersion;
    private final boolean _deploymentUncertainty;

    public ExcludedDraftInfo(
      RuleVersion draftVersion, RuleVersion exportingVersion, boolean deploymentUncertainty
    ) {
      _draftVersion = draftVersion;
      _exportingVersion = exportingVersion;
      _deploymentUncertainty = deploymentUncertainty;
    }

    public RuleVersion getDraftVersion() {
      return _draftVersion;
    }

    public RuleVersion getExportingVersion() {
      return _exportingVersion;
    }

    public boolean isDeploymentUncertainty() {
      return _deploymentUncertainty;
    }
  }
}
