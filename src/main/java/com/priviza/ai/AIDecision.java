package com.priviza.ai;

/**
 * Plain data holder for one AI decision. Every field is public and nullable, and the factories
 * fill only some of them.
 */
public class AIDecision {
    public String action;        // Action keyword, e.g. IDLE
    public String speech;        // What he says out loud
    public int targetX, targetY, targetZ;
    public String reasoning;     // Internal reasoning
    public String emote;         // Emote keyword, e.g. SHRUG
    public String status;        // Short status text
    public String movement;      // Movement style
    public String fightTarget;   // Entity name to fight
    public boolean useItem;      // Use the held item

    public static AIDecision idle(String speech) {
        AIDecision d = new AIDecision();
        d.action = "IDLE";
        d.speech = speech;
        d.status = "Thinking...";
        return d;
    }

    /**
     * Still returns IDLE, so callers act as on idle. Only status "Error" and the SHRUG emote set
     * it apart.
     */
    public static AIDecision error(String msg) {
        AIDecision d = new AIDecision();
        d.action = "IDLE";
        d.speech = msg;
        d.status = "Error";
        d.emote = "SHRUG";
        return d;
    }
}
