package com.torrotro.xlrelease.views;

/**
 * A variable as the client gives it: its key (with or without ${}) and its value.
 */
public record VariableView(String key, Object value) {
}
