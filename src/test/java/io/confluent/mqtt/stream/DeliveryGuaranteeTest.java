/*
 * Checks DeliveryGuarantee.valueOf over Netty QoS levels: FAILURE is rejected with
 * IllegalArgumentException, and EXACTLY_ONCE maps to the constant of the same name.
 */
package io.confluent.mqtt.stream;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.junit.Assert;
import org.junit.Test;

public class DeliveryGuaranteeTest {
  @Test(expected = IllegalArgumentException.class)
  public void valueOfInvalidValue() {
    DeliveryGuarantee.valueOf(MqttQoS.FAILURE);
  }

  @Test
  public void valueOfValidValue() {
    DeliveryGuarantee deliveryGuarantee = DeliveryGuarantee.valueOf(MqttQoS.EXACTLY_ONCE);
    Assert.assertEquals(DeliveryGuarantee.EXACTLY_ONCE, deliveryGuarantee);
  }
}
