package ai.telneren.philter.services.policies;

/**
 * The built-in default policy. Plain entity strategies only - no provider
 * listeners (webhooks) and no upstream providers - so it makes no outbound HTTP calls.
 */
public final class DefaultPolicy {

    /**
     * Each identifier entry lists only filter strategies, with no provider listeners or upstream
     * providers. Adding either would mean the default policy makes outbound HTTP calls.
     */
    private static final String DEFAULT_POLICY_JSON = """
            {
              "identifiers": {
                "person": {
                  "phEyeConfiguration": {
                    "modelPath": "ph-eye-pii-en-small",
                    "labels": ["name"],
                    "threshold": 0.9
                  },
                  "phEyeFilterStrategies": [
                    { "strategy": "REDACT" }
                  ]
                },
                "ssn": {
                  "ssnFilterStrategies": [
                    { "strategy": "REDACT" }
                  ]
                },
                "emailAddress": {
                  "emailAddressFilterStrategies": [
                    { "strategy": "REDACT" }
                  ]
                }
              }
            }
            """;

    private DefaultPolicy() {
    }

    /**
     * Every call returns the same String constant. Strings are immutable, so callers cannot alter
     * the default.
     */
    public static String json() {
        return DEFAULT_POLICY_JSON;
    }

}
