/*
 * Supplies no extra status attributes; each call returns an immutable empty map, so the builder
 * adds nothing.
 */
package com.calvitro.monitoring.status.service.impl;

import com.calvitro.monitoring.status.service.AttributesProvider;

import java.util.Collections;
import java.util.Map;

/**
 * Default attributes data provider.
 */
public class DefaultAttributesProvider implements AttributesProvider
{
	@Override
	public Map<String, Object> getAttributes()
	{
		return Collections.emptyMap();
	}
}
