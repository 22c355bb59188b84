/*
 * Checked exception carrying an API error code, such as GraphError's GR codes, its message, and a
 * causing exception.
 */
package cat.atc.graphs.api.utils;

public class GraphAtcException extends Exception {

    private String errorCode;
    private String apiMessage;
    private Exception causeExc;

    public GraphAtcException(String errorCode, String errorMessage, Exception cause) {

        // Only the message reaches super, so getCause() stays null; read the cause through
        // getCauseExc.
        super(errorMessage);
        this.apiMessage = errorMessage;
        this.errorCode = errorCode;
        this.causeExc = cause;

    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getApiMessage() {
        return apiMessage;
    }

    public Exception getCauseExc() {
        return causeExc;
    }

}
