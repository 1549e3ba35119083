/*
 * Declares no members of its own; all behaviour comes from TaskRunner.
 */
package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.hadoop.ep.TaskRunner;

public class SuperMapRunner<K1, V1, K2, V2> extends TaskRunner<K1, V1, K2, V2>
{

}
