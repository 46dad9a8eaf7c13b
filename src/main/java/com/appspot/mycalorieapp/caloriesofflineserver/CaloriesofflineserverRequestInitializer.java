package com.appspot.mycalorieapp.caloriesofflineserver;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Caloriesofflineserver request initializer for setting properties like key and userIp.
 */
public class CaloriesofflineserverRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

  /**
   * Sets neither key nor userIp.
   */
  public CaloriesofflineserverRequestInitializer() {
    super();
  }

  /**
   * @param key API key
   */
  public CaloriesofflineserverRequestInitializer(String key) {
    super(key);
  }

  /**
   * @param key API key
   * @param userIp user's IP address
   */
  public CaloriesofflineserverRequestInitializer(String key, String userIp) {
    super(key, userIp);
  }

  @Override
  public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request)
      throws IOException {
    // The common key and userIp are applied first. The hook below runs after them, so an override
    // can see or replace those values.
    super.initializeJsonRequest(request);
    // Only Caloriesofflineserver requests may pass through here. A request from another API makes
    // this cast throw ClassCastException.
    initializeCaloriesofflineserverRequest((CaloriesofflineserverRequest<?>) request);
  }

  /**
   * Initializes Caloriesofflineserver request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws IOException I/O exception
   */
  protected void initializeCaloriesofflineserverRequest(CaloriesofflineserverRequest<?> request) throws IOException {
  }
}
