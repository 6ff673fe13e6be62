/*
 * Reads a response whose events array holds event objects. Each finished event is collected into a
 * list, and success is marked when that array closes.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class EventsParser extends ListResultParser {
  private final List events = new ArrayList();
  private final EventParser eventParser = new EventParser();

  public EventsParser() {
    bindFields();
  }

  private void bindFields() {
    // One EventParser is reused for every element. This end listener copies out the finished Event
    // before the next element's start replaces it.
    eventParser.setEndListener(this::addEvent);

    JsonArrayReader array = new JsonArrayReader();
    array.setObjectHandler(eventParser);
    array.setEndListener(this::onFinished);
    putArray("events", array);
  }

  private void addEvent(JsonObjectReader reader) {
    events.add(eventParser.getEvent());
  }

  /**
   * Success is set only when the events array closes, so a response without that key leaves
   * isSuccess false.
   */
  private void onFinished(int i, JsonArrayReader reader) {
    setSuccess(true);
  }

  @Override
  public List getItems() {
    return events;
  }

  public List getEvents() {
    return events;
  }
}
