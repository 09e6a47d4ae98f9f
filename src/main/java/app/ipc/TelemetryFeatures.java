package app.ipc;

import features.ApiFeature;

public abstract class TelemetryFeatures {
  public static final ApiFeature clientTelemetry = new ApiFeature(
      "CLIENT_TELEMETRY", 1L);

  /**
   * Every feature defined above must also be listed here.
   */
  public static final ApiFeature[] allFeatures = {
      clientTelemetry,
  };

}
