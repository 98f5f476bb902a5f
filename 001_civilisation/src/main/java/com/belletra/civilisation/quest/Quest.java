/*
 * Holds one quest entry as a plain mutable bean that Gson fills by field name when quests.json is
 * parsed into a QuestFile, and writes back by the same names on save. Besides the accessors, two
 * display helpers turn the difficulty and type strings into a chat formatting code and a symbol,
 * and fall back to a neutral value when the string is null or unknown.
 */
package com.belletra.civilisation.quest;

/**
 * Représente une quête définie dans quests.json.
 */
public final class Quest {

    private String id;
    private String name;
    private String description;
    private String type;       // "mine", "kill", "craft", "build", "explore"
    private String difficulty; // "easy", "medium", "hard", "legendary"
    private String period;     // "daily", "monthly"
    private String target;     // resource location ou type d'entité
    /**
     * Stays 0 when the JSON omits the key, because Gson leaves absent primitive fields at their
     * Java default.
     */
    private int    amount;
    private String dimension;
    private boolean no_death;
    /**
     * Snake_case for the same reason as no_death: it must match the "time_limit" JSON key exactly.
     */
    private int    time_limit;
    /**
     * Null when the JSON entry has no "reward" object.
     */
    private QuestReward reward;

    // ------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------

    public String getId()          { return id; }
    public String getName()        { return name; }
    public String getDescription() { return description; }
    public String getType()        { return type; }
    public String getDifficulty()  { return difficulty; }
    public String getPeriod()      { return period; }
    public String getTarget()      { return target; }
    public int    getAmount()      { return amount; }
    public String getDimension()   { return dimension; }
    public boolean isNoDeath()     { return no_death; }
    public int    getTimeLimit()   { return time_limit; }
    public QuestReward getReward() { return reward; }

    // Setters
    public void setId(String id)                 { this.id = id; }
    public void setName(String name)             { this.name = name; }
    public void setDescription(String desc)      { this.description = desc; }
    public void setType(String type)             { this.type = type; }
    public void setDifficulty(String diff)       { this.difficulty = diff; }
    public void setPeriod(String period)         { this.period = period; }
    public void setTarget(String target)         { this.target = target; }
    public void setAmount(int amount)            { this.amount = amount; }
    public void setDimension(String dim)         { this.dimension = dim; }
    public void setNoDeath(boolean noDeath)      { this.no_death = noDeath; }
    public void setTimeLimit(int limit)          { this.time_limit = limit; }
    public void setReward(QuestReward reward)    { this.reward = reward; }

    /**
     * Couleur de la difficulté pour l'affichage GUI.
     */
    public String getDifficultyColor() {
        // Null is mapped to "" because a switch on a null String throws NullPointerException.
        // Matching is case-sensitive, so "Easy" falls to the default grey "§7" just as an unknown
        // value does; "hard" yields red "§c".
        return switch (difficulty == null ? "" : difficulty) {
            case "easy"      -> "§a";
            case "medium"    -> "§e";
            case "hard"      -> "§c";
            case "legendary" -> "§5";
            default          -> "§7";
        };
    }

    /**
     * Icône selon le type de quête.
     */
    public String getTypeIcon() {
        // Uses the same null guard as the colour switch, and any unlisted or differently cased
        // type gets the question-mark icon.
        return switch (type == null ? "" : type) {
            case "mine"    -> "⛏";
            case "kill"    -> "⚔";
            case "craft"   -> "🔨";
            case "build"   -> "🏗";
            case "explore" -> "🗺";
            default        -> "❓";
        };
    }

    @Override
    public String toString() {
        // Includes only the identifying fields; name, difficulty, period and reward are left out.
        return "Quest{id=" + id + ", type=" + type + ", target=" + target + ", amount=" + amount + "}";
    }
}
