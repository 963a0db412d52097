/*
 * Looks up trait implementations through java.util.ServiceLoader. The class loader defaults to the
 * thread's context loader, falling back to this object's own loader when that is null; getService
 * insists on exactly one provider.
 */
package com.datastax.bdp.analytics.rm.util

import java.util.ServiceLoader

import scala.reflect.ClassTag
import scala.collection.JavaConverters._

object ServiceLoaderUtil {

  private implicit def classLoader: ClassLoader = Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader)

  def getService[T: ClassTag](classLoader: ClassLoader = classLoader): T = {
    val serviceLoaders = getServices[T](classLoader)
    val it = serviceLoaders.iterator
    if (it.hasNext) {
      val service = it.next
      // Both no provider and a second provider raise IllegalArgumentException naming the trait,
      // and the second case also lists the providers found.
      if (!it.hasNext) service
      else throw new IllegalArgumentException(
        s"Multiple service loaders configured for trait ${implicitly[ClassTag[T]].runtimeClass.getName}: ${serviceLoaders.map(_.getClass.getName).mkString(", ")}")
    }
    else throw new IllegalArgumentException(
      s"No service loader configured for trait ${implicitly[ClassTag[T]].runtimeClass.getName}")
  }

  def getServices[T: ClassTag](classLoader: ClassLoader = classLoader): Iterable[T] = {
    val serviceClass = implicitly[ClassTag[T]].runtimeClass
    // The cast is needed because the loader is keyed by the erased runtime class rather than T.
    ServiceLoader.load(serviceClass, classLoader).asScala.asInstanceOf[Iterable[T]]
  }

}
