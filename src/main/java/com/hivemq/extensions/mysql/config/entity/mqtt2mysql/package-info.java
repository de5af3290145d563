/**
 * Trims every String property here; the parent package's annotation does not carry into
 * subpackages.
 */
@XmlJavaTypeAdapter(value = StringTrimXmlAdapter.class, type = String.class)
package com.hivemq.extensions.mysql.config.entity.mqtt2mysql;

import com.hivemq.extensions.mysql.config.entity.StringTrimXmlAdapter;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
