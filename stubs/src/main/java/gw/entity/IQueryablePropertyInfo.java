// Stand-in for the host platform, not module code: a property that queries can name.
package gw.entity;

import gw.lang.reflect.IPropertyInfo;

/**
 * A property usable in a query; every entity property is one.
 */
public interface IQueryablePropertyInfo extends IPropertyInfo {

  /** The property's name as the data model declares it, e.g. "RuleVersion". */
  String getName();
}
