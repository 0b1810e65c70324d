/*
 * Static readers shared by the metadata wrappers. They return an empty string whenever the object
 * is null, the key is missing or a list read fails.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.List;

public class BaseMetadataReader
{
	protected static String readString( String key, JsonObject root )
	{
		if( root != null && root.has( key ) )
		{
			return root.getString( key );
		}

		return "";
	}

	protected static String readJoinedList( String key, JsonObject root )
	{
		if( root != null && root.has( key ) )
		{
			try
			{
				// Items are joined with ", ". An empty array, or a JSON error (which is logged),
				// gives an empty string.
				List list = root.getArray( key ).toList();
				if( CollectionUtils.isEmpty( (Collection)list ) )
				{
					return "";
				}
				return String.join( ", ", list );
			}
			catch( JsonException x )
			{
				Logger.logStackTrace( x );
				return "";
			}
		}

		return "";
	}

	protected static String readRawValue( String key, JsonObject root )
	{
		if( root != null && root.has( key ) )
		{
			try
			{
				return root.getObject( key ).toString();
			}
			catch( JsonException x )
			{
				Logger.logStackTrace( x );
				return "";
			}
		}

		return "";
	}
}
