package com.belletra.civilisation.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData global — un unique EconomyData par monde, partagé entre toutes les dimensions.
 * Stocke : soldes joueurs + catégories/articles du shop + annonces de l'HDV.
 */
public final class EconomyData extends SavedData {

    /**
     * SavedData key and file name in the data storage. Renaming it makes existing saves load as an
     * empty economy.
     */
    public static final String KEY = "civilisation_economy";

    // UUID joueur → solde en Unios (entier long)
    private final Map<UUID, Long> balances = new LinkedHashMap<>();

    // ----- Données shop -----
    /** Catégories dans l'ordre d'insertion. */
    private final List<String> categoryOrder = new ArrayList<>();
    /** Catégorie → liste d'articles. */
    private final Map<String, List<ShopEntry>> shopCategories = new LinkedHashMap<>();

    // ----- Données HDV -----
    /** Annonces actives, dans l'ordre de création. */
    private final List<AuctionListing> auctionListings = new ArrayList<>();
    /** Prochain ID d'annonce à attribuer (monotone croissant, persisté). */
    private long nextListingId = 1L;

    /**
     * Une entrée du shop : un ItemStack avec son prix d'achat (joueur paie) et son prix de rachat
     * (joueur reçoit). sellPrice=0 signifie non rachetable par le shop.
     */
    public record ShopEntry(CompoundTag itemTag, long price, long sellPrice) {
        /**
         * Parsed again from the stored tag on every call, so each caller gets its own stack. An
         * entry whose item no longer resolves comes back as an empty stack.
         */
        public ItemStack getItem(HolderLookup.Provider registries) {
            return ItemStack.parseOptional(registries, itemTag);
        }
        /**
         * Zero and negative resale prices both mean the shop will not buy the item back.
         */
        public boolean isSellable() { return sellPrice > 0; }
    }

    /** Une annonce sur l'HDV : item mis en vente par un joueur à un prix fixe. */
    public record AuctionListing(long id, UUID sellerUUID, String sellerName,
                                  CompoundTag itemTag, long price) {
        /**
         * Builds a fresh stack from the tag on every call; changing it never touches the listing.
         */
        public ItemStack getItem(HolderLookup.Provider registries) {
            return ItemStack.parseOptional(registries, itemTag);
        }
    }

    // ------------------------------------------------------------------ Singleton

    public static EconomyData get(MinecraftServer server) {
        // Always stored on the overworld, so every dimension shares one instance under one key.
        ServerLevel overworld = server.overworld();
        // Loads from disk on first access and builds a new empty instance if nothing is saved.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EconomyData::new, EconomyData::load),
                KEY);
    }

    // ------------------------------------------------------------------ Économie

    public long getBalance(UUID uuid) {
        // Unknown players read as 0 without adding an entry to the map.
        return balances.getOrDefault(uuid, 0L);
    }

    /**
     * Every write goes through here: balances are clamped to at least 0.
     */
    public void setBalance(UUID uuid, long amount) {
        // For example, setting -20 stores 0.
        balances.put(uuid, Math.max(0L, amount));
        setDirty();
    }

    public void addBalance(UUID uuid, long amount) {
        // A negative amount lowers the balance but never below 0. For example, 30 plus -50 stores
        // 0.
        setBalance(uuid, getBalance(uuid) + amount);
    }

    /**
     * Déduit {@code amount} du solde de {@code uuid}.
     * @return false si le solde est insuffisant (aucune modification).
     */
    public boolean subtractBalance(UUID uuid, long amount) {
        // The balance is left untouched on failure. For example, 100 minus 40 stores 60, while 30
        // minus 40 returns false.
        long current = getBalance(uuid);
        if (current < amount) return false;
        setBalance(uuid, current - amount);
        return true;
    }

    /** Retourne une vue immuable de tous les soldes. */
    public Map<UUID, Long> getAllBalances() {
        return Collections.unmodifiableMap(balances);
    }

    // ------------------------------------------------------------------ Shop — catégories

    public List<String> getCategoryOrder() {
        // categoryOrder and the keys of shopCategories always hold the same names; add and remove
        // update both.
        return Collections.unmodifiableList(categoryOrder);
    }

    public boolean addCategory(String name) {
        // Duplicate names are refused so the order list cannot list a category twice.
        if (shopCategories.containsKey(name)) return false;
        categoryOrder.add(name);
        shopCategories.put(name, new ArrayList<>());
        setDirty();
        return true;
    }

    public boolean removeCategory(String name) {
        if (!shopCategories.containsKey(name)) return false;
        // Removes by value, not by index; the category's entries are discarded with it.
        categoryOrder.remove(name);
        shopCategories.remove(name);
        setDirty();
        return true;
    }

    // ------------------------------------------------------------------ Shop — articles

    public List<ShopEntry> getCategoryEntries(String category) {
        // A known category returns the stored list itself, and writing to it skips setDirty. An
        // unknown one returns an immutable empty list.
        return shopCategories.getOrDefault(category, List.of());
    }

    /** Achat seulement (sellPrice = 0). */
    public boolean addShopEntry(String category, ItemStack item, long price,
                                 HolderLookup.Provider registries) {
        return addShopEntry(category, item, price, 0L, registries);
    }

    /**
     * @param price     prix d'achat (joueur paie Unios)
     * @param sellPrice prix de rachat (0 = non rachetable, joueur reçoit Unios)
     */
    public boolean addShopEntry(String category, ItemStack item, long price, long sellPrice,
                                 HolderLookup.Provider registries) {
        List<ShopEntry> entries = shopCategories.get(category);
        if (entries == null) return false;
        // The item is stored as a tag snapshot, so later changes to the caller's stack do not
        // reach the entry.
        CompoundTag tag = (CompoundTag) item.save(registries);
        entries.add(new ShopEntry(tag, price, sellPrice));
        setDirty();
        return true;
    }

    /** Modifie le prix de rachat d'un article existant. Retourne false si l'index est invalide. */
    public boolean setSellPrice(String category, int index, long sellPrice) {
        List<ShopEntry> entries = shopCategories.get(category);
        // Rejects an unknown category or an index outside 0..size-1 without changing anything.
        if (entries == null || index < 0 || index >= entries.size()) return false;
        ShopEntry old = entries.get(index);
        // Records are immutable, so the entry is replaced. The buy price and item are kept.
        entries.set(index, new ShopEntry(old.itemTag(), old.price(), sellPrice));
        setDirty();
        return true;
    }

    public boolean removeShopEntry(String category, int index) {
        List<ShopEntry> entries = shopCategories.get(category);
        // Removing shifts later entries down, so indexes held by open screens point one slot
        // further along.
        if (entries == null || index < 0 || index >= entries.size()) return false;
        entries.remove(index);
        setDirty();
        return true;
    }

    // ------------------------------------------------------------------ Auction House

    /** Retourne une vue lecture seule des annonces actives, dans l'ordre de création. */
    public List<AuctionListing> getAuctionListings() {
        return Collections.unmodifiableList(auctionListings);
    }

    /** Crée une annonce et retourne l'AuctionListing créé (avec son ID). */
    public AuctionListing addListing(UUID sellerUUID, String sellerName,
                                      ItemStack item, long price,
                                      HolderLookup.Provider registries) {
        // Same snapshot as for shop entries: the listing keeps the stack as it was at creation,
        // including its count.
        CompoundTag tag = (CompoundTag) item.save(registries);
        // Post-increment: the first listing gets ID 1 and the counter moves to 2. IDs are never
        // reused after a removal.
        AuctionListing listing = new AuctionListing(nextListingId++, sellerUUID, sellerName, tag, price);
        auctionListings.add(listing);
        setDirty();
        return listing;
    }

    /** Retire et retourne une annonce par son ID, ou null si introuvable. */
    public AuctionListing removeListing(long id) {
        // Linear search; only the first listing with this ID is removed.
        Iterator<AuctionListing> it = auctionListings.iterator();
        while (it.hasNext()) {
            AuctionListing l = it.next();
            if (l.id() == id) {
                it.remove();
                setDirty();
                return l;
            }
        }
        return null;
    }

    /** Retourne l'annonce avec l'ID donné, ou empty si introuvable. */
    public Optional<AuctionListing> findListing(long id) {
        // Returns the listing without removing it.
        return auctionListings.stream().filter(l -> l.id() == id).findFirst();
    }

    // ------------------------------------------------------------------ Sérialisation

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Soldes
        ListTag balancesList = new ListTag();
        // UUIDs are written as strings and read back with UUID.fromString in load.
        balances.forEach((uuid, bal) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("uuid", uuid.toString());
            entry.putLong("balance", bal);
            balancesList.add(entry);
        });
        tag.put("balances", balancesList);

        // Catégories + articles
        ListTag catList = new ListTag();
        // Categories are written in categoryOrder, which is what keeps display order across
        // restarts.
        for (String catName : categoryOrder) {
            CompoundTag catTag = new CompoundTag();
            catTag.putString("name", catName);
            ListTag itemsList = new ListTag();
            // getOrDefault only guards the lookup; both structures are kept in step.
            for (ShopEntry entry : shopCategories.getOrDefault(catName, List.of())) {
                CompoundTag et = new CompoundTag();
                et.put("item", entry.itemTag());
                et.putLong("price", entry.price());
                et.putLong("sellPrice", entry.sellPrice());
                itemsList.add(et);
            }
            catTag.put("items", itemsList);
            catList.add(catTag);
        }
        tag.put("shop_categories", catList);

        // Annonces HDV
        ListTag auctionList = new ListTag();
        for (AuctionListing l : auctionListings) {
            CompoundTag lt = new CompoundTag();
            lt.putLong("id", l.id());
            lt.putString("seller_uuid", l.sellerUUID().toString());
            lt.putString("seller_name", l.sellerName());
            lt.put("item", l.itemTag());
            lt.putLong("price", l.price());
            auctionList.add(lt);
        }
        tag.put("auction_listings", auctionList);
        // Persisted so IDs keep increasing after a restart instead of starting again at 1.
        tag.putLong("next_listing_id", nextListingId);

        return tag;
    }

    /** Factory pour {@link net.minecraft.world.level.saveddata.SavedData.Factory}. */
    public static EconomyData load(CompoundTag tag, HolderLookup.Provider registries) {
        EconomyData data = new EconomyData();

        // Soldes
        ListTag balancesList = tag.getList("balances", Tag.TAG_COMPOUND);
        // Entries with a malformed UUID are skipped; the rest still load.
        for (int i = 0; i < balancesList.size(); i++) {
            CompoundTag entry = balancesList.getCompound(i);
            try {
                UUID uuid = UUID.fromString(entry.getString("uuid"));
                long bal = entry.getLong("balance");
                data.balances.put(uuid, bal);
            } catch (IllegalArgumentException ignored) {}
        }

        // Catégories + articles
        ListTag catList = tag.getList("shop_categories", Tag.TAG_COMPOUND);
        // Entries are rebuilt in saved order, so shop indexes match what was saved.
        for (int i = 0; i < catList.size(); i++) {
            CompoundTag catTag = catList.getCompound(i);
            String catName = catTag.getString("name");
            data.categoryOrder.add(catName);
            List<ShopEntry> entries = new ArrayList<>();
            ListTag itemsList = catTag.getList("items", Tag.TAG_COMPOUND);
            for (int j = 0; j < itemsList.size(); j++) {
                CompoundTag et = itemsList.getCompound(j);
                // Sans "sellPrice", getLong renvoie 0 (non rachetable)
                entries.add(new ShopEntry(et.getCompound("item"), et.getLong("price"),
                                          et.getLong("sellPrice")));
            }
            data.shopCategories.put(catName, entries);
        }

        // Annonces HDV
        ListTag auctionList = tag.getList("auction_listings", Tag.TAG_COMPOUND);
        for (int i = 0; i < auctionList.size(); i++) {
            CompoundTag lt = auctionList.getCompound(i);
            // A listing with a malformed seller UUID is skipped, and its item is not restored
            // anywhere.
            try {
                long id = lt.getLong("id");
                UUID sellerUUID = UUID.fromString(lt.getString("seller_uuid"));
                String sellerName = lt.getString("seller_name");
                CompoundTag itemTag = lt.getCompound("item");
                long price = lt.getLong("price");
                data.auctionListings.add(new AuctionListing(id, sellerUUID, sellerName, itemTag, price));
            } catch (IllegalArgumentException ignored) {}
        }
        // A missing key reads as 0 and is raised to 1, the same start value as a new instance.
        data.nextListingId = tag.getLong("next_listing_id");
        if (data.nextListingId < 1L) data.nextListingId = 1L;

        return data;
    }
}
