package com.elnovio.bizrules.management.exim.validation;

/**
 * An exception when a checksum file for a {@link RuleVersion} is not present.
 */
public class MissingChecksumFileException extends RuntimeException {

  /**
   * Constructs an instance using a file path.
   *
   * @param filePath The file path.
   */
  public MissingChecksumFileException(String filePath) {
    // The path is passed as the exception message, so it is the only detail a caller can read
    // back.
    super(filePath);
  }
}
