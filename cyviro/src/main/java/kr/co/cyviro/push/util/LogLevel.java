/*
 * Severity levels, lowest first, that Logger maps onto Android log calls.
 */
package kr.co.cyviro.push.util;

public enum LogLevel {
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR,
	FATAL
}
