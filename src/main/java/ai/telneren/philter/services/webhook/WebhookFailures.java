package ai.telneren.philter.services.webhook;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.hc.core5.http.NoHttpResponseException;

/**
 * Turns a webhook delivery failure into a short, user-facing description of why
 * delivery failed. The technical cause is never exposed.
 */
public final class WebhookFailures {

    static final String UNRESOLVED = "The webhook host could not be resolved.";
    static final String TIMED_OUT = "The webhook URL did not respond in time.";
    static final String NOT_CONNECTED = "Could not connect to the webhook URL.";
    static final String TLS_FAILED = "The TLS connection to the webhook URL failed.";
    static final String NO_RESPONSE = "The webhook URL closed the connection without a response.";
    static final String GENERIC = "The webhook could not be delivered.";

    private WebhookFailures() {
    }

    /**
     * Gets a description of why delivery failed, based on the failure's cause
     * chain. The technical cause is never exposed.
     */
    public static String describe(final Throwable failure) {

        Throwable t = failure;
        while (t != null) {

            // This check comes before the UnknownHostException branch. Otherwise a refusal, being
            // a subclass, would be reported as UNRESOLVED instead of with its own message.
            if (t instanceof WebhookService.WebhookDeliveryException || t instanceof WebhookDestinationRefusedException) {
                // These carry a reason safe to show the user.
                return t.getMessage();
            }

            // The first matching throwable, walking outward to inner causes, decides the message.
            // Order matters for subclasses: ConnectException extends SocketException, and
            // SSLException is checked before the socket types.
            if (t instanceof UnknownHostException) {
                return UNRESOLVED;
            } else if (t instanceof InterruptedIOException) {
                return TIMED_OUT;
            } else if (t instanceof SSLException) {
                return TLS_FAILED;
            } else if (t instanceof NoHttpResponseException) {
                return NO_RESPONSE;
            } else if (t instanceof ConnectException || t instanceof SocketException) {
                return NOT_CONNECTED;
            }

            // This stops only a direct self-cause. Longer loops in the chain are not detected.
            if (t.getCause() == t) {
                break; // Defensive guard against a cyclical cause chain.
            }
            t = t.getCause();
        }

        // Also returned for a null failure and for any chain with no recognized type.
        return GENERIC;

    }

}
