/*
 * Declares the BizRules logger tree as static constants: a root "BizRules" logger plus child
 * loggers for audit, validation, compiler, UI and other areas. All are created with the inherited
 * createLogger helpers when the class initializes. load has an empty body, and calling it forces
 * that class initialization. getOrCreateBizRulesLogger builds a per-triggering-point audit logger
 * and reuses one already found under that name.
 */
package gw.bizrules;

import gw.api.system.PLLoggerCategory;

import org.slf4j.Logger;

import typekey.TriggeringPointKey;

public class BizRulesLoggerCategory extends PLLoggerCategory
{
  public static void load() {
    // Intentionally empty
  }

  public static final Logger BIZRULES = createLogger( "BizRules" );
  public static final Logger BIZRULES_AUDIT = createLogger( BIZRULES, "Audit" );
  public static final Logger BIZRULES_VALIDATION = createLogger( BIZRULES, "Validation" );
  public static final Logger BIZRULES_COMPILER = createLogger( BIZRULES, "Compiler" );
  public static final Logger BIZRULES_AUTOCOMPLETE = createLogger( BIZRULES, "Autocomplete" );
  public static final Logger BIZRULES_CONTEXT_HELP = createLogger( BIZRULES, "ContextHelp" );
  public static final Logger BIZRULES_UI = createLogger( BIZRULES, "UI" );
  public static final Logger BIZRULES_IMPORT = createLogger( BIZRULES, "Import" );
  public static final Logger BIZRULES_EXPORT = createLogger( BIZRULES, "Export" );

  static Logger getOrCreateBizRulesLogger( TriggeringPointKey triggeringPointKey )
  {
    // The name is the audit logger's name, a dot, the key's code and "Trigger"; a code "Foo" gives
    // "<audit name>.FooTrigger".
    String loggerName = BIZRULES_AUDIT.getName() + ".";
    loggerName += triggeringPointKey.getCode() + "Trigger";
    Logger logger = forName( loggerName );
    // A new logger is created only when forName gives nothing for that name.
    if( logger == null )
    {
      logger = createLogger( loggerName );
    }
    return logger;
  }

}
