package app.network;

/**
 * What HttpClient.post got back: the body, or the reason it failed.
 */
public class HttpResponse {
    private final String body;
    private final String errorMessage;

    HttpResponse(String body, String errorMessage) {
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public String getBody() {
        return body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
