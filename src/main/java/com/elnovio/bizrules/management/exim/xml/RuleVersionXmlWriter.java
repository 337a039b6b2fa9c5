/*
 * Customizes the XML export writer only in how virtual links are written. One-to-one virtual links
 * are omitted. Any other virtual link is written as a reference to the raw key stored on the
 * source bean, but only when that key is not null.
 */
package com.elnovio.bizrules.management.exim.xml;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.KeyableBean;

import gw.api.importing.XmlExporterXmlWriter;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Key;

import java.io.IOException;

class RuleVersionXmlWriter extends XmlExporterXmlWriter {

  public RuleVersionXmlWriter()
      throws IOException {
  }

  @Override
  protected void handleVirtualLink(KeyableBean fromBean, ILinkPropertyInfo virtualLinkInfo) {
    if (InternalMethods.asILinkPropInfoInternal(virtualLinkInfo).isOneToOneLink()) {
      // One-to-one virtual links are skipped
      return;
    } else {
      // The stored key is read directly from the bean instead of resolving the linked bean.
      Key value = (Key) InternalMethods.asBeanInternal(fromBean).getRawFieldValue(virtualLinkInfo);
      // A null key means the link is unset, so nothing is written for it.
      if (value != null) {
        alreadySeenElementReference(fromBean, virtualLinkInfo, value);
      }
    }
  }

}
