package com.softwareag.is.health;

/** Stand-in for the server's health indicator exception. */
public class SagHealthIndicatorException extends Exception {

	private static final long serialVersionUID = 1L;
}
