/*
 * Tests parsing of topic.regex.list in MqttConfig and the mapping of MQTT topic names to Kafka
 * topics by RegexListTopicMapper. setUp builds two kafka-topic:regex pairs separated by a comma
 * and a space. The valid tests build a config and a mapper from that string. The failure tests
 * append one bad entry and expect MqttConfig's constructor to throw a ConfigException whose
 * message contains a given fragment.
 */
package io.confluent.mqtt;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StreamConfigTest {
    private MqttConfig config;
    private final Map<String, String> props = new HashMap<>();
    private RegexListTopicMapper mapper;
    private final String kafka = "kafka:9092";
    private final String temperatureTopic = "temperature";
    private final String brightnessTopic = "brightness";
    private final String brightnessMqtt = "first_floor/kitchen/light/1";
    private final String temperatureMqtt = "garage/temperature/1";
    /**
     * Matches neither .*temp.* nor .*light.*, so the mapper finds no topic.
     */
    private final String nonMatchingTopic = "attic/heat/1";

    private String topicRegexList;

    /**
     * The expectation must be declared before the constructor that throws, because no statement
     * after the throw runs.
     */
    @Rule
    public ExpectedException thrown = ExpectedException.none();

    @Before
    public void setUp() {
        props.put("bootstrap.servers", kafka);
        // Gives temperature:.*temp.*, brightness:.*light.*; two entries result, so the parser must
        // tolerate the space after the comma.
        topicRegexList = temperatureTopic + ":.*temp.*" + ", " + brightnessTopic + ":.*light.*";

    }

    // configure topic.regex.list and build a valid mapper.
    @Test
    public void testStreamConfig() {
        props.put("topic.regex.list", topicRegexList);
        config = new MqttConfig(props);
        assertEquals(2, config.topicRegex().size());
        mapper = new RegexListTopicMapper(config);
        // garage/temperature/1 matches only .*temp.* and first_floor/kitchen/light/1 only
        // .*light.*, so each maps to exactly one topic.
        assertTrue(mapper.map(temperatureMqtt).isPresent());
        assertTrue(mapper.map(brightnessMqtt).isPresent());
        assertEquals(temperatureTopic, mapper.map(temperatureMqtt).get().topic());
        assertEquals(brightnessTopic, mapper.map(brightnessMqtt).get().topic());
    }

    @Test
    public void testStreamConfigNoMatchingTopic() {
        props.put("topic.regex.list", topicRegexList);
        config = new MqttConfig(props);
        assertEquals(2, config.topicRegex().size());
        mapper = new RegexListTopicMapper(config);
        assertFalse(mapper.map(nonMatchingTopic).isPresent());
    }

    // an invalid topic.regex.list entry is expected to throw.
    @Test
    public void testStreamConfigInvalidPair() {
        // An entry without a colon cannot be split into a topic and a regex.
        props.put("topic.regex.list", topicRegexList + ", foobar_nocolon");
        thrown.expect(ConfigException.class);
        thrown.expectMessage("not a valid pair");
        config = new MqttConfig(props);
    }

    @Test
    public void testStreamConfigInvalidMqttTopic() {
        // A colon with nothing after it leaves an empty regex, which is reported the same way as a
        // missing colon.
        props.put("topic.regex.list", topicRegexList + ", foobar_no_mqtt:");
        thrown.expect(ConfigException.class);
        thrown.expectMessage("not a valid pair");
        config = new MqttConfig(props);
    }

    @Test
    public void testStreamConfigInvalidKafkaTopic() {
        // Here the regex part is mqtt, and the topic side is rejected because asterisks are not
        // legal in Kafka topic names.
        props.put("topic.regex.list", topicRegexList + ",*invalid_kafka_topic*:mqtt");
        thrown.expect(ConfigException.class);
        thrown.expectMessage("Invalid Kafka topic");
        config = new MqttConfig(props);
    }

    @Test
    public void testStreamConfigInvalidRegex() {
        // The Java literal is a single backslash, an incomplete escape, so the regex fails to
        // compile.
        props.put("topic.regex.list", topicRegexList + ",foo_bar:\\");
        thrown.expect(ConfigException.class);
        thrown.expectMessage("Invalid MQTT topic regex");
        config = new MqttConfig(props);
    }

    @Test
    public void testStreamConfigGeneralError() {
        // A null value fails while the list itself is parsed, before any pair is checked.
        props.put("topic.regex.list", null);
        thrown.expect(ConfigException.class);
        thrown.expectMessage("Invalid list");
        config = new MqttConfig(props);
    }


}
