package com.elnovio.bizrules.management.exim;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.SetMultimap;
import com.elnovio.commons.entity.type2.IArrayPropInfoInternal;
import com.elnovio.commons.entity.type2.IEdgeLinkPropertyInfoInternal;
import com.elnovio.pl.system.bundle.BeanRefIterator;
import com.elnovio.pl.system.internal.InternalMethods;

import entity.KeyableBean;
import entity.RuleVersion;
import entity.RuleVersionDependent;

import gw.api.database.BeanCacheControl;
import gw.api.database.IQueryBeanResult;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.util.TypeUtil;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEdgeLinkPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Component responsible for iterating over the following beans in an iterable database:
 * <ul>
 * <li> Beans of a {@link RuleVersionDependent} type which link (either directly or indirectly) to the version root.
 * <li> The version root.
 * </ul>
 */
public class RuleVersionIterator extends AbstractIterator<KeyableBean>
{
  /**
   * Holds beans already reachable through edge foreign keys. They are returned without a query.
   */
  private final Set<KeyableBean> _pendingLoadedBeans = new HashSet<KeyableBean>();
  /**
   * Keys to fetch by ID, grouped by entity type so each type is loaded with IN queries.
   */
  private final SetMultimap<IEntityType, Key> _pendingByID = HashMultimap.create();
  /**
   * Container keys whose child beans should be fetched, grouped by the child's link property.
   */
  private final SetMultimap<ILinkPropertyInfo, Key> _pendingByFK = HashMultimap.create();
  private Iterator<KeyableBean> _currentIterator = Collections.emptyIterator();
  /**
   * Every key returned so far. It is used to skip repeats and to detect a bean being returned
   * twice.
   */
  private final Set<Key> _processedBeans = new HashSet<Key>();

  /**
   * Calls back into handleForeignKey and handleArray for each reference on a returned bean.
   */
  private final BeanRefIterator _refIterator = new BeanRefIteratorImpl();

  /**
   * Creates an iterator over the beans related to RuleVersion root.
   *
   * @param versionKeys the keys of RuleVersion entities used as root nodes in the
   *        version graph.
   */
  public RuleVersionIterator( Iterable<Key> versionKeys )
  {
    for( Key key : versionKeys )
    {
      // Every root must be a RuleVersion type. Anything else fails in the constructor, before
      // iteration starts.
      if( !TypeUtil.isNominallyOrStructurallyAssignable( RuleVersion.TYPE.get(), key.getType() ) )
      {
        throw new IllegalArgumentException( key.getType().getName()
                                            + " does not extend "
                                            + RuleVersion.TYPE.get().getName() );
      }

      addForProcessing( key );
    }
  }

  /**
   * Sources are drained in a fixed priority: loaded beans first, then fetch by ID, then fetch by
   * foreign key. A bean's references are queued only when the bean is returned, so the walk
   * proceeds one bean at a time.
   */
  @Override
  protected KeyableBean computeNext()
  {
    // First, we check if we have any beans currently queued only for iteration.
    if( !_currentIterator.hasNext() )
    {
      _currentIterator = takeLoadedBeans();
    }

    // If not, we check if we have any beans queued for fetching.
    if( !_currentIterator.hasNext() )
    {
      _currentIterator = fetchAndTakePendingBeans( _pendingByID, _fetcherByID );
    }
    if( !_currentIterator.hasNext() )
    {
      _currentIterator = fetchAndTakePendingBeans( _pendingByFK, _fetcherByFK );
    }

    // If nothing is queued, the iteration is finished.
    if( !_currentIterator.hasNext() )
    {
      return endOfData();
    }

    // Get the next bean, mark it as processed and iterate over its references
    KeyableBean bean = _currentIterator.next();
    Key key = bean.getID();

    // The fetchers and takeLoadedBeans skip processed keys. A failed add here is therefore treated
    // as an error rather than returning the bean again.
    boolean added = _processedBeans.add( key );
    if( !added )
    {
      throw new IllegalStateException( "Unexpected case. Entity: " + key + " was processed twice" );
    }
    // References are queued only after the bean is marked processed, so a reference back to this
    // bean is filtered out.
    _refIterator.iterateOverReferencesOnBean( bean );

    return bean;
  }

  /**
   * Return the beans that were loaded for iteration, which have not been processed yet.
   *
   * @return the Iterator of loaded beans
   */
  private Iterator<KeyableBean> takeLoadedBeans()
  {
    if( _pendingLoadedBeans.isEmpty() )
    {
      return Collections.emptyIterator();
    }

    // A copy is taken before clearing, because handleArray can add to _pendingLoadedBeans while
    // the returned iterator is still in use.
    Set<KeyableBean> pendingBeans = FluentIterable.from( _pendingLoadedBeans )
        .filter( _beanNotProcessedPredicate )
        .toSet();

    _pendingLoadedBeans.clear();

    return pendingBeans.iterator();
  }


  /**
   * Iterate over the entry set to find the first non-empty iterator, and then take that iterator.
   *
   * @return the first iterator with data
   */
  private <K> Iterator<KeyableBean> fetchAndTakePendingBeans( SetMultimap<K, Key> pending,
                                                             Function<Map.Entry<K, Collection<Key>>,
                                                                 Iterator<KeyableBean>> loader )
  {
    Iterator<Map.Entry<K, Collection<Key>>> pendingItr = pending.asMap().entrySet().iterator();
    while( pendingItr.hasNext() )
    {
      Map.Entry<K, Collection<Key>> needToLoad = pendingItr.next();
      // We check the iterator that we've got to see if it has anything. If it does, we stash it away
      // and use it as the current iterator until it's finished.
      Iterator<KeyableBean> iterator = loader.apply( needToLoad );
      // The entry leaves the multimap before its beans are consumed. References found while
      // iterating them then start a fresh entry under the same key, and a group that yields
      // nothing is not retried.
      pendingItr.remove();
      if( iterator.hasNext() )
      {
        return iterator;
      }
    }

    return Collections.emptyIterator();
  }

  /**
   * Return a lazy iterator for the beans referenced by the type info and the value.
   * <p/>
   * The values are queried in chunks, bypassing the global cache.
   */
  private Iterator<KeyableBean> fetchByColumnValue( IEntityPropertyInfo propertyInfo, Collection<Key> values )
  {
    List<IQueryBeanResult<KeyableBean>> queries = new ArrayList<>();
    // The values are split into chunks so that no single IN clause exceeds the bind variable
    // limit. Each chunk becomes its own query.
    for( Collection<Key> valuesChunk : BizRulesExportImportControllerImpl.partitionByMaxNumberOfBindVariables( values ) )
    {
      Query<KeyableBean> query = createQuery( propertyInfo.getOwnersType_Entity() );
      //noinspection unchecked
      query.compareIn( propertyInfo, valuesChunk );

      IQueryBeanResult<KeyableBean> queryResult = query.select();
      queryResult.setCacheControl( BeanCacheControl.BYPASS_GLOBAL_CACHE );

      queries.add( queryResult );
    }

    // The chunk results are chained in order into one iterator.
    return Iterables.concat( queries ).iterator();
  }

  /**
   * Do we want to iterate over beans of the type specified, i.e. is it a {@link RuleVersionDependent} type.
   */
  @VisibleForTesting
  protected boolean isIterable( IEntityType type )
  {
    // Protected so that tests can change which types the traversal follows.
    return TypeUtil.isNominallyOrStructurallyAssignable( RuleVersionDependent.TYPE.get(), type );
  }

  /**
   * Queue the entity with the given key for fetching by ID.
   *
   * @param key the key to the entity.
   */
  private void addForProcessing( Key key )
  {
    _pendingByID.put( key.getType(), key );
  }

  /**
   * Queue the beans whose foreign key points to the given value for fetching.
   *
   * @param link the foreign key.
   * @param value  the value that the foreign key points to.
   */
  private void addForProcessing( ILinkPropertyInfo link, Key value )
  {
    _pendingByFK.put( link, value );
  }

  /**
   * Creates a query object for the given entity type. Subclasses may override this to customize the queries.
   *
   * @return A query object.
   */
  protected Query<KeyableBean> createQuery( IEntityType entityType )
  {
    return Queries.createQuery( entityType );
  }

  public interface Factory
  {
    RuleVersionIterator create( Iterable<Key> versionKeys );
  }

  //----------------------------------- Bean Reference Iterator Implementation ------------------------------------//

  /**
   * Implementation of our iterator over foreign key references.
   */
  private class BeanRefIteratorImpl extends BeanRefIterator
  {
    @Override
    protected void handleForeignKey( KeyableBean bean, ILinkPropertyInfo fk )
    {
      // Queue the referenced entity if it is of an iterable type.
      Key key = (Key)InternalMethods.asBeanInternal( bean ).getRawFieldValue( fk );

      // A null link, or a link to a type that is not RuleVersionDependent, is not followed.
      if( key != null && isIterable( key.getType() ) )
      {
        addForProcessing( key );
      }
    }

    @Override
    protected void handleArray( KeyableBean containerBean, IArrayPropertyInfo array )
    {
      final IArrayPropInfoInternal arrayInt = InternalMethods.asIArrayPropInfoInternal( array );
      // For an edge foreign key array, the target is read from the container bean itself. No query
      // is needed, and the bean goes straight to _pendingLoadedBeans.
      if( arrayInt.isEdgeFKArray() )
      {
        final IQueryablePropertyInfo edgeForeignKey = arrayInt.getOwnersType_Entity().getTypeInfo_Entity().getProperty( arrayInt.getFieldNode().asEdgeForeignKeyLink().getName() );
        final IEdgeLinkPropertyInfoInternal edgeForeignKeyInt = InternalMethods.asIEdgeLinkPropertyInfoInternal( (IEdgeLinkPropertyInfo)edgeForeignKey );
        final IEntityType componentType = edgeForeignKeyInt.getForeignEntityLinkProperty().getFeatureType_Entity();
        if( isIterable( componentType ) )
        {
          final KeyableBean bean = (KeyableBean)InternalMethods.asBeanInternal( containerBean ).getFieldValue( edgeForeignKeyInt );
          if( bean != null )
          {
            _pendingLoadedBeans.add( bean );
          }
        }
      }
      else
      {
        IEntityType componentType = arrayInt.getComponentEntityType();
        if( isIterable( componentType ) )
        {
          // For a plain array, children are found later by querying those whose link equals the
          // container's ID.
          addForProcessing( arrayInt.getAssociatedProperty(), containerBean.getID() );
        }
      }
    }
  }

  //--------------------------------------------------- Predicates ------------------------------------------------//

  /**
   * Predicate checking if a key has not been processed yet.
   */
  private final Predicate<Key> _keyNotProcessedPredicate =
      Predicates.not( Predicates.in( _processedBeans ) );

  /**
   * Predicate checking if a bean has not been processed yet.
   */
  private final Predicate<KeyableBean> _beanNotProcessedPredicate = new Predicate<KeyableBean>()
  {
    @Override
    public boolean apply( KeyableBean input )
    {
      return _keyNotProcessedPredicate.apply( input.getID() );
    }
  };

  //--------------------------------------------------- Fetchers --------------------------------------------------//

  private final Function<Map.Entry<IEntityType, Collection<Key>>, Iterator<KeyableBean>> _fetcherByID
      = new Function<Map.Entry<IEntityType, Collection<Key>>, Iterator<KeyableBean>>()
  {
    @Override
    public Iterator<KeyableBean> apply( Map.Entry<IEntityType, Collection<Key>> entry )
    {
      // Keys already returned are dropped before querying. A group with no remaining keys issues
      // no query.
      Set<Key> keys = FluentIterable.from( entry.getValue() )
          .filter( _keyNotProcessedPredicate )
          .toSet();

      if( keys.isEmpty() )
      {
        return Collections.emptyIterator();
      }

      return fetchByColumnValue( KeyableBean.ID_DYNPROP.get( entry.getKey() ), keys );
    }
  };

  private final Function<Map.Entry<ILinkPropertyInfo, Collection<Key>>, Iterator<KeyableBean>> _fetcherByFK
      = new Function<Map.Entry<ILinkPropertyInfo, Collection<Key>>, Iterator<KeyableBean>>()
  {
    @Override
    public Iterator<KeyableBean> apply( Map.Entry<ILinkPropertyInfo, Collection<Key>> entry )
    {
      // These keys are container IDs, not the children's IDs, so children that were already
      // processed can only be filtered out after loading.
      Iterator<KeyableBean> result = fetchByColumnValue( entry.getKey(), entry.getValue() );
      return Iterators.filter( result, _beanNotProcessedPredicate );
    }
  };
}
