/**
 * Static game state and logic for an aiming and chain-explosion mode. getLeadX and getLeadY turn
 * the aim point into a lead point. They push it toward a field edge as gameState progress ramps
 * up, nudge it away from edges, and add sway driven by recoil. fireShot picks the nearest flagged
 * piece along the aim ray, knocks it out, records a trail starting from the lead point and sets
 * recoil, which then feeds the next lead-point sway. spawnUnit builds sprites from the per-spawner
 * rows in spawners and spawnSequences. chainReaction and explode spread detonation across matching
 * sprites in range. Sprite coordinates are 16.16 fixed point, which is why positions are shifted
 * by 16 throughout.
 */
public abstract class DCFiesta2Go extends InputState
{
    private Object[] primaryObjects;
    private Object[] secondaryObjects;
    private Object[] extraObjects;
    private boolean ready;
    private Object[] pendingObjects;
    private Object[] storedObjects;
    private Object[] storedObjectsSpare;
    private Controller controller;
    /**
     * Set to 40 by explode. blastRadius and chainReaction read it, so it must be nonzero before
     * blastRadius runs, or the division there fails.
     */
    private static int blastSize;
    private static int[] scratchValues = new int[4];
    public static int modeTimer;
    public static int generalCounter;
    public static int auxCounter;
    public static int extraCounter;
    public static String[][] textTable;
    public static GameData gameData;
    /**
     * fireShot sets this to 500, which gives the full sway of 15 in the lead-point functions. A
     * value of 0 removes the sway.
     */
    private static int recoil;
    public static int[][] gridData;
    public static int selection;
    public static String[] messages;
    public static int playMode;
    public static int aimX;
    public static int aimY;
    public static Sprite markedSprite;
    public static int fieldWidth;
    public static int fieldHeight;
    /**
     * The skip chances are percentages compared against nextRandom() % 100 when drawing types 8, 9
     * and 10 from a spawn sequence.
     */
    private static int jokerSkipChance;
    private static int flaggedSkipChance;
    private static int rareSkipChance;
    public static Object[] sharedObjects;
    /**
     * Indexed by unit type. pickUnitType only reads entries 1 to 6, and only a count above zero
     * makes a type eligible.
     */
    private static int[] typeCounts = new int[13];
    private static int spawnCount;
    public static int aimAngle;
    public static int viewWidth;
    public static int orbitClock;
    /**
     * One int row per spawner. Columns 0 and 1 hold the origin, 2 and 3 the random extent, 6 the
     * sequence cursor and 7 the distance, speed or link scale. Column 8 holds the y speed or the
     * id of the last chained sprite, 14 the placement mode and 15 the threshold for the large
     * radius.
     */
    private static int[][] spawners;
    private static int[][] spawnSequences;
    /**
     * Index spawner holds that spawner's anchor, and index spawner + 10 holds the sprite most
     * recently chained by mode 2.
     */
    private static Sprite[] anchorSprites;
    /**
     * Each trail uses 7 ints. fireShot scans only the first 210 entries, so at most 30 trails are
     * live at once.
     */
    public static int[] shotTrails;
    public static int gameState;
    public static PlayField playField;
    public static boolean limitSequence;
    private static int sequenceLimit;
    /**
     * Applied with >> 7, so a value of 128 makes the chain range exactly the sum of the two radii.
     */
    private static int chainRangeScale;
    public static byte bonusKind;
    public static int stageId;
    private static byte specialStock;
    /**
     * A value of -1 means no event is active. spawnUnit only spawns a special when both events are
     * -1.
     */
    public static int primaryEvent = -1;
    public static int secondaryEvent = -1;
    private static int shotTimer;
    private static int shotLimit;
    private static int specialChance;
    public static boolean forceSpecial = false;

    public static final int getLeadX()
    {
        return getLeadX(true, true);
    }

    /**
     * When scaled is set, progress climbs from 0 to 1500 (the countdown in state 3, modeTimer
     * beyond 1500 in state 4) and moves the point up to a full field width outward. For example,
     * width 300 with countdown 750 gives progress 750 and an offset of 150, which is made negative
     * when the scaled aim lies in the left half. The aim is then pushed 20 inward when it lies
     * within 20 of either side.
     */
    public static final int getLeadX(boolean scaled, boolean withSway)
    {
        int offset = 0;
        if(scaled)
        {
            int progress = 0;
            if(gameState == 3)
                progress = Math.max(1500 - playField.countdown, 0);
            else
            if(gameState == 4)
                progress = Math.max(modeTimer - 1500, 0);
            offset = playField.width * progress / 1500;
            if((aimX * Constants.scale >> 8) <= playField.left + playField.width / 2)
                offset = 0 - offset;
        }
        if(Math.abs((aimX * Constants.scale >> 8) - playField.left) < 20)
            offset += 20;
        else
        if(Math.abs((aimX * Constants.scale >> 8) - (playField.left + playField.width)) < 20)
            offset -= 20;
        if(scaled)
            offset = offset * Constants.scale >> 8;
        // At recoil 500 the sway is 15 units along the perpendicular of the aim angle. The shift
        // by 12 removes the fixed-point scale of the sine value.
        if(withSway)
        {
            int sway = 15 * recoil / 500;
            if(scaled)
                sway = sway * Constants.scale >> 8;
            offset += -getSin(aimAngle >> 16) * sway >> 12;
        }
        return aimX + offset;
    }

    public static final int getLeadY()
    {
        return getLeadY(true, true);
    }

    /**
     * Mirrors getLeadX with a 30 unit edge margin. Unlike getLeadX, the progress offset here is
     * applied even when scaled is false.
     */
    public static final int getLeadY(boolean scaled, boolean withSway)
    {
        int progress = 0;
        if(gameState == 3)
            progress = Math.max(1500 - playField.countdown, 0);
        else
        if(gameState == 4)
            progress = Math.max(modeTimer - 1500, 0);
        int offset = playField.height * progress / 1500;
        if((aimY * Constants.scale >> 8) <= playField.top + playField.height / 2)
            offset = 0 - offset;
        if(Math.abs((aimY * Constants.scale >> 8) - playField.top) < 30)
            offset += 30;
        else
        if(Math.abs((aimY * Constants.scale >> 8) - (playField.top + playField.height)) < 30)
            offset -= 30;
        // A small idle bob of at most 5 units driven by frameCount, added before scaling, unlike
        // the recoil sway that follows.
        if(withSway)
            offset += getSin((PlayField.frameCount << 9) / 3000) * 5 >> 12;
        if(scaled)
            offset = offset * Constants.scale >> 8;
        if(withSway)
        {
            int sway = 15 * recoil / 500;
            if(scaled)
                sway = sway * Constants.scale >> 8;
            offset += getCos(aimAngle >> 16) * sway >> 12;
        }
        return aimY + offset;
    }

    /**
     * The hit search uses the raw aim point, but the trail starts at the lead point with sway, so
     * the drawn trail can start away from the aim.
     */
    private static void fireShot()
    {
        if(shotLimit == -1)
        {
            shotTimer = 0;
            shotLimit = 2700;
        }
        int angle;
        int sinValue = getSin(angle = aimAngle >> 16);
        int cosValue = getCos(angle);
        // The ray end is 500 units along the aim angle. Y is subtracted because a zero angle
        // points up the screen.
        int endX = aimX + (sinValue * 500 >> 12);
        int endY = aimY - (cosValue * 500 >> 12);
        int startX = aimX;
        int startY = aimY;
        Sprite target = null;
        int bestDistance = Integer.MAX_VALUE;
        int count = GameWorld.spriteCount;
        Sprite[] sprites = GameWorld.sprites;
        for(int index = 0; index < count; index++)
        {
            Sprite candidate;
            if((candidate = sprites[index]).isPiece() && candidate.hasFlag(1))
            {
                int spriteX = candidate.x >> 16;
                int spriteY = candidate.y >> 16;
                int dx = endX - startX;
                int dy = endY - startY;
                int absDx = dx < 0 ? -dx : dx;
                int absDy = dy < 0 ? -dy : dy;
                // distance from the sprite to the aiming line, using an approximated line length
                int lineDistance;
                // The denominator approximates the line length as max + 53/128 of min. For dx 300
                // and dy 400 it gives 400 + 124 = 524 against a true 500. A sprite counts as on
                // the line when the resulting distance is under its radius.
                if(((lineDistance = (dx * (startY - spriteY) - (startX - spriteX) * dy)
                        / (Math.max(absDx, absDy) + (Math.min(absDx, absDy) * 53 >> 7))) < 0 ? -lineDistance : lineDistance) < candidate.radius)
                {
                    int offsetX = aimX - spriteX;
                    int offsetY = aimY - spriteY;
                    // only sprites in front of the aim
                    if(offsetX * (endX - startX) + offsetY * (endY - startY) < 0)
                    {
                        // Squared distance is enough for comparison, and the closest qualifying
                        // piece wins.
                        int distance = offsetX * offsetX + offsetY * offsetY;
                        if(target == null)
                        {
                            bestDistance = distance;
                            target = candidate;
                        } else
                        if(bestDistance > distance)
                        {
                            bestDistance = distance;
                            target = candidate;
                        }
                    }
                }
            }
        }
        Sprite hit = target;
        int hitX;
        int hitY;
        if(target != null)
        {
            hitX = hit.x >> 16;
            hitY = hit.y >> 16;
            // Clearing flag 1 takes the sprite out of later hit searches, because only sprites
            // with flag 1 are considered.
            hit.setFlag(1, false);
            addScore(1);
            if(hit.isPiece() && hit.type != 8)
            {
                // Pieces other than type 8 get a type-specific effect code (type in the high byte,
                // 4 in the low byte) on top of the generic effect 18.
                int effect = hit.type << 8 | 4;
                playField.addEffect(effect, hitX, hitY, 10, 1, true);
            }
            playField.addEffect(18, hitX, hitY, 5, 1, true);
        } else
        {
            // On a miss the trail runs twice the larger field dimension from the lead point, so it
            // reaches past the field.
            int range = Math.max(fieldWidth, fieldHeight) << 1;
            hitX = getLeadX(true, true) + (getSin(aimAngle >> 16) * range >> 12);
            hitY = getLeadY(true, true) - (getCos(aimAngle >> 16) * range >> 12);
        }
        int fromX = getLeadX(true, true);
        int fromY = getLeadY(true, true);
        // each trail takes 7 slots: active, from x/y, to x/y, two durations
        int slot = 0;
        while(slot < 210)
        {
            if(shotTrails[slot] != 0)
            {
                slot += 7;
                continue;
            }
            shotTrails[slot] = 1;
            shotTrails[slot + 1] = fromX;
            shotTrails[slot + 2] = fromY;
            shotTrails[slot + 3] = hitX;
            shotTrails[slot + 4] = hitY;
            shotTrails[slot + 5] = 0;
            shotTrails[slot + 6] = 0;
            // The duration grows with length. For example, a trail 300 units long gets 300 * 2000
            // / 1500 = 400. If all 30 slots are busy, no trail is stored, but shake and recoil
            // still apply.
            int duration = approxDistance(fromX - hitX, fromY - hitY) * 2000 / 1500;
            shotTrails[slot + 5] = duration;
            shotTrails[slot + 6] = duration;
            break;
        }
        playField.shake();
        recoil = 500;
    }

    private static void spawnUnit(int spawner, Sprite source)
    {
        Sprite sprite = GameWorld.createSprite(1, 1000);
        // The large radius 17 is used when random(100) falls below column 15, so column 15 acts as
        // a percentage.
        int radius = random(100) >= spawners[spawner][15] ? 12 : 17;
        chooseType:
        {
            // Specials are never rolled in play modes 1 and 2. Otherwise one needs no live type 12
            // sprite, no active event, a positive specialStock, and either forceSpecial or a
            // per-mille roll under specialChance.
            if(playMode != 1 && playMode != 2)
            {
                boolean specialPresent = false;
                for(int index = 0; index < GameWorld.spriteCount; index++)
                {
                    Sprite other;
                    if((other = GameWorld.sprites[index]).type == 12 && other.hasFlag(1))
                    {
                        specialPresent = true;
                        break;
                    }
                }
                if(!specialPresent && secondaryEvent == -1 && primaryEvent == -1 && specialStock > 0
                        && (forceSpecial || specialChance > random(1000)))
                {
                    byte variant;
                    if((variant = (byte)pickSpecialVariant()) == 4)
                    {
                        boolean taken = false;
                        for(int index = 0; index < GameWorld.spriteCount; index++)
                        {
                            if((GameWorld.sprites[index].attributes & 0x40) != 0)
                            {
                                taken = true;
                                break;
                            }
                        }
                        // Breaking out here skips the sequence pick as well, so the sprite keeps
                        // whatever type createSprite gave it.
                        if(taken)
                            break chooseType;
                    }
                    sprite.type = 12;
                    sprite.radius = 17;
                    sprite.variant = variant;
                    break chooseType;
                }
            }
            if(source == null)
            {
                // The stored cursor advances by one per spawn, while rejected draws only advance
                // the local index.
                int sequenceIndex = spawners[spawner][6]++;
                int length = spawnSequences[spawner].length;
                // The length is clamped to sequenceLimit when limitSequence is set, and never
                // drops below 1, which keeps the modulo valid.
                if(limitSequence)
                    length = Math.min(length, sequenceLimit);
                if(length <= 0)
                    length = 1;
                byte type;
                do
                {
                    type = (byte)spawnSequences[spawner][sequenceIndex++ % length];
                }
                // Type 8 is redrawn on its skip roll or when checkQuota(-5) fails. Types 9 and 10
                // are redrawn only on their own skip rolls.
                while(type == 8 ? nextRandom() % 100 < jokerSkipChance || !checkQuota(-5)
                        : type == 9 ? nextRandom() % 100 < flaggedSkipChance : type == 10 && nextRandom() % 100 < rareSkipChance);
                sprite.type = type;
            } else
            {
                // Sprites spawned from a source get a random type present in typeCounts instead of
                // the next sequence entry.
                sprite.type = (byte)pickUnitType(-1);
            }
        }
        // This overwrites the 17 set for specials, so types 8 and 12 are restored to 17 on the
        // next line.
        sprite.radius = radius;
        if(sprite.type == 8 || sprite.type == 12)
            sprite.radius = 17;
        // Source spawns are placed on the source and skip all spawner-specific placement, motion
        // and links.
        if(source != null)
        {
            sprite.setPosition(source.x >> 16, source.y >> 16);
            spawnCount++;
            return;
        }
        int spawnX = spawners[spawner][0] + random(spawners[spawner][2]);
        int spawnY = spawners[spawner][1] + random(spawners[spawner][3]);
        // In mode 3, an anchor without flag 4 places the sprite on a circle of radius column 7
        // around the anchor. An anchor with flag 4 keeps the random origin point and offsets it by
        // the sum of the two radii.
        if(spawners[spawner][14] == 3)
        {
            if(!anchorSprites[spawner].hasFlag(4))
            {
                int angle = nextRandom() & 0x1ff;
                int distance = spawners[spawner][7];
                spawnX = (anchorSprites[spawner].x >> 16) + (getSin(angle) * distance >> 12);
                spawnY = (anchorSprites[spawner].y >> 16) + (getCos(angle) * distance >> 12);
            } else
            {
                int angle = nextRandom() & 0x1ff;
                int distance = sprite.radius + anchorSprites[spawner].radius;
                spawnX += getSin(angle) * distance >> 12;
                spawnY += getCos(angle) * distance >> 12;
            }
        } else
        if(spawners[spawner][14] == 2)
        {
            // Column 7 is applied with >> 6, so 64 means touching. For example, radii 12 + 17 = 29
            // with column 7 at 96 gives 29 * 96 >> 6 = 43.
            int distance = sprite.radius + anchorSprites[spawner].radius;
            if(!anchorSprites[spawner].hasFlag(4))
            {
                spawnX = anchorSprites[spawner].x >> 16;
                spawnY = anchorSprites[spawner].y >> 16;
                distance = (sprite.radius + anchorSprites[spawner].radius) * spawners[spawner][7] >> 6;
            }
            int directionX = GameWorld.directionX(spawnX, spawnY);
            int directionY = GameWorld.directionY(spawnX, spawnY);
            int length = approxDistance(directionX, directionY);
            // The direction is normalised to an 8-bit fraction before scaling by distance, so
            // length must be nonzero.
            int unitX = (directionX << 8) / length;
            int unitY = (directionY << 8) / length;
            spawnX += unitX * distance >> 8;
            spawnY += unitY * distance >> 8;
        }
        sprite.setPosition(spawnX, spawnY);
        sprite.setFlag(8, false);
        // Flag 8 is cleared for every new sprite and set only for type 9.
        if(sprite.type == 9)
            sprite.setFlag(8, true);
        if(spawners[spawner][14] == 1)
        {
            // Column 7 and column 8 are whole-unit speeds, converted here to 16.16.
            sprite.setVelocity(spawners[spawner][7] << 16, spawners[spawner][8] << 16);
        } else
        if(spawners[spawner][14] == 3)
        {
            SpriteLink link;
            if((link = GameWorld.createLink(1, spawners[spawner][7])) != null)
                link.connect(sprite, anchorSprites[spawner]);
        } else
        if(spawners[spawner][14] == 2)
        {
            // Column 8 stores the id of the last chained sprite. The id check below means the
            // previous link is only made when the stored sprite is still that same, live sprite.
            int previousId = spawners[spawner][8];
            Sprite anchor = anchorSprites[spawner];
            Sprite previous = anchorSprites[spawner + 10];
            SpriteLink link;
            if((link = GameWorld.createLink(1, (sprite.radius + anchor.radius) * spawners[spawner][7] >> 6)) != null)
            {
                link.connect(sprite, anchor);
                if(previous != null && previous.hasFlag(1) && previous.id == previousId)
                {
                    SpriteLink chainLink;
                    if((chainLink = GameWorld.createLink(1, (sprite.radius + previous.radius) * spawners[spawner][7] >> 6)) != null)
                        chainLink.connect(sprite, previous);
                    // the new sprite now sits between anchor and previous, so their direct link goes
                    for(int index = 0; index < GameWorld.linkCount; index++)
                    {
                        SpriteLink existing;
                        if((existing = GameWorld.links[index]).first == anchor && existing.second == previous
                                || existing.first == previous && existing.second == anchor)
                        {
                            GameWorld.removeLink(index);
                            break;
                        }
                    }
                }
            }
            // The new sprite becomes the previous sprite for the next spawn, so each mode 2
            // spawner builds a chain out from its anchor.
            anchorSprites[spawner + 10] = sprite;
            spawners[spawner][8] = sprite.id;
        }
        spawnCount++;
    }

    /**
     * For motionType 1, the position is rebuilt from the base each call. Swing stays within about
     * ±100 of 256, so the sprite swings along an arc of radius motionParams[2] around the base as
     * orbitClock advances.
     */
    public static final void getLeadY(Sprite sprite)
    {
        if(sprite.motionType == 1)
        {
            sprite.x = sprite.baseX;
            sprite.y = sprite.baseY;
            int phase = sprite.motionParams[0] * orbitClock / 1000;
            int swing = getSin(phase) * 100 >> 12;
            sprite.x += getSin(swing + 256) * sprite.motionParams[2] >> 12 << 16;
            sprite.y -= getCos(swing + 256) * sprite.motionParams[2] >> 12 << 16;
        }
    }

    /**
     * Picks uniformly among types 1 to 6 with a positive count, other than excluded. With no such
     * type it returns excluded, or 1 when excluded is -1. For example, with only types 2 and 5
     * present and a pick of 1, type 2 brings pick to 0 and type 5 to -1, so 5 is returned.
     */
    private static int pickUnitType(int excluded)
    {
        int available = 0;
        for(int type = 1; type < 7; type++)
            if(typeCounts[type] > 0 && type != excluded)
                available++;

        if(available <= 0)
        {
            if(excluded == -1)
                return 1;
            return excluded;
        }
        int pick = random(available);
        for(int type = 1; type < 7; type++)
        {
            if(typeCounts[type] > 0 && type != excluded)
                pick--;
            if(pick < 0)
                return type;
        }

        return 1;
    }

    public static final int manhattanDistance(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    /**
     * The burst receives the new state 3, not the radius that chainReaction passes in the same
     * argument position.
     */
    public static final void removeSprite(Sprite sprite)
    {
        sprite.setFlag(1, false);
        sprite.state = 3;
        if(sprite.isPiece())
            playField.addBurst(3, sprite.x, sprite.y, sprite.type, sprite.state, 0);
    }

    /**
     * For blastSize 40, a timer of 40 gives 0, a timer of 20 gives (1600 - 400) * 34 / 1600 = 25,
     * and a timer of 0 gives 34.
     */
    public static final int blastRadius(Sprite sprite)
    {
        int elapsed = sprite.blastTimer * sprite.blastTimer;
        return (blastSize * blastSize - elapsed) * 34 / (blastSize * blastSize);
    }

    private static void chainReaction(Sprite source)
    {
        int sourceX = source.x >> 16;
        int sourceY = source.y >> 16;
        Sprite[] sprites = GameWorld.sprites;
        for(int index = 0; index < GameWorld.spriteCount; index++)
        {
            Sprite other = sprites[index];
            // Type 8 acts as a wildcard that matches any piece in either direction. During
            // primaryEvent 3 the marked sprite is spared, and in battle stage 12 with bonusKind 2
            // protected sprites are spared.
            if(source != other && (other.state == 0 || other.state == 8)
                    && (other.type == source.type || other.type == 8 && source.isPiece() || source.type == 8 && other.isPiece())
                    && (primaryEvent != 3 || other != markedSprite)
                    && (!isBattleMode() || stageId != 12 || bonusKind != 2 || other.protection <= 0))
            {
                boolean inBlast = false;
                int range;
                // Blast range is used only when the source is in state 7 and either play mode is 2
                // or the source is a super blast. Otherwise range is the scaled sum of radii.
                if(playMode != 2 && !source.superBlast || source.state != 7)
                {
                    range = (source.radius + other.radius) * chainRangeScale >> 7;
                } else
                {
                    inBlast = true;
                    range = blastRadius(source) + other.radius;
                }
                int left = playField.left;
                int right = playField.left + playField.width;
                int top = playField.top;
                int bottom = playField.top + playField.height;
                // a blast only reaches sprites inside the visible field
                if((!inBlast || ((other.x >> 16) * Constants.scale >> 8) >= left && ((other.x >> 16) * Constants.scale >> 8) <= right
                        && ((other.y >> 16) * Constants.scale >> 8) >= top && ((other.y >> 16) * Constants.scale >> 8) <= bottom)
                        && approxDistance(sourceX - (other.x >> 16), sourceY - (other.y >> 16)) < range)
                {
                    // A normal chain puts the neighbour in state 2 with a short timer of 9. Blast
                    // chains put it in state 7, and super blasts pass the flag on.
                    if(playMode != 2 && !source.superBlast)
                    {
                        other.state = 2;
                        other.blastTimer = 9;
                    } else
                    {
                        other.state = 7;
                        if(source.superBlast)
                        {
                            other.superBlast = true;
                            other.blastTimer = 40;
                        } else
                        {
                            other.blastTimer = blastSize;
                        }
                    }
                    if(other.type == 8)
                        playField.addBurst(5, other.x, other.y, other.type, other.radius, 0);
                    else
                        playField.addBurst(3, other.x, other.y, other.type, other.radius, other.chainDepth);
                    other.chainDepth = (byte)(source.chainDepth + 1);
                    other.chainId = source.chainId;
                    playField.shake();
                    addTimedEffect(other.chainId, other.x >> 16, other.y >> 16);
                    addScore(1);
                }
            }
        }
    }

    /**
     * Neighbours are triggered before the sprite's own state changes, so chainReaction still sees
     * the source's current state.
     */
    private static void explode(Sprite sprite)
    {
        chainReaction(sprite);
        // In play mode 2 a state 2 sprite, or any super blast, becomes a lasting blast in state 7.
        // Both paths set the timer to 40, because blastSize was just set to 40.
        if(playMode == 2 && sprite.state == 2 || sprite.superBlast)
        {
            sprite.state = 7;
            blastSize = 40;
            if(sprite.superBlast)
            {
                sprite.blastTimer = 40;
                return;
            }
            sprite.blastTimer = blastSize;
            return;
        }
        // All other sprites are removed like removeSprite does, but without a burst effect.
        sprite.setFlag(1, false);
        sprite.state = 3;
    }
}
