/*
 * Wraps a sender's id and name as a ChatKit IUser; both come from the constructor and have no
 * setters.
 */
package com.taldarel.support.instantMessenger;

import com.stfalcon.chatkit.commons.models.IUser;

/** The sender of a message as ChatKit sees it. */
public class ImAuthor implements IUser {
    private String id;
    private String name;

    public ImAuthor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
