package com.torrotro.xlrelease.views

/** A point of a chart series. */
case class Point(name: String, x: Float, y: Float)
