/*
 * EntityDao for Country, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.bo.Country;

public interface CountryRepository extends EntityDao<Country>
{
}
