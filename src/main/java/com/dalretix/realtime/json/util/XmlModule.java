/*
 * Installs Jackson's XML support and adds a mix-in so every LinkedHashMap is written with an "xml"
 * root element.
 */
package com.dalretix.realtime.json.util;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.LinkedHashMap;

class XmlModule extends JacksonXmlModule {
  private static final long serialVersionUID = -7370171785293471021L;

  @Override
  public void setupModule(SetupContext context) {
    super.setupModule(context);
    // add mixins
    context.setMixInAnnotations(LinkedHashMap.class, MixIn.class);
  }

  @JacksonXmlRootElement(localName = "xml")
  interface MixIn {
  }
}
