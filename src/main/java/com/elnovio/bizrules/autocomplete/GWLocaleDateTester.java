package com.elnovio.bizrules.autocomplete;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elnovio.commons.metadata.i18n.config.GWLocale;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class that parses the {@link GWDateFormat} pattern into a {@link java.util.regex.Pattern} that tests whether
 * incoming string is a date string.
 */
public class GWLocaleDateTester
{
  /**
   * Returns an instance of {@link GWLocaleDateTester} that corresponds to the provided {@link GWLocale} and
   * configuration.
   *
   * @param locale to base the {@link GWLocaleDateTester} on.
   * @param cache  if true, to retrieve from this class's "private" cache.
   * @return the {@link GWLocaleDateTester} instance, cached or not depending on the provided {@code cache} option.
   */
  public static GWLocaleDateTester getGWLocaleDateTester(GWLocale locale, boolean cache)
  {
    if (cache)
    {
      // One tester per locale is shared across callers. This is why DateTester.parse is
      // synchronized: SimpleDateFormat is not thread-safe.
      return DATE_TESTER_CACHE.getUnchecked(locale);
    }
    // A fresh, unshared instance is built on every call.
    return new GWLocaleDateTester(createDateTesters(locale));
  }

  private static final LoadingCache<GWLocale, GWLocaleDateTester> DATE_TESTER_CACHE = CacheBuilder.newBuilder()
    .build(new CacheLoader<GWLocale, GWLocaleDateTester>()
    {
      @Override
      public GWLocaleDateTester load(@NotNull GWLocale locale) throws Exception
      {
        return new GWLocaleDateTester(createDateTesters(locale));
      }
    });

  /**
   * The set of characters whose potential corresponding numerical values does not necessarily require an exact match.
   * For instance, hours in 2 digits is usually parsed into a value less than 24 for an hour, and is cyclic.
   */
  private static final Set<Character> NON_EXACT_MATCH_INT_PATTERN_CHARS = Sets.newHashSet('Y', 'M', 'w', 'W', 'D', 'd',
    'F', 'u', 'H', 'k', 'K', 'h', 's', 'S');

  /**
   * The set of characters whose potential corresponding numerical values requires an exact match.
   */
  private static final Set<Character> EXACT_MATCH_INT_PATTERN_CHARS = Sets.newHashSet('m');

  /**
   * The set of characters that are typically (but not limited to) found at the end of a pattern which has characters
   * that are difficult to parse based on language.  For instance "MMMM" will give different date string values between
   * English (July) and French (juillet).
   * <p>
   * In order to support date parsing (using {@link java.text.SimpleDateFormat}'s {@code parse} method), the regex
   * pattern must have a "wildcard" matcher at the end to match the remaining characters.  These characters
   * generally must not affect the pattern up to the character in the pattern as well as the parsed date.
   */
  private static final Set<Character> ENDING_WILDCARD_PATTERN_CHARS = Sets.newHashSet('z', 'Z', 'X', 'a');


  /**
   * Attempts to create a list of all possible {@link java.text.DateFormat}s to try.
   */
  private static List<DateTester> createDateTesters(GWLocale locale)
  {
    String fullDatePattern = locale.getDateFormat().getShort();
    String fullTimePattern = locale.getTimeFormat().getShort();
    Locale javaLocale = locale.getJavaLocale();

    String fullDateTimePattern = fullDatePattern + " " + fullTimePattern;

    // If Month is character-based, then we are unable to accurately determine the month from the text.
    if (fullDateTimePattern.contains("MMM"))
    {
      RulesAutocompleteHandler.log("Cannot support date parsing for datetime format [{}] with textual month pattern (MMM)", fullDateTimePattern);
      // An empty tester list means attemptToParseDate never reports a result, so callers fall back
      // to other parsing.
      return Collections.emptyList();
    }

    // A single-letter 12-hour pattern is widened to two letters.
    if (fullTimePattern.contains("h") && !fullTimePattern.contains("hh"))
    {
      // For example, "h:mm a" becomes "hh:mm a".
      fullTimePattern = fullTimePattern.replace("h", "hh");
      fullDateTimePattern = fullDatePattern + " " + fullTimePattern;
    }

    // Similar to dates with months, dates with time zones in it is hard to parse by text.  For simplicity, we'll
    // allow the autocomplete date handler to parse the ending characters such that it can still be accurate
    // enough to give the user a warm & fuzzy feeling when they see the date corresponding to what they specified.
    //
    // Find the cutoff point by finding the earliest letter in the full date time pattern that is part of the particular
    // "special"
    int earliestIgnoredOccurrence = fullDateTimePattern.length();
    // Takes the smallest of each character's last index. The cutoff is the leftmost position among
    // the final occurrences of z, Z, X and a.
    for (char ignoredChar : ENDING_WILDCARD_PATTERN_CHARS)
    {
      int lastIndex = fullDateTimePattern.lastIndexOf(ignoredChar);
      if (lastIndex != -1)
      {
        earliestIgnoredOccurrence = Math.min(earliestIgnoredOccurrence, lastIndex);
      }
    }

    // Verify that the pattern from the earliest ignored occurrence to the end does not include any important
    // characters.
    for (int i = earliestIgnoredOccurrence; i < fullDateTimePattern.length(); i++)
    {
      // Only spaces and wildcard characters may follow the cutoff. For example, "HH:mm z" passes,
      // but "a hh:mm" is rejected.
      if (fullDateTimePattern.charAt(i) != ' ' && !ENDING_WILDCARD_PATTERN_CHARS.contains(fullDateTimePattern.charAt(i)))
      {
        RulesAutocompleteHandler.log("Time zone and AM/PM patterns must be at end of datetime format [{}] for date parsing support", fullDateTimePattern);
        return Collections.emptyList();
      }
    }

    // At this point, the remaining pattern should all be parsable by my quick & dirty regex parsing thing...

    List<DateTester> result = Lists.newArrayList();

    // A data tester always uses regex + SimpleFormat#parse to ensure that the format is correct, including if
    // a text input corresponds even to leniency/unconventional month & day (Feb 29, 2014 means March 1, 2014
    // in lenient SimpleDateFormat, but would be invalid in non-lenient mode).
    result.add(createDateTester(fullDatePattern, fullDatePattern.length(), javaLocale));
    // Tried after the date-only tester. When an ignored character exists, the cutoff sits one before it, so
    // the space in front of it also falls under the wildcard.
    int dateTimeCutoff = earliestIgnoredOccurrence < fullDateTimePattern.length() ? earliestIgnoredOccurrence - 1 : earliestIgnoredOccurrence;
    result.add(createDateTester(fullDatePattern + " " + fullTimePattern, dateTimeCutoff, javaLocale));

    return result;
  }

  /**
   * Creates a {@link DateTester} based on this implementation and how it's used in {@link #_dateTesters}.
   *
   * @param pattern       the {@link SimpleDateFormat} pattern string.
   * @param wildcardCutoff the maximum index of the pattern that should be considered as part of the regex pattern
   *                       to match against. Everything after this index will be substituted by a wildcard counter
   *                       value.
   * @param javaLocale    the locale corresponding to the date/time format. It is used to determine how textual dates
   *                      ought to be parsed and handled, such as "March" in the Western world versus French which
   *                      verbalizes it as "mars".
   */
  private static DateTester createDateTester(String pattern, int wildcardCutoff, Locale javaLocale)
  {
    // Runs of numeric pattern letters become digit matchers; any other character is matched literally.
    String baseRegex = "";
    String currentDigitsMatcher = "";
    int runningIntChars = 0;
    int yearDigitCount = 0;
    // wildcardCutoff is exclusive and must not exceed the pattern length.
    for (int i = 0; i < wildcardCutoff; i++)
    {
      char formatChar = pattern.charAt(i);

      if (NON_EXACT_MATCH_INT_PATTERN_CHARS.contains(formatChar))
      {
        runningIntChars++;
        // Allows 1 up to n digits, so "M/d" style input like "1/5" matches an "MM/dd" pattern.
        currentDigitsMatcher = "\\d{1," + runningIntChars + "}";
      }
      else if (EXACT_MATCH_INT_PATTERN_CHARS.contains(formatChar))
      {
        runningIntChars++;
        // Minutes need exactly as many digits as letters, so "mm" needs "05", not "5".
        currentDigitsMatcher = "\\d{" + runningIntChars + "}";
      }
      else if (formatChar == 'y')
      {
        runningIntChars++;
        yearDigitCount = runningIntChars;
        // With three or more y letters, the extra digits go into group 1, and parse checks their
        // count.
        if (runningIntChars > 2)
        {
          // 'y' (year) never exceeds 2 digits unless there are more than 2 'y's in pattern.
          currentDigitsMatcher = "\\d{2}(\\d*)";
        }
        else
        {
          currentDigitsMatcher = "\\d{" + runningIntChars + "}";

        }
      }
      else
      {
        // Any other character, including unlisted pattern letters, is matched literally and ends
        // the current digit run. For example, "MM/dd/yyyy" yields
        // ^\d{1,2}\Q/\E\d{1,2}\Q/\E\d{2}(\d*).
        baseRegex += currentDigitsMatcher + Pattern.quote(formatChar + "");
        currentDigitsMatcher = "";
        runningIntChars = 0;
      }
    }

    String patternRegex = "^" + baseRegex + currentDigitsMatcher;
    if (wildcardCutoff < pattern.length())
    {
      // The remainder of the input must be at least as long as the pattern remainder. For example,
      // a cut-off " a" needs two or more characters.
      patternRegex += ".{" + (pattern.length() - wildcardCutoff) + ",}";
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, javaLocale);
    dateFormat.setLenient(false);

    Pattern regex = Pattern.compile(patternRegex);
    RulesAutocompleteHandler.log("Created pattern {} for date pattern {}", regex.pattern(), dateFormat.toPattern());

    return new DateTester(yearDigitCount, regex, dateFormat);
  }

  /**
   * Encapsulates a {@link SimpleDateFormat} to be used to parse a date string, and a {@link Pattern} to test
   * a date string.
   */
  private static class DateTester
  {
    private DateTester(int yearDigitCount, Pattern regex, SimpleDateFormat format)
    {
      _yearDigitCount = yearDigitCount;
      _regex = regex;
      _dateFormat = format;
    }

    /**
     * Tests the incoming text using regular expression by {@link #_regex}, and then test it again with the
     * {@link SimpleDateFormat}
     *
     * @param text the text to parse.  Cannot be {@code null}.
     * @return whether the date pattern successfully identified a date or not.
     */
    private synchronized DateTestingResult parse(String text)
    {
      // Surrounding whitespace is dropped before both the regex and the date format see the text.
      String trimmed = StringUtils.trim(text);

      RulesAutocompleteHandler.log("-Matching against {} ({}) ...", _dateFormat.toPattern(), _regex.pattern());

      Matcher matcher = _regex.matcher(trimmed);
      if (matcher.matches())
      {
        RulesAutocompleteHandler.log("--Regex succeeded..");
        boolean regexMatched = true;

        // Only patterns with more than 2 year digits have a capturing group.
        String group1 = _yearDigitCount > 2 ? matcher.group(1) : null;
        // For "yyyy", group 1 must hold exactly 2 digits. "2024" passes, but "202" and "20245" do
        // not. In that case regexMatched stays true while the date is null.
        if (_yearDigitCount > 2 && (group1 == null || group1.length() != _yearDigitCount - 2))
        {
          // If the year has more than 2 digits, and the first 2 digits are matched, then need to ensure
          // that the remaining digits are matched.  This enforces an exact match.
          RulesAutocompleteHandler.log("--Not match exact year digit count.  Date not parsed.");
          return new DateTestingResult(regexMatched, _dateFormat, null);
        }
        RulesAutocompleteHandler.log("--Match exact year digit count..");

        ParsePosition pos = new ParsePosition(0);
        Date date = _dateFormat.parse(trimmed, pos);
        // SimpleDateFormat.parse may stop early. Any unconsumed trailing characters count as no
        // date.
        if (pos.getIndex() < trimmed.length())
        {
          RulesAutocompleteHandler.log("---DateFormat not full match.  Date not parsed.");

          return new DateTestingResult(regexMatched, _dateFormat, null);
        }

        RulesAutocompleteHandler.log("---DateFormat full match.  Date {} successfully parsed", date);

        return new DateTestingResult(regexMatched, _dateFormat, date);
      }

      RulesAutocompleteHandler.log("--Regex failed.  Date not parsed.");
      return new DateTestingResult(false, _dateFormat, null);
    }

    private final int _yearDigitCount;
    private final Pattern _regex;
    private final SimpleDateFormat _dateFormat;


  }

  /**
   * regexMatched true with a null date means the text had a date's shape but was not accepted as a
   * date.
   */
  public static class DateTestingResult
  {
    public DateTestingResult(boolean regexMatched, SimpleDateFormat format, Date date)
    {
      _regexMatched = regexMatched;
      _format = format;
      _date = date;
    }

    public boolean isRegexMatched()
    {
      return _regexMatched;
    }

    public SimpleDateFormat getFormat()
    {
      return _format;
    }

    public Date getParsedDate()
    {
      return _date;
    }

    private final boolean _regexMatched;
    private final SimpleDateFormat _format;
    private final Date _date;

  }

  public void attemptToParseDate(String text, DateTestingOperation op)
  {
    // Blank or null text never invokes op.
    if (StringUtils.isNotBlank(text))
    {
      RulesAutocompleteHandler.log("Attempting to parse date from text {}", text);

      for (DateTester dateTester : _dateTesters)
      {
        DateTestingResult dateTestingResult = dateTester.parse(text);
        // op returns true to stop trying further testers.
        if (op.processResult(dateTestingResult))
        {
          break;
        }
      }
    }
  }

  public interface DateTestingOperation
  {
    boolean processResult(DateTestingResult result);
  }

  private final List<DateTester> _dateTesters;

  private GWLocaleDateTester(List<DateTester> dateTesters)
  {
    _dateTesters = dateTesters;
  }
}
