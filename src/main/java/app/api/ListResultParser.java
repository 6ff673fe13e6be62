/*
 * Base class for list parsers: it holds a success flag that subclasses set, and getItems returns
 * the parsed rows.
 */
package app.api;

import java.util.List;

import net.jalvovia.JsonObjectReader;

public abstract class ListResultParser extends JsonObjectReader {
  private boolean success;

  protected void setSuccess(boolean success) {
    this.success = success;
  }

  public boolean isSuccess() {
    return success;
  }

  public abstract List getItems();
}
