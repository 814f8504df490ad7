package ai.telneren.philter.services.webhook;

import java.net.UnknownHostException;

/**
 * Thrown when a webhook destination is refused. Surfaces the same way a normal
 * {@link java.net.UnknownHostException} would.
 */
public class WebhookDestinationRefusedException extends UnknownHostException {

    /**
     * Extending UnknownHostException lets a refusal pass through code that only handles that
     * IOException type.
     */
    public WebhookDestinationRefusedException(final String message) {
        super(message);
    }

}
