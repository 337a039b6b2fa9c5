// Stand-in for the host platform, not module code: base of the select columns.
package com.elnovio.pl.system.database.impl;

import gw.api.database.IQuerySelectColumn;

/**
 * Base of a select column; a subclass gives the column's bean path.
 */
public abstract class AbstractQuerySelectColumn implements IQuerySelectColumn {
}
