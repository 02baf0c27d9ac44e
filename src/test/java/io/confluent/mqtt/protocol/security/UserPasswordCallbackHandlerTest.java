/*
 * Checks how UserPasswordCallbackHandler answers JAAS callbacks from the MQTT CONNECT payload
 * built in setup. Name and password callbacks should receive the payload's username and password.
 * An extra ChoiceCallback must not stop handling. A callback array lacking either the name
 * callback or the password callback must make handle throw IllegalArgumentException.
 */
package io.confluent.mqtt.protocol.security;

import io.netty.handler.codec.mqtt.MqttConnectPayload;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Before;
import org.junit.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

public class UserPasswordCallbackHandlerTest {
  private static final String USERNAME = "frankie";
  private static final String PASSWORD = "secret";

  private MqttConnectPayload payload;
  private UserPasswordCallbackHandler handler;

  /**
   * Prep the test data
   */
  @Before
  public void setup() {
    payload = new MqttConnectPayload(
        "fridge12345",
        "lastWill",
        "bye".getBytes(),
        USERNAME,
        PASSWORD.getBytes()
    );
    // A fresh handler is built before every test, so no test sees another's callbacks.
    handler = new UserPasswordCallbackHandler(payload);
  }

  @Test
  public void testUnsupportedCallbacksAreIgnored() {
    NameCallback nameCallbackMock = mock(NameCallback.class);
    PasswordCallback passwordCallback = mock(PasswordCallback.class);
    ChoiceCallback choiceCallback = mock(ChoiceCallback.class);

    Callback[] callbacks = new Callback[]{
        nameCallbackMock, passwordCallback, choiceCallback
    };

    // The ChoiceCallback gets no verify; it only has to pass through handle without an exception.
    handler.handle(callbacks);

    verify(nameCallbackMock).setName(USERNAME);
    // The payload holds the password as bytes, yet the callback is expected to receive the same
    // characters as the PASSWORD constant.
    verify(passwordCallback).setPassword(PASSWORD.toCharArray());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testPasswordCallbackRequired() {
    NameCallback nameCallbackMock = mock(NameCallback.class);

    Callback[] callbacks = new Callback[]{
        nameCallbackMock
    };

    handler.handle(callbacks);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testNameCallbackRequired() {
    PasswordCallback passwordCallback = mock(PasswordCallback.class);

    Callback[] callbacks = new Callback[]{
        passwordCallback
    };

    handler.handle(callbacks);
  }
}
