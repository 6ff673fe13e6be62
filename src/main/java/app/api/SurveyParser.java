/*
 * Turns one JSON survey object into a Survey together with its list of disciplines. Field handlers
 * write into the current survey, and a start listener creates a new Survey at the start of each
 * object. A nested discipline reader creates a Discipline for each array element and appends it to
 * that survey. Timestamps are parsed as UTC with seconds, and any that cannot be parsed become the
 * epoch. getSurvey returns the last survey started.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import app.model.Discipline;
import app.model.Survey;
import app.nav.DateFormats;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class SurveyParser extends JsonObjectReader {
   private Survey survey;
   private Discipline discipline;

   /**
    * Month/day/year with 24-hour time and seconds, unlike the event parser's minute-precision
    * pattern.
    */
   private DateFormat dateFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm:ss");

   /**
    * Package-private, so only code in app.api can build it. All fields are bound once here.
    */
   SurveyParser() {
      bindFields();
   }

   private void bindFields() {
      setStartListener(this::createSurvey);
      // appId and surveyId are separate fields. SurveyUploadRequest uses surveyId when it builds
      // the survey-discipline link rows.
      putHandler("appId", new LongFieldHandler() {
         @Override
         public void onLong(String field, long value) {
            survey.appId = value;
         }
      });

      putHandler("category", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.category = value;
         }
      });

      // timeCreated, dateEnd, dateStart and timeModified all pass through parseDate.
      putHandler("timeCreated", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.created = parseDate(value);
         }
      });

      putHandler("dateEnd", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.dateEnd = parseDate(value);
         }
      });

      putHandler("dateStart", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.dateStart = parseDate(value);
         }
      });

      putHandler("detail", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.detail = value;
         }
      });

      // seq is stored as displayOrder. It and the min and max response counts are read as ints,
      // not longs.
      putHandler("seq", new IntFieldHandler() {
         @Override
         public void onInt(String field, int value) {
            survey.displayOrder = value;
         }
      });

      putHandler("gameId", new LongFieldHandler() {
         @Override
         public void onLong(String field, long value) {
            survey.gamesId = value;
         }
      });

      putHandler("maxResponses", new IntFieldHandler() {
         @Override
         public void onInt(String field, int value) {
            survey.maxResponses = value;
         }
      });

      putHandler("minResponses", new IntFieldHandler() {
         @Override
         public void onInt(String field, int value) {
            survey.minResponses = value;
         }
      });

      putHandler("timeModified", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.modified = parseDate(value);
         }
      });

      putHandler("surveyId", new LongFieldHandler() {
         @Override
         public void onLong(String field, long value) {
            survey.surveyId = value;
         }
      });

      putHandler("surveyToken", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.token = value;
         }
      });

      putHandler("title", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            survey.title = value;
         }
      });

      // For each element of the disciplines array, createDiscipline makes a fresh Discipline and
      // attaches it to the current survey before the element's fields are filled.
      JsonArrayReader disciplines = new JsonArrayReader();
      putArray("disciplines", disciplines);
      JsonObjectReader disciplineReader = new JsonObjectReader();
      disciplines.setObjectHandler(disciplineReader);
      disciplineReader.setStartListener(this::createDiscipline);
      disciplineReader.putHandler("disciplineId", new LongFieldHandler() {
         @Override
         public void onLong(String field, long value) {
            discipline.id = value;
         }
      });
      disciplineReader.putHandler("gameId", new LongFieldHandler() {
         @Override
         public void onLong(String field, long value) {
            discipline.gamesId = value;
         }
      });
      disciplineReader.putHandler("disciplineName", new StringFieldHandler() {
         @Override
         public void onString(String field, String value) {
            discipline.name = value;
         }
      });
      disciplineReader.putHandler("isSpecial", new BooleanFieldHandler() {
         @Override
         public void onBoolean(String field, boolean value) {
            discipline.isSpecial = value;
         }
      });
   }

   private void createSurvey(JsonObjectReader reader) {
      survey = new Survey();
   }

   private void createDiscipline(JsonObjectReader reader) {
      discipline = new Discipline();
      // The discipline is attached right away, so later handler writes show up through
      // survey.getDisciplines(). A survey object must already have started.
      survey.getDisciplines().add(discipline);
   }

   /**
    * On ParseException this returns the epoch rather than null, so a date field is set whenever
    * its key is present.
    */
   private Date parseDate(String text) {
     try {
        return dateFormat.parse(text);
     } catch (ParseException e) {
        return new Date(0);
     }
   }

   /**
    * Null until the first survey object starts. After that it is the survey most recently started.
    */
   public Survey getSurvey() {
      return survey;
   }
}
