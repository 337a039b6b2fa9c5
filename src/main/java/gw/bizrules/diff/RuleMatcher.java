package gw.bizrules.diff;

/**
 * Rule Matcher Interfaces
 */
public interface RuleMatcher<T> {
  /**
   * Returns the similarity between 2 rules.
   * @return a number between 0 and 1 where 0 is entirely different and 1 is identical
   */
  public abstract double match(T left, T right);
}
