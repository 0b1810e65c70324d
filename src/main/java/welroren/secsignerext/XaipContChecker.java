/*
 * Schema checker bound to XaipCont rows. newEntity supplies the row type, and the table and schema
 * names arrive through the constructor from checkAllSchemas.
 */
package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipCont;

@WorkflowExtension
public class XaipContChecker extends BaseSchemaChecker<XaipCont> {

    /**
     * Constructor.
     *
     * @param ctx           request context
     */
    public XaipContChecker(final RequestContext ctx, final DaoConfig thread, String tableName, String schemaName) {
        super(ctx, thread, tableName, schemaName);
    }

    @Override
    protected XaipCont newEntity() {
        return new XaipCont();
    }

}
