/*
 * Feeds the username and password of an MQTT CONNECT to the JAAS login module that
 * NettyMqttHandler's LoginContext runs. handle picks the name and password callbacks out of the
 * array and fills both from the payload. It fails if either kind is absent.
 */
package io.confluent.mqtt.protocol.security;

import io.netty.handler.codec.mqtt.MqttConnectPayload;

import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Answers a JAAS login module with the username and password of an MQTT CONNECT.
 */
public class UserPasswordCallbackHandler implements CallbackHandler {
  private final MqttConnectPayload payload;

  public UserPasswordCallbackHandler(MqttConnectPayload payload) {
    this.payload = payload;
  }

  @Override
  public void handle(Callback[] callbacks) {
    NameCallback nameCallback = null;
    PasswordCallback passwordCallback = null;
    // Other callback types are skipped; with several of one kind, the last one is filled.
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        nameCallback = (NameCallback) callback;
      } else if (callback instanceof PasswordCallback) {
        passwordCallback = (PasswordCallback) callback;
      }
    }
    // The login module sees this IllegalArgumentException instead of an unanswered callback.
    if (nameCallback == null || passwordCallback == null) {
      throw new IllegalArgumentException("Both a NameCallback and a PasswordCallback are required");
    }
    nameCallback.setName(payload.userName());
    // The password bytes from the CONNECT are decoded as UTF-8 before being handed over as chars.
    passwordCallback.setPassword(
        new String(payload.passwordInBytes(), StandardCharsets.UTF_8).toCharArray());
  }
}
