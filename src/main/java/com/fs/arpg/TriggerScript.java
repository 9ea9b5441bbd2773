/*
 * Runs scripted unit behaviour read from a binary stream: load flattens a tree of conditions into
 * the short array code and reads a list of typed steps into the parallel arrays opTypes and
 * operands. The step's type decides how many operand bytes follow it. evaluate walks code from the
 * start on each call and tests those conditions against one unit. execute, update, isReady and
 * resetState all act on the step at unit.triggerIndex, so the unit holds its place in the list. A
 * static cooldown table keyed by unit and trigger id is shared by every script; resetState
 * restarts an entry and isCoolingDown checks it, both allowing for Game.battle.pauseOffset.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class TriggerScript
{
    /**
     * Read position in code while evaluate runs; evaluate sets it to 1 and each evalCondition call
     * moves it past the opcode and operand slots it uses.
     */
    private int pc;
    /**
     * Flattened conditions: slot 0 holds the top-level count, then each condition is its type
     * followed by its operand slots, with nested groups laid out inline as a count and then their
     * children.
     */
    private short[] code;
    /**
     * Step types, indexed by unit.triggerIndex; operands has the same length and index.
     */
    short[] opTypes;
    /**
     * Decoded operand per step (Boolean, Integer, Short, String or a loaded object); the entry
     * stays null for step types that carry no data.
     */
    private Object[] operands;
    /**
     * Holds the second value of the last type-14 condition that passed; evalCondition writes it
     * and nothing in this class reads it back.
     */
    static int pendingCooldown;
    /**
     * The cooldown table is four parallel arrays of 10 entries to start, shared by every script;
     * an entry is found by the (unit, id) pair and units are compared by reference.
     */
    private static Unit[] cooldownTargets = new Unit[10];
    private static int[] cooldownIds = new int[10];
    private static int[] cooldownStarts = new int[10];
    private static int[] cooldownDurations = new int[10];
    /**
     * Number of entries in use; the four arrays can be longer than this.
     */
    private static int cooldownCount;
    /**
     * Label counter for type-15 conditions, static so labels keep counting up across every script
     * loaded, not just within one.
     */
    private static short nextLabel;

    /**
     * Drops every entry and restores the starting capacity of 10.
     */
    public static void clearCooldowns()
    {
        cooldownTargets = new Unit[10];
        cooldownIds = new int[10];
        cooldownStarts = new int[10];
        cooldownDurations = new int[10];
        cooldownCount = 0;
    }

    /**
     * Updates the entry for the same unit and slot if one exists, otherwise appends; a full table
     * grows by ten entries first.
     */
    public static void setCooldown(Unit ownerUnit, int slotIndex, int startTime, int duration)
    {
        for(int n = 0; n < cooldownCount; n++)
        {
            if(cooldownTargets[n] == ownerUnit && cooldownIds[n] == slotIndex)
            {
                cooldownStarts[n] = startTime;
                cooldownDurations[n] = duration;
                return;
            }
        }

        if(cooldownCount == cooldownTargets.length)
        {
            // With 10 entries the arrays are rebuilt 20 long and the first 10 entries are copied
            // across, so the new entry lands at index 10.
            Unit[] targets = new Unit[cooldownCount + 10];
            int[] ids = new int[cooldownCount + 10];
            int[] starts = new int[cooldownCount + 10];
            int[] durations = new int[cooldownCount + 10];
            System.arraycopy(cooldownTargets, 0, targets, 0, cooldownCount);
            System.arraycopy(cooldownIds, 0, ids, 0, cooldownCount);
            System.arraycopy(cooldownStarts, 0, starts, 0, cooldownCount);
            System.arraycopy(cooldownDurations, 0, durations, 0, cooldownCount);
            cooldownTargets = targets;
            cooldownIds = ids;
            cooldownStarts = starts;
            cooldownDurations = durations;
        }
        cooldownTargets[cooldownCount] = ownerUnit;
        cooldownIds[cooldownCount] = slotIndex;
        cooldownStarts[cooldownCount] = startTime;
        cooldownDurations[cooldownCount] = duration;
        cooldownCount++;
    }

    /**
     * An entry is active while Clock.now is below start + pauseOffset + duration, using the
     * current pauseOffset. With start 1000, offset 200 and duration 500 it ends at 1700; if
     * pauseOffset later becomes 300 it ends at 1800.
     */
    public static boolean isCoolingDown(Unit ownerUnit, int slotIndex)
    {
        if(cooldownCount == 0)
            return false;
        for(int n = 0; n < cooldownCount; n++)
        {
            if(cooldownTargets[n] != ownerUnit || slotIndex != cooldownIds[n])
                continue;
            if(Clock.now < cooldownStarts[n] + Game.battle.pauseOffset + cooldownDurations[n])
                return true;
            // The first matching entry decides. setCooldown never appends a second entry for the
            // same pair, so that entry is the only one, and an expired one gives false.
            return false;
        }

        return false;
    }

    /**
     * Reads the condition block first, then a one-byte step count, then for each step a type byte
     * followed by data whose layout depends on that type.
     */
    public final void load(DataInputStream in)
        throws IOException
    {
        // The flattened block must fit in 100 slots; readBlock writes straight into this buffer,
        // so a longer block throws ArrayIndexOutOfBoundsException.
        short[] buffer = new short[100];
        int blockLen = readBlock(in, buffer, 0);
        code = new short[blockLen];
        System.arraycopy(buffer, 0, code, 0, blockLen);
        // The count is one unsigned byte, so a script has 0 to 255 steps.
        int opCount = in.read();
        opTypes = new short[opCount];
        operands = new Object[opCount];
        for(int i = 0; i < opCount; i++)
        {
            short opType = (short)in.read();
            opTypes[i] = opType;
            switch(opType)
            {
            // The byte is stored masked to 0..255, and execute casts it back to byte, which
            // restores the sign: a stored -3 becomes 253 here and -3 again there.
            case 31:
                byte delayCode = in.readByte();
                operands[i] = new Short((short)(delayCode & 0xff));
                break;

            case 10:
                boolean effectActive = in.readBoolean();
                operands[i] = new Boolean(effectActive);
                break;

            case 23:
                short x = in.readShort();
                short y = in.readShort();
                // Packs two shorts with the masked low half, so x=3, y=-1 gives 0x0003FFFF;
                // execute splits it back with >>16 and &0xffff.
                operands[i] = new Integer(x << 16 | y & 0xffff);
                break;

            // Packs sprite, animation and duration into one int that execute unpacks. Sprite 5,
            // animation 2 and duration 40 give 0x00050228; the duration keeps only its low 8 bits.
            case 27:
                short spriteId = in.readShort();
                short anim = in.readShort();
                short duration = in.readShort();
                operands[i] = new Integer(spriteId << 16 | anim << 8 | duration & 0xff);
                break;

            case 34:
                int flagMode = in.read() & 0xff;
                operands[i] = new Integer(flagMode);
                break;

            case 9:
                boolean flagValue = in.readBoolean();
                operands[i] = new Boolean(flagValue);
                break;

            case 29:
                int animState = in.read() & 0xff;
                operands[i] = new Integer(animState);
                break;

            case 8:
                int waitTime = in.readInt();
                operands[i] = new Integer(waitTime);
                break;

            // The byte wait is scaled by 1000 here and divided by 100 in execute, so a byte of 3
            // ends up as a unit.waitTime of 30.
            case 6:
                TextSlot slot = new TextSlot();
                slot.animator = ScriptValue.read(in);
                slot.attack = Attack.readEffect(in);
                slot.active = in.readBoolean();
                slot.savedDirection = in.readShort();
                slot.waitTime = (in.readByte() & 0xff) * 1000;
                operands[i] = slot;
                break;

            case 22:
                // The wait and the point are read into one object that every unit running this
                // step shares; execute type 22 can overwrite x and y.
                TargetPoint target = new TargetPoint();
                target.followTarget = in.readBoolean();
                target.wait = in.readShort();
                target.x = in.readShort();
                target.y = in.readShort();
                operands[i] = target;
                break;

            case 11:
                ShotPattern shotPattern = new ShotPattern();
                shotPattern.load(in);
                operands[i] = shotPattern;
                break;

            case 12:
                SpawnList spawns = new SpawnList();
                spawns.load(in);
                operands[i] = spawns;
                break;

            case 26:
                boolean face = in.readBoolean();
                operands[i] = new Boolean(face);
                break;

            case 25:
                String runnerName = in.readUTF();
                operands[i] = new ScriptRunner(runnerName);
                break;

            case 24:
                // Operand data is read but not kept
                in.readUTF();
                in.readInt();
                in.readUTF();
                break;

            // Kept as "name|ticks" text, so a name of guard with 30 ticks becomes "guard|30", and
            // execute splits it at the first bar.
            case 28:
                String actorName = in.readUTF();
                int ticks = in.readShort();
                operands[i] = actorName + "|" + ticks;
                break;

            // These types carry no operand bytes, so nothing more is read for them and their
            // operands entry stays null.
            case 5:
            case 7:
            case 16:
            case 19:
            case 21:
            default:
                break;
            }
        }

    }

    // Flattens a condition block (and its nested groups) into the code array
    private int readBlock(DataInputStream in, short[] out, int outPos)
        throws IOException
    {
        int pos = outPos;
        // Unsigned count of conditions at this level; it is written first so evaluate and the
        // group cases in evalCondition know how many entries follow.
        short opCount = (short)in.read();
        out[pos++] = opCount;
        for(int i = 0; i < opCount; i++)
        {
            short type = (short)in.read();
            out[pos++] = type;
            switch(type)
            {
            // Gives each one-shot condition a distinct bit number, which evalCondition uses as a
            // bit of unit.flagBits.
            case 15:
                out[pos++] = nextLabel;
                nextLabel++;
                break;

            // Groups recurse, writing their own count and then their children straight after this
            // type slot, and continue from the slot the recursion returns.
            case 4:
            case 3:
                pos = readBlock(in, out, pos);
                break;

            case 2:
            case 6:
            case 9:
            case 13:
                pos = readBooleanCode(in, out, pos);
                break;

            // Two unsigned bytes scaled by 10, so bytes 5 and 12 are stored as 50 and 120.
            case 14:
                out[pos++] = (short)((in.readByte() & 0xff) * 10);
                out[pos++] = (short)((in.readByte() & 0xff) * 10);
                break;

            case 7:
                out[pos++] = in.readShort();
                break;

            case 16:
                out[pos++] = in.readShort();
                out[pos++] = in.readShort();
                break;

            case 18:
                out[pos++] = (short)(in.readByte() & 0xff);
                break;

            // A signed threshold followed by a direction flag stored as 1 or 0.
            case 12:
                out[pos++] = in.readShort();
                pos = readBooleanCode(in, out, pos);
                break;

            case 0:
                out[pos++] = in.readShort();
                out[pos++] = in.readShort();
                break;

            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 1:
                // Booleans become 1 or 0, which the matching evalCondition cases compare against 1
                // or 0.
                out[pos++] = in.readBoolean() ? (short)1 : 0;
                break;

            // These types have no operand, so only the type slot is written.
            case 5:
            case 8:
            case 10:
            case 11:
            case 19:
            default:
                break;
            }
        }

        // Next free slot, which the caller continues from; the outermost call's result is the
        // length load copies into code.
        return pos;
    }

    /**
     * Reads one boolean and writes it as a single 1 or 0 slot at pos, returning the slot after it.
     */
    private static int readBooleanCode(DataInputStream in, short[] out, int pos)
        throws IOException
    {
        boolean value = in.readBoolean();
        out[pos++] = (short)(value ? 1 : 0);
        return pos;
    }

    /**
     * Passes only if every top-level condition passes. It stops at the first failure, so later
     * conditions are not evaluated and their side effects (marking a type-15 label, setting
     * pendingCooldown) do not happen. A block with a count of 0 passes.
     */
    public final boolean evaluate(Unit unit)
    {
        int conditionCount = code[0];
        pc = 1;
        for(int i = 0; i < conditionCount; i++)
        {
            if(!evalCondition(unit))
                return false;
        }

        return true;
    }

    /**
     * Reads one opcode and its operands at pc and leaves pc just after them. Every branch that
     * returns early must still have used exactly the slots readBlock wrote, or the next condition
     * reads the wrong data, so each branch reads its operands before testing for a null target.
     */
    private boolean evalCondition(Unit unit)
    {
        short opcode = code[pc++];
        switch(opcode)
        {
        case 5:
            return true;

        case 8:
            return false;

        case 7:
            // Passes when the roll is at most chance, so a chance of 0 passes only on a roll of 0.
            short chance = code[pc++];
            int roll = Game.randomInt(0, 100);
            if(roll <= chance)
                return true;
            return false;

        case 2:
            short checkType = code[pc++];
            if(unit.target == null)
                return false;
            // In combat a target of kind 0 is tested through Game.hero.effectVisible rather than
            // its own effectActive flag.
            if(Game.battle.inCombat && unit.target.kind == 0)
            {
                if(checkType == 1 && Game.hero.effectVisible)
                    return true;
                if(checkType == 0 && !Game.hero.effectVisible)
                    return true;
                return false;
            }
            if(checkType == 1 && unit.target.effectActive)
                return true;
            if(checkType == 0 && !unit.target.effectActive)
                return true;
            return false;

        case 6:
            short stateCheck = code[pc++];
            if(unit.target == null)
                return false;
            Attack stateData;
            // A target of kind 0 is checked through the hero's status effect, any other kind
            // through its own attack; a missing attack counts as not enabled.
            if(unit.target.kind == 0)
                stateData = Game.hero.statusEffect;
            else
                stateData = ((Unit) unit.target).attack;
            if(stateCheck != 0 && stateData != null && stateData.enabled)
                return true;
            if(stateCheck == 0 && (stateData == null || !stateData.enabled))
                return true;
            return false;

        case 9:
            short condFlag = code[pc++];
            // Operand 1 asks for the flag to be true and any other value asks for it to be false;
            // the same pattern recurs in several cases below.
            if(condFlag == 1)
                return unit.flagValue;
            if(!unit.flagValue)
                return true;
            return false;

        case 13:
            short rangeCheck = code[pc++];
            if(unit.target == null)
                return false;
            boolean inRange = unit.isInRange(unit.target);
            if(rangeCheck == 1)
                return inRange;
            if(!inRange)
                return true;
            return false;

        case 18:
            short stateCode = code[pc++];
            return unit.isAnimStateNow(stateCode);

        case 1:
            short animCheck = code[pc++];
            // Operand 1 requires unit.state to be 4 and operand 0 requires any other state; other
            // operand values fail.
            if(animCheck == 1 && unit.state == 4)
                return true;
            if(animCheck == 0 && unit.state != 4)
                return true;
            return false;

        case 23:
            short flag = code[pc++];
            if(flag == 0)
                return true;
            return false;

        case 10:
            return unit.isLowMorale;

        case 16:
            short targetX = code[pc++];
            short targetY = code[pc++];
            // Both axes must be within 3 pixels of the point: an offset of 3 passes, an offset of
            // 4 fails.
            if(Math.abs(unit.posX - targetX) < 4 && Math.abs(unit.posY - targetY) < 4)
                return true;
            return false;

        case 17:
            short hasTargetCheck = code[pc++];
            if(hasTargetCheck == 0)
            {
                if(!unit.isCarried())
                    return true;
                return false;
            } else
            {
                return unit.isCarried();
            }

        case 20:
            short targetValid = code[pc++];
            if(targetValid == 0)
            {
                if(!unit.hasValidTarget())
                    return true;
                return false;
            } else
            {
                return unit.hasValidTarget();
            }

        case 4:
            // Every child is evaluated even after one passes, because each must advance pc past
            // its slots; stopping early would leave pc inside the group.
            short orGroupSize = code[pc++];
            boolean anyMet = false;
            for(int n = 0; n < orGroupSize; n++)
            {
                boolean orResult = evalCondition(unit);
                if(orResult)
                    anyMet = true;
            }

            return anyMet;

        case 3:
            short andGroupSize = code[pc++];
            // Like the OR group, this keeps evaluating after a failure so pc ends after the last
            // child.
            boolean allMet = true;
            for(int n = 0; n < andGroupSize; n++)
            {
                boolean andResult = evalCondition(unit);
                if(!andResult)
                    allMet = false;
            }

            return allMet;

        case 21:
            short followerCheck = code[pc++];
            if(followerCheck == 0)
            {
                if(!Game.hero.isFollower(unit))
                    return true;
                return false;
            } else
            {
                return Game.hero.isFollower(unit);
            }

        case 22:
            short dataReadyFlag = code[pc++];
            // With no recorded time for this label the condition passes only for flag 1.
            if(Game.talkTimes.get(unit.label) == null)
            {
                if(dataReadyFlag == 1)
                    return true;
                return false;
            }
            // Passes when at least talkCooldown ms have passed since the unit's label was
            // registered; flag 1 with no entry also passes.
            long registeredTime = ((Long)Game.talkTimes.get(unit.label)).longValue();
            boolean dataReady = Clock.now - registeredTime >= Game.talkCooldown;
            // Flag 0 asks that the cooldown has not yet passed, flag 1 that it has.
            if(dataReadyFlag == 0)
            {
                if(!dataReady)
                    return true;
                return false;
            } else
            {
                return dataReady;
            }

        case 11:
            SceneObjects sceneObjs = SceneObjects.getInstance();
            int allyCount = 0;
            // Counts actors that count toward the limit, leaving out summons whose type has
            // summonMode 0; four or more such actors fail the condition.
            for(int idx = 0; idx < sceneObjs.actorsByName.size(); idx++)
                if(sceneObjs.actors[idx] != null && sceneObjs.actors[idx].unitType.countsTowardLimit && (!sceneObjs.actors[idx].isSummoned || sceneObjs.actors[idx].unitType.summonMode != 0))
                    allyCount++;

            if(allyCount >= 4)
                return false;
            // Positions are in 16-pixel tiles, so posX 40 is tile column 2 and columns 0 to 4 are
            // checked.
            int unitTileX = unit.posX >> 4;
            int unitTileY = unit.posY >> 4;
            int col = unitTileX - 2;
            for(int lastCol = unitTileX + 2; col <= lastCol; col++)
            {
                int row = unitTileY - 2;
                for(int lastRow = unitTileY + 2; row <= lastRow;row++)
                {
                    // Checks the 5x5 block of tiles around the unit with its four corners skipped,
                    // 21 tiles in all; any unwalkable one fails the condition.
                    if((col == unitTileX - 2 && row == unitTileY - 2) || (col == unitTileX + 2 && row == unitTileY - 2) || (col == unitTileX - 2 && row == unitTileY + 2) || (col == unitTileX + 2 && row == unitTileY + 2) || Game.tileMap.isWalkable(col, row, unit))
                    {
                    	continue;
                    }
                	return false;  // Early exit when requirement not met
                }
            }

            return true;

        case 12:
            short hpThreshold = code[pc++];
            short hpCheckDir = code[pc++];
            // With a threshold of 30, direction 1 passes at 30 percent or more and any other
            // direction passes below 30.
            if(hpCheckDir == 1)
            {
                if(unit.healthPercent >= hpThreshold)
                    return true;
                return false;
            }
            if(unit.healthPercent < hpThreshold)
                return true;
            return false;

        case 0:
            short distMin = code[pc++];
            short distMax = code[pc++];
            if(unit.target == null)
                return false;
            int distX = unit.target.posX;
            int distY = unit.target.posY;
            // The carrier's position replaces the target's, but out of combat both are replaced by
            // the target's home point, since that check comes second.
            if(unit.target.isCarried())
            {
                distX = unit.target.carrier.posX;
                distY = unit.target.carrier.posY;
            }
            if(!Game.battle.inCombat)
            {
                distX = unit.target.homeX;
                distY = unit.target.homeY;
            }
            int absDX = Math.abs(unit.posX - distX);
            int absDY = Math.abs(unit.posY - distY);
            // Fails only when both axes are inside distMin. With min 16 and max 64, offsets of 10
            // and 30 pass the minimum and both are within 64, so the condition passes.
            if(absDX < distMin && absDY < distMin)
                return false;
            if(distMax == 0)
                return true;
            if(absDX <= distMax && absDY <= distMax)
                return true;
            return false;

        case 14:
            // Read as unsigned. With a stored 50 and 120 the condition passes once Clock.now minus
            // pauseOffset reaches 50, and it then sets pendingCooldown to 120.
            int delay = code[pc++] & 0xffff;
            long cooldown = code[pc++] & 0xffff;
            int elapsed = Clock.now - Game.battle.pauseOffset;
            if(elapsed >= delay)
            {
                pendingCooldown = (int)cooldown;
                return true;
            } else
            {
                return false;
            }

        case 15:
            short labelSlot = code[pc++];
            // A one-shot test: it passes the first time for a unit and sets that unit's bit, so it
            // fails on every later evaluation for the same unit.
            int labelMask = 1 << labelSlot;
            if((unit.flagBits & labelMask) == 0)
            {
                unit.flagBits |= labelMask;
                break;
            } else
            {
                return false;
            }

        default:
            return false;
        }
        return true;
    }

    /**
     * Reports whether the current step has finished. Step types listed near the end, and unknown
     * ones, report not ready.
     */
    public final boolean isReady(Unit unit)
    {
        int step = unit.triggerIndex;
        short opType = opTypes[step];
        switch(opType)
        {
        case 21:
            if(unit.homeX == unit.posX && unit.homeY == unit.posY)
                return true;
            return false;

        case 6:
            // A wait of 0 means the step ends with the unit's own action; otherwise it ends after
            // waitTime has passed since lastActionTime.
            if(unit.waitTime == 0)
                return unit.isFinished();
            if(Clock.now - unit.lastActionTime >= unit.waitTime)
                return true;
            return false;

        case 8:
            // Execute stores the operand divided by 100, so an operand of 2500 finishes once 25
            // has passed since lastActionTime.
            if(Clock.now - unit.lastActionTime >= unit.waitTime)
                return true;
            return false;

        case 1:
            // Finishes when update has turned the unit to facing 3 and its action is done.
            if(unit.facing == 3 && unit.isFinished())
                return true;
            return false;

        case 24:
            if(Game.battle.phase == 0)
                return true;
            return false;

        case 25:
            if(unit.runner == null)
                return true;
            // A finished runner is cleared here, so the next check finds no runner and reports
            // ready straight away.
            if(unit.runner.isFinished())
            {
                unit.runner = null;
                return true;
            } else
            {
                return false;
            }

        case 28:
            // update decrements followTicks once per call, so 30 ticks finish after 30 updates.
            if(unit.followTicks <= 0)
                return true;
            return false;

        case 30:
            return unit.isFinished();

        case 27:
            // effectTimer is set from the packed duration in execute and counts as done once it
            // drops below 0.
            if(unit.effectTimer < 0)
                return true;
            return false;

        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
        case 29:
            return true;

        case 20:
            return true;

        case 22:
            // A nonzero wait makes the step timed; otherwise it ends only on reaching the exact
            // target point.
            if(unit.waitTime > 0)
            {
                if(Clock.now - unit.lastActionTime >= unit.waitTime)
                    return true;
                return false;
            }
            TargetPoint target = (TargetPoint)operands[step];
            if(unit.posX == target.x && unit.posY == target.y)
                return true;
            return false;

        case 23:
            return true;

        case 31:
            return true;

        case 33:
            if(unit.hasTarget && unit.target != null)
                return true;
            return false;

        case 18:
        case 19:
            return unit.isFinished();

        case 0:
            // Flying units just wait for their action to end.
            if(unit.unitType.isFlying)
                return unit.isFinished();
            if(unit.target == null)
                return true;
            int targetX = unit.target.posX;
            int targetY = unit.target.posY;
            if(!Game.battle.inCombat)
            {
                targetX = unit.target.homeX;
                targetY = unit.target.homeY;
            }
            // Ready as soon as the route direction to the target's tile, or its home tile out of
            // combat, no longer matches the unit's facing; otherwise it waits for the unit's
            // action to finish.
            int pathDir = Game.tileMap.findRouteDirection(unit, unit.posX >> 4, unit.posY >> 4, targetX >> 4, targetY >> 4, unit.unitType.isFlying);
            if(pathDir != unit.facing)
                return true;
            return unit.isFinished();

        case 26:
        case 34:
            return true;

        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 13:
        case 15:
        case 16:
        case 17:
        case 32:
        default:
            return false;
        }
    }

    /**
     * Restarts the unit's cooldown for its current trigger id and then clears the state its
     * current step set.
     */
    public final void resetState(Unit unit)
    {
        int step = unit.triggerIndex;
        short opCode = opTypes[step];
        int triggerId = unit.triggerId;
        // Time is stored with the battle pause offset taken off, which matches the offset
        // isCoolingDown adds back.
        int now = Clock.now - Game.battle.pauseOffset;
        // Only the start time changes; the duration stays as last given to setCooldown, and a pair
        // with no entry is left without one.
        if(cooldownCount != 0)
            for(int cIdx = 0; cIdx < cooldownCount; cIdx++)
            {
                if(cooldownTargets[cIdx] != unit || cooldownIds[cIdx] != triggerId)
                    continue;
                cooldownStarts[cIdx] = now;
                break;
            }

        switch(opCode)
        {
        // Movement steps drop the destination and put the unit back in state 2 with a new action.
        case 21:
        case 22:
        case 19:
        case 0:
            unit.destination = 0;
            unit.state = 2;
            unit.beginAction();
            break;

        case 18:
            unit.faceTarget();
            unit.destination = 0;
            unit.state = 2;
            unit.beginAction();
            break;

        // Clears the wait and saved direction; the unit only returns to state 2 if its animation
        // state is 1 at that moment.
        case 6:
            unit.waitTime = 0;
            unit.savedDirection = 0;
            if(unit.isAnimStateNow(1))
            {
                unit.state = 2;
                unit.beginAction();
                unit.updateCarrier();
            }
            break;

        case 1:
            // Restores the facing that execute type 1 saved before the turn began.
            unit.facing = unit.savedDirection;
            unit.beginAction();
            break;

        case 30:
            // Undoes execute type 30 and more: clears all three flags and removes the unit from
            // the hero's followers.
            unit.waitTime = 0;
            unit.savedDirection = 0;
            unit.flagD = false;
            unit.flagF = false;
            unit.flagG = false;
            unit.state = 2;
            unit.beginAction();
            unit.updateCarrier();
            Game.hero.removeFollower(unit);
            break;

        case 31:
        default:
            break;

        case 24:
            break;

        case 25:
            unit.runner = null;
            break;
        }
    }

    /**
     * Per-call work for steps that move or turn the unit over time; most types need none.
     */
    public final void update(Unit unit)
    {
        int step = unit.triggerIndex;
        short opType = opTypes[step];
        switch(opType)
        {
        case 21:
            unit.stepTowards(unit.homeX, unit.homeY);
            break;

        case 22:
            TargetPoint target = (TargetPoint)operands[step];
            if(unit.waitTime == 0)
            {
                unit.stepTowards(target.x, target.y);
            } else
            {
                unit.stepTowards(target.x, target.y);
            }
            break;

        case 1:
            // Turns one step to the next facing each time waitTime has passed, taking the unit
            // through facings 0 to 3 after execute sets it to 0.
            if(Clock.now - unit.lastActionTime >= unit.waitTime)
            {
                unit.facing++;
                unit.beginAction();
            }
            break;

        case 28:
            // Falls back to the hero when no actor has the stored name.
            Actor talker = SceneObjects.getInstance().findActor(unit.followName);
            if(talker == null)
                talker = Game.hero;
            if(unit.facing != talker.facing)
            {
                unit.facing = talker.facing;
                unit.changeDirection();
            }
            unit.moveTo(talker.posX, talker.posY);
            // Counted down here and tested by isReady type 28.
            unit.followTicks--;
            break;

        case 33:
            findTarget(unit);
            break;

        case 27:
        default:
            break;

        case 24:
            break;

        case 26:
            break;
        }
    }

    /**
     * Puts the approach point at the centre of the tile next to the target on the given side and
     * faces the unit back toward it. A target at y 70 is on tile row 4, so side 0 gives targetY
     * 3*16+8 = 56 and facing 1.
     */
    private static void setApproachPoint(Unit unit, int side)
    {
        int x = unit.target.posX;
        int y = unit.target.posY;
        int tileX = x >> 4;
        int tileY = y >> 4;
        if(side == 0)
        {
            unit.targetX = x;
            unit.targetY = ((tileY - 1) << 4) + 8;
            unit.facing = 1;
        }
        if(side == 1)
        {
            unit.targetX = x;
            unit.targetY = ((tileY + 1) << 4) + 8;
            unit.facing = 0;
        }
        if(side == 2)
        {
            unit.targetX = ((tileX - 1) << 4) + 8;
            unit.targetY = y;
            unit.facing = 3;
        }
        if(side == 3)
        {
            unit.targetX = ((tileX + 1) << 4) + 8;
            unit.targetY = y;
            unit.facing = 2;
        }
    }

    /**
     * Units of kind 3 search for a hostile target; an enabled attack of type 8 picks the nearest
     * hostile; all other units look for a party target.
     */
    private static void findTarget(Unit unit)
    {
        if(unit.kind == 3)
        {
            unit.findHostileTarget();
            return;
        }
        if(unit.attack != null && unit.attack.enabled)
        {
            boolean friendlyFire = unit.attack.type == 8;
            if(friendlyFire)
            {
                unit.findNearestHostile();
                return;
            }
        }
        unit.findPartyTarget();
    }

    /**
     * Starts the current step on the unit, reading its operand where it has one. Several types
     * return without acting when the unit has no target.
     */
    public final void execute(Unit unit)
    {
        if(opTypes == null)
            return;
        int step = unit.triggerIndex;
        short opType = opTypes[step];
        // Recorded before any early return, so it is set even when the step does nothing.
        unit.lastOpcode = opType;
        switch(opType)
        {
        case 9:
            unit.flagValue = ((Boolean)operands[step]).booleanValue();
            break;

        case 10:
            unit.effectActive = ((Boolean)operands[step]).booleanValue();
            break;

        case 1:
            // Starts a look-around: remembers the facing, resets it to 0 and waits a random 5 to
            // 20 between turns in update.
            unit.waitTime = Game.randomInt(5, 20);
            unit.savedDirection = unit.facing;
            unit.facing = 0;
            unit.state = 2;
            unit.beginAction();
            break;

        case 34:
            int flagMode = ((Integer)operands[step]).intValue();
            // Mode 0 clears both flags, mode 1 sets only flagF, mode 2 sets only flagG, and any
            // other value leaves them as they are.
            if(flagMode == 0)
            {
                unit.flagF = false;
                unit.flagG = false;
            } else
            if(flagMode == 1)
            {
                unit.flagF = true;
                unit.flagG = false;
            } else
            if(flagMode == 2)
            {
                unit.flagF = false;
                unit.flagG = true;
            }
            break;

        case 26:
            unit.flagD = ((Boolean)operands[step]).booleanValue();
            break;

        case 19:
            unit.wander();
            break;

        case 18:
            if(unit.target == null)
                return;
            // With mapWidth 640 the edge band is 160, so a target at x 100 forces facing 3 and a
            // target at x 500 (above 480) forces facing 2.
            int edge = Game.tileMap.mapWidth >> 2;
            int firedir = 2;
            if(unit.posX >= unit.target.posX)
                firedir = 3;
            // The left-edge test runs first, so when both edge tests hold, facing 3 wins.
            if(unit.posX < 16 || unit.target.posX < edge)
            {
                firedir = 3;
                unit.facingLeft = false;
            } else
            if(unit.posX > Game.tileMap.mapWidth - 16 || unit.target.posX > Game.tileMap.mapWidth - edge)
            {
                firedir = 2;
                unit.facingLeft = true;
            }
            unit.facing = firedir;
            unit.state = 1;
            unit.beginAction();
            break;

        case 8:
            unit.lastActionTime = Clock.now;
            // The stored value is divided by 100, so 2500 becomes 25, measured from lastActionTime
            // set just above.
            unit.waitTime = ((Integer)operands[step]).intValue() / 100;
            break;

        case 6:
            if(unit.target == null)
                return;
            TextSlot slot = (TextSlot)operands[step];
            unit.faceTarget();
            unit.state = 0;
            unit.animator = slot.animator;
            // A summoned unit keeps an attack it already has pending; other units always take the
            // slot's attack.
            if(!unit.isSummoned || unit.pendingAttack == null)
                unit.pendingAttack = slot.attack;
            unit.setFlagBit6(slot.active);
            unit.refreshFrame(true);
            unit.animator.applyFrameEvent(unit);
            unit.restart();
            unit.savedDirection = slot.savedDirection;
            unit.waitTime = slot.waitTime / 100;
            break;

        case 29:
            unit.setAnimState(((Integer)operands[step]).intValue());
            break;

        case 11:
            if(unit.target == null)
                return;
            ShotPattern shots = (ShotPattern)operands[step];
            Unit shooter = unit;
            // A target of kind 0 makes the scene the target of the projectile.
            Actor shotTarget = unit.target.kind != 0 ? unit.target : Game.hero;
            if(shots.itemIds == null)
                break;
            SceneObjects sobjs = SceneObjects.getInstance();
            int shotCount = shots.itemIds.length;
            for(int shot = 0; shot < shotCount; shot++)
            {
                Projectile p = new Projectile();
                p.target = shotTarget;
                p.shooter = shooter;
                p.startTick = Clock.ticks;
                p.init(sobjs.getControllerById(shots.itemIds[shot]));
                p.setDirection(shooter.facing);
                p.place(shooter);
                // Offsets are turned by the shooter's facing: facing 2 with forward 10 and side 4
                // places the shot at x-10, y+4, and facing 0 subtracts the forward offset from y.
                if(shooter.facing == 0)
                    Game.frontLayer.reschedule(p, p.posX + shots.sideOffsets[shot], p.posY - shots.forwardOffsets[shot]);
                else
                if(shooter.facing == 1)
                    Game.frontLayer.reschedule(p, p.posX + shots.sideOffsets[shot], p.posY + shots.forwardOffsets[shot]);
                else
                if(shooter.facing == 2)
                    Game.frontLayer.reschedule(p, p.posX - shots.forwardOffsets[shot], p.posY + shots.sideOffsets[shot]);
                else
                    Game.frontLayer.reschedule(p, p.posX + shots.forwardOffsets[shot], p.posY + shots.sideOffsets[shot]);
                p.extraFlag = shooter.extraFlag;
                // Integer percent, so power 37 at 50% gives 18.
                p.power = shooter.power * p.config.powerPct / 100;
                p.updateDirection();
                sobjs.addProjectile(p);
            }

            break;

        case 12:
            SpawnList spawnList = (SpawnList)operands[step];
            Unit spawner = unit;
            SceneObjects sobjects = SceneObjects.getInstance();
            int spawnCount = spawnList.ids.length;
            for(int n = 0; n < spawnCount; n++)
            {
                // A pair of offsets of -900 or less is measured from the target, so that summon is
                // skipped when the spawner has none.
                if(spawner.target == null && spawnList.forwardOffsets[n] <= -900 && spawnList.sideOffsets[n] <= -900)
                    continue;
                Unit summon = new Unit();
                summon.isSummoned = true;
                summon.summoner = spawner;
                summon.unitType = sobjects.getUnitTypeById(spawnList.ids[n]);
                if(summon.unitType.summonMode == 0)
                {
                    // With summonMode 0 the summon shares the spawner's target, and isReady type
                    // 33 then reports it as ready.
                    summon.hasTarget = true;
                    summon.target = spawner.target;
                }
                // Flag modes 1 and 2 set the same flags as step type 34's modes.
                if(summon.unitType.flagMode == 1)
                    summon.flagF = true;
                else
                if(summon.unitType.flagMode == 2)
                    summon.flagG = true;
                summon.state = 2;
                summon.beginAction();
                summon.levelIndex = spawner.levelIndex;
                summon.applyLevelStats();
                summon.facing = spawner.facing;
                summon.posX = spawner.posX;
                summon.posY = spawner.posY;
                // The random number plus the index keeps labels distinct so that talkTimes keys
                // for summons do not collide.
                summon.label = Game.randomInt(0, 1000000) + "\u5206\u8eab" + n;
                // Spawner-relative offsets turn with the facing: facing 0 with forward 20 and side
                // 5 places the summon at x-5, y-20. A facing outside 0 to 3 keeps the spawner's
                // position.
                if(spawnList.forwardOffsets[n] > -900 || spawnList.sideOffsets[n] > -900)
                {
                    if(spawner.facing == 0)
                    {
                        summon.posY = spawner.posY - spawnList.forwardOffsets[n];
                        summon.posX = spawner.posX - spawnList.sideOffsets[n];
                    } else
                    if(spawner.facing == 1)
                    {
                        summon.posY = spawner.posY + spawnList.forwardOffsets[n];
                        summon.posX = spawner.posX - spawnList.sideOffsets[n];
                    } else
                    if(spawner.facing == 2)
                    {
                        summon.posX = spawner.posX - spawnList.forwardOffsets[n];
                        summon.posY = spawner.posY - spawnList.sideOffsets[n];
                    } else
                    if(spawner.facing == 3)
                    {
                        summon.posX = spawner.posX + spawnList.forwardOffsets[n];
                        summon.posY = spawner.posY - spawnList.sideOffsets[n];
                    }
                } else
                {
                    // Offsets of -900 or less are relative to the target instead of the spawner
                    summon.posX = spawner.target.posX + spawnList.forwardOffsets[n] + 1000;
                    // Adding 1000 back means offsets of -1000 and -980 place the summon at target
                    // x + 0 and target y + 20.
                    summon.posY = spawner.target.posY + spawnList.sideOffsets[n] + 1000;
                }
                summon.setRespawns(false);
                summon.extraFlag = spawner.extraFlag;
                sobjects.addActor(summon);
                if(spawner.isOnUpperLayer())
                    summon.setUpperLayer(true);
                summon.addToQueue();
            }

            break;

        case 14:
            if(unit.target == null)
                return;
            int targetPosX = unit.target.posX;
            int targetPosY = unit.target.posY;
            int targetDir = unit.target.facing;
            int tileX = targetPosX >> 4;
            int tileY = targetPosY >> 4;
            boolean canUp = Game.tileMap.isWalkable(tileX, tileY - 1, unit);
            boolean canDown = Game.tileMap.isWalkable(tileX, tileY + 1, unit);
            boolean canLeft = Game.tileMap.isWalkable(tileX - 1, tileY, unit);
            boolean canRight = Game.tileMap.isWalkable(tileX + 1, tileY, unit);
            // The code returns early when no side is walkable, so at least one side is free below.
            if(!canUp && !canDown && !canLeft && !canRight)
                return;
            // 10 marks that the side the target faces was not free.
            unit.facing = 10;
            if(targetDir == 0 && canUp)
            {
                unit.facing = 1;
                setApproachPoint(unit, 0);
            } else
            if(targetDir == 1 && canDown)
            {
                unit.facing = 0;
                setApproachPoint(unit, 1);
            } else
            if(targetDir == 2 && canLeft)
            {
                unit.facing = 3;
                setApproachPoint(unit, 2);
            } else
            if(targetDir == 3 && canRight)
            {
                unit.facing = 2;
                setApproachPoint(unit, 3);
            }
            if(unit.facing == 10)
            {
                unit.facing = Game.randomInt(0, 3);
                // The random facing is always overwritten, because setApproachPoint sets facing
                // and at least one side is free; the last free side in up, down, left, right order
                // wins.
                if(canUp)
                    setApproachPoint(unit, 0);
                if(canDown)
                    setApproachPoint(unit, 1);
                if(canLeft)
                    setApproachPoint(unit, 2);
                if(canRight)
                    setApproachPoint(unit, 3);
            }
            unit.moveTo(unit.targetX, unit.targetY);
            break;

        case 0:
            if(unit.target == null)
                return;
            int targetX = unit.target.posX;
            int targetY = unit.target.posY;
            // Out of combat the unit heads for the target's home point instead of its position.
            if(!Game.battle.inCombat)
            {
                targetX = unit.target.homeX;
                targetY = unit.target.homeY;
            }
            unit.setDestination(targetX, targetY);
            break;

        case 20:
            unit.flagValue = true;
            unit.setDefeated(true);
            break;

        case 21:
            unit.setDestination(unit.homeX, unit.homeY);
            break;

        case 22:
            TargetPoint target = (TargetPoint)operands[step];
            unit.waitTime = target.wait / 100;
            // This writes into the operand object shared by every unit running this step. With
            // wait 300 the unit waits 3, and a target at (200, 150) moves the point to (200, 90).
            if(target.followTarget && target.wait != 0 && unit.target != null)
            {
                target.x = unit.target.posX;
                target.y = unit.target.posY - 60;
            }
            unit.setDestination(target.x, target.y);
            break;

        case 23:
            int point = ((Integer)operands[step]).intValue();
            // x and y of 0 pack to 0, which means move to the current target instead of a fixed
            // point.
            if(point == 0)
            {
                if(unit.target != null)
                    unit.moveTo(unit.target.posX, unit.target.posY);
            } else
            {
                int pressX = point >> 16;
                int pressY = point & 0xffff;
                unit.moveTo(pressX, pressY);
            }
            break;

        case 7:
        default:
            break;

        case 24:
            // Starts the battle only when it is not locked and is in phase 0; otherwise it does
            // nothing.
            if(Game.battle.locked)
                return;
            if(Game.battle.phase == 0)
            {
                Game.battle.begin(unit);
                return;
            }
            return;

        case 25:
            // The step does nothing while another event script is running, so unit.runner is left
            // unchanged.
            if(Game.eventScript != null && !Game.eventScript.isFinished())
                return;
            unit.state = 2;
            unit.beginAction();
            Game.battle.scriptUnit = unit;
            // One runner object per step, shared by every unit that runs it; reset restarts it
            // before it becomes the global event script.
            unit.runner = (ScriptRunner)operands[step];
            unit.runner.reset();
            Game.eventScript = unit.runner;
            break;

        case 28:
            String nameAndTicks = (String)operands[step];
            int sep = nameAndTicks.indexOf("|");
            unit.followName = nameAndTicks.substring(0, sep);
            unit.followTicks = Integer.parseInt(nameAndTicks.substring(sep + 1));
            unit.state = 2;
            unit.beginAction();
            break;

        case 31:
            // The byte cast turns the stored 0..255 value back into the signed byte that was read.
            byte delay = (byte)((Short)operands[step]).shortValue();
            unit.addAcceleration(delay);
            break;

        case 27:
            int effectData = ((Integer)operands[step]).intValue();
            // Unpacks what load packed: 0x00050228 gives sprite 5, animation 2 and duration 40.
            // Sprite 0 removes the overlay without touching effectTimer.
            int effectSpriteId = effectData >> 16 & 0xffff;
            if(effectSpriteId == 0)
            {
                unit.overlaySprite = null;
                return;
            }
            int effectAnim = effectData >> 8 & 0xff;
            int effectDuration = effectData & 0xff;
            unit.overlaySprite = new Sprite();
            ActorRegistry.getInstance().loadSprite((short)effectSpriteId, unit.overlaySprite);
            unit.overlaySprite.frameIndex = (short)effectAnim;
            unit.overlaySprite.posX = unit.posX;
            unit.overlaySprite.posY = unit.posY;
            unit.overlaySprite.restart();
            unit.effectTimer = effectDuration;
            break;

        case 30:
            // Makes the unit a follower of the hero; resetState type 30 clears flagD and removes
            // it again.
            unit.flagD = true;
            Game.hero.addFollower(unit);
            break;

        case 33:
            findTarget(unit);
            break;
        }
    }

}
