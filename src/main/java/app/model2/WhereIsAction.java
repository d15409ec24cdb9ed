/*
 * Lists the three possible replies to a follow request.
 */
package app.model2;

/**
 * The user's answer to a player who asks to follow him: only this time, always, or no.
 */
public enum WhereIsAction {
    Accept,
    Always,
    Reject
}
