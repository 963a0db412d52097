/*
 * Marker trait for execution configs; it adds no members to NamedEntity.
 */
package com.datastax.bdp.analytics.rm.model

trait ExecutionConfig extends NamedEntity
