/*
 * Interprets compiled story scripts. Each runner holds one script's bytes, a table of jump labels
 * and an instruction counter, and execute() decodes instructions one after another, each as a
 * length short, an opcode byte and its operands, acting on the shared game singletons. Many
 * opcodes start something on screen, register the runner as Game.battle.scriptOwner or another
 * listener and call suspend(), so execute() returns after that instruction. The later callback
 * reaches handleEvent or onSignal, which switch on the remembered opcode and usually call
 * resume(), so the next execute() goes on with the following instruction. Opcode 27 starts a child
 * runner that execute() drives until it ends, while this one waits. A static replacement table,
 * filled by opcodes 110, 111 and 128, rewrites texts, labels and child script names for every
 * runner, and init() must have opened the resource archive before the name constructor runs.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ScriptRunner {

    /**
     * Text substitution table shared by every runner: opcode 110 puts a pair, 111 and 128 append
     * to a value, translate() looks a whole text up, translateText() replaces each key found
     * inside a text, and reset() on any runner empties it for all of them.
     */
    private static Hashtable replacements = new Hashtable();
    /**
     * Archive searched first for script names; it stays null until init() runs, and the name
     * constructor looks names up in it.
     */
    private static PackageArchive resourcePackage = null;
    /**
     * Opcode of the last decoded instruction. handleEvent and onSignal compare and switch on it to
     * know which callback the runner waits for; execute() does not decode while this runner is
     * paused, so the value holds through the wait.
     */
    int opcode = 0;
    /**
     * Set by suspend() and cleared by resume() or reset(); execute() stops after the current
     * instruction while it is set.
     */
    boolean paused;
    /**
     * Index of the current instruction, counted in instructions, not bytes; the script has ended
     * once it reaches codeLength while not paused.
     */
    private int pc;
    /**
     * Instruction count, read from the short that follows the label table.
     */
    private int codeLength;
    public String scriptName;
    private byte[] scriptData;
    /**
     * Cursor over scriptData. Every opcode must read exactly its operands, because the next
     * instruction is decoded from wherever the reader stops; the length short in front of each
     * instruction is discarded by execute().
     */
    private SpriteSheet reader;
    /**
     * Runner started by opcode 27; while it is set, isFinished(), resume() and execute() look at
     * it first.
     */
    private ScriptRunner childScript;
    /**
     * Label name to instruction index, used by opcode 62.
     */
    private Hashtable labels = new Hashtable();
    /**
     * Scratch values whose meaning depends on the opcode being waited on: a wait count, the image
     * id of opcode 24, or the command number and operand of opcode 105. Path waits keep the
     * expected number in argType and count in argValue; playAnimations swaps the roles, counting
     * in argType up to argValue.
     */
    private int argType;
    private int argValue;
    /**
     * Boolean operand kept by opcodes 30 and 51.
     */
    private boolean flagArg;
    /**
     * String operand kept for the callback; for opcode 28 it names the stat that onSignal sets to
     * the chosen value.
     */
    private String stringArg;
    /**
     * Whether the last opcode 20 waits for its animations; onAnimationEnd only resumes when it is
     * set.
     */
    private boolean loopFlag;
    /**
     * Counts every opcode 32 box placed by any runner, so default box names get increasing
     * numbers.
     */
    private static int boxCount;

    /**
     * Opens the archive once; later calls keep the first archive.
     */
    public static void init() {
        if (resourcePackage == null) {
            resourcePackage = new PackageArchive("/out.idx", "/out.pkg");
        }
    }

    /**
     * Runner with no reader or data; applyToGroup fills in its name, reader, labels and codeLength
     * by hand.
     */
    public ScriptRunner() {
    }

    /**
     * Reads the label table at the reader's position: a short count, then per label a string name
     * and a short instruction index. It must run with the reader at offset 0, before the
     * instruction count is read. A repeated name keeps the last index, since Hashtable.put
     * replaces the earlier entry.
     */
    private void loadLabels() {
        labels.clear();
        short labelCount = reader.readShort();
        for (int i = 0; i < labelCount; i++) {
            labels.put(reader.readString(), new Integer(reader.readShort()));
        }
    }

    /**
     * Loads the bytes from the archive when it has the name, otherwise from the resource "/" +
     * name. An exception while loading is caught here and leaves scriptData unset. After the label
     * table and the count are read, the reader sits at the first instruction.
     */
    public ScriptRunner(String name) {
        scriptName = name;
        try {
            if (resourcePackage.containsEntry(scriptName)) {
                scriptData = resourcePackage.readBytes(scriptName);
            } else {
                scriptData = Draw.readResource("/" + scriptName);
            }
        } catch (Exception e) {
        }
        reader = new SpriteSheet();
        reader.setData(scriptData);
        loadLabels();
        codeLength = reader.readShort();
    }

    /**
     * Exact lookup: returns the value stored for the whole text, or the text itself when the table
     * is empty or holds no such key.
     */
    public static String translate(String text) {
        if (replacements.isEmpty()) {
            return text;
        }
        String replaced = (String) replacements.get(text);
        if (replaced == null) {
            return text;
        }
        return replaced;
    }

    /**
     * Substring replacement: every key that occurs anywhere in the text is replaced by its value
     * through Draw.replace; with key A mapped to B, xAy becomes xBy. Keys are visited in Hashtable
     * enumeration order, which is not defined, so when one value contains another key the result
     * can depend on that order.
     */
    private String translateText(String text) {
        if (replacements.isEmpty()) {
            return text;
        }
        Enumeration keys = replacements.keys();
        while (keys.hasMoreElements()) {
            String from = (String) keys.nextElement();
            if (text.indexOf(from) == -1) {
                continue;
            }
            String to = (String) replacements.get(from);
            text = Draw.replace(text, from, to);
        }
        return text;
    }

    /**
     * Returns false only while the deepest runner of the child chain is paused: hasEnded() already
     * requires paused to be false, and the second test accepts a runner that has not ended and is
     * not paused. So true means the chain can run or has run out.
     */
    public final boolean isFinished() {
        // Climbs the childScript chain, down to the child script started by opcode 27.
        ScriptRunner runner = this;
        while (runner.childScript != null) {
            runner = runner.childScript;
        }
        if (runner.hasEnded()) {
            return true;
        }
        if (!runner.hasEnded() && !runner.paused) {
            return true;
        }
        return false;
    }

    /**
     * Rewinds to the first instruction: re-reads the labels from offset 0, then skips the two-byte
     * instruction count. Clearing replacements affects every runner, since the table is static.
     */
    public final void reset() {
        reader.position = 0;
        paused = false;
        pc = 0;
        loadLabels();
        reader.skip(2);
        replacements.clear();
    }

    /**
     * Only sets the flag; execute() checks it after pc has moved past the current instruction, so
     * resuming continues with the next one.
     */
    public final void suspend() {
        paused = true;
    }

    /**
     * Descends while the child's own chain is not paused and clears paused on the runner where the
     * descent stops. With no child this is the runner itself; when the child is paused, the
     * descent stops here and this runner's flag is the one cleared.
     */
    public final void resume() {
        ScriptRunner runner = this;
        while (runner.childScript != null && runner.childScript.isFinished()) {
            runner = runner.childScript;
        }
        runner.paused = false;
    }

    /**
     * Runs until the script ends or an instruction pauses it. Nothing happens while the deepest
     * runner of the child chain is paused, and when a runnable child exists only the child is
     * executed in this call.
     */
    public final void execute() {
        if (!isFinished()) {
            return;
        }
        // This branch is taken only with a child present: a child whose chain is paused would
        // already have made isFinished() above return false.
        if (childScript != null && childScript.isFinished()) {
            childScript.execute();
            if (childScript.hasEnded()) {
                // Passes through onSignal case 27: clears childScript and resumes this runner.
                onSignal(0, 0, null);
            }
        } else {
            // pc counts instructions; each one is a length short, discarded here, then the opcode
            // byte and the operands read by its case.
            while (pc < codeLength) {
                // An exception inside any case is caught below and pc still advances, so the loop
                // goes on from wherever the reader stopped.
                try {
                    reader.readShort();
                    opcode = reader.readByte() & 0xFF;
                    switch (opcode) {
                        case 2: {
                            String actorName = reader.readString();
                            // A second create is refused, so an existing hero keeps its state; the
                            // name operand is read either way.
                            if (Game.hero != null) {
                                System.out.println("CreateActor ERROR:Actor has existed!");
                            } else {
                                // Setup order: load role data, start a new game, set facing and
                                // action, then equipment images and recalcAll before the HP and MP
                                // fill below.
                                Hero hero = new Hero();
                                hero.label = actorName;
                                Game.hero = hero;
                                hero.load("role1.dat");
                                hero.newGame();
                                SmsScreen.showUnlockedFeatures();
                                hero.facing = 1;
                                hero.beginAction();
                                hero.stage = 0;
                                hero.refreshEquipImages();
                                hero.recalcAll();
                                // Set after recalcAll so that current HP and MP start at the
                                // new maxima.
                                hero.hitPoints = hero.maxHitPoints;
                                hero.health = hero.maxHealth;
                            }
                            break;
                        }

                        case 3: {
                            String fileName = reader.readString();
                            String alias = reader.readString();
                            byte talkState = reader.readByte();
                            SceneObjects scene = SceneObjects.getInstance();
                            // An alias already in the scene is left as it is, so repeating the
                            // instruction creates no duplicate actor; all operands have been read
                            // either way.
                            if (!scene.actorsByName.containsKey(alias)) {
                                Unit unit = createNpc(fileName, alias);
                                unit.talkState = talkState;
                                unit.reset();
                                scene.addActor(unit);
                            }
                            break;
                        }

                        case 4: {
                            String targetName = reader.readString();
                            // Lookup order is scene actor, then hero by label, then scene object;
                            // a name matching none changes nothing. Objects take applyDirection
                            // instead of beginAction.
                            int direction = reader.readUnsignedByte() & 0xFF;
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(targetName);
                            if (actor != null) {
                                actor.facing = direction;
                                actor.beginAction();
                            } else if (targetName.equals(Game.hero.label)) {
                                Game.hero.facing = direction;
                                Game.hero.beginAction();
                            } else {
                                ActorNode node = scene.findObject(targetName);
                                if (node != null) {
                                    node.facing = direction;
                                    node.applyDirection();
                                }
                            }
                            break;
                        }

                        case 5: {
                            String targetName = reader.readString();
                            short posX = reader.readShort();
                            short posY = reader.readShort();
                            boolean flagBit = reader.readBoolean();
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(targetName);
                            // An actor gets both a new home and position, and the respawn flag is
                            // applied only while the actor is busy. Moving the hero recentres the
                            // camera and clamps it to the map.
                            if (actor != null) {
                                actor.setHome(posX, posY);
                                actor.moveTo(posX, posY);
                                if (actor.busy) {
                                    actor.setRespawns(flagBit);
                                }
                            } else if (targetName.equals(Game.hero.label)) {
                                Game.hero.moveTo(posX, posY);
                                Game.battle.centerCamera();
                                Game.battle.clampCamera();
                            } else {
                                ActorNode node = scene.findObject(targetName);
                                if (node != null) {
                                    node.moveTo(posX, posY);
                                }
                            }
                            break;
                        }

                        case 6: {
                            // Shows or hides actors, objects or the hero by name.
                            setNpcActive();
                            break;
                        }

                        case 7: {
                            // Starts walks and waits until every walker has arrived.
                            walkPaths();
                            break;
                        }

                        case 8: {
                            // Dialog line that waits for onSignal 8, which resumes. The body text
                            // goes through translateText; the speaker name does not.
                            suspend();
                            Battle battle = Game.battle;
                            battle.menuScreen.speakerName = reader.readString().toCharArray();
                            String bodyText = translateText(reader.readString());
                            battle.menuScreen.bodyText = bodyText.toCharArray();
                            battle.menuScreen.portraitId = reader.readShort();
                            battle.menuScreen.portraitSide = reader.readByte();
                            battle.menuScreen.atTop = reader.readBoolean();
                            battle.menuScreen.prepareText();
                            battle.scriptOwner = this;
                            battle.menuScreen.refresh();
                            break;
                        }

                        case 9: {
                            boolean hide = reader.readBoolean();
                            // Hiding leaves scriptFlag and levelUpHint as they are; showing clears
                            // both.
                            if (!hide) {
                                Game.battle.scriptFlag = false;
                            }
                            Game.battle.hudHidden = hide;
                            if (!hide) {
                                Hero.levelUpHint = false;
                            }
                            break;
                        }

                        case 10: {
                            boolean ambientOn = reader.readBoolean();
                            Game.battle.ambientOn = ambientOn;
                            break;
                        }

                        case 11: {
                            String mapName = reader.readString();
                            // Replaces the whole tile map by the named one, then refreshes the
                            // tile state.
                            Game.tileMap = new TileMap(mapName);
                            Game.battle.refreshTiles();
                            break;
                        }

                        case 12: {
                            // Opcodes 12 and 13 share this handler: both jump when the condition
                            // evaluates to zero and go on otherwise.
                            conditionalJump();
                            break;
                        }

                        case 13: {
                            conditionalJump();
                            break;
                        }

                        case 16: {
                            // Sets the named stat to a 32-bit operand; opcode 17 below adds the
                            // operand instead.
                            Game.setStat(reader.readString(), reader.readInt());
                            break;
                        }

                        case 17: {
                            Game.addStat(reader.readString(), reader.readInt());
                            break;
                        }

                        case 18: {
                            // Waits in onSignal case 18. With instant true, moveOrEnter resumes
                            // at once.
                            suspend();
                            short toX = reader.readShort();
                            short toY = reader.readShort();
                            byte direction = reader.readByte();
                            boolean instant = reader.readBoolean();
                            moveOrEnter(toX, toY, instant, direction);
                            break;
                        }

                        case 19: {
                            // Enables or disables one actor, or every actor for 所有NPC.
                            setEnabledByName();
                            break;
                        }

                        case 20: {
                            // Swaps actor animations; waits only when the loop flag is set and no
                            // dialog is open.
                            playAnimations();
                            break;
                        }

                        case 21: {
                            // Places one new runner at several tile positions.
                            spawnScript();
                            break;
                        }

                        case 22: {
                            // Gives scripts to one actor or to a group of actors.
                            applyToGroup();
                            break;
                        }

                        case 23: {
                            // Does not suspend, so the loop runs on at once; onSignal 23 resumes
                            // only when the active task matches the signalled value, and then also
                            // clears scriptOwner and the active task.
                            Game.battle.scriptOwner = this;
                            Game.battle.refreshTasks();
                            MissionManager.getInstance().updateMissions();
                            break;
                        }

                        case 24: {
                            suspend();
                            Game.battle.scriptOwner = this;
                            // The image id stays in argType so that releaseImage, called from
                            // onSignal 24, evicts the same image before resuming.
                            argType = reader.readShort();
                            Image bgImage = ImageCache.getInstance().getImage((short) argType);
                            Game.battle.setBackgroundImage(bgImage);
                            break;
                        }

                        case 25: {
                            short taskId = reader.readShort();
                            Task mission = MissionManager.getInstance().getMission(taskId);
                            // An already completed mission is skipped and the script goes on.
                            // Otherwise the runner waits for the message box to close.
                            if (!mission.done) {
                                suspend();
                                mission.done = true;
                                mission.reset();
                                StringBuffer buffer = new StringBuffer();
                                TextTable.getInstance().appendText((short) 23, buffer);
                                buffer.append(":");
                                buffer.append(mission.nameChars);
                                Game.battle.clearText();
                                Game.battle.scriptOwner = this;
                                Game.battle.messageBox.show(buffer.toString().toCharArray());
                            }
                            break;
                        }

                        case 27: {
                            suspend();
                            Game.battle.pendingFlag = false;
                            // This runner stays paused until the child ends: execute() then drives
                            // only the child, and its end passes through onSignal case 27. A
                            // replacement entry under the script name redirects the child to
                            // another script.
                            String scriptName = reader.readString();
                            String alias = reader.readString();
                            String lookup;
                            if (!replacements.isEmpty() && (lookup = (String) replacements.get(scriptName)) != null) {
                                scriptName = lookup;
                            }
                            // A non-empty alias is kept as pendingChars, which opcode 33 later
                            // shows as a message; an empty one clears it.
                            if (alias != null && alias.length() > 0) {
                                Game.battle.pendingChars = alias.toCharArray();
                            } else {
                                Game.battle.pendingChars = null;
                            }
                            // The child starts at its first instruction and runs on the next
                            // execute() call, not in this one, because this runner returns right
                            // after this instruction.
                            childScript = new ScriptRunner(scriptName);
                            break;
                        }

                        case 28: {
                            showDialog();
                            break;
                        }

                        case 29: {
                            // Ends the script: pc becomes codeLength, the increment below adds one
                            // more and the loop condition fails. Example: with codeLength 12, pc
                            // goes to 12, then 13, and hasEnded() holds.
                            pc = codeLength;
                            break;
                        }

                        case 30: {
                            suspend();
                            flagArg = reader.readBoolean();
                            short itemId = reader.readShort();
                            // Count and level are unsigned bytes, 0 to 255.
                            int count = reader.readUnsignedByte();
                            int level = reader.readUnsignedByte();
                            // Removal and kind 7 additions resume at once, so the suspend above
                            // leaves no wait. Other additions show the item box and wait for
                            // onSignal 30.
                            if (!flagArg) {
                                Game.hero.consumeItems(itemId, count);
                                resume();
                            } else {
                                Game.battle.scriptOwner = this;
                                Skill item = new Skill(itemId);
                                if (Game.getItem(itemId).kind == 7) {
                                    Game.hero.addItems(item, count);
                                    resume();
                                } else {
                                    Game.hero.addItems(item, count);
                                    Game.battle.messageBox.showItem(flagArg, item, level, count);
                                }
                            }
                            break;
                        }

                        case 32: {
                            // The static counter rises for every box, named or not, so a default
                            // name carries the running total: the third box placed gets number 3.
                            boxCount++;
                            String type = reader.readString();
                            String xText = reader.readString();
                            String yText = reader.readString();
                            String idleScriptName = reader.readString();
                            String eventScript = reader.readString();
                            String boxName = reader.readString();
                            if (boxName.length() == 0) {
                                boxName = "宝箱名称" + boxCount;
                            }
                            StringBuffer nameBuffer = new StringBuffer();
                            nameBuffer.append(boxName).append(Game.battle.nameSuffix);
                            SceneObjects scene = SceneObjects.getInstance();
                            LevelConfig config = scene.getPresetByName(type);
                            int boxX;
                            // A coordinate text starting with a digit is parsed as a number; any
                            // other text, a leading minus sign included, is read as a stat name
                            // through Game.getStat. An empty text throws at charAt and the catch
                            // ends the instruction.
                            if (Character.isDigit(xText.charAt(0))) {
                                boxX = Integer.parseInt(xText);
                            } else {
                                boxX = Game.getStat(xText);
                            }
                            int boxY;
                            if (Character.isDigit(yText.charAt(0))) {
                                boxY = Integer.parseInt(yText);
                            } else {
                                boxY = Game.getStat(yText);
                            }
                            ActorNode actorNode = new ActorNode(boxName, boxX, boxY);
                            actorNode.preset = config;
                            ActorRegistry registry = ActorRegistry.getInstance();
                            registry.loadSprite(config.spriteId, actorNode);
                            ScriptRunner idleScript = null;
                            ScriptRunner eventScriptRunner = null;
                            // An empty text or the literal text null means no script for that
                            // slot.
                            if (idleScriptName.length() > 0 && !idleScriptName.equals("null")) {
                                idleScript = new ScriptRunner(idleScriptName);
                            }
                            if (eventScript.length() > 0 && !eventScript.equals("null")) {
                                eventScriptRunner = new ScriptRunner(eventScript);
                            }
                            actorNode.idleScript = idleScript;
                            actorNode.eventScript = eventScriptRunner;
                            actorNode.applyDirection();
                            actorNode.restart();
                            // The node goes into both the drawing layer and the scene's object
                            // list.
                            Game.mainLayer.insert(actorNode);
                            scene.addObject(actorNode);
                            break;
                        }

                        case 33: {
                            boolean enableFlag = reader.readBoolean();
                            Battle battle = Game.battle;
                            // Enabling unlocks input, closes an open dialog, refreshes battle,
                            // tasks and missions, then shows the pendingChars kept by opcode 27
                            // and waits for onSignal 33 when there is text; with none it goes on.
                            if (enableFlag) {
                                InputState.locked = false;
                                InputState.blocked = false;
                                if (battle.dialogOpen) {
                                    battle.closeDialog();
                                }
                                battle.refreshBattle();
                                Game.battle.refreshTasks();
                                MissionManager.getInstance().updateMissions();
                                Game.battle.clearText();
                                if (battle.pendingChars != null && battle.pendingChars.length != 0) {
                                    battle.scriptOwner = this;
                                    battle.messageBox.show(battle.pendingChars);
                                    suspend();
                                }
                            } else {
                                // Disabling updates the music and, only when no dialog is open,
                                // closes the menu, resets the battle and blocks input.
                                MusicPlayer.getInstance().update();
                                if (!battle.dialogOpen) {
                                    battle.closeMenu();
                                    battle.resetBattle();
                                    InputState.blocked = true;
                                }
                            }
                            break;
                        }

                        case 34: {
                            suspend();
                            boolean enable = reader.readBoolean();
                            short category = reader.readShort();
                            short index = reader.readShort();
                            EffectSprite slot = null;
                            // Category 0 picks an effect slot; category 2 picks a party slot and
                            // also sets the hero stage to that index.
                            switch (category) {
                                case 0:
                                    slot = Game.hero.effectsArr[index];
                                    break;
                                case 2:
                                    slot = Game.hero.partySlots[index];
                                    Game.hero.stage = index;
                                    break;
                                default:
                                    break;
                            }
                            if (!enable) {
                                slot.learned = false;
                                resume();
                            } else {
                                // Slot 0 of category 0 gets its timer reset instead of being
                                // marked learned.
                                if (!slot.learned) {
                                    if (category == 0 && index == 0) {
                                        slot.effectTimer = 0;
                                    } else {
                                        slot.learned = true;
                                    }
                                }
                                // The message waits for onSignal 34. The first signal, while the
                                // stat named by text 118 is 0, only sets that stat to 1 and leaves
                                // the runner paused; a later signal resumes it.
                                StringBuffer buffer = new StringBuffer();
                                buffer.append("获得技能：");
                                buffer.append(slot.name);
                                Game.battle.scriptOwner = this;
                                Game.hero.recalcAll();
                                Game.battle.messageBox.show(buffer.toString().toCharArray());
                            }
                            break;
                        }

                        case 36: {
                            boolean musicOn = reader.readBoolean();
                            Game.battle.setMusicOn(musicOn);
                            break;
                        }

                        case 37: {
                            // The leading boolean is read only to keep the reader aligned; the
                            // track name gets .mid appended, so town becomes town.mid.
                            reader.readBoolean();
                            String track = reader.readString();
                            String musicFile = track + ".mid";
                            MusicPlayer.getInstance().play(musicFile);
                            System.out.println("LoadMusic " + musicFile);
                            break;
                        }

                        case 38: {
                            boolean on = reader.readBoolean();
                            int volume = reader.readInt();
                            Game.battle.setVolume(on, volume);
                            // The global Clock follows the flag: on starts it, off stops it.
                            if (on) {
                                Clock.start();
                            } else {
                                Clock.stop();
                            }
                            break;
                        }

                        case 39: {
                            // Puts back the animations saved by opcode 20.
                            restoreSprites();
                            break;
                        }

                        case 42: {
                            suspend();
                            short kind = reader.readShort();
                            // Hands this runner to the battle for the given kind and waits for
                            // onSignal 42.
                            Game.battle.bindScript(this, kind);
                            break;
                        }

                        case 43: {
                            suspend();
                            boolean increase = reader.readBoolean();
                            short statId = reader.readShort();
                            // Read as an unsigned 16-bit amount, 0 to 65535; the sign comes from
                            // the increase flag, so flag false with amount 30 grants -30.
                            int value = reader.readShort() & 0xFFFF;
                            StringBuffer buffer = new StringBuffer();
                            if (increase) {
                                buffer.append(TextTable.getInstance().getText((short) 24));
                            } else {
                                buffer.append(TextTable.getInstance().getText((short) 25));
                            }
                            Game.hero.grantReward(statId, increase ? value : -value);
                            Game.battle.scriptOwner = this;
                            // For stat 12 the message is only the stat name, dropping the prefix
                            // text and the amount.
                            if (statId == 12) {
                                buffer = new StringBuffer(Hero.getStatName(statId));
                            } else {
                                buffer.append(Hero.getStatName(statId)).append(value);
                            }
                            Game.battle.messageBox.show(buffer.toString().toCharArray());
                            argType = statId;
                            break;
                        }

                        case 45: {
                            suspend();
                            String text = translateText(reader.readString());
                            // With the flag set, eight more bytes follow it in the script; they
                            // are read by hand below, then the position moves past them.
                            boolean hasColor = reader.readBoolean();
                            Game.battle.scriptOwner = this;
                            if (hasColor) {
                                // big-endian 64-bit value taken straight from the script buffer
                                SpriteSheet data = reader;
                                long color = (data.buffer[data.position] & 0xffL) << 56
                                        | (data.buffer[data.position + 1] & 0xffL) << 48
                                        | (data.buffer[data.position + 2] & 0xffL) << 40
                                        | (data.buffer[data.position + 3] & 0xffL) << 32
                                        | (data.buffer[data.position + 4] & 0xffL) << 24
                                        | (data.buffer[data.position + 5] & 0xffL) << 16
                                        | (data.buffer[data.position + 6] & 0xffL) << 8
                                        | data.buffer[data.position + 7] & 0xffL;
                                data.position += 8;
                                Game.battle.messageBox.showWithKey(text.toCharArray(), color);
                            } else {
                                Game.battle.messageBox.show(text.toCharArray());
                            }
                            break;
                        }

                        case 46: {
                            byte mode = reader.readByte();
                            // Mode 2 is ignored while the hero is busy and either in state 7 or
                            // without hit points; when it applies, the focus moves to 0 before the
                            // state is set.
                            if (mode == 2 && Game.hero.busy && (Game.hero.state == 7 || Game.hero.hitPoints <= 0)) {
                                break;
                            }
                            if (mode == 2) {
                                Game.battle.setFocus(0);
                            }
                            Hero.levelUpHint = false;
                            Game.hero.attackLocked = false;
                            Game.hero.state = mode;
                            Game.hero.beginAction();
                            Game.battle.menuScreen.refresh();
                            break;
                        }

                        case 47: {
                            // Sends named NPCs to the hero's current spot and waits for their
                            // arrival.
                            moveNpcsToHero();
                            break;
                        }

                        case 48: {
                            suspend();
                            // Walks or warps to the hero's current position and waits as opcode 18
                            // does.
                            boolean instant = reader.readBoolean();
                            byte direction = reader.readByte();
                            int sceneX = Game.hero.posX;
                            int sceneY = Game.hero.posY;
                            SceneObjects scene = SceneObjects.getInstance();
                            // When a focus actor exists and y is at least 170, y is shifted up.
                            // Example: viewportHeight 320 gives 170 - 160 = 10, so y 200 becomes 190.
                            if (scene.focusActor != null && sceneY >= 170) {
                                sceneY -= 170 - (Game.battle.viewportHeight >> 1);
                            }
                            moveOrEnter(sceneX, sceneY, instant, direction);
                            break;
                        }

                        case 49: {
                            String actorName = reader.readString();
                            boolean flagState = reader.readBoolean();
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(actorName);
                            // Only scene actors take the flag; an unknown name does nothing.
                            if (actor != null) {
                                actor.setFlagBit2(flagState);
                            }
                            break;
                        }

                        case 50: {
                            // Shows an item list and waits for onSignal 50 with value 100.
                            showItemList();
                            break;
                        }

                        case 51: {
                            String message = reader.readString();
                            short spriteId = reader.readShort();
                            short frame = reader.readShort();
                            short bubbleX = reader.readShort();
                            short bubbleY = reader.readShort();
                            boolean show = reader.readBoolean();
                            // This flag both decides whether the runner waits for onSignal 51 and
                            // is passed on to showSpeech.
                            flagArg = reader.readBoolean();
                            if (flagArg) {
                                suspend();
                            }
                            boolean once = reader.readBoolean();
                            Sprite bubble = new Sprite();
                            ActorRegistry.getInstance().loadSprite(spriteId, bubble);
                            bubble.frameIndex = frame;
                            bubble.posX = bubbleX;
                            bubble.posY = bubbleY;
                            bubble.restart();
                            Game.battle.scriptOwner = this;
                            Game.battle.showSpeech(bubble, message, show, flagArg, once);
                            break;
                        }

                        case 52: {
                            String message = reader.readString();
                            // Speech without a sprite; it never pauses the runner.
                            Game.battle.showSpeech(null, message, true, false, false);
                            break;
                        }

                        case 53: {
                            // Shows emote sprites and waits for onSignal 53.
                            showEmotes();
                            break;
                        }

                        case 55: {
                            suspend();
                            Game.hero.state = 2;
                            Game.hero.beginAction();
                            Game.battle.setFocus(0);
                            Battle battle = Game.battle;
                            battle.fadeIn = true;
                            battle.fadeOut = false;
                            // The panel starts 280 pixels above the top and fades in; the second
                            // suspend below repeats the first and changes nothing.
                            battle.panelY = -280;
                            battle.pendingPanel = reader.readString().toCharArray();
                            battle.scriptOwner = this;
                            suspend();
                            break;
                        }

                        case 57: {
                            boolean positive = reader.readBoolean();
                            SceneObjects scene = SceneObjects.getInstance();
                            if (positive) {
                                scene.flushDelayed();
                            } else {
                                scene.pauseAll();
                            }
                            break;
                        }

                        case 58: {
                            byte mode = reader.readByte();
                            Game.hero.setControlMode(mode);
                            break;
                        }

                        case 60: {
                            short level = reader.readShort();
                            Game.hero.setLevel(level);
                            break;
                        }

                        case 61: {
                            ScriptRunner scriptRef = this;
                            scriptRef.suspend();
                            // The menu, not the battle, is the listener here; onSignal 61 clears
                            // it and resumes.
                            byte dialogType = scriptRef.reader.readByte();
                            String statName = new String(TextTable.getInstance().getText((short) 113));
                            Game.menu.listener = scriptRef;
                            // Type 0 with every story part unlocked sets the stat named by text
                            // 113 to 1 and goes on without a dialog; every other path sets that
                            // stat to 0 first.
                            if (dialogType == 0 && SmsScreen.allStoryUnlocked) {
                                Game.setStat(statName, 1);
                                scriptRef.resume();
                                break;
                            }
                            Game.setStat(statName, 0);
                            StringBuffer buffer = new StringBuffer();
                            if (dialogType == 0) {
                                buffer.append("开启全部后续剧情，享受游戏乐趣！"
                                        + "并赠送{40000金，3个大生命药剂，3把钥匙}。");
                                buffer.append("&是否立即开启全部后续剧情？");
                            } else if (dialogType == 1) {
                                buffer.append("是否购买金钱？");
                            } else if (dialogType == 4) {
                                // Types 4 and 2 without the unlock show their own choice, with
                                // action 122 or 109, and leave before smsType is set.
                                if (!SmsScreen.allStoryUnlocked) {
                                    Game.battle.messageBox.action = 122;
                                    Game.battle.messageBox.showChoice(("您还未开启关卡，是否免费释放“杀”？"
                                            + "&全员立刻施放强力合击技，所有敌人一击必杀！").toCharArray());
                                    break;
                                }
                                buffer.append("全员立刻施放强力合击技，所有敌人一击必杀！是否立刻释放？");
                            } else if (dialogType == 2) {
                                if (!SmsScreen.allStoryUnlocked) {
                                    Game.battle.messageBox.action = 109;
                                    Game.battle.messageBox.showChoice("您还未开启关卡，是否免费原地复活？".toCharArray());
                                    break;
                                }
                                buffer.append(TextTable.getInstance().getText((short) 132));
                            }
                            // Any type not handled above, 3 for one, leaves the buffer empty and
                            // still shows a choice with action 20.
                            Game.battle.messageBox.action = 20;
                            Game.battle.messageBox.showChoice(buffer.toString().toCharArray());
                            Game.menu.smsType = dialogType;
                            break;
                        }

                        case 62: {
                            // Label names pass through translate(), so a replacement can redirect
                            // the jump. An unknown label throws before the reader is rewound, and
                            // the instruction simply ends.
                            String labelName = translate(reader.readString());
                            int target = ((Integer) labels.get(labelName)).intValue();
                            // Jumps by restarting: rewinds, reloads the labels, skips the
                            // instruction count, then skips instructions 0 through target, each by
                            // its length minus the opcode byte already read. The pause flag is
                            // cleared as well.
                            reader.reset();
                            paused = false;
                            pc = 0;
                            loadLabels();
                            reader.skip(2);
                            for (; pc <= target; pc++) {
                                int skip = reader.readShort();
                                int type = reader.readByte();
                                System.out.println("跳过的类型=" + type);
                                reader.skip(skip - 1);
                            }
                            // The decrement balances the loop's increment. Example: target 3 skips
                            // instructions 0 to 3 and leaves pc at 4; it drops to 3 here and rises
                            // to 4 after the increment, so execution continues with instruction 4,
                            // the one after the labelled one.
                            pc--;
                            break;
                        }

                        case 64: {
                            // Spawns projectiles from a numbered effect file.
                            spawnEffects();
                            break;
                        }

                        case 67: {
                            boolean disable = reader.readBoolean();
                            SceneObjects.getInstance().clearTargets();
                            // Targets are always cleared; true also enables carrying and hides the
                            // party.
                            SceneObjects.carryingEnabled = disable;
                            if (disable) {
                                Game.hero.hideParty();
                            }
                            break;
                        }

                        case 75: {
                            short targetIp = reader.readShort();
                            // Unconditional forward jump.
                            jumpTo(targetIp);
                            System.out.println("Jump " + targetIp);
                            break;
                        }

                        case 76: {
                            ActorRegistry.getInstance();
                            short col = reader.readShort();
                            short row = reader.readShort();
                            byte cell = reader.readByte();
                            // Sets one tile of the current map to the cell byte.
                            Game.tileMap.setTile(col, row, cell);
                            break;
                        }

                        case 78: {
                            suspend();
                            int mode = reader.readByte() & 255;
                            Game.battle.scriptOwner = this;
                            Game.battle.prepareResult();
                            Battle battle = Game.battle;
                            battle.battleMode = 41;
                            // Mode 1 shows the save screen, and mode 0 with a pending automatic
                            // result shows that screen; both wait for onSignal 78. The other
                            // listed modes resume at once, mode 4 also setting a 240 by 320
                            // viewport. A mode above 4 leaves the runner waiting.
                            if (mode == 1) {
                                Game.battle.showSaveScreen();
                            } else if (mode == 0) {
                                if (Game.battle.autoPending) {
                                    Game.battle.showPendingScreen();
                                } else {
                                    Game.battle.returnToGame();
                                    resume();
                                }
                            } else if (mode == 2) {
                                Game.battle.showMenu();
                                resume();
                            } else if (mode == 3) {
                                Game.battle.returnToGame();
                                resume();
                            } else if (mode == 4) {
                                Game.battle.showFullScreen();
                                Game.battle.setViewport(240, 320);
                                resume();
                            }
                            break;
                        }

                        case 79: {
                            suspend();
                            int x = reader.readInt();
                            // Places text at a screen position given as two 32-bit ints and waits
                            // for onSignal 79.
                            int y = reader.readInt();
                            String textContent = reader.readString();
                            char[] textChars = textContent.toCharArray();
                            Battle battle = Game.battle;
                            battle.scriptOwner = this;
                            battle.setTextAt(textChars, x, y);
                            break;
                        }

                        case 80: {
                            String label = reader.readString();
                            // The name curNpc stands for the battle's current actor.
                            if (label.equals("curNpc")) {
                                label = Game.battle.currentActor.label;
                            }
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit unit = scene.findActor(label);
                            // Removal order: scene actor, then scene object, then the hero, who is
                            // only hidden; a name matching none just updates the actor list.
                            if (unit != null) {
                                unit.removeFromQueue();
                                unit.visible = false;
                                scene.removeActor(unit);
                                unit.release();
                            } else {
                                ActorNode node = scene.findObject(label);
                                if (node != null) {
                                    node.active = false;
                                    scene.removeObject(node);
                                    Game.mainLayer.remove(node);
                                    node.dispose();
                                } else if (label.equals(Game.hero.label)) {
                                    Game.hero.removeFromQueue();
                                    Game.hero.visible = false;
                                } else {
                                    scene.updateActors();
                                }
                            }
                            break;
                        }

                        case 81: {
                            suspend();
                            int eventId = reader.readUnsignedByte();
                            Game.battle.scriptOwner = this;
                            // Id 0 picks a transition with Game.randomInt(1, 8); the runner waits
                            // for onSignal 81.
                            if (eventId == 0) {
                                eventId = Game.randomInt(1, 8);
                            }
                            Game.battle.startTransition(eventId);
                            break;
                        }

                        case 82: {
                            String menuLabel = reader.readString();
                            byte state = reader.readByte();
                            // The name curbox stands for the battle's current box.
                            if (menuLabel.equals("curbox")) {
                                menuLabel = Game.battle.currentBox.label;
                            }
                            Game.battle.setBoxState(menuLabel, state);
                            break;
                        }

                        case 83: {
                            boolean visible = reader.readBoolean();
                            Game.battle.textVisible = visible;
                            break;
                        }

                        case 84: {
                            byte resultType = reader.readByte();
                            // Result types 0 to 9 do nothing; any other sets a pending result at
                            // index 0 and makes this runner the owner without pausing it.
                            switch (resultType) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                default:
                                    Game.battle.resultPending = true;
                                    Game.battle.resultIndex = 0;
                                    Game.battle.scriptOwner = this;
                                    break;
                            }
                            break;
                        }

                        case 85: {
                            short level = reader.readShort();
                            Game.tileMap.levelId = level;
                            Game.battle.refreshTiles();
                            break;
                        }

                        case 86: {
                            // The stat 游戏结束 is reset to 0 for every subtype before the type is
                            // checked; command 10 of opcode 105 later stores a hit area number in
                            // it.
                            Game.setStat("游戏结束", 0);
                            argType = reader.readByte();
                            argValue = reader.readByte();
                            if (argType == 0) {
                                break;
                            }
                            // Type 1 drives the outside scene: 0 creates it, 1 loads its level 1
                            // and waits, 2 releases it. Types 4 and 6 set the downed and sneaking
                            // flags when the value is 0 and clear them otherwise.
                            if (argType == 1) {
                                if (argValue == 0) {
                                    Game.outsideScene = new OutsideScene();
                                    Game.battle.outsideMode = true;
                                } else if (argValue == 1) {
                                    suspend();
                                    Game.battle.scriptOwner = this;
                                    Game.outsideScene.loadLevel(1);
                                } else if (argValue == 2) {
                                    Game.battle.outsideMode = false;
                                    Game.outsideScene.releaseResources();
                                    Game.outsideScene = null;
                                }
                            } else if (argType == 4) {
                                Game.hero.downed = argValue == 0;
                            } else if (argType == 6) {
                                boolean hidden = argValue == 0;
                                Game.hero.sneaking = hidden;
                            } else if (argType == 5) {
                                // Type 5 shows sprite 172 as a crosshair offset by 120 and 160
                                // from the battle's last point, so lastX 10 gives x 130, and waits
                                // for onSignal 86.
                                suspend();
                                Game.battle.scriptOwner = this;
                                Battle battle = Game.battle;
                                battle.crosshair = new Sprite();
                                ActorRegistry.getInstance().loadSprite((short) 172, battle.crosshair);
                                battle.crosshair.posX = 120 + battle.lastX;
                                battle.crosshair.posY = 160 + battle.lastY;
                                battle.crosshair.frameIndex = 0;
                                battle.crosshair.restart();
                                battle.showSpeech(battle.crosshair, "准星", true, false, false);
                                battle.aiming = true;
                            }
                            break;
                        }

                        case 87: {
                            String targetName = reader.readString();
                            boolean visible = reader.readBoolean();
                            // The short operand is read only to keep the reader aligned.
                            reader.readShort();
                            String scriptPath = reader.readString();
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(targetName);
                            if (actor != null) {
                                if (scriptPath != null && scriptPath.length() != 0) {
                                    new ScriptRunner(scriptPath);
                                }
                                actor.isHidden = visible;
                            }
                            break;
                        }

                        case 88: {
                            String targetName = reader.readString();
                            short ruleId = reader.readShort();
                            // The trailing string is read only to keep the reader aligned.
                            reader.readString();
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(targetName);
                            if (actor != null) {
                                actor.skillKind = ruleId;
                            }
                            break;
                        }

                        case 89: {
                            // Sets talk states for listed names.
                            setTalkStates();
                            break;
                        }

                        case 91: {
                            // Opens the map and waits; onSignal 91 closes it before resuming.
                            suspend();
                            Game.battle.scriptOwner = this;
                            Game.battle.showMap(true);
                            break;
                        }

                        case 92: {
                            String caption = reader.readString();
                            Game.battle.showCaption(caption);
                            break;
                        }

                        case 94: {
                            boolean active = reader.readBoolean();
                            byte promptType = reader.readByte();
                            int duration = reader.readInt();
                            Game.battle.setDialogMode(active, promptType, duration);
                            break;
                        }

                        case 95: {
                            // One text holds x|y|w|h|label, so 10|20|100|40|door gives a box door
                            // at 10,20 sized 100 by 40; fewer than five fields throws and ends the
                            // instruction.
                            String[] tokens = Draw.split(reader.readString(), '|');
                            String label = tokens[4];
                            int x = Integer.parseInt(tokens[0]);
                            int y = Integer.parseInt(tokens[1]);
                            int width = Integer.parseInt(tokens[2]);
                            int height = Integer.parseInt(tokens[3]);
                            Battle battle = Game.battle;
                            battle.setBox(label, x, y, width, height);
                            break;
                        }

                        case 96: {
                            boolean show = reader.readBoolean();
                            String message = reader.readString();
                            Game.battle.setTextOverlay(show, message);
                            break;
                        }

                        case 97: {
                            boolean active = reader.readBoolean();
                            short trackIndex = reader.readShort();
                            int x = reader.readInt();
                            int y = reader.readInt();
                            Game.battle.setIndicator(trackIndex, active, x, y);
                            break;
                        }

                        case 98: {
                            // Updates a task by id and action.
                            completeTask();
                            break;
                        }

                        case 99: {
                            byte menuType = reader.readByte();
                            StringBuffer buffer = new StringBuffer();
                            // Type 1 opens the menu with the key t2_E6, any other type with an
                            // empty key; either way the runner waits for onSignal 99.
                            switch (menuType) {
                                case 1:
                                    buffer.append("t2");
                                    buffer.append("_E6");
                                    break;
                                default:
                                    break;
                            }
                            suspend();
                            Game.battle.scriptOwner = this;
                            Game.battle.menuScreen.open(buffer.toString());
                            break;
                        }

                        case 100: {
                            // Consumes a boss position and an id list.
                            readBossData();
                            break;
                        }

                        case 101: {
                            suspend();
                            Hero hero = Game.hero;
                            boolean openPanel = reader.readBoolean();
                            if (!openPanel) {
                                // A false flag resets the hit log to 20 empty slots and goes on.
                                hero.lootIds = new short[20];
                                hero.lootCounts = new short[20];
                                hero.lootCount = 0;
                                hero.killExp = 0;
                                hero.killGold = 0;
                                resume();
                            } else {
                                // True pays the kill rewards and waits for onSignal 101.
                                Game.battle.scriptOwner = this;
                                Game.hero.payKillRewards();
                            }
                            break;
                        }

                        case 102: {
                            // Java evaluates arguments left to right, so the stat name, the low
                            // bound and the high bound are read in that order.
                            Game.setStat(reader.readString(),
                                    Game.randomInt(reader.readShort(), reader.readShort()));
                            break;
                        }

                        case 103: {
                            suspend();
                            short categoryId = reader.readShort();
                            short spriteId = reader.readShort();
                            short x = reader.readShort();
                            short y = reader.readShort();
                            short positionX = reader.readShort();
                            short positionY = reader.readShort();
                            Sprite sprite = new Sprite();
                            ActorRegistry registry = ActorRegistry.getInstance();
                            // The first pair of operands picks sprite and frame, the next pair
                            // places the sprite and the last pair goes to showSprite; the runner
                            // waits for onSignal 103.
                            registry.loadSprite(categoryId, sprite);
                            sprite.frameIndex = spriteId;
                            sprite.posX = x;
                            sprite.posY = y;
                            sprite.restart();
                            Game.battle.scriptOwner = this;
                            ImageCache.getInstance().evictImage(sprite.image);
                            Game.battle.showSprite(sprite, true, positionX, positionY);
                            break;
                        }

                        case 104: {
                            Game.battle.showSprite(null, false, 0, 0);
                            break;
                        }

                        case 105: {
                            // Runs one numbered command with a short operand and a string.
                            runSystemCommand();
                            break;
                        }

                        case 106: {
                            // Removes placed runners by script name.
                            removeByName();
                            break;
                        }

                        case 107: {
                            // Gives actors direction paths and waits for all of them.
                            assignPaths();
                            break;
                        }

                        case 108: {
                            boolean pop = reader.readBoolean();
                            // True pops the saved object table, false pushes the current one.
                            if (pop) {
                                Game.tileMap.popObjectTable();
                            } else {
                                Game.tileMap.pushObjectTable();
                            }
                            break;
                        }

                        case 109: {
                            boolean show = reader.readBoolean();
                            int duration = reader.readInt();
                            String message = reader.readString();
                            Game.battle.showNotice(message, duration, show);
                            break;
                        }

                        case 110: {
                            String keyPath = reader.readString();
                            String valuePath = reader.readString();
                            // An existing key is overwritten; the pair then affects translate,
                            // translateText and the child names of opcode 27 for every runner.
                            replacements.put(keyPath, valuePath);
                            break;
                        }

                        case 111: {
                            String sourceKey = reader.readString();
                            String baseText = reader.readString();
                            // The base text is first looked up whole, so a key can gather another
                            // key's value: with hi mapped to hello and k holding x, k becomes
                            // xhello.
                            baseText = translate(baseText);
                            String appendText = (String) replacements.get(sourceKey);
                            // A missing key starts from the empty text.
                            appendText = (appendText == null ? "" : appendText) + baseText;
                            replacements.put(sourceKey, appendText);
                            break;
                        }

                        case 112: {
                            String scrollText = reader.readString();
                            short scrollOffset = reader.readShort();
                            Menu menu = Game.battle.menuScreen;
                            // A non-empty text starts scrolling from x 240 with y at 320 minus the
                            // offset, so offset 40 gives y 280; an empty text stops the scroll.
                            if (scrollText != null && scrollText.length() != 0) {
                                menu.scrollY = 320 - scrollOffset;
                                menu.scrollText = scrollText.toCharArray();
                                menu.scrollWidth = menu.font.stringWidth(scrollText);
                                menu.scrollX = 240;
                                break;
                            }
                            menu.scrollText = null;
                            break;
                        }

                        case 113: {
                            int warpType = reader.readInt();
                            argType = reader.readInt();
                            argValue = reader.readInt();
                            stringArg = reader.readString();
                            // The kind is the first int; argType, argValue and stringArg keep the
                            // rest for the handlers below and for the menu.
                            switch (warpType) {
                                // Kind 14 opens menu page 14 and waits for onSignal 113, which
                                // also clears dialogLocked.
                                case 14:
                                    suspend();
                                    Game.battle.scriptOwner = this;
                                    Game.battle.menuScreen.setup(argType, argValue,
                                            stringArg);
                                    Game.battle.menuScreen.show(14);
                                    break;
                                case 98:
                                    // With argType 0 the map is rebuilt from its own name parsed
                                    // as a number and the same level id, so the map name must be
                                    // numeric; any other value unlocks input and closes an open
                                    // dialog.
                                    if (argType == 0) {
                                        Game.battle.resetBattle();
                                        InputState.blocked = true;
                                        Game.battle.beginChallenge();
                                        Game.battle.closeMenu();
                                        int currentIndex = Integer.parseInt(Game.tileMap.mapName);
                                        int levelId = Game.tileMap.levelId;
                                        Game.tileMap = new TileMap("" + currentIndex, levelId);
                                        Game.battle.setupArena();
                                        Game.hero.autoMode = false;
                                        Game.battle.ambientOn = false;
                                        Game.hero.setControlMode(1);
                                        Game.hero.enterBattle();
                                        Game.battle.mapSeq = 0;
                                    } else {
                                        InputState.locked = false;
                                        InputState.blocked = false;
                                        if (Game.battle.dialogOpen) {
                                            Game.battle.closeDialog();
                                        }
                                    }
                                    break;
                                // Resets the battle, ends the hero's battle, clears the arena,
                                // restores the map, then unlocks input and closes an open dialog.
                                case 99: {
                                    Game.battle.resetBattle();
                                    InputState.blocked = true;
                                    Game.hero.autoMode = false;
                                    Game.hero.endBattle();
                                    Game.battle.closeMenu();
                                    Game.battle.clearArena();
                                    Game.battle.restoreMap();
                                    InputState.locked = false;
                                    InputState.blocked = false;
                                    if (Game.battle.dialogOpen) {
                                        Game.battle.closeDialog();
                                    }
                                    break;
                                }
                                case 100:
                                    // Clears the scene and effects, pays kill rewards and waits.
                                    suspend();
                                    SceneObjects.getInstance().resetScene();
                                    Game.battle.clearEffects();
                                    Game.battle.scriptOwner = this;
                                    Game.hero.payKillRewards();
                                    break;
                                case 102:
                                    // argType 0 starts the challenge in auto mode; any other value
                                    // sets up the arena with rewards prepared for the stat
                                    // challangeIndex and enters battle.
                                    if (argType == 0) {
                                        Game.battle.beginChallenge();
                                        Game.hero.autoMode = true;
                                    } else {
                                        Game.battle.setupArena();
                                        int challengeId = Game.getStat("challangeIndex");
                                        Game.hero.prepareRewards(challengeId);
                                        Game.hero.setControlMode(1);
                                        Game.hero.enterBattle();
                                        Game.battle.mapSeq = 0;
                                    }
                                    break;
                                case 103:
                                    // argType 1 only ends the hero's battle; other values also
                                    // clear the arena, turn off auto mode and restore the map.
                                    if (argType == 1) {
                                        Game.hero.endBattle();
                                    } else {
                                        Game.battle.clearArena();
                                        Game.hero.autoMode = false;
                                        Game.hero.endBattle();
                                        Game.battle.restoreMap();
                                    }
                                    break;
                                case 104:
                                    suspend();
                                    Game.battle.scriptOwner = this;
                                    Game.hero.payRewards();
                                    break;
                                case 105:
                                    // Waits only when there are reward items to replay; otherwise
                                    // the script goes on.
                                    if (Game.hero.rewardItems != null) {
                                        suspend();
                                        Game.battle.scriptOwner = this;
                                        Game.battle.menuScreen.openReplay();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 114: {
                            // The string operand is read only to keep the reader aligned.
                            reader.readString();
                            break;
                        }

                        case 115: {
                            // Shows a choice list and waits; onSignal 115 stores the chosen index
                            // in talkIndex.
                            showTalkIndex();
                            break;
                        }

                        case 116: {
                            suspend();
                            short choiceCount = reader.readShort();
                            // This local array hides the labels field inside this case. Each
                            // choice is read as a label, a script index and an image id, and one
                            // more image id follows the list; the runner waits for onSignal 116.
                            String[] labels = new String[choiceCount];
                            int[] scriptIndexes = new int[choiceCount];
                            int[] imageIds = new int[choiceCount];
                            for (int i = 0; i < choiceCount; i++) {
                                labels[i] = reader.readString();
                                scriptIndexes[i] = reader.readShort();
                                imageIds[i] = reader.readShort();
                            }
                            short targetImageId = reader.readShort();
                            Game.battle.scriptOwner = this;
                            Game.battle.showChoices(choiceCount, labels, scriptIndexes, imageIds, targetImageId);
                            break;
                        }

                        case 118: {
                            // Same operands as opcode 18 but without suspend, so the loop
                            // continues while the walk runs; with instant true the resume in
                            // moveOrEnter meets an unpaused runner and changes nothing.
                            short toX = reader.readShort();
                            short toY = reader.readShort();
                            byte direction = reader.readByte();
                            boolean instant = reader.readBoolean();
                            moveOrEnter(toX, toY, instant, direction);
                            break;
                        }

                        case 119: {
                            suspend();
                            short mode = reader.readShort();
                            boolean showNow = reader.readBoolean();
                            Game.battle.scriptOwner = this;
                            Game.battle.battleMode = mode;
                            // Mode -1 stands for 41. Showing at once resumes; otherwise waitMenu
                            // runs and the runner waits for onSignal 119.
                            if (mode == -1) {
                                Game.battle.battleMode = 41;
                            }
                            if (showNow) {
                                Game.battle.showMenu();
                                resume();
                            } else {
                                Game.battle.waitMenu();
                            }
                            break;
                        }

                        case 121: {
                            boolean enabled = reader.readBoolean();
                            Game.battle.inputEnabled = enabled;
                            break;
                        }

                        case 122: {
                            short mapId = reader.readShort();
                            // The second short is read only to keep the reader aligned.
                            reader.readShort();
                            Game.battle.mapSeq = mapId;
                            break;
                        }

                        case 123: {
                            String label = reader.readString();
                            // Ignored when no map is loaded.
                            if (Game.tileMap != null) {
                                Game.tileMap.setPendingLevelId(label);
                            }
                            break;
                        }

                        case 124: {
                            // The boolean is read only to keep the reader aligned.
                            reader.readBoolean();
                            break;
                        }

                        case 125: {
                            boolean join = reader.readBoolean();
                            byte slot = reader.readByte();
                            byte targetId = reader.readByte();
                            String name = reader.readString();
                            String characterName = Game.hero.setCompanion(join, slot, targetId, name);
                            // A null name from setCompanion means no announcement and no wait.
                            // Otherwise the stat named after the character with 在队 becomes 1 on
                            // join or 0 on leave, and the runner waits for onSignal 125.
                            if (characterName != null) {
                                suspend();
                                Game.battle.scriptOwner = this;
                                Game.setStat(characterName + "在队", join ? 1 : 0);
                                Game.battle.messageBox.showString(new StringBuffer()
                                        .append(characterName).append(join ? "加入" : "离开").append("队伍").toString());
                            }
                            break;
                        }

                        case 126: {
                            String actorLabel = reader.readString();
                            boolean instant = reader.readBoolean();
                            byte direction = reader.readByte();
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(actorLabel);
                            // Waits only when the actor exists; an unknown name does nothing and
                            // the script goes on.
                            if (actor != null) {
                                suspend();
                                moveOrEnter(actor.posX, actor.posY, instant, direction);
                            }
                            break;
                        }

                        case 127: {
                            String actorLabel = reader.readString();
                            byte command = reader.readByte();
                            if (actorLabel.equals("curNpc")) {
                                actorLabel = Game.battle.currentActor.label;
                            }
                            SceneObjects scene = SceneObjects.getInstance();
                            Unit actor = scene.findActor(actorLabel);
                            if (actor != null) {
                                // Command 2 sets state 2 only on an actor not in state 7, not
                                // defeated and with hit points; command 7 runs the death update;
                                // other commands do nothing.
                                switch (command) {
                                    case 2:
                                        if (actor.state != 7 && !actor.isDefeated() && actor.hitPoints != 0) {
                                            actor.state = command;
                                            actor.beginAction();
                                        }
                                        break;
                                    case 7:
                                        actor.updateDeath();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }

                        case 128: {
                            // Appends a number to a replacement entry.
                            accumulateVariable();
                            break;
                        }

                        case 129: {
                            // Sets talk states from a level table or directly.
                            applyTalkStates();
                            break;
                        }

                        case 130: {
                            String script = reader.readString();
                            byte pendingState = reader.readByte();
                            Battle battle = Game.battle;
                            // A pending script with the same name is kept, along with its
                            // position, and only pendingState and pendingFlag2 are set anew; a
                            // different name replaces it with a fresh runner.
                            if (battle.pendingScript == null || !battle.pendingScript.scriptName.equals(script)) {
                                battle.pendingScript = new ScriptRunner(script);
                            }
                            battle.pendingState = pendingState;
                            battle.pendingFlag2 = 0;
                            break;
                        }

                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                // Counts the finished instruction before the pause check, so a resumed runner
                // continues with the next one.
                pc++;
                if (paused) {
                    return;
                }
            }
        }
    }

    public final boolean hasEnded() {
        // A script paused on its last instruction has not ended until it is resumed.
        return pc >= codeLength && !paused;
    }

    /**
     * Command for opcode 105: a short command number, a short operand and a string, kept in
     * argType, argValue and stringArg and tested from 21 downward. Commands that pause are resumed
     * by onSignal 105, which for command 3 also gives random rewards from Game.collectData stored
     * under the operand's text.
     */
    private void runSystemCommand() {
        argType = this.reader.readShort();
        this.argValue = this.reader.readShort();
        stringArg = this.reader.readString();
        if (argType == 21) {
            Game.battle.menuScreen.setMode(49);
            return;
        }
        if (argType == 19) {
            Game.battle.menuScreen.autoSkip = this.argValue == 0;
            return;
        }
        // Adds argValue random items, each picked by an index from Game.randomInt(0, n - 1) into
        // the |-separated id list, so one id can come more than once; a count of 0 adds nothing.
        if (argType == 18) {
            int count;
            if ((count = this.argValue) == 0) {
                return;
            }
            String[] itemIds = Draw.split(stringArg, '|');
            for (int i = 0; i < count; i++) {
                int itemId = Integer.parseInt(itemIds[Game.randomInt(0, itemIds.length - 1)]);
                Game.hero.addItemById((short) itemId);
            }
            return;
        }
        if (argType == 17) {
            Game.battle.menuScreen.locked = true;
            return;
        }
        // Text-only dialog from speaker|body; only the body goes through translateText. Waits for
        // onSignal 105.
        if (argType == 16) {
            suspend();
            Battle battle = Game.battle;
            battle.scriptOwner = this;
            String[] parts = Draw.split(stringArg, '|');
            battle.menuScreen.speakerName = parts[0].toCharArray();
            String bodyText = translateText(parts[1]);
            battle.menuScreen.bodyText = bodyText.toCharArray();
            battle.menuScreen.portraitId = -1;
            battle.menuScreen.portraitSide = 0;
            battle.menuScreen.atTop = false;
            battle.menuScreen.prepareText();
            battle.menuScreen.textOnly = true;
            battle.menuScreen.shownChars = 0;
            return;
        }
        // A nonzero operand clears the targets. Otherwise the text is count^x|y|w|h^..., so
        // 2^0|0|10|10^20|0|10|10 gives target count 2 and two areas.
        if (argType == 15) {
            if (this.argValue != 0) {
                Game.battle.setTargets(false, -1, null, null, null, null);
                return;
            }
            String[] entries;
            int targetCount = Integer.parseInt((entries = Draw.split(stringArg, '^'))[0]);
            int areaCount;
            int[] areaX = new int[areaCount = entries.length - 1];
            int[] areaY = new int[areaCount];
            int[] areaW = new int[areaCount];
            int[] areaH = new int[areaCount];
            for (int i = 0; i < areaCount; i++) {
                String[] fields = Draw.split(entries[i + 1], '|');
                areaX[i] = Integer.parseInt(fields[0]);
                areaY[i] = Integer.parseInt(fields[1]);
                areaW[i] = Integer.parseInt(fields[2]);
                areaH[i] = Integer.parseInt(fields[3]);
            }
            Game.battle.setTargets(true, targetCount, areaX, areaY, areaW, areaH);
            return;
        }
        // Hurts the hero when the hero's and the named NPC's boxes, each reaching 16 pixels around
        // its position, overlap; an unknown NPC does nothing.
        if (argType == 14) {
            int heroX = Game.hero.posX;
            int heroY = Game.hero.posY;
            Unit npc = Game.battle.sceneObjects.findActor(stringArg);
            if (npc == null) {
                return;
            }
            int npcX = npc.posX;
            int npcY = npc.posY;
            Rect heroBox = new Rect();
            heroBox.set(heroX - 16, heroY - 16, heroX + 16, heroY + 16);
            Rect npcBox = new Rect();
            npcBox.set(npcX - 16, npcY - 16, npcX + 16, npcY + 16);
            if (heroBox.intersects(npcBox)) {
                int member = Game.hero.controlledRole;
                // Takes 20 percent of the controlled member's maximum with integer division, so a
                // maximum of 250 costs 50; HP never falls below 1 here.
                int damage = Game.hero.maxHp[member] * 20 / 100;
                Game.hero.hp[member] -= damage;
                if (Game.hero.hp[member] <= 0) {
                    Game.hero.hp[member] = 1;
                }
                Game.battle.showDamage(Game.hero, damage, false);
                Sprite bubble = new Sprite();
                ActorRegistry.getInstance().loadSprite((short) 128, bubble);
                bubble.frameIndex = 1;
                bubble.posX = heroX;
                bubble.posY = heroY - 15;
                bubble.restart();
                Game.battle.scriptOwner = this;
                Game.battle.showSpeech(bubble, "主角受伤", true, false, true);
            }
            return;
        }
        // Operand 1 kills the hero; any other value starts the combo with timer 50, makes the hero
        // invincible and sets the active slot to 3.
        if (argType == 13) {
            if (this.argValue == 1) {
                Game.hero.die();
                return;
            }
            Game.battle.menuScreen.comboMode = true;
            Game.hero.comboTimer = 50;
            Game.hero.rageMeters[0] = 50;
            // The first and last rage meters are both set to 50.
            Game.hero.rageMeters[Hero.characterNames.length - 1] = 50;
            Game.hero.invincible = true;
            Game.hero.activeSlot = 3;
            Unit partner;
            // The last companion, when present, is hidden, given timer 50 and aimed at the actor
            // named by the string.
            if ((partner = Game.hero.companions[Game.hero.companions.length - 1]) != null) {
                partner.effectTimer = 50;
                partner.hidden = true;
                partner.target = Game.battle.sceneObjects.findActor(stringArg);
            }
            return;
        }
        if (argType == 12) {
            int member = Game.hero.controlledRole;
            // Percentage damage: operand 30 on a maximum of 200 takes 60, and a member with 40 HP
            // left ends at 1 instead of -20.
            int damage = this.argValue * Game.hero.maxHp[member] / 100;
            Game.hero.hp[member] -= damage;
            if (Game.hero.hp[member] <= 0) {
                Game.hero.hp[member] = 1;
            }
            Game.battle.showDamage(Game.hero, damage, false);
            Sprite bubble = new Sprite();
            ActorRegistry.getInstance().loadSprite((short) 128, bubble);
            bubble.frameIndex = 1;
            bubble.posX = Game.hero.posX;
            bubble.posY = Game.hero.posY - 15;
            bubble.restart();
            Game.battle.scriptOwner = this;
            Game.battle.showSpeech(bubble, "主角受伤", true, false, true);
            return;
        }
        if (argType == 11) {
            Game.battle.menuScreen.selectedSkill = this.argValue;
            Game.hero.recalcAll();
            return;
        }
        // Operand 1 tests the stored crosshair point against x|y|w|h areas separated by ^; the
        // first area hit sets 游戏结束 to its 1-based position, and a miss leaves the stat as it was.
        if (argType == 10) {
            if (this.argValue == 1) {
                String[] areas = Draw.split(stringArg, '^');
                for (int i = 0; i < areas.length; i++) {
                    String[] fields;
                    int areaX = Integer.parseInt((fields = Draw.split(areas[i], '|'))[0]);
                    int areaY = Integer.parseInt(fields[1]);
                    int areaW = Integer.parseInt(fields[2]);
                    int areaH = Integer.parseInt(fields[3]);
                    if (Game.inRect(Game.battle.crosshairX, Game.battle.crosshairY, areaX, areaY, areaW, areaH)) {
                        Game.setStat("游戏结束", i + 1);
                        return;
                    }
                }
                return;
            }
            // Other operands store the current crosshair position, replace the sprite with
            // sprite|frame from the string at that spot and wait for onSignal 105.
            suspend();
            String[] parts = Draw.split(stringArg, '|');
            Battle battle = Game.battle;
            battle.scriptOwner = this;
            battle.crosshairX = battle.crosshair.posX;
            battle.crosshairY = battle.crosshair.posY;
            battle.crosshair = new Sprite();
            ActorRegistry.getInstance().loadSprite((short) Integer.parseInt(parts[0]), battle.crosshair);
            battle.crosshair.posX = battle.crosshairX;
            battle.crosshair.posY = battle.crosshairY;
            battle.crosshair.frameIndex = (short) Integer.parseInt(parts[1]);
            battle.crosshair.restart();
            battle.showSpeech(null, "准星", true, false, false);
            battle.showSpeech(battle.crosshair, "准星", true, true, true);
            return;
        }
        if (argType == 9) {
            SceneObjects scene = SceneObjects.getInstance();
            if (this.argValue == 0) {
                // Roles 165 to 169 are the arena doubles, indexed like Hero.characterNames.
                int[] roleIds = {165, 166, 167, 168, 169};
                Unit leader = createNpc(new StringBuffer().append("role").append(roleIds[0]).append(".dat").toString(),
                        new StringBuffer().append("竞技场").append(Hero.characterNames[0]).toString());
                scene.addActor(leader);
                // The leader mirrors the hero across the map with a further 480 shift: map width
                // 1600 and hero x 300 give x 820. Each other double mirrors companion i - 1 the
                // same way and is created only when role i is active.
                int leaderX = Game.tileMap.mapWidth - Game.hero.posX - 480;
                int leaderY = Game.hero.posY;
                leader.setHome(leaderX, leaderY);
                leader.moveTo(leaderX, leaderY);
                leader.setRespawns(false);
                leader.facing = 2;
                leader.beginAction();
                for (int i = 1; i < roleIds.length; i++) {
                    if (Game.hero.isRoleActive(i)) {
                        Unit member = createNpc(
                                new StringBuffer().append("role").append(roleIds[i]).append(".dat").toString(),
                                new StringBuffer().append("竞技场").append(Hero.characterNames[i]).toString());
                        scene.addActor(member);
                        int memberX = Game.tileMap.mapWidth - Game.hero.companions[i - 1].posX - 480;
                        int memberY = Game.hero.companions[i - 1].posY;
                        member.setHome(memberX, memberY);
                        member.moveTo(memberX, memberY);
                        member.facing = 2;
                        member.beginAction();
                        member.setRespawns(false);
                    }
                }
                // The battle then runs challangeEnd, with the number of active roles as its
                // pending state.
                Battle battle = Game.battle;
                battle.pendingScript = new ScriptRunner("challangeEnd");
                battle.pendingState = Game.hero.getRoleCount(true);
                battle.pendingFlag2 = 0;
                return;
            }
            // Operand n above 0 gives items to the double of character n - 1, listed as id^count
            // separated by |, such as 5^2|7^1; an absent double gets nothing.
            int member = this.argValue - 1;
            Unit opponent;
            if ((opponent = scene.findActor(
                    new StringBuffer().append("竞技场").append(Hero.characterNames[member]).toString())) == null) {
                return;
            }
            String[] rewards = Draw.split(stringArg, '|');
            for (int i = 0; i < rewards.length; i++) {
                String[] fields;
                int itemId = Integer.parseInt((fields = Draw.split(rewards[i], '^'))[0]);
                int count = Integer.parseInt(fields[1]);
                Skill item = new Skill((short) itemId);
                item.quantity = (short) count;
                item.applyToUnit(opponent);
            }
            return;
        }
        if (argType == 8) {
            // Step 1 clears effects, sets offset 0 and icon frame 0; step 2 sets offset 10 and
            // icon frame 1; other steps only store the number.
            Game.battle.menuScreen.tutorialStep = this.argValue;
            if (this.argValue == 1) {
                Game.battle.clearEffects();
                Game.battle.menuScreen.tutorialOffset = 0;
                Game.battle.statusIcon.frameIndex = 0;
                Game.battle.statusIcon.restart();
                return;
            }
            if (this.argValue == 2) {
                Game.battle.menuScreen.tutorialOffset = 10;
                Game.battle.statusIcon.frameIndex = 1;
                Game.battle.statusIcon.restart();
            }
            return;
        }
        if (argType == 7) {
            // With text color#message the color is parsed as hexadecimal, as in FF0000#hi, and a
            // flash lasting argValue starts at full alpha; empty text starts transition 101
            // instead.
            if (stringArg != null && stringArg.length() != 0) {
                Battle battle = Game.battle;
                String[] parts = Draw.split(stringArg, '#');
                battle.flashing = true;
                battle.flashDuration = this.argValue;
                battle.flashTick = 0;
                battle.flashStep = 0;
                battle.flashText = parts[1].toCharArray();
                battle.flashVisible = true;
                battle.flashColor = Integer.parseInt(parts[0], 16);
                battle.flashAlpha = 255;
                return;
            }
            Game.battle.startTransition(101);
            return;
        }
        if (argType == 6) {
            // Operand 0 removes every projectile and resets focus; 3 sets hit points of each actor
            // whose type is active to 0, showing 99999 damage; 4 resets the combo state and sends
            // live actors home; any other value shows the sprite whose id is the string above each
            // qualifying actor.
            SceneObjects scene = SceneObjects.getInstance();
            if (this.argValue == 0) {
                for (int i = 0; i < scene.projectileCount; i++) {
                    Projectile effect = scene.projectiles[i];
                    Game.frontLayer.remove(effect);
                    effect.alive = false;
                }
                Game.battle.setFocus(0);
                return;
            }
            if (this.argValue == 3) {
                // Actor loops here and below take actors[0] to actors[size - 1] as the scene's
                // units, where size is the count of named actors.
                for (int i = 0; i < scene.actorsByName.size(); i++) {
                    Unit npc;
                    if ((npc = scene.actors[i]).unitType.active) {
                        npc.hitPoints = 0;
                        Game.battle.showDamage(npc, 99999, true);
                    }
                }
                return;
            }
            if (this.argValue == 4) {
                // The combo turns on only for the exact text ON. Blocked team 0 actors are
                // flagged; live ones stop attacking, go home and take state 2; the hero takes
                // state 2 unless downed.
                Game.battle.comboActive = stringArg.equals("ON");
                Game.battle.comboTimer = 0;
                Game.battle.comboDone = false;
                Game.hero.controlledRole = 0;
                for (int i = 0; i < scene.actorsByName.size(); i++) {
                    Unit npc;
                    if ((npc = scene.actors[i]) != null) {
                        if (npc.actionBlocked && npc.unitType.team == 0) {
                            npc.blocked = true;
                        } else if (!npc.isDefeated() && npc.state != 7 && npc.hitPoints > 0) {
                            npc.selectAnimator();
                            if (npc.attack != null) {
                                npc.attack.end(npc);
                                npc.attack = null;
                            }
                            npc.moveTo(npc.homeX, npc.homeY);
                            if (npc.kind != 3 || npc.state != 7) {
                                npc.state = 2;
                                npc.beginAction();
                            }
                        }
                    }
                }
                if (!Game.hero.downed) {
                    Game.hero.state = 2;
                    Game.hero.beginAction();
                }
                return;
            }
            for (int i = 0; i < scene.actorsByName.size(); i++) {
                Unit npc;
                if ((npc = scene.actors[i]).unitType.active && (!npc.actionBlocked || npc.unitType.team != 0)) {
                    int npcX = npc.posX;
                    int npcY = npc.posY;
                    int effectId = Integer.parseInt(stringArg);
                    Sprite bubble = new Sprite();
                    ActorRegistry.getInstance().loadSprite((short) effectId, bubble);
                    bubble.frameIndex = 0;
                    bubble.posX = npcX;
                    bubble.posY = npcY;
                    bubble.restart();
                    Game.battle.showSpeech(bubble, "breakCartoon" + Game.randomInt(0, 10000), true, false, true);
                }
            }
            return;
        }
        if (argType == 5) {
            return;
        }
        if (argType == 4) {
            // Stores the operand in the stat 战场类型.
            Game.setStat("战场类型", this.argValue);
            return;
        }
        if (argType == 3) {
            // Starts a talk and waits. With the string ON and a current actor still in the scene,
            // that actor is flagged as talked to and its label mapped to Clock.now in
            // Game.talkTimes.
            suspend();
            Game.battle.scriptOwner = this;
            Game.battle.startTalk();
            if (!stringArg.equals("ON")) {
                return;
            }
            if (Game.battle.currentActor == null) {
                return;
            }
            SceneObjects scene = SceneObjects.getInstance();
            String label = Game.battle.currentActor.label;
            Unit npc;
            if ((npc = scene.findActor(label)) != null) {
                npc.talkFlag = true;
                Game.talkTimes.put(label, new Long(Clock.now));
            }
            return;
        }
        if (argType == 2) {
            // Operand 1 locks the hero; any other value unlocks it.
            boolean stopped = false;
            if (this.argValue == 1) {
                stopped = true;
            }
            Game.hero.locked = stopped;
            return;
        }
        if (argType == 1) {
            Unit npc;
            // Sets the value of action 1 on the named actor's type; an unknown name does nothing.
            if ((npc = SceneObjects.getInstance().findActor(stringArg)) != null) {
                npc.unitType.getAction(1).setValue(this.argValue);
            }
            return;
        }
        // The argType 0 commands step through the combo: 0 clears projectiles and starts it, 1 and
        // 2 show sprite 105 above the hero or partner, 3 stops the partner's dash, 4 brings the
        // target forward, 5 places hero and partner, 6 starts casting, 7 ends the turn and 8 may
        // zero the target's hit points.
        if (argType == 0 && this.argValue == 0) {
            SceneObjects scene = SceneObjects.getInstance();
            for (int i = 0; i < scene.projectileCount; i++) {
                Projectile effect = scene.projectiles[i];
                Game.frontLayer.remove(effect);
                effect.alive = false;
            }
            Game.battle.setFocus(0);
            Game.battle.comboActive = true;
            Game.battle.comboTimer = 0;
            for (int i = 0; i < scene.actorsByName.size(); i++) {
                Unit npc;
                if ((npc = scene.actors[i]) != null && npc.actionBlocked && npc.unitType.team == 0) {
                    npc.blocked = true;
                } else if (npc != null) {
                    npc.selectAnimator();
                    if (npc.attack != null) {
                        npc.attack.end(npc);
                        npc.attack = null;
                    }
                    // The active partner and its target dash; every other unit goes home and is
                    // made inactive.
                    if (npc != Game.hero.companions[Game.hero.activeSlot].target
                            && npc != Game.hero.companions[Game.hero.activeSlot]) {
                        npc.moveTo(npc.homeX, npc.homeY);
                        scene.setActorActive(npc, false);
                    } else {
                        npc.dashing = true;
                    }
                }
            }
            return;
        }
        // No return follows this block, but the later tests need other operand values, so nothing
        // else runs.
        if (argType == 0 && (this.argValue == 1 || this.argValue == 2)) {
            Sprite bubble = new Sprite();
            ActorRegistry.getInstance().loadSprite((short) 105, bubble);
            bubble.frameIndex = 0;
            Actor source = Game.hero;
            if (this.argValue == 2) {
                source = Game.hero.companions[Game.hero.activeSlot];
            }
            bubble.posX = source.posX;
            bubble.posY = source.posY - 30;
            bubble.restart();
            Game.battle.showSpeech(bubble, "蓄力" + this.argValue, true, false, true);
        }
        if (argType == 0 && this.argValue == 3) {
            Unit partner = Game.hero.companions[Game.hero.activeSlot];
            partner.dashing = false;
            partner.state = 2;
            partner.beginAction();
            return;
        }
        if (argType == 0 && this.argValue == 4) {
            Game.battle.comboActive = true;
            Game.battle.comboTimer = 0;
            SceneObjects scene = SceneObjects.getInstance();
            for (int i = 0; i < scene.actorsByName.size(); i++) {
                Unit npc;
                if ((npc = scene.actors[i]) != null && npc.visible) {
                    npc.dashing = false;
                    npc.selectAnimator();
                    if (npc.attack != null) {
                        npc.attack.end(npc);
                        npc.attack = null;
                    }
                    npc.state = 2;
                    npc.beginAction();
                    // The partner's target moves to 160,200, or 240,200 for unit types 79 and 80;
                    // other visible units go home and become inactive, and the hero is hidden
                    // after the loop.
                    if (npc == Game.hero.companions[Game.hero.activeSlot].target) {
                        npc.setHome(npc.homeX, npc.homeY);
                        npc.moveTo(160, 200);
                        if (npc.unitType.id == 79 || npc.unitType.id == 80) {
                            npc.moveTo(240, 200);
                        }
                    } else {
                        npc.moveTo(npc.homeX, npc.homeY);
                        scene.setActorActive(npc, false);
                    }
                }
            }
            Game.hero.state = 2;
            Game.hero.beginAction();
            setHeroVisible(false);
            return;
        }
        if (argType == 0 && this.argValue == 5) {
            Hero hero = Game.hero;
            Unit partner = hero.companions[Game.hero.activeSlot];
            Unit opponent = (Unit) partner.target;
            hero.activeTarget = opponent;
            int targetX = partner.target.homeX;
            // A type 60 target puts the hero 10 pixels below the target's home.
            int targetY = opponent.unitType.id == 60 ? partner.target.homeY + 10 : partner.target.homeY;
            setHeroVisible(true);
            hero.setHome(targetX, targetY);
            // Slots 0 and 1 keep the partner's own home; other slots reactivate the partner at the
            // target's home.
            if (Game.hero.activeSlot != 0 && Game.hero.activeSlot != 1) {
                SceneObjects.getInstance().setActorActive(partner, true);
                partner.setHome(targetX, targetY);
            } else {
                partner.setHome(partner.homeX, partner.homeY);
            }
            restoreSprite(hero);
            restoreSprite(partner);
            int direction;
            // Apart from types 79 and 80, hero and partner stand at x 80 and 240 on y 201, sides
            // chosen by the partner's facing, and the hero faces 2 when facing right, else 3;
            // types 79 and 80 use fixed spots with the hero facing 3.
            if (opponent.unitType.id != 79 && opponent.unitType.id != 80) {
                if (partner.facingLeft) {
                    partner.moveTo(240, 201);
                    hero.moveTo(80, 201);
                } else {
                    partner.moveTo(80, 201);
                    hero.moveTo(240, 201);
                }
                partner.savedDirection = partner.facing;
                hero.savedDirection = hero.facing;
                hero.facingRight = !partner.facingLeft;
                if (hero.facingRight) {
                    direction = 2;
                } else {
                    direction = 3;
                }
            } else {
                partner.moveTo(160, 190);
                partner.savedDirection = partner.facing;
                partner.facingLeft = false;
                partner.facing = 3;
                partner.changeDirection();
                hero.moveTo(180, 210);
                hero.savedDirection = hero.facing;
                hero.facingRight = false;
                direction = 3;
            }
            hero.facing = direction;
            hero.changeDirection();
            return;
        }
        if (argType == 0 && this.argValue == 6) {
            Hero hero = Game.hero;
            Unit partner = hero.companions[Game.hero.activeSlot];
            hero.enterStage(4);
            hero.casting = true;
            hero.superPending = true;
            // Slot 0 uses skill 100 and slot 1 skill 101; other slots load skill 24 plus slot for
            // the partner, so slot 3 loads skill27.dat.
            if (Game.hero.activeSlot == 0) {
                hero.triggerSkill(100);
            } else if (Game.hero.activeSlot == 1) {
                hero.triggerSkill(101);
            } else {
                int skillId = 24 + Game.hero.activeSlot;
                hero.loadSkillData(partner, skillId, "skill" + skillId + ".dat");
                partner.casting = true;
                partner.castTime = 150;
            }
            partner.superPending = true;
            Game.battle.effectStartTime = Clock.now;
            return;
        }
        if (argType == 0 && this.argValue == 7) {
            Game.hero.endTurn();
            Game.battle.effectStartTime = Clock.now;
            return;
        }
        if (argType == 0 && this.argValue == 8) {
            Unit opponent;
            // Since && binds tighter than ||, the target drops to 0 hit points when action
            // blocked, or else when it is no boss, not invincible and not both in auto mode and
            // with menu challengeMode 2; the death update runs whenever hit points are at or below
            // 0.
            if ((opponent = (Unit) Game.hero.companions[Game.hero.activeSlot].target).actionBlocked
                    || (opponent.unitType == null || !opponent.unitType.isBoss) && !opponent.invincible
                            && (!Game.hero.autoMode || Game.battle.menuScreen.challengeMode != 2)) {
                opponent.hitPoints = 0;
            }
            if (opponent.hitPoints <= 0) {
                opponent.updateDeath();
            }
        }
    }

    /**
     * Opcode 100: reads the position, a byte count and that many shorts, so the reader ends at the
     * next instruction; negative coordinates also read the stats BOSSX and BOSSY.
     */
    private void readBossData() {
        short bossX = reader.readShort();
        short bossY = reader.readShort();
        byte count = reader.readByte();
        if (bossX < 0 || bossY < 0) {
            Game.getStat("BOSSX");
            Game.getStat("BOSSY");
        }
        short[] ids = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = reader.readShort();
        }
    }

    /**
     * Opcode 107: each entry is a name and legs of direction, distance, step size and a reversed
     * flag. argType starts at the entry count and drops for each name matching nothing, a downed
     * hero or an actor in state 7; the rest get the path and are marked busy. Example: three
     * entries with one unknown name leave argType 2. With no path given it resumes at once;
     * otherwise onSignal 107 counts signals in argValue and resumes when it reaches argType.
     */
    private void assignPaths() {
        suspend();
        short count = reader.readShort();
        argType = count;
        argValue = 0;
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            int legCount;
            int[] directions = new int[legCount = reader.readByte() & 0xff];
            int[] distances = new int[legCount];
            int[] stepSizes = new int[legCount];
            boolean[] reversed = new boolean[legCount];
            for (int j = 0; j < legCount; j++) {
                directions[j] = reader.readByte() & 0xff;
                distances[j] = reader.readByte() & 0xff;
                stepSizes[j] = reader.readByte() & 0xff;
                reversed[j] = reader.readBoolean();
            }
            Actor actor;
            if ((actor = SceneObjects.getInstance().findActor(name)) == null) {
                if (!name.equals(Game.hero.label)) {
                    argType--;
                    continue;
                }
                actor = Game.hero;
            }
            if (actor == Game.hero && Game.hero.downed) {
                argType--;
            } else if (actor != Game.hero && ((Unit) actor).state == 7) {
                argType--;
            } else {
                actor.pathIndex = 0;
                actor.busy = true;
                actor.directions = directions;
                actor.stepCounts = distances;
                actor.stepSizes = stepSizes;
                actor.reversed = reversed;
            }
        }
        if (argType == 0) {
            resume();
            return;
        }
        Game.battle.pendingAction = this;
    }

    /**
     * Opcode 106: gathers the keys of all object-table runners whose script name equals the
     * operand, then removes them in a second pass, so the scan by position runs over an unchanged
     * table.
     */
    private void removeByName() {
        String name = reader.readString();
        short[] keys = new short[Game.tileMap.objectTable.size()];
        int found = 0;
        int total = Game.tileMap.objectTable.size();
        for (int i = 0; i < total; i++) {
            ScriptRunner runner;
            if ((runner = (ScriptRunner) Game.tileMap.objectTable.getAt(i)).scriptName.equals(name)) {
                keys[found] = Game.tileMap.objectTable.keyAt(i);
                found++;
            }
        }
        for (int i = 0; i < found; i++) {
            Game.tileMap.objectTable.remove(keys[i]);
        }
    }

    /**
     * Opcode 98: a task id and an action. Action 0 marks the task in progress and not done,
     * activates it and every parent, shows its name with the completed text and refreshes; action
     * 1 also clears done and activates the chain, then counts the task in 所有任务 and, for a side
     * task, 支线任务; other actions do nothing.
     */
    private void completeTask() {
        short taskId = reader.readShort();
        short action = reader.readShort();
        Task task = MissionManager.getInstance().getMission(taskId);
        switch (action) {
            case 0: {
                task.done = false;
                task.inProgress = true;
                Task link = task;
                task.done = false;
                for (; link != null; link = link.parent) {
                    link.active = true;
                }
                Game.battle.messageBox.show(new StringBuffer().append(task.nameChars).append(" ")
                        .append(Game.battle.menuScreen.completedText).toString().toCharArray());
                Game.battle.refreshTasks();
                MissionManager.getInstance().updateMissions();
                break;
            }
            case 1: {
                Task link = task;
                task.done = false;
                for (; link != null; link = link.parent) {
                    link.active = true;
                }
                if (task.sideTask) {
                    Game.addStat("支线任务", 1);
                }
                Game.addStat("所有任务", 1);
                return;
            }
            default:
                break;
        }
    }

    public final void releaseImage() {
        // Callback for opcode 24: evicts the image whose id that opcode kept in argType, then
        // resumes.
        ImageCache.getInstance().evict((short) argType);
        resume();
    }

    public final void finishWait() {
        // Only resumes.
        resume();
    }

    /**
     * Opcode 39: a count, then that many names; a name that is no scene actor restores the hero
     * instead, since restoreSprite treats null as the hero.
     */
    private void restoreSprites() {
        short count = reader.readShort();
        SceneObjects scene = SceneObjects.getInstance();
        for (int i = 0; i < count; i++) {
            restoreSprite(scene.findActor(reader.readString()));
        }
    }

    /**
     * Undoes playAnimations: when frames were saved they come back with their frame index and the
     * saved copy is dropped, so a second restore does nothing.
     */
    private static void restoreSprite(Actor actor) {
        if (actor == null) {
            actor = Game.hero;
        }
        if (actor.nextAnimation != null) {
            actor.frames = actor.nextAnimation;
            actor.frameIndex = actor.nextFrameIndex;
            actor.restart();
            actor.nextAnimation = null;
            actor.beginAction();
            actor.animationPending = false;
        }
    }

    // skips instructions until the one at the target index
    private void jumpTo(int target) {
        // Called with the current instruction fully read: pc becomes the index of the next one,
        // and whole instructions, a length short plus that many bytes, are skipped until pc
        // reaches target. Example: at pc 5 with target 9, instructions 6 to 8 are skipped, pc
        // drops to 8 and the main loop's increment makes it 9. A target at or behind the current
        // one never matches, so the script runs off its end.
        pc++;
        while (pc != target && pc < codeLength) {
            short length = reader.readShort();
            reader.skip(length);
            pc++;
        }
        pc--;
    }

    /**
     * Reaction to the callback an earlier instruction waits for, chosen by the opcode of the last
     * decoded instruction. Most cases just resume; some store the result first, 28 in the stat
     * named by stringArg and 115 in talkIndex, and counting waits resume only once argValue
     * reaches argType. Opcodes with no case, and 64, 66 and 102, change nothing.
     */
    public final void onSignal(int value, int index, Object source) {
        switch (opcode) {
            case 7:
                onActorArrived();
                return;
            case 8:
                resume();
                return;
            case 18:
                resume();
                return;
            case 20:
                onAnimationEnd(source);
                return;
            case 23: {
                Task task;
                // Resumes only for the task that matches the value, then drops both the owner and
                // the active task.
                if ((task = Game.battle.activeTask) != null && task.matches(value)) {
                    resume();
                    Game.battle.scriptOwner = null;
                    Game.battle.activeTask = null;
                }
                return;
            }
            case 24:
                releaseImage();
                return;
            case 25:
                resume();
                Game.battle.refreshTasks();
                MissionManager.getInstance().updateMissions();
                Game.battle.taskShown = false;
                return;
            case 27:
                childScript = null;
                resume();
                return;
            case 28:
                Game.setStat(stringArg, value);
                resume();
                return;
            case 30:
                resume();
                return;
            case 33:
                resume();
                return;
            case 34: {
                String statName;
                if (Game.getStat(statName = new String(TextTable.getInstance().getText((short) 118))) == 0) {
                    Game.setStat(statName, 1);
                    break;
                }
                resume();
                return;
            }
            case 42:
                resume();
                return;
            case 43:
                resume();
                return;
            case 45:
                resume();
                return;
            case 47:
                // Counts NPCs arriving for opcode 47; resumes once all counted in argType have
                // arrived.
                argValue++;
                if (argValue >= argType) {
                    resume();
                }
                return;
            case 48:
                resume();
                return;
            case 50:
                // Only value 100 ends the item list wait.
                if (value == 100) {
                    resume();
                }
                return;
            case 51:
                resume();
                return;
            case 53:
                resume();
                return;
            case 55:
                resume();
                return;
            case 61:
                Game.menu.listener = null;
                resume();
                return;
            case 64:
                return;
            case 66:
                return;
            case 78:
            case 119:
                resume();
                return;
            case 79:
                resume();
                return;
            case 81:
                resume();
                return;
            case 84:
                resume();
                return;
            case 86:
                resume();
                return;
            case 91:
                Game.battle.showMap(false);
                resume();
                return;
            case 99:
                resume();
                return;
            case 101:
                resume();
                return;
            case 102:
                return;
            case 103:
                resume();
                return;
            case 105:
                resume();
                // After resuming, command 3 of opcode 105 passes the collect table stored under
                // the operand's text to giveRandomRewards; a missing table makes the stream fail
                // there and nothing is given.
                if (argType == 3) {
                    giveRandomRewards((byte[]) Game.collectData.get("" + argValue));
                }
                return;
            case 107:
                // Counts path ends for opcode 107 the same way.
                argValue++;
                if (argValue >= argType) {
                    resume();
                }
                return;
            case 113:
                Game.battle.dialogLocked = false;
                resume();
                return;
            case 115:
                Game.setStat("talkIndex", index);
                resume();
                return;
            case 116:
                resume();
                return;
            case 124:
                resume();
                break;
            case 125:
                resume();
                return;
            case 126:
                resume();
                return;
            default:
                break;
        }
    }

    /**
     * Parses the condition from the reader, then the target index; a nonzero result continues with
     * the next instruction, zero jumps forward to the target.
     */
    private void conditionalJump() {
        Comparison condition = new Comparison();
        condition.parse(reader);
        short target = reader.readShort();
        if (condition.evaluate() != 0) {
            return;
        }
        jumpTo(target);
    }

    /**
     * Opcode 53: each entry is a name and a frame byte, a missing name standing for the hero. Each
     * emote from sprite 58 sits at the actor's x and one hit-box height above its y, so y 200 with
     * height 40 gives 160. The runner waits for onSignal 53.
     */
    private void showEmotes() {
        suspend();
        byte count;
        Sprite[] emotes = new Sprite[count = reader.readByte()];
        ActorRegistry registry = ActorRegistry.getInstance();
        SceneObjects scene = SceneObjects.getInstance();
        Rect bounds = new Rect();
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            short frame = reader.readByte();
            Actor actor = scene.findActor(name);
            Sprite emote = new Sprite();
            emotes[i] = emote;
            if (actor == null) {
                actor = Game.hero;
            }
            actor.getHitBox(bounds);
            emotes[i].posY = actor.posY - bounds.height();
            registry.loadSprite((short) 58, emote);
            emote.frameIndex = frame;
            emote.restart();
            emote.posX = actor.posX;
        }
        Game.battle.showEmotes(emotes, this);
    }

    /**
     * Waits while the menu shows the entries. The copy loop keeps every id, so result equals
     * itemIds.
     */
    private void showItemList() {
        suspend();
        short count;
        // Read as a short count, then that many short ids.
        short[] itemIds = new short[count = reader.readShort()];
        for (int i = 0; i < count; i++) {
            itemIds[i] = reader.readShort();
        }
        short[] copied = new short[count];
        int used = 0;
        int length = copied.length;
        for (int i = 0; i < length; i++) {
            copied[used] = itemIds[i];
            used++;
        }
        short[] result = new short[used];
        System.arraycopy(copied, 0, result, 0, used);
        Game.battle.scriptOwner = this;
        Game.battle.menuScreen.setEntries(result);
    }

    /**
     * Opcode 28: a title, a stat name, a byte count and that many options. The stat is set to 0
     * first, and the options go to the box joined into one char array with their lengths beside
     * it, so Yes and No give YesNo with lengths 3 and 2. onSignal 28 then stores the chosen value
     * in the stat and resumes.
     */
    private void showDialog() {
        suspend();
        String title = translateText(this.reader.readString());
        stringArg = this.reader.readString();
        Game.setStat(stringArg, 0);
        byte count = this.reader.readByte();
        StringBuffer buffer = new StringBuffer();
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            String option = this.reader.readString();
            buffer.append(option);
            lengths[i] = option.length();
        }
        Game.battle.scriptOwner = this;
        Game.battle.messageBox.showList(buffer.toString().toCharArray(), title.toCharArray(), lengths);
    }

    /**
     * Opcode 20: a loop flag, a count and per entry a name, sprite id, frame and two flags. Names
     * are looked up among actors, then objects, then default to the hero. The first swap keeps the
     * actor's old frames in nextAnimation for restoreSprite, and later swaps keep that saved copy.
     * With the loop flag set and no dialog open the runner waits, counting ends in argType up to
     * the count in argValue.
     */
    private void playAnimations() {
        loopFlag = reader.readBoolean();
        argValue = reader.readShort();
        if (loopFlag && !Game.battle.dialogOpen) {
            argType = 0;
            suspend();
        }
        SceneObjects scene = SceneObjects.getInstance();
        ActorRegistry registry = ActorRegistry.getInstance();
        for (int i = 0; i < argValue; i++) {
            String name = reader.readString();
            short spriteId = reader.readShort();
            short frame = reader.readShort();
            boolean keepPlaying = reader.readBoolean();
            boolean removeAfter = reader.readBoolean();
            Actor actor;
            if ((actor = scene.findActor(name)) == null) {
                actor = scene.findObject(name);
            }
            if (actor == null) {
                actor = Game.hero;
            }
            if (actor.nextAnimation == null) {
                actor.nextAnimation = actor.frames;
                actor.nextFrameIndex = actor.frameIndex;
            }
            actor.animationPending = false;
            actor.removed = false;
            actor.flipped = false;
            actor.removeAfter = false;
            registry.loadSprite(spriteId, actor);
            actor.frameIndex = frame;
            actor.waiting = loopFlag;
            actor.restart();
            actor.listener = this;
            // The two flags give four outcomes: neither marks the animation pending, remove-only
            // marks the actor removed, keep-only leaves both clear, and both set removeAfter so
            // that onAnimationEnd deletes the actor.
            if (!keepPlaying && !removeAfter) {
                actor.animationPending = true;
                actor.removed = false;
            } else if (!keepPlaying && removeAfter) {
                actor.animationPending = false;
                actor.removed = true;
            } else if (keepPlaying && !removeAfter) {
                actor.animationPending = false;
                actor.removed = false;
            } else if (keepPlaying && removeAfter) {
                actor.removeAfter = true;
            }
        }
    }

    /**
     * Called for each actor whose listener is this runner. Actors started with the loop flag add
     * one to the count in argType; removeAfter deletes the actor from the scene, or the object
     * from scene and layer. Once the count reaches the entry count and loopFlag holds, the runner
     * resumes and the count returns to 0.
     */
    public final void onAnimationEnd(Object source) {
        Actor actor = (Actor) source;
        if (source == null) {
            return;
        }
        if (actor.waiting) {
            argType++;
        }
        actor.listener = null;
        if (actor.removeAfter) {
            Unit npc;
            if ((npc = SceneObjects.getInstance().findActor(actor.label)) != null) {
                SceneObjects.getInstance().removeActor(npc);
                npc.removeFromQueue();
                npc.release();
            } else {
                ActorNode node = SceneObjects.getInstance().findObject(actor.label);
                SceneObjects.getInstance().removeObject(node);
                node.dispose();
                Game.mainLayer.remove(node);
            }
        }
        if (argType >= argValue && loopFlag) {
            resume();
            argType = 0;
        }
    }

    /**
     * Opcode 21: one runner is created and put at every listed point, so all the points share its
     * position and paused state. Pixel coordinates become 16-pixel cells by the shift, so x 100
     * gives cell 6.
     */
    private void spawnScript() {
        String name = reader.readString();
        ScriptRunner runner = new ScriptRunner(name);
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            short x = reader.readShort();
            short y = reader.readShort();
            Game.tileMap.putObject(runner, x >> 4, y >> 4);
        }
    }

    /**
     * Opcode 22: a target, a script slot and a script file. A target starting with 所有 covers all
     * active actors; unless it is 所有NPC or 所有npc, the text from index 6 is split on ^ into
     * fragments and an actor whose label contains any fragment is left out. An actor already
     * holding a script of that name in the slot keeps it, with its position.
     */
    private void applyToGroup() {
        String target = this.reader.readString();
        byte slot = this.reader.readByte();
        String scriptFile = this.reader.readString();
        SceneObjects scene = SceneObjects.getInstance();
        ScriptRunner template = new ScriptRunner(scriptFile);
        if (target.startsWith("所有")) {
            String[] excluded = null;
            int excludedCount = 0;
            if (!target.equals("所有NPC") && !target.equals("所有npc")) {
                excludedCount = (excluded = Draw.split(target.substring(6), '^')).length;
            }
            for (int i = 0; i < scene.actorsByName.size(); i++) {
                Unit npc;
                if ((npc = scene.actors[i]) != null && npc.active) {
                    boolean include = true;
                    for (int j = 0; j < excludedCount; j++) {
                        if (npc.label.indexOf(excluded[j]) != -1) {
                            include = false;
                            break;
                        }
                    }
                    if (include && (npc.getScript(slot) == null
                            || !npc.getScript(slot).scriptName.equals(template.scriptName))) {
                        // each NPC gets its own runner over the shared script bytes
                        ScriptRunner copy = new ScriptRunner();
                        copy.scriptName = template.scriptName;
                        copy.reader = new SpriteSheet();
                        copy.reader.setData(template.scriptData);
                        copy.loadLabels();
                        copy.codeLength = copy.reader.readShort();
                        npc.setScript(copy, slot);
                    }
                }
            }
            return;
        }
        Unit npc = scene.findActor(target);
        ScriptRunner runner = new ScriptRunner(scriptFile);
        // A single target that is not found, the hero's label included, gets no script.
        if (npc == null) {
            return;
        }
        npc.setScript(runner, slot);
    }

    /**
     * Opcode 89: pairs of name and state; each matching actor gets the state and is reset, and a
     * name that matches no actor but equals 所有NPC applies the state to every actor.
     */
    private final void setTalkStates() {
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            short state = reader.readShort();
            SceneObjects scene;
            Unit npc;
            if ((npc = (scene = SceneObjects.getInstance()).findActor(name)) == null) {
                if (name.equals("所有NPC")) {
                    int size = scene.actorsByName.size();
                    for (int j = 0; j < size; j++) {
                        Unit other;
                        (other = scene.actors[j]).talkState = state;
                        other.reset();
                    }
                }
            } else {
                npc.talkState = state;
                npc.reset();
            }
        }
    }

    /**
     * Opcode 19: 所有NPC applies to every actor, other names to one actor; an unknown name reaches
     * setNpcEnabled as null and is ignored there.
     */
    private final void setEnabledByName() {
        String name = reader.readString();
        boolean enabled = reader.readBoolean();
        SceneObjects scene = SceneObjects.getInstance();
        if (name.equals("所有NPC")) {
            for (int i = 0; i < scene.actorsByName.size(); i++) {
                setNpcEnabled(scene.actors[i], enabled);
            }
            return;
        }
        setNpcEnabled(scene.findActor(name), enabled);
    }

    /**
     * Enabling also clears talkFlag and busy and restarts the actor in state 2; disabling only
     * clears active.
     */
    private static void setNpcEnabled(Unit npc, boolean enabled) {
        if (npc == null) {
            return;
        }
        npc.active = enabled;
        if (npc.active) {
            npc.talkFlag = false;
            npc.busy = false;
            npc.state = 2;
            npc.beginAction();
        }
    }

    /**
     * Instant moves warp, finish the warp and resume at once; walks pass this runner to walkTo,
     * and the pausing opcodes wait for their onSignal case.
     */
    private void moveOrEnter(int x, int y, boolean instant, int direction) {
        if (instant) {
            Game.battle.warpTo(x, y);
            Game.battle.finishWarp();
            resume();
            return;
        }
        Game.battle.walkTo(this, x, y, direction);
    }

    /**
     * Opcode 7: per entry a name and a byte count of points, read as unsigned shorts from 0 to
     * 65535; an unknown name gives the path to the hero. argType is the entry count and argValue
     * counts arrivals reported through onSignal 7, so three entries resume after the third
     * arrival.
     */
    private void walkPaths() {
        suspend();
        short count = reader.readShort();
        SceneObjects scene = SceneObjects.getInstance();
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            int legCount;
            int[] xs = new int[legCount = reader.readByte() & 0xff];
            int[] ys = new int[legCount];
            for (int j = 0; j < legCount; j++) {
                xs[j] = reader.readShort() & 0xffff;
                ys[j] = reader.readShort() & 0xffff;
            }
            Unit npc;
            if ((npc = scene.findActor(name)) != null) {
                npc.startPathNow(this, xs, ys);
            } else {
                Game.hero.startPathNow(this, xs, ys);
            }
        }
        argType = count;
        argValue = 0;
    }

    public final void onActorArrived() {
        // Resumes when arrivals reach the count; later arrivals only keep counting.
        argValue++;
        if (argValue >= argType) {
            resume();
        }
    }

    /**
     * Opcode 47: per entry an ignored string, a name and an ignored short. Each found NPC walks to
     * the hero's position as it is when the instruction runs.
     */
    private void moveNpcsToHero() {
        suspend();
        short count = reader.readShort();
        int found = 0;
        SceneObjects scene = SceneObjects.getInstance();
        for (int i = 0; i < count; i++) {
            reader.readString();
            String name = reader.readString();
            reader.readShort();
            int[] xs = new int[1];
            int[] ys = new int[1];
            xs[0] = Game.hero.posX;
            ys[0] = Game.hero.posY;
            Unit npc;
            if ((npc = scene.findActor(name)) != null) {
                npc.startPathNow(this, xs, ys);
                found++;
            }
        }
        // Counts the NPCs found, whose arrivals end the wait; with none found the script goes on.
        argType = found;
        argValue = 0;
        if (found == 0) {
            resume();
        }
    }

    /**
     * Opcode 6: 所有NPC changes every actor; otherwise the first match among actor, object and hero
     * is used. Objects are removed from or inserted into the main layer, and the hero goes through
     * setHeroVisible.
     */
    private void setNpcActive() {
        String name = reader.readString();
        boolean visible = reader.readBoolean();
        SceneObjects scene = SceneObjects.getInstance();
        if (name.equals("所有NPC")) {
            for (int i = 0; i < scene.actorsByName.size(); i++) {
                Unit npc;
                if ((npc = scene.actors[i]) != null) {
                    scene.setActorActive(npc, visible);
                }
            }
            return;
        }
        Unit npc;
        if ((npc = scene.findActor(name)) != null) {
            scene.setActorActive(npc, visible);
            return;
        }
        ActorNode node;
        if ((node = scene.findObject(name)) != null) {
            if (!visible) {
                node.active = false;
                Game.mainLayer.remove(node);
                return;
            }
            node.active = true;
            Game.mainLayer.insert(node);
            return;
        }
        if (name.equals(Game.hero.label)) {
            setHeroVisible(visible);
        }
    }

    /**
     * Hiding always removes the hero from the queue; showing adds it back only when it was hidden,
     * so two shows do not add it twice.
     */
    private static void setHeroVisible(boolean visible) {
        if (!visible) {
            Game.hero.removeFromQueue();
            Game.hero.visible = false;
            return;
        }
        if (!Game.hero.visible) {
            Game.hero.visible = true;
            Game.hero.addToQueue();
        }
    }

    /**
     * Builds a unit from the profile found by file name: active flag and speed come from the
     * profile, a nonzero talk mode sets talkFlag, nonzero invincibility makes it invincible, group
     * 1 marks it hostile and group 2 hidden. Callers add it to the scene themselves.
     */
    private static Unit createNpc(String fileName, String label) {
        SpriteData profile = SceneObjects.getInstance().getUnitTypeByName(fileName);
        Unit npc = new Unit();
        npc.setUnitType(profile);
        npc.label = label;
        npc.setAnimState(0);
        npc.active = profile.active;
        npc.state = 2;
        npc.speed = profile.speed;
        if (profile.talkMode != 0) {
            npc.talkFlag = true;
        }
        if (profile.invincibility != 0) {
            npc.invincible = true;
        }
        if (profile.group == 1) {
            npc.hostile = true;
        } else if (profile.group == 2) {
            npc.isHidden = true;
        }
        npc.beginAction();
        return npc;
    }

    /**
     * Opcode 129: a name, a from-table flag and a state. With the flag set, the table stored for
     * the current level id is used and the name and state operands play no part; any read error
     * inside ends the instruction quietly.
     */
    private void applyTalkStates() {
        String name = reader.readString();
        boolean fromTable = reader.readBoolean();
        byte talkState = reader.readByte();
        if (fromTable) {
            byte[] table;
            if ((table = (byte[]) Game.sceneScripts.get("" + Game.tileMap.levelId)) != null) {
                // find the table section that matches the current story progress
                int progress = Game.getStat("progess");
                int i = 0;
                // The section index is the position of the first sceneIds entry above the progress
                // stat. Example: sceneIds 10, 20, 30 with progress 15 gives section 1; progress 30
                // or more matches none and returns without change.
                while (i < Game.sceneIds.length) {
                    if (Game.sceneIds[i] <= progress) {
                        if (i != Game.sceneIds.length - 1) {
                            i++;
                            continue;
                        }
                        return;
                    }
                    progress = i;
                    break;
                }
                try {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(table));
                    // Each earlier section starts with a length short and is skipped by that many
                    // bytes.
                    for (int j = 0; j < progress; j++) {
                        short length;
                        if ((length = stream.readShort()) != 0) {
                            stream.skip(length);
                        }
                    }
                    // A section whose leading short is 0 is empty. Otherwise a default state goes
                    // to every active actor, then override pairs of UTF name and state go to
                    // actors found by exact name.
                    if (stream.readShort() == 0) {
                        return;
                    }
                    short defaultState = stream.readShort();
                    short overrideCount = stream.readShort();
                    SceneObjects scene = SceneObjects.getInstance();
                    for (int j = 0; j < scene.actorsByName.size(); j++) {
                        Unit npc;
                        if ((npc = scene.actors[j]) != null && (npc.active || npc.unitType.active)) {
                            npc.talkState = defaultState;
                            npc.reset();
                        }
                    }
                    if (overrideCount == 0) {
                        stream.close();
                        return;
                    }
                    for (int j = 0; j < overrideCount; j++) {
                        String npcName = stream.readUTF();
                        short state = stream.readShort();
                        Unit npc;
                        if ((npc = (Unit) scene.actorsByName.get(npcName)) != null) {
                            npc.talkState = state;
                            npc.reset();
                        }
                    }
                    stream.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        SceneObjects scene = SceneObjects.getInstance();
        // Without the table, 所有NPC sets every active actor, while a single name needs an actor
        // whose type is active.
        if (name.equals("所有NPC")) {
            int size = scene.actorsByName.size();
            for (int i = 0; i < size; i++) {
                Unit npc;
                if ((npc = scene.actors[i]) != null && (npc.active || npc.unitType.active)) {
                    npc.talkState = talkState;
                    npc.reset();
                }
            }
            return;
        }
        Unit npc;
        if ((npc = scene.findActor(name)) != null && npc.unitType.active) {
            npc.talkState = talkState;
            npc.reset();
        }
    }

    /**
     * Opcode 64: the effect id is the number between the fourth character and the first dot of the
     * file name, so abcd12.dat gives 12. A byte count follows, then per entry an x offset, y
     * offset and action. Each projectile starts at the current Clock tick, is rescheduled in the
     * front layer at its position plus the offset and is added to the scene.
     */
    private void spawnEffects() {
        String fileName;
        int effectId = Integer.parseInt((fileName = reader.readString()).substring(4, fileName.indexOf(".")));
        int count;
        short[] offsetsX = new short[count = reader.readByte() & 0xff];
        short[] offsetsY = new short[count];
        short[] actions = new short[count];
        for (int i = 0; i < count; i++) {
            offsetsX[i] = reader.readShort();
            offsetsY[i] = reader.readShort();
            actions[i] = reader.readShort();
        }
        for (int i = 0; i < count; i++) {
            Projectile effect = new Projectile();
            effect.startTick = Clock.ticks;
            effect.init(SceneObjects.getInstance().getControllerById((short) effectId));
            effect.setAction(actions[i]);
            Game.frontLayer.reschedule(effect, effect.posX + offsetsX[i], effect.posY + offsetsY[i]);
            effect.updateDirection();
            SceneObjects.getInstance().addProjectile(effect);
        }
    }

    /**
     * Opcode 128: the value text is parsed as a number, or read as a stat when parsing fails.
     * Example: key k holding ab with value 7 becomes ab7.
     */
    private void accumulateVariable() {
        String key = reader.readString();
        String valueText = reader.readString();
        int value;
        try {
            value = Integer.parseInt(valueText);
        } catch (Exception e) {
            value = Game.getStat(valueText);
        }
        // Appends the number as text. A missing key starts from the empty text.
        String suffix = "" + value;
        String previous = (String) replacements.get(key);
        String combined = (previous == null ? "" : previous) + suffix;
        replacements.put(key, combined);
    }

    /**
     * Opcode 115: a title, a portrait id and a byte count of choices; talkIndex is reset to 0
     * before showing, and onSignal 115 stores the chosen index and resumes.
     */
    private void showTalkIndex() {
        suspend();
        Game.setStat("talkIndex", 0);
        Battle battle = Game.battle;
        char[] title = this.reader.readString().toCharArray();
        short portrait = this.reader.readShort();
        byte count;
        char[][] choices = new char[count = this.reader.readByte()][];
        for (int i = 0; i < count; i++) {
            choices[i] = this.reader.readString().toCharArray();
        }
        battle.menuScreen.speakerName = title;
        battle.menuScreen.portraitId = portrait;
        battle.menuScreen.setChoices(choices);
        battle.scriptOwner = this;
        battle.menuScreen.shownChars = 0;
    }

    /**
     * Table layout: minimum and maximum roll count as bytes, an entry count, then per entry a
     * chance short, an item id short and an amount byte. Each roll takes Game.randomInt(0, 10000)
     * mod 100 and rewards the first entry whose chance exceeds it, so chances act as rising
     * thresholds: with 30 and 80, a roll of 10 hits the first, 50 the second and 90 nothing. A
     * malformed table ends quietly.
     */
    private static void giveRandomRewards(byte[] table) {
        try {
            DataInputStream stream;
            int rolls = Game.randomInt((stream = new DataInputStream(new ByteArrayInputStream(table))).readByte(),
                    stream.readByte());
            byte count;
            int[] itemIds = new int[count = stream.readByte()];
            int[] chances = new int[count];
            int[] amounts = new int[count];
            int[] totals = new int[count];
            for (int i = 0; i < count; i++) {
                chances[i] = stream.readShort();
                itemIds[i] = stream.readShort();
                amounts[i] = stream.readByte();
            }
            for (int i = 0; i < rolls; i++) {
                int roll = Game.randomInt(0, 10000) % 100;
                for (int j = 0; j < count; j++) {
                    if (roll < chances[j]) {
                        totals[j] += amounts[j];
                        break;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                Item info;
                if (totals[i] != 0 && (info = Game.getItem((short) itemIds[i])) != null) {
                    Game.hero.addItemsById((short) itemIds[i], totals[i]);
                    StringBuffer buffer;
                    (buffer = new StringBuffer("获得")).append(totals[i]).append("个").append(info.name);
                    Game.battle.showMessage(buffer.toString().toCharArray());
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Consumes an event only when it matches the opcode the runner waits on, and passes its value,
     * index and source on to onSignal.
     */
    public final boolean handleEvent(int type, int value, int index, Object source) {
        if (opcode != type) {
            return false;
        }
        onSignal(value, index, source);
        return true;
    }
}
