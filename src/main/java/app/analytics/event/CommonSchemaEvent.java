/*
 * Subclass of CommonSchemaLog whose only change is that getType() reports the fixed name
 * commonSchemaEvent.
 */
package app.analytics.event;

import com.microsoft.appcenter.ingestion.models.one.CommonSchemaLog;

public class CommonSchemaEvent extends CommonSchemaLog {

    public static final String TYPE_NAME = "commonSchemaEvent";

    @Override
    public String getType() {
        return TYPE_NAME;
    }

}
