/*
 * Carries a reidentify request: the text, a policy name and a reason, each stored by its setter
 * and returned unchanged by its getter, and any field never set reads as null.
 */
package ai.telneren.philter.api.requests;

public class ReidentifyTextRequest {

    private String text;
    private String policyName;
    private String reason;

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(final String policyName) {
        this.policyName = policyName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

}
