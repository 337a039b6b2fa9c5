package com.elnovio.bizrules.contexthelp;

import com.google.gdata.util.common.base.StringUtil;

import gw.api.locale.DisplayKey;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.lang.reflect.IAnnotatedFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.gs.IGosuMethodParamInfo;
import gw.lang.reflect.java.JavaTypes;
import gw.pl.util.HTMLEscapeUtil;

import java.io.PrintWriter;
import java.util.List;

/**
 * Utility class for doing the work of generating the HTML for the context help popup window.
 */
public class HelpPrinter {

  private static final String REMINDER_CLASS = "reminder";
  private static final String TITLE_CLASS = "title";
  private static final String TITLE_STATIC_CLASS = "titlestatic";
  /* package */ static final String TITLE_DYNAMIC_CLASS = "titledynamic";
  private static final String INFO_TEXT_CLASS = "infotext";
  private static final String HEADER_TEXT_CLASS = "headertext";
  private static final String DESCRIPTION_TEXT_CLASS = "desctext";
  private static final String PARAM_CLASS = "paramtext";

  /**
   * Whenever JavaScript redirects to a new URL, this will force it to stay in place and not actually navigate
   */
  private static final String STAY_IN_PLACE_HREF = "javascript:void(0)";

  /**
   * Written verbatim into the style block after the popup classes.
   */
  private static final String CSS_FOR_EXAMPLE = ".b-body {font-size: 13px; margin-left: 20px;}\n.c-code {font-family: \"Courier New\", sans-serif; font-size: 12px; margin-left: 40px; }\n.t-table {font-size: 13px; margin-left: 5px;}\n.th-table-heading {font-size: 13px; }\n.tt-table-text {font-size: 13px; padding-bottom: 11px;}\ntable.t1 {margin: 20px; border-collapse: collapse; font-family: Arial, Helvetica, sans-serif;}\n  .t1 th, .t1 td {padding: 4px 8px; border-right: 1px solid #95b3d7;}\n  .t1 thead th {text-align: center;font-size: 13px;}\n  .t1 tr {border: 1px solid #95b3d7;}\n  .t1 tbody td {border-right: 1px solid #95b3d7; }\n  .t1 tbody tr:nth-child(odd) {background: #dbe5f0;}\n  .t1 tbody th, .t1 tbody tr:nth-child(even) }\n  .t1 tfoot th {background: #4f81bd; text-align: left; font-weight: normal; font-size: 10px; color: #fff;}\n  .t1 tr *:nth-child(3), .t1 tr *:nth-child(4) {text-align: left;}\n";

  private static final String JDK_JAVADOC_LINK_TEXT = "Details...";
  private static final String JDK_JAVADOC_HOVER_TEXT_DISPLAYKEY = "BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.Javadoc.Available.Hover";

  /**
   * The link to JavaDoc in JDK will be different for each member, and clicking the link will result in JS calling
   * window.open() on the resulting URL with the following window name, setting that to the name of the open window
   * will force it to open a new window the first time, and also use that same window whenever the link is clicked
   * again, so that we don't end up with a bunch of javadoc popups open besides just the single context help popup.
   */
  private static final String JDK_JAVADOC_POPUP_NAME = "ContextHelpJavadoc";

  private static final String UNAVAILABLE_JDK_JAVADOC_TEXT = "Unavailable";
  private static final String UNAVAILABLE_JDK_JAVADOC_LINK_TEXT = "(?)";
  private static final String UNAVAILABLE_JDK_JAVADOC_HOVER_TEXT_DISPLAYKEY = "BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.Javadoc.Unavailable.Hover";


  private HelpPrinter() {
  }

  /**
   * Generate and print out HTML for the context help pop-up window
   *
   * @param searchString - the searchString prefilled in the edit box
   */
  public static void print(PrintWriter pw,
                           String searchString,
                           List<HelpDescription> helpDescriptions) {

    // Output order is preamble, one block per description, then epilogue. An empty list still
    // produces the header and title.
    printPreamble(pw, searchString);

    for (HelpDescription helpDescription : helpDescriptions) {
      printDescription(pw, helpDescription);
    }

    printEpilogue(pw);
  }

  // ---------- [Description] ----------
  static void printDescription(PrintWriter pw, HelpDescription helpDescription) {
    pw.print("<div class=\"" + INFO_TEXT_CLASS + " " + HEADER_TEXT_CLASS + "\">");
    printHeaderText(pw, helpDescription);
    maybePrintMethodSignature(pw, helpDescription);
    pw.print("</div>");
    // Wrapper div, closed after the description div at the end of this method.
    pw.print("<div>");

    pw.println("<div class=\"" + INFO_TEXT_CLASS + " " + DESCRIPTION_TEXT_CLASS + "\">");
    // A deprecation note, with the reason when one is given, comes before the description text.
    if (helpDescription.isFeature()) {
      IAnnotatedFeatureInfo featureInfo = helpDescription.getFeatureInfo();
      if (featureInfo.isDeprecated()) {
        pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.Deprecated"));
        pw.print(" ");
        String deprecatedReason = featureInfo.getDeprecatedReason();
        if (!StringUtil.isEmpty(deprecatedReason)) {
          pw.print(": ");
          printText(pw, deprecatedReason);
        }
        pw.println("<br>");
      }
    }
    maybePrintDescription(pw, helpDescription);

    if (helpDescription.isFeature()) {
      IAnnotatedFeatureInfo featureInfo = helpDescription.getFeatureInfo();
      if (featureInfo instanceof IPropertyInfo) {
        IPropertyInfo propertyInfo = (IPropertyInfo) featureInfo;
        if (propertyInfo.getFeatureType() != null) {
          pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.Type"));
          pw.print(" ");
          pw.print(getDisplayString(propertyInfo.getFeatureType()));
          pw.println("<br>");
        }
      } else {
        IMethodInfo methodInfo = (IMethodInfo) featureInfo;
        IParameterInfo[] parameters = methodInfo.getParameters();
        // The section is skipped for a null or empty parameter array.
        if ((parameters != null) && (parameters.length > 0)) {
          pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.Parameters"));
          pw.println("<br>");
          pw.println("<div class=\"" + INFO_TEXT_CLASS + " " + PARAM_CLASS + "\">");
          for (int i = 0; i < parameters.length; i ++) {
            IParameterInfo parameterInfo = parameters[i];
            // Uses the same naming as the header signature, so the two match.
            printParameterName(pw, parameterInfo, i, parameters.length);
            pw.print(" - ");
            pw.print(getDisplayString(parameterInfo.getFeatureType()));
            String description = parameterInfo.getDescription();
            if (isGosuParameterInfo(parameterInfo) && !StringUtil.isEmpty(description)) {
              // Parameter descriptions are only printed for Gosu parameters
              pw.print(" - ");
              printText(pw, description);
            }
            pw.println("<br>");
          }
          pw.println("</div>");
        }

        if (methodInfo.getReturnType() != null) {
          pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.ReturnType"));
          pw.print(" ");
          pw.print(getDisplayString(methodInfo.getReturnType()));
          pw.println("<br>");
        }

        if (!StringUtil.isEmpty(methodInfo.getReturnDescription())) {
          pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Popup.Returns"));
          pw.print(" ");
          printText(pw, methodInfo.getReturnDescription());
          pw.println("<br>");
        }

      }
    }
    pw.println("</div>");

    pw.println("</div>");
    pw.println("<hr color=\"d6d6d6\"/>");
  }

  private static void printHeaderText(PrintWriter pw, HelpDescription helpDescription) {
    // The prefix goes directly in front of the name, with no separator.
    if (helpDescription.getSuggestionPrefix() != null) {  // if we have a prefix, print that in front
      pw.print(helpDescription.getSuggestionPrefix());
    }
    pw.print(helpDescription.getHeaderText());   // and then the actual method/property name or keyword
  }

  private static void maybePrintDescription(PrintWriter pw, HelpDescription helpDescription) {
    String description = helpDescription.getDescription();
    if (!StringUtil.isEmpty(description)) {
      printText(pw, description);
      pw.println("<br>");
    } else if (helpDescription.isFeature()) {
      IAnnotatedFeatureInfo featureInfo = helpDescription.getFeatureInfo();
      // The Javadoc link or the "unavailable" note is only reached when there is no description
      // text.
      if (JDKLinkUtil.canGenerateLinkToJavadoc(featureInfo)) {
        String linkToJavaDoc = JDKLinkUtil.generateLinkToJavaDoc(featureInfo);
        // A null link prints nothing at all, not even the "unavailable" note.
        if (linkToJavaDoc == null) {
          return;
        }
        // The href keeps the page in place. The onclick opens the Javadoc in the shared named
        // window.
        pw.print("<a href=\"");
        pw.print(STAY_IN_PLACE_HREF);
        // We use a custom named window for this ensuring that the window is created on first click
        // and then re-used on subsequent clicks.
        pw.print("\" onclick=\"javascript:window.open('");
        pw.print(linkToJavaDoc);
        pw.print("', '");
        pw.print(JDK_JAVADOC_POPUP_NAME);
        pw.print("', true)\" title=\"");
        pw.print(DisplayKey.get(JDK_JAVADOC_HOVER_TEXT_DISPLAYKEY));
        pw.print("\">");
        pw.print(JDK_JAVADOC_LINK_TEXT);
        pw.print("</a>");
        pw.println("<br>");
      }
      else {
        // The "unavailable" note is only shown for supported java methods.
        if (JDKLinkUtil.isSupportedJavaMethodFeature(featureInfo)) {
          pw.print(UNAVAILABLE_JDK_JAVADOC_TEXT);
          pw.print(" ");
          // No link target; the "link" just shows an alert explaining why there is no javadoc
          pw.print("<a href=\"");
          pw.print(STAY_IN_PLACE_HREF);
          pw.print("\" onclick=\"alert('");
          // The alert text is filled with the name of the OnlineJavadocPrefix config parameter.
          pw.print(DisplayKey.get(UNAVAILABLE_JDK_JAVADOC_HOVER_TEXT_DISPLAYKEY, BizRulesConfigParameters.OnlineJavadocPrefix.getName()));
          pw.print("')\">");
          pw.print(UNAVAILABLE_JDK_JAVADOC_LINK_TEXT);
          pw.print("</a>");
          pw.println("<br>");
        }
      }
    }
  }

  private static void maybePrintMethodSignature(PrintWriter pw, HelpDescription helpDescription) {
    // Gosu parameters a and b print " (a, b)". One non-Gosu parameter prints the single-name key.
    // Several non-Gosu parameters are numbered from 1.
    if (helpDescription.isFeature() && helpDescription.getFeatureInfo() instanceof IMethodInfo) {
      pw.print(" (");
      IMethodInfo methodInfo = (IMethodInfo) helpDescription.getFeatureInfo();
      IParameterInfo[] parameters = methodInfo.getParameters();
      for (int i = 0; i < parameters.length; i++) {
        IParameterInfo parameterInfo = parameters[i];
        if (i > 0) {
          pw.print(", ");
        }
        printParameterName(pw, parameterInfo, i, parameters.length);
      }
      pw.print(")");
    }
  }

  private static void printParameterName(PrintWriter pw, IParameterInfo parameterInfo, int i, int paramCount) {
    // Gosu parameters have usable names. For other parameters, a single parameter gets a generic name,
    // and with more than one parameter they are numbered.
    if (isGosuParameterInfo(parameterInfo)) {
      pw.print(parameterInfo.getName());
    } else if (paramCount == 1) {
      pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Param.SingleName"));
    } else {
      // i is zero-based, so the second parameter is shown as 2.
      pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Param.IndexName", i+1));
    }
  }

  private static boolean isGosuParameterInfo(IParameterInfo parameterInfo) {
    return parameterInfo instanceof IGosuMethodParamInfo;
  }

  private static void printText(PrintWriter pw, String originalTextFromDocs) {
    // Crudely convert the doc text to simple html: escape it, then turn paragraph and break tags
    // into single <br> line breaks.
    String fixedText = HTMLEscapeUtil.escape(originalTextFromDocs, false);
    fixedText = fixedText.replaceAll("&lt;p&gt;", "<br>");
    fixedText = fixedText.replaceAll("&lt;/p&gt;", "<br>");
    fixedText = fixedText.replaceAll("&lt;br&gt;", "<br>");
    // A run of breaks, even with whitespace between them, collapses to a single <br>. After this,
    // at most one break can be left at each end.
    fixedText = fixedText.replaceAll("(<br>\\s*)+", "<br>");

    // Drop a leading or trailing line break.
    if (fixedText.endsWith("<br>")){
      fixedText = fixedText.substring(0, fixedText.length() - "<br>".length());
    }
    if (fixedText.startsWith("<br>")){
      fixedText = fixedText.substring("<br>".length());
    }

    pw.print(fixedText);
  }

  static String getDisplayString(IType originalType) {
    // Char types are checked before the numeric test. They always show their plain name and never
    // appear as "number (...)".
    if (JavaTypes.pCHAR().equals(originalType) || JavaTypes.CHARACTER().equals(originalType)) {
      return HTMLEscapeUtil.escape(originalType.getRelativeName(), false);
    }
    else if (TypeSystem.isNumericType(originalType)) {
      // For example, an int parameter shows as "number (int)".
      return JavaTypes.NUMBER().getRelativeName().toLowerCase() + " (" + originalType.getRelativeName() + ")";
    }

    return HTMLEscapeUtil.escape(originalType.getRelativeName(), false);
  }


  // ---------- [Preamble] ----------
  static void printPreamble(PrintWriter pw, String searchString) {
    pw.println("<html>");
    pw.println("<head>");
    pw.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
    pw.print("<title>"); pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.PopupTitle")); pw.println("</title>");
    pw.println("<style>");
    
    pw.println("* {font-family: \"Open Sans\", Helvetica,sans-serif;}");
    pw.println("." + REMINDER_CLASS + " {color: 58595b; font-size: 13px; padding-left: 10px; padding-bottom: 5px; font-style: italic; }");
    pw.println("." + TITLE_CLASS + " {background-color: 00739d; font-size: 18px; padding: 10px}");
    pw.println("."+ TITLE_STATIC_CLASS + " {color: d6d6d6; float: left;}");
    pw.println("."+ TITLE_DYNAMIC_CLASS + " {color: ffffff;}");
    pw.println("." + INFO_TEXT_CLASS + " {font-size: 13px; margin-left: 20px;}");
    pw.println("." + HEADER_TEXT_CLASS + " {color: 00739d; font-weight: bold; padding-top: 10px;}");
    pw.println("." + DESCRIPTION_TEXT_CLASS + " {color: 58595b; padding-bottom: 10px;}");
    pw.println("." + PARAM_CLASS + " {margin-left: 33px;}");
    pw.println(CSS_FOR_EXAMPLE);
    pw.println("</style>");
    pw.println("</head>");

    pw.println("<body>");
    pw.print("<div class=\"" + REMINDER_CLASS + "\">"); pw.print(DisplayKey.get("BizRules.ContextHelp.TopLine")); pw.println("</div>");
    pw.println("<div>");
    pw.print("<div class=\"" + TITLE_CLASS + " " + TITLE_STATIC_CLASS + "\">"); pw.print(DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.PageTitlePrefix")); pw.print("</div>");
    // A null or empty search string gets &nbsp;, so the title div is never empty.
    pw.print(" <div class=\"" + TITLE_CLASS + " " + TITLE_DYNAMIC_CLASS + "\">"); pw.print((StringUtil.isEmpty(searchString)) ? "&nbsp;" : HTMLEscapeUtil.escape(searchString, false)); pw.println("</div>");
    pw.println("</div>");
  }

  private static void printEpilogue(PrintWriter pw) {
    pw.println("</body></html>");
  }

}
