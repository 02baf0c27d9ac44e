// Stand-in for the outside JUnit category marker of the same name: a test that needs a running
// Kafka cluster.
package io.confluent.common.utils;

public interface IntegrationTest {
}
