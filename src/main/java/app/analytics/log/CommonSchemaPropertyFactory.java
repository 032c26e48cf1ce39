/*
 * Factory hook that hands back a new, empty CommonSchemaPropertyLog each time create() is called.
 */
package app.analytics.log;

import app.analytics.model.CommonSchemaPropertyLog;

public class CommonSchemaPropertyFactory extends com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory {
    @Override
    public CommonSchemaPropertyLog create() {
        return new CommonSchemaPropertyLog();
    }
}
