/**
 * Advances a physics world in fixed 33 ms steps, reading and writing the static state shared in
 * GameWorld and in this class's static fields. Each step updates every sprite, eases the bonus
 * sprites toward a layout chosen by bossPhase, resolves links between sprite pairs, collides live
 * sprites and keeps them inside the view, then moves dead sprites and inactive links to the tail
 * of their arrays. Positions are 16.16 fixed point, so `>> 16` gives whole pixels. The static
 * fields carry timing, easing and layout values from one call of advance to the next.
 */
public abstract class DCFiesta2Go extends InputState
{
    private Object[] argBuffer2;
    private Object[] activeBuffer;
    private boolean dirty;
    private FiestaScreen renderer;
    public static int score;
    private static boolean battleMode;
    public static int coins2;
    public static int viewWidth;
    public static int viewHeight;
    public static Object[] argBuffer;
    public static int lastCheckpoint;
    /**
     * Milliseconds not yet simulated; after advance returns it holds 0 to 33.
     */
    private static int rewardDelay;
    public static int bossPhase;
    private static int bias;
    private static int anchorX0;
    private static int anchorY0;
    private static int anchorX1;
    private static int anchorY1;
    /**
     * Target that easingRate is moved toward, at most 300 per step.
     */
    private static int accumulator;
    /**
     * A 16.16 fraction: multiplying by it and shifting right by 16 scales an offset, so 65536
     * means the full offset and 0 means none.
     */
    private static int easingRate;
    private static int effectAlpha;
    public static int bonusCount;
    public static Sprite[] bonusSprites;
    private static int[] bonusTypes;
    private static int bonusTimer2;
    private static int bonusX;
    private static int baseY;
    private static int bonusFlags;

    // Runs fixed 33 ms simulation steps for the accumulated time.
    private static void advance(final int steps) {
        DCFiesta2Go.rewardDelay += steps;
        // The test is strictly greater, so exactly 33 ms waits for more time. Example: a remainder
        // of 10 plus 60 new ms gives 70, which runs two steps and leaves 4.
        while (DCFiesta2Go.rewardDelay > 33) {
            // Alternate the iteration direction each step.
            if (GameWorld.forwardPass) {
                for (int idx = 0; idx < GameWorld.spriteCount; ++idx) {
                    GameWorld.sprites[idx].updatePosition();
                    GameWorld.sprites[idx].updateVelocity();
                    GameWorld.sprites[idx].updateState();
                    if (GameWorld.sprites[idx].hasFlag(64)) {
                        GameWorld.notifyFlagged(GameWorld.sprites[idx]);
                    }
                }
            }
            else {
                for (int idx = GameWorld.spriteCount - 1; idx >= 0; --idx) {
                    GameWorld.sprites[idx].updatePosition();
                    GameWorld.sprites[idx].updateVelocity();
                    GameWorld.sprites[idx].updateState();
                    if (GameWorld.sprites[idx].hasFlag(64)) {
                        GameWorld.notifyFlagged(GameWorld.sprites[idx]);
                    }
                }
            }
            // Flipping after every step means each sprite is visited first and last in turn, so no
            // sprite always sees the others' already-updated positions.
            GameWorld.forwardPass = !GameWorld.forwardPass;
            // While coins2 is nonzero, easing and the bonus layout are frozen.
            if (DCFiesta2Go.coins2 == 0) {
                // Move the easing value towards its target by at most 300 per step.
                if (DCFiesta2Go.accumulator < DCFiesta2Go.easingRate) {
                    // Clamping after the step stops the value overshooting. Example: accumulator
                    // 1000 and easingRate 1200 gives 900, which is clamped back to 1000.
                    DCFiesta2Go.easingRate -= 300;
                    if (DCFiesta2Go.accumulator > DCFiesta2Go.easingRate) {
                        DCFiesta2Go.easingRate = DCFiesta2Go.accumulator;
                    }
                }
                else if (DCFiesta2Go.accumulator > DCFiesta2Go.easingRate) {
                    DCFiesta2Go.easingRate += 300;
                    if (DCFiesta2Go.accumulator < DCFiesta2Go.easingRate) {
                        DCFiesta2Go.easingRate = DCFiesta2Go.accumulator;
                    }
                }
                if (DCFiesta2Go.bonusSprites != null) {
                    if (DCFiesta2Go.bossPhase == 4) {
                        final int last = DCFiesta2Go.bonusSprites.length - 1;
                        final int dx0 = DCFiesta2Go.anchorX0 - (DCFiesta2Go.bonusSprites[0].restX >> 16);
                        final int dy0 = DCFiesta2Go.anchorY0 - (DCFiesta2Go.bonusSprites[0].restY >> 16);
                        final int dx1 = DCFiesta2Go.anchorX1 - (DCFiesta2Go.bonusSprites[last].restX >> 16);
                        final int dy1 = DCFiesta2Go.anchorY1 - (DCFiesta2Go.bonusSprites[last].restY >> 16);
                        // Shifting right and then left by 16 truncates the offset to whole pixels
                        // in 16.16 form. Example: dx0 = 100 and easingRate = 32768 give 50 pixels.
                        final int mx0 = dx0 * DCFiesta2Go.easingRate >> 16 << 16;
                        final int my0 = dy0 * DCFiesta2Go.easingRate >> 16 << 16;
                        final int mx = dx1 * DCFiesta2Go.easingRate >> 16 << 16;
                        final int my = dy1 * DCFiesta2Go.easingRate >> 16 << 16;
                        DCFiesta2Go.bonusSprites[0].x = DCFiesta2Go.bonusSprites[0].restX + mx0;
                        DCFiesta2Go.bonusSprites[0].y = DCFiesta2Go.bonusSprites[0].restY + my0;
                        DCFiesta2Go.bonusSprites[last].x = DCFiesta2Go.bonusSprites[last].restX + mx;
                        DCFiesta2Go.bonusSprites[last].y = DCFiesta2Go.bonusSprites[last].restY + my;
                    }
                    else if (DCFiesta2Go.bossPhase == 7) {
                        for (int idx = 0; idx < DCFiesta2Go.bonusCount; ++idx) {
                            if (DCFiesta2Go.bonusSprites[idx] != null) {
                                // bonusTypes holds an x,y pair of pixel targets for each bonus
                                // sprite, at index 2*idx and 2*idx+1.
                                final int tx = DCFiesta2Go.bonusTypes[idx << 1];
                                final int ty = DCFiesta2Go.bonusTypes[(idx << 1) + 1];
                                // Scaling by 16 before the easing multiply, and removing it after,
                                // keeps four extra bits of precision. Example: a 10 pixel gap
                                // gives 160; with easingRate 32768 that becomes 80, then 5 pixels.
                                final int ddx = tx - (DCFiesta2Go.bonusSprites[idx].restX >> 16) << 4;
                                final int ddy = ty - (DCFiesta2Go.bonusSprites[idx].restY >> 16) << 4;
                                final int mx = ddx * DCFiesta2Go.easingRate >> 16 >> 4;
                                final int my = ddy * DCFiesta2Go.easingRate >> 16 >> 4;
                                DCFiesta2Go.bonusSprites[idx].x = DCFiesta2Go.bonusSprites[idx].restX + (mx << 16);
                                DCFiesta2Go.bonusSprites[idx].y = DCFiesta2Go.bonusSprites[idx].restY + (my << 16);
                            }
                        }
                    }
                    else if (DCFiesta2Go.bossPhase != 0 && DCFiesta2Go.bossPhase != 2) {
                        if (DCFiesta2Go.bossPhase == 6) {
                            // Phase 6 sets the radius to two thirds of computeBaseX(). Phases 0
                            // and 2 use it unscaled, in the final else branch, and any phase not
                            // tested here leaves the bonus sprites alone.
                            DCFiesta2Go.bonusSprites[0].radius = (computeBaseX() << 1) / 3;
                        }
                        else if (DCFiesta2Go.bossPhase == 5) {
                            final int baseYLocal = DCFiesta2Go.baseY;
                            // offset slides from baseY (easingRate 0) toward bonusFlags
                            // (easingRate 65536).
                            final int offset = baseYLocal - ((baseYLocal - DCFiesta2Go.bonusFlags) * DCFiesta2Go.easingRate >> 16);
                            for (int idx = 0; idx < DCFiesta2Go.bonusCount; ++idx) {
                                // The shift by 16 applies to the whole difference, so the pixel
                                // height minus offset minus the scaled sineLookup term becomes a
                                // 16.16 y. The lookup index advances with lastCheckpoint and
                                // spreads the sprites by 340/(2*bonusCount) per index.
                                DCFiesta2Go.bonusSprites[idx].y = DCFiesta2Go.viewHeight - offset - (sineLookup(((DCFiesta2Go.lastCheckpoint >> 4) + idx * 340 / (DCFiesta2Go.bonusCount << 1)) * DCFiesta2Go.bonusTimer2 >> 7) * DCFiesta2Go.bonusX >> 12) << 16;
                            }
                        }
                        else if (DCFiesta2Go.bossPhase == 3) {
                            final int baseYLocal = DCFiesta2Go.baseY;
                            final int offset = baseYLocal - ((baseYLocal - DCFiesta2Go.bonusFlags) * DCFiesta2Go.easingRate >> 16);
                            final int bottom = DCFiesta2Go.viewHeight - offset;
                            final int halfW = DCFiesta2Go.bias >> 16;
                            final int top = bottom - halfW;
                            // The span is always 2*halfW, since bottom + halfW - top equals that,
                            // and it is kept with 8 fractional bits. Example: halfW 20 and 4
                            // sprites give a step of 2560, placing them 10 pixels apart from top.
                            final int step = (bottom + halfW - top << 8) / DCFiesta2Go.bonusCount;
                            int acc = top << 8;
                            for (int idx = 0; idx < DCFiesta2Go.bonusCount; ++idx) {
                                DCFiesta2Go.bonusSprites[idx].y = acc >> 8 << 16;
                                acc += step;
                            }
                        }
                    }
                    else {
                        DCFiesta2Go.bonusSprites[0].radius = computeBaseX();
                    }
                }
            }
            // Resolve the links between sprites.
            for (int idx = 0; idx < GameWorld.linkCount; ++idx) {
                final Link link;
                switch ((link = GameWorld.links[idx]).type) {
                    case 1: {
                        final Link link2 = link;
                        // Flag 4 marks a sprite that links and walls never move, so a link between
                        // two such sprites is skipped.
                        if (link.first.hasFlag(4) && link2.second.hasFlag(4)) {
                            break;
                        }
                        final int dx = link2.second.x - link2.first.x >> 16;
                        final int dy = link2.second.y - link2.first.y >> 16;
                        final int radiusSq = link2.length * link2.length;
                        // scale is 128 when the sprites coincide, 0 at a distance equal to length
                        // and negative beyond it. The link therefore pushes close pairs apart and
                        // pulls distant ones back. Example: length 10 and distance 10 give
                        // 25600/200 - 128 = 0.
                        final int scale = (radiusSq << 8) / (dx * dx + dy * dy + radiusSq) - 128;
                        // Here dx is in pixels and scale carries 8 fractional bits, so shifting
                        // left by 8 gives a 16.16 displacement of dx*scale/256 pixels, applied
                        // oppositely to each end.
                        final int pushX = dx * scale << 8;
                        final int pushY = dy * scale << 8;
                        if (!link2.first.hasFlag(4)) {
                            link2.first.x -= pushX;
                            link2.first.y -= pushY;
                        }
                        if (!link2.second.hasFlag(4)) {
                            link2.second.x += pushX;
                            link2.second.y += pushY;
                        }
                        break;
                    }
                    case 2: {
                        if (DCFiesta2Go.bossPhase == 4) {
                            final int sum;
                            // In phase 4 the rest length grows from half of sum by up to t,
                            // following easingRate; effectAlpha/128 sets how far it can grow.
                            final int t = (sum = link.first.radius + link.first.radius) * DCFiesta2Go.effectAlpha >> 7;
                            link.length = (sum >> 1) + t * DCFiesta2Go.easingRate / 65536;
                        }
                        final Link link3 = link;
                        if (link.first.hasFlag(4) && link3.second.hasFlag(4)) {
                            break;
                        }
                        final int dx = link3.first.x - link3.second.x >> 16;
                        final int dy = link3.first.y - link3.second.y >> 16;
                        int dist;
                        if ((dist = approxDistance(dx, dy)) == 0) {
                            // Using 1 instead of 0 keeps the division below from failing when both
                            // ends share a pixel.
                            dist = 1;
                        }
                        // impulse is the relative stretch (dist - length)/dist with 8 fractional
                        // bits; it is positive when stretched and negative when compressed.
                        final int impulse = (dist - link3.length << 8) / dist;
                        final int forceX = dx * impulse * link3.stiffness;
                        final int forceY = dy * impulse * link3.stiffness;
                        // The correction is split by inverse mass, so the lighter end moves more.
                        // Equal masses move each end by half of force; a mass of 0 would make this
                        // division throw.
                        final int invA = 65536 / link3.first.mass;
                        final int invB = 65536 / link3.second.mass;
                        final int invSum = invA + invB;
                        if (!link3.first.hasFlag(4)) {
                            link3.first.x -= forceX * invA / invSum;
                            link3.first.y -= forceY * invA / invSum;
                        }
                        if (!link3.second.hasFlag(4)) {
                            link3.second.x += forceX * invB / invSum;
                            link3.second.y += forceY * invB / invSum;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Collide live sprites with each other and keep them inside the view.
            for (int idx = 0; idx < GameWorld.spriteCount; ++idx) {
                if ((GameWorld.sprites[idx].flags & 0x1) != 0x0) {
                    // Starting inner at idx + 1 handles each unordered pair once.
                    for (int inner = idx + 1; inner < GameWorld.spriteCount; ++inner) {
                        if ((GameWorld.sprites[inner].flags & 0x1) != 0x0 && idx != inner) {
                            // The sprite whose collisionRole is 1 runs the collision, and
                            // otherwise the inner sprite runs it, with indices passed in matching
                            // order.
                            if (GameWorld.sprites[idx].collisionRole == 1) {
                                GameWorld.sprites[idx].collide(GameWorld.sprites[inner], idx, inner);
                            }
                            else {
                                GameWorld.sprites[inner].collide(GameWorld.sprites[idx], inner, idx);
                            }
                        }
                    }
                    final Sprite sprite;
                    // Pinned sprites and types 0 and 11 are exempt from the view bounds.
                    if (!(sprite = GameWorld.sprites[idx]).hasFlag(4) && sprite.type != 0 && sprite.type != 11) {
                        if ((sprite.x >> 16) - sprite.radius < 0) {
                            // Before each bounce the contact point (16.16) and a unit normal (256
                            // = 1.0, pointing into the view) are stored in GameWorld for bounce to
                            // read. The four checks are independent, so a sprite can bounce off
                            // more than one edge in one step.
                            GameWorld.contactX = sprite.radius << 16;
                            GameWorld.contactY = sprite.y;
                            GameWorld.normalX = 256;
                            GameWorld.normalY = 0;
                            sprite.bounce(256);
                        }
                        final int width = DCFiesta2Go.viewWidth;
                        if ((sprite.x >> 16) + sprite.radius > width) {
                            GameWorld.contactX = width - sprite.radius << 16;
                            GameWorld.contactY = sprite.y;
                            GameWorld.normalX = -256;
                            GameWorld.normalY = 0;
                            sprite.bounce(256);
                        }
                        if ((sprite.y >> 16) - sprite.radius < 0) {
                            GameWorld.contactX = sprite.x;
                            GameWorld.contactY = sprite.radius << 16;
                            GameWorld.normalX = 0;
                            GameWorld.normalY = 256;
                            sprite.bounce(256);
                        }
                        final int bottom = DCFiesta2Go.viewHeight << 16;
                        // Unlike the other edges, this one is compared in 16.16 rather than whole
                        // pixels, so fractional overlap also counts.
                        if (sprite.y + (sprite.radius << 16) > bottom) {
                            GameWorld.contactX = sprite.x;
                            GameWorld.contactY = bottom - (sprite.radius << 16);
                            GameWorld.normalX = 0;
                            GameWorld.normalY = -256;
                            sprite.bounce(256);
                        }
                    }
                }
            }
            // Move dead sprites to the end of the list and detach their links.
            for (int idx = 0; idx < GameWorld.spriteCount; ++idx) {
                // Bit 1 of flags marks a live sprite; the collision pass above ignored dead ones.
                if ((GameWorld.sprites[idx].flags & 0x1) == 0x0) {
                    final Sprite sprite = GameWorld.sprites[idx];
                    for (int inner = 0; inner < GameWorld.linkCount; ++inner) {
                        final Link link4;
                        // Links touching the dead sprite are detached before it is swapped away,
                        // while it can still be matched by reference.
                        if ((link4 = GameWorld.links[inner]).first == sprite || link4.second == sprite) {
                            GameWorld.detachLink(inner);
                        }
                    }
                    --GameWorld.spriteCount;
                    final Sprite swap = GameWorld.sprites[idx];
                    GameWorld.sprites[idx] = GameWorld.sprites[GameWorld.spriteCount];
                    GameWorld.sprites[GameWorld.spriteCount] = swap;
                    // The sprite swapped in from the tail has not been checked yet, so the same
                    // index is tested again. Removed sprites stay in the array beyond spriteCount.
                    --idx;
                }
            }
            // Move inactive links to the end of the list.
            for (int idx = 0; idx < GameWorld.linkCount; ++idx) {
                // Compacts links the same way, including any whose active flag was cleared during
                // this step.
                if (!GameWorld.links[idx].active) {
                    --GameWorld.linkCount;
                    final Link link = GameWorld.links[idx];
                    GameWorld.links[idx] = GameWorld.links[GameWorld.linkCount];
                    GameWorld.links[GameWorld.linkCount] = link;
                    --idx;
                }
            }
            // One step's worth of time is consumed; any remainder carries into the next call.
            DCFiesta2Go.rewardDelay -= 33;
        }
    }
}
