package com.appspot.mycalorieapp.caloriesofflineserver;

/**
 * Available OAuth 2.0 scopes for use with the Caloriesofflineserver API.
 */
public class CaloriesofflineserverScopes {

  /** View your email address */
  public static final String USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";

  /**
   * Private so the class is never instantiated. It only holds constants.
   */
  private CaloriesofflineserverScopes() {
  }

  /** Returns an unmodifiable set that contains all scopes declared by this API. */
  public static java.util.Set<String> all() {
    // Builds a new set on every call and wraps it, so callers cannot add scopes.
    java.util.Set<String> set = new java.util.HashSet<String>();
    set.add(USERINFO_EMAIL);
    return java.util.Collections.unmodifiableSet(set);
  }
}
