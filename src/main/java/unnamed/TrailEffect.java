/*
 * Tracks a kart's boost charges, the running boost timer and boosts queued behind it, and draws a
 * textured ribbon trail behind the kart while a boost is active. update spends charges and counts
 * the timer down by dt. It also samples the kart's rear position into a 20-slot ring of trail
 * points and fills a 6-slot ring of strands, each with a random sideways offset and an age that
 * grows every update. render turns each strand into up to 5 quads that follow the trail points.
 * All trail buffers are static, so every instance shares one trail, and initBuffers builds them
 * only once.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class TrailEffect
{
    /**
     * When true, a boost starts without a charge check and spends no charge.
     */
    public static boolean unlimited = false;
    
    private boolean wasActive;
    /**
     * Stored boosts, capped at 10 by addCharge; update spends one for each boost it starts.
     */
    private int charges;
    /**
     * Boosts requested while one is running. Each has already taken a charge, which is put back
     * when it fires or when endBoost runs.
     */
    private int queuedBoosts = 0;
    /**
     * Counts down from 1000 by dt in update; a boost runs while this is above 0.
     */
    private int boostTimeLeft = 0;
    /**
     * Set to 1000 by addCharge and counted down by dt in update.
     */
    private int flashTimer = 0;
    private static int[] vertexBuffer;
    /**
     * Copied over vertexBuffer when the trail is reset after a boost.
     */
    private static int[] vertexBackup;
    /**
     * Four texture coordinate pairs for each of the 5 quads, filled once in initBuffers.
     */
    private static int[] texCoords;
    /**
     * Ring of sampled rear positions; trailHead is the next slot to write, and trailCount stops
     * growing at 20.
     */
    private static Vec3[] trailPoints;
    /**
     * Six strands of four ints each: an x offset, a y offset, a growth rate, and an age
     * accumulator whose value >> 12 gives how many trail points the strand lags behind the newest.
     */
    private static int[] trailData;
    private static int trailCount;
    private static int trailHead;
    private static int trailUsed;
    private static int dataHead;
    /**
     * This is only ever decreased, in update. At zero, update spawns exactly one trail point.
     */
    private static int spawnAccumulator;
    private static int emitAccumulator;
    /**
     * Set once the trail has been cleared after a boost, so the clear runs only once per inactive
     * stretch; update clears this flag again while active.
     */
    private static boolean buffersReady = false;
    
    public TrailEffect()
    {
        this.wasActive = false;
        this.charges = 0;
        initBuffers();
    }
    
    /**
     * Runs once, because the vertexBuffer null check makes later constructions reuse the shared
     * buffers.
     */
    private static void initBuffers()
    {
        if (vertexBuffer != null) {
            return;
        }
        // These four values bound the texture area that the 5 quads sample.
        final int baseX = Assets.getCoord(1, 16, 0);
        final int baseY = Assets.getCoord(1, 16, 1);
        final int spanX = Assets.getCoord(1, 16, 2);
        final int spanY = Assets.getCoord(1, 16, 3);
        trailData = new int[24];
        trailPoints = new Vec3[20];
        for (int i = 0; i < 20; ++i) {
            trailPoints[i] = new Vec3(0, 0, 0);
        }
        TrailEffect.trailCount = 0;
        TrailEffect.trailHead = 0;
        TrailEffect.trailUsed = 0;
        TrailEffect.dataHead = 0;
        vertexBuffer = new int[60];
        vertexBackup = new int[vertexBuffer.length];
        texCoords = new int[40];
        // Splits the texture area into 5 equal slices, one per quad; base 0 and span 100 give
        // slice 0 corners at 0 and 20. Each quad gets four pairs: (x1, y0), (x0, y1), (x1, y1),
        // (x0, y0).
        for (int i = 0; i < 5; ++i) {
            TrailEffect.texCoords[i << 1 << 2] = baseX + spanX * (i + 1) / 5;
            TrailEffect.texCoords[(i << 1 << 2) + 1] = baseY + spanY * i / 5;
            TrailEffect.texCoords[(i << 1 << 2) + 2] = baseX + spanX * i / 5;
            TrailEffect.texCoords[(i << 1 << 2) + 3] = baseY + spanY * (i + 1) / 5;
            TrailEffect.texCoords[(i << 1 << 2) + 4] = TrailEffect.texCoords[i << 1 << 2];
            TrailEffect.texCoords[(i << 1 << 2) + 5] = TrailEffect.texCoords[(i << 1 << 2) + 3];
            TrailEffect.texCoords[(i << 1 << 2) + 6] = TrailEffect.texCoords[(i << 1 << 2) + 2];
            TrailEffect.texCoords[(i << 1 << 2) + 7] = TrailEffect.texCoords[(i << 1 << 2) + 1];
        }
    }
    
    /**
     * When 10 charges are held, returns false and changes nothing; otherwise it also restarts the
     * 1000-unit flash timer.
     */
    public final boolean addCharge()
    {
        if (this.charges < 10) {
            ++this.charges;
            this.flashTimer = 1000;
            return true;
        }
        return false;
    }
    
    public final int getCharges() {
        return this.charges;
    }
    
    /**
     * dt is in the same units as boostTimeLeft, and one boost lasts 1000. Returns true only on the
     * update that starts a boost.
     */
    public final boolean update(boolean boostRequested, final boolean accelerating, final int dt, final Kart kart) {
        boolean boostStarted = false;
        // A queued boost fires once the running boost has run out. The charge is put back here so
        // that the boost start below can spend it again.
        if (!boostRequested && this.queuedBoosts > 0 && this.boostTimeLeft <= 0) {
            --this.queuedBoosts;
            ++this.charges;
            boostRequested = true;
        }
        else if (!boostRequested && accelerating && (!this.isActive() || this.boostTimeLeft < dt << 1)) {
            // With acceleration held, a boost is requested when none is active, or when the
            // running one has less than two dt left, so that the new request gets queued behind
            // it.
            boostRequested = true;
        }
        if (boostRequested) {
            // A request made during a running boost is queued and takes a charge at once.
            // Otherwise a boost starts only with unlimited set or a charge in hand, and it stops
            // the current cue and plays cue 6.
            if (this.boostTimeLeft <= 0) {
                if (TrailEffect.unlimited || this.charges > 0) {
                    if (!TrailEffect.unlimited) {
                        --this.charges;
                    }
                    this.boostTimeLeft = 1000;
                    boostStarted = true;
                    Engine.stopCue();
                    Engine.playCue(6, true);
                }
            }
            else {
                ++this.queuedBoosts;
                --this.charges;
            }
        }
        // Both timers count down by dt and may end below zero.
        if (this.boostTimeLeft > 0) {
            this.boostTimeLeft -= dt;
        }
        if (this.flashTimer > 0) {
            this.flashTimer -= dt;
        }
        // When no boost is running or queued and the kart is not accelerating, the trail is
        // emptied once.
        if (!this.isActive()) {
            if (!TrailEffect.buffersReady && !accelerating) {
                TrailEffect.trailUsed = 0;
                TrailEffect.trailCount = 0;
                TrailEffect.trailHead = 0;
                System.arraycopy(TrailEffect.vertexBackup, 0, TrailEffect.vertexBuffer, 0, TrailEffect.vertexBackup.length);
                for (int i = 0; i < TrailEffect.trailPoints.length; ++i) {
                    TrailEffect.trailPoints[i].set(0, 0, 0);
                }
                TrailEffect.buffersReady = true;
            }
        }
        else {
            TrailEffect.buffersReady = false;
            int spawns = 0;
            // At zero, one point is added per update. Otherwise one point is added for each step
            // of 100 while the accumulator exceeds boostTimeLeft; for example, 500 against 320
            // steps to 400, then 300, giving two points.
            if (TrailEffect.spawnAccumulator == 0) {
                spawns = 1;
            }
            else {
                while (TrailEffect.spawnAccumulator > this.boostTimeLeft) {
                    TrailEffect.spawnAccumulator -= 100;
                    ++spawns;
                }
            }
            for (int s = 0; s < spawns; ++s) {
                // Each spawn writes the current rear position, so several spawns in one update
                // give identical points; once 20 points are held, the oldest slot is overwritten.
                final Vec3 pos = kart.getRearPosition();
                TrailEffect.trailPoints[TrailEffect.trailHead].copyFrom(pos);
                if (++TrailEffect.trailHead >= 20) {
                    TrailEffect.trailHead = 0;
                }
                if (TrailEffect.trailCount < 20) {
                    ++TrailEffect.trailCount;
                }
            }
            int emits = 0;
            // Uses the same scheme as the spawn count, in steps of 200.
            if (TrailEffect.emitAccumulator == 0) {
                emits = 1;
            }
            else {
                while (TrailEffect.emitAccumulator > this.boostTimeLeft) {
                    TrailEffect.emitAccumulator -= 200;
                    ++emits;
                }
            }
            // Ages advance by each strand's rate before new strands are written, so a new strand
            // starts at age 0.
            for (int i = 0; i < TrailEffect.trailUsed; ++i) {
                TrailEffect.trailData[(i << 2) + 3] += TrailEffect.trailData[(i << 2) + 2];
            }
            for (int i = 0; i < emits; ++i) {
                final int angle = Engine.randRange(0, 4096);
                // Scaled by 250 and shifted right 12 bits; together with a random angle and up to
                // 400 of jitter per axis, this gives each strand its own x and y offset.
                final int dx = Engine.cos(angle) * 250 >> 12;
                final int dy = Engine.sin(angle) * 250 >> 12;
                final int base = TrailEffect.dataHead << 2;
                TrailEffect.trailData[base] = dx + Engine.randRange(-400, 400);
                TrailEffect.trailData[base + 1] = dy + Engine.randRange(-400, 400);
                // The rate lies between 1000 and 4000; at 2048 the age reaches 1 after two
                // updates, since 2 * 2048 >> 12 = 1.
                TrailEffect.trailData[base + 2] = Engine.randRange(1000, 4000);
                TrailEffect.trailData[base + 3] = 0;
                // The strand ring wraps at 6, overwriting the oldest strand.
                if (++TrailEffect.dataHead >= 6) {
                    TrailEffect.dataHead = 0;
                }
                if (TrailEffect.trailUsed < 6) {
                    ++TrailEffect.trailUsed;
                }
            }
        }
        return boostStarted;
    }
    
    /**
     * A queued boost alone keeps the effect active, even with the timer at 0.
     */
    public final boolean isActive() {
        return this.boostTimeLeft > 0 || this.queuedBoosts > 0;
    }
    
    /**
     * While active, scales both value and limit by 18/16 and returns the smaller; 200 with limit
     * 160 gives min(225, 180) = 180. Otherwise it returns value unchanged.
     */
    public final int scaleByActivity(final int value, final int limit) {
        return this.isActive() ? Math.min(value * 18 >> 4, limit * 18 >> 4) : value;
    }
    
    /**
     * Clears only the timer, so queued boosts still fire on later updates.
     */
    public final void stopBoost() {
        this.boostTimeLeft = 0;
    }
    
    /**
     * Cancels the boost and gives back the charge of every queued boost.
     */
    public final void endBoost() {
        this.boostTimeLeft = 0;
        this.charges += this.queuedBoosts;
        this.queuedBoosts = 0;
    }
    
    public final void resetCharges() {
        this.charges = 0;
    }
    
    public final void render(final Kart kart, final ChaseCamera camera) {
        // Draws only with a running or queued boost, a speed above 30 and at least three trail
        // points.
        if (this.isActive() && kart.getSpeed() > 30) {
            if (TrailEffect.trailCount > 2) {
                Renderer3D.setTransparent(true);
                final Vec3 viewDir = Engine.newVec();
                final Vec3 camTarget = Engine.copyVec(camera.getTargetPos());
                int cur;
                // cur is the newest point and prev the one before it, both wrapped by trailCount.
                // Until the ring is full, trailHead equals trailCount, so both indices stay among
                // the written slots.
                if ((cur = TrailEffect.trailHead - 1) < 0) {
                    cur += TrailEffect.trailCount;
                }
                int prev;
                if ((prev = cur - 1) < 0) {
                    prev += TrailEffect.trailCount;
                }
                viewDir.copyFrom(TrailEffect.trailPoints[cur]);
                viewDir.subtract(camTarget);
                // Each temporary vector from Engine.newVec or copyVec is returned with
                // Engine.freeVec once it is no longer read.
                Engine.freeVec(camTarget);
                viewDir.unit();
                final Vec3 backDir = Engine.copyVec(TrailEffect.trailPoints[prev]);
                backDir.subtract(TrailEffect.trailPoints[cur]);
                backDir.unit();
                final Vec3 offset = Engine.newVec();
                // The cross product of the unit backward segment direction and the unit view
                // direction, made unit and scaled by 60, gives the ribbon's sideways half-width.
                offset.setCross(backDir, viewDir);
                offset.unit();
                offset.scale(60);
                for (int seg = 0; seg < TrailEffect.trailUsed; ++seg) {
                    // Older strands start further back. idx is the point that lies age steps
                    // behind the newest, and only the points from it back to the oldest held point
                    // are drawn, as at most 5 quads.
                    final int age = TrailEffect.trailData[(seg << 2) + 3] >> 12;
                    int count;
                    if ((count = TrailEffect.trailCount - age - 1) > 5) {
                        count = 5;
                    }
                    // A strand is drawn only when it has at least two quads.
                    if (count > 1) {
                        int idx;
                        if ((idx = TrailEffect.trailHead - age - 1) < 0) {
                            idx += TrailEffect.trailCount;
                        }
                        for (int quad = 0; quad < count; ++quad) {
                            // Each quad takes 12 ints: vertices at the newer point plus the
                            // sideways offset, at the next older point plus and minus it, and at
                            // the newer point minus it. The strand's offsets are added to x and y
                            // but not to z.
                            final int base = quad * 12;
                            final int offX = TrailEffect.trailData[seg << 2];
                            final int offY = TrailEffect.trailData[(seg << 2) + 1];
                            TrailEffect.vertexBuffer[base] = TrailEffect.trailPoints[idx].x + offset.x + offX;
                            TrailEffect.vertexBuffer[base + 1] = TrailEffect.trailPoints[idx].y + offset.y + offY;
                            TrailEffect.vertexBuffer[base + 2] = TrailEffect.trailPoints[idx].z + offset.z;
                            TrailEffect.vertexBuffer[base + 9] = TrailEffect.trailPoints[idx].x - offset.x + offX;
                            TrailEffect.vertexBuffer[base + 10] = TrailEffect.trailPoints[idx].y - offset.y + offY;
                            TrailEffect.vertexBuffer[base + 11] = TrailEffect.trailPoints[idx].z - offset.z;
                            // This quad's older point becomes the newer point of the next quad,
                            // wrapping to trailCount - 1.
                            if (--idx < 0) {
                                idx = TrailEffect.trailCount - 1;
                            }
                            TrailEffect.vertexBuffer[base + 3] = TrailEffect.trailPoints[idx].x + offset.x + offX;
                            TrailEffect.vertexBuffer[base + 4] = TrailEffect.trailPoints[idx].y + offset.y + offY;
                            TrailEffect.vertexBuffer[base + 5] = TrailEffect.trailPoints[idx].z + offset.z;
                            TrailEffect.vertexBuffer[base + 6] = TrailEffect.trailPoints[idx].x - offset.x + offX;
                            TrailEffect.vertexBuffer[base + 7] = TrailEffect.trailPoints[idx].y - offset.y + offY;
                            TrailEffect.vertexBuffer[base + 8] = TrailEffect.trailPoints[idx].z - offset.z;
                        }
                        Renderer3D.renderPrimitives(count, TrailEffect.vertexBuffer, null, TrailEffect.texCoords, 0, 64, null, -1);
                        // Each strand is flushed before vertexBuffer is refilled for the next one.
                        Renderer3D.flush();
                    }
                }
                Renderer3D.setTransparent(false);
                Engine.freeVec(offset);
                Engine.freeVec(backDir);
                Engine.freeVec(viewDir);
            }
        }
        this.wasActive = this.isActive();
    }
    
    /**
     * Moves every slot of the trail ring by dx and dz, including slots not yet filled, and leaves
     * y as it is.
     */
    public static void shiftTrail(final int dx, final int dz) {
        for (int i = 0; i < TrailEffect.trailPoints.length; ++i) {
            TrailEffect.trailPoints[i].add(dx, 0, dz);
        }
    }
}
