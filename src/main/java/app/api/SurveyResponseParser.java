/*
 * Turns one JSON survey response into a SurveyResponse, flattening two nested arrays into plain
 * fields. Top-level handlers copy ids, tokens and UTC timestamps. Each element of replies
 * overwrites the status fields from its surveyReplyOption object and comments, so the last reply
 * wins. The summary array is joined into one text through summaryText, which the array's start
 * listener resets and its end listener copies into the response.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import app.model.SurveyResponse;
import app.nav.DateFormats;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class SurveyResponseParser extends JsonObjectReader {
  private SurveyResponse response;
  /**
   * Working buffer for the summary. It is only meaningful between the summary array's start and
   * end.
   */
  private String summaryText;

  private DateFormat dateFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm:ss");

  SurveyResponseParser() {
    bindFields();
  }

  private void bindFields() {
    setStartListener(this::createResponse);

    putHandler("surveyId", new LongFieldHandler() {
      @Override
      public void onLong(String field, long value) {
        response.surveyId = value;
      }
    });

    putHandler("surveyResponseId", new LongFieldHandler() {
      @Override
      public void onLong(String field, long value) {
        response.id = value;
      }
    });

    putHandler("gameId", new LongFieldHandler() {
      @Override
      public void onLong(String field, long value) {
        response.gamesId = value;
      }
    });

    putHandler("timeCreated", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.created = parseDate(value);
      }
    });

    putHandler("timeExported", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.exported = parseDate(value);
      }
    });
    putHandler("timeModified", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.modified = parseDate(value);
      }
    });

    putHandler("timeSubmitted", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.submitted = parseDate(value);
      }
    });

    putHandler("surveyToken", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.surveyToken = value;
      }
    });

    putHandler("surveyResponseToken", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.responseToken= value;
      }
    });

    // replies
    JsonObjectReader reply = new JsonObjectReader();
    // Fields of surveyReplyOption map to status, statusColor, statusDetail and canModify. There is
    // no start listener on these readers, so they write into the response created for the
    // enclosing object.
    reply.putHandler("title", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.status = value;
      }
    });
    reply.putHandler("color", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.statusColor = value;
      }
    });
    reply.putHandler("detail", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.statusDetail = value;
      }
    });
    reply.putHandler("canModifyResponse", new BooleanFieldHandler() {
      @Override
      public void onBoolean(String field, boolean value) {
        response.canModify = value;
      }
    });

    // Each replies element holds a surveyReplyOption object plus comments. When there are several
    // elements, later ones overwrite earlier values.
    JsonObjectReader repliesItem = new JsonObjectReader();
    repliesItem.putObject("surveyReplyOption", reply);
    repliesItem.putHandler("comments", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        response.statusComments = value;
      }
    });

    JsonArrayReader replies = new JsonArrayReader();
    replies.setObjectHandler(repliesItem);
    putArray("replies", replies);

    // summary
    JsonObjectReader summaryItem = new JsonObjectReader();
    // After the first label, each label starts a new line, and each value is appended after a
    // space. For example, label A with value 1 followed by label B with value 2 gives "A 1\nB 2".
    summaryItem.putHandler("label", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        if (summaryText.length() > 0)
          summaryText += "\n";
        summaryText += value;
      }
    });
    summaryItem.putHandler("value", new StringFieldHandler() {
      @Override
      public void onString(String field, String value) {
        summaryText += " ";
        summaryText += value;
      }
    });

    JsonArrayReader summary = new JsonArrayReader();
    summary.setObjectHandler(summaryItem);
    // The buffer is reset at array start so one response's summary does not carry into the next.
    // Without the reset, the first label would call length() on null.
    summary.setStartListener(this::resetSummary);
    summary.setEndListener(this::onSummaryEnd);
    putArray("summary", summary);
  }

  private void createResponse(JsonObjectReader reader) {
    response = new SurveyResponse();
  }

  private void resetSummary(JsonArrayReader array) {
    summaryText = "";
  }

  /**
   * Runs only when a summary array is present. Otherwise response.summary keeps whatever the new
   * SurveyResponse holds.
   */
  private void onSummaryEnd(int i, JsonArrayReader array) {
    response.summary = summaryText;
  }

  /**
   * Unparseable text becomes the epoch, so the timestamp fields are never null when their key is
   * present.
   */
  private Date parseDate(String text) {
    try {
      return dateFormat.parse(text);
    } catch (ParseException e) {
      return new Date(0);
    }
  }

  public SurveyResponse getResponse() {
    return response;
  }
}
