package com.softwareag.is.health;

import java.util.Map;

import org.springframework.boot.actuate.health.Health;

/**
 * Stand-in for the server's base class of health indicators: a named indicator that adds its
 * findings to a Health builder.
 */
public abstract class SagHealthIndicator {

	private final String name;

	protected SagHealthIndicator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Records the exception's class and message in the details. */
	protected void reportException(Map<String, Object> details, Exception e) {
		details.put("error", e.getClass().getName() + ": " + e.getMessage());
	}

	public abstract void doHealthCheck(Health.Builder builder) throws SagHealthIndicatorException;

	public abstract boolean validateProperty(String name, String value) throws SagHealthIndicatorException;
}
