// Stand-in for the outside embedded test cluster: one in-process ZooKeeper and one Kafka broker in
// ZooKeeper mode, each on a free loopback port with its data in temp dirs.
package io.confluent.kafka.test.cluster;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;

public class EmbeddedKafkaCluster {
  private static final String LOOPBACK = "127.0.0.1";
  private static final ListenerName LISTENER = ListenerName.normalised("PLAINTEXT");

  private final List<File> tempDirs = new ArrayList<>();
  private ZooKeeperServer zooKeeper;
  private ServerCnxnFactory zooKeeperConnections;
  private KafkaServer broker;

  public void startZooKeeper() {
    try {
      File dir = tempDir("zookeeper");
      zooKeeper = new ZooKeeperServer(dir, dir, 500);
      zooKeeperConnections = ServerCnxnFactory.createFactory(new InetSocketAddress(LOOPBACK, 0), 100);
      zooKeeperConnections.startup(zooKeeper);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  /**
   * Starts the broker on ZooKeeper; time is the broker's clock, the system's when empty.
   */
  public void startBroker(int brokerId, Properties overrides, Optional<Time> time) {
    Properties props = new Properties();
    props.put(KafkaConfig.BrokerIdProp(), String.valueOf(brokerId));
    props.put(KafkaConfig.ZkConnectProp(), LOOPBACK + ":" + zooKeeperConnections.getLocalPort());
    props.put(KafkaConfig.ListenersProp(), LISTENER.value() + "://" + LOOPBACK + ":0");
    props.put(KafkaConfig.LogDirProp(), tempDir("kafka").getAbsolutePath());
    props.put(KafkaConfig.OffsetsTopicReplicationFactorProp(), "1");
    props.put(KafkaConfig.TransactionsTopicReplicationFactorProp(), "1");
    props.put(KafkaConfig.TransactionsTopicMinISRProp(), "1");
    props.put(KafkaConfig.GroupInitialRebalanceDelayMsProp(), "0");
    props.putAll(overrides);
    broker = new KafkaServer(KafkaConfig.fromProps(props), time.orElse(Time.SYSTEM),
        Option.empty(), false);
    broker.startup();
  }

  public String bootstrapServers() {
    return LOOPBACK + ":" + broker.boundPort(LISTENER);
  }

  public void shutdown() {
    if (broker != null) {
      broker.shutdown();
      broker.awaitShutdown();
    }
    if (zooKeeperConnections != null) {
      zooKeeperConnections.shutdown();
      zooKeeper.shutdown();
    }
    for (File dir : tempDirs) {
      try {
        Utils.delete(dir);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  private File tempDir(String name) {
    try {
      File dir = Files.createTempDirectory(name).toFile();
      tempDirs.add(dir);
      return dir;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
