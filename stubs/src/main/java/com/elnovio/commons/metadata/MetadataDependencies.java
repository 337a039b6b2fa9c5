// Stand-in for the host platform, not module code: the registry of metadata services.
package com.elnovio.commons.metadata;

import com.elnovio.commons.entity.type2.EntityTypeImpl;

import gw.pl.util.internal.AllDependenciesState;
import gw.pl.util.internal.DependenciesBase;

/**
 * The metadata services, keyed by class: the current locale provider, the metadata properties and the
 * intrinsic type factory (every entity class of package {@code entity}); each is created on first use
 * unless set.
 */
public class MetadataDependencies extends DependenciesBase {
  static {
    AllDependenciesState.registryDependenciesClass(MetadataDependencies.class);
  }

  private static final MetadataDependencies INSTANCE = new MetadataDependencies();

  protected MetadataDependencies() {
  }

  public static void clear() {
    INSTANCE.clearDependencies();
  }

  public static CurrentLocaleProvider getCurrentLocaleProvider() {
    synchronized (INSTANCE) {
      CurrentLocaleProvider provider = INSTANCE.<CurrentLocaleProvider>getDependency(CurrentLocaleProvider.class);
      if (provider == null) {
        provider = new CurrentLocaleProvider();
        INSTANCE.setDependency(CurrentLocaleProvider.class, provider);
      }
      return provider;
    }
  }

  public static void setCurrentLocaleProvider(CurrentLocaleProvider provider) {
    INSTANCE.setDependency(CurrentLocaleProvider.class, provider);
  }

  public static MetadataProperties getMetadataProperties() {
    synchronized (INSTANCE) {
      MetadataProperties properties = INSTANCE.<MetadataProperties>getDependency(MetadataProperties.class);
      if (properties == null) {
        properties = new MetadataProperties();
        INSTANCE.setDependency(MetadataProperties.class, properties);
      }
      return properties;
    }
  }

  public static void setMetadataProperties(MetadataProperties properties) {
    INSTANCE.setDependency(MetadataProperties.class, properties);
  }

  public static IntrinsicTypeFactory getIntrinsicTypeFactory() {
    synchronized (INSTANCE) {
      IntrinsicTypeFactory factory = INSTANCE.<IntrinsicTypeFactory>getDependency(IntrinsicTypeFactory.class);
      if (factory == null) {
        factory = EntityTypeImpl::getAllEntityTypes;
        INSTANCE.setDependency(IntrinsicTypeFactory.class, factory);
      }
      return factory;
    }
  }

  public static void setIntrinsicTypeFactory(IntrinsicTypeFactory factory) {
    INSTANCE.setDependency(IntrinsicTypeFactory.class, factory);
  }
}
