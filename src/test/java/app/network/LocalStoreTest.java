/*
 * Writes one seed of related rows in a single ContentStore batch and reads them back through the
 * query classes. It checks single-table reads, joins that fold child rows into their parents, and
 * request parsers that write rows. It also covers an older INTEGER survey-title column, and
 * batches and transactions that upsert, delete or roll back as a whole.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.JsonReader;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.AppConfigsRequest;
import app.api.ResourceAccessRequest;
import app.api.UserAppRequest;
import app.data.LocalQuery;
import app.model.*;
import data.ContentStore;
import data.QueryParams;
import games.db.GamesDatabaseHelper;
import net.jalvovia.HttpResponse;

/**
 * The local store through the provider registered in the manifest: queries on rows written by
 * ContentStore batches, upserts, transactional batches and selections.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

  private ContentStore store;

  @Before
  public void setUp() {
    // A new store on the application's content resolver for each test.
    store = new ContentStore(RuntimeEnvironment.getApplication().getContentResolver());
  }

  /**
   * A discipline in game 1; the special flag marks the one the not-special filter drops.
   */
  private static Discipline discipline(long id, String name, boolean special) {
    Discipline d = new Discipline(id, name);
    d.gamesId = 1;
    d.isSpecial = special;
    return d;
  }

  private static Location location(long id, String name, String category, String address) {
    Location l = new Location();
    l.locationId = id;
    l.gamesId = 1;
    l.name = name;
    l.categoryName = category;
    l.address = address;
    // The phone is derived from the id, so location 30 gets "555-30", which is read back below.
    l.phone = "555-" + id;
    return l;
  }

  private static Contact contact(long id, String first, String last) {
    Contact c = new Contact();
    c.id = id;
    c.gamesId = 1;
    c.firstName = first;
    c.lastName = last;
    // A fixed role and admin flag, both checked after the contact join.
    c.role = "coach";
    c.disciplineAdmin = true;
    return c;
  }

  /**
   * The featured flag and the key are what the resource filter test matches on.
   */
  private static Resource resource(long id, long eventId, String title, String key, boolean featured) {
    Resource r = new Resource();
    r.resourceId = id;
    r.gamesId = 1;
    r.eventId = eventId;
    r.title = title;
    r.key = key;
    r.featured = featured;
    return r;
  }

  /**
   * In the seed, EVENT fieldsets 90 (seq 2, with fields 91 at seq 2 and 92 at seq 1) and 93 (seq
   * 1, no fields) come back in seq order; 94 is UNKNOWN and is filtered out.
   */
  private static CustomFieldset fieldset(long id, int seq, CustomFieldset.ContextCode code) {
    CustomFieldset f = new CustomFieldset();
    f.id = id;
    f.gamesId = 1;
    f.name = "set" + id;
    f.seq = seq;
    f.contextCode = code;
    return f;
  }

  private static CustomField field(long id, long fieldsetId, int seq) {
    CustomField f = new CustomField();
    f.id = id;
    f.customFieldsetId = fieldsetId;
    f.gamesId = 1;
    f.name = "field" + id;
    f.seq = seq;
    return f;
  }

  private static UserDiscipline userDiscipline(long id, long disciplineId, boolean hidden) {
    UserDiscipline u = new UserDiscipline();
    u.id = id;
    // Every user discipline points at user game 81 and app user 80 from the seed, so it joins into
    // that user's game.
    u.userGameId = 81;
    u.appUserId = 80;
    u.disciplineId = disciplineId;
    u.permissions = "event_contributor";
    // Hidden rows stay in the user game but are left out by the discipline query whose last flag
    // is true.
    u.hidden = hidden;
    return u;
  }

  /** One game's worth of rows, written in one batch. */
  private void seed() {
    Game current = new Game();
    current.id = 1;
    current.name = "Summer";
    // Game 1 is the current game; game 2 is not, and it comes first in GameQuery's result.
    current.isCurrent = true;
    Game old = new Game();
    old.id = 2;
    old.name = "Alpha";
    GameConfig config = new GameConfig();
    config.id = 10;
    config.gamesId = 1;
    config.key = "mod.contacts.enabled";
    config.value = "true";
    GameContact police = new GameContact();
    police.id = 11;
    police.gamesId = 1;
    police.name = "Police";
    police.type = "emergency";
    Notification early = new Notification();
    early.notificationId = 12;
    early.timeSent = new Date(1000);
    early.status = "delivered";
    Notification late = new Notification();
    late.notificationId = 13;
    late.timeSent = new Date(2000);
    TransportationMode bus = new TransportationMode();
    bus.id = 14;
    bus.name = "Bus";
    Survey survey = new Survey();
    survey.surveyId = 50;
    survey.gamesId = 1;
    survey.title = "Meals";
    // Tokens with leading zeros must come back as the same text.
    survey.token = "0012";
    SurveyResponse response = new SurveyResponse();
    response.id = 51;
    response.surveyId = 50;
    response.surveyToken = "0012";
    response.responseToken = "0034";
    TeamMovement movement = new TeamMovement();
    movement.id = 60;
    movement.gamesId = 1;
    // Discipline 100 is Swimming, the name the movement query joins in.
    movement.disciplineId = 100;
    movement.village = "Village";
    // There is a cache row for resource 40 only; resource 41 has none, so its cache columns read
    // back empty.
    ResourceCache cache = new ResourceCache();
    cache.resourceId = 40;
    cache.dateCached = new Date(5000);
    cache.localFilePath = "guide.pdf";
    AppUser user = new AppUser();
    user.id = 80;
    user.permissions = "admin";
    UserGame userGame = new UserGame();
    userGame.id = 81;
    userGame.appUserId = 80;
    userGame.gameId = 1;

    // One batch, committed once, writes every table. Location 30 links to disciplines 100 and 101,
    // and location 31 only to 100. Contact 70 links to both, contact 71 to 101, and only resource
    // 40 has a discipline row.
    store.beginBatch()
        .insertAll(Arrays.asList(current, old))
        .insert(config).insert(police).insert(early).insert(late).insert(bus)
        .insertAll(Arrays.asList(discipline(100, "Swimming", false), discipline(101, "Athletics", false),
            discipline(102, "Staff", true)))
        .insertAll(Arrays.asList(location(30, "Cafe", "Food", "1 Main Street"),
            location(31, "Pool", "Venue", "2 Side Road")))
        .insertAll(Arrays.asList(new LocationDiscipline(30, 100, 1), new LocationDiscipline(30, 101, 1),
            new LocationDiscipline(31, 100, 1)))
        .insertAll(Arrays.asList(resource(40, 0, "Guide", "guide", true), resource(41, 5, "Slides", null, false)))
        .insert(new ResourceDiscipline(40, 100, 1)).insert(cache)
        .insert(survey).insert(new SurveyDiscipline(50, 100, 1)).insert(new SurveyDiscipline(50, 101, 1))
        .insert(response).insert(movement)
        .insertAll(Arrays.asList(contact(70, "Ann", "Bee"), contact(71, "Cal", "Ace")))
        .insertAll(Arrays.asList(new ContactDiscipline(70, 100, 1), new ContactDiscipline(70, 101, 1),
            new ContactDiscipline(71, 101, 1)))
        .insert(user).insert(userGame)
        .insertAll(Arrays.asList(userDiscipline(82, 100, false), userDiscipline(83, 101, true)))
        .insertAll(Arrays.asList(fieldset(90, 2, CustomFieldset.ContextCode.EVENT), field(91, 90, 2),
            field(92, 90, 1), fieldset(93, 1, CustomFieldset.ContextCode.EVENT),
            fieldset(94, 0, CustomFieldset.ContextCode.UNKNOWN)))
        .commit();
  }

  private static List<String> names(List<Discipline> disciplines) {
    // Sorting the names makes the assertions independent of row order.
    return disciplines.stream().map(d -> d.name).sorted().collect(Collectors.toList());
  }

  @Test
  public void tableQueriesReadWhatTheBatchWrote() {
    seed();
    List<Game> games = new GameQuery().execute(store);
    assertEquals("Alpha", games.get(0).name);
    assertTrue(games.get(1).isCurrent);
    // isCurrent reads back as a boolean, true only for the current game.
    assertFalse(games.get(0).isCurrent);
    assertEquals("true", new GamesConfigQuery("mod.contacts.enabled", 1).fetch(store).get(0).value);
    // The same key under game 2 finds nothing, so the game id is part of the match.
    assertTrue(new GamesConfigQuery("mod.contacts.enabled", 2).fetch(store).isEmpty());
    assertEquals("Police", new GameContactQuery(1).execute(store).get(0).name);
    List<Notification> notifications = new NotificationQuery().execute(store);
    // Newest first: 13 was sent at 2000 ms and 12 at 1000 ms.
    assertEquals(13, notifications.get(0).notificationId);
    assertEquals("Bus", new TransportationModeQuery().execute(store).get(0).name);
    SurveyResponse response = new SurveyResponseQuery().execute(store).get(0);
    assertEquals("0012", response.surveyToken);
    assertEquals("0034", response.responseToken);
  }

  @Test
  public void joinQueriesFoldChildRows() {
    seed();
    List<Location> locations = new LocationQuery().execute(store);
    assertEquals(2, locations.size());
    // Location 30's two link rows fold into one Location with two disciplines, not two result
    // rows.
    assertEquals(Arrays.asList("Athletics", "Swimming"), names(locations.get(0).getDisciplines()));
    assertEquals("555-30", locations.get(0).phone);
    // Location 31 alone, with its single link.
    assertEquals(1, new LocationQuery(31).execute(store).get(0).getDisciplines().size());

    Survey survey = new SurveyQuery(50).execute(store).get(0);
    // Both survey link rows fold into the one survey.
    assertEquals(2, survey.getDisciplines().size());
    assertEquals("0012", survey.token);

    TeamMovement movement = new TeamMovementQuery().execute(store).get(0);
    assertEquals("Swimming", movement.disciplineName);

    // A resource without discipline rows is missing from the discipline join but not from the
    // cache join, whose cache columns are then empty.
    Resource guide = new DisciplineResourceQuery().execute(store).get(0);
    assertEquals(1, new DisciplineResourceQuery().execute(store).size());
    assertEquals("Swimming", guide.getDisciplines().get(0).name);
    assertEquals("guide.pdf", guide.cache.localFilePath);
    List<Resource> all = new ResourceQuery().execute(store);
    assertEquals(2, all.size());
    assertNull(all.get(1).cache.localFilePath);

    List<Contact> contacts = new ContactQuery(1).execute(store);
    // Contact 71 comes ahead of the lower id 70, and contact 70 carries both of its discipline
    // rows.
    assertEquals("Ace", contacts.get(0).lastName);
    assertEquals(2, contacts.get(1).getContactDisciplines().size());
    assertTrue(contacts.get(1).disciplineAdmin);
    assertEquals(70, new ContactQuery(70, 1).execute(store).get(0).id);
    // Filtering by discipline name: Athletics links both contacts, Swimming only contact 70, and
    // null applies no discipline filter.
    assertEquals(2, new ContactQuery("Athletics", 1).execute(store).size());
    assertEquals(1, new ContactQuery("Swimming", 1).execute(store).size());
    assertEquals(2, new ContactQuery(null, 1).execute(store).size());

    AppUser user = new AppUserQuery(80).execute(store).get(0);
    assertEquals("admin", user.permissions);
    UserGame userGame = user.findUserGame(1);
    // Both user disciplines are folded in, the hidden one included.
    assertEquals(2, userGame.disciplines.size());
    UserDiscipline swimming = (UserDiscipline) userGame.disciplines.stream()
        .filter(u -> ((UserDiscipline) u).disciplineId == 100).findFirst().get();
    // Each user discipline carries its joined Discipline row.
    assertEquals("Swimming", swimming.discipline.name);
    assertTrue(swimming.hasPermission("event_contributor"));

    // Fieldsets by seq with their fields by seq; one without fields is kept.
    List<CustomFieldset> fieldsets = new CustomFieldsetQuery(1, CustomFieldset.ContextCode.EVENT).execute(store);
    // Fieldset 94 has another context code and is not returned.
    assertEquals(2, fieldsets.size());
    assertTrue(fieldsets.get(0).getCustomFields().isEmpty());
    assertEquals(92, ((CustomField) fieldsets.get(1).getCustomFields().get(0)).id);
    assertEquals(2, fieldsets.get(1).getCustomFields().size());
  }

  @Test
  public void eventWithTwoDisciplinesHasItsCustomFieldValueOnce() {
    seed();
    Event event = new Event();
    event.id = 20;
    event.gamesId = 1;
    event.title = "Heats";
    CustomFieldValue value = new CustomFieldValue();
    value.id = 21;
    value.customFieldId = 91;
    value.gamesId = 1;
    value.eventId = 20;
    value.values = Arrays.asList("Lane 4");
    store.beginBatch().insert(event).insert(value)
        .insertAll(Arrays.asList(new EventDiscipline(20, 100, 1), new EventDiscipline(20, 101, 1)))
        .commit();
    Event read = new EventQuery(20).execute(store).get(0);
    assertEquals(Arrays.asList("Athletics", "Swimming"), names(read.getEventDisciplines()));
    // Joining two discipline rows must not duplicate the single value row.
    assertEquals(1, read.getCustomFieldValues().size());
  }

  @Test
  public void surveyTitleKeepsItsTextOnAnInstallWithTheIntegerTitleColumn() {
    // The games database as version 32 left it, with an INTEGER survey title column.
    GamesDatabaseHelper helper = new GamesDatabaseHelper(RuntimeEnvironment.getApplication(), false);
    SQLiteDatabase db = helper.getWritableDatabase();
    // Reads the CREATE statement SQLite recorded for the surveys table, so the rebuilt table
    // differs only in the type of its title column.
    String surveysSql = DatabaseUtils.stringForQuery(db,
        "SELECT sql FROM sqlite_master WHERE name = 'surveys'", null);
    db.execSQL("DROP TABLE surveys");
    db.execSQL(surveysSql.replace("survey_title TEXT", "survey_title INTEGER"));
    // Sets the stored schema version named above, then closes the helper before the store writes
    // through the provider.
    db.setVersion(32);
    helper.close();

    seed();
    Survey survey = new SurveyQuery(50).execute(store).get(0);
    // A digit title with a leading zero would come back changed if it were stored as a number; the
    // assertion checks the text survives.
    survey.title = "007";
    store.save(survey);
    assertEquals("007", new SurveyQuery(50).execute(store).get(0).title);
  }

  @Test
  public void disciplineQueries() {
    seed();
    DisciplineQuery all = new DisciplineQuery();
    // Game 1 without special disciplines, so discipline 102 is dropped.
    all.setParams(QueryParams.and(QueryParams.of("discipline_games_id", "1"), QueryParams.of("is_special", "0")));
    assertEquals(Arrays.asList("Athletics", "Swimming"), names(all.execute(store)));
    // All three disciplines of game 1, the special one included.
    assertEquals(3, new GameDisciplineQuery(1).query(store).size());
    // Selects by user 80 and game 1 through the user's own discipline rows.
    assertEquals(Arrays.asList("Athletics", "Swimming"), names(new DisciplineQuery(80, 1, false).execute(store)));
    assertEquals(Arrays.asList("Swimming"), names(new DisciplineQuery(80, 1, true).execute(store)));
    // User 80 has no user game for game 2, so nothing is found.
    assertTrue(new DisciplineQuery(80, 2, false).execute(store).isEmpty());
  }

  @Test
  public void appConfigsAndUserAreStoredByTheirRequests() throws Exception {
    // This test does not call seed(); the requests write their own rows.
    AppConfigsRequest configs = new AppConfigsRequest(store, "7");
    configs.parseJson(new JsonReader(new StringReader(
        "{\"appConfig\":[{\"appConfigId\":1,\"configKey\":\"update.android.version\",\"configValue\":\"63\"},"
            + "{\"appConfigId\":2,\"configKey\":\"app.baseurl\",\"configValue\":\"https://x\"}]}")));
    assertEquals("63", new AppConfigQuery("update.android.version").execute(store).get(0).value);
    // A second sync replaces the table.
    configs.parseJson(new JsonReader(new StringReader(
        "{\"appConfig\":[{\"appConfigId\":3,\"configKey\":\"app.baseurl\",\"configValue\":\"https://y\"}]}")));
    assertTrue(new AppConfigQuery("update.android.version").execute(store).isEmpty());
    assertEquals("https://y", new AppConfigQuery("app.baseurl").execute(store).get(0).value);

    // The parsed user and its nested game are stored as the user and user-game rows that
    // AppUserQuery joins.
    new UserAppRequest(80, store).parseJson(new JsonReader(new StringReader(
        "{\"userApp\":{\"appUserId\":80,\"permissions\":\"admin\",\"games\":"
            + "[{\"userGameId\":81,\"appUserId\":80,\"gameId\":1,\"permissions\":\"transportation_manager\"}]}}")));
    AppUser user = new AppUserQuery(80).execute(store).get(0);
    assertTrue(user.hasPermission("admin"));
    // The game-level permission is separate from the user's own admin permission.
    assertTrue(user.findUserGame(1).hasPermission("transportation_manager"));
  }

  @Test
  public void resourceAccessWriteBackKeepsGameAndKey() {
    seed();
    // An empty response is enough for the request to write the access time back to resource 40.
    new ResourceAccessRequest(40, store).onResponse(new HttpResponse());
    LocalQuery<Resource> featured = new DisciplineResourceQuery();
    // Matches only featured resources of game 1 with the key "guide", so the row must still hold
    // those columns after the write-back.
    featured.setFilter(QueryParams.and(
        QueryParams.equalsBoolean("resource_is_featured", true),
        QueryParams.equalsLong("resource_games_id", 1),
        QueryParams.equal("resource_key", "guide")));
    Resource guide = featured.fetch(store).get(0);
    // lastAccess was set to a positive time.
    assertTrue(guide.lastAccess.getTime() > 0);
    assertEquals(1, guide.gamesId);
  }

  @Test
  public void batchUpsertsDeletesAndRollsBackAsAWhole() {
    seed();
    Game renamed = new Game();
    renamed.id = 2;
    renamed.name = "Beta";
    // save upserts: game 2 keeps its id and takes the new name instead of becoming a second row.
    store.save(renamed);
    assertEquals(Arrays.asList("Beta", "Summer"),
        new GameQuery().execute(store).stream().map(g -> g.name).collect(Collectors.toList()));

    // Contacts are keyed by id and game: the same id in another game is another row.
    Contact other = contact(70, "Ann", "Bee");
    other.gamesId = 2;
    store.newBatch().add(other).commit();
    // Deleting game 2's contacts must leave both game 1 contacts, including the one that shares id
    // 70.
    store.createRequest().delete(Contact.contentUri, QueryParams.ofLong("contact_games_id", 2)).send();
    assertEquals(2, new ContactQuery(1).execute(store).size());

    try {
      // The second delete names a missing column and throws, so the whole transaction rolls back
      // and the first delete is undone.
      store.beginTransaction()
          .delete(Game.contentUri)
          .delete(Location.contentUri, QueryParams.of("no_such_column", "1"))
          .commit();
      fail();
    } catch (SQLiteException expected) {
    }
    // Both games are still there after the rollback.
    assertEquals(2, new GameQuery().execute(store).size());

    // A plain batch deleteAll empties the games table.
    store.beginBatch().deleteAll(Game.contentUri).commit();
    assertTrue(new GameQuery().execute(store).isEmpty());
    // Written to the games database file, not to a throw-away in-memory one.
    assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("games.sqlite").exists());
  }
}
