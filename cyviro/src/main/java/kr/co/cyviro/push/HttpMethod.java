/*
 * HTTP request verbs, one constant per method name.
 */
package kr.co.cyviro.push;

public enum HttpMethod {
    GET,
    POST,
    HEAD,
    OPTIONS,
    PUT,
    PATCH,
    DELETE,
    TRACE
};
