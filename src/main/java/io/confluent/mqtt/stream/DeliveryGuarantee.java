package io.confluent.mqtt.stream;

import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * The Kafka delivery guarantee that a PUBLISH asks for with its QoS.
 */
public enum DeliveryGuarantee {
  AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE;

  /**
   * Throws IllegalArgumentException for MqttQoS.FAILURE, which names no guarantee.
   */
  public static DeliveryGuarantee valueOf(MqttQoS qos) {
    return valueOf(qos.name());
  }
}
