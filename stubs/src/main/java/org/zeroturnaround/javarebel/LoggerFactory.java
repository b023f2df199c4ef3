// Stand-in for the host's logging, which is its own logger here: lines go to standard error.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
	private final String prefix;

	private LoggerFactory(String prefix) {
		this.prefix = prefix;
	}

	public static LoggerFactory getInstance() {
		return new LoggerFactory("");
	}

	public LoggerFactory productPrefix(String product) {
		return new LoggerFactory(product + ": ");
	}

	public void log(String message) {
		System.err.println(prefix + message);
	}
}
