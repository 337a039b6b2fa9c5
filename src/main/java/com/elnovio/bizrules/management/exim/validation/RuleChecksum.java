package com.elnovio.bizrules.management.exim.validation;

import java.util.Objects;

/**
 * The checksum of a rule version.
 */
public class RuleChecksum {
  /**
   * The rule version Id for this checksum.
   */
  private final String _ruleID;
  /**
   * The checksum value of this rule version.
   */
  private final long _checksum;

  /**
   * The constructor to create this object.
   *
   * @param ruleID   The rule version Id.
   * @param checksum The checksum of a rule version.
   */
  public RuleChecksum(String ruleID, long checksum) {
    _ruleID = ruleID;
    _checksum = checksum;
  }

  /**
   * Gets the value of the Id for this rule.
   *
   * @return The rule version Id.
   */
  public String getRuleID() {
    return _ruleID;
  }

  /**
   * The checksum value for this rule.
   *
   * @return The checksum value.
   */
  public long getChecksum() {
    return _checksum;
  }

  /*
   * Comparison according to id and value (checksum).
   */

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RuleChecksum that = (RuleChecksum) o;
    // Equal only when both id and value match; a null id equals only another null id.
    return _checksum == that._checksum &&
        Objects.equals(_ruleID, that._ruleID);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal checksums hash alike in sets and
    // maps.
    return Objects.hash(_ruleID, _checksum);
  }
}
