// Stand-in for the host platform, not module code: a request to refresh types.
package gw.lang.reflect;

/**
 * Describes a type refresh.
 */
public class RefreshRequest {
}
