// Stand-in for the host platform, not module code: the visibility level of a parse.
package gw.lang.parser;

/**
 * Which members a parse may see; only {@link #SCRIPTABLE} is used.
 */
public class ScriptabilityModifiers {
  public static final ScriptabilityModifiers SCRIPTABLE = new ScriptabilityModifiers();

  private ScriptabilityModifiers() {
  }
}
