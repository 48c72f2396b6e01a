/*
 * Stores and reads identity data in MongoDB through a single client and database opened in the
 * constructor. Every method except shutdown does its driver work inside a CompletableFuture on the
 * default async executor and returns that future. The catalog collections professions, abilities
 * and runes are keyed by system_code. Each identity is one document whose _id is the identity UUID
 * string, with nested properties, stats and slot maps; each session document is keyed by the
 * player UUID string and names the active identity, and logs receives one document per action.
 * Read methods wrap the fetched Document in anonymous interface implementations that read its
 * fields when called.
 */
package io.gitlab.torrotra.common.db.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;
import io.gitlab.torrotra.common.MCIdentityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;

public abstract class MCIdentityMongoDB implements IMCIdentityDB {

    /**
     * One client and one database handle serve every call; collections are looked up by name on
     * each call and are never cached in fields.
     */
    private final MongoClient mongoClient;
    private final MongoDatabase database;

    /**
     * The constructor sends no query and creates no index, so the unique system_code indexes exist
     * only after initializeSchema has run.
     */
    public MCIdentityMongoDB(String uri, String dbName) {
        this.mongoClient = MongoClients.create(uri);
        this.database = mongoClient.getDatabase(dbName);
    }

    @Override
    public void shutdown() {
        if (mongoClient != null) {
            mongoClient.close();
        }
    }

    @Override
    public CompletableFuture<Void> initializeSchema() {
        // Each index is ascending on system_code and unique, so the server rejects a second
        // catalog document with the same code. Calling this again with the same specification
        // leaves the existing indexes in place.
        return CompletableFuture.runAsync(() -> {
            IndexOptions unique = new IndexOptions().unique(true);
            database.getCollection("professions").createIndex(new Document("system_code", 1), unique);
            database.getCollection("abilities").createIndex(new Document("system_code", 1), unique);
            database.getCollection("runes").createIndex(new Document("system_code", 1), unique);
        });
    }

    @Override
    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> col = database.getCollection("professions");
            // $setOnInsert writes the fields only when the upsert inserts. A second call with a
            // new display name changes nothing, so createIdentity can call this freely.
            Document doc = new Document("system_code", systemCode).append("display_name", displayName);
            // The upsert keyed on system_code makes repeated calls idempotent. An existing
            // profession keeps its document and display_name, as on the SQL backends.
            col.updateOne(Filters.eq("system_code", systemCode), new Document("$setOnInsert", doc), new UpdateOptions().upsert(true));
        });
    }

    @Override
    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType abilityType, boolean isGlobal) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> col = database.getCollection("abilities");
            Document doc = new Document("system_code", systemCode)
                    .append("display_name", displayName)
                    .append("ability_type", abilityType.name())
                    .append("is_global", isGlobal);
            // Unlike createProfession, this uses $set, so a repeat call overwrites the stored
            // values. Creating "dash" as non-global and then again as global leaves is_global
            // true. The type is stored as its enum constant name, which getAbilities turns back
            // with valueOf.
            col.updateOne(Filters.eq("system_code", systemCode), new Document("$set", doc), new UpdateOptions().upsert(true));
        });
    }

    @Override
    public CompletableFuture<Collection<Profession>> getProfessions() {
        return CompletableFuture.supplyAsync(() -> {
            List<Profession> list = new ArrayList<>();
            // find() with no filter walks the whole collection. The list is filled completely
            // inside the async task, so later writes do not change the returned collection.
            for (Document doc : database.getCollection("professions").find()) {
                final String code = doc.getString("system_code");
                // Only display_name comes from the stored document. Experience config, base stats
                // and the stats-random value are looked up in MCIdentityManager by code each time
                // a getter is called, not read from the database.
                list.add(new Profession() {
                    @Override public String getSystemCode() { return code; }
                    @Override public String getDisplayName() { return doc.getString("display_name"); }
                    @Override public Map<String, Object> getExpConfig() { return MCIdentityManager.getProfessionExpConfig(code); }
                    @Override public Map<String, Integer> getBaseStats() { return MCIdentityManager.getProfessionBaseStats(code); }
                    @Override public String getStatsRandom() { return MCIdentityManager.getProfessionStatsRandom(code); }
                });
            }
            return list;
        });
    }

    @Override
    public CompletableFuture<Collection<Ability>> getAbilities() {
        return CompletableFuture.supplyAsync(() -> {
            List<Ability> list = new ArrayList<>();
            for (Document doc : database.getCollection("abilities").find()) {
                list.add(new Ability() {
                    @Override public String getSystemCode() { return doc.getString("system_code"); }
                    @Override public String getDisplayName() { return doc.getString("display_name"); }
                    // valueOf throws if the stored name matches no AbilityType constant. A missing
                    // is_global field reads as false.
                    @Override public AbilityType getAbilityType() { return AbilityType.valueOf(doc.getString("ability_type")); }
                    @Override public boolean isGlobal() { return doc.getBoolean("is_global", false); }
                });
            }
            return list;
        });
    }

    @Override
    public CompletableFuture<Collection<Rune>> getRunes() {
        return CompletableFuture.supplyAsync(() -> {
            List<Rune> list = new ArrayList<>();
            // Nothing in this class writes to the runes collection; it is only read here.
            for (Document doc : database.getCollection("runes").find()) {
                list.add(new Rune() {
                    @Override public String getSystemCode() { return doc.getString("system_code"); }
                    @Override public String getDisplayName() { return doc.getString("display_name"); }
                });
            }
            return list;
        });
    }

    @Override
    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        // Make sure the profession exists before the identity is inserted
        return createProfession(key.getProfessionCode(), key.getProfessionCode()).thenRunAsync(() -> {
            MongoCollection<Document> col = database.getCollection("identities");
            Document propsDoc = new Document("level", properties.getLevel())
                    .append("exp", properties.getExp())
                    .append("stat_points", properties.getStatPoints())
                    .append("head_text", properties.getHeadText())
                    .append("model", properties.getModel());
            Document statsDoc = new Document("energy", stats.getEnergy())
                    .append("health", stats.getHealth())
                    .append("food", stats.getFood())
                    .append("strength", stats.getStrength())
                    .append("defense", stats.getDefense())
                    .append("wisdom", stats.getWisdom())
                    .append("luck", stats.getLuck())
                    .append("agility", stats.getAgility())
                    .append("resilience", stats.getResilience());

            // Using the UUID string as _id makes a second createIdentity for the same UUID fail
            // with a duplicate-key error, so unlike createProfession this call is not idempotent.
            // The two slot maps start as empty sub-documents, which the slot setters then fill
            // through dotted paths.
            Document identityDoc = new Document("_id", key.getUniqueId().toString())
                    .append("profession_code", key.getProfessionCode())
                    .append("properties", propsDoc)
                    .append("stats", statsDoc)
                    .append("equipped_abilities", new Document())
                    .append("equipped_runes", new Document());
            col.insertOne(identityDoc);
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            Document doc = database.getCollection("identities").find(Filters.eq("_id", uuid.toString())).first();
            return doc != null ? Optional.<IdentityKey>of(new IdentityKey() {
                // The UUID is the argument passed in, not a value read back from the document.
                @Override public UUID getUniqueId() { return uuid; }
                @Override public String getProfessionCode() { return doc.getString("profession_code"); }
            }) : Optional.<IdentityKey>empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Document doc = database.getCollection("identities").find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("properties")) {
                Document props = doc.get("properties", Document.class);
                return Optional.<IdentityProperties>of(new IdentityProperties() {
                    // Each getter reads from the captured sub-document and falls back to a default
                    // when the field is absent: level 1 and exp and stat_points 0. A missing
                    // identity or missing properties gives Optional.empty instead.
                    @Override public int getLevel() { return props.getInteger("level", 1); }
                    @Override public int getExp() { return props.getInteger("exp", 0); }
                    @Override public int getStatPoints() { return props.getInteger("stat_points", 0); }
                    @Override public String getHeadText() { return props.getString("head_text"); }
                    @Override public String getModel() { return props.getString("model"); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Document doc = database.getCollection("identities").find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("stats")) {
                Document stats = doc.get("stats", Document.class);
                return Optional.<IdentityStats>of(new IdentityStats() {
                    @Override public int getEnergy() { return stats.getInteger("energy", 0); }
                    @Override public int getHealth() { return stats.getInteger("health", 0); }
                    // food falls back to 20 when absent, every other stat to 0. These defaults
                    // apply only inside an existing stats sub-document.
                    @Override public int getFood() { return stats.getInteger("food", 20); }
                    @Override public int getStrength() { return stats.getInteger("strength", 0); }
                    @Override public int getDefense() { return stats.getInteger("defense", 0); }
                    @Override public int getWisdom() { return stats.getInteger("wisdom", 0); }
                    @Override public int getLuck() { return stats.getInteger("luck", 0); }
                    @Override public int getAgility() { return stats.getInteger("agility", 0); }
                    @Override public int getResilience() { return stats.getInteger("resilience", 0); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        return CompletableFuture.supplyAsync(() -> {
            Document doc = database.getCollection("identities").find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("stats")) {
                Document stats = doc.get("stats", Document.class);
                // 0 is returned for an unknown identity, a missing stats sub-document or an absent
                // stat key alike, so callers cannot tell these cases apart. statKey is used as
                // given, with no check against the known stat names.
                return stats.getInteger(statKey, 0);
            }
            return 0;
        });
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Map<Integer, String> map = new HashMap<>();
            Document doc = database.getCollection("identities").find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("equipped_abilities")) {
                Document equipped = doc.get("equipped_abilities", Document.class);
                // Slots are stored as sub-document fields whose names are the slot numbers as
                // strings. setEquippedAbility(id, 3, "dash") yields {"3": "dash"}, which this loop
                // turns back into {3=dash}. A field name that is not an integer would throw
                // NumberFormatException and fail the future.
                for (String key : equipped.keySet()) {
                    map.put(Integer.parseInt(key), equipped.getString(key));
                }
            }
            return map;
        });
    }

    @Override
    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> col = database.getCollection("identities");
            // A null code removes the slot field with $unset rather than storing null, so
            // getEquippedAbilities then omits that slot. There is no upsert, so an unknown
            // identity UUID matches nothing and nothing is written.
            if (abilityCode == null) {
                col.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.unset("equipped_abilities." + slot));
            } else {
                col.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("equipped_abilities." + slot, abilityCode));
            }
        });
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Map<Integer, String> map = new HashMap<>();
            Document doc = database.getCollection("identities").find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("equipped_runes")) {
                Document equipped = doc.get("equipped_runes", Document.class);
                // Same string-to-integer slot decoding as getEquippedAbilities, applied to the
                // rune slots written by setRune.
                for (String key : equipped.keySet()) {
                    map.put(Integer.parseInt(key), equipped.getString(key));
                }
            }
            return map;
        });
    }

    @Override
    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> col = database.getCollection("identities");
            if (runeCode == null) {
                // As with abilities, null clears the slot and an unknown identity leaves the
                // collection unchanged.
                col.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.unset("equipped_runes." + slot));
            } else {
                col.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("equipped_runes." + slot, runeCode));
            }
        });
    }

    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Document doc = database.getCollection("sessions").find(Filters.eq("_id", playerUuid.toString())).first();
            // An absent session document or one without identity_uuid gives empty. A malformed
            // stored UUID string makes fromString throw and fails the future.
            return doc != null && doc.containsKey("identity_uuid") ? 
                   Optional.of(UUID.fromString(doc.getString("identity_uuid"))) : Optional.<UUID>empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Document doc = database.getCollection("sessions").find(Filters.eq("_id", playerUuid.toString())).first();
            if (doc != null && doc.containsKey("identity_uuid")) {
                return Optional.<IdentitySession>of(new IdentitySession() {
                    @Override public UUID getPlayerUniqueId() { return playerUuid; }
                    // identity_uuid is parsed again on every call; content_key is returned as
                    // stored and may be null.
                    @Override public UUID getIdentityUniqueId() { return UUID.fromString(doc.getString("identity_uuid")); }
                    @Override public String getContentKey() { return doc.getString("content_key"); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> col = database.getCollection("sessions");
            // A null identity deletes the whole session document, after which getActiveIdentity
            // and getSession both return empty for that player.
            if (identityUuid == null) {
                col.deleteOne(Filters.eq("_id", playerUuid.toString()));
            } else {
                Document doc = new Document("_id", playerUuid.toString())
                        .append("identity_uuid", identityUuid.toString())
                        .append("content_key", contentKey)
                        .append("equipped_at", new Date());
                // The upsert creates the session on first use and afterwards overwrites
                // identity_uuid, content_key and equipped_at, which is set to the time of this
                // call.
                col.updateOne(Filters.eq("_id", playerUuid.toString()), new Document("$set", doc), new UpdateOptions().upsert(true));
            }
        });
    }

    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return CompletableFuture.runAsync(() -> {
            // Both UUIDs are dereferenced here, so a null for either fails the returned future
            // with NullPointerException and writes no log entry.
            Document log = new Document("player_uuid", playerUuid.toString())
                    .append("identity_uuid", identityUuid.toString())
                    .append("action_type", actionType.name())
                    .append("action_time", new Date());
            database.getCollection("logs").insertOne(log);
        });
    }

    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        return CompletableFuture.runAsync(() -> {
            Document propsDoc = new Document("level", properties.getLevel())
                    .append("exp", properties.getExp())
                    .append("stat_points", properties.getStatPoints())
                    .append("head_text", properties.getHeadText())
                    .append("model", properties.getModel());
            // The whole properties sub-document is replaced, so every field is written from the
            // passed object, including null head text or model. Without upsert, an unknown
            // identity is left absent.
            database.getCollection("identities").updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("properties", propsDoc));
        });
    }

    @Override
    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        return CompletableFuture.runAsync(() -> {
            Document statsDoc = new Document("energy", stats.getEnergy())
                    .append("health", stats.getHealth())
                    .append("food", stats.getFood())
                    .append("strength", stats.getStrength())
                    .append("defense", stats.getDefense())
                    .append("wisdom", stats.getWisdom())
                    .append("luck", stats.getLuck())
                    .append("agility", stats.getAgility())
                    .append("resilience", stats.getResilience());
            // The whole stats sub-document is replaced with the nine values passed in; as in
            // updateProperties, an identity that does not exist is not created.
            database.getCollection("identities").updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("stats", statsDoc));
        });
    }

    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        return CompletableFuture.runAsync(() -> {
            // $inc adds on the server in a single update, and a negative amount subtracts. With
            // strength 5, addStat(id, "strength", 3) leaves 8. A stat field that does not yet
            // exist is created holding the amount.
            database.getCollection("identities").updateOne(Filters.eq("_id", identityUuid.toString()), Updates.inc("stats." + statKey, amount));
        });
    }
}
