/*
 * Describes one parameter a rule action accepts: its type, whether a value is required, and a
 * label worked out on demand. The String constructor wraps the display key in a supplier, so
 * DisplayKey.get runs each time the label is read, not once at construction. A null key, or a null
 * supplier, leaves the label null. equals, hashCode and toString all compare or print the resolved
 * label text rather than the key.
 */
package gw.bizrules;

import com.google.common.base.Objects;

import gw.api.locale.DisplayKey;
import gw.lang.reflect.IType;

import java.util.function.Supplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class CommandParameterDefinition
{
  private final IType _type;
  private final boolean _isRequired;
  private final Supplier<String> _parameterLabelSupplier;

  public CommandParameterDefinition( IType type, boolean isRequired, String labelDisplayKey )
  {
    this( type, isRequired, labelDisplayKey != null ? () -> DisplayKey.get( labelDisplayKey ) : null );
  }

  public CommandParameterDefinition( IType type, boolean isRequired, Supplier<String> parameterLabelSupplier )
  {
    this._type = type;
    this._isRequired = isRequired;
    this._parameterLabelSupplier = parameterLabelSupplier;
  }

  public IType getType()
  {
    return _type;
  }

  public boolean isRequired()
  {
    return _isRequired;
  }

  public String getParameterLabel()
  {
    // With no supplier this returns null instead of throwing.
    return _parameterLabelSupplier == null ? null : _parameterLabelSupplier.get();
  }

  @Override
  public int hashCode()
  {
    // The resolved label is used here as in equals, so two definitions that are equal also hash
    // alike.
    return Objects.hashCode( _type, _isRequired, getParameterLabel() );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }

    if( obj == null || !(obj instanceof CommandParameterDefinition))
    {
      return false;
    }

    CommandParameterDefinition other = (CommandParameterDefinition) obj;
    return new EqualsBuilder()
      .append( _type, other._type )
      .append( _isRequired, other._isRequired )
      .append( getParameterLabel(), other.getParameterLabel() )
      .build();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder( this )
      .append( _type )
      .append( _isRequired )
      .append( getParameterLabel() )
      .build();
  }
}
