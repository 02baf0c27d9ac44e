/*
 * Answers the MQTT messages of all connections through one @Sharable instance that keeps no
 * per-connection state. CONNECT runs a JAAS login under ConfluentKafkaMqtt for any protocol but
 * PLAINTEXT and replies with a CONNACK. PUBLISH maps the topic and writes a PublishMqttRecord to
 * the channel, where NettyKafkaPublisher sends it to Kafka. Only once that write succeeds does QoS
 * 1 get a PUBACK and QoS 2 a PUBREC. PUBREL is answered with PUBCOMP and PINGREQ with PINGRESP;
 * other types are logged and ignored.
 */
package io.confluent.mqtt.protocol.netty;

import io.confluent.mqtt.MqttConfig;
import io.confluent.mqtt.RegexListTopicMapper;
import io.confluent.mqtt.TopicRegex;
import io.confluent.mqtt.protocol.security.SecurityProtocol;
import io.confluent.mqtt.protocol.security.UserPasswordCallbackHandler;
import io.confluent.mqtt.stream.PublishMqttRecord;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Optional;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the MQTT protocol of every connection. It writes and closes only through the channel, so
 * each write passes the Kafka publisher at the end of the pipeline first.
 */
@ChannelHandler.Sharable
public class NettyMqttHandler extends SimpleChannelInboundHandler<MqttMessage> {
  private static final Logger log = LoggerFactory.getLogger(NettyMqttHandler.class);
  private static final String JAAS_ENTRY = "ConfluentKafkaMqtt";

  /**
   * Shared across every pipeline built by PipelineFactory; guarded by the class lock in both
   * static methods.
   */
  private static NettyMqttHandler instance;

  private final SecurityProtocol securityProtocol;
  private final RegexListTopicMapper mapper;

  public NettyMqttHandler(MqttConfig config) {
    this.securityProtocol = config.listenersSecurityProtocol();
    this.mapper = new RegexListTopicMapper(config);
  }

  /**
   * The instance that every connection shares, made from config on first use.
   */
  public static synchronized NettyMqttHandler getInstance(MqttConfig config) {
    // Built only on the first call; later calls return it even with a different config.
    if (instance == null) {
      instance = new NettyMqttHandler(config);
    }
    return instance;
  }

  /**
   * Lets a later getInstance build a handler from a new config.
   */
  public static synchronized void resetInstance() {
    instance = null;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
    Channel channel = ctx.channel();
    String connection = channel.id().asShortText();
    // A message the decoder could not parse, such as an oversized one, closes the connection
    // without any reply.
    if (msg.decoderResult().isFailure()) {
      log.error("Connection {}: invalid MQTT message, closing", connection,
          msg.decoderResult().cause());
      channel.close();
      return;
    }
    MqttMessageType type = msg.fixedHeader().messageType();
    switch (type) {
      case CONNECT:
        connect(channel, (MqttConnectMessage) msg);
        break;
      case PUBLISH:
        publish(channel, (MqttPublishMessage) msg);
        break;
      case PUBREL:
        // The record was already stored in Kafka before PUBREC went out, so PUBREL can be
        // completed at once with PUBCOMP.
        channel.writeAndFlush(messageIdReply(MqttMessageType.PUBCOMP,
            ((MqttMessageIdVariableHeader) msg.variableHeader()).messageId()));
        break;
      case PINGREQ:
        // A PINGRESP has no variable header or payload, so its remaining length is 0.
        channel.writeAndFlush(new MqttMessage(
            new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0)));
        break;
      case DISCONNECT:
        channel.close();
        break;
      // SUBSCRIBE and other types get no reply at all; the connection stays open.
      default:
        log.warn("Connection {}: {} is not supported, ignored", connection, type);
    }
  }

  private void connect(Channel channel, MqttConnectMessage msg) {
    MqttConnectReturnCode returnCode = MqttConnectReturnCode.CONNECTION_ACCEPTED;
    // Every SASL_* protocol checks credentials; PLAINTEXT accepts every CONNECT.
    if (securityProtocol != SecurityProtocol.PLAINTEXT) {
      try {
        // login throws LoginException both when the credentials are rejected and when the JAAS
        // configuration has no ConfluentKafkaMqtt entry.
        new LoginContext(JAAS_ENTRY, new UserPasswordCallbackHandler(msg.payload())).login();
      } catch (LoginException e) {
        log.warn("Connection {}: login of {} failed", channel.id().asShortText(),
            msg.payload().userName(), e);
        returnCode = MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD;
      }
    }
    // No session is ever kept, so sessionPresent is always false.
    MqttMessage connAck = MqttMessageBuilders.connAck()
        .returnCode(returnCode)
        .sessionPresent(false)
        .build();
    if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
      channel.writeAndFlush(connAck);
    } else {
      // The refused CONNACK is flushed first and the channel closed only after, so the client sees
      // the return code.
      channel.writeAndFlush(connAck).addListener(ChannelFutureListener.CLOSE);
    }
  }

  private void publish(Channel channel, MqttPublishMessage msg) {
    String mqttTopic = msg.variableHeader().topicName();
    Optional<TopicRegex> topicRegex = mapper.map(mqttTopic);
    // A topic that matches no pair is dropped without any acknowledgement, whatever its QoS.
    if (!topicRegex.isPresent()) {
      log.warn("Connection {}: no Kafka topic for MQTT topic {}, dropped",
          channel.id().asShortText(), mqttTopic);
      return;
    }
    // Copies the payload, because SimpleChannelInboundHandler releases the message when
    // channelRead0 returns while the Kafka send is still pending.
    PublishMqttRecord record = PublishMqttRecord.newRecord(topicRegex.get(), msg);
    MqttQoS qos = msg.fixedHeader().qosLevel();
    int messageId = msg.variableHeader().packetId();
    // The future completes when NettyKafkaPublisher settles the promise with Kafka's answer. On
    // failure no acknowledgement goes out; QoS 0 never gets one.
    channel.writeAndFlush(record).addListener(future -> {
      if (!future.isSuccess()) {
        log.error("Connection {}: {} was not published", channel.id().asShortText(), record,
            future.cause());
      } else if (qos == MqttQoS.AT_LEAST_ONCE) {
        channel.writeAndFlush(messageIdReply(MqttMessageType.PUBACK, messageId));
      } else if (qos == MqttQoS.EXACTLY_ONCE) {
        channel.writeAndFlush(messageIdReply(MqttMessageType.PUBREC, messageId));
      }
    });
  }

  /**
   * Remaining length 2 is the two-byte packet id that PUBACK, PUBREC and PUBCOMP carry.
   */
  private static MqttMessage messageIdReply(MqttMessageType type, int messageId) {
    return MqttMessageFactory.newMessage(
        new MqttFixedHeader(type, false, MqttQoS.AT_MOST_ONCE, false, 2),
        MqttMessageIdVariableHeader.from(messageId), null);
  }
}
