/*
 * Plugs the rules export/import batch process into the platform batch process factory. init
 * publishes a new instance through BizRulesDependencies. start registers it with the factory when
 * that factory is Extendable, and stop unregisters it; in any other case each logs a warning
 * instead. Once registered, the factory can ask handlesType and createBatchProcess, which
 * recognise only TC_BIZRULESEXPORTIMPORT.
 */
package com.elnovio.bizrules.system.batchprocessing;

import com.elnovio.bizrules.management.exim.BizRulesExportImportBatchProcess;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.batchprocessing.BatchProcessFactory;
import com.elnovio.pl.system.batchprocessing.BatchProcessFactoryExtension;
import com.elnovio.pl.system.dependency.Extendable;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.Startable;

import gw.bizrules.BizRulesLoggerCategory;
import gw.processes.BatchProcess;

import typekey.BatchProcessType;

public class BizRulesBatchProcessFactoryExtension implements BatchProcessFactoryExtension, Startable {

  public static void init() {
    BizRulesDependencies.setBatchProcessFactoryExtension(new BizRulesBatchProcessFactoryExtension());
  }

  public void start() throws Exception {
    BatchProcessFactory factory = PLDependencies.getBatchProcessFactory();
    if (factory instanceof Extendable) {
      ((Extendable) factory).registerExtension(this);
    } else {
      // The warning names the factory class, or "null" when none is set, and start returns
      // normally without registering.
      BizRulesLoggerCategory.BIZRULES.warn("Found non-extendable batch process factory of type " + (factory != null ? factory.getClass().getName() : "null"));
    }
  }

  @Override
  public void stop() throws Exception {
    BatchProcessFactory factory = PLDependencies.getBatchProcessFactory();
    if (factory instanceof Extendable) {
      ((Extendable) factory).unregisterExtension(this);
    } else {
      BizRulesLoggerCategory.BIZRULES.warn("Found non-extendable batch process factory of type " + (factory != null ? factory.getClass().getName() : "null"));
    }
  }

  @Override
  public boolean handlesType(BatchProcessType batchProcessType) {
    // equals is called on the argument, so the type passed in must not be null.
    return batchProcessType.equals(BatchProcessType.TC_BIZRULESEXPORTIMPORT);
  }

  @Override
  public BatchProcess createBatchProcess(BatchProcessType batchProcessType, Object[] args) {
    if (batchProcessType.equals(BatchProcessType.TC_BIZRULESEXPORTIMPORT)) {
      // args are handed unchanged to the batch process. Any other type returns null, and
      // handlesType reports false for those same types.
      return new BizRulesExportImportBatchProcess(args);
    }
    return null;
  }
}
