package io.confluent.mqtt.protocol.security;

/**
 * How the listener talks to MQTT clients: SASL_SSL and SASL_TLS encrypt with TLS, and every
 * SASL_* protocol checks the CONNECT's username and password through JAAS.
 */
public enum SecurityProtocol {
  PLAINTEXT, SASL_PLAINTEXT, SASL_SSL, SASL_TLS
}
