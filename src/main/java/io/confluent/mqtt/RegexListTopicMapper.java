package io.confluent.mqtt;

import java.util.List;
import java.util.Optional;

/**
 * Maps an MQTT topic to the first pair of topic.regex.list whose regex matches the whole topic.
 */
public class RegexListTopicMapper {
  private final List<TopicRegex> topicRegex;

  public RegexListTopicMapper(MqttConfig config) {
    this.topicRegex = config.topicRegex();
  }

  public Optional<TopicRegex> map(String mqttTopic) {
    return topicRegex.stream()
        .filter(pair -> pair.regex().matcher(mqttTopic).matches())
        .findFirst();
  }
}
