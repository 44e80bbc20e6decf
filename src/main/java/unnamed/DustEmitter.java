package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of dust particles stored flat in one int array. Dead slots form a singly linked free
 * list threaded through their x field, so spawning and expiry never allocate.
 */
public class DustEmitter {


    public TrackCanvas game;
    public int originX; // emitter X position
    public int originY; // emitter Y position
    public int capacity; // particle count max
    public int[] particles;
    public int freeHead; // reference to free list head
    public int activeCount; // number of particle slots painted
    public int spawnPerTick; // number of particles to spawn every tick
    public int color; // color
    public int liveCount;

    /**
     * The particles contain 6 values each:
     * x, y, dx, dy, lifespan (total ticks), ticks alive
     * 
     * The free list is indicated by having the particle age as -1. To find the age of
     * a particle, the offset of 5 is used in the particles array, and to find dx, the
     * offset of 2 is used.
     */
    public DustEmitter(TrackCanvas game,int originX, int originY, int color, int particleCount, int spawnPerTick) {
        this.game=game;
        this.originX = originX;
        this.originY = originY;
        this.color=color;

        // particleCount must be at least 1, or the terminator write below goes to index -6.
        particles = new int[particleCount * 6];
        capacity = particleCount;
        // All slots are painted until setEmitting first narrows activeCount.
        activeCount = particleCount;
        this.spawnPerTick=spawnPerTick;

        freeHead = 0;
        liveCount = 0;
        // set up free list
        for (int i = 0; i < capacity; i++) {
            particles[i * 6 + 5] = -1; // indicate that the particle is dead
            // For capacity 4 the list starts as 0 -> 1 -> 2 -> 3 -> -1.
            particles[i * 6 + 0] = i + 1; // point to the next particle in the list
        }
        particles[(capacity - 1) * 6 + 0] = -1; // terminate the list with -1
    }

    /**
     * Updates particles, add some random and remove old particles..
     */
    public void update() {
        int base;
        // update particles
        for (int i = 0; i < capacity; i++) {
            base = i * 6;
            if (particles[base + 5] != -1) {
                // update position
                particles[(base + 0)] += particles[base + 2];
                particles[(base + 1)] += particles[base + 3];
                // update age
                particles[base + 5]++;
                // check to see if we should remove the particle
                if (particles[base + 5] >= particles[base + 4]) { // age >= maxAge
                    liveCount--;
                    if (liveCount < 0) {
                        liveCount = 0;
                    }
                    // The expired slot is pushed onto the head of the free list, so the most
                    // recently freed slot is reused first.
                    particles[base + 0] = freeHead;
                    particles[base + 5] = -1; // indicate that the particle is dead
                    freeHead = i;
                }
            }
        }

        // spawn particles
        for (int spawn = 0; spawn < spawnPerTick; spawn++) {

            // When the pool is exhausted, the remaining spawns for this tick are dropped, not
            // deferred.
            if (freeHead < 0) { // no dead particles ready to respawn
                return;
            }
            // This is checked before popping, so a stationary rider does not take a slot off the
            // free list.
            if(game.player.speed==0){
                return;
            }
            base = freeHead * 6;
            freeHead = particles[base + 0];
            // spawn
            
            if(game.player.frame==0){
                particles[base + 0] = game.player.centerX+(game.random.nextInt() % 3);
                particles[base + 1] = game.player.groundY-5+(game.random.nextInt() & 3);
                particles[base + 2] = (game.random.nextInt() % 3);
                // Masking by speed/2 keeps only its set bits: at speed 12 the mask 6 yields 0, 2,
                // 4 or 6. The % 3 terms give -2..2 and the & 3 terms give 0..3.
                particles[base + 3] = (game.random.nextInt() & (game.player.speed/2));
            }else if(game.player.frame==2 || game.player.frame==5 || game.player.frame==8){
                particles[base + 0] = game.player.centerX+15+(game.random.nextInt() & 3);
                particles[base + 1] = game.player.groundY-5+(game.random.nextInt() % 5);
                particles[base + 2] = (game.random.nextInt() & 3);
                // Negative dy moves dust up the screen. Side dust starts 15 px off centre, on the
                // side that matches the frame.
                particles[base + 3] = -(game.random.nextInt() & (game.player.speed/2));
            }else if(game.player.frame==1 || game.player.frame==6 || game.player.frame==7){
                particles[base + 0] = game.player.centerX-15-(game.random.nextInt() & 3);
                particles[base + 1] = game.player.groundY-5+(game.random.nextInt() % 5);
                particles[base + 2] = -(game.random.nextInt() & 3);
                particles[base + 3] = -(game.random.nextInt() & (game.player.speed/2));
            }


            // Lifespan is 10 to 17 ticks; an age of 0 marks the slot live again.
            particles[base + 4] = 10+(game.random.nextInt() & 7);
            particles[base + 5] = 0;
        }
    }

    /**
     * Make emitter emit faster when riding hard
     * @param emitFaster if emits/second should be bumped
     */
    public void setEmitting(boolean emitFaster) {
        if (emitFaster) {
            activeCount = capacity;
            spawnPerTick=15;
        } else {
            // Only the first quarter of the slots is painted, e.g. 10 of 40. The rest keep
            // updating and spawning but stay hidden.
            activeCount = capacity/4;
            spawnPerTick = 5;
        }
    }

    /**
     * Paints particles.
     * @param g screen Graphics
     */
    public void paint(Graphics g) {
        // render particles
        for (int i = 0; i < activeCount; i++) {
            int base = i * 6;
            if ( particles[base + 5] == -1) {
                continue; // dead particle
            }
            // The clip hides dust above bgHeight and is restored to the full 240 by 170 area after
            // each particle.
            g.setClip(0, (0+game.bgHeight),
                    240, 170 - ((0+game.bgHeight)));
            g.setColor(color);
            g.fillRect(particles[base + 0], particles[base + 1],
                    2, 2);
            g.setClip(0, 0, 240, 170);
        }
    }
}
