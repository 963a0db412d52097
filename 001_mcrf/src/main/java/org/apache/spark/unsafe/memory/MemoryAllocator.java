/*
 * Allocates and frees memory blocks; exposes two shared allocator instances as constants.
 */
package org.apache.spark.unsafe.memory;

public interface MemoryAllocator {

  MemoryBlock allocate(long size) throws OutOfMemoryError;

  void free(MemoryBlock block);

  MemoryAllocator UNSAFE = new UnsafeMemoryAllocator();

  MemoryAllocator HEAP = new HeapMemoryAllocator();
}
