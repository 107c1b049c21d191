package com.torrotro.xlrelease.serialization.json.jackson

import tools.jackson.databind.json.JsonMapper

/**
 * The server's JSON mappers (Jackson 3).
 */
object CustomJsonMapper {
  def builder(): JsonMapper.Builder = JsonMapper.builder()
}
