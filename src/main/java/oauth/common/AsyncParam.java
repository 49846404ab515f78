/*
 * Bundles one request with the operation it belongs to, the parser for the response body and the
 * listener that receives the parsed map.
 */
package oauth.common;

import org.apache.http.client.methods.HttpUriRequest;

public class AsyncParam {
    Operation<?> operation;
    HttpUriRequest request;
    Parser parser;
    Listener listener;

    public AsyncParam(Operation<?> operation, HttpUriRequest request, Parser parser, Listener listener){
        this.operation = operation;
        this.request = request;
        this.parser = parser;
        this.listener = listener;
    }
}
