/*
 * Tests NettyMqttHandler by pushing MQTT messages through Netty EmbeddedChannels whose last
 * handler is a Mockito mock of ChannelOutboundHandler, then checking what reaches that mock's
 * write or close. Both Kafka-bound PublishMqttRecords and the MQTT replies to the client (CONNACK,
 * PUBACK, PUBREC, PUBCOMP, PINGRESP) show up as writes on the same mock, so tests tell them apart
 * by type, by call order or by resetting the mock between phases. Some tests feed decoded message
 * objects straight to the handler, and others encode a CONNECT to bytes first and send it through
 * the full PipelineFactory publish pipeline. Each test stubs the mock's write to succeed, fail its
 * promise or throw, which stands for the Kafka side or the client link behaving that way. JAAS
 * configuration is set process-wide for the SASL tests and cleared in teardown.
 */
package io.confluent.mqtt.protocol.netty;

import static io.netty.handler.codec.mqtt.MqttQoS.AT_LEAST_ONCE;
import static io.netty.handler.codec.mqtt.MqttQoS.AT_MOST_ONCE;
import static io.netty.handler.codec.mqtt.MqttQoS.EXACTLY_ONCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.sun.security.auth.login.ConfigFile;

import io.confluent.mqtt.MqttConfig;
import io.confluent.mqtt.PipelineFactory;
import io.confluent.mqtt.RegexListTopicMapper;
import io.confluent.mqtt.protocol.security.SecurityProtocol;
import io.confluent.mqtt.stream.PublishMqttRecord;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class NettyMqttHandlerTest {

  /**
   * Built from the same topic.regex.list as the handler sees, so the expected Kafka topic in each
   * test is whatever RegexListTopicMapper derives for this MQTT topic.
   */
  private static final String MQTT_TOPIC = "/kitchen/fridge/temperature";
  private static final byte[] PAYLOAD = "42F".getBytes(StandardCharsets.UTF_8);
  /**
   * Parsed by MqttConfig as the topic.regex.list value; the topic "/attic/heat" used at the end
   * does not match it.
   */
  private static final String TOPIC_MAPPING = "temperature:.*temperature";
  /**
   * The SASL tests expect USERNAME with PASSWORD to be accepted and with WRONG_PASSWORD to be
   * refused under the JAAS file loaded from the classpath.
   */
  private static final String USERNAME = "donnie";
  private static final String PASSWORD = "darko";
  private static final String WRONG_PASSWORD = "bunny";

  /**
   * JUnit 4 makes a new test-class instance per test method, so this map starts empty for each
   * test; the channel builders add to it and rebuild the config from it.
   */
  private final Map<String, String> props = new HashMap<>();
  /**
   * Always the last handler in the pipelines built here, so every Kafka record and every reply the
   * handler writes is seen by this mock's write.
   */
  private ChannelOutboundHandler kafkaPublisherMock;
  private MqttConfig config;
  private RegexListTopicMapper mapper;
  private String listeners = "localhost:8883";
  private String kafka = "kafka:9092";

  @Before
  public void setup() {

    props.put("listeners", listeners);
    props.put("bootstrap.servers", kafka);
    props.put("topic.regex.list", TOPIC_MAPPING);
    config = new MqttConfig(props);
    // Replaced whenever a channel builder runs, because each one rebuilds config and mapper from
    // props after adding the security protocol.
    mapper = new RegexListTopicMapper(config);

    kafkaPublisherMock = mock(ChannelOutboundHandler.class);
  }

  /**
   * Runs after every test, so neither whatever NettyMqttHandler.resetInstance clears nor the JAAS
   * config that a test loaded carries into the next test.
   */
  @After
  public void teardown() {
    // Run before the JAAS reset so no leftover handler state from this test meets the next test's
    // configuration.
    NettyMqttHandler.resetInstance();
    Configuration.setConfiguration(null);
  }

  /**
   * A PINGREQ passed to the handler must produce exactly one write to the mock, a PINGRESP.
   */
  @Test
  public void testPing() throws Exception {
    ArgumentCaptor<MqttMessage> mqttMessageCaptor = ArgumentCaptor.forClass(MqttMessage.class);

    // The request carries AT_LEAST_ONCE, while the expected reply has AT_MOST_ONCE; only the
    // reply's fixed header is compared.
    MqttMessage pingReqMessage = new MqttMessage(
        new MqttFixedHeader(MqttMessageType.PINGREQ, false, AT_LEAST_ONCE, false, 0));

    // newEmbeddedChannel takes decoded MqttMessage objects, so no CONNECT is sent first here.
    EmbeddedChannel embeddedChannel = newEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(pingReqMessage);

    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class), mqttMessageCaptor.capture(),
                                     isA(ChannelPromise.class));
    MqttMessage expectedPingRespMessage = newPingResp();
    assertFixedHeaderEquals(expectedPingRespMessage.fixedHeader(),
                            mqttMessageCaptor.getValue().fixedHeader());
  }

  /**
   * The QoS 0 path: connect through the byte-level pipeline, then publish and expect exactly the
   * mapped Kafka record to be written.
   */
  @Test
  public void testPublishQoS0Success() throws Exception {

    // A separate channel holding only MqttEncoder turns the CONNECT into bytes, because the
    // extended pipeline starts from raw input as a real socket would.
    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                     mqttConnAckMessageCaptor.capture(),
                                     isA(ChannelPromise.class));
    // Asserts that a write happened for the CONNECT; its content is not checked in these publish
    // tests.
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    // Clears both recorded calls and stubs, so later verifies count only the publish and doPublish
    // can install fresh stubbing.
    reset(kafkaPublisherMock);

    // For AT_MOST_ONCE, newPublishMessage replaces the id 1 with -1, so this record matches the
    // one built from the publish below.
    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_MOST_ONCE, 1));

    // doPublish stubs every write to succeed its promise before sending the message.
    doPublish(embeddedChannel, newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_MOST_ONCE, 1));

    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                     eq(expectedKafkaRecord),
                                     isA(ChannelPromise.class));
  }

  /**
   * Without mqtt.message.max.bytes set, a publish with a payload of 8092 - 28 = 8064 random bytes
   * must not reach the mock at all.
   */
  @Test
  public void testPublishTooLargeMqttMessageFails() throws Exception {

    SecureRandom random = new SecureRandom();
    int variableHeaderBytesMinusOne = 28;
    // Random bytes keep the payload from being anything a decoder could shrink or special-case.
    byte[] largePayload = new byte[8092 - variableHeaderBytesMinusOne];
    random.nextBytes(largePayload);

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);

    // A fresh encoder channel is used for the PUBLISH bytes, which then go into the same connected
    // pipeline.
    mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newPublishMessage(MQTT_TOPIC, largePayload, AT_MOST_ONCE, -1));
    buf = mqtt.readOutbound();
    embeddedChannel.writeInbound(buf);

    // No write of any kind, so neither a Kafka record nor a reply to the client was produced for
    // the oversized message.
    verify(kafkaPublisherMock, never()).write(any(), any(), any());

    assertNotNull(mqttConnAckMessageCaptor.getValue());
  }

  /**
   * The same 8064-byte payload as above passes once mqtt.message.max.bytes is raised to 8388608,
   * that is 8 * 1024 * 1024.
   */
  @Test
  public void testPublishLargeMqttMessageSucceeds() throws Exception {

    SecureRandom random = new SecureRandom();
    int variableHeaderBytesMinusOne = 28;
    byte[] largePayload = new byte[8092 - variableHeaderBytesMinusOne];
    random.nextBytes(largePayload);

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();

    // Must be put before newExtendedEmbeddedChannel, which builds the MqttConfig and pipeline from
    // props; setting it later would not reach the handlers.
    props.put("mqtt.message.max.bytes",
              String.valueOf(8388608));

    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);

    // The publish uses AT_MOST_ONCE, so the id -1 is set and no PUBACK is expected; the only write
    // verified is the record.
    mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newPublishMessage(MQTT_TOPIC, largePayload, AT_MOST_ONCE, -1));
    buf = mqtt.readOutbound();
    embeddedChannel.writeInbound(buf);

    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, largePayload, AT_MOST_ONCE, -1));

    ArgumentCaptor<PublishMqttRecord> kafkaRecordCaptor = ArgumentCaptor
        .forClass(PublishMqttRecord.class);

    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                     kafkaRecordCaptor.capture(),
                                     isA(ChannelPromise.class));

    // PublishMqttRecord equality is used to check the record carries the full large payload and
    // the mapped topic.
    assertEquals(expectedKafkaRecord, kafkaRecordCaptor.getValue());

  }

  /**
   * At QoS 0, a throwing Kafka write must still be attempted with the right record and must not
   * lead to a PUBACK.
   */
  @Test
  public void testPublishQoS0Fail() throws Exception {

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                     mqttConnAckMessageCaptor.capture(),
                                     isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);

    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_MOST_ONCE, 1));

    assertPublishFailed(embeddedChannel, newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_MOST_ONCE, 1),
                        expectedKafkaRecord);
  }

  /**
   * At QoS 1 a successful Kafka write is followed by a PUBACK to the client, seen as the second
   * write on the mock.
   */
  @Test
  public void testPublishQoS1Success() throws Exception {

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    // Raises the size limit, as in the large-message test; the payload here is only three bytes.
    props.put("mqtt.message.max.bytes",
              String.valueOf(8388608));
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());
    reset(kafkaPublisherMock);

    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_LEAST_ONCE, 1));

    // Built with id 1 to match the publish below; PUBACK's remaining length 2 is the two-byte
    // message id.
    MqttPubAckMessage mqttPubAckMessage = newPubAckMessage(1);

    doPublish(embeddedChannel, newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_LEAST_ONCE, 1));

    // This verify counts only writes equal to the record, so it passes with one match even though
    // two writes happen.
    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                     eq(expectedKafkaRecord),
                                     isA(ChannelPromise.class));

    ArgumentCaptor<Object> mqttMessageCaptor = ArgumentCaptor.forClass(Object.class);

    // Captures all writes in order: index 0 is the Kafka record, index 1 the PUBACK, which shows
    // the ack comes after the record write.
    verify(kafkaPublisherMock, times(2)).write(isA(ChannelHandlerContext.class),
                                               mqttMessageCaptor.capture(),
                                               isA(ChannelPromise.class));

    assertFixedHeaderEquals(mqttPubAckMessage.fixedHeader(),
                            ((MqttMessage) mqttMessageCaptor.getAllValues().get(1)).fixedHeader());

    assertEquals(mqttPubAckMessage.variableHeader().messageId(),
                 ((MqttPubAckMessage) mqttMessageCaptor.getAllValues().get(1)).variableHeader()
                     .messageId());
  }

  /**
   * Compares the five fixed-header fields one by one, for use where the messages themselves are
   * not compared with equals.
   */
  private void assertFixedHeaderEquals(MqttFixedHeader expected, MqttFixedHeader actual) {
    assertEquals(expected.messageType(), actual.messageType());
    assertEquals(expected.isDup(), actual.isDup());
    assertEquals(expected.qosLevel(), actual.qosLevel());
    assertEquals(expected.isRetain(), actual.isRetain());
    assertEquals(expected.remainingLength(), actual.remainingLength());
  }

  /**
   * Sends a decoded CONNECT to a fresh plain handler channel and checks that the single write on
   * the mock is a CONNACK with the expected return code and session-present flag.
   */
  private void assertConnectReply(MqttConnectMessage mqttConnectMessage,
                                  SecurityProtocol securityProtocol,
                                  MqttConnAckMessage expectedReply) throws Exception {
    EmbeddedChannel channel = newEmbeddedChannel(securityProtocol);
    // verify below expects exactly one write, so the CONNECT must produce only the CONNACK.
    channel.writeInbound(mqttConnectMessage);

    ArgumentCaptor<MqttMessage> mqttMessageCaptor = ArgumentCaptor.forClass(MqttMessage.class);
    verify(kafkaPublisherMock)
        .write(isA(ChannelHandlerContext.class), mqttMessageCaptor.capture(),
               isA(ChannelPromise.class));
    assertFixedHeaderEquals(expectedReply.fixedHeader(),
                            mqttMessageCaptor.getValue().fixedHeader());
    assertVariableHeaderEquals(expectedReply.variableHeader(),
                               mqttMessageCaptor.getValue().variableHeader());
  }

  /**
   * The captured variable header comes back as Object, so the type is checked before the cast to
   * give a readable failure instead of a ClassCastException.
   */
  private void assertVariableHeaderEquals(MqttConnAckVariableHeader expected, Object actual) {
    assertTrue("Actual header's type is different from MqttConnAckVariableHeader",
               actual instanceof MqttConnAckVariableHeader);
    MqttConnAckVariableHeader actualHeader = (MqttConnAckVariableHeader) actual;
    assertEquals(expected.connectReturnCode(), actualHeader.connectReturnCode());
    assertEquals(expected.isSessionPresent(), actualHeader.isSessionPresent());
  }

  /**
   * Same as the QoS 0 failure case but at AT_LEAST_ONCE, where a PUBACK could otherwise be sent;
   * assertPublishFailed checks that none is.
   */
  @Test
  public void testPublishQoS1Fail() throws Exception {

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);

    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_LEAST_ONCE, 1));

    assertPublishFailed(embeddedChannel, newPublishMessage(MQTT_TOPIC, PAYLOAD, AT_LEAST_ONCE, 1),
                        expectedKafkaRecord);

  }

  /**
   * The full QoS 2 exchange: PUBLISH yields a Kafka record then a PUBREC, and a later PUBREL
   * yields one PUBCOMP carrying the same message id.
   */
  @Test
  public void testPublishQoS2Success() throws Exception {
    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);
    // 65535 is the largest value a 16-bit MQTT message id can hold, so the id is carried at the
    // top of its range.
    final int messageId = 65535;
    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, EXACTLY_ONCE, messageId));

    // Only its fixed header is compared below, so the id 1 here does not have to match messageId.
    MqttMessage mqttPubRecMessage = newPubRecMessage(1);
    ArgumentCaptor<Object> mqttMessageCaptor = ArgumentCaptor.forClass(Object.class);

    doPublish(embeddedChannel, newPublishMessage(MQTT_TOPIC, PAYLOAD, EXACTLY_ONCE, messageId));

    verify(kafkaPublisherMock, times(2)).write(isA(ChannelHandlerContext.class),
                                               mqttMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    // Exactly two writes: first the record, then the PUBREC.
    assertEquals(2, mqttMessageCaptor.getAllValues().size());
    assertEquals(expectedKafkaRecord, mqttMessageCaptor.getAllValues().get(0));
    MqttMessage capturedPubRecMessage = (MqttMessage) mqttMessageCaptor.getAllValues().get(1);
    assertFixedHeaderEquals(mqttPubRecMessage.fixedHeader(), capturedPubRecMessage.fixedHeader());

    // The PUBREL arrives after the PUBREC, standing for the client's reply in the QoS 2 handshake.
    MqttMessage mqttPubRelMessage = newPubRelMessage(messageId);

    // Reset so the following verify sees only the writes caused by the PUBREL.
    reset(kafkaPublisherMock);

    // After reset the mock has no stubs, so writes must be made to succeed again for the PUBCOMP's
    // promise to complete.
    doAnswer(invocation -> {
      ChannelPromise promise = (ChannelPromise) (invocation.getArguments()[2]);
      promise.setSuccess();
      return null;
    }).when(kafkaPublisherMock)
        .write(any(), any(), any())
    ;

    embeddedChannel.writeInbound(mqttPubRelMessage);
    mqttMessageCaptor = ArgumentCaptor.forClass(Object.class);

    // Exactly one write means the PUBREL led to a PUBCOMP only, with no second Kafka record for
    // the same message.
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttMessageCaptor.capture(),
                                               isA(ChannelPromise.class));

    assertEquals(1, mqttMessageCaptor.getAllValues().size());
    MqttMessage capturedPubComp = (MqttMessage) mqttMessageCaptor.getAllValues().get(0);
    MqttMessage expectedPubCompMessage = newPubCompMessage(messageId);
    assertFixedHeaderEquals(expectedPubCompMessage.fixedHeader(), capturedPubComp.fixedHeader());
    assertEquals(messageId,
                 ((MqttMessageIdVariableHeader) capturedPubComp.variableHeader()).messageId());
  }

  /**
   * A throwing Kafka write at QoS 2 must still be attempted with the right record and must not be
   * followed by a PUBACK.
   */
  @Test
  public void testPublishQoS2PublishFail() throws Exception {

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);

    final int messageId = 65535;
    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, EXACTLY_ONCE, messageId));

    assertPublishFailed(embeddedChannel,
                        newPublishMessage(MQTT_TOPIC, PAYLOAD, EXACTLY_ONCE, messageId),
                        expectedKafkaRecord);

  }

  /**
   * At QoS 2 the Kafka write succeeds but the PUBREC's write promise fails; the test checks both
   * writes happen in order and the second promise holds a cause.
   */
  @Test
  public void testPublishQoS2PubRecFail() throws Exception {

    EmbeddedChannel mqtt = new EmbeddedChannel(MqttEncoder.INSTANCE);
    mqtt.writeOutbound(newConnectMessage(USERNAME, PASSWORD));
    ByteBuf buf = mqtt.readOutbound();
    EmbeddedChannel embeddedChannel = newExtendedEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    embeddedChannel.writeInbound(buf);

    ArgumentCaptor<MqttConnAckMessage> mqttConnAckMessageCaptor = ArgumentCaptor.forClass(
        MqttConnAckMessage.class);
    verify(kafkaPublisherMock, times(1)).write(isA(ChannelHandlerContext.class),
                                               mqttConnAckMessageCaptor.capture(),
                                               isA(ChannelPromise.class));
    assertNotNull(mqttConnAckMessageCaptor.getValue());

    reset(kafkaPublisherMock);

    final int messageId = 65535;
    PublishMqttRecord expectedKafkaRecord = PublishMqttRecord
        .newRecord(mapper.map(MQTT_TOPIC).get(),
                   newPublishMessage(MQTT_TOPIC, PAYLOAD, EXACTLY_ONCE, messageId));

    // Succeeds the promise of the write that equals the expected record.
    doAnswer(invocation -> {
      ChannelPromise promise = (ChannelPromise) (invocation.getArguments()[2]);
      promise.setSuccess();
      return null;
    }).when(kafkaPublisherMock)
        .write(isA(ChannelHandlerContext.class),
               eq(expectedKafkaRecord),
               isA(ChannelPromise.class));

    // This answer takes every write. The counter lives in this Answer instance: its first call,
    // the Kafka record's, succeeds and every later call, the PUBREC's, fails its promise.
    doAnswer(new Answer() {
      private int invocationCounter = 0;

      @Override
      public Object answer(InvocationOnMock invocation) {
        ChannelPromise promise = (ChannelPromise) (invocation.getArguments()[2]);
        if (invocationCounter++ == 0) {
          promise.setSuccess();
        } else {
          promise.setFailure(new RuntimeException("No response from client"));
        }
        return null;
      }
    }).when(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                      any(),
                                      isA(ChannelPromise.class));

    // Sent as a decoded message into the extended pipeline after the CONNECT bytes were sent.
    embeddedChannel
        .writeInbound(newPublishMessage(MQTT_TOPIC, PAYLOAD, EXACTLY_ONCE, messageId));

    ArgumentCaptor<MqttMessage> mqttMessageCaptor = ArgumentCaptor.forClass(MqttMessage.class);

    // Two writes in total: the first is the record and the second the PUBREC for messageId.
    verify(kafkaPublisherMock, times(2)).write(isA(ChannelHandlerContext.class),
                                               mqttMessageCaptor.capture(),
                                               isA(ChannelPromise.class));

    assertEquals(expectedKafkaRecord, mqttMessageCaptor.getAllValues().get(0));

    MqttMessage capturedPubRecMessage = mqttMessageCaptor.getAllValues().get(1);
    // The PUBREC must carry the same id the client used in its PUBLISH.
    assertEquals(capturedPubRecMessage.fixedHeader().messageType(), MqttMessageType.PUBREC);
    assertEquals(((MqttMessageIdVariableHeader) capturedPubRecMessage.variableHeader()).messageId(),
                 messageId);

    // The PUBREC's write, the second, was failed.
    ArgumentCaptor<ChannelPromise> promiseCaptor = ArgumentCaptor.forClass(ChannelPromise.class);
    verify(kafkaPublisherMock, times(2)).write(any(), any(), promiseCaptor.capture());
    assertNotNull(promiseCaptor.getAllValues().get(1).cause());
  }

  /**
   * Under PLAINTEXT a wrong password is still accepted, and the mocked JAAS config throws if the
   * handler looks up the ConfluentKafkaMqtt entry, so the test also shows that lookup is not made.
   */
  @Test
  public void testConnectPlaintextSuccess() throws Exception {
    loadForbiddenJaasConfiguration();
    MqttConnectMessage mqttConnectMessage = newConnectMessage(USERNAME, WRONG_PASSWORD);
    MqttConnAckMessage expectedConnAckMessage = newConnAckMessage(
        MqttConnectReturnCode.CONNECTION_ACCEPTED);
    assertConnectReply(mqttConnectMessage, SecurityProtocol.PLAINTEXT, expectedConnAckMessage);
  }

  /**
   * A DISCONNECT from the client must lead to close on the mock rather than a write.
   */
  @Test
  public void testDisconnect() throws Exception {

    MqttMessage mqttMessage = newDisconnectMessage();
    EmbeddedChannel channel = newEmbeddedChannel(SecurityProtocol.PLAINTEXT);
    channel.writeInbound(mqttMessage);

    verify(kafkaPublisherMock).close(isA(ChannelHandlerContext.class),
                                     any(ChannelPromise.class));

  }

  /**
   * Loads the classpath JAAS file and expects the right credentials to be accepted under
   * SASL_PLAINTEXT.
   */
  @Test
  public void testConnectSaslPlaintextSuccess() throws Exception {
    loadLocalJaasConfiguration();
    MqttConnectMessage mqttConnectMessage = newConnectMessage(USERNAME, PASSWORD);
    MqttConnAckMessage expectedConnAckMessage = newConnAckMessage(
        MqttConnectReturnCode.CONNECTION_ACCEPTED);
    assertConnectReply(mqttConnectMessage, SecurityProtocol.SASL_PLAINTEXT,
                       expectedConnAckMessage);
  }

  /**
   * A wrong password under SASL_PLAINTEXT must be answered with
   * CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD.
   */
  @Test
  public void testConnectSaslPlaintextFailed() throws Exception {
    assertConnectEncryptedSasl(WRONG_PASSWORD,
                               MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD,
                               SecurityProtocol.SASL_PLAINTEXT);
  }

  @Test
  public void testConnectSaslSSLSuccess() throws Exception {
    assertConnectEncryptedSasl(PASSWORD, MqttConnectReturnCode.CONNECTION_ACCEPTED,
                               SecurityProtocol.SASL_SSL);
  }

  @Test
  public void testConnectSaslTLSSuccess() throws Exception {
    assertConnectEncryptedSasl(PASSWORD, MqttConnectReturnCode.CONNECTION_ACCEPTED,
                               SecurityProtocol.SASL_TLS);
  }

  @Test
  public void testConnectSaslTLSFailed() throws Exception {
    assertConnectEncryptedSasl(WRONG_PASSWORD,
                               MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD,
                               SecurityProtocol.SASL_TLS);
  }

  @Test
  public void testConnectSaslSSLFailed() throws Exception {
    assertConnectEncryptedSasl(WRONG_PASSWORD,
                               MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD,
                               SecurityProtocol.SASL_SSL);
  }

  /**
   * Shared body of the SASL connect tests: same username, the given password and protocol, the
   * JAAS file loaded, and a CONNACK with the given return code expected.
   */
  private void assertConnectEncryptedSasl(String password, MqttConnectReturnCode returnCode,
                                          SecurityProtocol securityProtocol)
      throws Exception {
    MqttConnectMessage mqttConnectMessage = newConnectMessage(USERNAME, password);
    MqttConnAckMessage expectedConnAckMessage = newConnAckMessage(returnCode);
    // Loaded before assertConnectReply builds the channel and sends the CONNECT, so authentication
    // sees this configuration.
    loadLocalJaasConfiguration();
    assertConnectReply(mqttConnectMessage, securityProtocol, expectedConnAckMessage);
  }

  /**
   * Reads kafka-mqtt-jaas.conf from the test classpath; if the resource is missing, getResource
   * returns null and toURI throws a NullPointerException.
   */
  private void loadLocalJaasConfiguration() throws URISyntaxException {
    Configuration configFile = new ConfigFile(getClass()
                                                  .getClassLoader()
                                                  .getResource("kafka-mqtt-jaas.conf")
                                                  .toURI());
    // setConfiguration is process-wide, so this config stays in effect until teardown drops it.
    Configuration.setConfiguration(configFile);
  }

  private void loadForbiddenJaasConfiguration() {
    Configuration configurationMock = mock(Configuration.class);
    // Only lookups of ConfluentKafkaMqtt throw; other names return Mockito's default, null.
    doThrow(new RuntimeException("Should not be called"))
        .when(configurationMock)
        .getAppConfigurationEntry(eq("ConfluentKafkaMqtt"));
    Configuration.setConfiguration(configurationMock);
  }

  /**
   * Stubs every write on the mock to succeed its promise, then sends the message, so any record or
   * reply the handler writes completes successfully.
   */
  private void doPublish(EmbeddedChannel embeddedChannel,
                         MqttPublishMessage publishMessage) throws Exception {
    // Argument index 2 is the ChannelPromise of ChannelOutboundHandler.write(ctx, msg, promise).
    doAnswer(invocation -> {
      ChannelPromise promise = (ChannelPromise) (invocation.getArguments()[2]);
      promise.setSuccess();
      return null;
    }).when(kafkaPublisherMock)
        .write(isA(ChannelHandlerContext.class), any(),
               isA(ChannelPromise.class));

    embeddedChannel.writeInbound(publishMessage);
  }

  /**
   * Makes every write of a PublishMqttRecord throw, sends the message, and checks that the record
   * write was attempted and that no PUBACK followed.
   */
  private void assertPublishFailed(EmbeddedChannel embeddedChannel,
                                   Object mqttMessage,
                                   PublishMqttRecord expectedKafkaRecord) throws Exception {
    // Only writes of a PublishMqttRecord throw; other writes, such as replies, keep the mock's
    // default of doing nothing, so their promises are left incomplete.
    doThrow(new RuntimeException("Kafka is not happy"))
        .when(kafkaPublisherMock)
        .write(any(ChannelHandlerContext.class), isA(PublishMqttRecord.class),
               isA(ChannelPromise.class));

    embeddedChannel.writeInbound(mqttMessage);

    verify(kafkaPublisherMock).write(isA(ChannelHandlerContext.class),
                                     eq(expectedKafkaRecord),
                                     any(ChannelPromise.class));

    // Checks only for MqttPubAckMessage, so at QoS 2 a PUBREC would not make this assertion fail.
    verify(kafkaPublisherMock, never())
        .write(isA(ChannelHandlerContext.class), isA(MqttPubAckMessage.class),
               isA(ChannelPromise.class));
  }

  /**
   * Builds a channel of NettyMqttHandler followed by the mock, which takes decoded MQTT message
   * objects; props, config and mapper are all updated, so later expected records use the same
   * settings.
   */
  private EmbeddedChannel newEmbeddedChannel(SecurityProtocol securityProtocol) {
    // Kept in props, so any later channel built in the same test keeps this protocol unless it is
    // overwritten.
    props.put("listeners.security.protocol", securityProtocol.toString());
    config = new MqttConfig(props);
    mapper = new RegexListTopicMapper(config);
    return new EmbeddedChannel(new NettyMqttHandler(config), kafkaPublisherMock);
  }

  /**
   * Builds the channel from PipelineFactory's publish handlers plus the mock, so messages go
   * through the same chain a real connection would, starting from raw bytes.
   */
  private EmbeddedChannel newExtendedEmbeddedChannel(SecurityProtocol securityProtocol) {
    props.put("listeners.security.protocol", securityProtocol.toString());
    config = new MqttConfig(props);
    mapper = new RegexListTopicMapper(config);
    PipelineFactory factory = new PipelineFactory(config);
    // newPublishPipelineHandlers takes a SocketChannel; a mock is enough here because the
    // EmbeddedChannel, not that socket, carries the traffic.
    SocketChannel channelMock = mock(SocketChannel.class);
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
    // throw.
    List<ChannelHandler> channelHandlers = new ArrayList<>(
        Arrays.asList(factory.newPublishPipelineHandlers(channelMock)));
    // Appended last so it sees what the factory's handlers write.
    channelHandlers.add(kafkaPublisherMock);
    return new EmbeddedChannel(channelHandlers.toArray(new ChannelHandler[0]));
  }

  /**
   * Builds a CONNECT with client id "abcd" and both username and password flags set, the password
   * as UTF-8 bytes.
   */
  private MqttConnectMessage newConnectMessage(String username, String password) {
    return MqttMessageBuilders.connect()
        .clientId("abcd")
        .hasUser(true)
        .username(username)
        .hasPassword(true)
        .password(password.getBytes(StandardCharsets.UTF_8))
        .build();
  }

  /**
   * DISCONNECT has no variable header or payload, so both are null and the remaining length is 0.
   */
  private MqttMessage newDisconnectMessage() {
    MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.DISCONNECT,
                                                      false,
                                                      AT_MOST_ONCE,
                                                      false,
                                                      0);

    return MqttMessageFactory.newMessage(fixedHeader, null, null);
  }

  private MqttConnAckMessage newConnAckMessage(MqttConnectReturnCode returnCode) {
    return MqttMessageBuilders.connAck().returnCode(returnCode).sessionPresent(false).build();
  }

  /**
   * PUBREL's remaining length of 2 covers only the two-byte message id; the QoS field is set to
   * EXACTLY_ONCE here.
   */
  private MqttMessage newPubRelMessage(Integer messageId) {
    MqttFixedHeader mqttFixedHeader =
        new MqttFixedHeader(MqttMessageType.PUBREL, false, EXACTLY_ONCE, false, 2);
    MqttMessageIdVariableHeader mqttVariableHeader = MqttMessageIdVariableHeader.from(messageId);
    return MqttMessageFactory.newMessage(mqttFixedHeader, mqttVariableHeader, null);
  }

  /**
   * For AT_MOST_ONCE the message id is forced to -1 whatever the caller passes, so QoS 0 callers
   * may pass 1 or -1 and get the same message.
   */
  private MqttPublishMessage newPublishMessage(String mqttTopic, byte[] payload, MqttQoS qos,
                                               Integer messageId) {
    return MqttMessageBuilders.publish()
            .topicName(mqttTopic)
            .qos(qos)
            .payload(Unpooled.wrappedBuffer(payload))
            .messageId((qos == AT_MOST_ONCE) ? -1 : messageId)
            .retained(false)
            .build();
  }

  /**
   * Netty's MqttMessageFactory returns an MqttPubAckMessage for the PUBACK type, which makes this
   * cast succeed.
   */
  private MqttPubAckMessage newPubAckMessage(Integer messageId) {
    MqttFixedHeader mqttFixedHeader =
        new MqttFixedHeader(MqttMessageType.PUBACK, false, AT_MOST_ONCE, false, 2);
    MqttMessageIdVariableHeader mqttVariableHeader = MqttMessageIdVariableHeader.from(messageId);
    return (MqttPubAckMessage) MqttMessageFactory
        .newMessage(mqttFixedHeader, mqttVariableHeader, null);
  }

  /**
   * Expected PUBREC shape: remaining length 2 for the message id and QoS AT_MOST_ONCE, matching
   * what assertFixedHeaderEquals compares.
   */
  private MqttMessage newPubRecMessage(Integer messageId) {
    MqttFixedHeader mqttFixedHeader =
        new MqttFixedHeader(MqttMessageType.PUBREC, false, AT_MOST_ONCE, false, 2);
    MqttMessageIdVariableHeader mqttVariableHeader = MqttMessageIdVariableHeader.from(messageId);
    return MqttMessageFactory.newMessage(mqttFixedHeader, mqttVariableHeader, null);
  }

  /**
   * PINGRESP has no variable header, so the remaining length is 0.
   */
  private MqttMessage newPingResp() {
    MqttFixedHeader fixedHeader =
        new MqttFixedHeader(MqttMessageType.PINGRESP, false, AT_MOST_ONCE, false, 0);
    return new MqttMessage(fixedHeader);
  }

  /**
   * Expected PUBCOMP shape; the QoS 2 success test compares its fixed header and, separately, its
   * message id.
   */
  private MqttMessage newPubCompMessage(int messageId) {
    MqttFixedHeader mqttFixedHeader =
        new MqttFixedHeader(MqttMessageType.PUBCOMP, false, AT_MOST_ONCE, false, 2);
    MqttMessageIdVariableHeader mqttVariableHeader = MqttMessageIdVariableHeader.from(messageId);
    return MqttMessageFactory.newMessage(mqttFixedHeader, mqttVariableHeader, null);
  }

  /**
   * A publish whose topic no regex maps to must be dropped without a record or an acknowledgement,
   * even at QoS 1.
   */
  @Test
  public void testPublishUnmappedTopicDropped() throws Exception {
    // No CONNECT is sent first; the handler gets the PUBLISH directly as a decoded object.
    EmbeddedChannel embeddedChannel = newEmbeddedChannel(SecurityProtocol.PLAINTEXT);

    // doPublish stubs writes to succeed, so a missing write below comes from the handler, not from
    // a failing mock.
    doPublish(embeddedChannel, newPublishMessage("/attic/heat", PAYLOAD, AT_LEAST_ONCE, 1));

    // No pair of topic.regex.list matches, so nothing is written: no record and no PUBACK.
    verify(kafkaPublisherMock, never()).write(any(), any(), any());
  }
}
