package com.elnovio.bizrules.management;

import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;

import entity.KeyableBean;
import entity.Rule;
import entity.RuleValidationInfo;
import entity.RuleVersionAware;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies a rule with all its version-dependent parts (condition, lines, fragments, variables, commands, lookups ...)
 * into a bundle, and removes such a rule. Drafts and clones hold copies, never the rule of another version.
 */
final class RuleCopier {
  /** Properties the platform keeps for each bean, and who last edited a rule where; a copy gets its own. */
  private static final Set<String> PLATFORM_PROPERTY_NAMES = new HashSet<>(Arrays.asList(
      "ID", "PublicID", "CreateTime", "UpdateTime", "BeanVersion", "Subtype", "UpdateUserName", "UpdateSystemId"));

  private RuleCopier() {
  }

  /**
   * Copies the rule and every version-dependent bean reached from it into the bundle. Links between the copied beans
   * point at the copies; links to other beans are kept. Every copy gets a new public ID.
   *
   * @return the copy of the rule
   */
  static Rule copyRule(Rule source, Bundle bundle) {
    Map<Key, KeyableBean> originals = new LinkedHashMap<>();
    originals.put(source.getID(), source);
    RuleHierarchyHelper.traverseRuleVersionDependents(source, bean -> originals.put(bean.getID(), bean));

    Map<Key, KeyableBean> copies = new LinkedHashMap<>();
    for (KeyableBean original : originals.values()) {
      copies.put(original.getID(), newBean(original.getIntrinsicType(), bundle));
    }
    for (KeyableBean original : originals.values()) {
      KeyableBean copy = copies.get(original.getID());
      Iterator<IEntityPropertyInfo> properties = original.getIntrinsicType().getEntityProperties();
      while (properties.hasNext()) {
        IEntityPropertyInfo property = properties.next();
        if (property instanceof IArrayPropertyInfo || isOneToOne(property) || PLATFORM_PROPERTY_NAMES.contains(property.getName())) {
          // arrays and one-to-ones follow from the links that point back
          continue;
        }
        Object value = original.getFieldValue(property);
        if (value == null) {
          continue;
        }
        if (property instanceof ILinkPropertyInfo) {
          KeyableBean target = (KeyableBean) value;
          KeyableBean copiedTarget = copies.get(target.getID());
          copy.setFieldValue(property, copiedTarget != null ? copiedTarget : target);
        } else {
          copy.setFieldValue(property, value);
        }
      }
    }
    Rule copiedRule = (Rule) copies.get(source.getID());
    new RuleHierarchyHelper().assignPublicIdInDeep(copiedRule);
    // the validation info is the rule's own, though not version-dependent: the pages read it on a fresh draft
    if (source.getValidationInfo() != null) {
      RuleValidationInfo validationInfo = new RuleValidationInfo(bundle);
      validationInfo.setRule(copiedRule);
      validationInfo.setValid(source.getValidationInfo().isValid());
    }
    return copiedRule;
  }

  private static boolean isOneToOne(IEntityPropertyInfo property) {
    return property instanceof ILinkPropInfoInternal && ((ILinkPropInfoInternal) property).isOneToOneLink();
  }

  /** Removes the rule and every version-dependent bean reached from it. */
  static void removeRule(Rule rule) {
    List<RuleVersionAware> beans = new ArrayList<>();
    RuleHierarchyHelper.traverseRuleVersionDependents(rule, beans::add);
    if (!beans.contains(rule)) {
      beans.add(rule);
    }
    for (RuleVersionAware bean : beans) {
      bean.remove();
    }
  }

  /** A new bean of the entity type in the bundle. */
  static KeyableBean newBean(IEntityType type, Bundle bundle) {
    try {
      return (KeyableBean) type.getBackingClass().getConstructor(Bundle.class).newInstance(bundle);
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException("Cannot create a bean of " + type.getName(), e);
    }
  }
}
