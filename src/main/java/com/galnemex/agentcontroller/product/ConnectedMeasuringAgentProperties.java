/*
 * Holds the limits and Selenium capabilities that a measuring agent reports in the headers of its
 * connect request, and serializes them to JSON. The constructor reads every value once through the
 * two static header helpers and stores them in final fields, so an instance never changes after it
 * is built. Numeric limits are -1 and the boolean is false when their header is absent. The
 * browser types arrive as one comma-separated header and are kept in a set that answers membership
 * checks and is exported both as a sorted list and as a JSON array.
 */
package com.galnemex.agentcontroller.product;

import com.belrora.qahttpd.HTTPdRequestHeader;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Connected Measuring Agent Properties
 */
public class ConnectedMeasuringAgentProperties {
  /**
   * Version string supplied by the caller, not read from the headers.
   */
  private final String measuringAgentVersion;
  /**
   * Each long limit below is -1 when its header field was missing, so readers must treat negative
   * values as "not reported".
   */
  private final long limitMaxUsersPerJob;
  private final long limitMaxJobDurationSeconds;

  private final long syntheticMonitoringLimitMaxUsersPerJob;
  private final long syntheticMonitoringLimitMaxJobDurationSeconds;
  private final long syntheticMonitoringLimitMaxLoopsPerUser;

  private final boolean seleniumTestJobsEnabled;
  private final long seleniumLimitMaxUsersPerJob;
  /**
   * Trimmed, non-empty browser type names; duplicates in the header collapse to a single entry,
   * and matching is case-sensitive.
   */
  private final HashSet<String> seleniumWebBrowserTypesSupportedSet;

  public ConnectedMeasuringAgentProperties(String measuringAgentVersion, HTTPdRequestHeader requestHeader) {
    this.seleniumWebBrowserTypesSupportedSet = new HashSet<>();
    this.measuringAgentVersion = measuringAgentVersion;
    // A present but non-numeric header value makes Long.parseLong throw NumberFormatException, so
    // construction fails instead of storing a default.
    this.limitMaxUsersPerJob = getHttpRequestHeaderFieldValueAsLong(requestHeader, "limitMaxUsersPerJob");
    this.limitMaxJobDurationSeconds = getHttpRequestHeaderFieldValueAsLong(requestHeader, "limitMaxJobDurationSeconds");

    this.syntheticMonitoringLimitMaxUsersPerJob = getHttpRequestHeaderFieldValueAsLong(requestHeader,
        "syntheticMonitoringLimitMaxUsersPerJob");
    this.syntheticMonitoringLimitMaxJobDurationSeconds = getHttpRequestHeaderFieldValueAsLong(requestHeader,
        "syntheticMonitoringLimitMaxJobDurationSeconds");
    this.syntheticMonitoringLimitMaxLoopsPerUser = getHttpRequestHeaderFieldValueAsLong(requestHeader,
        "syntheticMonitoringLimitMaxLoopsPerUser");

    // Only the exact lowercase text "true" enables Selenium jobs; "True", "yes" or "1" all yield
    // false.
    this.seleniumTestJobsEnabled = getHttpRequestHeaderFieldValueAsBoolean(requestHeader,
        "seleniumTestJobsEnabled");
    this.seleniumLimitMaxUsersPerJob = getHttpRequestHeaderFieldValueAsLong(requestHeader,
        "seleniumLimitMaxUsersPerJob");

    // comma separated list of supported web browser types
    String seleniumWebBrowserTypesSupported = requestHeader.getHeaderField("seleniumWebBrowserTypesSupported");
    if (seleniumWebBrowserTypesSupported != null) {
      // StringTokenizer already skips empty tokens between consecutive commas; trimming plus the
      // length check below also drops tokens made only of spaces, e.g. "chrome, ,firefox" yields
      // chrome and firefox.
      StringTokenizer strtok = new StringTokenizer(seleniumWebBrowserTypesSupported, ",");
      while(strtok.hasMoreTokens()) {
        String supportedWebBrowserType = strtok.nextToken().trim();
        if(supportedWebBrowserType.length() > 0) {
          this.seleniumWebBrowserTypesSupportedSet.add(supportedWebBrowserType);
        }
      }
    }
  }

  /**
   Returns -1 if the header field is missing
   */
  private static long getHttpRequestHeaderFieldValueAsLong(HTTPdRequestHeader requestHeader, String headerFieldName) {
    String headerFieldValue = requestHeader.getHeaderField(headerFieldName);
    if (headerFieldValue == null)
    {
      return -1;
    }
    // Accepts an optional sign, so "-5" parses to -5 and cannot be told apart from a real value by
    // sign alone if the agent sends negatives.
    return Long.parseLong(headerFieldValue);
  }

  /**
   Returns false if the header field is missing
   */
  private static boolean getHttpRequestHeaderFieldValueAsBoolean(HTTPdRequestHeader requestHeader, String headerFieldName) {
    String headerFieldValue = requestHeader.getHeaderField(headerFieldName);
    if (headerFieldValue == null) {
      return false;
    }
    // Exact, case-sensitive comparison; compareTo returns 0 only for an identical string.
    return (headerFieldValue.compareTo("true") == 0);
  }

  /**
   Getters
   */
  public String getMeasuringAgentVersion() {
    return this.measuringAgentVersion;
  }

  public long getLimitMaxUsersPerJob() {
    return this.limitMaxUsersPerJob;
  }

  public long getLimitMaxJobDurationSeconds() {
    return this.limitMaxJobDurationSeconds;
  }

  public long getSyntheticMonitoringLimitMaxUsersPerJob() {
    return this.syntheticMonitoringLimitMaxUsersPerJob;
  }

  public long getSyntheticMonitoringLimitMaxJobDurationSeconds() {
    return this.syntheticMonitoringLimitMaxJobDurationSeconds;
  }

  public long getSyntheticMonitoringLimitMaxLoopsPerUser() {
    return this.syntheticMonitoringLimitMaxLoopsPerUser;
  }

  public boolean isSeleniumTestJobsEnabled() {
    return this.seleniumTestJobsEnabled;
  }

  public long getSeleniumLimitMaxUsersPerJob() {
    return this.seleniumLimitMaxUsersPerJob;
  }

  public boolean isSeleniumWebBrowserTypeSupported(String webBrowserType) {
    return this.seleniumWebBrowserTypesSupportedSet.contains(webBrowserType);
  }

  /**
   * Builds a fresh list on each call and sorts it case-insensitively, so callers may modify the
   * result without touching the internal set.
   */
  public List<String> getSeleniumWebBrowserTypeSupportedList() {
    ArrayList<String> resultList = new ArrayList<>(this.seleniumWebBrowserTypesSupportedSet);
    resultList.sort(String.CASE_INSENSITIVE_ORDER);
    return resultList;
  }

  public JsonObject toJsonObject() {
    JsonObject o = new JsonObject();
    o.add("measuringAgentVersion", this.measuringAgentVersion);
    o.add("limitMaxUsersPerJob", this.limitMaxUsersPerJob);
    o.add("limitMaxJobDurationSeconds", this.limitMaxJobDurationSeconds);
    o.add("syntheticMonitoringLimitMaxUsersPerJob", this.syntheticMonitoringLimitMaxUsersPerJob);
    o.add("syntheticMonitoringLimitMaxJobDurationSeconds", this.syntheticMonitoringLimitMaxJobDurationSeconds);
    o.add("syntheticMonitoringLimitMaxLoopsPerUser", this.syntheticMonitoringLimitMaxLoopsPerUser);
    o.add("seleniumTestJobsEnabled", this.seleniumTestJobsEnabled);
    o.add("seleniumLimitMaxUsersPerJob", this.seleniumLimitMaxUsersPerJob);

    JsonArray seleniumWebBrowserTypesSupportedArray = new JsonArray();
    // Array order follows HashSet iteration and is not sorted, unlike
    // getSeleniumWebBrowserTypeSupportedList.
    for (String s : this.seleniumWebBrowserTypesSupportedSet) {
      seleniumWebBrowserTypesSupportedArray.add(s);
    }
    o.add("seleniumWebBrowserTypesSupportedArray", seleniumWebBrowserTypesSupportedArray);

    return o;
  }
}
