/*
 * Schema checker bound to XaipMetaDataObj rows. newEntity supplies the row type, while the table
 * and schema names arrive through the constructor, as checkAllSchemas passes them.
 */
package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipMetaDataObj;

@WorkflowExtension
public class XaipMetaDataObjChecker extends BaseSchemaChecker<XaipMetaDataObj> {

    /**
     * Constructor.
     *
     * @param ctx           request context
     */
    public XaipMetaDataObjChecker(final RequestContext ctx, final DaoConfig thread, String tableName, String schemaName) {
        super(ctx, thread, tableName, schemaName);
    }

    @Override
    protected XaipMetaDataObj newEntity() {
        return new XaipMetaDataObj();
    }

}
