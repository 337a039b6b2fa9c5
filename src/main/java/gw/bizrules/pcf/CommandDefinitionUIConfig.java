package gw.bizrules.pcf;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Set;

/**
 * UI settings for the command definition DV, with per-parameter settings looked up by parameter
 * name.
 */
public interface CommandDefinitionUIConfig {
    /**
     * Mode of the command definition DV.
     */
    String getCommandDefinitionDVMode();

    /**
     * Value input (RHS) width (nullable).
     */
    default Integer getActionValueWidth() {
        // Returns null unless an implementation overrides it.
        return null;
    }

    /**
     * UI configuration of a single command parameter;
     * 'visibility' is needed in case some of the inputs should be hidden in some UI
     */
    interface CommandParameterUIConfig {
        /**
         * Parameters are visible unless an implementation overrides this.
         */
        default boolean isVisible() {
            return true;
        }

        /**
         * Callback to notify about changes of the Context Definitions.
         */
        void onContextChange(
                RuleContextDefinitionProvider contextDefinitionProvider,
                RuleCommandParameterHolder commandParameterHolder
        );

        /**
         * Set of available modes for RHS-value expressions
         */
        Set<ExpressionInputMode> getAvailableModes();

        ExpressionInputMode getDefaultMode();

        default Integer getValueWidth() {
            // Width used when an implementation supplies none.
            return 660;
        }
    }

    CommandParameterUIConfig getParameterConfig(String parameterName);

    /**
     * Callback to notify about changes of the Context Definitions.
     */
    void onContextChange(
            RuleContextDefinitionProvider contextDefinitionProvider,
            RuleCommandDefinitionHolder CommandDefinitionHolder
    );
}
