/**
 * Runs a fixed pool of particles. update advances a shared clock, retires particles whose age
 * reaches their lifetime and emits new ones into free slots. emit fills a free particle from the
 * configured ranges, and render works out each live particle's position directly from its age.
 * allocate must run before update or render, and frames must be filled before any emit; time 0
 * passed to update resets the pool.
 */
public final class ParticleSystem
{
    public ParticleSystem(int sx, int sy, int xr, int yr)
    {
        baseX = sx;
        baseY = sy;
        rangeX = xr;
        rangeY = yr;
    }

    public ParticleSystem() {}

    /**
     * Replaces the whole pool with n dead particles and resets the clock.
     */
    public final void allocate(int n)
    {
        cnt = n;
        particles = new Particle[n];

        while (--n >= 0)
            particles[n] = new Particle();

        reset();
    }

    public final void update(int time, int x, int y)
    {
        if (time == 0) {
            reset();
        } else {
            // A time at or below the last one ages and emits nothing, though elapsed is still set
            // to time at the end.
            int delta = time - elapsed;
            if (delta > 0) {
                elapsed += delta;
                // counts the free slots left after ageing the live particles
                int freeSlots = cnt;

                for (int i = cnt; --i >= 0;) {
                    Particle p = particles[i];
                    if (p.alive) {
                        p.age += delta;
                        // freeSlots caps how many particles can be emitted this step.
                        if (p.age >= p.lifetime) p.setAlive(false);
                        else freeSlots--;
                    }
                }

                // limit 0 means emitting never stops; otherwise emission stops once elapsed
                // reaches limit, while live particles keep ageing.
                boolean shouldSpawn = (limit == 0 || elapsed < limit);
                if (shouldSpawn) {
                    // interval 0 refills every free slot on each step.
                    if (interval == 0) {
                        for (int i = freeSlots; --i >= 0;) emit(x, y);
                    } else {
                        // After a reset elapsed restarts at 0, so a stale lastSpawn is pulled back
                        // to 0.
                        if (lastSpawn > elapsed) lastSpawn = 0;

                        int timeSinceLast = elapsed - lastSpawn;
                        if (timeSinceLast >= interval) {
                            // With interval 100, lastSpawn 0 and elapsed 350, this emits 3
                            // particles, or fewer if freeSlots is lower, and sets lastSpawn to
                            // 350, so the leftover 50 is dropped.
                            int toSpawn = timeSinceLast / interval;
                            if (toSpawn > freeSlots) toSpawn = freeSlots;

                            for (int i = toSpawn; --i >= 0;) emit(x, y);
                            lastSpawn = elapsed;
                        }
                    }
                }
            }
        }

        elapsed = time;
    }

    private void reset()
    {
        int i = cnt;
        while (--i >= 0) particles[i].setAlive(false);
        nextFrame = 0;
        angleAccum = Integer.MIN_VALUE;
        elapsed = 0;
    }

    private void emit(int offX, int offY)
    {
        Particle p = null;
        // searchFromStart reuses the lowest free index; otherwise the highest is reused.
        if (searchFromStart) {
            for (int i = 0; i < cnt; i++) {
                Particle candidate = particles[i];
                if (!candidate.alive) {
                    p = particles[i];
                    break;
                }
            }
        } else {
            for (int i = cnt; --i >= 0;) {
                Particle candidate = particles[i];
                if (!candidate.alive) {
                    p = particles[i];
                    break;
                }
            }
        }

        // With no free slot, the request is dropped silently.
        if (p == null) return;

        int idx;
        if (randomFrame) {
            idx = MathUtil.nextRandom(frames.length);
        } else {
            idx = nextFrame++;
            nextFrame %= frames.length;
        }

        p.sprite = frames[idx];
        p.x = baseX + MathUtil.nextRandom(rangeX) + offX;
        p.y = baseY + MathUtil.nextRandom(rangeY) + offY;
        if (useImageLength) {
            p.lifetime = frames[idx].getFrameCount();
        } else {
            // maxLifetime must exceed minLifetime; lifetime is used as a divisor in render, so it must
            // not be 0.
            p.lifetime = minLifetime + MathUtil.nextRandom(maxLifetime - minLifetime);
        }

        p.gx = gravityX;
        p.gy = gravityY;
        p.minSpeed = minBound;
        p.maxSpeed = maxBound;

        // Start speed is picked between minStart and maxStart, then clamped into
        // minBound..maxBound.
        int randomRange = (maxStart != minStart) ? minStart + MathUtil.nextRandom(maxStart - minStart) : minStart;
        p.speed = Math.min(p.maxSpeed, Math.max(p.minSpeed, randomRange));

        randomRange = (maxAccel != minAccel) ? minAccel + MathUtil.nextRandom(maxAccel - minAccel) : minAccel;
        p.acceleration = randomRange;

        int angleRange = startAngle;
        if (endAngle != startAngle) {
            // linearRotation picks a random angle in the range. Otherwise angles sweep by
            // angularSpeed and wrap: start 0, end 90 and speed 40 give 0, 40, 80, then 0 again
            // because 120 overshoots.
            if (linearRotation) {
                angleRange = startAngle + MathUtil.nextRandom(endAngle - startAngle);
            } else {
                if (angleAccum == Integer.MIN_VALUE) angleAccum = startAngle;
                angleRange = angleAccum;
                angleAccum += angularSpeed;
                if (angleAccum < startAngle) {
                    angleAccum = endAngle;
                } else if (angleAccum > endAngle) {
                    angleAccum = startAngle;
                }
            }
        }

        // degrees to the 16-bit fixed-point angle used by the trig tables
        int angle = (angleRange << 16) / 360;
        p.cosA = MathUtil.cosine(angle);
        // Sine is negated so positive angles move up, as screen y grows downward.
        p.sinA = -MathUtil.sine(angle);

        p.setAlive(true);
    }

    public final void render(int offX, int offY)
    {
        int i = 0;
        for (; i < cnt; i++) {
            Particle p = particles[i];
            if (!p.alive) continue;

            // sq is age squared scaled down by 1024 and is reused for the acceleration and gravity
            // terms.
            int sq = (p.age * p.age) >> 10;
            int tMark = 0;
            int end = 0;
            if (p.acceleration != 0) {
                end = p.acceleration > 0 ? p.maxSpeed : p.acceleration < 0 ? p.minSpeed : 0;
                // Age at which the speed reaches its bound; end - speed and acceleration share a
                // sign, so it is non-negative.
                tMark = (((end - p.speed) << 10) / (p.acceleration));
            }

            // after tMark the speed has reached its bound and stays constant
            int distance;
            // tMark is 0 both for zero acceleration and for a speed already at its bound, and
            // either case moves uniformly.
            if (tMark == 0) {
                distance = (p.speed * p.age) >> 10;
            } else if (p.age < tMark) {
                // Uniform term plus the acceleration times sq, halved and scaled by the >> 11.
                distance = ((p.age * p.speed) >> 10) + ((p.acceleration * sq) >> 11);
            } else {
                // Past tMark the distance covered up to tMark is fixed, and the rest grows at the
                // bound speed end.
                int over = p.age - tMark;
                distance = ((tMark * p.speed) >> 10) + ((p.acceleration * ((tMark * tMark) >> 10)) >> 11) + ((over * end) >> 10);
            }

            // The >> 15 treats cosA and sinA as fixed point with 15 fraction bits.
            int sx = p.x + ((p.cosA * distance) >> 15);
            int sy = p.y + ((p.sinA * distance) >> 15);
            // Gravity uses the same halved sq form as acceleration, apart from the heading.
            sx += (p.gx * sq) >> 11;
            sy += (p.gy * sq) >> 11;

            // The frame follows the share of life used: lifetime 1000, 8 frames and age 500 show
            // frame 4.
            p.sprite.seekFrame(p.age * p.sprite.getFrameCount() / p.lifetime);
            p.sprite.drawAt(sx + offX, sy + offY);
        }
    }

    Particle[] particles;
    SpritePlayer[] frames;
    int baseX, baseY;
    int rangeX, rangeY;
    int rate;
    private int cnt;
    int limit;
    private int elapsed;
    int interval;
    int lastSpawn;
    boolean searchFromStart = true;
    boolean randomFrame = true;
    boolean loopFrames = false;
    boolean useImageLength = false;
    private int nextFrame;
    boolean linearRotation = true;
    /**
     * Integer.MIN_VALUE marks that the angle sweep has not started since the last reset.
     */
    private int angleAccum = Integer.MIN_VALUE;
    int angularSpeed;
    int minLifetime, maxLifetime;
    int minStart, maxStart;
    int minBound, maxBound;
    int minAccel, maxAccel;
    int startAngle, endAngle;
    int gravityX, gravityY;
}
