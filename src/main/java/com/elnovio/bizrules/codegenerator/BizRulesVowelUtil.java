/*
 * Reports whether a string's first character is an ASCII vowel of either case; null and empty give
 * false.
 */
package com.elnovio.bizrules.codegenerator;

import org.apache.commons.lang3.StringUtils;

public class BizRulesVowelUtil {

  private BizRulesVowelUtil() {
  }
  
  public static boolean startsWithVowel(String str) {
    return str != null && !StringUtils.isEmpty(str) && "AEIOUaeiou".indexOf(str.charAt(0)) != -1;
  }

}
