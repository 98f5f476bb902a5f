/*
 * Plain mutable model that Gson maps to and from the root of capture-sync.json, with its alliance
 * list also stored in alliances-sync.json. Every list starts empty, so a JSON key that is absent
 * leaves an empty list.
 */
package com.belletra.civilisation.capture;

import java.util.ArrayList;
import java.util.List;

public final class CaptureSyncData {
    public List<TeamData> teams = new ArrayList<>();
    public List<PlayerData> players = new ArrayList<>();
    public List<ZoneData> zones = new ArrayList<>();
    public List<SubclaimData> subclaims = new ArrayList<>();
    public List<AllianceData> alliances = new ArrayList<>();

    public static final class TeamData {
        public int id;
        public String name;
        /**
         * Gson maps fields by name, so this snake-case field matches a key of the same spelling.
         */
        public String leader_mc_name;
    }

    /**
     * The runtime manager matches name and team case-insensitively.
     */
    public static final class PlayerData {
        public String name;
        public String team;
    }

    public static final class ZoneData {
        public int id;
        public String name;
        public String teamOwner;
        public int minX;
        public int minY;
        public int minZ;
        public int maxX;
        public int maxY;
        public int maxZ;
    }

    /**
     * Horizontal rectangle given by two corners in any order, with no height bounds; zoneId links
     * it to a ZoneData id.
     */
    public static final class SubclaimData {
        public int id;
        public String name;
        public int zoneId;
        public String teamOwner;
        public int x1;
        public int z1;
        public int x2;
        public int z2;
    }

    public static final class AllianceData {
        public String ownerTeam;
        public String targetPlayer;
        public String permission;
    }
}
