/**
 * Registers StringTrimXmlAdapter for every String property bound in this package.
 */
@XmlJavaTypeAdapter(value = StringTrimXmlAdapter.class, type = String.class)
package com.hivemq.extensions.mysql.config.entity;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
