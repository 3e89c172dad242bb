package http;

import net.HttpRequest;
import net.HttpResponse;

import app.crash.DiagnosticContext;
import app.util.HttpConnection;

import stream.RequestSink;
import stream.ResponseSource;

import java.io.IOException;

/**
 * The contract for writing a request and reading its response over an HttpConnection. Request
 * headers and the request body are keyed by a DiagnosticContext, while the content length and the
 * response body take an HttpRequest.
 */
public interface HttpCodec {
    long contentLength(HttpRequest request);

    RequestSink createRequestBody(DiagnosticContext request, long length);

    void writeRequestHeaders(DiagnosticContext request) throws IOException;

    void cancel();

    void flushRequest() throws IOException;

    ResponseSource openResponseBody(HttpRequest request);

    void finishRequest() throws IOException;

    HttpResponse readResponseHeaders(boolean flag) throws IOException;

    HttpConnection connection();
}
