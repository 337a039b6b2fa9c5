package gw.bizrules.pcf;

/**
 * Implemented by holders that report errors for their own scope only. A subclass may add nested
 * errors to its parent's result.
 */
public interface ScopedValidatable {

  /**
   * Shows validation errors, if true
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public void setShowValidationErrors(boolean showValidationErrors);

  /**
   * Returns the current value of ShowValidationErrors
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public boolean getShowValidationErrors();

  /**
   * Only errors in scope!
   */
  public boolean getHasErrorsInScope();

  public boolean getShowValidationButtonIfNoErrorsInScope();
}
