// Stand-in for the outside telemetry exporter's settings: the exporter types and keys that
// TelemetryReporter reads under ConfluentTelemetryConfig.exporterPrefixForName(name).
package io.confluent.telemetry.exporter;

public class ExporterConfig {
  public static final String TYPE_CONFIG = "type";
  public static final String ENABLED_CONFIG = "enabled";
  public static final String PRODUCER_PREFIX = "producer.";
  public static final String TOPIC_NAME_CONFIG = "topic.name";

  public enum ExporterType {
    kafka
  }
}
