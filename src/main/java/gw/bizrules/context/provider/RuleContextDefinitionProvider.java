package gw.bizrules.context.provider;

import gw.bizrules.IRuleContextDefinition;

/**
 * This interface provides a Rule Context Definition at runtime.
 *
 */
public interface RuleContextDefinitionProvider {

    /**
     * Supplies the definition when it is needed, for example to initHelp.
     */
    public IRuleContextDefinition get();

}
