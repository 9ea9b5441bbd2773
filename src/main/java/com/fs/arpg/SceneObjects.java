/*
 * Keeps the scene's units, plain objects and projectiles in fixed 80-slot arrays, with units also
 * indexed by label so that actorsByName.size() is the unit count. updateActors, updateProjectiles
 * and updateCollisions advance these lists and test them against each other. A removal swaps the
 * last entry into the freed slot, so any loop that removes steps back one index. Removed units
 * that respawn wait in a pending queue, holding a start tick or a parked marker of -1, until
 * updateActors or flushDelayed adds them back. Role data, presets and controllers are loaded on
 * demand and cached by id, and save and load write and read the lists in one fixed order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 管理地图场景中的对象（角色、场景物件、投射物）
 * 是一个单例类，提供对场景对象的增删改查等操作
 */
public final class SceneObjects {
    /**
     * 按ID缓存Actor数据文件，避免重复加载
     */
    ObjectTable unitTypeCache;
    
    /**
     * 按ID缓存已加载的Controller
     */
    private ObjectTable controllerCache;
    
    /**
     * Actor预设文件（LevelConfig）缓存
     */
    private ObjectTable presetCache;
    
    /**
     * 以名称索引的场景角色列表
     */
    Hashtable actorsByName;
    
    /**
     * 活动的Actor列表
     */
    Unit[] actors;
    
    /**
     * 暂停时不恢复待处理的Actor
     */
    boolean paused;
    
    /**
     * 场景中常规对象列表
     */
    ActorNode[] objects;
    
    /**
     * objects中的对象数量
     */
    int objectCount;
    
    /**
     * 待添加的Actor列表
     */
    Unit[] pendingActors;
    
    /**
     * 待添加Actor的时间戳数组
     */
    private int[] pendingTimes;
    
    /**
     * 待添加Actor的数量
     */
    int pendingCount;
    
    /**
     * 投射物列表
     */
    Projectile[] projectiles;
    
    /**
     * 投射物的数量
     */
    int projectileCount;
    
    /**
     * 当前聚焦的Actor对象
     */
    Unit focusActor;
    
    /**
     * 常用Rect对象，避免每次都创建
     */
    Rect scratchRect;
    
    /**
     * 常用Rect对象，避免每次都创建
     */
    Rect tempRect;
    
    /**
     * 常用Rect对象，用于碰撞检测
     */
    private Rect zoneRect;
    /**
     * Holds the single instance that getInstance creates; reset clears its lists but keeps the
     * object.
     */
    private static SceneObjects instance = null;

    // 存档标志，读档后清除
    static boolean carryingEnabled;

    /**
     * The first call builds the instance, and the private constructor runs reset, so the manager
     * starts with empty lists.
     */
    public static SceneObjects getInstance() {
        if (instance == null) {
            instance = new SceneObjects();
        }
        return instance;
    }

    /**
     * Makes actor the focus only when its type is focusable and it is active; otherwise the
     * current focus is kept.
     */
    private void updateFocus(Unit actor) {
        if (!actor.unitType.focusable || !actor.active) {
            return;
        }
        this.focusActor = actor;
    }

    /**
     * The three scratch rectangles are created once and shared by the collision queries, so their
     * contents are only meaningful within one call. The role archive pairs an index file with a
     * package file and backs openStream.
     */
    private SceneObjects() {
        this.scratchRect = new Rect();
        this.tempRect = new Rect();
        this.zoneRect = new Rect();
        this.roleArchive = new PackageArchive("/role.idx", "/role.pkg");
        this.reset();
    }

    /**
     * 重置场景对象管理器
     */
    public final void reset() {
        // Each cache is rebuilt empty, so data loaded before reset is fetched again on the next
        // lookup; paused is not touched and keeps its value.
        this.unitTypeCache = new ObjectTable(30);
        this.controllerCache = new ObjectTable(30);
        this.presetCache = new ObjectTable(30);
        this.actorsByName = new Hashtable();
        // Every list gets 80 slots and nothing grows them, so adding an 81st unit, object,
        // projectile or pending entry throws ArrayIndexOutOfBoundsException.
        this.actors = new Unit[80];
        this.pendingActors = new Unit[80];
        this.pendingTimes = new int[80];
        this.pendingCount = 0;
        this.objectCount = 0;
        this.objects = new ActorNode[80];
        this.projectiles = new Projectile[80];
        this.projectileCount = 0;
        this.focusActor = null;
    }

    /**
     * role.idx/role.pkg资源包
     */
    private PackageArchive roleArchive;

    /**
     * Delegates to the role archive opened in the constructor.
     */
    public final DataInputStream openStream(String path) {
        return this.roleArchive.readStream(path);
    }

    /**
     * 解析文件名以获取ID
      */
    public static short parseRoleId(String fileName) {
        // Drops the first four and last four characters, so "role12.dat" gives "12" and then 12. A
        // non-numeric middle throws NumberFormatException, and the short cast wraps values above
        // 32767, e.g. 40000 becomes -25536.
        String name = fileName.substring(4, fileName.length() - 4);
        return (short) Integer.parseInt(name);
    }

    /**
     * 由ID生成文件名
     */
    private static String buildRoleFileName(short id) {
        // Inverse of parseRoleId: id 12 gives "role12.dat", and a negative id keeps its minus
        // sign, as in "role-5.dat".
        StringBuffer sb = new StringBuffer("role");
        sb.append(id);
        sb.append(".dat");
        return sb.toString();
    }

    /**
     * 按名称获取Actor数据文件
     */
    public final SpriteData getUnitTypeByName(String fileName) {
        // The cache key is the parsed id, shared with getUnitTypeById, so "role12.dat" and id 12
        // return the same SpriteData; the file is loaded only on the first miss.
        short id = parseRoleId(fileName);
        SpriteData data = (SpriteData) this.unitTypeCache.get(id);
        if (data == null) {
            data = new SpriteData();
            data.id = id;
            data.load(fileName);
            this.unitTypeCache.put(id, data);
        }
        return data;
    }

    /**
     * 按名称获取Actor预设文件
     */
    public final LevelConfig getPresetByName(String fileName) {
        short id = parseRoleId(fileName);
        LevelConfig preset = (LevelConfig) this.presetCache.get(id);
        if (preset == null) {
            preset = new LevelConfig();
            // The preset stores the role id in its roleId field. save writes it back from there,
            // and load resolves it through getPresetById.
            preset.roleId = id;
            preset.loadConfig(fileName);
            this.presetCache.put(id, preset);
        }
        return preset;
    }

    /**
     * 按ID获取Actor预设文件
     */
    private LevelConfig getPresetById(short id) {
        // Uses the same cache as getPresetByName, so a preset first loaded by file name is reused
        // when load refers to it by id.
        LevelConfig preset = (LevelConfig) this.presetCache.get(id);
        if (preset == null) {
            String fileName = buildRoleFileName(id);
            preset = new LevelConfig();
            preset.roleId = id;
            preset.loadConfig(fileName);
            this.presetCache.put(id, preset);
        }
        return preset;
    }

    /**
     * 按ID获取Actor数据文件
     */
    public final SpriteData getUnitTypeById(short id) {
        SpriteData data = (SpriteData) this.unitTypeCache.get(id);
        if (data == null) {
            String fileName = buildRoleFileName(id);
            data = new SpriteData();
            data.id = id;
            data.load(fileName);
            this.unitTypeCache.put(id, data);
        }
        return data;
    }

    /**
     * 按ID获取Controller
     */
    public final Controller getControllerById(short id) {
        // Unlike the sprite and preset loaders, this loader does not store the id on the
        // Controller; the id serves only as the cache key and the source of the file name.
        Controller controller = (Controller) this.controllerCache.get(id);
        if (controller == null) {
            String fileName = buildRoleFileName(id);
            controller = new Controller();
            controller.load(fileName);
            this.controllerCache.put(id, controller);
        }
        return controller;
    }

    /**
     * 向场景添加常规对象
     */
    public final void addObject(ActorNode obj) {
        // Appends without a bound check; objectCount is always the next free slot.
        this.objects[this.objectCount] = obj;
        this.objectCount++;
    }

    /**
     * 按名称查找场景对象
     */
    public final ActorNode findObject(String name) {
        // A linear search by label that returns the first match in list order, or null. Every slot
        // below objectCount must be non-null, because label is dereferenced.
        for (int i = 0; i < this.objectCount; i++) {
            if (this.objects[i].label.equals(name)) {
                return this.objects[i];
            }
        }
        return null;
    }

    /**
     * 删除场景对象
     */
    public final void removeObject(ActorNode obj) {
        // objectCount drops only when the object was found; removeElement has already moved the
        // last object into the gap, so list order is not kept.
        boolean found = removeElement(this.objects, this.objectCount, obj);
        if (found && this.objectCount > 0) {
            this.objectCount--;
        }
    }

    /**
     * 向场景添加Actor
     */
    public final void addActor(Unit actor) {
        // The next free slot is taken from the hashtable's size, so actors stays in step with
        // actorsByName only while labels are unique. A repeated label replaces the map entry
        // without growing it, and the next add reuses this slot.
        int index = this.actorsByName.size();
        this.actors[index] = actor;
        if (actor.unitType.focusable) {
            updateFocus(actor);
        }
        this.actorsByName.put(actor.label, actor);
    }

    private void scheduleRespawn(Unit actor) {
        // Stamps the entry with the current tick; updateActors restores it once 600 ticks have
        // passed, e.g. an entry queued at 1000 returns at tick 1600 or later.
        int index = this.pendingCount;
        this.pendingTimes[index] = Clock.ticks;
        this.pendingActors[index] = actor;
        this.pendingCount++;
    }

    private void queueParked(Unit actor) {
        // The -1 time marks a parked entry, which the timed restore in updateActors skips.
        this.pendingTimes[this.pendingCount] = -1;
        this.pendingActors[this.pendingCount] = actor;
        this.pendingCount++;
    }

    /**
     * 从场景中删除Actor
     */
    public final void removeActor(Unit actor) {
        // The count is read before the map entry is removed, because removeElement needs the old
        // length to find the last slot it moves into the gap.
        int count = this.actorsByName.size();
        this.actorsByName.remove(actor.label);
        removeElement(this.actors, count, actor);
        // When the focus leaves, the remaining list is scanned, and the last focusable actor
        // found, active or not, becomes the new focus; if none is found, the focus stays null.
        if (actor == this.focusActor) {
            this.focusActor = null;
            count = this.actorsByName.size();
            for (int i = 0; i < count; i++) {
                Unit other = this.actors[i];
                if (other.unitType.focusable) {
                    this.focusActor = other;
                }
            }
        }
    }

    /**
     * 查找当前场景中的Actor对象
     */
    public final Unit findActor(String name) {
        return (Unit) this.actorsByName.get(name);
    }

    /**
     * 更新角色状态
     */
    public final void updateActors() {
        // The count is re-read after each act, so the loop bound follows any adds or removals
        // made during the call.
        int count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit actor = this.actors[i];
            if (actor != null) {
                actor.act();
                count = this.actorsByName.size();
            }
        }
        // 销毁需要移除的Actor
        for (int i = 0; i < this.actorsByName.size(); i++) {
            Unit actor = this.actors[i];
            if (actor.isMarkedForRemoval()) {
                // destroyActor swaps the last unit into slot i, so i is stepped back to check that
                // unit; the loop bound is re-read because the list shrinks.
                this.destroyActor(actor);
                i--;
            }
        }
        // 事件未结束或暂停时不恢复待处理Actor
        boolean busy = Game.eventScript != null && !Game.eventScript.isFinished();
        // A running event script or the paused flag holds back every restore this frame; the
        // removals above have already happened.
        if (busy || this.paused) {
            return;
        }
        for (int i = 0; i < this.pendingCount; i++) {
            Unit a = this.pendingActors[i];
            // Parked entries (negative time) are skipped, as are entries younger than 600
            // ticks.
            if (this.pendingTimes[i] < 0 || Clock.ticks - this.pendingTimes[i] < 600) {
                continue;
            }
            // 用最后一项填补空位
            // The time is moved from the last slot before removeElement moves the actor from that
            // same slot, so times and actors stay paired.
            this.pendingTimes[i] = this.pendingTimes[this.pendingCount-1];
            this.pendingTimes[this.pendingCount-1] = 0;
            boolean found = removeElement(this.pendingActors, this.pendingCount, a);
            if (found && this.pendingCount > 0) {
                this.pendingCount--;
            }

            // 重新加入场景
            a.resetMoveState();
            a.isPaused = true;
            // A restored unit goes through addActor, so it takes the last slot and may become the
            // focus; i-- rechecks the pending entry swapped into slot i.
            this.addActor(a);
            i--;
        }
    }

    /**
     * 更新投射物状态
     */
    public final void updateProjectiles() {
        // projectileCount is read on each pass, so the bound shrinks as projectiles are removed.
        for (int i = 0; i < this.projectileCount; i++) {
            Projectile proj = this.projectiles[i];
            // The projectile moves first, and is removed in the same frame it reports not alive.
            // The i-- rechecks the swapped-in entry.
            proj.act();
            if (!proj.alive) {
                this.removeProjectile(proj);
                i--;
                Game.frontLayer.remove(proj);
            }
        }
    }

    final void clearProjectileFlags() {
        // This only clears the flags. The projectiles stay listed until updateProjectiles removes
        // them.
        for (int i = 0; i < this.projectileCount; i++) {
            Projectile proj = this.projectiles[i];
            proj.alive = false;
        }
    }

    final void resetScene() {
        // The battle, the focus and the trigger cooldowns are cleared before any unit is dropped.
        Game.battle.clear();
        this.focusActor = null;
        TriggerScript.clearCooldowns();
        // 重置主角状态

        Hero hero = Game.hero;
        hero.stageLocked = false;
        hero.inStage = false;
        hero.inSuper = false;
        // 移除kind不为3的活动角色
        for (int i = 0; i < this.actorsByName.size(); i++) {
            Unit actor = this.actors[i];
            // Units of kind 3 and inactive units stay. Each other unit leaves its queue, and its
            // shadow leaves the back layer. Unlike in destroyActor, it is neither queued for
            // respawn nor unloaded. i-- rechecks the unit swapped into slot i.
            if (actor.kind != 3 && actor.active) {
                this.removeActor(actor);
                actor.removeFromQueue();
                Game.backLayer.remove(actor.shadow);
                i--;
            }
        }
        // 清除所有投射物
        for (int i = 0; i < this.projectileCount; i++) {
            // The projectiles are only flagged here. updateProjectiles removes them from this list on
            // its next pass.
            Projectile proj = this.projectiles[i];
            Game.frontLayer.remove(proj);
            proj.alive = false;
        }
        // 重置战斗阶段和主角状态
        Game.battle.setPhase(0);
        Game.hero.state = 2;
        Game.hero.beginAction();
    }

    /**
     * 从场景中移除Actor，可重生的放入延迟队列
     */
    public final void destroyActor(Unit actor) {
        // Removal comes before removeFromQueue, so the actor is no longer listed while its hook runs.
        this.removeActor(actor);
        actor.removeFromQueue();
        // Units that respawn are kept for a timed respawn through the pending queue. All others
        // are reloaded instead.
        if (actor.respawns()) {
            this.scheduleRespawn(actor);
        } else {
            actor.unload();
        }

    }

    /**
     * Checks a move of actor to (newX,newY) against units and then against objects. It returns
     * true when nothing blocks. Otherwise it returns false after rewriting targetX/targetY to stop
     * short of the blocker, or to the current position when that stop tile is not passable.
     */
    public final boolean resolveMove(Actor actor, int newX, int newY) {
        int direction = actor.facing;
        SceneObjects scene = this;
        if (direction <= 1) { // 上下移动
            // The sweep box runs from the current position to the new one, padded 5 on x for
            // facing 0 or 1 and 4 on y otherwise.
            scene.scratchRect.set(actor.posX - 5, actor.posY, newX + 5, newY);
        } else {
            scene.scratchRect.set(actor.posX, actor.posY - 4, newX, newY + 4);
        }

        Unit blocker = null;
        int count = scene.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit other = scene.actors[i];
            // 排除类型201、206及未激活的对象
            if (other.unitType.id == 0xC9 ||
                other.unitType.id == 0xCE ||
                !other.active) {
                continue;
            }
            // Solid units that are hostile or of a passable type never block.
            if ((other.hostile || other.unitType.canPass) && other.solid) {
                continue;
            }
            // 只检查可穿越或没有技能的对象
            if (!(other.unitType.canPass || other.unitType.zones.length == 0)) {
                continue;
            }
            // 排除状态5的对象
            if (other.state == 5) {
                continue;
            }
            // 排除状态3的对象
            if (other.state == 3) {
                continue;
            }
            // 排除summonMode为0的召唤对象
            if (other.isSummoned && other.unitType.summonMode == 0) {
                continue;
            }
            // 非solid对象按自身碰撞框检测
            if (!other.solid) {
                // A non-solid unit blocks only when its body box contains the destination. The
                // actor then stays where it is, and the search ends at once.
                other.getBodyBox(scene.tempRect);
                scene.tempRect.translate(other.posX, other.posY);
                if (scene.tempRect.contains(newX, newY)) {
                    actor.targetX = actor.posX;
                    actor.targetY = actor.posY;
                    return false;
                }
            } else {
                // A solid unit occupies a 10 by 8 box around its position. Among the boxes hit by
                // the sweep, facing decides which one is kept: 0 keeps the larger posY, 1 the
                // smaller, 2 the larger posX, and any other facing the smaller posX.
                scene.tempRect.set(other.posX - 5, other.posY - 4, other.posX + 5, other.posY + 4);
                if (scene.scratchRect.intersects(scene.tempRect)) {
                    if (blocker == null) {
                        blocker = other;
                        continue;
                    }
                    if (direction == 0) {
                        blocker = blocker.posY < other.posY ? other : blocker;
                        continue;
                    }
                    if (direction == 1) {
                        blocker = blocker.posY > other.posY ? other : blocker;
                        continue;
                    }
                    if (direction == 2) {
                        blocker = blocker.posX < other.posX ? other : blocker;
                        continue;
                    }
                    blocker = blocker.posX > other.posX ? other : blocker;
                }
            }
        }
        if (blocker != null) {
            if (actor.posX != actor.targetX) {
                // The target is set one pixel beyond the blocker's box on the actor's side, and
                // only on an axis the actor is moving along: with a blocker at x=100, an actor at
                // x=120 gets targetX 106 and one at x=80 gets 94.
                actor.targetX = actor.posX > blocker.posX ? blocker.posX + 5 + 1 : blocker.posX - 5 - 1;
            }
            if (actor.posY != actor.targetY) {
                actor.targetY = actor.posY > blocker.posY ? blocker.posY + 4 + 1 :  blocker.posY - 4 - 1;
            }
            // 目标格不可通行时停在原地

            if (!Game.tileMap.isPassable(actor.targetX >> 4, actor.targetY >> 4)) {
                actor.targetX = actor.posX;
                actor.targetY = actor.posY;
            }
            return false;
        }
        // Objects are checked only when no unit blocked; scratchRect is reused here because the
        // sweep box is no longer needed.
        for (int i = 0; i < this.objectCount; i++) {
            ActorNode obj = this.objects[i];
            if (obj.active) {
                obj.getBodyBox(this.scratchRect);
                this.scratchRect.translate(obj.posX, obj.posY);
                if (this.scratchRect.contains(newX, newY)) {
                    if (actor.posX != actor.targetX) {
                        // The target is put 2 pixels outside the body box: with left 50 and right
                        // 70, an actor at x=80 gets targetX 72 and one at x=40 gets 48.
                        actor.targetX = actor.posX > this.scratchRect.right ?
                            this.scratchRect.right + 2 :
                            this.scratchRect.left - 2;
                    }
                    if (actor.posY != actor.targetY) {
                        actor.targetY = actor.posY > this.scratchRect.bottom ?
                            this.scratchRect.bottom + 2 :
                            this.scratchRect.top - 2;
                    }
                    if (!Game.tileMap.isPassable(actor.targetX >> 4, actor.targetY >> 4)) {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests whether a 10 by 4 footprint ending at y fits at (x,y). It fails on the same-shaped
     * footprint of any active unit that is not both hostile and solid, or when an active object's
     * body box contains the point.
     */
    public final boolean isAreaFree(int x, int y) {
        this.scratchRect.set(x - 5, y - 4, x + 5, y);

        int count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit other = this.actors[i];
            // 跳过不参与碰撞及未激活的对象
            if ((other.hostile && other.solid)
                ||!other.active) {
                continue;
            }
            this.tempRect.set(other.posX - 5, other.posY - 4,
                other.posX + 5, other.posY);
            if (this.scratchRect.intersects(this.tempRect)) {
                return false;
            }
        }
        for (int i = 0; i < this.objectCount; i++) {
            ActorNode obj = this.objects[i];
            if (obj.active) {
                // scratchRect is overwritten for each object; the unit pass above has finished
                // with it.
                obj.getBodyBox(this.scratchRect);
                this.scratchRect.translate(obj.posX, obj.posY);
                if (this.scratchRect.contains(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides whether actor may stand at (newX,newY). A non-solid actor's body box must always
     * miss the hero's footprint, and outside battle that is the only test.
     */
    public final boolean canPlaceActor(Unit actor, int newX, int newY) {
        SceneObjects scene = this;
        if (!actor.solid) {
            actor.getBodyBox(scene.scratchRect);
            scene.scratchRect.translate(newX, newY);
            // 不能与主角重叠
            scene.tempRect.set(Game.hero.posX - 5, Game.hero.posY - 4,
                       Game.hero.posX + 5, Game.hero.posY);
            if (scene.scratchRect.intersects(scene.tempRect)) {
                return false;
            }
        }
        if (!Game.battle.battleActive) {
            return true;
        } else {
            // In battle, a 10 by 4 footprint at the new point must miss every other active,
            // undefeated unit on the same side.
            scene.scratchRect.set(newX - 5, newY - 4, newX + 5, newY);
            int count = scene.actorsByName.size();
            for (int i = 0; i < count; i++) {
                Unit other = scene.actors[i];
                if (actor == other || !other.active) {
                    continue;
                }
                if (other.isDefeated()) {
                    continue;
                }
                // During battle only units on the same side, not defeated, block each other.
                if (actor.hostile != other.hostile) {
                    continue;
                }
                scene.tempRect.set(other.posX - 5, other.posY - 4, other.posX + 5, other.posY);
                if (scene.scratchRect.intersects(scene.tempRect)) {
                    return false;
                }
            }
            // Types that can pass skip the hero and object tests. Every other type must also miss
            // the hero's footprint and any active object's body box that holds the new point.
            if (actor.unitType.canPass) {
                return true;
            } else {
                scene.tempRect.set(Game.hero.posX - 5, Game.hero.posY - 4,
                                 Game.hero.posX + 5, Game.hero.posY);
                if (scene.scratchRect.intersects(scene.tempRect)) {
                    return false;
                }
                for (int i = 0; i < objectCount; i++) {
                    ActorNode obj = objects[i];
                    if (obj.active) {
                        obj.getBodyBox(scene.scratchRect);
                        scene.scratchRect.translate(obj.posX, obj.posY);
                        if (scene.scratchRect.contains(newX, newY)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    }

    public final void addProjectile(Projectile effect) {
        // There is no capacity check, so projectileCount must stay below 80.
        this.projectiles[this.projectileCount] = effect;
        this.projectileCount++;
        // hostile is true only when the shooter is a Unit marked hostile; a projectile from any
        // other shooter is non-hostile.
        effect.hostile = effect.shooter instanceof Unit && ((Unit) effect.shooter).hostile;
    }

    public final void clearTargets() {
        int count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit actor = this.actors[i];
            // Only the carrier link is cleared on each listed unit.
            actor.carrier = null;
        }
    }

    /**
     * 返回碰撞框包含指定演员位置的其他演员
     */
    public final Actor findCollidingActor(Actor actor) {
        // A new Rect is allocated per call, so the shared scratch rectangles are left untouched.
        // The first unit in list order whose body box contains the actor's position is returned,
        // or null if there is none.
        Rect rect = new Rect();
        int count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit other = this.actors[i];
            if (other == actor) {
                continue;
            }
            other.getBodyBox(rect);
            rect.translate(other.posX, other.posY);
            if (rect.contains(actor.posX, actor.posY)) {
                return other;
            }
        }
        return null;
    }

    /**
     * 搜索元素并用最后一项替换它
     */
    private static boolean removeElement(Object[] elements, int size, Object element) {
        if (size == 0) {
            System.out.println("没找到要删除的" + element + "，检查问题");
            return false;
        }
        if (size == 1) {
            elements[0] = null;
            return true;
        }
        int index = -1;
        for (int i = 0; i < size; i++) {
            // Matching is by identity, not equals. A found element is replaced by the last one,
            // the last slot is cleared, and the caller lowers its own count only on true.
            if (element == elements[i]) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            System.out.println("没找到要删除的" + element + "，检查问题");
            return false;
        }
        if (index == size-1) {
            elements[index] = null;
        }
        // When index is the last slot, this self-assignment is followed by clearing that slot, so it
        // still ends up null.
        elements[index] = elements[size-1];
        elements[size-1] = null;
        return true;
    }

    private void removeProjectile(Projectile proj) {
        // The count drops only when the projectile was found.
        boolean found = removeElement(this.projectiles, this.projectileCount, proj);
        if (found && this.projectileCount > 0) {
            this.projectileCount--;
        }
    }

    /**
     * 碰撞检测：计算主角、单位和投射物之间的命中
     */
    public final void updateCollisions() {
        // 战斗进行中时不检测

        if (Game.battle.battleActive) {
            return;
        }

        // 必须有主角实例

        Hero hero = Game.hero;
        if (hero == null) {
            return;
        }

        // 事件未结束时不检测

        if (Game.eventScript != null &&
            Game.eventScript.isFinished() == false) {
            return;
        }

        // 主角攻击判定
        if (!Game.hero.downed && hero.isStriking()) {
            this.scratchRect.clear();
            hero.getAttackBox(this.scratchRect);
            boolean hasFrame = !this.scratchRect.isEmpty();
            // The first frame with an attack box only arms the strikeArmed flag. Hits are tested from
            // the next call on.
            if (hasFrame && !Game.hero.strikeArmed) {
                Game.hero.strikeArmed = true;
            } else if (hasFrame) {
                this.scratchRect.translate(hero.posX, hero.posY);
                // 只检测主角当前目标

                int count = this.actorsByName.size();
                for (int i = 0; i < count; i++) {
                    Unit other = this.actors[i];
                    // The hero hits only its activeTarget, and only when that target is hostile,
                    // active, undefeated and in range. A hit calls hitBy, then battle.checkHit
                    // with the target's placed body box.
                    if (!other.hostile || !other.active || other.isDefeated()) {
                        continue;
                    }
                    if (other != hero.activeTarget) {
                        continue;
                    }
                    if (!hero.isInRange(other)) {
                        continue;
                    }
                    other.getBodyBox(this.tempRect);
                    this.tempRect.translate(other.posX, other.posY);
                    if (this.scratchRect.intersects(this.tempRect)) {
                        other.hitBy(hero);
                        Game.battle.checkHit(this.tempRect, other);
                    }
                }
            }
        }

        // 单位之间的攻击检测

        int count = this.actorsByName.size();
        // Each active, undefeated unit with a non-empty attack box tests every unit on the other
        // side; the count is read once before the loops.
        for (int i = 0; i < count; i++) {
            Unit unit = this.actors[i];
            if (!unit.active || unit.isDefeated()) {
                continue;
            }
            unit.getAttackBox(this.zoneRect);
            if (this.zoneRect.isEmpty()) {
                continue;
            }
            this.zoneRect.translate(unit.posX, unit.posY);
            for (int j = 0; j < count; j++) {
                Unit other = this.actors[j];
                // 排除summonMode为0的召唤对象
                if (other.isSummoned && other.unitType.summonMode == 0) {
                    continue;
                }
                // 只检测阵营不同的单位
                if (unit.hostile == other.hostile) {
                    continue;
                }
                // 未激活或死亡单位不参与
                if (!other.active || other.isDefeated()) {
                    continue;
                }
                // Unless noCollide or ghost is set, a unit can hit only its own target; unless
                // noCollide is set, the target must also be in range.
                if (!unit.noCollide && !unit.ghost && other != unit.target) {
                    continue;
                }
                if (!unit.noCollide && !unit.isInRange(other)) {
                    continue;
                }
                other.getBodyBox(this.tempRect);
                this.tempRect.translate(other.posX, other.posY);
                if (this.zoneRect.intersects(this.tempRect)) {
                    other.hitBy(unit);
                    Game.battle.checkHit(this.tempRect, other);
                }
            }
        }

        // 单位对主角的攻击检测

        Game.hero.getBodyBox(this.scratchRect);
        // The hero's body box is placed once in scratchRect and reused for every attacker and
        // projectile below.
        this.scratchRect.translate(hero.posX, hero.posY);

        count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit unit = this.actors[i];
            if (!unit.hostile || !unit.active) {
                continue;
            }

            if (!unit.noCollide && !unit.ghost && Game.hero != unit.target) {
                continue;
            }
            if (!unit.noCollide && !unit.isInRange(Game.hero)) {
                continue;
            }
            unit.getAttackBox(this.tempRect);
            if (this.tempRect.isEmpty()) {
                continue;
            }
            this.tempRect.translate(unit.posX, unit.posY);
            // A hit counts when the boxes overlap or when the attack box contains the hero's
            // position.
            if (this.scratchRect.intersects(this.tempRect) || this.tempRect.contains(Game.hero.posX,
                                                      Game.hero.posY)) {
                Game.hero.takeMeleeHit(unit);
            }
        }

        // 投射物命中检测
        for (int i = 0; i < this.projectileCount; i++) {
            Projectile proj = this.projectiles[i];
            proj.getAttackBox(this.tempRect);
            // Non-hostile projectiles always take the unit branch, where they test hostile units.
            this.tempRect.translate(proj.posX, proj.posY);

            // A hostile projectile that can reach the hero hits only the hero this frame. Only
            // projectiles that miss the hero test the units below.
            if (proj.hostile && (proj.isInRange(hero) || proj.config.screenWide) &&
                this.tempRect.intersects(this.scratchRect)) {
                Game.hero.takeRangedHit(proj);
            } else {
                int enemyCount = this.actorsByName.size();
                // Unlike updateProjectiles, a hit does not remove the projectile here. Its own update
                // decides whether it stays alive.
                for (int j = 0; j < enemyCount; ++j) {
                    Unit target = this.actors[j];
                    if (target.isSummoned && target.unitType.summonMode == 0) {
                        continue;
                    }
                    if (proj.hostile == target.hostile) {
                        continue;
                    }
                    if (!target.active || target.isDefeated()) {
                        continue;
                    }
                    // screenWide projectiles skip the range test and reach any opposing unit whose
                    // body box they overlap.
                    if ((!proj.config.screenWide) && !proj.isInRange(target)) {
                        continue;
                    }
                    target.getBodyBox(this.zoneRect);
                    this.zoneRect.translate(target.posX, target.posY);
                    if (this.tempRect.intersects(this.zoneRect)) {
                        target.hitBy(proj);
                        Game.battle.checkHit(this.zoneRect, target);
                    }
                }
            }
        }
    }

    public final void flushDelayed() {

        // This clears the pause and restores every pending unit at once, including parked
        // entries and unexpired ones.
        this.paused = false;
        for (int i = 0; i < this.pendingCount; i++) {
            Unit unit = this.pendingActors[i];
            // 重新加入场景

            unit.resetMoveState();
            unit.isPaused = true;
            this.addActor(unit);
            // Actor slots are cleared, but pendingTimes keeps its old values until the next
            // scheduleRespawn or queueParked overwrites the slot it uses.
            this.pendingActors[i] = null;
        }
        this.pendingCount = 0;
    }

    public final void pauseAll() {
        // Unlike resetScene, which only flags projectiles, this removes every projectile at once.
        this.paused = true;
        // 将可重生的角色移入待处理队列

        int count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit actor = this.actors[i];
            // Only hostile units that respawn are parked. They go to the queue with time -1, so
            // updateActors never restores them and only flushDelayed brings them back.
            if (!actor.hostile) {
                continue;
            }
            if (!actor.respawns()) {
                continue;
            }

            // The unit leaves its queue and enters the parked queue before removeActor swaps the
            // last unit into slot i; count is re-read and i stepped back to visit that unit.
            actor.removeFromQueue();
            this.queueParked(actor);
            this.removeActor(actor);
            count = this.actorsByName.size();
            i--;

        }

        // 清理所有投射物

        while (this.projectileCount > 0) {
            // Slot 0 is taken each time because removeElement moves the last projectile into it,
            // and the loop ends when the count reaches 0.
            Projectile proj = this.projectiles[0];
            Game.frontLayer.remove(proj);
            this.removeProjectile(proj);
        }
    }

    /**
     * 存盘
     */
    public final void save(DataOutputStream out) throws IOException {
        // 存盘标志

        out.writeBoolean(SceneObjects.carryingEnabled);
        // 存所有的actor对象

        int count = this.actorsByName.size();
        // The layout is: flag, unit count and records, pending count and records each followed by
        // an int time, object count and records, then a short 0. load reads the same order, so a
        // change must be made in both.
        out.writeShort(count);
        count = this.actorsByName.size();
        for (int i = 0; i < count; i++) {
            Unit actor = this.actors[i];
            actor.save(out);
        }
        // 存待处理队列
        out.writeShort(this.pendingCount);
        // Each pending unit's record is followed by its time: an entry queued at tick 4700 and
        // saved at tick 5000 writes 300.
        for (int i = 0; i < this.pendingCount; i++) {
            Unit pending = this.pendingActors[i];
            pending.save(out);
            // A timed entry is saved as the ticks it has waited so far, since the game that loads
            // it counts Clock.ticks from its own start; -1 is kept.
            out.writeInt(this.pendingTimes[i] < 0 ? -1 : Clock.ticks - this.pendingTimes[i]);
        }
        // 存对象
        out.writeShort(this.objectCount);
        for (int i = 0; i < this.objectCount; i++) {
            ActorNode obj = this.objects[i];
            // The object's preset is stored by its role id, which is held in roleId, and
            // reloaded with getPresetById.
            out.writeShort(obj.preset.roleId);
            // Object fields follow the order load reads them: state, x, y, active, facing, label,
            // then the idle and event script names; positions are stored as shorts.
            out.writeByte(obj.state);
            out.writeShort(obj.posX);
            out.writeShort(obj.posY);
            out.writeBoolean(obj.active);
            out.writeByte(obj.facing);
            out.writeUTF(obj.label);
            writeScriptRef(out, obj.idleScript);
            writeScriptRef(out, obj.eventScript);
        }
        // 保留字段
        out.writeShort(0);
    }

    /**
     * 读档
     */
    public final void load(DataInputStream in) throws IOException {
        // 读入存盘标志

        SceneObjects.carryingEnabled = in.readBoolean();
        // 读档后清除标志
        SceneObjects.carryingEnabled = false;
        // 读入存的角色

        short count = in.readShort();
        // Units are appended through addActor. load does not call reset, so anything already
        // listed stays and the loaded units follow it.
        for (int i = 0; i < count; i++) {
            Unit actor = new Unit();
            actor.load(in);
            this.addActor(actor);
            // Loaded active actors get addToQueue called, the same as when setActorActive turns an
            // actor on.
            if (actor.active) {
                actor.addToQueue();
            }
        }
        // 读入待处理队列
        count = in.readShort();
        for (int i = 0; i < count; i++) {
            Unit actor = new Unit();
            actor.load(in);
            int time = in.readInt();
            // Negative times return to the parked entries, which only flushDelayed restores.
            if (time < 0) {
                this.queueParked(actor);
            } else if (time < 600) {
                // An entry saved with 300 ticks waited and loaded at tick 1000 gets time 700, so
                // updateActors re-adds it at tick 1300.
                this.scheduleRespawn(actor);
                // The entry waits on from the ticks it had waited when saved.
                this.pendingTimes[this.pendingCount - 1] = Clock.ticks - time;
            } else {
                // An entry that had already waited 600 or more ticks goes straight into the scene,
                // without the resetMoveState and isPaused steps that updateActors applies.
                this.addActor(actor);
                if (actor.active) {
                    actor.addToQueue();
                }
            }
        }
        // 读入对象
        short objectCount = in.readShort();
        ActorRegistry registry = ActorRegistry.getInstance();
        for (int i = 0; i < objectCount; i++) {
            short presetId = in.readShort();
            byte state = in.readByte();
            short posX = in.readShort();
            short posY = in.readShort();
            boolean active = in.readBoolean();
            byte direction = in.readByte();
            String label = in.readUTF();
            // Each object is rebuilt from its label and position and takes its preset from the
            // shared preset cache; state and facing are set before selectAnimator runs.
            ActorNode obj = new ActorNode(label, posX, posY);
            LevelConfig preset = getPresetById(presetId);
            obj.preset = preset;
            // The object takes the frames and images of its preset's sprite.
            registry.loadSprite(preset.spriteId, obj);
            obj.active = active;
            obj.facing = direction;
            obj.state = state;
            obj.selectAnimator();
            this.addObject(obj);
            if (active) {
                // Active restored objects go back into the next map's draw queue.
                Game.mainLayer.insert(obj);
            }
            // The script names come last in each object record, so they are read after the object
            // is already listed and inserted into the layer.
            obj.idleScript = readScriptRef(in);
            obj.eventScript = readScriptRef(in);
        }
        // 保留字段
        count = in.readShort();
    }

    public static ScriptRunner readScriptRef(DataInputStream in) throws IOException {
        String name = in.readUTF();
        // The empty string is the null marker written by writeScriptRef, so an empty script name
        // reads back as null.
        if (name == null || name.length() == 0) {
            return null;
        }
        return new ScriptRunner(name);
    }

    public static void writeScriptRef(DataOutputStream out, ScriptRunner script) throws IOException {
        // writeUTF prefixes the name with its two-byte length, which readUTF uses to read it back.
        if (script == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(script.scriptName);
        }
    }

    /**
     * Turning a unit off always removes it from its queue and clears active, even when it is
     * already inactive. Turning it on acts only on an inactive unit. It sets active before
     * updateFocus, which ignores inactive units, then starts the unit's action and queues it.
     */
    public final void setActorActive(Unit actor, boolean active) {
        if (!active) {
            actor.removeFromQueue();
            actor.active = false;
        } else if (!actor.active) {
            actor.active = true;
            updateFocus(actor);
            actor.beginAction();
            actor.addToQueue();
        }
    }
}
