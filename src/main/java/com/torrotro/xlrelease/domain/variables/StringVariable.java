/*
 * A text variable: the value is one string, set directly or taken from any object through
 * toString.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A variable whose value is a text.
 */
@Metadata(label = "Text")
public class StringVariable extends Variable {

    @Property(required = false)
    private String value;

    @Override
    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    @Override
    public void setUntypedValue(Object value) {
        this.value = value == null ? null : value.toString();
    }

    @Override
    public Object getEmptyValue() {
        // The empty string stands for no value; isValueEmpty in Variable also counts null as
        // empty.
        return "";
    }
}
