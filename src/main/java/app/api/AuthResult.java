/*
 * Plain holder that AuthClient fills from an AuthRequest; games defaults to an empty list.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.Contact;
import app.model.Game;

class AuthResult {

  String error;
  Game game;
  String token;
  Contact user;
  List<Game> games = new ArrayList<>();
  boolean authenticated;
  boolean succeeded;
}
