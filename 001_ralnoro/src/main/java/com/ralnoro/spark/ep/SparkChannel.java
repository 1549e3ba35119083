/*
 * Anything that can be closed, with failure reported as IOException.
 */
package com.ralnoro.spark.ep;

import java.io.IOException;

public interface SparkChannel {

	public void close() throws IOException;
}
