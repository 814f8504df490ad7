package ai.telneren.philter.services.webhook;

import java.io.IOException;

/**
 * Delivers webhooks.
 */
public final class WebhookService {

    /**
     * Only holds the nested exception type, so it is never instantiated.
     */
    private WebhookService() {
    }

    /**
     * A delivery failure whose message is safe to show the user, for example that the webhook URL
     * answered with an error status.
     */
    public static class WebhookDeliveryException extends IOException {
    }

}
