package io.confluent.mqtt.protocol.security;

/**
 * Whether the TLS listener asks MQTT clients for a certificate; value is the setting's form.
 */
public enum ClientAuth {
  NONE("none"), REQUESTED("requested"), REQUIRED("required");

  public final String value;

  ClientAuth(String value) {
    this.value = value;
  }
}
