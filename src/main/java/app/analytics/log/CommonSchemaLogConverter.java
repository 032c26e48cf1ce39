/*
 * Expands one EventLog into one CommonSchemaEvent per transmission target token, each carrying the
 * log's name, part A data for that token, the log's properties and its tag; create() supplies
 * empty EventLogs.
 */
package app.analytics.log;

import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.ingestion.models.one.CommonSchemaDataUtils;
import com.microsoft.appcenter.ingestion.models.one.CommonSchemaLog;
import com.microsoft.appcenter.ingestion.models.one.PartAUtils;

import app.analytics.event.CommonSchemaEvent;
import app.analytics.model.EventLog;

public class CommonSchemaLogConverter extends com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory {
    @Override
    public java.util.Collection<CommonSchemaLog> toCommonSchemaLogs(Log log) {
        java.util.Collection<CommonSchemaLog> events = new java.util.LinkedList<>();
        for (String transmissionTarget : log.getTransmissionTargetTokens()) {
            CommonSchemaEvent commonSchemaEvent = new CommonSchemaEvent();
            // The cast runs inside the loop, so a log that is not an EventLog only throws
            // ClassCastException when it has a token; with no tokens an empty list is returned.
            EventLog typedLog = (EventLog) log;
            PartAUtils.setName(commonSchemaEvent, typedLog.getName());
            PartAUtils.addPartAFromLog(log, commonSchemaEvent, transmissionTarget);
            CommonSchemaDataUtils.addCommonSchemaData(typedLog.getProperties(), commonSchemaEvent);
            events.add(commonSchemaEvent);
            commonSchemaEvent.setTag(log.getTag());
        }
        return events;
    }

    @Override
    public EventLog create() {
        return new EventLog();
    }
}
