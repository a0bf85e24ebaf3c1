// Stand-in for the game's combat manager (the real one ships with the game); only the members the mod calls.
package zombie;

import java.util.*;
import org.joml.Vector3f;
import zombie.characters.*;
import zombie.combat.CombatConfigKey;
import zombie.core.random.Rand;
import zombie.inventory.types.HandWeapon;
import zombie.iso.*;
import zombie.iso.objects.*;
import zombie.network.*;
import zombie.network.fields.hit.Hit;
import zombie.network.packets.INetworkPacket;
import zombie.vehicles.BaseVehicle;

public class CombatManager {
    private static final CombatManager INSTANCE = new CombatManager();
    public static boolean pvp = true;

    public static class HitData {
        public final byte head;
        public final boolean legs, critical, pierced, ranged;

        public HitData(byte head, boolean legs, boolean critical, boolean pierced, boolean ranged) {
            this.head = head; this.legs = legs; this.critical = critical; this.pierced = pierced; this.ranged = ranged;
        }

        public boolean isPiercedTargetDamageReduction() { return pierced; }
    }

    public static class TargetHitList {
        public final IsoObject target;
        public final List<Hit> hits;

        public TargetHitList(IsoObject target, List<Hit> hits) { this.target = target; this.hits = hits; }
    }

    public static class CombatConfig {
        private final EnumMap<CombatConfigKey, Float> values = new EnumMap<>(CombatConfigKey.class);
        public float get(CombatConfigKey key) { return values.getOrDefault(key, 0f); }
        public void set(CombatConfigKey key, float value) { values.put(key, value); }
    }

    private final CombatConfig config = new CombatConfig();
    private final ArrayList<IsoObject> objectHitList = new ArrayList<>();
    // Calls with no other effect, as {name, args...}.
    public final List<Object[]> calls = new ArrayList<>();
    public int updates;

    private void rec(Object... call) { calls.add(call); }

    private CombatManager() {
        config.set(CombatConfigKey.PIERCING_BULLET_DAMAGE_REDUCTION, 2f);
        config.set(CombatConfigKey.HEAD_HIT_DAMAGE_SPLIT_MODIFIER, 3f);
        config.set(CombatConfigKey.LEG_HIT_DAMAGE_SPLIT_MODIFIER, 0.5f);
    }

    public static CombatManager getInstance() { return INSTANCE; }
    public CombatConfig getCombatConfig() { return config; }

    public static boolean checkPVP(IsoGameCharacter attacker, IsoGameCharacter target, boolean melee) {
        return pvp || !(attacker instanceof IsoPlayer && target instanceof IsoPlayer);
    }

    public void attackCollisionCheck(IsoPlayer attacker, HandWeapon weapon, boolean ignoreSuccess) {
        calculateHitInfoList(attacker, weapon);
        CheckObjectHit(attacker, weapon);
        addTracerEffect(attacker, weapon);
        ArrayList<TargetHitList> hits = new ArrayList<>();
        for (IsoMovingObject o : attacker.getHitInfoList()) {
            Hit hit = new Hit();
            float damage = Rand.Next(weapon.getMinDamage(), weapon.getMaxDamage());
            if (o instanceof IsoGameCharacter c) {
                processHit(weapon, attacker, c);
                hit.hitDamage = c.Hit(weapon, attacker, damage, false, 1f);
            } else if (o instanceof BaseVehicle v) v.processHit(attacker, weapon, damage);
            hits.add(new TargetHitList(o, new ArrayList<>(List.of(hit))));
        }
        addPlacedItemHits(hits, attacker, weapon);
        if (GameClient.client && !hits.isEmpty())
            INetworkPacket.send(PacketTypes.PacketType.PlayerHit, attacker, weapon, hits, new ArrayList<>());
    }

    // Targets in the weapon's cone, nearest first; windows one tile ahead go to objectHitList.
    public void calculateHitInfoList(IsoGameCharacter attacker, HandWeapon weapon) {
        attacker.clearHitInfo();
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return;
        ArrayList<IsoMovingObject> list = attacker.getHitInfoList();
        float fx = attacker.getForwardDirectionX(), fy = attacker.getForwardDirectionY();
        for (IsoMovingObject o : cell.getObjectList()) {
            float dx = o.getX() - attacker.getX(), dy = o.getY() - attacker.getY(), d = (float) Math.hypot(dx, dy);
            if (o != attacker && !(o instanceof IsoGameCharacter c && c.isDead()) && d > 0 && d <= weapon.getMaxRange()
                    && Math.abs(o.getZ() - attacker.getZ()) < 1 && (dx * fx + dy * fy) / d > 0.95f) list.add(o);
        }
        list.sort(Comparator.comparingDouble(attacker::DistToSquared));
        while (list.size() > Math.max(1, weapon.getMaxHitCount())) list.remove(list.size() - 1);
        IsoGridSquare ahead = cell.getGridSquare((int) Math.floor(attacker.getX() + fx),
                (int) Math.floor(attacker.getY() + fy), (int) Math.floor(attacker.getZ()));
        if (ahead != null) for (IsoObject o : ahead.getObjects()) if (o instanceof IsoWindow) objectHitList.add(o);
    }

    public void CheckObjectHit(IsoGameCharacter attacker, HandWeapon weapon) {
        for (IsoObject o : objectHitList) {
            if (!(o instanceof IsoWindow w)) rec("objectHit", o);
            else if (!w.isDestroyed()) { w.addBrokenGlass(attacker); w.smashWindow(); }
        }
        objectHitList.clear();
    }

    public void addTracerEffect(IsoGameCharacter attacker, HandWeapon weapon) {
        float r = weapon.getMaxRange();
        IsoBulletTracerEffects.getInstance().addEffect(attacker, r, attacker.getX() + attacker.getForwardDirectionX() * r,
                attacker.getY() + attacker.getForwardDirectionY() * r, attacker.getZ(), null);
    }

    public void addPlacedItemHits(List<TargetHitList> hits, IsoPlayer attacker, HandWeapon weapon) {
        IsoGridSquare sq = attacker.getSquare();
        IsoObject item = sq == null ? null
                : getNearestPlacedItem(sq, new Vector3(attacker.getX(), attacker.getY(), attacker.getZ()), hits);
        if (item != null) hits.add(new TargetHitList(item, new ArrayList<>(List.of(new Hit()))));
    }

    // A placed item: an object with the "PlacedItem" property that is not in the hit list yet.
    private static IsoObject getNearestPlacedItem(IsoGridSquare square, Vector3 pos, List<TargetHitList> hits) {
        for (IsoObject o : square.getObjects())
            if (o.getProperties().has("PlacedItem") && hits.stream().noneMatch(h -> h.target == o)) return o;
        return null;
    }

    public void update() { updates++; }

    public int processHit(HandWeapon weapon, IsoPlayer player, IsoGameCharacter target) {
        return processHit(weapon, player, target, Rand.Next(4));
    }

    // Locations: 0 and 1 torso, 2 head, 3 legs.
    private int processHit(HandWeapon weapon, IsoPlayer player, IsoGameCharacter target, int location) {
        target.setLastHitLocation(location);
        return location;
    }

    public HitData calculateHitData(IsoLivingCharacter attacker, HandWeapon weapon, IsoMovingObject target, boolean ignore) {
        int loc = Rand.Next(4);
        return new HitData((byte) (loc == 2 ? 1 : 0), loc == 3, attacker instanceof IsoPlayer p && p.isCriticalHit(),
                false, weapon != null && weapon.isAimedFirearm());
    }

    public boolean hitIsoGridSquare(IsoGridSquare square, Vector3f pos, boolean bullet) {
        rec("hitIsoGridSquare", square, new Vector3f(pos), bullet);
        return false;
    }

    public void applyMeleeEnduranceLoss(IsoPlayer player, IsoGameCharacter target, HandWeapon weapon, float damage) {
        rec("applyMeleeEnduranceLoss", player, target, weapon, damage);
    }

    public void processMaintenanceCheck(IsoPlayer player, HandWeapon weapon, IsoObject target) {
        rec("processMaintenanceCheck", player, weapon, target);
    }

    public void splash(IsoGameCharacter target, HandWeapon weapon, IsoPlayer player) {
        rec("splash", target, weapon, player);
    }
}
