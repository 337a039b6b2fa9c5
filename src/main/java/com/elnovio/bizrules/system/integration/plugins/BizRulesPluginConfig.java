/*
 * Supplies the business rules plugin registration lists: a list holding the single plugin
 * interface class IBizRulesPlugin, and an always-empty list of interface names.
 */
package com.elnovio.bizrules.system.integration.plugins;

import com.elnovio.pl.system.integration.plugins.internal.InternalPlugin;

import gw.bizrules.IBizRulesPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BizRulesPluginConfig {
  public static List<Class<? extends InternalPlugin>> getPluginInterfaces() {
    return Arrays.asList(
      IBizRulesPlugin.class
    );
  }

  public static List<String> getPluginInterfaceNames() {
    return Collections.emptyList();
  }

}
