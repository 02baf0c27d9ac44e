/*
 * Starts the MQTT proxy from a properties file. It builds an MqttConfig, reads the Kafka cluster
 * id through an admin client, then builds one producer per DeliveryGuarantee, each with its own
 * acks setting. Next it binds a Netty server: every accepted connection gets the handlers of
 * PipelineFactory followed by the one shared NettyKafkaPublisher. The cluster id has to be known
 * before any producer is built, since it goes into their metric labels. A JVM shutdown hook later
 * closes the listener, the event loops and then the producers.
 */
package io.confluent.mqtt;

import io.confluent.mqtt.stream.DeliveryGuarantee;
import io.confluent.mqtt.stream.netty.NettyKafkaPublisher;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the proxy: one Kafka producer per delivery guarantee, and an MQTT listener whose
 * connections publish through them.
 */
public class KafkaMqttMain {
  private static final Logger log = LoggerFactory.getLogger(KafkaMqttMain.class);
  /**
   * Gives keys under metrics.context.resource., the labels that name the proxy in each producer's
   * metrics.
   */
  private static final String RESOURCE_LABEL_PREFIX =
      CommonClientConfigs.METRICS_CONTEXT_PREFIX + "resource.";

  public static void main(String[] args) throws IOException {
    // Any other argument count prints the usage and exits with status 1 before anything is
    // started.
    if (args.length != 1) {
      System.err.println("Usage: " + KafkaMqttMain.class.getName() + " <properties file>");
      System.exit(1);
    }
    Time time = Time.SYSTEM;
    // Taken before the properties are loaded, so the logged startup time includes reading the file
    // and connecting to Kafka.
    long initStart = time.hiResClockMs();
    // waitForClose is true here, so main blocks until the listener closes.
    start(new MqttConfig(Utils.propsToStringMap(Utils.loadProps(args[0]))), initStart, time, true);
  }

  /**
   * Returns once the proxy listens, or, with waitForClose, once its listener has closed.
   */
  public static void start(MqttConfig config, long initStart, Time time, boolean waitForClose) {
    // Blocks until the cluster answers; if it cannot, startup fails with a KafkaException before
    // any producer is built or any port is bound.
    String clusterId = kafkaClusterId(config);
    Map<DeliveryGuarantee, Producer<String, byte[]>> producers =
        new EnumMap<>(DeliveryGuarantee.class);
    // DeliveryGuarantee has three values, so there are three producers, told apart only by acks
    // and idempotence.
    for (DeliveryGuarantee guarantee : DeliveryGuarantee.values()) {
      producers.put(guarantee, new KafkaProducer<>(producerConfig(config, guarantee, clusterId)));
    }
    PipelineFactory pipelineFactory = new PipelineFactory(config);
    // A single publisher serves all connections, which needs it to be @Sharable and to keep no
    // per-connection state.
    NettyKafkaPublisher publisher = new NettyKafkaPublisher(producers);

    // One thread accepts connections; the worker group, with Netty's default thread count, runs
    // every connection's handlers.
    EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    EventLoopGroup workerGroup = new NioEventLoopGroup();
    ServerBootstrap bootstrap = new ServerBootstrap()
        .group(bossGroup, workerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel channel) {
            // Order matters: writes start at the tail of the pipeline, so the publisher added last
            // sees every write first, sends PublishMqttRecords to Kafka and passes MQTT replies on
            // to the encoder.
            channel.pipeline()
                .addLast(pipelineFactory.newPublishPipelineHandlers(channel))
                .addLast(publisher);
          }
        });
    String listeners = config.getString(MqttConfig.LISTENERS_CONFIG);
    int colon = listeners.lastIndexOf(':');
    Channel server = bootstrap
        .bind(listeners.substring(0, colon), Integer.parseInt(listeners.substring(colon + 1)))
        .syncUninterruptibly()
        .channel();

    // The listener and event loops stop before the producers close, so no connection is still
    // handing records to a closed producer.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      log.info("Stopping the MQTT proxy");
      server.close().syncUninterruptibly();
      bossGroup.shutdownGracefully().syncUninterruptibly();
      workerGroup.shutdownGracefully().syncUninterruptibly();
      producers.values().forEach(Producer::close);
    }));
    log.info("MQTT proxy listening on {}, started in {} ms", listeners,
        time.hiResClockMs() - initStart);

    // With false, start returns as soon as the port is bound and the proxy keeps running on
    // Netty's threads.
    if (waitForClose) {
      server.closeFuture().syncUninterruptibly();
    }
  }

  private static String kafkaClusterId(MqttConfig config) {
    // The admin client is only needed for the id and is closed by try-with-resources once it is
    // read.
    try (AdminClient adminClient = AdminClient.create(config.adminClientConfig())) {
      return adminClient.describeCluster().clusterId().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new KafkaException("Could not read the Kafka cluster id", e);
    }
  }

  /**
   * The producer of one guarantee: the producer.* settings, the metric reporters and telemetry
   * settings as given, and the labels that name this proxy in its metrics.
   */
  static Map<String, Object> producerConfig(MqttConfig config,
                                            DeliveryGuarantee guarantee,
                                            String clusterId) {
    // The producer. prefix is stripped: producer.linger.ms=5 becomes linger.ms=5.
    Map<String, Object> props = new HashMap<>(
        config.originalsWithPrefix(MqttConfig.PRODUCER_PREFIX));
    // Set after the prefixed settings, so the top-level bootstrap.servers, serializers and acks
    // win over any producer.* value for the same keys.
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, config.bootstrapServers());
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
    // Reporter and telemetry keys are copied under their full names from the raw props, because
    // MqttConfig does not define them.
    config.originals().forEach((key, value) -> {
      if (key.equals(ProducerConfig.METRIC_REPORTER_CLASSES_CONFIG)
          || key.startsWith(MqttConfig.TELEMETRY_PREFIX)) {
        props.put(key, value);
      }
    });
    props.put(RESOURCE_LABEL_PREFIX + "type", "mqtt_proxy");
    props.put(RESOURCE_LABEL_PREFIX + "version", AppInfoParser.getVersion());
    props.put(RESOURCE_LABEL_PREFIX + "commit.id", AppInfoParser.getCommitId());
    props.put(RESOURCE_LABEL_PREFIX + "id", clusterId);
    props.put(RESOURCE_LABEL_PREFIX + "cluster.id", clusterId);
    // AT_MOST_ONCE sends with acks 0 and waits for no broker; the other two guarantees wait for
    // all in-sync replicas.
    props.put(ProducerConfig.ACKS_CONFIG, guarantee == DeliveryGuarantee.AT_MOST_ONCE ? "0" : "all");
    // Only exactly-once turns idempotence on; the other producers keep whatever producer.* gave or
    // the producer default.
    if (guarantee == DeliveryGuarantee.EXACTLY_ONCE) {
      props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, true);
    }
    return props;
  }
}
