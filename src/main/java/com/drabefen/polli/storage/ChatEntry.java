/*
 * Holds one chat message's text and a flag marking it as sent by the user.
 */
package com.drabefen.polli.storage;

public class ChatEntry {
    public boolean fromUser;
    public String text;

    public ChatEntry(String text, boolean fromUser) {
        this.text = text;
        this.fromUser = fromUser;
    }
}
