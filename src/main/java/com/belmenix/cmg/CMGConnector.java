package com.belmenix.cmg;

import java.util.Map;

/**
 * Callbacks through which CMG hands back the outcome of a parameter operation.
 */
public class CMGConnector {

    public interface ParameterCallback {
        public void onOperationCompleted(String key, String value);

        public void onOperationError(OperationError error);
    }

    public interface ParametersCallback {
        public void onOperationCompleted(Map<String, String> keyValuesMap);

        public void onOperationError(OperationError error);
    }

    public static class OperationError {
        public final String error;
        public final String description;
        public final int code;

        public OperationError(String error, String description, int code) {
            this.error = error;
            this.description = description;
            this.code = code;
        }
    }
}
