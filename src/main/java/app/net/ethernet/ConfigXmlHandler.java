/*
 * SAX handler that reads a boolean setting from an XML config file into a BooleanOption, which
 * getConfig returns after parsing.
 */
package app.net.ethernet;

import app.net.config.BooleanOption;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * 解析xml配置文件的handler类
 *
 */

public class ConfigXmlHandler extends DefaultHandler {

  public BooleanOption config;

  public ConfigXmlHandler(BooleanOption config) {
    this.config = config;
  }

  public BooleanOption getConfig() {
    return config;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
    Logger.logDebug("endElement----uri = " + uri + " localName = " + localName + " qName = " + qName);
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    // Each "boolean" element with a "value" attribute replaces config with a new BooleanOption, so
    // the last such element wins and the object passed to the constructor is discarded. Only the
    // exact text "false" gives false; any other value, including "FALSE" or an empty one, gives
    // true.
    if ("boolean".equals(localName)) {
      for (int i = 0; i < attributes.getLength(); i++) {
        if ("value".equals(attributes.getLocalName(i))) {
          config = new BooleanOption();
          if ("false".equals(attributes.getValue(i))) {
            config.setValue(false);
          } else {
            config.setValue(true);
          }
        }
      }

    }
  }
}
