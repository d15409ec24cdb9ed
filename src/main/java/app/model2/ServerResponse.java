/*
 * Holds the where-is reply in plain public fields with no logic of its own. time is a long so that
 * large millisecond spans fit.
 */
package app.model2;

import java.util.ArrayList;

import model.Player;

/**
 * The where-is answer: the user's code, how long it is valid (milliseconds), and the players who
 * follow the user and whom the user follows.
 */
public class ServerResponse {
    public int code;
    public long time;
    public ArrayList<Player> followers;
    public ArrayList<Player> followings;
}
