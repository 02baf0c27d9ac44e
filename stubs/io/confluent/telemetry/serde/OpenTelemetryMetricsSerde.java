// Stand-in for the outside serde of telemetry records: OpenTelemetry MetricsData as protobuf bytes.
package io.confluent.telemetry.serde;

import com.google.protobuf.InvalidProtocolBufferException;

import io.opentelemetry.proto.metrics.v1.MetricsData;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

public class OpenTelemetryMetricsSerde implements Serde<MetricsData> {
  @Override
  public Serializer<MetricsData> serializer() {
    return (topic, data) -> data.toByteArray();
  }

  @Override
  public Deserializer<MetricsData> deserializer() {
    return (topic, data) -> {
      try {
        return MetricsData.parseFrom(data);
      } catch (InvalidProtocolBufferException e) {
        throw new SerializationException("Not a MetricsData record", e);
      }
    };
  }
}
