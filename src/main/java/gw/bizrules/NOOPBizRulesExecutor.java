package gw.bizrules;

/**
 * A {@link BizRulesExecutor} that doesn't do anything.  Used when Business Rules are disabled.
 */
class NOOPBizRulesExecutor extends BizRulesExecutor
{
  @Override
  public void trigger( ITriggeringPoint triggeringPoint )
  {
    // Logs at info on every call and returns, so no rules run.
    BizRulesLoggerCategory.BIZRULES.info( "Rules cannot be triggered because BizRules is disabled by config" );
  }
}
