/*
 * Pairs each developer and logging setting with a configuration key and a dash-prefixed input
 * form, and finds a constant by its configuration key. Each constant's constructor adds itself to
 * one shared static map, so the lookup works once the enum class has finished loading.
 */
package com.ralnoro.access.hadoop.ep.client;

import java.util.HashMap;
import java.util.Map;

public enum DevParms {

  HOST("sas.ep.dev.host", "-sas.ep.dev.host"),
  DEBUG("sas.ep.dev.debug", "-sas.ep.dev.debug"),
  TRACE("sas.ep.dev.trace", "-sas.ep.dev.trace"),
  TRACE_FILE("sas.ep.dev.trace.file", "-sas.ep.dev.trace.file"),
  WAIT("sas.ep.dev.wait", "-sas.ep.dev.wait"),
  NOSERVER("sas.ep.dev.noserver", "-sas.ep.dev.noserver"),
  NOWRITE("sas.ep.dev.nowrite", "-sas.ep.dev.nowrite"),
  RETRIES("sas.ep.dev.retries", "-sas.ep.dev.retries"),
  JUNIT("sas.ep.dev.junit", "-sas.ep.dev.junit"),
  LOG_LEVEL("sas.ep.log.level", "-sas.ep.log.level"),
  LOG_FILE("sas.ep.log.file", "-sas.ep.log.file"),
  LOG_FILE_SIZE("sas.ep.log.file.size", "-sas.ep.log.file.size");

  private final String _configParm;
  private final String _inputParm;
  /**
   * Has no initializer on purpose: enum constants are built before other static fields are
   * initialized, so the constructors create the map lazily, and an initializer here would run
   * after them and replace the filled map.
   */
  private static Map<String, DevParms> _DEV_INPUT_PARMS_MAP;

  DevParms(String configParm, String inputParm) {
    this._configParm = configParm;
    this._inputParm = inputParm;
    populateDevInputParametersMap(configParm);
  }

  /*
   * setup lookup map
   */
  private void populateDevInputParametersMap(String key) {

    synchronized (DevParms.class) {
      if (_DEV_INPUT_PARMS_MAP == null) {
        _DEV_INPUT_PARMS_MAP = new HashMap<String, DevParms>();
      }
      _DEV_INPUT_PARMS_MAP.put(key, this);
    }
  }

  /**
   * Matches only the configuration key, such as "sas.ep.dev.debug", not the dash form, and returns
   * null for an unknown key.
   */
  public static DevParms getDevParms(String configParm) {
    return _DEV_INPUT_PARMS_MAP.get(configParm);
  }

  public String getConfigParm() {
    return _configParm;
  }

  public String getInputParm() {
    return _inputParm;
  }
}
