/*
 * Tests MqttConfig by building it from a string map of properties and checking what its accessors
 * return. setUp fills the shared props map with listeners, bootstrap servers and one topic
 * mapping. Each test then adds its own keys before constructing a fresh MqttConfig, so every put
 * has to come before construction. The tests cover typed lookups, case handling of the listener
 * security protocol and client auth values, and the prefix stripping behind valuesWithPrefix and
 * adminClientConfig. They also check which keys the license producer, license consumer and admin
 * client maps must leave out.
 */
package io.confluent.mqtt;

import io.confluent.mqtt.protocol.security.ClientAuth;
import io.confluent.mqtt.protocol.security.SecurityProtocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MqttConfigTest {
    /**
     * Rebuilt inside each test from props and never shared between tests.
     */
    private MqttConfig config;
    /**
     * JUnit 4 makes a new instance of the test class for each test method, so this map starts
     * empty every time and holds only setUp's keys plus the current test's own.
     */
    private final Map<String, String> props = new HashMap<>();
    private String listeners = "localhost:8883";
    private String kafka = "kafka:9092";
    /**
     * Expected parsed value of topic.regex.list: a one-element list holding a single
     * kafka-topic:regex pair.
     */
    private List<String> topicMapping = Collections.singletonList("foo:.*bar.*");

    @Before
    public void setUp() {
        props.put("listeners", listeners);
        props.put("bootstrap.servers", kafka);
        // Only the single entry is written, as a plain string; the config must parse it back into
        // a one-element list for the list asserts of testMqttConfigInit to pass.
        props.put("topic.regex.list", topicMapping.get(0));
    }

    @Test
    public void testMqttConfigInit() {
        config = new MqttConfig(props);
        // get and getString must agree for a plain string setting; the same pairing is checked for
        // a list value below with get and getList.
        assertEquals(listeners, config.get("listeners"));
        assertEquals(listeners, config.getString("listeners"));
        assertEquals(kafka, config.get("bootstrap.servers"));
        assertEquals(kafka, config.getString("bootstrap.servers"));
        // List.equals compares elements in order, so whatever List type the config returns passes
        // as long as it holds the same single string.
        assertEquals(topicMapping, config.get("topic.regex.list"));
        assertEquals(topicMapping, config.getList("topic.regex.list"));
    }

    @Test
    public void testNonLicenceProps() {
        // These keys add interceptors, metrics reporters and telemetry at top level and under the
        // confluent.topic prefixes; the asserts below require that none of them reach the license
        // or admin maps.
        props.put("producer.interceptor.classes",
                "io.confluent.monitoring.clients.interceptor.MonitoringProducerInterceptor");
        props.put("consumer.interceptor.classes",
                "io.confluent.monitoring.clients.interceptor.MonitoringConsumerInterceptor");
        props.put("confluent.topic.interceptor.classes",
                "io.confluent.monitoring.clients.interceptor.MonitoringProducerInterceptor");
        props.put("confluent.topic.producer.interceptor.classes",
                "io.confluent.monitoring.clients.interceptor.MonitoringProducerInterceptor");
        props.put("confluent.topic.consumer.consumer.interceptor.classes",
                "io.confluent.monitoring.clients.interceptor.MonitoringConsumerInterceptor");
        props.put("metric.reporters", "io.confluent.metrics.reporter.ConfluentMetricsReporter");
        props.put("confluent.telemetry.enabled", "true");

        config = new MqttConfig(props);

        // The match is by substring, so any key containing interceptor, such as one ending in
        // interceptor.classes, fails the test.
        assertPropertyAbsent(config.licenseProducerConfig(), "interceptor");
        assertPropertyAbsent(config.licenseConsumerConfig(), "interceptor");
        assertPropertyAbsent(config.adminClientConfig(), "interceptor");

        assertPropertyAbsent(config.licenseProducerConfig(), "metric.reporters");
        assertPropertyAbsent(config.licenseConsumerConfig(), "metric.reporters");
        assertPropertyAbsent(config.adminClientConfig(), "metric.reporters");

        assertPropertyAbsent(config.licenseProducerConfig(), "confluent.telemetry");
        assertPropertyAbsent(config.licenseConsumerConfig(), "confluent.telemetry");
        assertPropertyAbsent(config.adminClientConfig(), "confluent.telemetry");
    }

    /**
     * Fails on the first key that contains propertyName anywhere in it and never looks at values;
     * an empty map passes.
     */
    private static void assertPropertyAbsent(Map<String, ?> config, String propertyName) {
        for (String prop : config.keySet()) {
            assertFalse("License properties should not include " + prop + " without prefix",
                    prop.contains(propertyName));
        }
    }

    @Test
    public void testClientAuthPropListenersLowerCase() {
        // The lower-case and upper-case tests pass different spellings, and valuesWithPrefix must
        // hand each back unchanged.
        props.put("listeners.ssl.client.auth", ClientAuth.REQUESTED.value);
        config = new MqttConfig(props);
        // valuesWithPrefix strips the listeners. prefix, so the key is looked up as
        // ssl.client.auth and the raw string comes back without case normalisation.
        assertEquals(ClientAuth.REQUESTED.value, config.valuesWithPrefix("listeners.").get("ssl.client.auth"));
    }

    @Test
    public void testClientAuthPropListenersUpperCase() {
        props.put("listeners.ssl.client.auth", ClientAuth.REQUESTED.name());
        config = new MqttConfig(props);
        assertEquals(ClientAuth.REQUESTED.name(), config.valuesWithPrefix("listeners.").get("ssl.client.auth"));
    }

    @Test
    public void testSecurityProtocolUpperCase() {
        props.put("listeners.security.protocol",
                SecurityProtocol.SASL_SSL.name());
        config = new MqttConfig(props);
        // The upper-case name here and the lower-cased toString in the next test must resolve to
        // the same constant, so reading listeners.security.protocol ignores case.
        assertEquals(SecurityProtocol.SASL_SSL, config.listenersSecurityProtocol());
    }

    @Test
    public void testSecurityProtocolLowerCase() {
        // Locale.ROOT keeps the lower-casing independent of the default locale, where locale rules
        // can change letters such as I.
        props.put("listeners.security.protocol",
                SecurityProtocol.SASL_SSL.toString().toLowerCase(Locale.ROOT));
        config = new MqttConfig(props);
        assertEquals(SecurityProtocol.SASL_SSL, config.listenersSecurityProtocol());
    }

    @Test
    public void testListenersSslClientAuthConfigNotSet() {
        config = new MqttConfig(props);
        // With no listeners.ssl.client.auth key, the accessor falls back to the NONE form rather
        // than to null.
        assertEquals(ClientAuth.NONE.toString(), config.listenersSslClientAuthConfig());
    }

    @Test
    public void testListenersSslClientAuthConfigUpperCase() {
        props.put("listeners.ssl.client.auth", ClientAuth.REQUESTED.name());
        config = new MqttConfig(props);
        // Upper-case input is normalised to the toString form, the same result as the lower-case
        // input in testListenersSslClientAuthConfigLowerCase.
        assertEquals(ClientAuth.REQUESTED.toString(), config.listenersSslClientAuthConfig());
    }

    @Test
    public void testListenersSslClientAuthConfigLowerCase() {
        props.put("listeners.ssl.client.auth", ClientAuth.REQUESTED.value);
        config = new MqttConfig(props);
        assertEquals(ClientAuth.REQUESTED.toString(), config.listenersSslClientAuthConfig());
    }

    @Test
    public void testAdminClientConfig() {
        // These puts replace the setUp values for listeners, topic.regex.list and
        // bootstrap.servers, since props is keyed by name.
        props.put("listeners", "0.0.0.0:1883");
        props.put("topic.regex.list", "temperature:.*temperature");
        props.put("bootstrap.servers", "SSL://secured-kafka.example:9093");
        props.put("confluent.topic.bootstrap.servers",
                "SSL://secured-kafka.example:9093");
        props.put("confluent.topic.replication.factor", "1");
        // The listener settings sit under the listeners. prefix and must not reach the admin
        // client; SASL_TLS here differs from the SSL expected below.
        props.put("listeners.security.protocol", "SASL_TLS");
        props.put("listeners.ssl.keystore.password", "test-ks-passwd");
        props.put("listeners.ssl.client.auth", "required");
        props.put("listeners.ssl.key.password", "test-ks-passwd");
        props.put("listeners.ssl.truststore.location",
                "/mnt/kafka-mqtt-security/test.truststore.jks");
        props.put("listeners.ssl.keystore.location",
                "/mnt/kafka-mqtt-security/test.keystore.jks");
        props.put("listeners.ssl.truststore.password", "test-ts-passwd");

        // The admin client must take these producer.* values with the prefix removed. The keystore
        // and truststore locations differ from the listener ones, which is what the two location
        // asserts check.
        props.put("producer.security.protocol", "SSL");
        props.put("producer.ssl.truststore.password", "test-ts-passwd");
        props.put("producer.ssl.keystore.password", "test-ks-passwd");
        props.put("producer.ssl.truststore.location", "/mnt/security/test.truststore.jks");
        props.put("producer.ssl.key.password", "test-ks-passwd");
        props.put("producer.ssl.keystore.location", "/mnt/security/test.keystore.jks");

        config = new MqttConfig(props);
        Map<String, Object> adminClientConfig = config.adminClientConfig();

        assertEquals(adminClientConfig.get("security.protocol"), "SSL");
        assertEquals(adminClientConfig.get("ssl.truststore.password"), "test-ts-passwd");
        assertEquals(adminClientConfig.get("ssl.keystore.password"), "test-ks-passwd");
        assertEquals(adminClientConfig.get("ssl.truststore.location"), "/mnt/security/test.truststore.jks");
        assertEquals(adminClientConfig.get("ssl.key.password"), "test-ks-passwd");
        assertEquals(adminClientConfig.get("ssl.keystore.location"), "/mnt/security/test.keystore.jks");
        // The top-level bootstrap.servers and confluent.topic.bootstrap.servers hold the same
        // string, so this passes whichever of the two the admin config draws from.
        assertEquals(adminClientConfig.get("bootstrap.servers"), "SSL://secured-kafka.example:9093");
    }

    @Test
    public void testMqttConfigOutput() {
        // Prints the reStructuredText documentation of the config definition; there are no
        // asserts, so it fails only if getConfig or toEnrichedRst throws.
        System.out.println(MqttConfig.getConfig().toEnrichedRst());
    }

}
