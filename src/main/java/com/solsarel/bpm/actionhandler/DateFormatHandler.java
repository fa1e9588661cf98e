/*
 * Reformats a date string using the Java time API and stores the result as a process variable,
 * then updates the variable index. The input is parsed with inputDateFormat, and only its date
 * part is kept, set to midnight in the configured zone. With the defaults, an input at 10:15 UTC
 * on a winter day becomes that day's "T00:00:00+01:00". The input date, input format and zone are
 * filled from variables; the output format and the output variable name are used as given.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class DateFormatHandler implements ActionHandler {

    private static final long serialVersionUID = 1254003602315947753L;

    String inputDate = "";
    String inputDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    String outputDateVariable = "";
    String outputDateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX";
    String timezone = "Europe/Berlin";

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {

        Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(executionContext);
        // The configured fields keep their placeholders for the next process instance.
        String date = VariablesHelper.replaceVariablesFromProperties(inputDate,variablesMap,executionContext);
        String dateFormat = VariablesHelper.replaceVariablesFromProperties(inputDateFormat,variablesMap,executionContext);
        String zone = VariablesHelper.replaceVariablesFromProperties(timezone,variablesMap,executionContext);

        // handle date input
        if(!date.isEmpty()) {
            DateTimeFormatter inputDateFormatFormatter = DateTimeFormatter.ofPattern(dateFormat);
            // Parsing to LocalDate keeps only the calendar date, so any time or literal "Z" in the
            // input is dropped.
            LocalDate localInputDate = LocalDate.parse(date, inputDateFormatFormatter);
            ZoneId zoneId = ZoneId.of(zone);
            // If midnight falls in a daylight-saving gap for that zone, atStartOfDay gives the
            // earliest valid time of that day.
            ZonedDateTime timeZoned = localInputDate.atStartOfDay(zoneId);
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(outputDateFormat);
            executionContext.getContextInstance().createVariable(outputDateVariable, timeZoned.format(outputFormatter));
            EntityManager entityManager = JNDIHelper.getEntityManager();
            // The same formatting is repeated here, so the index receives the same text that was
            // stored in the variable.
            EntityHelper.updateVariableIndex(outputDateVariable, timeZoned.format(outputFormatter), executionContext.getProcessInstance(), entityManager);
        }
    }
}
