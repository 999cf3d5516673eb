/*
 * Outcome codes: success, or a connection, GCM or IMSI failure.
 */
package com.belmenix.cmg.common;

public enum ERROR_CODE {
    OK, NO_CONNECTION, GCM_ERROR, NO_IMSI;
}
