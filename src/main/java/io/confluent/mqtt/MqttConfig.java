/*
 * Defines, parses and validates the proxy's settings, and derives from the raw props the configs
 * of the other Kafka clients. The constructor turns topic.regex.list into TopicRegex pairs at
 * once, so a bad pair fails startup instead of the first PUBLISH. The client SSL settings are
 * embedded under the listeners. prefix; valuesWithPrefix later strips the prefix again for the TLS
 * listener. The admin and license client configs pass through clientSettings, which drops
 * interceptors, metric reporters and telemetry keys.
 */
package io.confluent.mqtt;

import io.confluent.mqtt.protocol.security.ClientAuth;
import io.confluent.mqtt.protocol.security.SecurityProtocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.internals.Topic;

/**
 * The proxy's settings. The keys below are parsed; producer.*, confluent.topic.*,
 * metric.reporters and confluent.telemetry.* are read from the raw props.
 */
public class MqttConfig extends AbstractConfig {
  public static final String LISTENERS_CONFIG = "listeners";
  public static final String BOOTSTRAP_SERVERS_CONFIG = CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
  public static final String TOPIC_REGEX_LIST_CONFIG = "topic.regex.list";
  public static final String MQTT_MESSAGE_MAX_BYTES_CONFIG = "mqtt.message.max.bytes";
  public static final String LISTENERS_PREFIX = "listeners.";
  public static final String LISTENERS_SECURITY_PROTOCOL_CONFIG = "listeners.security.protocol";
  public static final String LISTENERS_SSL_CLIENT_AUTH_CONFIG = "listeners.ssl.client.auth";
  public static final String PRODUCER_PREFIX = "producer.";
  public static final String LICENSE_PREFIX = "confluent.topic.";
  public static final String TELEMETRY_PREFIX = "confluent.telemetry.";

  private static final ConfigDef CONFIG = new ConfigDef()
      .define(LISTENERS_CONFIG, Type.STRING, "0.0.0.0:1883", Importance.HIGH,
          "The host:port that the proxy listens on for MQTT clients.")
      .define(BOOTSTRAP_SERVERS_CONFIG, Type.STRING, Importance.HIGH,
          "The Kafka cluster that the proxy publishes to.")
      .define(TOPIC_REGEX_LIST_CONFIG, Type.LIST, Importance.HIGH,
          "Comma-separated kafkaTopic:mqttRegex pairs. An MQTT topic goes to the Kafka topic of the "
              + "first pair whose regex matches the whole topic.")
      .define(MQTT_MESSAGE_MAX_BYTES_CONFIG, Type.INT, 8092, Importance.MEDIUM,
          "The largest MQTT message, in bytes, that the proxy accepts.")
      .define(LISTENERS_SECURITY_PROTOCOL_CONFIG, Type.STRING, SecurityProtocol.PLAINTEXT.name(),
          ConfigDef.CaseInsensitiveValidString.in(names(SecurityProtocol.values())),
          Importance.MEDIUM, "The protocol of the MQTT listener.")
      .define(LISTENERS_SSL_CLIENT_AUTH_CONFIG, Type.STRING, ClientAuth.NONE.value,
          ConfigDef.CaseInsensitiveValidString.in(names(ClientAuth.values())),
          Importance.MEDIUM, "Whether the TLS listener asks MQTT clients for a certificate.");

  static {
    // Adds the client SSL keys under listeners., so ssl.keystore.location is set as
    // listeners.ssl.keystore.location.
    CONFIG.embed(LISTENERS_PREFIX, "listeners", 0, new ConfigDef().withClientSslSupport());
  }

  /**
   * Kept in the order given, because the mapper picks the first pair that matches.
   */
  private final List<TopicRegex> topicRegex;

  public MqttConfig(Map<String, String> props) {
    super(CONFIG, props);
    List<String> pairs = getList(TOPIC_REGEX_LIST_CONFIG);
    // A null list throws ConfigException here rather than failing in the stream below.
    if (pairs == null) {
      throw new ConfigException(TOPIC_REGEX_LIST_CONFIG, null, "Invalid list");
    }
    // The first invalid pair throws and aborts construction; an empty list gives no pairs, so no
    // MQTT topic maps to Kafka.
    topicRegex = pairs.stream()
        .map(MqttConfig::parseTopicRegex)
        .collect(Collectors.toList());
  }

  public static ConfigDef getConfig() {
    return CONFIG;
  }

  /**
   * Makes AbstractConfig's protected get public, with the same behaviour.
   */
  @Override
  public Object get(String key) {
    return super.get(key);
  }

  public List<TopicRegex> topicRegex() {
    return topicRegex;
  }

  public SecurityProtocol listenersSecurityProtocol() {
    // The validator accepts any case, so the value is upper-cased before valueOf: "sasl_ssl" gives
    // SASL_SSL.
    return SecurityProtocol.valueOf(
        getString(LISTENERS_SECURITY_PROTOCOL_CONFIG).toUpperCase(Locale.ROOT));
  }

  public String listenersSslClientAuthConfig() {
    // Returns the enum name, so the default "none" comes back as "NONE", not as ClientAuth.value.
    return ClientAuth.valueOf(
        getString(LISTENERS_SSL_CLIENT_AUTH_CONFIG).toUpperCase(Locale.ROOT)).toString();
  }

  public int mqttMessageMaxBytes() {
    return getInt(MQTT_MESSAGE_MAX_BYTES_CONFIG);
  }

  public String bootstrapServers() {
    return getString(BOOTSTRAP_SERVERS_CONFIG);
  }

  /**
   * The parsed values, defaults included, of the defined keys under prefix, without it.
   */
  public Map<String, Object> valuesWithPrefix(String prefix) {
    // values() holds parsed values with defaults filled in, so unset embedded SSL keys still
    // appear here with their defaults.
    Map<String, Object> result = new HashMap<>();
    values().forEach((key, value) -> {
      if (key.startsWith(prefix)) {
        result.put(key.substring(prefix.length()), value);
      }
    });
    return result;
  }

  public Map<String, Object> adminClientConfig() {
    // The admin client reuses the producer.* settings, with the top-level bootstrap.servers
    // winning.
    Map<String, Object> result = new HashMap<>(originalsWithPrefix(PRODUCER_PREFIX));
    result.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers());
    return clientSettings(result);
  }

  public Map<String, Object> licenseProducerConfig() {
    return licenseClientConfig(PRODUCER_PREFIX);
  }

  public Map<String, Object> licenseConsumerConfig() {
    return licenseClientConfig("consumer.");
  }

  private Map<String, Object> licenseClientConfig(String clientPrefix) {
    Map<String, Object> result = new HashMap<>();
    result.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers());
    // A later putAll overrides an earlier one: a confluent.topic.bootstrap.servers replaces the
    // top-level one. A confluent.topic.producer.linger.ms lands both as producer.linger.ms and,
    // from the second call, as linger.ms.
    result.putAll(originalsWithPrefix(LICENSE_PREFIX));
    result.putAll(originalsWithPrefix(LICENSE_PREFIX + clientPrefix));
    return clientSettings(result);
  }

  /**
   * Drops the interceptors, metric reporters and telemetry settings that the raw props may hold.
   */
  private static Map<String, Object> clientSettings(Map<String, Object> config) {
    // Matching by suffix and substring also catches prefixed forms, such as
    // producer.metric.reporters or producer.confluent.telemetry.enabled.
    config.keySet().removeIf(key -> key.endsWith(ProducerConfig.INTERCEPTOR_CLASSES_CONFIG)
        || key.endsWith(CommonClientConfigs.METRIC_REPORTER_CLASSES_CONFIG)
        || key.contains(TELEMETRY_PREFIX));
    return config;
  }

  private static TopicRegex parseTopicRegex(String pair) {
    int colon = pair.indexOf(':');
    // A colon at index -1 (none) or 0 leaves no topic, and a final colon leaves no regex. Only the
    // first colon splits, so "a:b:c" gives topic "a" and regex "b:c".
    if (colon <= 0 || colon == pair.length() - 1) {
      throw new ConfigException(TOPIC_REGEX_LIST_CONFIG, pair,
          "not a valid pair, expected kafkaTopic:mqttRegex");
    }
    String topic = pair.substring(0, colon);
    try {
      // Applies Kafka's topic name rules, such as length and allowed characters, and reports the
      // reason in the ConfigException.
      Topic.validate(topic);
    } catch (InvalidTopicException e) {
      throw new ConfigException(TOPIC_REGEX_LIST_CONFIG, pair,
          "Invalid Kafka topic: " + e.getMessage());
    }
    try {
      // Compiled once here; RegexListTopicMapper calls matches(), so the regex must cover the
      // whole MQTT topic.
      return new TopicRegex(topic, Pattern.compile(pair.substring(colon + 1)));
    } catch (PatternSyntaxException e) {
      throw new ConfigException(TOPIC_REGEX_LIST_CONFIG, pair,
          "Invalid MQTT topic regex: " + e.getMessage());
    }
  }

  /**
   * Supplies the constant names that the case-insensitive validators accept.
   */
  private static String[] names(Enum<?>[] values) {
    return Arrays.stream(values).map(Enum::name).toArray(String[]::new);
  }
}
