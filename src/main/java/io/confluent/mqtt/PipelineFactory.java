/*
 * Builds the handlers of each new MQTT connection, in pipeline order. When the listener protocol
 * is SASL_SSL or SASL_TLS, the handlers start with an SslHandler; the MQTT decoder and encoder
 * come next, and the shared NettyMqttHandler comes last. The SSL engine factory is configured
 * once, in the constructor, and each connection gets its own server engine from it. A null factory
 * means plain TCP.
 */
package io.confluent.mqtt;

import io.confluent.mqtt.protocol.netty.NettyMqttHandler;
import io.confluent.mqtt.protocol.security.SecurityProtocol;
import io.netty.channel.ChannelHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.ssl.DefaultSslEngineFactory;
import org.apache.kafka.common.security.auth.SslEngineFactory;

/**
 * Makes the handlers of one MQTT connection, all but the Kafka publisher that ends the pipeline.
 */
public class PipelineFactory {
  private static final Set<SecurityProtocol> TLS_PROTOCOLS =
      EnumSet.of(SecurityProtocol.SASL_SSL, SecurityProtocol.SASL_TLS);

  private final MqttConfig config;
  private final SslEngineFactory sslEngineFactory;

  public PipelineFactory(MqttConfig config) {
    this.config = config;
    if (TLS_PROTOCOLS.contains(config.listenersSecurityProtocol())) {
      sslEngineFactory = new DefaultSslEngineFactory();
      // Stripping listeners. gives the ssl.* keys, defaults included, that DefaultSslEngineFactory
      // reads.
      sslEngineFactory.configure(config.valuesWithPrefix(MqttConfig.LISTENERS_PREFIX));
    } else {
      sslEngineFactory = null;
    }
  }

  public ChannelHandler[] newPublishPipelineHandlers(SocketChannel channel) {
    List<ChannelHandler> handlers = new ArrayList<>();
    if (sslEngineFactory != null) {
      // The client's host and port are passed to the engine factory for the new server engine.
      InetSocketAddress peer = channel.remoteAddress();
      handlers.add(new SslHandler(
          sslEngineFactory.createServerSslEngine(peer.getHostString(), peer.getPort())));
    }
    // A new decoder per connection, since it holds parse state; it limits messages to
    // mqtt.message.max.bytes.
    handlers.add(new MqttDecoder(config.mqttMessageMaxBytes()));
    handlers.add(MqttEncoder.INSTANCE);
    // The same instance every time: the config passed here counts only on the first call after a
    // reset.
    handlers.add(NettyMqttHandler.getInstance(config));
    return handlers.toArray(new ChannelHandler[0]);
  }
}
