// Stand-in for the outside telemetry metrics reporter: every collection interval it sends the
// client's metrics, as OpenTelemetry MetricsData, to the Kafka topic of each enabled kafka exporter.
package io.confluent.telemetry.reporter;

import io.confluent.telemetry.ConfluentTelemetryConfig;
import io.confluent.telemetry.exporter.ExporterConfig;
import io.confluent.telemetry.serde.OpenTelemetryMetricsSerde;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Gauge;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.opentelemetry.proto.resource.v1.Resource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.MetricsContext;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Time;

public class TelemetryReporter implements MetricsReporter {
  private static final String RESOURCE_PREFIX = "resource.";
  private static final String METRIC_NAME_PREFIX = "io.confluent.kafka.client/";
  private static final Serializer<MetricsData> SERIALIZER = new OpenTelemetryMetricsSerde().serializer();

  private final Map<MetricName, KafkaMetric> metrics = new ConcurrentHashMap<>();
  private final Map<KafkaProducer<byte[], byte[]>, String> exporters = new HashMap<>();
  private volatile Map<String, String> contextLabels = Collections.emptyMap();
  private String clientId;
  private Pattern include;
  private ScheduledExecutorService scheduler;

  @Override
  public void configure(Map<String, ?> configs) {
    clientId = String.valueOf(configs.get(ProducerConfig.CLIENT_ID_CONFIG));
    Object includeRegex = configs.get(ConfluentTelemetryConfig.METRICS_INCLUDE_CONFIG);
    include = includeRegex == null || includeRegex.toString().isEmpty()
        ? null : Pattern.compile(includeRegex.toString());
    for (String name : exporterNames(configs)) {
      String prefix = ConfluentTelemetryConfig.exporterPrefixForName(name);
      if (ExporterConfig.ExporterType.kafka.name().equals(configs.get(prefix + ExporterConfig.TYPE_CONFIG))
          && "true".equals(String.valueOf(configs.get(prefix + ExporterConfig.ENABLED_CONFIG)))) {
        exporters.put(new KafkaProducer<>(withPrefix(configs, prefix + ExporterConfig.PRODUCER_PREFIX),
                new ByteArraySerializer(), new ByteArraySerializer()),
            String.valueOf(configs.get(prefix + ExporterConfig.TOPIC_NAME_CONFIG)));
      }
    }
    long intervalMs = Long.parseLong(
        String.valueOf(configs.get(ConfluentTelemetryConfig.COLLECT_INTERVAL_CONFIG)));
    scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "telemetry-reporter-" + clientId);
      thread.setDaemon(true);
      return thread;
    });
    scheduler.scheduleAtFixedRate(this::export, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
  }

  @Override
  public void contextChange(MetricsContext metricsContext) {
    contextLabels = new HashMap<>(metricsContext.contextLabels());
  }

  @Override
  public void init(List<KafkaMetric> initial) {
    initial.forEach(this::metricChange);
  }

  @Override
  public void metricChange(KafkaMetric metric) {
    metrics.put(metric.metricName(), metric);
  }

  @Override
  public void metricRemoval(KafkaMetric metric) {
    metrics.remove(metric.metricName());
  }

  @Override
  public void close() {
    scheduler.shutdownNow();
    exporters.keySet().forEach(producer -> producer.close(Duration.ofSeconds(5)));
  }

  private void export() {
    long nowNanos = TimeUnit.MILLISECONDS.toNanos(Time.SYSTEM.milliseconds());
    ScopeMetrics.Builder scope = ScopeMetrics.newBuilder();
    for (KafkaMetric metric : metrics.values()) {
      MetricName name = metric.metricName();
      String fullName = METRIC_NAME_PREFIX + name.group() + "/" + name.name();
      Object value = metric.metricValue();
      if (value instanceof Number && (include == null || include.matcher(fullName).matches())) {
        NumberDataPoint.Builder point = NumberDataPoint.newBuilder()
            .setTimeUnixNano(nowNanos)
            .setAsDouble(((Number) value).doubleValue());
        name.tags().forEach((key, tag) -> point.addAttributes(attribute(key, tag)));
        scope.addMetrics(Metric.newBuilder().setName(fullName)
            .setGauge(Gauge.newBuilder().addDataPoints(point)));
      }
    }
    if (scope.getMetricsCount() == 0) {
      return;
    }
    byte[] data = SERIALIZER.serialize(null,
        MetricsData.newBuilder().addResourceMetrics(ResourceMetrics.newBuilder()
            .setResource(resource())
            .addScopeMetrics(scope)).build());
    exporters.forEach((producer, topic) -> producer.send(new ProducerRecord<>(topic, data)));
  }

  /**
   * type from the resource.type label, type.x from every other resource.x label, and
   * type.client.id from the client's id.
   */
  private Resource resource() {
    Map<String, String> labels = contextLabels;
    String type = labels.get(RESOURCE_PREFIX + "type");
    Resource.Builder resource = Resource.newBuilder().addAttributes(attribute("type", type));
    labels.forEach((key, value) -> {
      if (key.startsWith(RESOURCE_PREFIX) && !key.equals(RESOURCE_PREFIX + "type")) {
        resource.addAttributes(attribute(type + "." + key.substring(RESOURCE_PREFIX.length()), value));
      }
    });
    return resource.addAttributes(attribute(type + ".client.id", clientId)).build();
  }

  private static KeyValue attribute(String key, String value) {
    return KeyValue.newBuilder().setKey(key)
        .setValue(AnyValue.newBuilder().setStringValue(String.valueOf(value))).build();
  }

  private static List<String> exporterNames(Map<String, ?> configs) {
    List<String> names = new ArrayList<>();
    for (String key : configs.keySet()) {
      if (key.startsWith(ConfluentTelemetryConfig.EXPORTER_PREFIX)) {
        String rest = key.substring(ConfluentTelemetryConfig.EXPORTER_PREFIX.length());
        String name = rest.substring(0, Math.max(rest.indexOf('.'), 0));
        if (!name.isEmpty() && !names.contains(name)) {
          names.add(name);
        }
      }
    }
    return names;
  }

  private static Map<String, Object> withPrefix(Map<String, ?> configs, String prefix) {
    Map<String, Object> result = new HashMap<>();
    configs.forEach((key, value) -> {
      if (key.startsWith(prefix)) {
        result.put(key.substring(prefix.length()), value);
      }
    });
    return result;
  }
}
