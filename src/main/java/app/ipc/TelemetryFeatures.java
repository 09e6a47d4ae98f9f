/*
 * Declares the client telemetry feature at version 1, and an array listing it as the only feature.
 */
package app.ipc;

import com.google.android.gms.common.Feature;

public abstract class TelemetryFeatures {
  public static final Feature clientTelemetry = new Feature(
      "CLIENT_TELEMETRY", 1L);

  public static final Feature[] allFeatures = {
      clientTelemetry,
  };

}
