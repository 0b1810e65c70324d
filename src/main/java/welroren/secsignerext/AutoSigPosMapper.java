package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.AutoSigPos;

/**
 * Data access for the automatic signature positions (keyword searches that place signatures).
 */
public class AutoSigPosMapper extends BaseDao<AutoSigPos>
{
    public AutoSigPosMapper( RequestContext requestContext, DaoConfig daoConfig )
    {
        super( requestContext, daoConfig );
    }

    @Override
    protected AutoSigPos newEntity()
    {
        return new AutoSigPos();
    }

    /**
     * The positions as the search maps of the signature position finder: the set attributes by
     * lower-case name (with "autosigposid"), "isautoseal" for the auto-seal flag and "pages" for
     * the page indices of page mode custom (stored comma-separated, e.g. "0,2").
     */
    public static List<Map<String, Object>> toAutoSignatureMaps( List<AutoSigPos> positions )
    {
        List<Map<String, Object>> maps = new ArrayList<>();
        for ( AutoSigPos position : positions )
        {
            Map<String, Object> map = BaseDao.toMap( position );
            map.put( "isautoseal", Boolean.TRUE.equals( position.getAutoSeal() ) );
            List<Integer> pages = new ArrayList<>();
            if ( position.getPageIndices() != null )
            {
                for ( String page : position.getPageIndices().split( "[,;\\s]+" ) )
                {
                    if ( !page.isEmpty() )
                    {
                        pages.add( Integer.valueOf( page ) );
                    }
                }
            }
            map.put( "pages", pages );
            maps.add( map );
        }
        return maps;
    }
}
