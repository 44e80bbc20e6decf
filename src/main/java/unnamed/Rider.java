/*
 * Models the player's bike rider: it turns key presses into a pending action, advances a per-tick
 * state machine for riding, jumping, air tricks, landing and crashing, and draws the sprite for
 * the current state and frame. The canvas calls onKeyPressed and onKeyReleased from its key
 * events. It calls update once per tick, which first consumes the pending action through
 * processInput and then moves position, speed and animation. Tricks add their running trickScore
 * to game.score when the key is released or the rider lands. A ground hit in the wrong pose calls
 * crash, whose timer later asks the canvas to reset the track.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Rider {

    public TrackCanvas game; // game model
    /**
     * Horizontal center of the sprite; paint subtracts half the sprite width from it.
     */
    public int centerX;// x pos
    /**
     * Screen y of the rider's feet. y grows downward, so a value greater than game.groundY means
     * the rider has reached the ground, and update clamps the top at 41.
     */
    public int groundY;// y pos
    public int jumpCount;// delta Y frame count
    public int velocityY;// delta Y
    public int prevX;// previous x pos
    public int prevY;
    public int state; // current state: 0 drive, 1 in air, 2-6 tricks, 7/10 crash, 8 win, 9 landing
    /**
     * The meaning depends on state. While driving, 0 is straight, 1 and 2 start a right and left
     * turn, 3 and 4 are the level-up and level-down poses, 5 and 6 lean, and 7 and 8 are sharp
     * turns.
     */
    public int frame; // current frame
    /**
     * Toggled between 0 and 1 every seven ticks while moving; paint uses it to pick the row of the
     * win sprite.
     */
    public int flipIndex;// frame flip index
    public int frameTimer; // frame time counter
    public int stateTimer; // state time counter
    public int gravity = 2; // gravity, 1 while falling, 2 otherwise
    public int turnLimit = 8;// turn ticks before the sharp turn frame
    public int swing; // bike swing
    public int swingDir; // swing direction
    /**
     * Swing amplitude per riding level, indexed by level 0 to 3: the bike rocks most at level 0
     * and not at all at levels 2 and 3.
     */
    public int[] swingLimits = {2, 1, 0, 0};
    public int speed;
    public int turn;// direction rider is looking
    public int turnTicks; // ticks into the current turn
    /**
     * First key of an air combination: 1 up, 2 left, 3 down, 4 right, 0 none. processInput pairs
     * it with the second key.
     */
    public int phase;
    public String loadedImage;

    /**
     * riding level, 0 - 3
     */
    public int level;
    public boolean landed;
    public int turboFrames, bounces;
    public int turboDuration = 0;
    public int trickScore;// trick score
    /**
     * Game time after which addDriftScore adds the next increment.
     */
    public long nextScoreTime;// next score time
    /**
     * Game time after which update clears holdActive; it is set to one second after the first
     * combination key.
     */
    public long deadline;
    public boolean holdActive;
    /**
     * One flag per trickIndex 0 to 11 passed to startTrick, so each trick gives its doubled
     * first-time points only once per reset.
     */
    public boolean[] trickDone;
    public boolean reducedScore;
    public boolean newTrick;
    /**
     * True between presses. onKeyPressed acts only when it is set and onKeyReleased only when it
     * is clear, so each press is handled once until its release.
     */
    public boolean keyReleased;
    /**
     * Rotation direction for states 4 to 6: true steps frames upward, false steps them downward.
     */
    public boolean upward;
    public String trickName = null;
    public int pendingAction = -99; // -99: no pending action
    public StringBuffer label = new StringBuffer();
    public String spritePath = "";

    public Rider(TrackCanvas game) {
        this.game = game;
        // 8 ticks: update leans the bike after 5 turn ticks and switches to the sharp turn frame
        // after 8.
        turnLimit = (6 + 2);
        trickDone = new boolean[12];
    }

    public void reset() {
        reducedScore = false;

        for (int k = 0; k < 12; k++) {
            trickDone[k] = false;
        }
        holdActive = false;
        deadline = 0;
        //state/frame
        state = 0;
        frame = 0;
        // Starts centered at x 120.
        centerX = 240 / 2;
        groundY = game.groundY;
        jumpCount = 0;
        velocityY = 0;
        prevX = centerX;
        prevY = groundY;
        flipIndex = 0;
        frameTimer = 0;
        stateTimer = 0;
        swingDir = -1;
        swing = 0;
        speed = 0;
        turn = 0;
        turnTicks = 0;
        phase = 0;
        level = 0;
        turboFrames = 0;
        landed = false;
        bounces = 0;
        trickScore = 0;
        nextScoreTime = 0;
        game.message = ""; // empty message
        newTrick = false;
        // Set so the first press after a reset is accepted.
        keyReleased = true;
    }

    public void onKeyReleased(int action) {
        //do nothing before first press
        if (keyReleased) {
            return;
        }

        keyReleased = true;
        pendingAction = -99;

        // In these states the release only clears the pending action. For states 4 to 6 the held
        // key matters later in update, where landing while it is still held crashes.
        if (game.state == 10 || state == 7 || state == 10 || state == 1 || state == 4 || state == 5 || state == 6) {
            return;
        }

        turnTicks = 0;

        // add current score based on state
        if (trickScore > 0) {
            // Releasing during a spin or grab adds the running trick points to the score and
            // starts the two-second pause before addDriftScore adds again.
            if (state == 3 || state == 2) {
                game.score += trickScore;
                resetTrickTimer();
            }
        }
        // The rider then drops back to a plain jump, state 1 with frame 3.
        if (state == 3 || state == 2) {
            phase = 0;
            state = 1;
            frame = 3;
        }
        // reset frames
        if (state == 0) {
            if (frame == 7 || frame == 8) {
                frame -= 2;
            } else if (frame == 5 || frame == 6) // jumping left / right
            {
                frame -= 4;
            } else {
                if (frame == 1 || frame == 2) {
                    frame = 0;
                    turn = 0;
                }
            }
        }
        turn = 0;
        // Riding straight again slows the dust to the low emission rate.
        if (game.dustEmitter != null) {
            game.dustEmitter.setEmitting(false);
        }
        flipIndex = 0;
    }

    public void onKeyPressed(int key) {
        if (!keyReleased) {
            return;
        }
        keyReleased = false;

        // ignore keys while crashing or doing tricks
        if (game.state == 10 || state == 7 || state == 10 || state == 4 || state == 5 || state == 6 || state == 2 || state == 3) {
            return;
        }
        // leave landing state
        if (state == 9) {
            frameTimer = 0;
            state = 0;
            frame = 0;
            flipIndex = 0;
        }

        // Number keys override the platform game action: 5, 0 and key code 77 fire, 1 to 3 go up,
        // 7 to 9 go down, 4 goes left and 6 goes right.
        int action = game.getGameAction(key);
        if (key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM0 || key == 77) {
            action = Canvas.FIRE;
        } else if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM3) {
            action = Canvas.UP;
        } else if (key == Canvas.KEY_NUM4) {
            action = Canvas.LEFT;
        } else if (key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM9) {
            action = Canvas.DOWN;
        } else if (key == Canvas.KEY_NUM6) {
            action = Canvas.RIGHT;
        }

        // The action waits here until the next update calls processInput.
        pendingAction = action;
    }

    /**
     * Handles pending keypress.
     *
     */
    public void processInput() {
        // Nothing to do when no key has been pressed since the last tick.
        if (pendingAction == -99) {
            return;
        }
        // handle driving state
        if (state == 0) {
            landed = false;
            // While driving, left and right begin a turn and lift level 0 to 1 so the bike starts
            // moving. Up and down change level only when not turning, bounded to 0 to 3.
            switch (pendingAction) {
                //start cross left/right
                case Canvas.LEFT:
                    frame = 2;
                    turn = -1; // left
                    if (level == 0) {
                        level = 1;
                    }
                    if (game.dustEmitter != null) {
                        game.dustEmitter.setEmitting(true);
                    }

                    break;
                case Canvas.RIGHT:
                    frame = 1;
                    turn = 1; // right
                    if (level == 0) {
                        level = 1;
                    }
                    if (game.dustEmitter != null) {
                        game.dustEmitter.setEmitting(true);
                    }
                    break;
                // up (level+1)
                case Canvas.UP:
                    if (turn == 0 && level < 3) {
                        level++;
                        frame = 3; // last standing frame
                        frameTimer = 0;
                    }
                    break;
                //down (level-1)
                case Canvas.DOWN:
                    if (turn == 0 && level > 0) {
                        level--;
                        frame = 4;
                        frameTimer = 0;
                    }
                    break;
                case Canvas.FIRE:
                    // Turbo sets speed to the fourth entry of game.speeds and spends one turbo;
                    // update then brings speed back toward the level's target.
                    if (turn == 0 && game.turboCount > 0) {
                        speed = game.speeds[3];
                        turboFrames = turboDuration; // turbo frame count
                        game.turboCount--;
                    }
                    break;
                default:
                    break; // do nothing
            }
        }

        // handle in-air trick input
        else if (state == 1) {

            // The first key in the air records a phase and opens the hold window, then returns
            // without starting a trick.
            if (!holdActive && phase == 0) {
                //start timer                
                holdActive = true;
                deadline = game.getGameTime() + 1000; // 1 second to press

                if (pendingAction == Canvas.UP) {
                    phase = 1;
                } else if (pendingAction == Canvas.DOWN) {
                    phase = 3;
                } else if (pendingAction == Canvas.LEFT) {
                    phase = 2;
                } else if (pendingAction == Canvas.RIGHT) {
                    phase = 4;
                }
                //consume the first key of the combination
                pendingAction = -888;
                // The -888 left in pendingAction matches no case on the next tick and is then
                // cleared to -99, so this press cannot also serve as the second key.
                return;
            }

            // second key: 3 grab, 2/4 spin, 5 flip, 6 roll
            switch (pendingAction) {
                case Canvas.UP: {
                    if (phase == 1) {
                        // Example: up then up starts a grab, state 3 with frame 0 and 50 points,
                        // doubled to 100 the first time trickIndex 0 is used.
                        startTrick(3, 0, 50, 0);
                    } else if (phase == 3) {
                        upward = false;
                        startTrick(5, 0, 200, 8);
                    } else {
                        // A second key with no trick for the current phase clears the phase. A new
                        // combination can start only once holdActive is also clear.
                        phase = 0;
                    }
                    break;
                }

                case Canvas.RIGHT: {
                    if (phase == 1) {
                        startTrick(3, 1, 50, 1);
                    } else if (phase == 3) {
                        upward = true;
                        startTrick(6, 0, 200, 10);
                    } else if (phase == 2) {
                        startTrick(2, 0, 100, 7);
                    } else if (phase == 4) {
                        upward = true;
                        startTrick(4, 0, 100, 4);
                    } else {
                        phase = 0;
                    }
                    break;
                }
                case Canvas.LEFT: {
                    if (phase == 1) {
                        startTrick(3, 2, 50, 2);
                    } else if (phase == 3) {
                        upward = false;
                        startTrick(6, 1, 200, 9);
                    } else if (phase == 2) {
                        upward = false;
                        startTrick(4, 1, 100, 5);
                    } else if (phase == 4) {
                        startTrick(2, 1, 100, 6);
                    } else {
                        phase = 0;
                    }
                    break;
                }
                case Canvas.DOWN: {
                    if (phase == 1) {
                        startTrick(3, 3, 50, 3);
                    } else if (phase == 3) {
                        upward = true;
                        startTrick(5, 1, 200, 11);
                    } else {
                        phase = 0;
                    }
                    break;
                }


            }


        }//status trick ends


        pendingAction = -99;
    }

    /**
     * Starts new trick.
     */
    public void startTrick(int st, int fr, int scr, int trickIndex) {

        state = st;
        frame = fr;
        flipIndex = 0;
        trickScore = 0;
        frameTimer = 0;
        // States 2, 4, 5 and 6 map the requested frame to the sprite frame each rotation starts
        // from; for a state 2 spin, fr 0 starts at frame 1 and any other value at frame 3.
        if (state == 6) {
            frame = 0;
        } else if (state == 2) {
            if (frame == 0) {
                frame = 1;
            } else {
                frame = 3;
            }
        } else if (state == 4) {
            frame = 0;
        } else if (state == 5) {
            if (frame == 0) {
                frame = 1;
            } else {
                frame = 0;
            }
        }


        // points are doubled the first time a trick is done
        if (trickDone[trickIndex]) {
            // A repeat sets reducedScore, so addDriftScore adds 50 instead of 100 per increment
            // for the rest of this trick.
            reducedScore = true;
        } else {
            game.objectiveProgress++;
            trickDone[trickIndex] = true;
            scr *= 2;
            newTrick = true;
        }
        // initiate score and trick name
        trickScore += scr;
        // Text ids: state 3 uses 38 plus the frame (38 to 41), state 4 uses 42 and 43, state 5
        // uses 44 and 45, state 6 uses 46 and 47, and state 2 uses 48 and 49.
        if (state == 3) {
            trickName = game.getText(38 + frame);
        } else if (state == 5) {
            if (frame == 1) {
                trickName = game.getText(44);
            } else {
                trickName = game.getText(44 + 1);
            }
        } else if (state == 4) {
            if (fr == 0) {
                trickName = game.getText(42);
            } else {
                trickName = game.getText(42 + 1);
            }
        } else if (state == 6) {
            if (fr == 0) {
                trickName = game.getText(46 + 1);
            } else {
                trickName = game.getText(46);
            }
        } else if (state == 2)
        {
            if (fr == 0) {
                trickName = game.getText(48 + 1);
            } else {
                trickName = game.getText(48);
            }
        }


        label.setLength(0);
        label.append(trickName);
        label.append(": ");
        label.append(trickScore);
        game.message = label.toString();

        nextScoreTime = game.getGameTime() + 100; // add points every 100 ms
        game.playSound(8, 1, 0);//play tricks sound
    }

    public void update() {
        //trick input window expired
        if (deadline < game.getGameTime()) {
            // Only holdActive is cleared here; phase keeps its value.
            holdActive = false;
        }
        // record previous data
        prevX = centerX;
        prevY = groundY;
        // Input runs before physics, so a new state takes effect in this same tick.
        processInput();
        //update bike swing while riding, crashing or winning
        if (state == 7 || state == 0 || state == 8 || state == 10)
        {
            // Example at level 1, limit 1: swing goes 0, -1, -2, then swingDir flips and swing
            // climbs to 2 before turning back, because the bound is checked after each step.
            swing += swingDir;
            if (swing < -swingLimits[level]) {
                swingDir = 1;
            } else if (swing > swingLimits[level]) {
                swingDir = -1;
            }
        }
        groundY += velocityY;
        // 41 is the highest point the rider can reach on screen.
        if (groundY < 41) {
            groundY = 41;
        }

        // Falling uses gravity 1 and rising uses 2, so the rider slows on the way up faster than
        // it speeds up on the way down.
        if (velocityY > 0) {
            gravity = 1;
        } else {
            gravity = 2;
        }


        // handle gameplay states
        switch (state) {
            case 8:
                velocityY = 0;
                // fall through
            case 0: {
                // update riding level
                if (level == 0) {
                    // At level 0 the bike coasts to a stop one unit per tick; otherwise speed
                    // moves one unit per tick toward game.speeds[level - 1].
                    if (speed > 0) {
                        speed--;
                    }
                } else if (level > 0) {
                    if (speed < game.speeds[level - 1]) {
                        speed++;
                    } else if (speed > game.speeds[level - 1]) {
                        // Above the target, as after turbo, speed drops only once turboFrames has
                        // counted down to zero or below.
                        if (--turboFrames <= 0) {
                            speed--;
                        }
                    }
                }
                // return from turbo frame
                if ((frame == 3 || frame == 4) && ++frameTimer > 5) {
                    frame = 0;
                }
                // update turning left/right state (un-turn)
                // turn frames - 7/8
                if (turn != 0 && state != 8) { // turning left/right
                    // Example with turnLimit 8: turn ticks 1 to 5 keep frame 1 or 2, ticks 6 to 8
                    // switch to leaning 5 or 6, and from tick 9 the frame becomes sharp 7 or 8.
                    turnTicks++;
                    if (turnTicks > turnLimit) {
                        if (frame == 5 || frame == 6) {
                            frame += 2;
                        }

                    } else {

                        if (turnTicks > (turnLimit / 2 + 1)) {
                            if (frame == 1 || frame == 2) {
                                frame += 4;
                            }
                        }
                    }
                } else // turn=0 
                {
                    if (frame != 0 && state != 8) {
                        // Without a turn the frames unwind one step every second tick: lean to
                        // turn start, then turn start to straight.
                        turnTicks++;
                        if (turnTicks > 1) {
                            turnTicks = 0;
                            if (frame == 5 || frame == 6) // jumping left / right
                            {
                                frame -= 4;
                            } else {
                                if (frame == 1 || frame == 2) {
                                    frame = 0;
                                    turn = 0;
                                }
                            }
                        }
                    }
                }
                // update flip index
                if (++frameTimer > 6) {
                    if (frame != 3) {
                        frameTimer = 0;
                        if (speed > 0 || state == 8) {
                            flipIndex ^= 1;
                        }
                    }
                }
                break;
            }

            case 1: {
                // apply gravity to y speed, land on ground
                velocityY += gravity;
                if (groundY > game.groundY) {
                    groundY = game.groundY;
                    velocityY = 0;
                    frame = 4;
                    frameTimer = 0;
                    state = 9;
                    phase = 0;
                }
                break;
            }

            case 2:
            case 3: {
                // apply gravity to y speed
                velocityY += gravity;
                //point handling
                addDriftScore();
                // A spin or grab still active when the rider reaches the ground ends in a crash;
                // its points were added only if the key was released earlier.
                if (groundY > game.groundY) {
                    resetTrickTimer();
                    crash(true);
                }
                break;
            }

            case 4: 
            case 5:
            case 6: {
                // apply gravity to y speed for tricks
                velocityY += gravity;
                addDriftScore(); // same as above

                if (groundY > game.groundY) { // hit ground
                    // from air tricks
                    if (frame == 1 || !keyReleased) {
                        resetTrickTimer();
                        crash(true);
                    } else {
                        groundY = game.groundY;
                        velocityY = 0;
                        frame = 4;
                        frameTimer = 0;
                        state = 9;
                        phase = 0;
                        flipIndex = 0;
                        if (trickScore > 0) {
                            game.score += trickScore;
                            resetTrickTimer();
                        }
                    }

                } else { // air tricks, animate rotation
                    stateTimer = 0;
                    int idx = -1;
                    // The rotation steps one frame per tick through 0 to 3 and wraps to the other
                    // end. The trick ends only at a wrap and only if the key has been released;
                    // otherwise it keeps rotating.
                    if (upward) {
                        frame++;
                        if (frame > 3) {
                            idx = 0;
                        }
                    } else
                    {
                        frame--;
                        if (frame < 0) {
                            idx = 3;
                        }
                    }

                    if (idx != -1) {
                        frame = idx;
                        //rotation done, return to plain jump if released
                        if (keyReleased) {
                            phase = 0;
                            state = 1;
                            frame = 3;
                            flipIndex = 0;
                            if (trickScore > 0) {
                                game.score += trickScore;
                                resetTrickTimer();
                            }
                        }
                    }
                }
                break;
            }

            case 9: // landing
            {
                // Landing lasts three ticks before driving resumes.
                if (++frameTimer > 2) {
                    frameTimer = 0;
                    state = 0;
                    frame = 0;
                    flipIndex = 0;
                }
                break;
            }

            case 10:
            case 7: {
                if (speed > 0) {
                    speed--;
                }
                // crash set frame to -1, so the crash sprite runs frames 0 to 3 and then holds the
                // last one.
                frame++;
                if (frame > 3) {
                    frame = 3;
                }

                //crash time
                if (++stateTimer > 30) {
                    if (state == 10) {
                        game.resetTrack(false);
                    } else {
                        game.resetTrack(true);
                    }
                    state = 0;
                }
                break;
            }
        }
    }

    /**
     * Starts the crash animation.
     */
    public void crash(boolean idle) {
        // Puts the rider on the ground at rest, drops to level 0 and cancels turn and turbo; speed
        // is left for the crash state to decay.
        groundY = game.groundY;
        velocityY = 0;
        turn = 0;
        level = 0;
        turboFrames = 0;
        landed = false;
        bounces = 0;
        if (idle) {
            state = 7;
        } else {
            state = 10;
        }
        // -1 so that the first crash tick shows frame 0; paint also clamps negative frames.
        frame = -1;
        stateTimer = 0;
        frameTimer = 0;
        flipIndex = 0;
        game.needsRedraw = true;
        game.phase = 0;
        game.alertShown = false;
    }

    /**
     * update score and time for current drift
     */
    public void addDriftScore() {
        // While a trick lasts, points grow every 100 ms and the label and message are rebuilt with
        // the new total.
        if (nextScoreTime < game.getGameTime()) {
            // add 100 to drift or 50 for correct repeated
            if (reducedScore) {
                trickScore += 50;
            } else {
                trickScore += 100;
            }

            //fill trick label
            label.setLength(0);
            label.append(trickName);
            label.append(": ");
            label.append(trickScore);

            game.message = label.toString();
            nextScoreTime = game.getGameTime() + 100;
            game.playSound(9, 1, 0);//play score sound
        }
    }

    /**
     * Sets next drift score date to 2s from now and drift score to 0.
     */
    public void resetTrickTimer() {
        // Clears the running points and the phase; the two-second delay also keeps addDriftScore
        // from adding right after a trick's points are added.
        reducedScore = false;
        phase = 0;
        trickScore = 0;
        nextScoreTime = game.getGameTime() + 2000;
    }

    /**
     * Load image unloading previous.
     * @param uri image path
     */
    public void loadImage(String uri) {
        // Compares references; the paths passed in are string literals, which Java interns, so
        // repeating the same path skips the reload.
        if (loadedImage != uri) {
            game.removeImage(loadedImage);
            System.gc();

            game.loadImage(uri);
            loadedImage = uri;
        }
    }

    public void paint(Graphics g) {

        if (frame < 0) {
            frame = 0;
        }
        switch (state) {
            case 7:
            case 10: {
                spritePath = "/rider_crash.png";

                loadImage(spritePath);
                // Each sheet holds its frames side by side, so the source x is frame times width,
                // and the sprite is drawn with its bottom at groundY plus the swing.
                game.drawClipped(g, spritePath, 36, 50, 36 * frame, 0, centerX - 18, groundY + swing - 50);
                break;
            }

            case 8: {
                spritePath = "/rider_win.png";

                loadImage(spritePath);
                game.drawClipped(g, spritePath, 31, 44, 0, 44 * flipIndex, centerX - 15, groundY + swing - 44);
                break;
            }

            case 0:
            case 9: {
                if (frame < 5) { // standard rider
                    spritePath = "/rider.png";

                    loadImage(spritePath);
                    game.drawClipped(g, spritePath, 31, 41, 31 * frame, 0, centerX - 15, groundY + swing - 41);
                } else {
                    if (frame >= 7) // sharp turn
                    {
                        spritePath = "/rider_sharp.png";

                        loadImage(spritePath);
                        // Sharp turn frames 7 and 8 map to x 0 and 50 in their own sheet.
                        game.drawClipped(g, spritePath, 50, 26, 50 * (frame - 7), 0, centerX - 25, groundY + swing - 26);
                    } else // leaning turn
                    {

                        spritePath = "/rider.png";
                        loadImage(spritePath);
                        // Leaning frames sit after the five 31-pixel frames in the same sheet:
                        // frame 5 starts at x 155 and frame 6 at x 191, each 36 wide.
                        game.drawClipped(g, spritePath, 36, 41, 155 + 36 * (frame - 5), 0, centerX - 18, groundY + swing - 41);
                    }
                }

                break;
            }
            case 1: {
                spritePath = "/rider.png";

                loadImage(spritePath);
                // In a plain jump the rider always shows frame 3 and ignores swing.
                game.drawClipped(g, spritePath, 31, 41, 31 * 3, 0, centerX - 15, groundY - 41);
                break;
            }
            case 2:
            case 4: {
                spritePath = "/tricks_spin.png";

                loadImage(spritePath);
                game.drawClipped(g, spritePath, 50, 39, 50 * frame, 0, centerX - 25, groundY - 39);
                break;
            }
            case 3: {
                spritePath = "/tricks_grab.png";

                loadImage(spritePath);
                game.drawClipped(g, spritePath, 49, 46, 49 * frame, 0, centerX - 24, groundY - 46);
                break;
            }
            case 5: {
                spritePath = "/tricks_flip.png";

                loadImage(spritePath);
                game.drawClipped(g, spritePath, 31, 46, 31 * frame, 0, centerX - 15, groundY - 46);
                break;
            }
            case 6: {
                spritePath = "/tricks_roll.png";

                loadImage(spritePath);
                game.drawClipped(g, spritePath, 40, 38, 40 * frame, 0, centerX - 20, groundY - 38);
                break;
            }

        }
    }
}
