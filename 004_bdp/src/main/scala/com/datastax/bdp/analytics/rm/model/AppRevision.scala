package com.datastax.bdp.analytics.rm.model

/** Application revision identified by its hash */
case class AppRevision(hash: String)
