/*
 * Schema checker bound to XaipMetaDataCat rows. newEntity supplies the row type, while the table
 * and schema names arrive through the constructor, as checkAllSchemas passes them.
 */
package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipMetaDataCat;

@WorkflowExtension
public class XaipMetaDataCatChecker extends BaseSchemaChecker<XaipMetaDataCat> {

    /**
     * Constructor.
     *
     * @param ctx           request context
     */
    public XaipMetaDataCatChecker(final RequestContext ctx, final DaoConfig thread, String tableName, String schemaName) {
        super(ctx, thread, tableName, schemaName);
    }

    @Override
    protected XaipMetaDataCat newEntity() {
        return new XaipMetaDataCat();
    }

}
