/*
 * Tests that ConfigImporter.importConfiguration calls each importer found through the service
 * loader and reports false when one of them fails, and checks ServiceLoaderUtil's lookup of one
 * provider or of all of them. RecordingImporter keeps what it was given in a shared field, so the
 * test can check the call after it returns.
 */
package com.datastax.bdp.analytics.rm.util

import java.lang.reflect.Proxy

import com.datastax.bdp.config.ClientConfiguration
import com.datastax.bdp.util.SystemContext
import org.junit.Assert._
import org.junit.Test

/** Both importers are registered in the test resources' META-INF/services. */
class RecordingImporter extends ConfigImporter {
  override def importConfiguration(source: ClientConfiguration)(implicit ctx: SystemContext): Unit =
    // Stores the last source and context in the companion object.
    RecordingImporter.seen = Some(source -> ctx)
}

object RecordingImporter {
  var seen: Option[(ClientConfiguration, SystemContext)] = None
}

class FailingImporter extends ConfigImporter {
  override def importConfiguration(source: ClientConfiguration)(implicit ctx: SystemContext): Unit =
    throw new IllegalStateException("cannot import")
}

class ConfigImporterTest {

  @Test
  def everyRegisteredImporterRunsAndOneFailureGivesFalse(): Unit = {
    // A dynamic proxy implements ClientConfiguration and answers every call with null; the
    // importers here never call it.
    val source = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[ClientConfiguration]), (_, _, _) => null)
      .asInstanceOf[ClientConfiguration]
    // FailingImporter throws, so the result is false, yet RecordingImporter still received the
    // source and the implicit SystemContext.Default.
    assertFalse(ConfigImporter.importConfiguration(source))
    assertEquals(Some(source -> SystemContext.Default), RecordingImporter.seen)
  }

  @Test
  def serviceLookup(): Unit = {
    assertEquals(Set(classOf[RecordingImporter], classOf[FailingImporter]),
      ServiceLoaderUtil.getServices[ConfigImporter]().map(_.getClass).toSet)
    // getService needs exactly one provider: two give "Multiple service loaders", and none, as for
    // Runnable, gives "No service loader".
    for ((lookup, message) <- Seq((() => ServiceLoaderUtil.getService[ConfigImporter](), "Multiple service loaders"),
                                  (() => ServiceLoaderUtil.getService[Runnable](), "No service loader"))) {
      try { lookup(); fail() } catch { case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.startsWith(message)) }
    }
    // This loader answers the lookup of the ConfigImporter services file with the
    // recording-importer resource, so only one provider is found.
    val onlyRecording = new ClassLoader(getClass.getClassLoader) {
      override def getResources(name: String) =
        if (name.endsWith(classOf[ConfigImporter].getName)) getParent.getResources("recording-importer") else super.getResources(name)
    }
    assertEquals(classOf[RecordingImporter], ServiceLoaderUtil.getService[ConfigImporter](onlyRecording).getClass)
  }
}
