/*
 * Mixes in one shared Random and returns ints from min inclusive to max exclusive.
 */
package com.torrotro.xlrelease.service

import java.util.Random

trait RandomInts {
  val random = new Random()
  def nextRandomInt(max: Int): Int = nextRandomInt(0, max)
  def nextRandomInt(min: Int, max: Int): Int = min + random.nextInt(max - min)
}
