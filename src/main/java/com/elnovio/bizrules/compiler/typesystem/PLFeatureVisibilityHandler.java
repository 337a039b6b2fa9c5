package com.elnovio.bizrules.compiler.typesystem;

import com.google.common.collect.Sets;
import com.elnovio.commons.entity.Loadable;
import com.elnovio.commons.entity.type2.IEntityPropInfoInternal;
import com.elnovio.commons.entity.type2.IMonetaryAmountPropertyInfoInternal;
import com.elnovio.pl.system.internal.InternalMethods;

import entity.Retireable;

import gw.api.util.TypeUtil;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ITypeList;
import gw.internal.gosu.parser.GosuClassProxyFactory;
import gw.internal.gosu.parser.expressions.BlockType;
import gw.lang.reflect.IAttributedFeatureInfo;
import gw.lang.reflect.IMetaType;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.JavaTypes;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.BundleProvider;
import gw.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This Class implements the {@link FeatureVisibilityHandler} interface to hide non-public, static and otherwise
 * unsuitable features, including the properties and methods declared on Bean, Retireable and Object.
 */
public class PLFeatureVisibilityHandler implements FeatureVisibilityHandler {

  private static final Set<String> HIDDEN_PROPERTY_NAMES = Sets.newHashSet("itype", "Class", Loadable.LOADCOMMANDID_DYNPROP.getName());

  /**
   * By default, everything on {@link gw.pl.persistence.core.Bean} is hidden.
   * The one exception is the DisplayName property.
   */
  private static final Pair<Class, String> SHOW_PROPERTY = new Pair<Class, String>(Bean.class, "DisplayName");

  /**
   * Contains the types whose properties and methods are hidden
   */
  private static final List<TypeFeatures> HIDDEN_TYPE_FEATURES = hiddenFeaturesFor(Bean.class, Retireable.class, Object.class);

  /**
   * Never returns null, so as the default handler it always gives a final answer. The first
   * matching rule wins, so the static check is reached only for public properties that are not
   * globally hidden or declared on a hidden type.
   */
  @Override
  public Boolean isPropertyHidden(IType type, IPropertyInfo propertyInfo) {
    // non-public properties are hidden
    if (!isPublic(propertyInfo)) {
      return true;
    }
    // the globally hidden properties should not be allowed
    else if (isGloballyHiddenProperty(propertyInfo)) {
      return true;
    }
    // if the property is declared by a hidden type, then it is hidden
    else if (isHiddenTypeProperty(type, propertyInfo)) {
      return true;
    }
    // if the property is static, then we only want to allow static property refs against typekey
    else if (isStatic(propertyInfo)) {
      // if the type doesn't allow static references, then it should be hidden.
      // If the type does allow static references, then we need to make sure it's a typekey being referenced
      if (doesTypeAllowStaticProperties(type) && isPropertyConstantTypeKey(propertyInfo)) {
        // For example, a read-only TC_ constant of typelist type read from the literal type is
        // shown. Every other static property is hidden.
        return false;
      } else {
        return true;
      }
    }
    // if the property is a Monetary Amount component property, then it should not be shown
    else if (isMonetaryAmountComponentProperty(type, propertyInfo)) {
      return true;
    }

    // we aren't hiding the property
    return false;
  }

  /**
   * Every rule hides, and the first match decides. The entity check comes last, so any remaining
   * method on an entity type is hidden unless an overriding handler reveals it.
   */
  @Override
  public Boolean isMethodHidden(IType type, IMethodInfo methodInfo) {
    // static methods should never be used
    if (isStatic(methodInfo)) {
      return true;
    }
    // methods that aren't public should be hidden
    else if (!isPublic(methodInfo)) {
      return true;
    }
    // if the method is declared by a hidden type, then we should hide it
    else if (isHiddenTypeMethod(type, methodInfo)) {
      return true;
    }
    // if there is a property that is backed by this method, then we should always hide this method
    else if (GosuClassProxyFactory.isPropertyMethod(methodInfo)) {
      return true;
    }
    // this is an "action" method. It doesn't return and we don't want to allow this to be called
    else if (isVoidReturnMethod(methodInfo)) {
      return true;
    }
    // if the method uses entity types in its signature, then we should hide it
    else if (doesMethodUseEntity(methodInfo)) {
      return true;
    }
    // if the method uses the bundle in its signature, then we should hide it
    else if (doesMethodUseBundle(methodInfo)) {
      return true;
    }
    // if the method uses a block in its signature, then we should hide it
    else if (doesMethodUseBlock(methodInfo)) {
      return true;
    }
    // methods on entity types are hidden
    else if (isEntityType(type)) {
      return true;
    }

    // if we didn't find a reason to hide the method, then we shouldn't hide it
    return false;
  }

  @Override
  public String getMethodDescription(IType type, IMethodInfo methodInfo) {
    // the default handler provides no method descriptions
    return null;
  }

  /**
   * Runs in a static initializer and reads SHOW_PROPERTY. SHOW_PROPERTY must therefore stay
   * declared above HIDDEN_TYPE_FEATURES, or it is still null here and class initialization fails.
   */
  private static List<TypeFeatures> hiddenFeaturesFor(Class<?>... classes) {
    List<TypeFeatures> types = new ArrayList<TypeFeatures>();
    for (Class<?> klass : classes) {
      TypeFeatures typeFeatures = new TypeFeatures(klass);
      if (SHOW_PROPERTY.getFirst().equals(klass)) {
        typeFeatures.removeProperty(SHOW_PROPERTY.getSecond());
      }

      types.add(typeFeatures);
    }

    return types;
  }

  /**
   * Determines if the type corresponding to the {@link IType} or one of its related types
   * has hidden the propertyInfo via {@link #HIDDEN_TYPE_FEATURES}
   */
  private static boolean isHiddenTypeProperty(IType type, IPropertyInfo propertyInfo) {
    for (TypeFeatures typeFeatures : HIDDEN_TYPE_FEATURES) {
      // Matches by name only. A property on the looked-up type that merely shares a name with one
      // on the hidden type is hidden too.
      if (TypeUtil.isNominallyOrStructurallyAssignable(typeFeatures.getType(), type)) {
        if (typeFeatures.containsProperty(propertyInfo)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determines if the type corresponding to the {@link IType} or one of its related types
   * has hidden the methodInfo via {@link #HIDDEN_TYPE_FEATURES}
   */
  private static boolean isHiddenTypeMethod(IType type, IMethodInfo methodInfo) {
    for (TypeFeatures typeFeatures : HIDDEN_TYPE_FEATURES) {
      // Matches by name only, so every overload of a hidden method name is hidden.
      if (TypeUtil.isNominallyOrStructurallyAssignable(typeFeatures.getType(), type)) {
        if (typeFeatures.containsMethod(methodInfo)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determines if the given method returns void
   */
  private static boolean isVoidReturnMethod(IMethodInfo methodInfo) {
    return JavaTypes.pVOID() == methodInfo.getReturnType();
  }

  /**
   * Determines if the given {@link IMethodInfo} uses an {@link IEntityType} in its signature.
   */
  private static boolean doesMethodUseEntity(IMethodInfo methodInfo) {
    return doesMethodUseGivenSuperType(TypeSystem.get(IEntityType.class), methodInfo);
  }

  /**
   * Determines if the given {@link IMethodInfo} uses a {@link BundleProvider} in its signature.
   */
  private static boolean doesMethodUseBundle(IMethodInfo methodInfo) {
    return doesMethodUseGivenSuperType(TypeSystem.get(BundleProvider.class), methodInfo);
  }

  private static boolean doesMethodUseGivenSuperType(IType superType, IMethodInfo methodInfo) {
    // The return type and every parameter are checked. Assignability means subtypes of the given
    // super type also count.
    if (TypeUtil.isNominallyOrStructurallyAssignable(superType, methodInfo.getReturnType())) {
      return true;
    }
    for (IParameterInfo parameterInfo : methodInfo.getParameters()) {
      if (TypeUtil.isNominallyOrStructurallyAssignable(superType, parameterInfo.getFeatureType())) {
        return true;
      }
    }
   return false;
  }

  /**
   * Determines if the given method takes a block parameter
   */
  private static boolean doesMethodUseBlock(IMethodInfo methodInfo) {
    for (IParameterInfo parameterInfo : methodInfo.getParameters()) {
      // Only parameters are checked; a block return type does not hide the method.
      if (parameterInfo.getFeatureType() instanceof BlockType) {
        return true;
      }
    }
    return false;
  }

  private boolean isEntityType(IType type) {
    return type instanceof IEntityType;
  }

  private static boolean isStatic(IAttributedFeatureInfo featureInfo) {
    return featureInfo.isStatic();
  }

  /**
   * The only type that supports static property references is the literal type for a typekey
   */
  private static boolean doesTypeAllowStaticProperties(IType type) {
    return type instanceof IMetaType && ((IMetaType)type).isLiteral();
  }

  /**
   * The only static properties that we allow are the TypeKeys on a typekey
   */
  private static boolean isPropertyConstantTypeKey(IPropertyInfo propertyInfo) {
    // All five conditions must hold. The prefix is tested on the display name, not on getName.
    return propertyInfo.isPublic() &&
        propertyInfo.isStatic() &&
        !propertyInfo.isWritable() &&
        propertyInfo.getDisplayName().startsWith("TC_") && // All these enum names start with TC_
        propertyInfo.getFeatureType() instanceof ITypeList;
  }

  /**
   * Everything else aside, if it isn't public, we shouldn't let people reference it
   */
  private static boolean isPublic(IAttributedFeatureInfo featureInfo) {
    return featureInfo.isPublic();
  }

  private static boolean isGloballyHiddenProperty(IPropertyInfo propertyInfo) {
    return HIDDEN_PROPERTY_NAMES.contains(propertyInfo.getName());
  }

  /**
   * Captures the names of all properties and methods of a class when the class initializes.
   * Lookups compare names only, ignoring signatures and declaring type.
   */
  private static class TypeFeatures {
    private IType _type;
    private Set<String> _properties = new HashSet<String> ();
    private Set<String> _methods;

    private TypeFeatures(Class<?> klass) {
      _type = JavaTypes.getGosuType(klass);
      // read all properties
      for (IPropertyInfo propertyInfo : _type.getTypeInfo().getProperties()) {
        _properties.add(propertyInfo.getName());
      }
      // read all methods
      _methods = new HashSet<String>();
      for (IMethodInfo methodInfo : _type.getTypeInfo().getMethods()) {
        _methods.add(methodInfo.getName());
      }
    }

    private IType getType() {
      return _type;
    }

    private boolean containsProperty(IPropertyInfo propertyInfo) {
      return _properties.contains(propertyInfo.getName());
    }

    private boolean containsMethod(IMethodInfo methodInfo) {
      return _methods.contains(methodInfo.getName());
    }

    /**
     * The result is ignored by hiddenFeaturesFor, so a missing name is silently accepted.
     */
    private boolean removeProperty(String propertyName) {
      return _properties.remove(propertyName);
    }
  }

  // true if the property is the amount or currency component of a monetary amount property of the entity
  private boolean isMonetaryAmountComponentProperty(IType type, IPropertyInfo propertyInfo) {
    // Anything that is not an entity type returns false without scanning properties.
    if (!(type instanceof IEntityType)) {
      return false;
    }

    IEntityType entityType = (IEntityType)type;
    Iterator<IEntityPropertyInfo> entityProperties = entityType.getEntityProperties();
    while (entityProperties.hasNext()) {
      IEntityPropInfoInternal entityProperty = InternalMethods.asIEntityPropInfoInternal(entityProperties.next());
      if (entityProperty instanceof IMonetaryAmountPropertyInfoInternal) {
        IMonetaryAmountPropertyInfoInternal maProperty = (IMonetaryAmountPropertyInfoInternal)entityProperty;
        // Only the names reported as amount or currency components are hidden by this rule.
        if (propertyInfo.getName().equals(maProperty.getAmountPropertyName()) ||
            propertyInfo.getName().equals(maProperty.getCurrencyPropertyName())) {
          return true;
        }
      }
    }
    return false;
  }
}
