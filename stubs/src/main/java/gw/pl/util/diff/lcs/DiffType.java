// Stand-in for the host platform, not module code: the kind of a difference between two sequences.
package gw.pl.util.diff.lcs;

/**
 * How an element of one sequence relates to the other: unchanged, added, modified or removed.
 */
public enum DiffType {
  NONE,
  ADD,
  MOD,
  REMOVE
}
