/*
 * Factory whose create() returns a fresh, empty ErrorLog for each call.
 */
package app.analytics.log;

public class ErrorLogFactory extends com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory {
    @Override
    public app.analytics.model.ErrorLog create() {
        return new app.analytics.model.ErrorLog();
    }
}
