/*
 * Stand-in for the Cloudera RecordService client library, which Maven Central does not serve; only
 * the members the project's callers use.
 */
package com.cloudera.recordservice.core;

import java.math.BigDecimal;

/**
 * A decimal column value.
 */
public class Decimal {
  private final BigDecimal value;

  Decimal(BigDecimal value) {
    this.value = value;
  }

  public BigDecimal toBigDecimal() {
    return value;
  }
}
