/*
 * Holds what one PUBLISH sends to Kafka and is the message that NettyMqttHandler writes to the
 * channel for NettyKafkaPublisher. It is built only by newRecord, from the matched TopicRegex and
 * the PUBLISH. equals and hashCode compare the payload by content, so two records with equal bytes
 * are equal.
 */
package io.confluent.mqtt.stream;

import io.confluent.mqtt.TopicRegex;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.Arrays;
import java.util.Objects;

/**
 * What one PUBLISH sends to Kafka: the mapped Kafka topic, the MQTT topic as key, a copy of the
 * payload as value, and the delivery guarantee of its QoS.
 */
public class PublishMqttRecord {
  private final String kafkaTopic;
  private final String mqttTopic;
  private final byte[] payload;
  private final DeliveryGuarantee deliveryGuarantee;

  private PublishMqttRecord(String kafkaTopic, String mqttTopic, byte[] payload,
                            DeliveryGuarantee deliveryGuarantee) {
    this.kafkaTopic = kafkaTopic;
    this.mqttTopic = mqttTopic;
    this.payload = payload;
    this.deliveryGuarantee = deliveryGuarantee;
  }

  public static PublishMqttRecord newRecord(TopicRegex topicRegex, MqttPublishMessage message) {
    // ByteBufUtil.getBytes copies the readable bytes out of the buffer, so the record stays valid
    // after the message is released. The QoS maps by name: AT_LEAST_ONCE gives AT_LEAST_ONCE.
    return new PublishMqttRecord(topicRegex.topic(), message.variableHeader().topicName(),
        ByteBufUtil.getBytes(message.payload()),
        DeliveryGuarantee.valueOf(message.fixedHeader().qosLevel()));
  }

  public String kafkaTopic() {
    return kafkaTopic;
  }

  public String mqttTopic() {
    return mqttTopic;
  }

  /**
   * The array itself, with no copy, goes to ProducerRecord as the Kafka value.
   */
  public byte[] payload() {
    return payload;
  }

  public DeliveryGuarantee deliveryGuarantee() {
    return deliveryGuarantee;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PublishMqttRecord)) {
      return false;
    }
    PublishMqttRecord that = (PublishMqttRecord) o;
    // Arrays.equals compares payload contents, not array identity.
    return kafkaTopic.equals(that.kafkaTopic) && mqttTopic.equals(that.mqttTopic)
        && Arrays.equals(payload, that.payload) && deliveryGuarantee == that.deliveryGuarantee;
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode matches equals' content comparison of the payload.
    return Objects.hash(kafkaTopic, mqttTopic, Arrays.hashCode(payload), deliveryGuarantee);
  }

  @Override
  public String toString() {
    // Only the payload length is printed, which keeps log lines short for any payload size.
    return "PublishMqttRecord{kafkaTopic=" + kafkaTopic + ", mqttTopic=" + mqttTopic
        + ", payload=" + payload.length + " bytes, deliveryGuarantee=" + deliveryGuarantee + "}";
  }
}
