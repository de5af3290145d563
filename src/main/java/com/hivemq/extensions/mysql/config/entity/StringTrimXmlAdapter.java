/*
 * Strips leading and trailing whitespace in both directions and passes null through; for example "
 * db1\n" becomes "db1", and an all-space value becomes empty.
 */
package com.hivemq.extensions.mysql.config.entity;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;

public final class StringTrimXmlAdapter extends XmlAdapter<String, String> {

    @Override
    public @Nullable String unmarshal(final @Nullable String v) {
        return v != null? v.trim(): null;
    }

    @Override
    public @Nullable String marshal(final @Nullable String v) {
        return v != null? v.trim(): null;
    }
}
