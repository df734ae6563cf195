/*
 * Lists the request methods an HttpRequest can send; only POST exists.
 */
package kr.co.cyviro.insight.lib.network;

/**
 * Request methods HttpRequest sends with; name() is passed to setRequestMethod.
 */
public enum HttpMethod {
    POST
}
