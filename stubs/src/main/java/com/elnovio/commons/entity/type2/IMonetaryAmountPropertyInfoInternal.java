// Stand-in for the host platform, not module code: the internal view of a monetary amount property.
package com.elnovio.commons.entity.type2;

/**
 * A monetary amount property, made of an amount and a currency property. No entity of this stand-in has one.
 */
public interface IMonetaryAmountPropertyInfoInternal extends IEntityPropInfoInternal {

  /** The name of the amount component property. */
  String getAmountPropertyName();

  /** The name of the currency component property. */
  String getCurrencyPropertyName();
}
