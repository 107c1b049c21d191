package com.torrotro.xlrelease.script

import java.io.Writer

/**
 * Keeps the last characters written to it, at most its capacity; toString gives them.
 */
class RingWriter(capacity: Int) extends Writer {

  private val chars = new java.lang.StringBuilder

  override def write(buffer: Array[Char], offset: Int, length: Int): Unit = synchronized {
    chars.append(buffer, offset, length)
    if (chars.length > capacity) chars.delete(0, chars.length - math.max(capacity, 0))
  }

  override def flush(): Unit = ()

  override def close(): Unit = ()

  override def toString: String = synchronized(chars.toString)
}
