package io.confluent.mqtt;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RegexListTopicMapperTest {

  @Test
  public void testFirstPairMatchingTheWholeTopicWins() {
    Map<String, String> props = new HashMap<>();
    props.put("bootstrap.servers", "kafka:9092");
    props.put("topic.regex.list", "partial:temp, first:.*temperature, second:garage/.*");
    RegexListTopicMapper mapper = new RegexListTopicMapper(new MqttConfig(props));

    // Both first and second match; the earlier pair wins.
    assertEquals("first", mapper.map("garage/temperature").get().topic());
    // "temp" is only part of the topic, so the pair partial does not match it.
    assertEquals("second", mapper.map("garage/temp").get().topic());
  }
}
