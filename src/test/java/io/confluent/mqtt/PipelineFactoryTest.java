/*
 * Tests that PipelineFactory puts an SslHandler into the publish pipeline only for encrypting
 * security protocols, and that the handler's SSLEngine takes its client-auth mode from the
 * listener settings. Most tests use a Mockito mock of MqttConfig. setup and the helpers stub it
 * with a security protocol, a message size limit, bootstrap servers and the listeners.-prefixed
 * SSL values before a PipelineFactory is built from it. The helpers then scan the returned handler
 * array for the first SslHandler. The last test uses a real MqttConfig instead, and
 * NettyMqttHandler.resetInstance runs after every test.
 */
package io.confluent.mqtt;

import io.confluent.mqtt.protocol.netty.NettyMqttHandler;
import io.confluent.mqtt.protocol.security.ClientAuth;
import io.confluent.mqtt.protocol.security.SecurityProtocol;
import io.netty.channel.ChannelHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLEngine;

import org.apache.kafka.common.config.SslConfigs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class PipelineFactoryTest {

  /**
   * Recreated in setup before each test; the helpers stub it before constructing the factory, and
   * unstubbed calls return Mockito defaults.
   */
  private MqttConfig configMock;

  /**
   * Stubs only the protocol and the message size and no remote address or SSL values, so the
   * plaintext path gets Mockito defaults for everything else.
   */
  private void assertEncryptionDisabled(SecurityProtocol securityProtocol) {
    // given
    SocketChannel channelMock = mock(SocketChannel.class);
    when(configMock.listenersSecurityProtocol()).thenReturn(securityProtocol);
    when(configMock.mqttMessageMaxBytes()).thenReturn(8092);
    PipelineFactory factory = new PipelineFactory(configMock);
    // when
    ChannelHandler[] channelHandlers = factory.newPublishPipelineHandlers(channelMock);
    // then
    Optional<ChannelHandler> sslHandlerOpt = Arrays.stream(channelHandlers).filter(SslHandler.class::isInstance)
        .findFirst();
    assertEquals(Boolean.FALSE, sslHandlerOpt.isPresent());
  }

  private void assertEncryptionEnabled(SecurityProtocol securityProtocol) {
    // when
    Optional<ChannelHandler> sslHandlerOpt = getSslHandlerOpt(securityProtocol, ClientAuth.NONE);
    // then
    assertEquals(Boolean.TRUE, sslHandlerOpt.isPresent());
  }

  private Optional<ChannelHandler> getSslHandlerOpt(SecurityProtocol securityProtocol, ClientAuth clientAuth) {
    // given
    SocketChannel channelMock = mock(SocketChannel.class);
    when(channelMock.remoteAddress()).thenReturn(new InetSocketAddress("localhost", 8083));
    when(configMock.listenersSecurityProtocol()).thenReturn(securityProtocol);
    when(configMock.bootstrapServers()).thenReturn("PLAINTEXT://localhost:9092");
    when(configMock.mqttMessageMaxBytes()).thenReturn(8092);
    // Returned for valuesWithPrefix("listeners."): the keys carry no prefix, matching what the
    // real valuesWithPrefix returns in MqttConfigTest, and only the client auth entry varies
    // between callers.
    Map<String, Object> valuesWithPrefix = new HashMap<>();
    valuesWithPrefix.put(SslConfigs.SSL_KEYSTORE_TYPE_CONFIG, "JKS");
    valuesWithPrefix.put(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG, "JKS");
    valuesWithPrefix.put(SslConfigs.SSL_PROTOCOL_CONFIG, "TLS");
    valuesWithPrefix.put(SslConfigs.SSL_CLIENT_AUTH_CONFIG, clientAuth.value);
    // eq matches only the exact listeners. argument; a call with any other prefix gets Mockito's
    // default result.
    doReturn(valuesWithPrefix).when(configMock).valuesWithPrefix(eq("listeners."));
    PipelineFactory factory = new PipelineFactory(configMock);
    // when
    ChannelHandler[] channelHandlers = factory.newPublishPipelineHandlers(channelMock);
    // then
    return Arrays.stream(channelHandlers).filter(SslHandler.class::isInstance).findFirst();
  }

  private SSLEngine getEngineEncryptionEnabledClientAuth(ClientAuth clientAuth) {
    // given
    Optional<ChannelHandler> sslHandlerOpt = getSslHandlerOpt(SecurityProtocol.SASL_SSL, clientAuth);
    // then
    assertTrue(sslHandlerOpt.isPresent());
    // The filter kept only SslHandler instances, so the cast holds whenever the Optional is
    // present.
    SslHandler sslHandler = (SslHandler) sslHandlerOpt.get();
    return sslHandler.engine();
  }

  @Before
  public void setup() {
    configMock = mock(MqttConfig.class);
    // A default stub; getSslHandlerOpt stubs the same value again for its own calls.
    when(configMock.bootstrapServers()).thenReturn("PLAINTEXT://localhost:9092");
  }

  @After
  public void teardown() {
    // Resets NettyMqttHandler through its static resetInstance, so state left by one test's
    // pipeline does not reach the next.
    NettyMqttHandler.resetInstance();
  }

  @Test
  public void testEncryptionEnabledSaslSsl() {
    assertEncryptionEnabled(SecurityProtocol.SASL_SSL);
  }

  @Test
  public void testEncryptionEnabledSaslTls() {
    assertEncryptionEnabled(SecurityProtocol.SASL_TLS);
  }

  @Test
  public void testEncryptionDisabledSaslPlainText() {
    assertEncryptionDisabled(SecurityProtocol.SASL_PLAINTEXT);
  }

  @Test
  public void testEncryptionEnabledClientAuthRequired() {
    // given
    SSLEngine sslEngine = getEngineEncryptionEnabledClientAuth(ClientAuth.REQUIRED);
    // then
    assertTrue(sslEngine.getNeedClientAuth());
    // REQUIRED maps to need-client-auth only; SSLEngine keeps need and want mutually exclusive, so
    // want reads false.
    assertFalse(sslEngine.getWantClientAuth());
  }

  @Test
  public void testEncryptionEnabledClientAuthRequested() {
    // given
    SSLEngine sslEngine = getEngineEncryptionEnabledClientAuth(ClientAuth.REQUESTED);
    // then
    assertFalse(sslEngine.getNeedClientAuth());
    // REQUESTED maps to want-client-auth only, the reverse of the REQUIRED case.
    assertTrue(sslEngine.getWantClientAuth());
  }

  @Test
  public void testEncryptionEnabledClientAuthNone() {
    // given
    SSLEngine sslEngine = getEngineEncryptionEnabledClientAuth(ClientAuth.NONE);
    // then   
    assertFalse(sslEngine.getNeedClientAuth());
    // NONE leaves both flags false.
    assertFalse(sslEngine.getWantClientAuth());
  }

  @Test
  public void testListenerSslSettingsReachTheEngine() {
    // Real properties with no listeners key, to check end to end that a lower-case protocol and an
    // upper-case client auth pass through MqttConfig's prefix handling into the engine.
    Map<String, String> props = new HashMap<>();
    props.put("bootstrap.servers", "kafka:9092");
    props.put("topic.regex.list", "temperature:.*temperature");
    props.put("listeners.security.protocol", "sasl_tls");
    props.put("listeners.ssl.client.auth", "REQUIRED");
    SocketChannel channelMock = mock(SocketChannel.class);
    when(channelMock.remoteAddress()).thenReturn(new InetSocketAddress("localhost", 8083));

    ChannelHandler[] channelHandlers =
        new PipelineFactory(new MqttConfig(props)).newPublishPipelineHandlers(channelMock);

    // TLS comes first, and its engine takes the client auth from the real listener settings.
    assertTrue(((SslHandler) channelHandlers[0]).engine().getNeedClientAuth());
  }
}
