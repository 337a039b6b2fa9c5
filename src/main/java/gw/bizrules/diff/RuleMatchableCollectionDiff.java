/*
 * Pairs the elements of two collections into NONE, MOD, ADD and REMOVE entries using a
 * RuleMatcher's scores. The pairing runs on the first getDiffs call, copying both collections as
 * they are at that moment, and the result is reused on later calls.
 */
package gw.bizrules.diff;

import gw.internal.xml.util.LocklessLazyVar;
import gw.pl.util.diff.lcs.DiffType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RuleMatchableCollectionDiff<T> {

  private final LocklessLazyVar<Collection<RuleMatchableDiffPair<T>>> _diffs;

  public RuleMatchableCollectionDiff(final Collection<T> collection1, final Collection<T> collection2, final RuleMatcher<T> matcher) {
    _diffs = new LocklessLazyVar<Collection<RuleMatchableDiffPair<T>>>() {
      @Override
      protected Collection<RuleMatchableDiffPair<T>> init() {
        return compileDiffs(collection1, collection2, matcher);
      }
    };
  }

  public Collection<RuleMatchableDiffPair<T>> getDiffs() {
    return _diffs.get();
  }

  private Collection<RuleMatchableDiffPair<T>> compileDiffs(Collection<T> collection1, Collection<T> collection2, RuleMatcher<T> matcher){
    // The basic strategy is to first find all indentical matches, then pair up all of the modifications, starting with the best match
    //   anything that remains is either an add or a remove
    
    // First dedup
    List<T> c1 = new ArrayList<T>(collection1);
    List<T> c2 = new ArrayList<T>(collection2);
    
    List<RuleMatchableDiffPair<T>> result = new ArrayList<RuleMatchableDiffPair<T>>();
    
    // Pass one pairs each left element with the first right element scoring at least 1.0 and
    // removes both from the working lists. The break stops the same left element from being
    // removed twice.
    Iterator<T> i1 = c1.iterator();
    while(i1.hasNext()) {
      T v1 = i1.next();
      Iterator<T> i2 = c2.iterator();
      while(i2.hasNext()) {
        T v2 = i2.next();
        if(matcher.match(v1, v2) >= 1.0){
          i1.remove(); // no diff...
          i2.remove(); // no diff...
          result.add(new RuleMatchableDiffPair<T>(v1, v2, DiffType.NONE));
          break;
        }
      }
    }
    
    // Pass two is greedy in left order: each left element takes the best remaining right element,
    // so an earlier element can claim one that a later element matched better. Once the left list
    // is empty, leftover right elements become ADDs.
    while(c1.size() + c2.size() > 0){
      if(c1.size() == 0){
        result.add(new RuleMatchableDiffPair<T>(null, c2.remove(0), DiffType.ADD));
      } else {
        T v1 = c1.remove(0);
        T bestMatch = null;
        // Starting at 0.0 with a strict > means a right element scoring 0 is never paired, and on
        // a tie the first element seen is kept.
        double bestScore = 0.0;
        for (T v2 : c2){
          double match = matcher.match(v1, v2);
          if(match > bestScore){
            bestScore = matcher.match(v1, v2);
            bestMatch = v2;
          }
        }
        
        if(bestMatch != null){
          result.add(new RuleMatchableDiffPair<T>(v1, bestMatch, DiffType.MOD));
          c2.remove(bestMatch);
        } else {
          // No remaining right element scored above 0, so the left element is reported as removed.
          result.add(new RuleMatchableDiffPair<T>(v1, null, DiffType.REMOVE));
        }
      }
    }
    
    return result;
  }
}
