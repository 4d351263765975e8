package com.pelrezo.common;

/**
 * Thrown when the server answers a request with its failure marker.
 */
public class ServerErrorException extends Exception {
	public ServerErrorException(String message) {
		super(message);
	}
}
