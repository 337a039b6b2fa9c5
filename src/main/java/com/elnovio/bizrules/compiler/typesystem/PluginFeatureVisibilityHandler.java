/*
 * Turns an IBizRulesPlugin's blacklisted properties, whitelisted methods with descriptions, and
 * blacklisted methods into per-type visibility verdicts. The plugin lists are read once at
 * construction and grouped by each reference's root type. On a query, a bounded cache builds one
 * merged entry for the queried type from every plugin entry it is assignable to, merged from
 * general to specific. All lookups compare names only, so overloads of a method share one verdict
 * and description. Answers are true, false or null for no opinion.
 */
package com.elnovio.bizrules.compiler.typesystem;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import gw.api.locale.DisplayKey;
import gw.api.util.TypeUtil;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IBizRulesPlugin;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.features.IMethodReference;
import gw.lang.reflect.features.IPropertyReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for hiding properties and / or methods as per an {@link IBizRulesPlugin}.
 */
public class PluginFeatureVisibilityHandler implements FeatureVisibilityHandler {

  /**
   * Upper bound on distinct queried types whose merged entry is kept. Guava may evict entries, and
   * they are rebuilt from the plugin entries on the next query.
   */
  private static final int CACHE_SIZE = 1000;

  private final List<FilteredType> _filteredTypesFromPlugin;
  private final LoadingCache<IType, FilteredType> _cache;

  public PluginFeatureVisibilityHandler(IBizRulesPlugin pluginInstance) {
    _filteredTypesFromPlugin = buildFilteredTypesFromPlugin(pluginInstance);
    _cache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).build(new CacheLoader<IType, FilteredType>() {
      @Override
      public FilteredType load(IType type) {
        FilteredTypeBuilder builder = new FilteredTypeBuilder();
        builder.withType(type);
        List<FilteredType> parentTypes = new ArrayList<FilteredType>();
        for (FilteredType filteredTypeFromPlugin : _filteredTypesFromPlugin) {
          // Keeps the plugin entries for the queried type itself and for types it is assignable
          // to. Unrelated entries are ignored, so a type that nothing in the plugin matches gets
          // an empty FilteredType.
          if (TypeUtil.isNominallyOrStructurallyAssignable(filteredTypeFromPlugin.getType(), type)) {
            parentTypes.add(filteredTypeFromPlugin);
          }
        }
        // Supertypes sort first, so entries for more specific types are merged later and win on
        // conflicts. For example, if Base whitelists foo and Derived blacklists foo, querying
        // Derived drops foo from the whitelist during the Derived merge, and foo is hidden.
        Collections.sort(parentTypes, new InheritanceComparator(type));
        for (FilteredType parentType : parentTypes) {
          builder.mergeWith(parentType);
        }
        return builder.build();
      }
    });
  }

  /**
   * Groups every plugin reference by its root type, so each resulting FilteredType has a distinct
   * type; the comparator's assertion relies on that.
   */
  private ImmutableList<FilteredType> buildFilteredTypesFromPlugin(IBizRulesPlugin pluginInstance) {
    Map<IType, FilteredTypeBuilder> filteredTypeBuildersByIType = new HashMap<IType, FilteredTypeBuilder>();

    for (IPropertyReference propertyReference : pluginInstance.getBlackListedProperties()) {
      FilteredTypeBuilder filteredTypeBuilder = getOrCreateFilteredTypeBuilder(filteredTypeBuildersByIType, propertyReference.getRootType());
      filteredTypeBuilder.withBlacklistedProperty(propertyReference);
    }

    for (IMethodReference methodReference : pluginInstance.getWhiteListedMethods().keySet()) {
      FilteredTypeBuilder filteredTypeBuilder = getOrCreateFilteredTypeBuilder(filteredTypeBuildersByIType, methodReference.getRootType());
      // Static methods are logged and left out of both method lists, so they get no plugin
      // verdict.
      if (!checkStaticMethod(methodReference, "whitelisted")) {
        filteredTypeBuilder.withWhitelistedMethod(methodReference, pluginInstance.getWhiteListedMethods().get(methodReference));
      }
    }

    for (IMethodReference methodReference : pluginInstance.getBlackListedMethods()) {
      FilteredTypeBuilder filteredTypeBuilder = getOrCreateFilteredTypeBuilder(filteredTypeBuildersByIType, methodReference.getRootType());
      if (!checkStaticMethod(methodReference, "blacklisted")) {
        filteredTypeBuilder.withBlacklistedMethod(methodReference);
      }
    }

    ImmutableList.Builder<FilteredType> filteredTypeImmutableListBuilder = new ImmutableList.Builder<FilteredType>();
    for (FilteredTypeBuilder filteredTypeBuilder : filteredTypeBuildersByIType.values()) {
      filteredTypeImmutableListBuilder.add(filteredTypeBuilder.build());
    }
    return filteredTypeImmutableListBuilder.build();
  }

  private boolean checkStaticMethod(IMethodReference methodReference, String listingOp) {
    IMethodInfo methodInfo = methodReference.getMethodInfo();
    if (methodInfo.isStatic()) {
      BizRulesLoggerCategory.BIZRULES.warn("Method {} on class {} is static and cannot be {}",
        methodInfo.getDisplayName(), methodInfo.getOwnersType().getRelativeName(), listingOp);
      return true;
    }
    return false;
  }

  /**
   * A new builder is tagged with the root type that keys it. That type later decides which queried
   * types the entry applies to.
   */
  private FilteredTypeBuilder getOrCreateFilteredTypeBuilder(Map<IType, FilteredTypeBuilder> builders, IType ownersType) {
    FilteredTypeBuilder filteredTypeBuilder = builders.get(ownersType);
    if (filteredTypeBuilder == null) {
      filteredTypeBuilder = new FilteredTypeBuilder();
      builders.put(ownersType, filteredTypeBuilder);
      filteredTypeBuilder.withType(ownersType);
    }
    return filteredTypeBuilder;
  }

  @Override
  public Boolean isPropertyHidden(IType type, IPropertyInfo propertyInfo) {
    // getUnchecked builds the merged entry on first use and rethrows any loader failure as an
    // unchecked exception.
    if (_cache.getUnchecked(type).containsBlacklistedProperty(propertyInfo)) {
      return true;
    }
    // The plugin can only hide a property, never reveal one, so anything not blacklisted is left
    // to the other handler.
    return null;
  }

  @Override
  public Boolean isMethodHidden(IType type, IMethodInfo methodInfo) {
    FilteredType filteredType = _cache.getUnchecked(type);
    // The whitelist is checked first, so a name present in both merged lists is revealed. Merging
    // keeps inherited blacklisted names, and a subtype's whitelist overrides them only through
    // this order.
    if (filteredType.containsWhitelistedMethod(methodInfo)) {
      return false;
    }
    if (filteredType.containsBlacklistedMethod(methodInfo)) {
      return true;
    }
    return null;
  }

  @Override
  public String getMethodDescription(IType type, IMethodInfo methodInfo) {
    FilteredType filteredType = _cache.getUnchecked(type);
    // Descriptions are given only for methods the plugin reveals.
    if (filteredType.containsWhitelistedMethod(methodInfo)) {
      return filteredType.getMethodDescription(methodInfo);
    }
    return null;
  }

  /**
   * Immutable, name-based view of one type's plugin lists, either as declared for a root type or
   * as merged for a queried type.
   */
  private static class FilteredType {

    private final IType _type;
    private final Set<String> _blacklistedProperties;
    private final Map<String, String> _whitelistedMethods;
    private final Set<String> _blacklistedMethods;

    private FilteredType(
      IType type,
      Set<String> blacklistedProperties,
      Map<String, String> whitelistedMethods,
      Set<String> blacklistedMethods) {
      _type = type;
      _blacklistedProperties = blacklistedProperties;
      _whitelistedMethods = whitelistedMethods;
      _blacklistedMethods = blacklistedMethods;
    }

    private IType getType() {
      return _type;
    }

    private boolean containsBlacklistedProperty(IPropertyInfo propertyInfo) {
      return _blacklistedProperties.contains(propertyInfo.getName());
    }

    private boolean containsWhitelistedMethod(IMethodInfo methodInfo) {
      return _whitelistedMethods.keySet().contains(methodInfo.getName());
    }

    private String getMethodDescription(IMethodInfo methodInfo) {
      return _whitelistedMethods.get(methodInfo.getName());
    }

    private boolean containsBlacklistedMethod(IMethodInfo methodInfo) {
      return _blacklistedMethods.contains(methodInfo.getName());
    }
  }

  /**
   * Mutable accumulator for a FilteredType. Descriptions are keyed by method name, so a later
   * whitelist entry with the same name replaces the earlier description.
   */
  private static class FilteredTypeBuilder {

    private IType _type;
    private Set<String> _blacklistedProperties = new HashSet<String>();
    private Map<String, String> _whitelistedMethods = new HashMap<String, String>();
    private Set<String> _blacklistedMethods = new HashSet<String>();

    private FilteredTypeBuilder withType(IType type) {
      _type = type;
      return this;
    }

    private FilteredTypeBuilder withBlacklistedProperty(IPropertyReference property) {
      _blacklistedProperties.add(property.getPropertyInfo().getName());
      return this;
    }

    private FilteredTypeBuilder withWhitelistedMethod(IMethodReference method, String methodDescription) {
      _whitelistedMethods.put(method.getMethodInfo().getName(), methodDescription);
      return this;
    }

    private FilteredTypeBuilder withBlacklistedMethod(IMethodReference method) {
      IMethodInfo methodInfo = method.getMethodInfo();
      _blacklistedMethods.add(methodInfo.getName());
      return this;
    }

    private FilteredTypeBuilder mergeWith(FilteredType filteredType) {
      _blacklistedProperties.addAll(filteredType._blacklistedProperties);
      // Names blacklisted by the entry being merged are removed from what earlier, more general
      // merges whitelisted, before its own whitelist is added. This lets a more specific blacklist
      // override inherited whitelisting.
      _whitelistedMethods.keySet().removeAll(filteredType._blacklistedMethods);
      _whitelistedMethods.putAll(filteredType._whitelistedMethods);
      _blacklistedMethods.addAll(filteredType._blacklistedMethods);
      return this;
    }

    private FilteredType build() {
      return new FilteredType(
        _type,
        Collections.unmodifiableSet(_blacklistedProperties),
        Collections.unmodifiableMap(_whitelistedMethods),
        Collections.unmodifiableSet(_blacklistedMethods));
    }

  }

  /**
   * Orders the matching plugin entries for one queried type from most general to most specific.
   */
  private static class InheritanceComparator implements Comparator<FilteredType> {

    private final IType _type;

    private InheritanceComparator(IType type) {
      _type = type;
    }

    @Override
    public int compare(FilteredType t1, FilteredType t2) {
      assert !t1.getType().equals(t2.getType());
      // t1 is a supertype of t2, so t1 sorts first.
      if (TypeUtil.isNominallyOrStructurallyAssignable(t1.getType(), t2.getType())) {
        return -1;
      }
      if (TypeUtil.isNominallyOrStructurallyAssignable(t2.getType(), t1.getType())) {
        return 1;
      }
      // Neither type is assignable to the other, as with two unrelated interfaces both matched by
      // the queried type. After a warning, the names decide the order alphabetically, which keeps
      // the merge order fixed.
      BizRulesLoggerCategory.BIZRULES.warn(DisplayKey.get("BizRules.Validation.Visibility.MultipleInheritance", _type.getName(), t1.getType().getName(), t2.getType().getName()));
      return t1.getType().getName().compareTo(t2.getType().getName());
    }

  }
}
