/*
 * Provides a parameter config that is never shown and that, on each rule-context change, writes
 * into the parameter's code fragment the code text mapped to the new context's key. The wrapped
 * _config, built with only a context-change handler, does the work; the mode getters and
 * onContextChange pass through to it.
 */
package gw.bizrules.pcf;

import entity.CodeExpressionFragment;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.internal.gosu.runtime.GosuRuntimeMethods;
import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IGosuClassObject;

import java.util.Map;
import java.util.Set;

import manifold.internal.runtime.Bootstrap;

import typekey.RuleContextDefinitionKey;

/**
 * A hidden CommandParameterUIConfig that sets the parameter's code text to a fixed value per rule context.
 */
public class HiddenContextPassThruCommandParameterUIConfig implements CommandDefinitionUIConfig.CommandParameterUIConfig, IGosuClassObject {
  public CommandDefinitionUIConfig.CommandParameterUIConfig _config;

  static {
    Bootstrap.init();
  }

  public HiddenContextPassThruCommandParameterUIConfig(final Map<RuleContextDefinitionKey, String> valuesPerContext) {
    _config = new CommandParameterUIConfigBuilder()
            .withContextChangeHandler((value, paramHolder) -> {
              // A null provider, or a provider returning a null definition, leaves the key null,
              // and the code text is then set to null.
              RuleContextDefinitionKey contextKey;
              if (value == null) {
                contextKey = null;
              } else {
                IRuleContextDefinition definition = value.get();
                contextKey = definition == null ? null : definition.getKey();
              }
              ExpressionFragmentHolder<?, ?> fragHolder = paramHolder == null ? null : paramHolder.getFragHolder();
              // The cast requires the parameter's fragment to be a CodeExpressionFragment.
              CodeExpressionFragment frag = (CodeExpressionFragment) (fragHolder == null ? null : fragHolder.getFragment());
              if (contextKey == null) {
                frag.setCodeText(null);
              } else {
                // A key with no entry in the map gets null from Map.get, which also clears the
                // code text.
                frag.setCodeText(valuesPerContext.get(contextKey));
              }
            })
            .build();
  }

  @Override
  public boolean isVisible() {
    // Always false, so the parameter gets no visible input and its value comes only from the
    // context handler.
    return false;
  }

  // Pass through to the wrapped config

  @Override
  public Set<ExpressionInputMode> getAvailableModes() {
    return _config == null ? null : _config.getAvailableModes();
  }

  @Override
  public ExpressionInputMode getDefaultMode() {
    return _config == null ? null : _config.getDefaultMode();
  }

  @Override
  public void onContextChange(RuleContextDefinitionProvider value, RuleCommandParameterHolder paramHolder) {
    // Runs the handler given to the builder in the constructor.
    _config.onContextChange(value, paramHolder);
  }

  public IType getIntrinsicType() {
    // Reports this object's runtime type through the Gosu runtime, as IGosuClassObject requires.
    return GosuRuntimeMethods.getType(this);
  }
}
