// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the logged-in account.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;

    /** Stand-in constructor (the game's also takes the access token, xuid, client id and account type). */
    public User(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return uuid;
    }
}
