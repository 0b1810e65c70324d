/*
 * A business object for a provider type whose only reported attribute is name, for which this
 * class declares no field or accessor.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of remote signature provider.
 */
public class RemSigProvType extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name"
  };


  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
}
