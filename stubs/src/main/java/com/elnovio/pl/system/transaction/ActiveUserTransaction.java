// Stand-in for the host platform, not module code: a transaction run as the current user.
package com.elnovio.pl.system.transaction;

/**
 * A transaction whose body runs as the thread's current user; subclasses give the body.
 */
public abstract class ActiveUserTransaction extends ServerTransaction {
}
