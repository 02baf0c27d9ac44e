/*
 * Integration test that starts a one-broker embedded Kafka cluster and an MQTT proxy in the same
 * process, with a telemetry reporter exporting metrics to a Kafka topic on that cluster. The test
 * publishes 100 MQTT messages, reads the telemetry topic, decodes each record as OpenTelemetry
 * metrics and checks its resource labels. It then reads the Kafka topic the MQTT messages were
 * mapped to and checks every payload arrived. setUp must run first because both the proxy config
 * and the consumer helpers read kafka.bootstrapServers(). The helpers build byte-array consumers
 * with a fresh group that read from the earliest offset for a fixed time.
 */
package io.confluent.mqtt.integration;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.mqtt.KafkaMqttMain;
import io.confluent.mqtt.MqttConfig;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.resource.v1.Resource;
import io.confluent.telemetry.ConfluentTelemetryConfig;
import io.confluent.telemetry.exporter.ExporterConfig;
import io.confluent.telemetry.serde.OpenTelemetryMetricsSerde;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Category(IntegrationTest.class)
public class TelemetryReporterIntegrationTest {

    private static final Logger log =
        LoggerFactory.getLogger(TelemetryReporterIntegrationTest.class);

    /**
     * Placed after the exporter prefix so the bootstrap servers key below reaches the exporter's
     * producer settings.
     */
    private static final String PRODUCER_PREFIX = "producer.";

    private static final String TELEMETRY_TOPIC_NAME = "mqtt-telemetry-it";

    /**
     * The consume timeouts in the test are multiples of this: 30 times gives 60000 ms for
     * telemetry, 5 times gives 10000 ms for published messages.
     */
    private static final Integer COLLECT_INTERVAL_CONFIG_MS = 2000;

    /**
     * Assigned in setUp and read by the test and the consumer helpers.
     */
    EmbeddedKafkaCluster kafka;

    /**
     * Decodes telemetry record values into MetricsData in testMetricsReporter.
     */
    private Serde<MetricsData> serde = new OpenTelemetryMetricsSerde();

    @Before
    public void setUp() {
        kafka = new EmbeddedKafkaCluster();
        // ZooKeeper is started before the broker, which needs it.
        kafka.startZooKeeper();
        Properties props = new Properties();
        // A replication factor of 1 is needed because the cluster has a single broker.
        props.setProperty("confluent.balancer.topic.replication.factor", "1");
        kafka.startBroker(1, props, Optional.empty());

        Time time = Time.SYSTEM;
        // Start timestamp handed to KafkaMqttMain.start together with the same clock.
        long initStart = time.hiResClockMs();

        Map<String, String> mqttProxyProperties = new HashMap<>();

        mqttProxyProperties.put(
            "metric.reporters", "io.confluent.telemetry.reporter.TelemetryReporter"
        );
        mqttProxyProperties.put(
            "confluent.telemetry.metrics.collector.interval.ms",
            COLLECT_INTERVAL_CONFIG_MS.toString()
        );
        mqttProxyProperties.put(
            "confluent.telemetry.metrics.collector.include",
            ""
        );
        // Every exporter key shares the prefix for the exporter named "test", which is declared
        // here as a Kafka exporter.
        mqttProxyProperties.put(
            ConfluentTelemetryConfig.exporterPrefixForName("test") + "type",
            ExporterConfig.ExporterType.kafka.name()
        );
        mqttProxyProperties.put(
            ConfluentTelemetryConfig.exporterPrefixForName("test") + "enabled",
            "true"
        );
        // Points the exporter's producer at the embedded cluster, so telemetry lands where the
        // test consumes it.
        mqttProxyProperties.put(
            ConfluentTelemetryConfig.exporterPrefixForName("test") + PRODUCER_PREFIX +
                AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG,
            kafka.bootstrapServers()
        );
        mqttProxyProperties.put(
            ConfluentTelemetryConfig.exporterPrefixForName("test") + "topic.name",
            TELEMETRY_TOPIC_NAME
        );
        // One replica, again because only one broker exists.
        mqttProxyProperties.put(
            ConfluentTelemetryConfig.exporterPrefixForName("test") + "topic.replicas",
            "1"
        );

        // The test publishes to MQTT topic "temperature", which matches the pattern
        // ".*temperature", and expects the records in Kafka topic "temperature".
        mqttProxyProperties.put(
            "topic.regex.list",
            "temperature:.*temperature"
        );
        mqttProxyProperties.put("listeners","0.0.0.0:1883");
        mqttProxyProperties.put(BOOTSTRAP_SERVERS_CONFIG, kafka.bootstrapServers());
        mqttProxyProperties.put("confluent.topic.replication.factor", "1");
        KafkaMqttMain.start(new MqttConfig(mqttProxyProperties), initStart, time, false);
        log.info("Started MQTT Proxy server");
    }

    @After
    public void tearDown() {
        log.info("Shutting down Kafka");
        // Only the embedded cluster is shut down here.
        kafka.shutdown();
    }

    @Test
    public void testMetricsReporter() throws ExecutionException, InterruptedException {
        Map<String, Object> adminProperties = new HashMap<>();
        adminProperties.put(BOOTSTRAP_SERVERS_CONFIG, kafka.bootstrapServers());
        // The cluster id is fetched because the telemetry labels mqtt_proxy.id and
        // mqtt_proxy.cluster.id are expected to equal it.
        AdminClient adminClient = AdminClient.create(adminProperties);
        String kafkaClusterId = adminClient.describeCluster().clusterId().get();
        adminClient.close();

        // Publishing drives the proxy's producer, so producer client metrics have activity to
        // report.
        publishMessages(100);

        // consume always waits the full 60 seconds, even once records have arrived, so several
        // collection intervals of metrics can accumulate.
        ConsumerRecords<byte[], byte[]> records = consume(
            Duration.ofMillis(COLLECT_INTERVAL_CONFIG_MS * 30),
            TELEMETRY_TOPIC_NAME
        );
        log.info("Consumed {} messages from the telemetry topic", records.count());

        boolean clientMetricsPresent = false;
        Set<String> metricNames = new HashSet<>();
        for (ConsumerRecord<byte[], byte[]> record : records) {
            MetricsData m = null;
            try {
                m = serde.deserializer().deserialize(
                    record.topic(),
                    record.headers(),
                    record.value()
                );
            } catch (SerializationException e) {
                // Assert.fail throws, so m is non-null on every path that reaches the lines below.
                Assert.fail("failed to deserialize message " + e.getMessage());
            }
            Resource resource = m.getResourceMetrics(0).getResource();
            List<KeyValue> resourceList = resource.getAttributesList();
            // Collectors.toMap throws IllegalStateException if an attribute key appears twice.
            Map<String, String> resourceLabels = resourceList.stream().collect(
                Collectors.toMap(KeyValue::getKey, value -> value.getValue().getStringValue())
            );
            assertEquals(
                AppInfoParser.getVersion(),
                resourceLabels.get("mqtt_proxy.version")
            );
            assertEquals(
                kafkaClusterId,
                resourceLabels.get("mqtt_proxy.id")
            );
            assertEquals(
                kafkaClusterId,
                resourceLabels.get("mqtt_proxy.cluster.id")
            );
            assertEquals(
                AppInfoParser.getCommitId(),
                resourceLabels.get("mqtt_proxy.commit.id")
            );
            // Only a prefix is checked for the client id, since the suffix after "producer-" is
            // not fixed here.
            assertThat(
                resourceLabels.get("mqtt_proxy.client.id"),
                startsWith("producer-")
            );
            assertEquals(
                "mqtt_proxy",
                resourceLabels.get("type")
            );
            // Only the first metric of the first resource in each record is inspected; get()
            // throws NoSuchElementException if a record holds no metrics.
            Metric metric = m.getResourceMetrics(0).getScopeMetricsList().stream().flatMap(
                scopeMetrics -> scopeMetrics.getMetricsList().stream()
            ).findFirst().get();
            // One record whose first metric has this prefix is enough to satisfy the assertion
            // after the loop.
            if (metric.getName().startsWith("io.confluent.kafka.client")) {
                clientMetricsPresent = true;
            }
            metricNames.add(metric.getName());
        }
        assertTrue(clientMetricsPresent);

        log.info("Collected metrics: {}", metricNames);

        // The proxy's main job: every payload published above lands in the mapped Kafka topic,
        // keyed by its MQTT topic.
        ConsumerRecords<byte[], byte[]> published = consume(
            Duration.ofMillis(COLLECT_INTERVAL_CONFIG_MS * 5),
            "temperature"
        );
        Set<String> expectedPayloads = new HashSet<>();
        // Rebuilds the payloads publishMessages sends: i from 0 to 99 gives "60F" through "159F".
        for (int i = 0; i < 100; i++) {
            expectedPayloads.add(String.format("%dF", 60 + i));
        }
        Set<String> payloads = new HashSet<>();
        for (ConsumerRecord<byte[], byte[]> record : published) {
            assertEquals("temperature", new String(record.key()));
            payloads.add(new String(record.value()));
        }
        // Comparing sets ignores order and collapses duplicates, but any missing or unexpected
        // payload fails the test.
        assertEquals(expectedPayloads, payloads);
    }

    private void publishMessages(int numberOfMessages) {
        // try-with-resources closes the client even when connect or publish throws.
        try (MqttClient client = new MqttClient("tcp://0.0.0.0:1883", "integration-test-mqtt-client")) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            // The timeout is in seconds, so a single attempt can wait up to 60 s before failing.
            options.setConnectionTimeout(60);

            int connectionAttempts = 0;
            int maxConnectionAttempts = 60;
            // Retries connect right away after each failure, since the proxy may still be
            // starting; there is no sleep between attempts.
            while (true) {
                try {
                    client.connect(options);
                    break;
                } catch (MqttException e) {
                    log.warn("Failed to connect to MQTT Proxy server", e);
                    connectionAttempts++;
                    if (connectionAttempts == maxConnectionAttempts) {
                        // On the 60th failure the exception is rethrown and the outer catch fails
                        // the test.
                        throw e;
                    }
                    log.info("Retrying to connect to MQTT Proxy server");
                }
            }

            for (int i = 0; i < numberOfMessages; i++) {
                // Payload for message i is 60 + i followed by F, e.g. i = 5 gives "65F".
                MqttMessage msg = new MqttMessage(String.format("%dF", 60 + i).getBytes());
                // QoS 0 is fire-and-forget, so delivery is checked only by reading the Kafka topic
                // afterwards.
                msg.setQos(0);
                client.publish("temperature", msg);
                log.info("Published MQTT message # {}", i);
            }
            // Disconnects cleanly before the try-with-resources close.
            client.disconnect();
        } catch (MqttException e) {
            log.error("Failed to publish mqtt message", e);
            Assert.fail("failed to publish mqtt message " + e.getMessage());
        }
    }

    /**
     * Polls the given topics until maxDuration has passed, merges every batch per partition and
     * returns them as one ConsumerRecords.
     */
    public ConsumerRecords<byte[], byte[]> consume(Duration maxDuration, String... topics) {
        Map<TopicPartition, List<ConsumerRecord<byte[], byte[]>>> records = new HashMap<>();
        int consumedRecords = 0;
        try (KafkaConsumer<byte[], byte[]> consumer = createConsumerAndSubscribeTo(
                Collections.emptyMap(), topics)) {
            final Instant startTime = Instant.now();
            Duration allowedDuration = maxDuration;
            // A remaining time of exactly zero still loops once more, because isNegative is false
            // for zero.
            while (!allowedDuration.isNegative()) {
                log.debug(
                        "Consuming from {} for {} millis, consumed {} messages already.",
                        Arrays.toString(topics), allowedDuration.toMillis(), consumedRecords
                );
                final ConsumerRecords<byte[], byte[]> rec = consumer.poll(allowedDuration);
                if (rec.isEmpty()) {
                    // Remaining time is measured from startTime, not reduced by the poll timeout;
                    // e.g. with 10 s allowed and 10.3 s elapsed it becomes -0.3 s and the loop
                    // ends.
                    allowedDuration = maxDuration.minus(Duration.between(startTime, Instant.now()));
                    continue;
                }

                for (TopicPartition partition : rec.partitions()) {
                    final List<ConsumerRecord<byte[], byte[]>> partitionRecords = rec.records(partition);
                    // Batches for the same partition are appended in poll order, so per-partition
                    // offset order is kept.
                    records.computeIfAbsent(partition, t -> new ArrayList<>()).addAll(partitionRecords);
                    consumedRecords += partitionRecords.size();
                }
                allowedDuration = maxDuration.minus(Duration.between(startTime, Instant.now()));

            }
        }
        // The consumer is already closed by try-with-resources; the returned records are held in
        // memory.
        return new ConsumerRecords<>(records);
    }

    /**
     * Each default below applies only when the caller did not set that key.
     */
    public KafkaConsumer<byte[], byte[]> createConsumer(Map<String, Object> consumerProps) {
        // Create the consumer
        Map<String, Object> props = new HashMap<>(consumerProps);
        // A random group id means no earlier committed offsets, so with earliest reset each
        // consumer reads its topics from the start.
        putIfAbsent(props, GROUP_ID_CONFIG, UUID.randomUUID().toString());
        putIfAbsent(props, BOOTSTRAP_SERVERS_CONFIG, kafka.bootstrapServers());
        // Auto commit is off, so no offsets are ever committed for these throwaway groups.
        putIfAbsent(props, ENABLE_AUTO_COMMIT_CONFIG, "false");
        putIfAbsent(props, AUTO_OFFSET_RESET_CONFIG, "earliest");
        putIfAbsent(props, KEY_DESERIALIZER_CLASS_CONFIG,
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        putIfAbsent(props, VALUE_DESERIALIZER_CLASS_CONFIG,
                "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        KafkaConsumer<byte[], byte[]> consumer;
        try {
            consumer = new KafkaConsumer<>(props);
        } catch (Throwable t) {
            // Any failure while building the consumer, including errors, is rethrown as a
            // ConnectException with the cause attached.
            throw new ConnectException("Failed to create consumer", t);
        }
        return consumer;
    }

    public KafkaConsumer<byte[], byte[]> createConsumerAndSubscribeTo(
            Map<String, Object> consumerProps,
            String... topics) {
        KafkaConsumer<byte[], byte[]> consumer = createConsumer(consumerProps);
        // Subscribing does not assign partitions yet; assignment happens during the first poll in
        // consume.
        consumer.subscribe(Arrays.asList(topics));
        return consumer;
    }

    /**
     * Unlike Map.putIfAbsent, a key that is present with a null value keeps that null, because
     * containsKey is checked.
     */
    private static void putIfAbsent(Map<String, Object> props, String propertyKey,
                                    Object propertyValue) {
        if (!props.containsKey(propertyKey)) {
            props.put(propertyKey, propertyValue);
        }
    }
}
