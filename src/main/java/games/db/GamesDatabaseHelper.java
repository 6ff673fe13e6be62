/*
 * Defines the local SQLite schema for games data and manages it through SQLiteOpenHelper. Table
 * statements are built by TableBuilder chains held in a private interface, and onCreate runs them
 * when the database is first opened. Index statements are built the same way with IndexBuilder and
 * exposed as public constants. When the stored schema version is below GAMES_DATABASE_VERSION,
 * onUpgrade drops every table through DropTableStatement and then calls onCreate, so the table
 * lists in TableSchema, onCreate and dropAllTables must stay in step. The constructor chooses
 * between a named database file and an in-memory database.
 */
package games.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import sql.DropTableStatement;
import sql.IndexBuilder;
import sql.TableBuilder;

public class GamesDatabaseHelper extends SQLiteOpenHelper {

  /**
   * File name handed to SQLiteOpenHelper for the on-disk database; the in-memory mode chosen in
   * the constructor never uses it.
   */
  private final static String GAMES_DATABASE_NAME = "games.sqlite";
  /**
   * SQLiteOpenHelper compares this with the version stored in the database: a new database runs
   * onCreate, and a lower stored version runs onUpgrade, which here empties every table. For
   * example, a device holding version 32 gets onUpgrade(db, 32, 33) and loses every row. A higher
   * stored version goes to onDowngrade, which this class does not override and whose default
   * implementation throws.
   */
  private final static int GAMES_DATABASE_VERSION = 33;

  /**
   * Each field is an IndexBuilder chain that names a base table and the tables joined to it
   * through addForeignKey or addNullableForeignKey calls. Interface fields are implicitly static
   * and final and are computed once, when the interface is first initialised.
   */
  public interface IndexSchema {
    /**
     * Links contacts to disciplines through the contact_disciplines join table; both links use
     * addForeignKey rather than the nullable form.
     */
    String contactsIndexSql = new IndexBuilder("contacts")
        .addForeignKey("contact_disciplines", "contact_discipline_contact_id", "contact_id")
        .addForeignKey("disciplines", "contact_discipline_discipline_id", "discipline_id")
        .build();
    /**
     * team_movements has a single link, to disciplines, matching the team_movement_discipline_id
     * column in its table.
     */
    String teamMovementsIndexSql = new IndexBuilder("team_movements")
        .addForeignKey("disciplines", "team_movement_discipline_id", "discipline_id")
        .build();
    /**
     * Every link from events uses addNullableForeignKey: the location, the custom field values,
     * and the event_disciplines join on to disciplines.
     */
    String eventsIndexSql = new IndexBuilder("events")
        .addNullableForeignKey("locations", "location_id", "event_location_id")
        .addNullableForeignKey("custom_field_values", "custom_field_value_event_id", "event_id")
        .addNullableForeignKey("event_disciplines", "event_discipline_event_id", "event_id")
        .addNullableForeignKey("disciplines", "event_discipline_discipline_id", "discipline_id")
        .build();
    /**
     * Resources link to disciplines through resource_disciplines, with an extra nullable link to
     * resource_caches on the resource id.
     */
    String resourcesIndexSql = new IndexBuilder("resources")
        .addForeignKey("resource_disciplines", "resource_discipline_resource_id", "resource_id")
        .addForeignKey("disciplines", "resource_discipline_discipline_id", "discipline_id")
        .addNullableForeignKey("resource_caches", "resource_cache_resource_id", "resource_id")
        .build();
    /**
     * Holds only the nullable resource_caches link, built on the resources base table.
     */
    String resourceCachesIndexSql = new IndexBuilder("resources")
        .addNullableForeignKey("resource_caches", "resource_cache_resource_id", "resource_id")
        .build();
    /**
     * Locations link to disciplines through the location_disciplines join table.
     */
    String locationsIndexSql = new IndexBuilder("locations")
        .addForeignKey("location_disciplines", "location_discipline_location_id", "location_id")
        .addForeignKey("disciplines", "location_discipline_discipline_id", "discipline_id")
        .build();
    /**
     * Surveys link to disciplines through the survey_disciplines join table.
     */
    String surveysIndexSql = new IndexBuilder("surveys")
        .addForeignKey("survey_disciplines", "survey_discipline_survey_id", "survey_id")
        .addForeignKey("disciplines", "survey_discipline_discipline_id", "discipline_id")
        .build();
    /**
     * A nullable chain three links deep, from app_users through user_games and user_disciplines to
     * disciplines.
     */
    String appUsersIndexSql = new IndexBuilder("app_users")
        .addNullableForeignKey("user_games", "app_user_id", "user_game_app_user_id")
        .addNullableForeignKey("user_disciplines", "user_game_id", "user_discipline_user_game_id")
        .addNullableForeignKey("disciplines", "user_discipline_discipline_id", "discipline_id")
        .build();
    /**
     * Custom fieldsets link to their custom_fields through the fieldset id, as a nullable link.
     */
    String customFieldsetsIndexSql = new IndexBuilder("custom_fieldsets")
        .addNullableForeignKey("custom_fields", "custom_field_custom_fieldset_id", "custom_fieldset_id")
        .build();
  }

  /**
   * One table definition per field, which onCreate passes to execSQL. These are not compile-time
   * constants, so each string is built on the first access to this interface, which is the first
   * onCreate call. Each chain lists the columns in order, then names key columns with primaryKey,
   * then calls build.
   */
  private interface TableSchema {
    /**
     * One row per games record, keyed by games_id. It holds dates, time-zone data, emergency and
     * feedback contacts, and coordinates as real columns. The flags and the offset use intColumn,
     * while ids and dates use integerColumn.
     */
    String gamesSql = new TableBuilder("games")
        .integerColumn("games_id")
        .textColumn("games_name")
        .textColumn("games_logo_url")
        .textColumn("guest_registration_url")
        .textColumn("guest_pass_granted_instructions")
        .textColumn("guest_pass_intro")
        .integerColumn("games_start_date")
        .integerColumn("games_end_date")
        .textColumn("time_zone_name")
        .textColumn("time_zone_identifier")
        .intColumn("time_zone_utc_offset_millis")
        .textColumn("emergency_us_phone")
        .textColumn("emergency_local_phone")
        .textColumn("feedback_email")
        .realColumn("games_latitude")
        .realColumn("games_longitude")
        .textColumn("games_location")
        .textColumn("games_properties_json")
        .intColumn("games_is_current")
        .primaryKey("games_id")
        .build();
    /**
     * Key/value settings scoped to a games record by games_config_games_id; only the surrogate
     * games_config_id is passed to primaryKey.
     */
    String gamesConfigSql = new TableBuilder("games_config")
        .integerColumn("games_config_id")
        .integerColumn("games_config_games_id")
        .textColumn("games_config_key")
        .textColumn("games_config_value")
        .primaryKey("games_config_id")
        .build();
    /**
     * Contacts listed per games record, with separate phone, SMS and WhatsApp number columns and a
     * free-text type.
     */
    String gameContactsSql = new TableBuilder("game_contacts")
        .integerColumn("game_contact_id")
        .integerColumn("game_contact_games_id")
        .textColumn("game_contact_name")
        .textColumn("game_contact_phone_number")
        .textColumn("game_contact_sms_number")
        .textColumn("game_contact_whatsapp_number")
        .textColumn("game_contact_email")
        .textColumn("game_contact_type")
        .primaryKey("game_contact_id")
        .build();
    /**
     * primaryKey is called for both contact_id and contact_games_id, unlike most tables here,
     * which name only their id. The three flag columns use intColumn.
     */
    String contactsSql = new TableBuilder("contacts")
        .integerColumn("contact_id")
        .integerColumn("contact_games_id")
        .textColumn("first_name")
        .textColumn("last_name")
        .textColumn("title")
        .textColumn("phone")
        .textColumn("phone_alt")
        .textColumn("email")
        .textColumn("role")
        .intColumn("discipline_admin")
        .intColumn("all_disciplines")
        .intColumn("is_transportation_manager")
        .primaryKey("contact_id")
        .primaryKey("contact_games_id")
        .build();
    /**
     * Disciplines are keyed by discipline_id alone. Every discipline join table and most of the
     * IndexSchema strings refer to this table.
     */
    String disciplinesSql = new TableBuilder("disciplines")
        .integerColumn("discipline_id")
        .integerColumn("discipline_games_id")
        .textColumn("discipline_name")
        .intColumn("is_special")
        .primaryKey("discipline_id")
        .build();
    /**
     * Join table between contacts and disciplines; all three columns, including the games id, are
     * passed to primaryKey.
     */
    String contactDisciplinesSql = new TableBuilder("contact_disciplines")
        .integerColumn("contact_discipline_contact_id")
        .integerColumn("contact_discipline_discipline_id")
        .integerColumn("contact_discipline_games_id")
        .primaryKey("contact_discipline_contact_id")
        .primaryKey("contact_discipline_discipline_id")
        .primaryKey("contact_discipline_games_id")
        .build();
    /**
     * Unlike most tables here, notifications carry no games id column. content_type with
     * content_id, and link_url with link_label, are stored as pairs of plain columns.
     */
    String notificationsSql = new TableBuilder("notifications")
        .integerColumn("notification_id")
        .integerColumn("time_sent")
        .textColumn("message")
        .textColumn("notification_status")
        .textColumn("content_type")
        .integerColumn("content_id")
        .integerColumn("author_id")
        .textColumn("author_name")
        .textColumn("link_url")
        .textColumn("link_label")
        .primaryKey("notification_id")
        .build();
    /**
     * Locations store their category id, name and colour inline beside the address, notes, phone
     * and real-valued coordinates.
     */
    String locationsSql = new TableBuilder("locations")
        .integerColumn("location_id")
        .integerColumn("location_games_id")
        .integerColumn("location_category_id")
        .textColumn("location_category_name")
        .textColumn("location_color")
        .textColumn("location_name")
        .textColumn("address")
        .realColumn("latitude")
        .realColumn("longitude")
        .textColumn("location_notes")
        .textColumn("location_phone")
        .primaryKey("location_id")
        .build();
    /**
     * Join table between locations and disciplines; its location, discipline and games id columns
     * are all passed to primaryKey.
     */
    String locationDisciplinesSql = new TableBuilder("location_disciplines")
        .integerColumn("location_discipline_location_id")
        .integerColumn("location_discipline_discipline_id")
        .integerColumn("location_discipline_games_id")
        .primaryKey("location_discipline_location_id")
        .primaryKey("location_discipline_discipline_id")
        .primaryKey("location_discipline_games_id")
        .build();
    /**
     * Team movements refer to one discipline each. time_modified and time_exported are stored
     * beside the departure times and the movement date.
     */
    String teamMovementsSql = new TableBuilder("team_movements")
        .integerColumn("team_movement_id")
        .integerColumn("team_movement_games_id")
        .integerColumn("team_movement_discipline_id")
        .integerColumn("movement_date")
        .textColumn("village")
        .textColumn("destination")
        .integerColumn("time_depart_village")
        .integerColumn("time_depart_destination")
        .intColumn("total_number_people")
        .textColumn("transportation_mode")
        .textColumn("team_movement_notes")
        .integerColumn("time_modified")
        .integerColumn("time_exported")
        .primaryKey("team_movement_id")
        .build();
    /**
     * Lookup list of transport modes with a display order; like notifications, it has no games id
     * column.
     */
    String transportationModesSql = new TableBuilder("transportation_modes")
        .integerColumn("transportation_mode_id")
        .textColumn("transportation_mode_name")
        .intColumn("transportation_mode_display_order")
        .primaryKey("transportation_mode_id")
        .build();
    /**
     * Events carry their own time-zone identifier and name, plus an event_location_id that
     * eventsIndexSql joins to locations with a nullable link.
     */
    String eventsSql = new TableBuilder("events")
        .integerColumn("event_id")
        .integerColumn("event_games_id")
        .integerColumn("event_app_user_id")
        .integerColumn("event_start_time")
        .integerColumn("event_end_time")
        .integerColumn("event_created")
        .integerColumn("event_updated")
        .textColumn("event_title")
        .integerColumn("event_location_id")
        .textColumn("event_virtual_meeting_url")
        .textColumn("event_notes")
        .textColumn("event_time_zone_identifier")
        .textColumn("event_time_zone_name")
        .primaryKey("event_id")
        .build();
    /**
     * Join table between events and disciplines, keyed on all three of its columns.
     */
    String eventDisciplinesSql = new TableBuilder("event_disciplines")
        .integerColumn("event_discipline_event_id")
        .integerColumn("event_discipline_discipline_id")
        .integerColumn("event_discipline_games_id")
        .primaryKey("event_discipline_event_id")
        .primaryKey("event_discipline_discipline_id")
        .primaryKey("event_discipline_games_id")
        .build();
    /**
     * Resources hold a parent id and an event id beside their content, image and source URLs.
     * Timing columns resource_updated and resource_last_access are kept on this table, while
     * cached file paths live in resource_caches.
     */
    String resourcesSql = new TableBuilder("resources")
        .integerColumn("resource_id")
        .integerColumn("resource_games_id")
        .integerColumn("resource_parent_id")
        .integerColumn("resource_event_id")
        .textColumn("resource_title")
        .textColumn("resource_detail")
        .textColumn("resource_content_url")
        .textColumn("resource_image_url")
        .textColumn("resource_source_url")
        .intColumn("resource_page_count")
        .intColumn("resource_display_order")
        .textColumn("resource_type")
        .textColumn("resource_key")
        .textColumn("resource_contents")
        .intColumn("resource_is_featured")
        .integerColumn("resource_updated")
        .integerColumn("resource_last_access")
        .primaryKey("resource_id")
        .build();
    /**
     * Join table between resources and disciplines, keyed on all three of its columns.
     */
    String resourceDisciplinesSql = new TableBuilder("resource_disciplines")
        .integerColumn("resource_discipline_resource_id")
        .integerColumn("resource_discipline_discipline_id")
        .integerColumn("resource_discipline_games_id")
        .primaryKey("resource_discipline_resource_id")
        .primaryKey("resource_discipline_discipline_id")
        .primaryKey("resource_discipline_games_id")
        .build();
    /**
     * Only resource_cache_resource_id is passed to primaryKey. The table records when a cache was
     * requested and when it was filled, plus the local file path.
     */
    String resourceCachesSql = new TableBuilder("resource_caches")
        .integerColumn("resource_cache_resource_id")
        .integerColumn("resource_cache_date_requested")
        .integerColumn("resource_cache_date_cached")
        .textColumn("resource_cache_local_file_path")
        .primaryKey("resource_cache_resource_id")
        .build();
    /**
     * Surveys carry their own app id, date window, and minimum and maximum response counts beside
     * the title and detail text.
     */
    String surveysSql = new TableBuilder("surveys")
        .integerColumn("survey_id")
        .integerColumn("survey_app_id")
        .integerColumn("survey_games_id")
        .textColumn("survey_category")
        .integerColumn("survey_created")
        .integerColumn("survey_date_end")
        .integerColumn("survey_date_start")
        .textColumn("survey_detail")
        .intColumn("survey_display_order")
        .intColumn("survey_max_responses")
        .intColumn("survey_min_responses")
        .integerColumn("survey_modified")
        .textColumn("survey_token")
        .textColumn("survey_title")
        .primaryKey("survey_id")
        .build();
    /**
     * Join table between surveys and disciplines, keyed on all three of its columns.
     */
    String surveyDisciplinesSql = new TableBuilder("survey_disciplines")
        .integerColumn("survey_discipline_survey_id")
        .integerColumn("survey_discipline_discipline_id")
        .integerColumn("survey_discipline_games_id")
        .primaryKey("survey_discipline_survey_id")
        .primaryKey("survey_discipline_discipline_id")
        .primaryKey("survey_discipline_games_id")
        .build();
    /**
     * Responses are keyed by their own id, refer to surveys through survey_id, and repeat
     * survey_token beside their own response token.
     */
    String surveyResponsesSql = new TableBuilder("survey_responses")
        .integerColumn("survey_response_id")
        .integerColumn("survey_id")
        .integerColumn("survey_response_games_id")
        .intColumn("survey_response_can_modify")
        .integerColumn("survey_response_created")
        .integerColumn("survey_response_exported")
        .integerColumn("survey_response_modified")
        .integerColumn("survey_response_submitted")
        .textColumn("survey_response_status")
        .textColumn("survey_response_status_color")
        .textColumn("survey_response_status_comments")
        .textColumn("survey_response_status_detail")
        .textColumn("survey_response_summary")
        .textColumn("survey_token")
        .textColumn("survey_response_token")
        .primaryKey("survey_response_id")
        .build();
    /**
     * App users hold an app id, key, token and permissions text. user_games and user_disciplines
     * hang off this table through the appUsersIndexSql chain.
     */
    String appUsersSql = new TableBuilder("app_users")
        .integerColumn("app_user_id")
        .integerColumn("app_user_app_id")
        .textColumn("app_user_app_key")
        .textColumn("app_user_token")
        .textColumn("app_user_permissions")
        .primaryKey("app_user_id")
        .build();
    /**
     * Links an app user to a game, with per-game permissions and a calendar feed token.
     */
    String userGamesSql = new TableBuilder("user_games")
        .integerColumn("user_game_id")
        .integerColumn("user_game_app_user_id")
        .integerColumn("user_game_game_id")
        .textColumn("user_game_ical_feed_token")
        .textColumn("user_game_permissions")
        .primaryKey("user_game_id")
        .build();
    /**
     * Per-discipline permissions and a hidden flag for a user's game entry; it stores both the
     * user game id and the app user id.
     */
    String userDisciplinesSql = new TableBuilder("user_disciplines")
        .integerColumn("user_discipline_id")
        .integerColumn("user_discipline_user_game_id")
        .integerColumn("user_discipline_app_user_id")
        .integerColumn("user_discipline_discipline_id")
        .textColumn("user_discipline_permissions")
        .intColumn("user_discipline_hidden")
        .primaryKey("user_discipline_id")
        .build();
    /**
     * Global key/value settings with no games id column, unlike games_config.
     */
    String appConfigsSql = new TableBuilder("app_configs")
        .integerColumn("app_config_id")
        .textColumn("app_config_key")
        .textColumn("app_config_value")
        .primaryKey("app_config_id")
        .build();
    /**
     * Fields belong to a fieldset through custom_field_fieldset_id and are ordered by
     * custom_field_seq.
     */
    String customFieldsSql = new TableBuilder("custom_fields")
        .integerColumn("custom_field_id")
        .integerColumn("custom_field_custom_fieldset_id")
        .integerColumn("custom_field_games_id")
        .textColumn("custom_field_name")
        .textColumn("custom_field_prompt")
        .intColumn("custom_field_seq")
        .primaryKey("custom_field_id")
        .build();
    /**
     * Fieldsets are ordered by custom_fieldset_seq and tagged with a context code string.
     */
    String customFieldsetsSql = new TableBuilder("custom_fieldsets")
        .integerColumn("custom_fieldset_id")
        .integerColumn("custom_fieldset_games_id")
        .textColumn("custom_fieldset_name")
        .textColumn("custom_fieldset_context_code")
        .intColumn("custom_fieldset_seq")
        .primaryKey("custom_fieldset_id")
        .build();
    /**
     * Stored values for a custom field, optionally tied to an event through
     * custom_field_value_event_id, which eventsIndexSql joins.
     */
    String customFieldValuesSql = new TableBuilder("custom_field_values")
        .integerColumn("custom_field_value_id")
        .integerColumn("custom_field_value_custom_field_id")
        .integerColumn("custom_field_value_games_id")
        .integerColumn("custom_field_value_event_id")
        .textColumn("custom_field_value_values")
        .primaryKey("custom_field_value_id")
        .build();
  }

  /**
   * The null factory argument makes SQLiteOpenHelper use its default cursor factory. The database
   * is not opened here: it opens on the first getReadableDatabase or getWritableDatabase call, and
   * that is when onCreate or onUpgrade runs.
   */
  public GamesDatabaseHelper(Context context, boolean inMemory) {
    // A null name makes an in-memory database.
    super(context, inMemory ? null : GAMES_DATABASE_NAME, null, GAMES_DATABASE_VERSION);
  }

  /**
   * execSQL throws SQLException if the statement fails, which aborts the surrounding onUpgrade
   * transaction that SQLiteOpenHelper manages.
   */
  private void dropTable(SQLiteDatabase db, String tableName) {
    db.execSQL(new DropTableStatement(tableName).toSql());
  }

  /**
   * Drops the same 26 tables that onCreate creates, in the same order. A table added to onCreate
   * but not listed here would not be dropped on upgrade.
   */
  private void dropAllTables(SQLiteDatabase db) {
    dropTable(db, "games");
    dropTable(db, "games_config");
    dropTable(db, "game_contacts");
    dropTable(db, "contacts");
    dropTable(db, "disciplines");
    dropTable(db, "contact_disciplines");
    dropTable(db, "notifications");
    dropTable(db, "locations");
    dropTable(db, "location_disciplines");
    dropTable(db, "team_movements");
    dropTable(db, "transportation_modes");
    dropTable(db, "events");
    dropTable(db, "event_disciplines");
    dropTable(db, "resources");
    dropTable(db, "resource_disciplines");
    dropTable(db, "resource_caches");
    dropTable(db, "surveys");
    dropTable(db, "survey_disciplines");
    dropTable(db, "survey_responses");
    dropTable(db, "app_users");
    dropTable(db, "user_games");
    dropTable(db, "user_disciplines");
    dropTable(db, "app_configs");
    dropTable(db, "custom_fields");
    dropTable(db, "custom_fieldsets");
    dropTable(db, "custom_field_values");
  }

  /**
   * SQLiteOpenHelper calls this inside a transaction on first open, and onUpgrade calls it after
   * the drops. If any statement fails, the transaction rolls back and no partial schema remains.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(TableSchema.gamesSql);
    db.execSQL(TableSchema.gamesConfigSql);
    db.execSQL(TableSchema.gameContactsSql);
    db.execSQL(TableSchema.contactsSql);
    db.execSQL(TableSchema.disciplinesSql);
    db.execSQL(TableSchema.contactDisciplinesSql);
    db.execSQL(TableSchema.notificationsSql);
    db.execSQL(TableSchema.locationsSql);
    db.execSQL(TableSchema.locationDisciplinesSql);
    db.execSQL(TableSchema.teamMovementsSql);
    db.execSQL(TableSchema.transportationModesSql);
    db.execSQL(TableSchema.eventsSql);
    db.execSQL(TableSchema.eventDisciplinesSql);
    db.execSQL(TableSchema.resourcesSql);
    db.execSQL(TableSchema.resourceDisciplinesSql);
    db.execSQL(TableSchema.resourceCachesSql);
    db.execSQL(TableSchema.surveysSql);
    db.execSQL(TableSchema.surveyDisciplinesSql);
    db.execSQL(TableSchema.surveyResponsesSql);
    db.execSQL(TableSchema.appUsersSql);
    db.execSQL(TableSchema.userGamesSql);
    db.execSQL(TableSchema.userDisciplinesSql);
    db.execSQL(TableSchema.appConfigsSql);
    db.execSQL(TableSchema.customFieldsSql);
    db.execSQL(TableSchema.customFieldsetsSql);
    db.execSQL(TableSchema.customFieldValuesSql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Both version numbers are ignored, so any upgrade, whether 32 to 33 or 1 to 33, discards all
    // local rows instead of migrating them.
    dropAllTables(db);
    // Rebuilds the current schema only after every drop has run.
    onCreate(db);
  }

}
