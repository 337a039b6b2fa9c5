package com.elnovio.bizrules.contexthelp;

import com.google.common.base.Strings;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.lang.reflect.IAnnotatedFeatureInfo;
import gw.lang.reflect.Modifier;
import gw.lang.reflect.java.IJavaMethodInfo;

import java.lang.reflect.Method;

/**
 * Utility class that has functionality for determining whether we can generate a link to
 * an online version of the javadoc for a JDK class, and for actually generating that URL.
 */
class JDKLinkUtil {

  /**
   * Set after the first file: warning is logged, so later calls skip logging it again.
   */
  private static boolean WARNED_ABOUT_FILE_PROTOCOL = false;

  private JDKLinkUtil() {}

  /**
   * @param featureInfo must be an IJavaMethodInfo
   * @return true if {@link #BizRulesConfigParameters.OnlineJavadocPrefix} is set and it looks like
   * it should be OK to call {@link #generateLinkToJavaDoc(IAnnotatedFeatureInfo)}.
   */
  public static boolean canGenerateLinkToJavadoc(IAnnotatedFeatureInfo featureInfo) {
    String prefix = BizRulesConfigParameters.OnlineJavadocPrefix.getValue();
    // A file: prefix is rejected even though it is non-empty, because the browser will not open
    // local files from the generated link.
    if(prefix != null && prefix.startsWith("file:")) {
      if(!WARNED_ABOUT_FILE_PROTOCOL) {
        WARNED_ABOUT_FILE_PROTOCOL = true;
        BizRulesLoggerCategory.BIZRULES_CONTEXT_HELP.warn("Due to Javascript security, we cannot generate a link that serves local file content. Please update {} in config.xml",
            BizRulesConfigParameters.OnlineJavadocPrefix.getName());
      }
      return false;
    }
    // Also false when the prefix is null or empty.
    return !Strings.isNullOrEmpty(prefix) && isSupportedJavaMethodFeature(featureInfo);
  }

  /**
   * @param featureInfo must be an IJavaMethodInfo
   * @return true if we should generate a link to the online javadocs for the JDK.
   */
  public static boolean isSupportedJavaMethodFeature(IAnnotatedFeatureInfo featureInfo) {
    return featureInfo.getOwnersType().getName().startsWith("java.")
      && (featureInfo instanceof IJavaMethodInfo);
  }

  /**
   * @param featureInfo must be supported as in {@link #isSupportedJavaMethodFeature(IAnnotatedFeatureInfo)}
   * @return the url to the online documentation for the given featureInfo.
   */
  public static String generateLinkToJavaDoc(IAnnotatedFeatureInfo featureInfo) {
    if(featureInfo instanceof IJavaMethodInfo) {
      return generateLinkToJavaDoc(((IJavaMethodInfo)featureInfo).getRawMethod());
    }
    return null;
  }

  /**
   * @return the url to the online documentation for the given method.
   */
  public static String generateLinkToJavaDoc(Method method) {
    return getPrefix(method.getDeclaringClass()) + generateAnchorForJDKLink(method);
  }

  private static String getPrefix(Class<?> declaringClass) {
    String prefix = BizRulesConfigParameters.OnlineJavadocPrefix.getValue();
    // Makes sure there is exactly one separator before the class path.
    if(!prefix.endsWith("/")) {
      prefix += "/";
    }
    // For example, java.lang.String becomes prefix + "java/lang/String.html#".
    return prefix + declaringClass.getName().replaceAll("\\.", "/").replace('$', '.') + ".html#";
  }

  static String generateAnchorForJDKLink(Method method) {
    if(!isSupportedMethod(method)) {
      throw new IllegalArgumentException("Unsupported method: " + method.toString());
    }
    String methodToString = method.toString();
    // Works from Method.toString(). For example, "public int
    // java.lang.String.indexOf(java.lang.String,int)" starts just after the dot before "indexOf".
    int startOfMethodPortionOfToString = methodToString.indexOf("." + method.getName()) + 1;
    // indexOf gives -1 when there is no throws clause, and then the anchor runs to the end of the
    // string.
    int endOfMethodPortionOfToString = methodToString.indexOf(" throws", startOfMethodPortionOfToString);
    
    if (endOfMethodPortionOfToString < 0) {
      endOfMethodPortionOfToString = methodToString.length();
    }
    // Continuing the example, this gives "indexOf-java.lang.String-int-".
    String anchorSoFar = methodToString.substring(startOfMethodPortionOfToString, endOfMethodPortionOfToString).replaceAll("[(),]", "-");
    // toString shows a varargs parameter as "[]", but the anchor needs "...". Only the last "[]"
    // is changed, e.g. "format-java.lang.String-java.lang.Object...-".
    if(method.isVarArgs()) {
      //If there happens to be a javadoc method that goes like this: blah(my.Class[]...) then we would fail.
      int varArgs = anchorSoFar.lastIndexOf("[]");
      anchorSoFar = anchorSoFar.substring(0, varArgs) + "..." + anchorSoFar.substring(varArgs + 2);
    }
    // Any remaining array parameter is written ":A", e.g. "valueOf-char:A-".
    return anchorSoFar.replaceAll("\\[\\]", ":A");
  }

  /**
   * Tells whether we know how to generate a link to online documentation for the given method.
   */
  static boolean isSupportedMethod(Method method) {
    // Only public, non-bridge methods get anchors. generateAnchorForJDKLink throws for anything
    // else.
    return Modifier.isPublic(method.getModifiers()) && !method.isBridge();
  }

}
