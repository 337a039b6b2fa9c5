/*
 * Builds a CommandParameterUIConfig fluently: callers add available modes, optionally set default
 * mode, value width, visibility and a context-change handler, then call build. Width and
 * visibility that are not set fall back to the interface defaults (660 and visible). A missing
 * handler turns onContextChange into a no-op, and an unset default mode is returned as null.
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableSet;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Set;

public class CommandParameterUIConfigBuilder {

    /**
     * Modes keep insertion order and duplicates are dropped. build does not reset this builder, so
     * a later build includes every mode added so far.
     */
    private ImmutableSet.Builder<ExpressionInputMode> _availableModes = ImmutableSet.builder();
    private ExpressionInputMode _defaultMode;
    private Integer _valueWidth;
    /**
     * A Boolean rather than a boolean, so null can mean "not set" and defer to the interface
     * default.
     */
    private Boolean _visible;
    private ContextChangeHandler _contextChangeHandler;

    public CommandParameterUIConfigBuilder withAvailableMode(ExpressionInputMode mode) {
        _availableModes.add(mode);
        return this;
    }

    public CommandParameterUIConfigBuilder withDefaultMode(ExpressionInputMode mode) {
        _defaultMode = mode;
        return this;
    }

    public CommandParameterUIConfigBuilder withValueWidth(Integer valueWidth) {
        _valueWidth = valueWidth;
        return this;
    }

    public CommandParameterUIConfigBuilder withContextChangeHandler(ContextChangeHandler contextChangeHandler) {
        _contextChangeHandler = contextChangeHandler;
        return this;
    }

    public CommandParameterUIConfigBuilder withVisible(boolean visible) {
        _visible = visible;
        return this;
    }

    public CommandDefinitionUIConfig.CommandParameterUIConfig build() {
        // Each call snapshots the current values into a new config whose mode set is immutable, so
        // changing the builder afterwards does not alter configs already built.
        return new CommandParameterUIConfigImpl(_availableModes.build(), _defaultMode, _valueWidth, _visible, _contextChangeHandler);
    }

    public interface ContextChangeHandler {
        void onContextChange(
                RuleContextDefinitionProvider contextDefinitionProvider,
                RuleCommandParameterHolder commandParameterHolder);
    }

    private class CommandParameterUIConfigImpl implements CommandDefinitionUIConfig.CommandParameterUIConfig {
        private final Set<ExpressionInputMode> _availableModes;
        private final ExpressionInputMode _defaultMode;
        private final Integer _valueWidth;
        private final Boolean _visible;
        private final ContextChangeHandler _contextChangeHandler;

        private CommandParameterUIConfigImpl(Set<ExpressionInputMode> availableModes,
                                             ExpressionInputMode defaultMode,
                                             Integer valueWidth,
                                             Boolean visible,
                                             ContextChangeHandler contextChangeHandler) {
            _availableModes = availableModes;
            _defaultMode = defaultMode;
            _valueWidth = valueWidth;
            _visible = visible;
            _contextChangeHandler = contextChangeHandler;
        }

        @Override
        public boolean isVisible() {
            // E.g. if withVisible was never called, _visible is null and the interface default
            // true is returned.
            return _visible == null ?
                    CommandDefinitionUIConfig.CommandParameterUIConfig.super.isVisible() :
                    _visible;
        }

        @Override
        public void onContextChange(
                RuleContextDefinitionProvider contextDefinitionProvider,
                RuleCommandParameterHolder commandParameterHolder) {
            // Without a handler, context changes are ignored for this parameter.
            if (_contextChangeHandler != null) {
                _contextChangeHandler.onContextChange(contextDefinitionProvider, commandParameterHolder);
            }
        }

        @Override
        public Set<ExpressionInputMode> getAvailableModes() {
            return _availableModes;
        }

        @Override
        public ExpressionInputMode getDefaultMode() {
            return _defaultMode;
        }

        @Override
        public Integer getValueWidth() {
            // Calling withValueWidth(null), or never calling it, yields the default width of 660.
            return _valueWidth == null ?
                    CommandDefinitionUIConfig.CommandParameterUIConfig.super.getValueWidth() :
                    _valueWidth;
        }
    }

}
