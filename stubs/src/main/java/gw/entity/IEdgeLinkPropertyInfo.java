// Stand-in for the host platform, not module code: the link of an edge-foreign-key array.
package gw.entity;

/**
 * A link whose values are held in an edge table.
 */
public interface IEdgeLinkPropertyInfo extends ILinkPropertyInfo {
}
