/*
 * Tests NettyKafkaPublisher.write, which sends PublishMqttRecords to Kafka and settles the channel
 * promise from the send result. Each record test maps an MQTT topic to a Kafka topic, registers
 * the mocked producer under AT_MOST_ONCE to match the message QoS, and stubs send to call back
 * with metadata, call back with an error, or throw. The promise or the caught exception then shows
 * the outcome. A last test sends a plain MQTT message, which must be forwarded through ctx.write.
 */
package io.confluent.mqtt.stream.netty;

import io.confluent.mqtt.MqttConfig;
import io.confluent.mqtt.RegexListTopicMapper;
import io.confluent.mqtt.stream.DeliveryGuarantee;
import io.confluent.mqtt.stream.PublishMqttRecord;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.Before;
import org.junit.Test;

import static io.confluent.mqtt.stream.DeliveryGuarantee.AT_MOST_ONCE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class NettyKafkaPublisherTest {
  private static final String MQTT_TOPIC = "/kitchen/fridge/temperature";
  private static final byte[] PAYLOAD = "42F".getBytes(UTF_8);
  /**
   * The tests call get() on the mapped Optional, so MQTT_TOPIC must match an entry; the pattern
   * '.*temperature' matches '/kitchen/fridge/temperature'.
   */
  private static final String TOPIC_MAPPING = "temperature:.*temperature";
  private final Map<String, String> props = new HashMap<>();
  private MqttConfig config;
  private RegexListTopicMapper mapper;

  private String listeners = "localhost:8883";
  private String kafka = "kafka:9092";

  KafkaProducer<String, byte[]> producer;
  Map<DeliveryGuarantee, Producer<String, byte[]>> producers;

  @Before
  public void setup() {
    props.put("listeners", listeners);
    props.put("bootstrap.servers", kafka);
    props.put("topic.regex.list", TOPIC_MAPPING);
    // The mapper reads its regex list from this config, so all props are put before the config is
    // built.
    config = new MqttConfig(props);
    mapper = new RegexListTopicMapper(config);
    // A plain mock whose send does nothing until a test stubs it with doAnswer.
    producer = mock(KafkaProducer.class);
    // Starts empty for each test; the write tests add the mock under AT_MOST_ONCE, while the
    // pass-through test leaves the map empty.
    producers = new HashMap<>();
  }

  @Test
  public void testWriteSuccess() {
    producers.put(AT_MOST_ONCE, producer);
    NettyKafkaPublisher kafkaPublisher = new NettyKafkaPublisher(producers);
    // Deep stubs let the ctx.channel().id().asShortText() chain be stubbed in one call below.
    ChannelHandlerContext ctx = mock(ChannelHandlerContext.class, RETURNS_DEEP_STUBS);
    PublishMqttRecord kafkaRecord = PublishMqttRecord.newRecord(
        mapper.map(MQTT_TOPIC).get(),
        newPublishMessage(MQTT_TOPIC, PAYLOAD, MqttQoS.AT_MOST_ONCE, 1)
    );

    ChannelPromise promiseMock = mock(ChannelPromise.class);

    // Gives the channel's short id a fixed string instead of the null a mock would return.
    when(ctx.channel().id().asShortText()).thenReturn("too_long_id");

    // The answer runs the callback synchronously inside send. The promise is therefore settled
    // before write returns, so verify can check it at once. Returning null makes send hand back no
    // Future.
    doAnswer(invocation -> {
      @SuppressWarnings("unchecked")
      Callback callback = (Callback) invocation.getArguments()[1];
      // None of these metadata values is checked; passing them with a null exception is what marks
      // the send as succeeded.
      RecordMetadata metadata = new RecordMetadata(
          new TopicPartition("mqtt", 7), 64L, 128L,
          626400000L, 3L, 8, 16);
      callback.onCompletion(metadata, null);

      return null;
    }).when(producer).send(isA(ProducerRecord.class), isA(Callback.class));

    kafkaPublisher.write(ctx, kafkaRecord, promiseMock);

    verify(promiseMock).setSuccess();
  }


  @Test
  public void testWriteFail() {
    producers.put(AT_MOST_ONCE, producer);
    NettyKafkaPublisher kafkaPublisher = new NettyKafkaPublisher(producers);
    ChannelHandlerContext ctx = mock(ChannelHandlerContext.class, RETURNS_DEEP_STUBS);
    PublishMqttRecord kafkaRecord = PublishMqttRecord.newRecord(
        mapper.map(MQTT_TOPIC).get(),
        newPublishMessage(MQTT_TOPIC, PAYLOAD, MqttQoS.AT_MOST_ONCE, 1)
    );
    RuntimeException futureException = new RuntimeException("Kafka has been down for a while");

    ChannelPromise promiseMock = mock(ChannelPromise.class);

    when(ctx.channel().id().asShortText()).thenReturn("too_long_id");

    doAnswer(invocation -> {
      @SuppressWarnings("unchecked")
      Callback callback = (Callback) invocation.getArguments()[1];
      // Null metadata with an exception is Kafka's failed-send signal; the same exception object
      // is expected on the promise.
      callback.onCompletion(null, futureException);

      return null;
    }).when(producer).send(isA(ProducerRecord.class), isA(Callback.class));

    kafkaPublisher.write(ctx, kafkaRecord, promiseMock);

    verify(promiseMock).setFailure(eq(futureException));
  }

  @Test
  public void testWriteException() {
    producers.put(AT_MOST_ONCE, producer);
    NettyKafkaPublisher kafkaPublisher = new NettyKafkaPublisher(producers);
    ChannelHandlerContext ctx = mock(ChannelHandlerContext.class, RETURNS_DEEP_STUBS);
    PublishMqttRecord kafkaRecord = PublishMqttRecord.newRecord(
        mapper.map(MQTT_TOPIC).get(),
        newPublishMessage(MQTT_TOPIC, PAYLOAD, MqttQoS.AT_MOST_ONCE, 1)
    );
    RuntimeException immediateException = new RuntimeException("Invalid record");

    ChannelPromise promiseMock = mock(ChannelPromise.class);
    Throwable caught = null;

    when(ctx.channel().id().asShortText()).thenReturn("too_long_id");

    // Here send throws before any callback could run, so the error must come out of write itself.
    doAnswer(invocation -> {
      throw immediateException;
    }).when(producer).send(isA(ProducerRecord.class), isA(Callback.class));

    try {
      kafkaPublisher.write(ctx, kafkaRecord, promiseMock);
    } catch (Exception e) {
      caught = e;
    }

    // If write swallowed the exception, caught would stay null and this assertion would fail.
    assertEquals(immediateException, caught);
  }

  /**
   * Builds a non-retained PUBLISH with the given topic, QoS and message id; wrappedBuffer wraps
   * the payload array without copying it.
   */
  private MqttPublishMessage newPublishMessage(String mqttTopic, byte[] payload, MqttQoS qos, Integer messageId) {
    return MqttMessageBuilders.publish()
        .topicName(mqttTopic)
        .qos(qos)
        .payload(Unpooled.wrappedBuffer(payload))
        .messageId(messageId)
        .retained(false)
        .build();
  }

  @Test
  public void testWriteOtherMessagePassesOn() {
    // The producer map stays empty, because a raw MqttPublishMessage is written rather than a
    // PublishMqttRecord.
    NettyKafkaPublisher kafkaPublisher = new NettyKafkaPublisher(producers);
    ChannelHandlerContext ctx = mock(ChannelHandlerContext.class);
    ChannelPromise promiseMock = mock(ChannelPromise.class);
    MqttPublishMessage mqttMessage = newPublishMessage(MQTT_TOPIC, PAYLOAD, MqttQoS.AT_MOST_ONCE, 1);

    kafkaPublisher.write(ctx, mqttMessage, promiseMock);

    // Only PublishMqttRecords go to Kafka; MQTT replies go on toward the encoder.
    verify(ctx).write(mqttMessage, promiseMock);
  }
}
