/*
 * Schema checker bound to XaipDataObj rows. newEntity supplies the row type, and the table and
 * schema names arrive through the constructor from checkAllSchemas.
 */
package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipDataObj;

@WorkflowExtension
public class XaipDataObjChecker extends BaseSchemaChecker<XaipDataObj> {

    /**
     * Constructor.
     *
     * @param ctx           request context
     */
    public XaipDataObjChecker(final RequestContext ctx, final DaoConfig thread, String tableName, String schemaName) {
        super(ctx, thread, tableName, schemaName);
    }

    @Override
    protected XaipDataObj newEntity() {
        return new XaipDataObj();
    }

}
