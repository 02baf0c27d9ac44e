// Stand-in for the outside telemetry reporter's settings: the keys that TelemetryReporter reads.
package io.confluent.telemetry;

public class ConfluentTelemetryConfig {
  public static final String PREFIX = "confluent.telemetry.";
  public static final String EXPORTER_PREFIX = PREFIX + "exporter.";
  public static final String COLLECT_INTERVAL_CONFIG = PREFIX + "metrics.collector.interval.ms";
  public static final String METRICS_INCLUDE_CONFIG = PREFIX + "metrics.collector.include";

  public static String exporterPrefixForName(String name) {
    return EXPORTER_PREFIX + name + ".";
  }
}
