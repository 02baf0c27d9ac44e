package io.confluent.mqtt;

import java.util.regex.Pattern;

/**
 * One pair of topic.regex.list: the Kafka topic that the MQTT topics matching the regex go to.
 */
public class TopicRegex {
  private final String topic;
  private final Pattern regex;

  public TopicRegex(String topic, Pattern regex) {
    this.topic = topic;
    this.regex = regex;
  }

  public String topic() {
    return topic;
  }

  public Pattern regex() {
    return regex;
  }
}
