package io.confluent.mqtt.stream.netty;

import io.confluent.mqtt.stream.DeliveryGuarantee;
import io.confluent.mqtt.stream.PublishMqttRecord;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Map;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last handler of a connection: sends each PublishMqttRecord written to the channel to Kafka,
 * through the producer of its delivery guarantee, and settles the write's promise once Kafka has
 * answered. Any other message goes on toward the MQTT encoder.
 */
@ChannelHandler.Sharable
public class NettyKafkaPublisher extends ChannelOutboundHandlerAdapter {
  private static final Logger log = LoggerFactory.getLogger(NettyKafkaPublisher.class);

  private final Map<DeliveryGuarantee, Producer<String, byte[]>> producers;

  public NettyKafkaPublisher(Map<DeliveryGuarantee, Producer<String, byte[]>> producers) {
    this.producers = producers;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
    if (!(msg instanceof PublishMqttRecord)) {
      ctx.write(msg, promise);
      return;
    }
    PublishMqttRecord record = (PublishMqttRecord) msg;
    String connection = ctx.channel().id().asShortText();
    producers.get(record.deliveryGuarantee()).send(
        new ProducerRecord<>(record.kafkaTopic(), record.mqttTopic(), record.payload()),
        (metadata, exception) -> {
          if (exception == null) {
            log.debug("Connection {}: {} stored in {}", connection, record, metadata);
            promise.setSuccess();
          } else {
            log.error("Connection {}: Kafka failed to store {}", connection, record, exception);
            promise.setFailure(exception);
          }
        });
  }
}
