/*
 * Checks producerConfig for each guarantee. Only at-most-once gets acks 0 and only exactly-once
 * gets idempotence. Producer.* keys lose their prefix, the reporter and telemetry keys pass under
 * their full names, confluent.topic.* keys stay out, and the metric labels are set. No Kafka is
 * needed, because producerConfig only builds a map.
 */
package io.confluent.mqtt;

import io.confluent.mqtt.stream.DeliveryGuarantee;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class KafkaMqttMainTest {

  @Test
  public void testProducerConfigPerDeliveryGuarantee() {
    Map<String, String> props = new HashMap<>();
    props.put("bootstrap.servers", "kafka:9092");
    props.put("topic.regex.list", "temperature:.*temperature");
    props.put("producer.linger.ms", "5");
    // Only a string here: MqttConfig does not define this key, and no producer is created, so the
    // class is never loaded.
    props.put("metric.reporters", "io.confluent.telemetry.reporter.TelemetryReporter");
    props.put("confluent.telemetry.metrics.collector.interval.ms", "2000");
    // Set only to show that the license clients' keys do not reach the producers.
    props.put("confluent.topic.replication.factor", "1");
    MqttConfig config = new MqttConfig(props);

    Map<String, Object> atMostOnce =
        KafkaMqttMain.producerConfig(config, DeliveryGuarantee.AT_MOST_ONCE, "cluster-1");
    Map<String, Object> atLeastOnce =
        KafkaMqttMain.producerConfig(config, DeliveryGuarantee.AT_LEAST_ONCE, "cluster-1");
    Map<String, Object> exactlyOnce =
        KafkaMqttMain.producerConfig(config, DeliveryGuarantee.EXACTLY_ONCE, "cluster-1");

    assertEquals("0", atMostOnce.get("acks"));
    assertEquals("all", atLeastOnce.get("acks"));
    assertEquals("all", exactlyOnce.get("acks"));
    // Null means the key was never set, so that producer keeps the producer default.
    assertNull(atLeastOnce.get("enable.idempotence"));
    assertEquals(true, exactlyOnce.get("enable.idempotence"));

    // The producer.* settings lose their prefix; the reporters and telemetry keys stay as given,
    // and the license clients' keys stay out.
    assertEquals("kafka:9092", atMostOnce.get("bootstrap.servers"));
    assertEquals("5", atMostOnce.get("linger.ms"));
    assertEquals(props.get("metric.reporters"), atMostOnce.get("metric.reporters"));
    assertEquals("2000", atMostOnce.get("confluent.telemetry.metrics.collector.interval.ms"));
    // Absent in both forms: originalsWithPrefix only reads producer.*, and the raw-props copy
    // takes only reporter and telemetry keys.
    assertFalse(atMostOnce.containsKey("replication.factor"));
    assertFalse(atMostOnce.containsKey("confluent.topic.replication.factor"));
    // The labels come from RESOURCE_LABEL_PREFIX, which resolves to metrics.context.resource.
    assertEquals("mqtt_proxy", atMostOnce.get("metrics.context.resource.type"));
    assertEquals("cluster-1", atMostOnce.get("metrics.context.resource.cluster.id"));
  }
}
