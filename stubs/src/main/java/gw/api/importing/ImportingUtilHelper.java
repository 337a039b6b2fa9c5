// Stand-in for the host platform, not module code: the importer's questions to its caller.
package gw.api.importing;

import entity.EffDatedBranch;
import entity.KeyableBean;

import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;

import java.util.Optional;

/**
 * Answers the questions {@link ImportingUtil#processImport} asks while it imports a graph.
 */
public interface ImportingUtilHelper {

  /**
   * Whether an imported element whose bean already exists may keep the existing bean (otherwise
   * the import fails).
   */
  boolean duplicateIsOkay(KeyableBean bean);

  /**
   * Whether an existing bean takes the imported element's values.
   */
  boolean overrideDatabase(KeyableBean bean);

  /**
   * The branch effective-dated beans are imported into; null when there is none.
   */
  EffDatedBranch getEffDatedBranchContext();

  /**
   * Called on each new bean with the id of the element it is made from.
   */
  void setIdOnBean(KeyableBean bean, String id);

  /**
   * Whether links to beans of the entity type are left out of the import.
   */
  boolean excludeFromReferenceEntity(IEntityType entityType);

  /**
   * Whether a one-to-one (virtual) link found among an element's attributes is accepted; such
   * links are derived from the other bean's foreign key, so nothing is set for them.
   */
  boolean handleVirtualLink(ILinkPropertyInfo propertyInfo);

  /**
   * The existing bean of the type with the public ID, if there is one.
   */
  Optional<KeyableBean> findEntityById(IEntityType entityType, String publicId);

  /**
   * Called for a typekey code the typelist does not have; it may throw.
   */
  void handleTypeCodeNotFound(String typeKeyCode, String typelist);
}
