// Stand-in for the game class net.minecraft.class_1934 (game mode): a real enum; field_9215 is survival, the stub constants are the other modes the gamemode command accepts.
package net.minecraft;

public enum class_1934 {
    field_9215("survival"),
    stubCreative("creative"),
    stubAdventure("adventure"),
    stubSpectator("spectator");

    private final String stubName;

    class_1934(String name) {
        this.stubName = name;
    }

    public String stubName() {
        return stubName;
    }

    /** The mode with the given command name, or null. */
    public static class_1934 stubByName(String name) {
        for (class_1934 mode : values()) {
            if (mode.stubName.equals(name)) return mode;
        }
        return null;
    }
}
