/*
 * Streams the sign-in reply object and collects its token, error, user, game and games array
 * through callbacks registered once in the constructor. The "user" and "game" objects go to their
 * own ContactParser and GameParser, whose end listeners copy the finished result back. Each object
 * in "games" goes to a separate GameParser, whose end listener appends it. isAuthenticated is
 * derived from the parsed user and game, not read from a JSON field.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.Contact;
import app.model.Game;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class AuthResponseParser extends JsonObjectReader {

  private Contact user;
  private String token;
  private String error;
  private Game game;
  private ContactParser userParser = new ContactParser();
  private GameParser gameParser = new GameParser();
  private List<Game> games = new ArrayList<>();

  AuthResponseParser() {
    registerCallbacks();
  }

  private void registerCallbacks() {
    setStartListener(new JsonObjectReader.ObjectStartListener() {
      @Override
      public void onStart(JsonObjectReader reader) {
        // Token, error and user are cleared when an object starts. The games list is cleared
        // instead when its array starts.
        error = null;
        token = null;
        user = null;
      }
    });

    putHandler("token",
        new StringFieldHandler() {
          @Override
          public void onString(String name, String value) {
            token = value;
          }
        });

    putHandler("error",
        new StringFieldHandler() {
          @Override
          public void onString(String name, String value) {
            error = value;
          }
        });

    putObject("user", userParser);
    userParser.setEndListener(new ObjectEndListener() {
      @Override public void onEnd(JsonObjectReader reader) {
        user = userParser.getContact();
      }
    });

    putObject("game", gameParser);
    gameParser.setEndListener(new ObjectEndListener() {
      @Override public void onEnd(JsonObjectReader reader) {
        game = gameParser.getGame();
      }
    });

    JsonArrayReader jsonGameReader = new JsonArrayReader();
    putArray("games", jsonGameReader);
    jsonGameReader.setStartListener(new JsonArrayReader.ArrayStartListener() {
      @Override
      public void onStart(JsonArrayReader reader) {
        games.clear();
      }
    });

    // A parser of its own, so array items do not overwrite the top-level game filled by
    // gameParser.
    final GameParser gameItemParser = new GameParser();
    gameItemParser.setEndListener(new ObjectEndListener() {
      @Override
      public void onEnd(JsonObjectReader reader) { games.add(gameItemParser.getGame()); }
    });

    jsonGameReader.setObjectHandler(gameItemParser);
  }

  boolean isAuthenticated() {
    // Needs both a user and a game with positive ids; for example, user id 5 with no "game" object
    // gives false.
    return user != null
        && user.id > 0
        && game != null
        && game.id > 0;
  }

  public   String getError() {
    return error;
  }

  Game getGame() {
    return game;
  }

  String getToken() {
    return token;
  }

  Contact getUser() {
    return user;
  }

  List<Game> getGames() {
    return games;
  }
}
