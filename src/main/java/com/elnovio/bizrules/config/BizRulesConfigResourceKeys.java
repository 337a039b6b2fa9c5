/*
 * Declares the virtual directory key, under config/import/bizrules, from which bootstrap rule
 * files are read.
 */
package com.elnovio.bizrules.config;

import com.elnovio.modules.key.VDirKey;
import com.elnovio.pl.config.PLConfigResourceKeys;

public class BizRulesConfigResourceKeys extends PLConfigResourceKeys {

  public final static VDirKey BUSINESS_RULES_IMPORT_DIR = dir("biz-rules", "config/import/bizrules").build();

}
